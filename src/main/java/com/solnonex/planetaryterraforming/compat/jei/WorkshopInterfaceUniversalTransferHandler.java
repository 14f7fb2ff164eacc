/*
 * Lets JEI move any item recipe into the Workshop machine interface menu, using the slots as shown
 * in JEI rather than the recipe object. transferRecipe first applies the same active and
 * no-queued-job checks as the cooking handler. It then walks every slot, collecting one item copy
 * from each non-empty input and output slot. It rejects the recipe if a slot has a non-empty
 * catalyst, any non-item ingredient, or a count outside 1 to 64. A valid result has 1 to 9 inputs
 * and 1 to 9 outputs, and is sent to the server only when doTransfer is true.
 */
package com.solnonex.planetaryterraforming.compat.jei;

import com.solnonex.planetaryterraforming.menu.TerraformerMenuRegistry;
import com.solnonex.planetaryterraforming.menu.WorkshopMachineInterfaceMenu;
import com.solnonex.planetaryterraforming.network.WorkshopInterfaceJeiTransferPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.transfer.IUniversalRecipeTransferHandler;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class WorkshopInterfaceUniversalTransferHandler
        implements IUniversalRecipeTransferHandler<WorkshopMachineInterfaceMenu> {

    private final IRecipeTransferHandlerHelper helper;

    public WorkshopInterfaceUniversalTransferHandler(IRecipeTransferHandlerHelper helper) {
        this.helper = helper;
    }

    @Override
    public Class<? extends WorkshopMachineInterfaceMenu> getContainerClass() {
        return WorkshopMachineInterfaceMenu.class;
    }

    @Override
    public Optional<MenuType<WorkshopMachineInterfaceMenu>> getMenuType() {
        return Optional.of(TerraformerMenuRegistry.WORKSHOP_MACHINE_INTERFACE_MENU.get());
    }

    @Override
    public IRecipeTransferError transferRecipe(
            WorkshopMachineInterfaceMenu menu,
            Object recipe,
            IRecipeSlotsView slots,
            Player player,
            boolean maxTransfer,
            boolean doTransfer
    ) {
        if (!menu.isActive()) {
            return helper.createUserErrorWithTooltip(Component.literal(
                    "Both interface and machine must be inside a Workshop"
            ));
        }
        if (menu.getQueued() > 0) {
            return helper.createUserErrorWithTooltip(Component.literal(
                    "Finish the current processing job first"
            ));
        }

        List<ItemStack> inputs = new ArrayList<>();
        List<ItemStack> outputs = new ArrayList<>();
        // Slots whose role is neither input nor output are skipped, except a non-empty catalyst
        // slot, which rejects the whole recipe.
        for (IRecipeSlotView view : slots.getSlotViews()) {
            RecipeIngredientRole role = view.getRole();
            if (role != RecipeIngredientRole.INPUT && role != RecipeIngredientRole.OUTPUT) {
                if (role == RecipeIngredientRole.CATALYST && !view.isEmpty()) {
                    return helper.createUserErrorWithTooltip(Component.literal(
                            "This recipe needs a catalyst; configure the machine separately"
                    ));
                }
                continue;
            }

            // A slot is rejected if any of its alternatives is not an item stack, such as a fluid,
            // even when the item being shown is a normal item.
            if (view.getAllIngredients()
                    .anyMatch(ingredient -> ingredient.getIngredient(VanillaTypes.ITEM_STACK).isEmpty())) {
                return helper.createUserErrorWithTooltip(Component.literal(
                        "This JEI recipe includes a non-item ingredient/output; configure machine fluids separately"
                ));
            }

            // The stack JEI is currently showing is preferred; otherwise the slot's first item is
            // used. Empty slots are skipped without an error.
            Optional<ItemStack> shown = view.getDisplayedItemStack();
            if (shown.isEmpty()) shown = view.getItemStacks().findFirst();
            if (shown.isEmpty() || shown.get().isEmpty()) continue;

            // Each collected stack is copied, so changes to the sent list do not affect JEI's
            // displayed stack.
            ItemStack item = shown.get();
            if (item.getCount() < 1 || item.getCount() > 64) {
                return helper.createUserErrorWithTooltip(Component.literal(
                        "A recipe slot exceeds the supported 64-item batch"
                ));
            }

            (role == RecipeIngredientRole.INPUT ? inputs : outputs).add(item.copy());
        }

        // Slots are counted, not distinct items, so ten input slots are rejected even if they all
        // hold the same item.
        if (inputs.isEmpty() || outputs.isEmpty() || inputs.size() > 9 || outputs.size() > 9) {
            return helper.createUserErrorWithTooltip(Component.literal(
                    "This pattern requires 1\u20139 item inputs and 1\u20139 item outputs"
            ));
        }

        // Every check above also runs during the preview, so only a recipe that passes them all is
        // ever sent.
        if (doTransfer) {
            PacketDistributor.sendToServer(new WorkshopInterfaceJeiTransferPayload(
                    menu.containerId,
                    inputs,
                    outputs
            ));
        }
        return null;
    }
}

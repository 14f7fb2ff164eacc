/*
 * Lets JEI move a single-input cooking recipe into the Workshop machine interface menu. JEI calls
 * transferRecipe with doTransfer false to preview the move and with true to perform it. In both
 * cases the menu must be active, have no queued job, and the recipe must have exactly one
 * ingredient. On a real transfer it sends the server the first accepted input at count 1 and a
 * copy of the result. Returning null tells JEI the transfer is allowed.
 */
package com.solnonex.planetaryterraforming.compat.jei;

import com.solnonex.planetaryterraforming.menu.TerraformerMenuRegistry;
import com.solnonex.planetaryterraforming.menu.WorkshopMachineInterfaceMenu;
import com.solnonex.planetaryterraforming.network.WorkshopInterfaceJeiTransferPayload;

import java.util.List;
import java.util.Optional;

import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.network.PacketDistributor;

public final class WorkshopInterfaceCookingTransferHandler<R extends AbstractCookingRecipe>
        implements IRecipeTransferHandler<WorkshopMachineInterfaceMenu, RecipeHolder<R>> {

    private final IRecipeTransferHandlerHelper helper;
    /**
     * The JEI cooking type is supplied at construction, so one instance serves one cooking type.
     */
    private final RecipeType<RecipeHolder<R>> type;

    public WorkshopInterfaceCookingTransferHandler(
            IRecipeTransferHandlerHelper helper,
            RecipeType<RecipeHolder<R>> type
    ) {
        this.helper = helper;
        this.type = type;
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
    public RecipeType<RecipeHolder<R>> getRecipeType() {
        return type;
    }

    @Override
    public IRecipeTransferError transferRecipe(
            WorkshopMachineInterfaceMenu menu,
            RecipeHolder<R> holder,
            IRecipeSlotsView slots,
            Player player,
            boolean maxTransfer,
            boolean doTransfer
    ) {
        // These checks also run during the preview, so JEI can show the transfer as unavailable
        // with this tooltip before the player clicks.
        if (!menu.isActive()) {
            return helper.createUserErrorWithTooltip(Component.literal(
                    "Place this interface and its machine inside a connected Workshop"
            ));
        }
        if (menu.getQueued() > 0) {
            return helper.createUserErrorWithTooltip(Component.literal(
                    "Wait until the current machine job is finished"
            ));
        }
        // A null holder is reported with the same message as a recipe that has several
        // ingredients.
        if (holder == null || holder.value().getIngredients().size() != 1) {
            return helper.createUserErrorWithTooltip(Component.literal(
                    "Only single-input processing recipes are supported"
            ));
        }

        // Empty ingredient options and an empty result are checked only here, so the preview does
        // not catch them.
        if (doTransfer) {
            // If the ingredient accepts several items, only the first one is sent.
            ItemStack[] options = holder.value().getIngredients().get(0).getItems();
            ItemStack result = holder.value().getResultItem(player.registryAccess());
            if (options.length == 0 || result.isEmpty()) {
                return helper.createUserErrorWithTooltip(Component.literal(
                        "No item input or output for this cooking recipe"
                ));
            }

            PacketDistributor.sendToServer(new WorkshopInterfaceJeiTransferPayload(
                    menu.containerId,
                    List.of(options[0].copyWithCount(1)),
                    List.of(result.copy())
            ));
        }
        return null;
    }
}

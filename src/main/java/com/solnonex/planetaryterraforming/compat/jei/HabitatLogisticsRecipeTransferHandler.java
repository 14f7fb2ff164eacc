/*
 * Lets JEI's crafting-recipe transfer button fill the habitat logistics menu: JEI calls
 * transferRecipe first to check whether the button can be used, and only then calls it again with
 * doTransfer set. Local checks reject the transfer with a tooltip, and an accepted transfer only
 * sends the recipe id to the server, which does the actual filling.
 */
package com.solnonex.planetaryterraforming.compat.jei;

import com.solnonex.planetaryterraforming.menu.HabitatLogisticsMenu;
import com.solnonex.planetaryterraforming.menu.TerraformerMenuRegistry;
import com.solnonex.planetaryterraforming.network.LogisticsJeiTransferPayload;

import java.util.Optional;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Bound to vanilla crafting recipes wrapped in RecipeHolder, so the recipe's id can be sent over
 * the network instead of its contents.
 */
public final class HabitatLogisticsRecipeTransferHandler implements IRecipeTransferHandler<HabitatLogisticsMenu, RecipeHolder<CraftingRecipe>> {
    private final IRecipeTransferHandlerHelper helper;

    public HabitatLogisticsRecipeTransferHandler(IRecipeTransferHandlerHelper helper) {
        this.helper = helper;
    }

    @Override
    public Class<? extends HabitatLogisticsMenu> getContainerClass() {
        return HabitatLogisticsMenu.class;
    }

    @Override
    public Optional<MenuType<HabitatLogisticsMenu>> getMenuType() {
        return Optional.of(TerraformerMenuRegistry.HABITAT_LOGISTICS_MENU.get());
    }

    @Override
    public RecipeType<RecipeHolder<CraftingRecipe>> getRecipeType() {
        return RecipeTypes.CRAFTING;
    }

    @Override
    public IRecipeTransferError transferRecipe(HabitatLogisticsMenu menu, RecipeHolder<CraftingRecipe> recipe, IRecipeSlotsView recipeSlots, Player player, boolean maxTransfer, boolean doTransfer) {
        // The checks run in a fixed order, so a player sees the missing-upgrade message before any
        // cursor or recipe-shape complaint.
        if (!menu.isCraftingEnabled()) return helper.createUserErrorWithTooltip(Component.literal("Install the Logistics Crafting Upgrade first"));
        if (!menu.getCarried().isEmpty()) return helper.createUserErrorWithTooltip(Component.literal("Put down the item on your cursor first"));
        // Rejects a missing recipe, one with no ingredients, and one listing more than nine
        // ingredients.
        if (recipe == null || recipe.value().getIngredients().isEmpty() || recipe.value().getIngredients().size() > 9) {
            return helper.createUserErrorWithTooltip(Component.literal("This recipe cannot be filled from Logistics"));
        }
        // With doTransfer false JEI is only asking whether the button is usable, so nothing is
        // sent; containerId lets the server match the payload to the open menu, and maxTransfer
        // carries the player's request to move as many sets as possible.
        if (doTransfer) PacketDistributor.sendToServer(new LogisticsJeiTransferPayload(menu.containerId, recipe.id(), maxTransfer));
        // A null result tells JEI the transfer is allowed.
        return null;
    }
}

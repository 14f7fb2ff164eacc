/*
 * Shows deep core extractor recipes in JEI: the constructor builds the catalyst icon and arrow
 * once, setRecipe places the sample and product slots, and draw writes the recipe's name, costs,
 * duration and upgrade needs under the slots on every frame. UID, RECIPE_TYPE and getRegistryName
 * give each shown recipe an identifier under the category's path, so the plugin can hide, add and
 * unhide these recipes by value later.
 */
package com.solnonex.planetaryterraforming.compat.jei;

import com.solnonex.planetaryterraforming.machine.WorkshopMachineRecipe;

import java.util.Locale;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class DeepCoreExtractorRecipeCategory implements IRecipeCategory<WorkshopMachineRecipe> {
    public static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath(
            "planetaryterraforming", "deep_core_extractor");
    /**
     * Built from UID's own namespace and path, so the JEI recipe type and the category's
     * identifier cannot drift apart.
     */
    public static final RecipeType<WorkshopMachineRecipe> RECIPE_TYPE = RecipeType.create(
            UID.getNamespace(), UID.getPath(), WorkshopMachineRecipe.class);

    private static final int WIDTH = 176;
    private static final int HEIGHT = 94;
    private final IDrawable icon;
    private final IDrawable arrow;

    public DeepCoreExtractorRecipeCategory(IGuiHelper guiHelper) {
        // The catalyst item is looked up by name at construction time, so the item registry must
        // already be filled when JEI builds its categories.
        Item extractor = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("planetaryterraforming", "deep_core_extractor"));
        this.icon = guiHelper.createDrawableItemStack(new ItemStack(extractor));
        this.arrow = guiHelper.getRecipeArrow();
    }

    @Override public RecipeType<WorkshopMachineRecipe> getRecipeType() { return RECIPE_TYPE; }
    @Override public Component getTitle() { return Component.literal("Deep Core Extractor"); }
    @Override public IDrawable getIcon() { return icon; }
    @Override public int getWidth() { return WIDTH; }
    @Override public int getHeight() { return HEIGHT; }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, WorkshopMachineRecipe recipe, IFocusGroup focuses) {
        // The input slot is always shown with a count of one, matching the "Survey sample is
        // retained" line drawn below, and is left out entirely when the recipe has no input item.
        recipe.inputItem().ifPresent(item -> builder.addSlot(RecipeIngredientRole.INPUT, 18, 11)
                .addItemStack(new ItemStack(item, 1)));
        // Math.max keeps the displayed stack at one or more, so an outputCount of 0 or below shows
        // as a single item instead of an empty stack.
        recipe.outputItem().ifPresent(item -> builder.addSlot(RecipeIngredientRole.OUTPUT, 136, 11)
                .addItemStack(new ItemStack(item, Math.max(1, recipe.outputCount()))));
    }

    @Override
    public void draw(WorkshopMachineRecipe recipe, IRecipeSlotsView recipeSlotsView, GuiGraphics guiGraphics,
                     double mouseX, double mouseY) {
        arrow.draw(guiGraphics, 75, 12);
        Font font = Minecraft.getInstance().font;
        // Ticks become seconds at 20 per second, so 130 ticks prints as "6.5s"; Locale.ROOT keeps
        // the decimal point a dot whatever the player's locale.
        var duration = String.format(Locale.ROOT, "%.1fs", recipe.processTicks() / 20.0);
        var resources = recipe.energyPerTick() + " FE/t  |  " + recipe.waterInput() + " mB water";
        // The upgrade text is chosen only by requiresFabricationUpgrade; the Gold Capacity upgrade
        // appears in both branches.
        var upgrades = recipe.requiresFabricationUpgrade()
                ? "Gold Capacity + Fabrication upgrades"
                : "Gold Capacity upgrade required";
        // Text rows start below the slot and arrow row at 39 and step down by 12 pixels; colours
        // are opaque ARGB and the final false turns off the text shadow.
        guiGraphics.drawString(font, Component.literal(recipe.name()), 4, 39, 0xFFE0E0E0, false);
        guiGraphics.drawString(font, Component.literal("Survey sample is retained"), 4, 51, 0xFF8FD3FF, false);
        guiGraphics.drawString(font, Component.literal(resources), 4, 63, 0xFFB8B8B8, false);
        guiGraphics.drawString(font, Component.literal(duration + "  |  " + upgrades), 4, 75, 0xFFB8B8B8, false);
    }

    @Override
    public ResourceLocation getRegistryName(WorkshopMachineRecipe recipe) {
        // The key depends only on the output, so an output of minecraft:iron_ingot gives
        // "deep_core_extractor/minecraft_iron_ingot".
        return ResourceLocation.fromNamespaceAndPath("planetaryterraforming", UID.getPath() + "/" + safePath(recipe.outputId()));
    }

    private static String safePath(ResourceLocation id) {
        // Folds namespace and path into one segment and turns '/' and '.' into '_', so "a:b/c.d"
        // becomes "a_b_c_d"; a null id becomes "none".
        return id == null ? "none" : (id.getNamespace() + "_" + id.getPath()).replace('/', '_').replace('.', '_');
    }
}

/*
 * Shows material separator recipes in JEI: the constructor builds the catalyst icon and arrow
 * once, setRecipe places the input and output stacks with their counts, and draw writes the name,
 * energy and water cost, duration and success chance beneath them. getRegistryName combines the
 * input and output ids, so the plugin can tell each separator recipe apart when it hides, adds and
 * unhides recipes.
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

public final class MaterialSeparatorRecipeCategory implements IRecipeCategory<WorkshopMachineRecipe> {
    public static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath(
            "planetaryterraforming", "material_separator");
    public static final RecipeType<WorkshopMachineRecipe> RECIPE_TYPE = RecipeType.create(
            UID.getNamespace(), UID.getPath(), WorkshopMachineRecipe.class);

    private static final int WIDTH = 170;
    private static final int HEIGHT = 74;
    private final IDrawable icon;
    private final IDrawable arrow;

    public MaterialSeparatorRecipeCategory(IGuiHelper guiHelper) {
        Item separator = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("planetaryterraforming", "material_separator"));
        this.icon = guiHelper.createDrawableItemStack(new ItemStack(separator));
        this.arrow = guiHelper.getRecipeArrow();
    }

    @Override public RecipeType<WorkshopMachineRecipe> getRecipeType() { return RECIPE_TYPE; }
    @Override public Component getTitle() { return Component.literal("Material Separator"); }
    @Override public IDrawable getIcon() { return icon; }
    @Override public int getWidth() { return WIDTH; }
    @Override public int getHeight() { return HEIGHT; }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, WorkshopMachineRecipe recipe, IFocusGroup focuses) {
        // Unlike the extractor, the input stack shows the recipe's inputCount; Math.max turns a
        // count of 0 or below into 1 so the slot never shows an empty stack.
        recipe.inputItem().ifPresent(item -> builder.addSlot(RecipeIngredientRole.INPUT, 18, 11)
                .addItemStack(new ItemStack(item, Math.max(1, recipe.inputCount()))));
        // The output slot sits at x 132 to suit this category's 170-pixel width and is left out
        // when the recipe has no output item.
        recipe.outputItem().ifPresent(item -> builder.addSlot(RecipeIngredientRole.OUTPUT, 132, 11)
                .addItemStack(new ItemStack(item, Math.max(1, recipe.outputCount()))));
    }

    @Override
    public void draw(WorkshopMachineRecipe recipe, IRecipeSlotsView recipeSlotsView, GuiGraphics guiGraphics,
                     double mouseX, double mouseY) {
        arrow.draw(guiGraphics, 72, 12);
        Font font = Minecraft.getInstance().font;
        // Ticks are divided by 20 to give seconds, so 50 ticks prints as "2.5s"; Locale.ROOT keeps
        // the dot as the decimal separator.
        var duration = String.format(Locale.ROOT, "%.1fs", recipe.processTicks() / 20.0);
        var resources = recipe.energyPerTick() + " FE/t  |  " + recipe.waterInput() + " mB water";
        // Any chance of 100 or more reads "Guaranteed"; a value of 35 reads "35% success".
        var chance = recipe.successChancePercent() >= 100 ? "Guaranteed" : recipe.successChancePercent() + "% success";
        guiGraphics.drawString(font, Component.literal(recipe.name()), 4, 38, 0xFFE0E0E0, false);
        guiGraphics.drawString(font, Component.literal(resources), 4, 50, 0xFFB8B8B8, false);
        guiGraphics.drawString(font, Component.literal(duration + "  |  " + chance), 4, 62, 0xFFB8B8B8, false);
    }

    @Override
    public ResourceLocation getRegistryName(WorkshopMachineRecipe recipe) {
        // Both ends form the key, so separating minecraft:gravel into minecraft:flint gives
        // "material_separator/minecraft_gravel_to_minecraft_flint".
        return ResourceLocation.fromNamespaceAndPath("planetaryterraforming", UID.getPath() + "/"
                + safePath(recipe.inputId()) + "_to_" + safePath(recipe.outputId()));
    }

    private static String safePath(ResourceLocation id) {
        // A null id becomes "none", and '/' and '.' become '_', so the result fits in a single
        // path segment.
        return id == null ? "none" : (id.getNamespace() + "_" + id.getPath()).replace('/', '_').replace('.', '_');
    }
}

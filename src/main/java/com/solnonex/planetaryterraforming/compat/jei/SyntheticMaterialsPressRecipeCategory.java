/*
 * Shows Synthetic Materials Press recipes in JEI, one recipe per page at a fixed 176 by 82 pixel
 * size. JEI first calls setRecipe to place an input slot on the left and an output slot on the
 * right. It then calls draw to render the arrow between them and three text rows: the recipe name,
 * energy and water use, and time with the upgrade needed. getRegistryName builds a per-recipe id
 * from the input and output ids. The category id, the recipe type and the icon's item id all share
 * the same namespace and path.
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

public final class SyntheticMaterialsPressRecipeCategory implements IRecipeCategory<WorkshopMachineRecipe> {

    /**
     * RECIPE_TYPE is built from this id, so changing the id also changes the JEI type that recipes
     * are registered under.
     */
    public static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("planetaryterraforming", "synthetic_materials_press");
    public static final RecipeType<WorkshopMachineRecipe> RECIPE_TYPE = RecipeType.create(
        UID.getNamespace(),
        UID.getPath(),
        WorkshopMachineRecipe.class
    );

    /**
     * Pixel size of one recipe page; the text rows drawn at y 38, 50 and 62 must stay inside the
     * 82-pixel height.
     */
    private static final int WIDTH = 176;
    private static final int HEIGHT = 82;

    private final IDrawable icon;
    private final IDrawable arrow;

    public SyntheticMaterialsPressRecipeCategory(IGuiHelper guiHelper) {
        // The icon uses the press item registered under the same id as the category.
        Item item = BuiltInRegistries.ITEM.get(
            ResourceLocation.fromNamespaceAndPath("planetaryterraforming", "synthetic_materials_press")
        );
        this.icon = guiHelper.createDrawableItemStack(new ItemStack(item));
        this.arrow = guiHelper.getRecipeArrow();
    }

    @Override
    public RecipeType<WorkshopMachineRecipe> getRecipeType() {
        return RECIPE_TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.literal("Synthetic Materials Press");
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public int getWidth() {
        return WIDTH;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    @Override
    public void setRecipe(
        IRecipeLayoutBuilder builder,
        WorkshopMachineRecipe recipe,
        IFocusGroup focuses
    ) {
        // A slot is added only when the item is present, so a recipe with no input or output
        // simply shows no slot there. Counts are clamped to at least 1, so a count of 0 still
        // displays a single item. Slots sit at x 18 and x 138, with the arrow drawn between them
        // at x 75.
        recipe.inputItem().ifPresent(item ->
            builder.addSlot(RecipeIngredientRole.INPUT, 18, 11)
                .addItemStack(new ItemStack(item, Math.max(1, recipe.inputCount())))
        );
        recipe.outputItem().ifPresent(item ->
            builder.addSlot(RecipeIngredientRole.OUTPUT, 138, 11)
                .addItemStack(new ItemStack(item, Math.max(1, recipe.outputCount())))
        );
    }

    @Override
    public void draw(
        WorkshopMachineRecipe recipe,
        IRecipeSlotsView recipeSlotsView,
        GuiGraphics guiGraphics,
        double mouseX,
        double mouseY
    ) {
        arrow.draw(guiGraphics, 75, 12);

        Font font = Minecraft.getInstance().font;
        // Converts ticks at 20 per second, so 50 ticks prints "2.5s"; Locale.ROOT keeps a dot as
        // the decimal separator.
        String time = String.format(Locale.ROOT, "%.1fs", recipe.processTicks() / 20.0);
        guiGraphics.drawString(font, Component.literal(recipe.name()), 4, 38, 0xFFE0E0E0, false);
        guiGraphics.drawString(font, Component.literal(
                recipe.energyPerTick() + " FE/t  |  " + recipe.waterInput() + " mB water"),
            4, 50, 0xFFB8B8B8, false);

        // The combined case is tested first; otherwise a recipe needing both upgrades would show
        // only the High Capacity label.
        String requirement = recipe.requiresHighCapacityUpgrade() && recipe.requiresFabricationUpgrade()
            ? "High Capacity + Fabrication Upgrade"
            : recipe.requiresHighCapacityUpgrade()
                ? "High Capacity Upgrade"
                : recipe.requiresFabricationUpgrade()
                    ? "Fabrication Upgrade"
                    : "No Press upgrade required";
        guiGraphics.drawString(font, Component.literal(time + "  |  " + requirement),
            4, 62, 0xFFB8B8B8, false);
    }

    @Override
    public ResourceLocation getRegistryName(WorkshopMachineRecipe recipe) {
        // For example, input minecraft:iron_ingot gives the segment minecraft_iron_ingot. Two
        // recipes with the same input and output get the same name.
        return ResourceLocation.fromNamespaceAndPath(
            "planetaryterraforming",
            "synthetic_materials_press/" + safePath(recipe.inputId()) + "_to_" + safePath(recipe.outputId())
        );
    }

    // Flattens a resource id into a single path segment usable inside another id.
    private static String safePath(ResourceLocation id) {
        // A missing id becomes "none", so the name is still built without throwing.
        if (id == null) return "none";
        return (id.getNamespace() + "_" + id.getPath())
            .replace('/', '_')
            .replace('.', '_');
    }
}

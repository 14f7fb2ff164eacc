// Stand-in for Minecraft's SmithingRecipe: the real game cannot be had here.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public interface SmithingRecipe extends Recipe<SmithingRecipeInput> {
    boolean isTemplateIngredient(ItemStack stack);
    boolean isBaseIngredient(ItemStack stack);
    boolean isAdditionIngredient(ItemStack stack);

    @Override default RecipeType<?> getType() { return RecipeType.SMITHING; }
    @Override default boolean canCraftInDimensions(int width, int height) { return width >= 3 && height >= 1; }
}

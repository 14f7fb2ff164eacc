/*
 * Defines a shapeless crafting recipe that puts a pressure seal on one armor slot's piece.
 * sourceArmor scans the grid once. It returns the armor stack only when the grid holds exactly one
 * seal item, one unsealed armor piece in the slot's tag, and nothing else. matches and assemble
 * both use that scan, so the accepted input and the produced output come from the same rules. The
 * Piece value picks the armor tag, the example armor for display, and the serializer.
 */
package com.solnonex.planetaryterraforming.recipe;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.item.PressureEquipment;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * One shapeless installation recipe for each pressure-sealable armor slot. The crafting grid must contain
 * exactly one slot-matching armor piece without a seal and one pressure seal.
 */
public final class PressureSealInstallationRecipe extends CustomRecipe {
    public enum Piece {
        HEAD,
        CHEST,
        LEGS,
        FEET
    }

    private final Piece piece;

    public PressureSealInstallationRecipe(CraftingBookCategory category, Piece piece) {
        super(category);
        this.piece = piece;
    }

    /**
     * The switch covers all four pieces, so it needs no default branch.
     */
    private TagKey<Item> armorTag() {
        return switch (piece) {
            case HEAD -> ItemTags.HEAD_ARMOR;
            case CHEST -> ItemTags.CHEST_ARMOR;
            case LEGS -> ItemTags.LEG_ARMOR;
            case FEET -> ItemTags.FOOT_ARMOR;
        };
    }

    /**
     * Already-sealed armor is rejected, so a piece cannot take a second seal through this recipe.
     */
    private boolean isMatchingArmor(ItemStack stack) {
        return !stack.isEmpty()
                && stack.is(armorTag())
                && !PressureEquipment.hasPressureSeal(stack);
    }

    private ItemStack sourceArmor(CraftingInput input) {
        ItemStack armor = ItemStack.EMPTY;
        int sealCount = 0;
        // Every slot of the input is visited in index order, across its full width times height.
        for (int i = 0; i < input.width() * input.height(); i++) {
            ItemStack stack = input.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            // The seal test comes first, so an item that counts as a seal is never treated as
            // armor; a second seal stops the scan at once.
            if (PressureEquipment.isPressureSealItem(stack)) {
                if (++sealCount > 1) return ItemStack.EMPTY;
            } else if (isMatchingArmor(stack) && armor.isEmpty()) {
                armor = stack;
            } else {
                return ItemStack.EMPTY;
            }
        }
        // With no seal the result is empty; a grid with only a seal returns the still-empty armor,
        // so matches fails either way.
        return sealCount == 1 ? armor : ItemStack.EMPTY;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return !sourceArmor(input).isEmpty();
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        // assemble runs the scan again on the same input instead of keeping state from matches.
        return PressureEquipment.installPressureSeal(sourceArmor(input));
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // Any grid with at least two slots can hold the armor and the seal.
        return width * height >= 2;
    }

    @Override
    public boolean isSpecial() {
        return false;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        // The list is for display only; matching ignores it and uses sourceArmor.
        NonNullList<Ingredient> ingredients = NonNullList.create();
        ingredients.add(Ingredient.of(armorTag()));
        ingredients.add(Ingredient.of(PlanetaryTerraforming.PRESSURE_SEAL.get()));
        return ingredients;
    }

    /**
     * An iron piece for the slot serves only to show a sample result.
     */
    private ItemStack exampleArmor() {
        Item item = switch (piece) {
            case HEAD -> Items.IRON_HELMET;
            case CHEST -> Items.IRON_CHESTPLATE;
            case LEGS -> Items.IRON_LEGGINGS;
            case FEET -> Items.IRON_BOOTS;
        };
        return new ItemStack(item);
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return PressureEquipment.installPressureSeal(exampleArmor());
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        // Each piece maps to its own registered serializer.
        return switch (piece) {
            case HEAD -> PlanetaryTerraforming.PRESSURE_SEAL_HELMET_RECIPE.get();
            case CHEST -> PlanetaryTerraforming.PRESSURE_SEAL_CHESTPLATE_RECIPE.get();
            case LEGS -> PlanetaryTerraforming.PRESSURE_SEAL_LEGGINGS_RECIPE.get();
            case FEET -> PlanetaryTerraforming.PRESSURE_SEAL_BOOTS_RECIPE.get();
        };
    }
}

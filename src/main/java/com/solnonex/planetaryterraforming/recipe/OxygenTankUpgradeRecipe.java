/*
 * Defines a shaped 3x3 crafting recipe that moves an oxygen tank up one tier. The previous-tier
 * tank sits in the centre, the tier's material sits on the four edge slots, and the corners stay
 * empty. The target tier, fixed at construction, drives every private switch: required source
 * tier, source tank item, material, destination tank and serializer. matches and assemble each
 * check the layout themselves. assemble then passes the centre stack and the destination tank item
 * to OxygenTankItem.copyOxygenInto. getIngredients and getResultItem describe the same layout and
 * a bare destination tank for display.
 */
package com.solnonex.planetaryterraforming.recipe;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.item.OxygenTankItem;
import com.solnonex.planetaryterraforming.upgrade.TerraformerUpgradeTier;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

public class OxygenTankUpgradeRecipe extends CustomRecipe {
    private final TerraformerUpgradeTier targetTier;

    /**
     * Only IRON, GOLD or DIAMOND are accepted; any other tier throws here, before the field is
     * set.
     */
    public OxygenTankUpgradeRecipe(CraftingBookCategory category, TerraformerUpgradeTier targetTier) {
        super(category);
        if (targetTier != TerraformerUpgradeTier.IRON
                && targetTier != TerraformerUpgradeTier.GOLD
                && targetTier != TerraformerUpgradeTier.DIAMOND) {
            throw new IllegalArgumentException("OxygenTankUpgradeRecipe target must be Iron, Gold, or Diamond.");
        }
        this.targetTier = targetTier;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // The input must be exactly 3 wide and 3 high, so slots 0 to 8 run row by row: 4 is the
        // centre, 1/3/5/7 are the edges, and 0/2/6/8 are the corners.
        if (input.width() != 3 || input.height() != 3) {
            return false;
        }

        Item requiredMaterial = getRequiredMaterial();

        // Worked case for target GOLD: slot 4 must hold a tank whose tier is IRON, slots 1, 3, 5
        // and 7 must hold gold ingots, and any item in a corner rejects the grid.
        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = input.getItem(slot);
            if (slot == 4) {
                // The centre is tested by the tier the tank reports, not by an exact item, so any
                // OxygenTankItem of the source tier passes.
                if (!(stack.getItem() instanceof OxygenTankItem oxygenTank) || oxygenTank.getTankTier() != getRequiredSourceTier()) {
                    return false;
                }
            } else if (slot == 1 || slot == 3 || slot == 5 || slot == 7) {
                // Only the item type is tested here, not the stack count.
                if (!stack.is(requiredMaterial)) {
                    return false;
                }
            } else if (!stack.isEmpty()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        // assemble checks the shape and centre tank again, returning ItemStack.EMPTY when they
        // fail; it does not re-check the edge materials.
        if (input.width() != 3 || input.height() != 3) {
            return ItemStack.EMPTY;
        }

        ItemStack sourceStack = input.getItem(4);
        if (!(sourceStack.getItem() instanceof OxygenTankItem oxygenTank) || oxygenTank.getTankTier() != getRequiredSourceTier()) {
            return ItemStack.EMPTY;
        }

        // Only the centre tank feeds the result; the four materials contribute no data to it.
        return OxygenTankItem.copyOxygenInto(sourceStack, getDestinationTank());
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // Requiring at least 3x3 keeps the recipe out of grids smaller than its pattern.
        return width >= 3 && height >= 3;
    }

    @Override
    public boolean isSpecial() {
        // Returning false keeps the recipe visible to the recipe book, which hides special
        // recipes.
        return false;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        // A plain destination tank, with nothing copied from a source, serves as the displayed
        // output.
        return new ItemStack(getDestinationTank());
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        // Nine entries in the same row-by-row order as matches, with corners left as
        // Ingredient.EMPTY.
        NonNullList<Ingredient> ingredients = NonNullList.withSize(9, Ingredient.EMPTY);
        Ingredient material = Ingredient.of(getRequiredMaterial());
        // Display shows one concrete source tank item, while matching accepts any tank that
        // reports the source tier.
        Ingredient sourceTank = Ingredient.of(getSourceTank());

        ingredients.set(1, material);
        ingredients.set(3, material);
        ingredients.set(4, sourceTank);
        ingredients.set(5, material);
        ingredients.set(7, material);

        return ingredients;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        // Each target tier maps to its own registered serializer.
        return switch (targetTier) {
            case IRON -> PlanetaryTerraforming.IRON_OXYGEN_TANK_UPGRADE_RECIPE.get();
            case GOLD -> PlanetaryTerraforming.GOLD_OXYGEN_TANK_UPGRADE_RECIPE.get();
            case DIAMOND -> PlanetaryTerraforming.DIAMOND_OXYGEN_TANK_UPGRADE_RECIPE.get();
            default -> throw new IllegalStateException("Invalid shaped oxygen tank upgrade target: " + targetTier);
        };
    }

    /**
     * Maps the target one tier down: IRON needs COPPER, GOLD needs IRON, DIAMOND needs GOLD.
     */
    private TerraformerUpgradeTier getRequiredSourceTier() {
        return switch (targetTier) {
            case IRON -> TerraformerUpgradeTier.COPPER;
            case GOLD -> TerraformerUpgradeTier.IRON;
            case DIAMOND -> TerraformerUpgradeTier.GOLD;
            default -> TerraformerUpgradeTier.NONE;
        };
    }

    private OxygenTankItem getSourceTank() {
        return switch (targetTier) {
            case IRON -> PlanetaryTerraforming.COPPER_OXYGEN_TANK.get();
            case GOLD -> PlanetaryTerraforming.IRON_OXYGEN_TANK.get();
            case DIAMOND -> PlanetaryTerraforming.GOLD_OXYGEN_TANK.get();
            default -> throw new IllegalStateException("Invalid oxygen tank source tier: " + targetTier);
        };
    }

    private Item getRequiredMaterial() {
        return switch (targetTier) {
            case IRON -> Items.IRON_INGOT;
            case GOLD -> Items.GOLD_INGOT;
            case DIAMOND -> Items.DIAMOND;
            default -> Items.AIR;
        };
    }

    private OxygenTankItem getDestinationTank() {
        return switch (targetTier) {
            case IRON -> PlanetaryTerraforming.IRON_OXYGEN_TANK.get();
            case GOLD -> PlanetaryTerraforming.GOLD_OXYGEN_TANK.get();
            case DIAMOND -> PlanetaryTerraforming.DIAMOND_OXYGEN_TANK.get();
            default -> throw new IllegalStateException("Invalid shaped oxygen tank destination tier: " + targetTier);
        };
    }
}

/*
 * Defines a shapeless crafting recipe that installs one respirator tier into a helmet.
 * eligibleHelmet scans the grid. It accepts exactly one respirator item of this tier and one
 * helmet that AtmosphereEquipment considers compatible, and nothing else. It then checks the
 * helmet's installed tier, so a helmet that already has a respirator takes only a tier that
 * isHigherThan the current one. matches and assemble share that scan. assemble hands the helmet
 * and tier to AtmosphereEquipment.installRespirator.
 */
package com.solnonex.planetaryterraforming.recipe;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.item.AtmosphereEquipment;
import com.solnonex.planetaryterraforming.item.RespiratorTier;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * Shapeless installation recipe for one respirator tier. The crafting grid must contain exactly one
 * helmet and one respirator item of this tier. An already-installed helmet can only receive a strictly
 * higher respirator tier.
 */
public final class RespiratorInstallationRecipe extends CustomRecipe {
    private final RespiratorTier tier;

    /**
     * A null tier, or one whose isInstalledTier is false, throws before the field is set.
     */
    public RespiratorInstallationRecipe(CraftingBookCategory category, RespiratorTier tier) {
        super(category);
        if (tier == null || !tier.isInstalledTier()) {
            throw new IllegalArgumentException("A respirator tier is required");
        }
        this.tier = tier;
    }

    /**
     * Maps the tier to its respirator item; getIngredients uses it for display.
     */
    private ItemStack respiratorItem() {
        return switch (tier) {
            case BASIC -> new ItemStack(PlanetaryTerraforming.OXYGEN_MASK.get());
            case SEALED -> new ItemStack(PlanetaryTerraforming.SEALED_RESPIRATOR.get());
            case ADVANCED -> new ItemStack(PlanetaryTerraforming.ADVANCED_RESPIRATOR.get());
            default -> ItemStack.EMPTY;
        };
    }

    private ItemStack eligibleHelmet(CraftingInput input) {
        ItemStack helmet = ItemStack.EMPTY;
        int respiratorCount = 0;
        for (int i = 0; i < input.width() * input.height(); i++) {
            ItemStack stack = input.getItem(i);
            if (stack.isEmpty()) continue;

            // A respirator of any other tier rejects the whole grid rather than being skipped, and
            // so does a second respirator of this tier.
            if (AtmosphereEquipment.isRespiratorItem(stack)) {
                if (AtmosphereEquipment.getRespiratorItemTier(stack) != tier || ++respiratorCount > 1) {
                    return ItemStack.EMPTY;
                }
                continue;
            }

            // Every non-respirator item must be a compatible helmet, and only one may appear.
            if (!helmet.isEmpty() || !AtmosphereEquipment.isCompatibleHelmet(stack)) {
                return ItemStack.EMPTY;
            }
            helmet = stack;
        }

        // Both the respirator and the helmet must be present.
        if (respiratorCount != 1 || helmet.isEmpty()) return ItemStack.EMPTY;
        RespiratorTier current = AtmosphereEquipment.getInstalledRespiratorTier(helmet);
        // A helmet whose installed tier is not an installed tier accepts any recipe tier.
        // Otherwise, for example, a helmet already holding this same tier is accepted only if the
        // tier isHigherThan itself.
        return !current.isInstalledTier() || tier.isHigherThan(current) ? helmet : ItemStack.EMPTY;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return !eligibleHelmet(input).isEmpty();
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        // assemble runs the scan again on the same input instead of keeping state from matches.
        return AtmosphereEquipment.installRespirator(eligibleHelmet(input), tier);
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return width * height >= 2;
    }

    @Override
    public boolean isSpecial() {
        return false;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        NonNullList<Ingredient> ingredients = NonNullList.create();
        // Display lists the head-armor tag, while matching uses isCompatibleHelmet, so the two
        // sets of helmets may differ.
        ingredients.add(Ingredient.of(ItemTags.HEAD_ARMOR));
        ingredients.add(Ingredient.of(respiratorItem().getItem()));
        return ingredients;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        // An iron helmet with this tier installed serves only as the displayed output.
        return AtmosphereEquipment.installRespirator(new ItemStack(Items.IRON_HELMET), tier);
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        // Each tier maps to its own registered serializer; any other tier throws.
        return switch (tier) {
            case BASIC -> PlanetaryTerraforming.OXYGEN_MASK_HELMET_INSTALL_RECIPE.get();
            case SEALED -> PlanetaryTerraforming.SEALED_RESPIRATOR_HELMET_INSTALL_RECIPE.get();
            case ADVANCED -> PlanetaryTerraforming.ADVANCED_RESPIRATOR_HELMET_INSTALL_RECIPE.get();
            default -> throw new IllegalStateException("Cannot install NONE respirator tier");
        };
    }
}

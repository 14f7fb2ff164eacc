/*
 * Defines a smithing-table recipe that turns a diamond oxygen tank into a netherite oxygen tank,
 * using the netherite upgrade template and a netherite ingot. The constructor gives the parent
 * fixed ingredients and a plain result stack. matches and assemble then check the three smithing
 * slots themselves. assemble builds the output from the base stack through
 * OxygenTankItem.copyOxygenInto instead of copying the parent's fixed result. The nested
 * Serializer holds no data: both of its codecs rebuild an identical, argument-free instance.
 */
package com.solnonex.planetaryterraforming.recipe;

import com.mojang.serialization.MapCodec;
import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.item.OxygenTankItem;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SmithingRecipeInput;
import net.minecraft.world.item.crafting.SmithingTransformRecipe;
import net.minecraft.world.level.Level;

public class OxygenTankNetheriteSmithingRecipe extends SmithingTransformRecipe {
    /**
     * The parent keeps these ingredients and this result stack, but the overrides below test the
     * same items directly instead of going through them.
     */
    public OxygenTankNetheriteSmithingRecipe() {
        super(
                Ingredient.of(Items.NETHERITE_UPGRADE_SMITHING_TEMPLATE),
                Ingredient.of(PlanetaryTerraforming.DIAMOND_OXYGEN_TANK.get()),
                Ingredient.of(Items.NETHERITE_INGOT),
                new ItemStack(PlanetaryTerraforming.NETHERITE_OXYGEN_TANK.get())
        );
    }

    @Override
    public boolean matches(SmithingRecipeInput input, Level level) {
        // Each slot is compared with one exact item, not a tag, so an empty slot fails its check.
        return input.template().is(Items.NETHERITE_UPGRADE_SMITHING_TEMPLATE)
                && input.base().is(PlanetaryTerraforming.DIAMOND_OXYGEN_TANK.get())
                && input.addition().is(Items.NETHERITE_INGOT);
    }

    @Override
    public ItemStack assemble(SmithingRecipeInput input, HolderLookup.Provider registries) {
        ItemStack sourceTank = input.base();
        // assemble checks the base again on its own, so a mismatched input yields ItemStack.EMPTY
        // rather than a tank.
        if (!sourceTank.is(PlanetaryTerraforming.DIAMOND_OXYGEN_TANK.get())) {
            return ItemStack.EMPTY;
        }
        // The result comes from copyOxygenInto, given the actual base stack and the netherite tank
        // item.
        return OxygenTankItem.copyOxygenInto(sourceTank, PlanetaryTerraforming.NETHERITE_OXYGEN_TANK.get());
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return PlanetaryTerraforming.NETHERITE_OXYGEN_TANK_SMITHING_RECIPE.get();
    }

    public static class Serializer implements RecipeSerializer<OxygenTankNetheriteSmithingRecipe> {
        /**
         * MapCodec.unit reads no fields, so a recipe entry that has only its type decodes to a
         * fresh recipe.
         */
        private static final MapCodec<OxygenTankNetheriteSmithingRecipe> CODEC = MapCodec.unit(OxygenTankNetheriteSmithingRecipe::new);
        /**
         * The encoder writes nothing and the decoder reads nothing, so syncing this recipe adds no
         * bytes beyond what the caller writes.
         */
        private static final StreamCodec<RegistryFriendlyByteBuf, OxygenTankNetheriteSmithingRecipe> STREAM_CODEC =
                StreamCodec.of(
                        (buffer, recipe) -> {
                        },
                        buffer -> new OxygenTankNetheriteSmithingRecipe()
                );

        @Override
        public MapCodec<OxygenTankNetheriteSmithingRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, OxygenTankNetheriteSmithingRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }
}

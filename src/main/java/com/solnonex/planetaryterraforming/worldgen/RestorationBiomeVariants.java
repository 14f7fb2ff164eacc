package com.solnonex.planetaryterraforming.worldgen;

import java.util.Locale;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

/**
 * The dead and recovering presentation biomes that stand in for a healthy target biome until
 * restoration finishes. Each healthy target category has one variant per stage, e.g. a plains
 * cell shows planetaryterraforming:dead_grassland, then recovering_grassland.
 */
public final class RestorationBiomeVariants {

    public enum Stage {
        DEAD,
        RECOVERING
    }

    private RestorationBiomeVariants() {
    }

    /**
     * Never null: a stage whose variant biome is not registered falls back to the healthy target.
     */
    public static Holder<Biome> resolve(RegistryAccess registryAccess, Stage stage, Holder<Biome> healthyTarget) {
        HealthyTargetBiome category = HealthyTargetBiome.classify(healthyTarget);
        String path = stage.name().toLowerCase(Locale.ROOT) + "_" + category.name().toLowerCase(Locale.ROOT);
        ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME,
                ResourceLocation.fromNamespaceAndPath(PlanetaryTerraforming.MODID, path));
        return registryAccess.registryOrThrow(Registries.BIOME).getHolder(key)
                .<Holder<Biome>>map(holder -> holder)
                .orElse(healthyTarget);
    }
}

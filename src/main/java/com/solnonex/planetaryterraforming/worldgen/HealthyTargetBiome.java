/*
 * Groups biomes into ten restoration targets, each with six fixed flags about soil profile, grass,
 * surface sand, sandstone, terracotta and water that callers read through the accessors.
 * Classification looks only at the path of a biome's registry key, ignoring its namespace, and
 * falls back to GRASSLAND for anything unmatched.
 */
package com.solnonex.planetaryterraforming.worldgen;

import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/**
 * The terrestrial target biome that a dead-planet biome restores toward.
 */
public enum HealthyTargetBiome {
    /**
     * Flag order follows the constructor: terrestrial soil, grass surface, surface sand,
     * sandstone, terracotta, water.
     */
    GRASSLAND(true, true, false, false, false, false),
    SNOWY(true, true, false, false, false, false),
    SWAMP(true, true, false, false, false, true),
    MUSHROOM(true, false, false, false, false, false),
    DESERT(false, false, true, true, false, false),
    BEACH(false, false, true, true, false, false),
    RIVER(false, false, true, true, false, true),
    OCEAN(false, false, true, true, false, true),
    BADLANDS(false, false, true, true, true, false),
    ROCKY(false, false, true, false, false, false);

    private final boolean terrestrialSoilProfile;
    private final boolean grassSurface;
    private final boolean preserveSurfaceSand;
    private final boolean preserveSandstoneGeology;
    private final boolean preserveTerracotta;
    private final boolean waterBiome;

    HealthyTargetBiome(boolean terrestrialSoilProfile, boolean grassSurface, boolean preserveSurfaceSand,
            boolean preserveSandstoneGeology, boolean preserveTerracotta, boolean waterBiome) {
        this.terrestrialSoilProfile = terrestrialSoilProfile;
        this.grassSurface = grassSurface;
        this.preserveSurfaceSand = preserveSurfaceSand;
        this.preserveSandstoneGeology = preserveSandstoneGeology;
        this.preserveTerracotta = preserveTerracotta;
        this.waterBiome = waterBiome;
    }
    public boolean usesTerrestrialSoilProfile() {
        return terrestrialSoilProfile;
    }
    public boolean allowsGrassSurface() {
        return grassSurface;
    }
    public boolean preservesSurfaceSand() {
        return preserveSurfaceSand;
    }
    public boolean preservesSandstoneGeology() {
        return preserveSandstoneGeology;
    }
    public boolean preservesTerracotta() {
        return preserveTerracotta;
    }
    public boolean isWaterBiome() {
        return waterBiome;
    }

    public static HealthyTargetBiome classify(Holder<Biome> biome) {
        if (biome == null) {
            return GRASSLAND;
        }
        // A holder with no registry key yields an empty path, which classifyPath maps to
        // GRASSLAND, the same as a null holder.
        String path = biome.unwrapKey()
                .map(key -> key.location().getPath())
                .orElse("");
        return classifyPath(path);
    }

    public static HealthyTargetBiome classifyPath(String biomePath) {
        if (biomePath == null || biomePath.isBlank()) {
            return GRASSLAND;
        }

        // Checks run in order and the first match wins, so frozen_ocean is OCEAN, snowy_beach is
        // BEACH and frozen_river is RIVER before the snow check is reached.
        String path = biomePath.toLowerCase(Locale.ROOT);
        if (path.contains("badlands")) {
            return BADLANDS;
        }
        if (path.contains("ocean")) {
            return OCEAN;
        }
        if (path.contains("river")) {
            return RIVER;
        }
        if (path.contains("beach")) {
            return BEACH;
        }
        // Unlike the other checks this is an exact match, so only a path of exactly desert becomes
        // DESERT.
        if (path.equals("desert")) {
            return DESERT;
        }
        // stony_peaks lands here because this check comes before the snow check.
        if (path.contains("stony") || path.contains("windswept_gravelly")) {
            return ROCKY;
        }
        if (path.contains("mushroom")) {
            return MUSHROOM;
        }
        if (path.contains("swamp")) {
            return SWAMP;
        }
        // cherry_grove is kept out of the grove rule and falls through to GRASSLAND.
        if (path.contains("snow") || path.contains("frozen") || path.contains("ice_spikes")
                || (path.contains("grove") && !path.contains("cherry")) || path.contains("jagged_peaks")
                || path.contains("frozen_peaks")) {
            return SNOWY;
        }
        return GRASSLAND;
    }
}

/*
 * Decides, for the planet restoration pass, which block a surface, subsurface or exposed soil cell
 * should become at a given restoration epoch, and where water columns belong. Callers pass the
 * current state, the epoch and the target biome class. Each desired* method returns either a
 * replacement state or null, where null means "leave it". Epochs below 3 change nothing. Epochs 3
 * to 6 step terrestrial soil from sand toward dirt and grass. From FINAL_TERRAIN_EPOCH on,
 * surfaces and subsurfaces are rewritten to match the profile from resolveSurfaceProfile, which
 * reads the healthy biome that a DeadPlanetChunkGenerator reports.
 */
package com.solnonex.planetaryterraforming.restoration;

import com.solnonex.planetaryterraforming.worldgen.DeadPlanetChunkGenerator;
import com.solnonex.planetaryterraforming.worldgen.HealthyTargetBiome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.Tags;

public final class PlanetRestorationPhysicalRules {
    public static final int FINAL_TERRAIN_EPOCH = 7;

    private PlanetRestorationPhysicalRules() {
    }

    /**
     * Delegates to the per-level PlanetRestorationChunkData, so every caller shares one
     * planet-wide epoch.
     */
    public static int getActivePlanetEpoch(ServerLevel level) {
        return PlanetRestorationChunkData.get(level).getActivePlanetEpoch();
    }

    /**
     * Returns null whenever the level's generator is not a DeadPlanetChunkGenerator, so callers
     * must null-check; resolveSurfaceProfile relies on this to fall back to the biome class.
     */
    public static Holder<Biome> getHealthyTargetBiomeHolder(ServerLevel level, int blockX, int blockY, int blockZ) {
        if (level.getChunkSource().getGenerator() instanceof DeadPlanetChunkGenerator generator) {
            return generator.getHealthyTargetBiome(level, blockX, blockY, blockZ);
        }
        return null;
    }

    /**
     * Unlike the holder lookup, this never yields null from this method: other generators default
     * to GRASSLAND.
     */
    public static HealthyTargetBiome getHealthyTargetBiomeClass(ServerLevel level, int blockX, int blockY, int blockZ) {
        if (level.getChunkSource().getGenerator() instanceof DeadPlanetChunkGenerator generator) {
            return generator.getHealthyTargetBiomeClass(level, blockX, blockY, blockZ);
        }
        return HealthyTargetBiome.GRASSLAND;
    }

    /**
     * Tag checks run in a fixed order, so the first match wins. Badlands is tested before desert,
     * and a biome tagged both beach and stony shores skips BEACH and falls to PRESERVE. When there
     * is no holder, or none of these tags match, the result comes from the class: TERRESTRIAL if
     * it uses the soil profile, otherwise PRESERVE.
     */
    public static SurfaceProfile resolveSurfaceProfile(ServerLevel level, BlockPos surfacePos, HealthyTargetBiome targetBiome) {
        Holder<Biome> healthyBiome = getHealthyTargetBiomeHolder(level, surfacePos.getX(), surfacePos.getY(), surfacePos.getZ());
        if (healthyBiome != null) {
            if (healthyBiome.is(Tags.Biomes.IS_BADLANDS)) {
                return SurfaceProfile.BADLANDS;
            }
            if (healthyBiome.is(Tags.Biomes.IS_DESERT)) {
                return SurfaceProfile.DESERT;
            }
            if (healthyBiome.is(Tags.Biomes.IS_BEACH) && !healthyBiome.is(Tags.Biomes.IS_STONY_SHORES)) {
                return SurfaceProfile.BEACH;
            }
            if (healthyBiome.is(Tags.Biomes.IS_RIVER) || healthyBiome.is(Tags.Biomes.IS_OCEAN) || healthyBiome.is(Tags.Biomes.IS_STONY_SHORES)) {
                return SurfaceProfile.PRESERVE;
            }
        }
        if (targetBiome.usesTerrestrialSoilProfile()) {
            return SurfaceProfile.TERRESTRIAL;
        }
        return SurfaceProfile.PRESERVE;
    }

    /**
     * Epoch 3 turns sand and red sand into coarse dirt, and epoch 4 turns those plus coarse dirt
     * into dirt. Epochs 5 and 6 finish with grass or dirt. Example at epoch 5 with dirt present:
     * if grass is allowed, the result is GRASS_BLOCK; if not, the desired dirt equals the current
     * state and differentOrNull returns null.
     */
    public static BlockState desiredSurfaceReplacement(ServerLevel level, BlockPos surfacePos, BlockState currentState, int epoch, HealthyTargetBiome targetBiome) {
        if (epoch < 3) {
            return null;
        }
        // The final epoch ignores the soil ladder and rewrites any soil, sandstone or terracotta
        // to the profile's block; a PRESERVE profile yields null.
        if (epoch >= FINAL_TERRAIN_EPOCH) {
            if (!isFinalSurfaceRewriteCandidate(currentState)) {
                return null;
            }
            SurfaceProfile profile = resolveSurfaceProfile(level, surfacePos, targetBiome);
            BlockState desired = switch (profile) {
                case TERRESTRIAL -> targetBiome.allowsGrassSurface()
                        ? Blocks.GRASS_BLOCK.defaultBlockState()
                        : Blocks.DIRT.defaultBlockState();
                case DESERT -> Blocks.SAND.defaultBlockState();
                case BADLANDS -> Blocks.RED_SAND.defaultBlockState();
                case BEACH -> Blocks.SAND.defaultBlockState();
                case PRESERVE -> null;
            };
            return differentOrNull(currentState, desired);
        }

        // Between the first epoch and the final one, only biomes on the terrestrial soil profile
        // are touched.
        if (!targetBiome.usesTerrestrialSoilProfile()) {
            return null;
        }

        if (epoch == 3) {
            if (currentState.is(Blocks.SAND) || currentState.is(Blocks.RED_SAND)) {
                return Blocks.COARSE_DIRT.defaultBlockState();
            }
            return null;
        }

        if (epoch == 4) {
            if (currentState.is(Blocks.SAND) || currentState.is(Blocks.RED_SAND) || currentState.is(Blocks.COARSE_DIRT)) {
                return Blocks.DIRT.defaultBlockState();
            }
            return null;
        }

        // Epochs 5 and 6 reach this point; any block other than the four soil types is left alone.
        if (!currentState.is(Blocks.SAND)
                && !currentState.is(Blocks.RED_SAND)
                && !currentState.is(Blocks.COARSE_DIRT)
                && !currentState.is(Blocks.DIRT)) {
            return null;
        }

        BlockState desired = targetBiome.allowsGrassSurface()
                ? Blocks.GRASS_BLOCK.defaultBlockState()
                : Blocks.DIRT.defaultBlockState();
        return differentOrNull(currentState, desired);
    }

    /**
     * Only depths 1 to 3 below the surface, and only from epoch 4, are considered. In the final
     * epoch, badlands gets red sandstone directly under the surface and terracotta deeper, and
     * beach gets sand at depth 1 and sandstone below. Stone and gravel are also eligible here,
     * unlike on the surface.
     */
    public static BlockState desiredSubsurfaceReplacement(ServerLevel level, BlockPos surfacePos, int depth, BlockState currentState, int epoch, HealthyTargetBiome targetBiome) {
        if (depth < 1 || depth > 3 || epoch < 4) {
            return null;
        }

        if (epoch >= FINAL_TERRAIN_EPOCH) {
            if (!isFinalSubsurfaceRewriteCandidate(currentState)) {
                return null;
            }
            SurfaceProfile profile = resolveSurfaceProfile(level, surfacePos, targetBiome);
            BlockState desired = switch (profile) {
                case TERRESTRIAL -> Blocks.DIRT.defaultBlockState();
                case DESERT -> Blocks.SANDSTONE.defaultBlockState();
                case BADLANDS -> depth == 1 ? Blocks.RED_SANDSTONE.defaultBlockState() : Blocks.TERRACOTTA.defaultBlockState();
                case BEACH -> depth == 1 ? Blocks.SAND.defaultBlockState() : Blocks.SANDSTONE.defaultBlockState();
                case PRESERVE -> null;
            };
            return differentOrNull(currentState, desired);
        }

        if (!targetBiome.usesTerrestrialSoilProfile()) {
            return null;
        }

        // Before the final epoch, sand, red sand and coarse dirt become dirt. The current state
        // can never already be dirt here, so no differentOrNull check is needed.
        if (!currentState.is(Blocks.SAND) && !currentState.is(Blocks.RED_SAND) && !currentState.is(Blocks.COARSE_DIRT)) {
            return null;
        }

        return Blocks.DIRT.defaultBlockState();
    }

    /**
     * Follows the same epoch ladder as desiredSurfaceReplacement but has no final-epoch profile
     * branch, so epoch 7 and above behave like epoch 5. Grass is chosen only when skySurface is
     * true and the biome allows grass; otherwise exposed cells settle at dirt.
     */
    public static BlockState desiredExposedSoilReplacement(BlockState currentState, int epoch, HealthyTargetBiome targetBiome, boolean skySurface) {
        if (epoch < 3 || !targetBiome.usesTerrestrialSoilProfile()) {
            return null;
        }

        if (epoch == 3) {
            if (currentState.is(Blocks.SAND) || currentState.is(Blocks.RED_SAND)) {
                return Blocks.COARSE_DIRT.defaultBlockState();
            }
            return null;
        }

        if (epoch == 4) {
            if (currentState.is(Blocks.SAND) || currentState.is(Blocks.RED_SAND) || currentState.is(Blocks.COARSE_DIRT)) {
                return Blocks.DIRT.defaultBlockState();
            }
            return null;
        }

        if (!currentState.is(Blocks.SAND)
                && !currentState.is(Blocks.RED_SAND)
                && !currentState.is(Blocks.COARSE_DIRT)
                && !currentState.is(Blocks.DIRT)) {
            return null;
        }

        BlockState desired = skySurface && targetBiome.allowsGrassSurface()
                ? Blocks.GRASS_BLOCK.defaultBlockState()
                : Blocks.DIRT.defaultBlockState();
        return differentOrNull(currentState, desired);
    }

    /**
     * True from epoch 3 for plain or red sandstone, unless the target biome class keeps its
     * sandstone geology.
     */
    public static boolean shouldConvertExposedSandstone(BlockState currentState, int epoch, HealthyTargetBiome targetBiome) {
        return epoch >= 3
                && (currentState.is(Blocks.SANDSTONE) || currentState.is(Blocks.RED_SANDSTONE))
                && !targetBiome.preservesSandstoneGeology();
    }

    /**
     * Returns null when the generator is not a DeadPlanetChunkGenerator, or when the healthy floor
     * is below the build limit or leaves no room under sea level. Example: sea level 63 and floor
     * 50 give the column (50, 62); a floor of 62 gives null because 62 >= 63 - 1.
     */
    public static HydrologyColumn resolveHydrologyColumn(ServerLevel level, int blockX, int blockZ) {
        if (level.getChunkSource().getGenerator() instanceof DeadPlanetChunkGenerator generator) {
            int seaLevel = generator.getHealthySeaLevel();
            int floorY = generator.getHealthyOceanFloorY(level, blockX, blockZ);
            if (floorY < level.getMinBuildHeight() || floorY >= seaLevel - 1) {
                return null;
            }
            // Caps the water top so it never passes the highest buildable block.
            int waterTopY = Math.min(seaLevel - 1, level.getMaxBuildHeight() - 1);
            return new HydrologyColumn(floorY, waterTopY);
        }
        return null;
    }

    public static boolean isSurfaceHydrologyCell(ServerLevel level, BlockPos pos) {
        HydrologyColumn column = resolveHydrologyColumn(level, pos.getX(), pos.getZ());
        return column != null && column.containsY(pos.getY());
    }

    /**
     * Level 0 is a source block in LiquidBlock, so this places still source water rather than
     * flowing water.
     */
    public static BlockState hydrologySourceWaterState() {
        return Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, 0);
    }

    public static boolean isHydrologySourceWater(BlockState state) {
        // The hasProperty guard keeps getValue from being called on a state that has no LEVEL
        // property.
        return state.is(Blocks.WATER) && state.hasProperty(LiquidBlock.LEVEL) && state.getValue(LiquidBlock.LEVEL) == 0;
    }

    public static boolean isGlobalSoilSurface(BlockState state) {
        return state.is(Blocks.SAND)
                || state.is(Blocks.RED_SAND)
                || state.is(Blocks.COARSE_DIRT)
                || state.is(Blocks.DIRT)
                || state.is(Blocks.GRASS_BLOCK);
    }

    /**
     * Widens the soil set with sandstone and every terracotta colour; this set gates final-epoch
     * surface rewrites.
     */
    public static boolean isFinalSurfaceRewriteCandidate(BlockState state) {
        return isGlobalSoilSurface(state)
                || state.is(Blocks.SANDSTONE)
                || state.is(Blocks.RED_SANDSTONE)
                || isTerracottaLike(state);
    }

    /**
     * Subsurface rewrites also accept stone and gravel, so deep layers can become sandstone or
     * terracotta in the final epoch.
     */
    public static boolean isFinalSubsurfaceRewriteCandidate(BlockState state) {
        return isFinalSurfaceRewriteCandidate(state)
                || state.is(Blocks.STONE)
                || state.is(Blocks.GRAVEL);
    }

    public static boolean isTerracottaLike(BlockState state) {
        return state.is(Blocks.TERRACOTTA)
                || state.is(Blocks.WHITE_TERRACOTTA)
                || state.is(Blocks.ORANGE_TERRACOTTA)
                || state.is(Blocks.MAGENTA_TERRACOTTA)
                || state.is(Blocks.LIGHT_BLUE_TERRACOTTA)
                || state.is(Blocks.YELLOW_TERRACOTTA)
                || state.is(Blocks.LIME_TERRACOTTA)
                || state.is(Blocks.PINK_TERRACOTTA)
                || state.is(Blocks.GRAY_TERRACOTTA)
                || state.is(Blocks.LIGHT_GRAY_TERRACOTTA)
                || state.is(Blocks.CYAN_TERRACOTTA)
                || state.is(Blocks.PURPLE_TERRACOTTA)
                || state.is(Blocks.BLUE_TERRACOTTA)
                || state.is(Blocks.BROWN_TERRACOTTA)
                || state.is(Blocks.GREEN_TERRACOTTA)
                || state.is(Blocks.RED_TERRACOTTA)
                || state.is(Blocks.BLACK_TERRACOTTA);
    }

    /**
     * Folds two cases into one null: a PRESERVE profile, and a replacement that would not change
     * the block. This lets callers treat null as "no write".
     */
    private static BlockState differentOrNull(BlockState currentState, BlockState desiredState) {
        if (desiredState == null || currentState.equals(desiredState)) {
            return null;
        }
        return desiredState;
    }

    /**
     * Resolved block palette per column: PRESERVE keeps the existing blocks, and the other values
     * pick the surface and subsurface materials in the final epoch.
     */
    public enum SurfaceProfile {
        TERRESTRIAL,
        DESERT,
        BADLANDS,
        BEACH,
        PRESERVE
    }

    /**
     * Vertical water extent of a column, where floorY is the solid floor and waterTopY is the
     * highest water block.
     */
    public record HydrologyColumn(int floorY, int waterTopY) {
        public boolean containsY(int blockY) {
            // The floor itself is excluded and the top is included: for (50, 62), Y 51 through 62
            // hold water.
            return blockY > floorY && blockY <= waterTopY;
        }
    }
}

package com.solnonex.planetaryterraforming.survival;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Computes underground shelter quality from depth below the local surface.
 *
 * <p>A player who can see the sky has no shelter. Otherwise depth is measured from the surface
 * height (ignoring leaves); shelter begins at four blocks of depth and reaches full strength at
 * twelve.</p>
 */
public final class UndergroundShelterRuntime {
    /** Depth at which underground shelter starts to count. */
    private static final int SHELTER_START_DEPTH = 4;
    /** Depth at which shelter strength reaches its maximum. */
    private static final int FULL_SHELTER_DEPTH = 12;

    private UndergroundShelterRuntime() {
    }

    public static ShelterStatus getShelterStatus(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        BlockPos pos = player.blockPosition();

        // This uses the same sky test as the temperature runtime, so exposed players always get
        // strength 0.
        if (level.canSeeSky(pos.above())) {
            return ShelterStatus.NONE;
        }

        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ());
        // Depth is clamped to 0 when the player is above the heightmap surface.
        int depth = Math.max(0, surfaceY - pos.getY());

        if (depth < SHELTER_START_DEPTH) {
            // Below 4 blocks the player is not sheltered, but the depth is still reported.
            return new ShelterStatus(false, depth, 0.0D);
        }

        double range = (double) FULL_SHELTER_DEPTH - SHELTER_START_DEPTH;
        // Strength is linear over depths 4..12: depth 8 gives 0.5, and depth 12 or more gives 1.0.
        double strength = clamp((depth - SHELTER_START_DEPTH) / range, 0.0D, 1.0D);
        return new ShelterStatus(true, depth, strength);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public record ShelterStatus(boolean sheltered, int depth, double strength) {
        public static final ShelterStatus NONE = new ShelterStatus(false, 0, 0.0D);
    }
}

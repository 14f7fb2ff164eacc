/*
 * Shows players which blocks stop a habitat deployment by spawning dust particles at their
 * corners. starter, module and treeFarm each return at once unless a player is within 32 blocks.
 * Otherwise they walk the structure's footprint and body in blueprint-local coordinates and
 * collect each problem block with a colour in an insertion-ordered map. Red marks blocks to clear,
 * amber marks foundation cells that cannot be replaced, and blue marks ground that is not sturdy.
 * show then draws a moving window of at most 18 markers, so a long list cycles over time.
 */
package com.solnonex.planetaryterraforming.habitat;

import com.solnonex.planetaryterraforming.restoration.HabitatRestorationProtection;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

public final class DeploymentClearanceHighlights {
    private static final int MAX_MARKERS_PER_PULSE = 18;
    /**
     * Squared so it can be compared with distanceToSqr without a square root.
     */
    private static final double VIEW_DISTANCE_SQUARED = 32.0D * 32.0D;
    private static final DustParticleOptions CLEAR_BLOCK =
            new DustParticleOptions(new Vector3f(1.0F, 0.18F, 0.12F), 1.25F);
    private static final DustParticleOptions FIX_FOUNDATION =
            new DustParticleOptions(new Vector3f(1.0F, 0.76F, 0.12F), 1.25F);
    private static final DustParticleOptions FIX_GROUND =
            new DustParticleOptions(new Vector3f(0.20F, 0.80F, 1.00F), 1.25F);

    private DeploymentClearanceHighlights() {}

    private static boolean hasObserver(ServerLevel level, BlockPos origin) {
        return level.players().stream().anyMatch(player ->
                player.distanceToSqr(origin.getX() + 0.5D, origin.getY() + 0.5D, origin.getZ() + 0.5D) <= VIEW_DISTANCE_SQUARED);
    }

    private static void mark(
            ServerLevel level,
            Map<BlockPos, DustParticleOptions> found,
            BlockPos pos,
            DustParticleOptions color
    ) {
        if (level.isLoaded(pos)) {
            // putIfAbsent keeps the first colour, so the call order sets priority, and immutable
            // stores a copy that later changes to a mutable position cannot alter.
            found.putIfAbsent(pos.immutable(), color);
        }
    }

    private static void foundation(ServerLevel level, Map<BlockPos, DustParticleOptions> found, BlockPos pos) {
        if (level.isLoaded(pos) && !HabitatFoundationRules.canReplace(level, pos)) {
            mark(level, found, pos, FIX_FOUNDATION);
        }
    }

    private static void volume(
            ServerLevel level,
            Map<BlockPos, DustParticleOptions> found,
            BlockPos pos,
            BlockPos deployer,
            boolean clearBlockEntities
    ) {
        // The deployer's own cell is skipped so the block doing the placing never flags itself.
        if (!level.isLoaded(pos) || pos.equals(deployer)) return;
        BlockState state = level.getBlockState(pos);
        // A cell is obstructed by any fluid, by a solid that cannot be replaced, or, when
        // clearBlockEntities is set, by any block entity.
        boolean obstructed = (clearBlockEntities && level.getBlockEntity(pos) != null)
                || !state.getFluidState().isEmpty()
                || (!state.isAir() && !state.canBeReplaced());
        if (obstructed) mark(level, found, pos, CLEAR_BLOCK);
    }

    /**
     * Visits local x in -half..half, z in zMin..zMax and y in yMin..yMax, converting each to world
     * space. foundationFootprint chooses between the foundation test and the obstruction test.
     */
    private static void cube(
            ServerLevel level,
            Map<BlockPos, DustParticleOptions> found,
            BlockPos center,
            Direction front,
            BlockPos deployer,
            int half,
            int zMin,
            int zMax,
            int yMin,
            int yMax,
            boolean foundationFootprint,
            boolean clearBlockEntities
    ) {
        for (int y = yMin; y <= yMax; y++) {
            for (int x = -half; x <= half; x++) {
                for (int z = zMin; z <= zMax; z++) {
                    BlockPos target = HabitatBlueprint.localToWorld(center, front, x, y, z);
                    if (foundationFootprint) {
                        foundation(level, found, target);
                    } else {
                        volume(level, found, target, deployer, clearBlockEntities);
                    }
                }
            }
        }
    }

    public static void starter(ServerLevel level, BlockPos center, Direction front) {
        if (!hasObserver(level, center)) return;
        Map<BlockPos, DustParticleOptions> found = new LinkedHashMap<>();
        // Starter layout: an 11 by 11 foundation at y -2..-1 with a body up to y 5. A 5-wide
        // extension at z 6..8 has its own foundation and a body up to y 3.
        cube(level, found, center, front, center, 5, -5, 5, -2, -1, true, false);
        cube(level, found, center, front, center, 2, 6, 8, -2, -1, true, false);
        cube(level, found, center, front, center, 5, -5, 5, 0, 5, false, false);
        cube(level, found, center, front, center, 2, 6, 8, 0, 3, false, false);
        volume(level, found, HabitatBlueprint.outsideAirlockLandingPos(center, front), center, false);
        volume(level, found, HabitatBlueprint.outsideAirlockPlatePos(center, front), center, false);
        show(level, found);
    }

    public static void module(ServerLevel level, BlockPos deployer, BlockPos center, Direction front, boolean airlock) {
        if (!hasObserver(level, deployer)) return;
        Map<BlockPos, DustParticleOptions> found = new LinkedHashMap<>();
        if (airlock) {
            // The airlock sits behind the centre, with a foundation at z -3..-1 and a body at z
            // -4..-1 up to y 3.
            cube(level, found, center, front, deployer, 2,
                    -3, -1,
                    -2, -1,
                    true, false);
            cube(level, found, center, front, deployer, 2,
                    -4, -1,
                    0, 3,
                    false, true);
            volume(level, found, AirlockModuleBlueprint.outsideLandingPos(center, front), deployer, false);
            volume(level, found, AirlockModuleBlueprint.outsidePlatePos(center, front), deployer, false);
        } else {
            cube(level, found, center, front, deployer, 4, -4, 4, -2, -1, true, false);
            cube(level, found, center, front, deployer, 4, -4, 4, 0, 5, false, true);
        }
        show(level, found);
    }

    public static void treeFarm(ServerLevel level, BlockPos origin, Direction outward, boolean building) {
        if (!hasObserver(level, origin)) return;
        Map<BlockPos, DustParticleOptions> found = new LinkedHashMap<>();
        for (int z = 0; z <= 8; z++) for (int x = -4; x <= 4; x++) {
            if (x == 0 && z == 0) continue;
            BlockPos cell = origin.relative(outward.getClockWise(), x).relative(outward.getOpposite(), z);
            if (!level.isLoaded(cell) || !level.isLoaded(cell.below())) continue;
            // When not building, one protected cell ends the preview with nothing shown.
            if (!building && HabitatRestorationProtection.isProtected(level, cell)) return;
            // The frame is the edge of the 9 by 9 grid, minus the two front-row cells at x of plus
            // or minus 1; the origin cell itself was already skipped.
            boolean frame = (Math.abs(x) == 4 || z == 0 || z == 8) && !(z == 0 && Math.abs(x) == 1);
            if (frame) {
                volume(level, found, cell, origin, false);
                if (!level.getBlockState(cell.below()).isFaceSturdy(level, cell.below(), Direction.UP)) {
                    mark(level, found, cell.below(), FIX_GROUND);
                }
            }
            // The inner 5 by 5 area (x from -2 to 2, z from 2 to 6) is checked eight blocks up and
            // marks solids only, not fluids or block entities.
            if (Math.abs(x) <= 2 && z >= 2 && z <= 6) for (int y = 0; y <= 7; y++) {
                BlockPos target = cell.above(y);
                if (!level.isLoaded(target)) continue;
                BlockState state = level.getBlockState(target);
                if (!state.isAir() && !state.canBeReplaced()) mark(level, found, target, CLEAR_BLOCK);
            }
        }
        show(level, found);
    }

    private static void show(ServerLevel level, Map<BlockPos, DustParticleOptions> found) {
        if (found.isEmpty()) return;
        // The window start moves forward 18 entries every 30 ticks and wraps: with 40 markers at
        // game time 95, 95/30 is 3, 3*18 is 54 and 54 mod 40 is 14.
        int start = (int) ((level.getGameTime() / 30L * MAX_MARKERS_PER_PULSE) % found.size());
        int index = 0;
        for (Map.Entry<BlockPos, DustParticleOptions> entry : found.entrySet()) {
            // offset is the entry's distance past start with wraparound; with start 30 and 40
            // entries, entries 30..39 and 0..7 are drawn.
            int offset = (index++ - start + found.size()) % found.size();
            if (offset >= MAX_MARKERS_PER_PULSE) continue;
            BlockPos block = entry.getKey();
            DustParticleOptions color = entry.getValue();
            // One particle at each of the block's eight corners.
            for (double dx : new double[]{-0.02D, 1.02D}) for (double dz : new double[]{-0.02D, 1.02D})
                for (double dy : new double[]{-0.02D, 1.02D}) {
                    level.sendParticles(color, block.getX() + dx, block.getY() + dy, block.getZ() + dz,
                            1, 0.0D, 0.0D, 0.0D, 0.0D);
                }
        }
    }
}

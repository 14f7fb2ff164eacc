/*
 * Builds a workshop module's layout as the shared expansion shell plus four power outlets, and
 * answers which positions belong to it or have been built. Build progress is a count of entries
 * from the start of the rebuilt list. The outlet order set here therefore decides which positions
 * a given count covers.
 */
package com.solnonex.planetaryterraforming.habitat;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class WorkshopBlueprint {

    private WorkshopBlueprint() {}

    public static List<HabitatExpansionBlueprint.Placement> createPlacementsAt(BlockPos moduleCenter,
                                                                               Direction moduleFront) {
        List<HabitatExpansionBlueprint.Placement> placements = new ArrayList<>(
                HabitatExpansionBlueprint.createPlacementsAt(moduleCenter, moduleFront, true));

        BlockState outlet = PlanetaryTerraforming.HABITAT_POWER_OUTLET.get().defaultBlockState();
        // Outlets sit at local x -4 and 4, one block above the center, at z -2 and z 2. They come
        // after every shell placement.
        int[][] outletOffsets = {
                {-4, 1, -2}, {-4, 1, 2},
                { 4, 1, -2}, { 4, 1, 2}
        };
        for (int[] offset : outletOffsets) {
            placements.add(new HabitatExpansionBlueprint.Placement(
                    HabitatBlueprint.localToWorld(moduleCenter, moduleFront,
                            offset[0], offset[1], offset[2]),
                    outlet, HabitatBlueprint.Stage.FIXTURES));
        }
        return placements;
    }

    public static boolean isPrefabPositionAt(BlockPos moduleCenter, Direction moduleFront, BlockPos target) {
        for (HabitatExpansionBlueprint.Placement placement : createPlacementsAt(moduleCenter, moduleFront)) {
            if (placement.pos().equals(target)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isBuiltPrefabPositionAt(BlockPos moduleCenter, Direction moduleFront,
                                                   BlockPos target, int placementCount) {
        List<HabitatExpansionBlueprint.Placement> placements = createPlacementsAt(moduleCenter, moduleFront);
        // Clamped to 0..size, so a count of 0 checks nothing and a count larger than the list
        // checks all of it.
        int count = Math.max(0, Math.min(placementCount, placements.size()));
        for (int i = 0; i < count; i++) {
            if (placements.get(i).pos().equals(target)) {
                return true;
            }
        }
        return false;
    }

    public static void removeGeneratedBlocksAt(Level level, BlockPos moduleCenter, Direction moduleFront,
                                                int placementCount, Set<Long> releasedPositions) {
        List<HabitatExpansionBlueprint.Placement> placements = createPlacementsAt(moduleCenter, moduleFront);
        int count = Math.max(0, Math.min(placementCount, placements.size()));
        // All built cells are cleared in a single pass in list order. Released positions are
        // skipped (none are skipped when the set is null), and so are cells already air.
        for (int i = 0; i < count; i++) {
            BlockPos pos = placements.get(i).pos();
            if ((releasedPositions == null || !releasedPositions.contains(pos.asLong()))
                    && !level.getBlockState(pos).isAir()) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }
}

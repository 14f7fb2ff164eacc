/*
 * Builds the block layout of a logistics module on top of the shared expansion shell, adding four
 * storage cores and three wall panels. It also answers position queries against that layout. Every
 * query rebuilds the list from the module center and front, so list order matters: shell
 * placements first, then cores in CORE_OFFSETS order, then terminal, input and output.
 * placementCount is read as the number of entries built from the front of that list.
 * isBuiltPrefabPositionAt and removeGeneratedBlocksAt therefore look only at that prefix.
 */
package com.solnonex.planetaryterraforming.habitat;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.block.AbstractHabitatWallPanelBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class LogisticsBlueprint {

    private LogisticsBlueprint() {}

    /**
     * Local x, y, z offsets of the storage cores: two blocks out on both horizontal axes, at the
     * center's height. Both createPlacementsAt and getStorageCorePositions use this table, so the
     * two always agree.
     */
    private static final int[][] CORE_OFFSETS = {
            {-2, 0, -2}, { 2, 0, -2},
            {-2, 0,  2}, { 2, 0,  2}
    };

    public static List<HabitatExpansionBlueprint.Placement> createPlacementsAt(BlockPos moduleCenter,
                                                                               Direction moduleFront) {
        List<HabitatExpansionBlueprint.Placement> placements = new ArrayList<>(
                HabitatExpansionBlueprint.createPlacementsAt(moduleCenter, moduleFront, true));

        // One default state is built once and reused for all four cores.
        BlockState core = PlanetaryTerraforming.HABITAT_LOGISTICS_CORE.get().defaultBlockState();
        for (int[] offset : CORE_OFFSETS) {
            placements.add(new HabitatExpansionBlueprint.Placement(
                    HabitatBlueprint.localToWorld(moduleCenter, moduleFront, offset[0], offset[1], offset[2]),
                    core, HabitatBlueprint.Stage.FIXTURES));
        }

        // Panels at local x -3 face the front's clockwise direction, and the panel at local x 3
        // faces counter-clockwise.
        Direction inwardFromLeft = moduleFront.getClockWise();
        Direction inwardFromRight = moduleFront.getCounterClockWise();

        // Terminal and input share the x -3 side at height 1, split between z -2 and z 2. The
        // output sits at x 3, z -2, and this method adds no panel at x 3, z 2.
        placements.add(new HabitatExpansionBlueprint.Placement(
                HabitatBlueprint.localToWorld(moduleCenter, moduleFront, -3, 1, -2),
                PlanetaryTerraforming.HABITAT_LOGISTICS_TERMINAL.get().defaultBlockState()
                        .setValue(AbstractHabitatWallPanelBlock.FACING, inwardFromLeft),
                HabitatBlueprint.Stage.FIXTURES));
        placements.add(new HabitatExpansionBlueprint.Placement(
                HabitatBlueprint.localToWorld(moduleCenter, moduleFront, -3, 1, 2),
                PlanetaryTerraforming.HABITAT_LOGISTICS_INPUT.get().defaultBlockState()
                        .setValue(AbstractHabitatWallPanelBlock.FACING, inwardFromLeft),
                HabitatBlueprint.Stage.FIXTURES));
        placements.add(new HabitatExpansionBlueprint.Placement(
                HabitatBlueprint.localToWorld(moduleCenter, moduleFront, 3, 1, -2),
                PlanetaryTerraforming.HABITAT_LOGISTICS_OUTPUT.get().defaultBlockState()
                        .setValue(AbstractHabitatWallPanelBlock.FACING, inwardFromRight),
                HabitatBlueprint.Stage.FIXTURES));
        return placements;
    }

    /**
     * Returns the world positions of the four cores in the same order as their placements, without
     * building the rest of the layout.
     */
    public static List<BlockPos> getStorageCorePositions(BlockPos moduleCenter, Direction moduleFront) {
        List<BlockPos> result = new ArrayList<>(CORE_OFFSETS.length);
        for (int[] offset : CORE_OFFSETS) {
            result.add(HabitatBlueprint.localToWorld(moduleCenter, moduleFront, offset[0], offset[1], offset[2]));
        }
        return result;
    }

    /**
     * Matches against the full layout whatever the build progress; isBuiltPrefabPositionAt limits
     * the check to the built prefix.
     */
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
        // Clamps placementCount into 0..size. For example, -3 gives 0, and a count past the end of
        // the list checks every placement.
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
        // Only the first placementCount placements are cleared, so entries not yet built are left
        // alone.
        int count = Math.max(0, Math.min(placementCount, placements.size()));
        // Wall panels are removed in a first pass, everything else in a second.
        for (int i = 0; i < count; i++) {
            HabitatExpansionBlueprint.Placement placement = placements.get(i);
            // Whether a cell counts as a panel comes from the blueprint state, not from the block
            // now in the world.
            if (isWallPanel(placement.state())) removeOwnedCell(level, placement.pos(), releasedPositions);
        }
        for (int i = 0; i < count; i++) {
            HabitatExpansionBlueprint.Placement placement = placements.get(i);
            if (!isWallPanel(placement.state())) removeOwnedCell(level, placement.pos(), releasedPositions);
        }
    }

    private static boolean isWallPanel(BlockState state) {
        return state.is(PlanetaryTerraforming.HABITAT_LOGISTICS_TERMINAL.get())
                || state.is(PlanetaryTerraforming.HABITAT_LOGISTICS_INPUT.get())
                || state.is(PlanetaryTerraforming.HABITAT_LOGISTICS_OUTPUT.get());
    }

    /**
     * Positions in releasedPositions are kept, and a null set means every cell may be cleared.
     * Cells that are already air are skipped, so no block update is sent for them.
     */
    private static void removeOwnedCell(Level level, BlockPos pos, Set<Long> releasedPositions) {
        if (releasedPositions != null && releasedPositions.contains(pos.asLong())) return;
        if (!level.getBlockState(pos).isAir()) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }
}

/*
 * Lays out a power module as the shared expansion shell plus four grid intakes. The layout can be
 * built from the controller and one of its ports, or directly from a module center and front.
 */
package com.solnonex.planetaryterraforming.habitat;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public final class PowerModuleBlueprint {

    private PowerModuleBlueprint() {}

    public static List<HabitatExpansionBlueprint.Placement> createPlacements(BlockPos controllerPos,
                                                                             Direction habitatFront,
                                                                             HabitatExpansionBlueprint.Port port) {
        // The module center comes from getModuleCenter for that port, and the module's front is
        // the port's outward direction from the habitat front.
        return createPlacementsAt(
                HabitatExpansionBlueprint.getModuleCenter(controllerPos, habitatFront, port),
                port.outward(habitatFront));
    }

    public static List<HabitatExpansionBlueprint.Placement> createPlacementsAt(BlockPos moduleCenter,
                                                                               Direction moduleFront) {
        List<HabitatExpansionBlueprint.Placement> placements = new ArrayList<>(
                HabitatExpansionBlueprint.createPlacementsAt(moduleCenter, moduleFront, true));

        BlockState intake = PlanetaryTerraforming.HABITAT_GRID_INTAKE.get().defaultBlockState();
        // Intakes go at the four corners two blocks out on both horizontal axes and one block
        // below the center (local y -1). They are appended after all shell placements.
        int[][] intakeOffsets = {
                {-2, -2}, { 2, -2},
                {-2,  2}, { 2,  2}
        };
        for (int[] offset : intakeOffsets) {
            placements.add(new HabitatExpansionBlueprint.Placement(
                    HabitatBlueprint.localToWorld(moduleCenter, moduleFront, offset[0], -1, offset[1]),
                    intake, HabitatBlueprint.Stage.FIXTURES));
        }
        return placements;
    }
}

/*
 * Supplies greenhouse specifics to the shared habitat module deployer base. The tick delegates to
 * tickModule, and each hook forwards the center, facing, index or count it receives to
 * GreenhouseBlueprint. The room type is GREENHOUSE with the label Greenhouse.
 */
package com.solnonex.planetaryterraforming.blockentity;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.habitat.GreenhouseBlueprint;
import com.solnonex.planetaryterraforming.habitat.HabitatRoomType;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class GreenhouseDeployerBlockEntity extends AbstractHabitatModuleDeployerBlockEntity {
    public GreenhouseDeployerBlockEntity(BlockPos pos, BlockState state) {
        super(PlanetaryTerraforming.GREENHOUSE_DEPLOYER_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * Static tick entry that hands the level and position to the base class's shared module logic.
     */
    public static void tick(Level level, BlockPos pos, BlockState state,
                            GreenhouseDeployerBlockEntity deployer) {
        deployer.tickModule(level, pos);
    }

    @Override protected HabitatRoomType roomType() { return HabitatRoomType.GREENHOUSE; }
    @Override protected String roomLabel() { return "Greenhouse"; }

    @Override
    protected int placementCount(BlockPos center, Direction front) {
        return GreenhouseBlueprint.createPlacementsAt(center, front).size();
    }

    /**
     * The placement list is rebuilt from center and front on every call, so index must stay below
     * placementCount for the same center and front.
     */
    @Override protected void placePlacement(Level level, BlockPos center, Direction front, int index) {
        List<GreenhouseBlueprint.Placement> placements =
                GreenhouseBlueprint.createPlacementsAt(center, front);
        GreenhouseBlueprint.place(level, placements.get(index));
    }

    @Override protected boolean isBuiltPrefabPosition(BlockPos center, Direction front,
                                                      BlockPos target, int count) {
        return GreenhouseBlueprint.isBuiltPrefabPositionAt(center, front, target, count);
    }

    /**
     * The released set is passed unchanged to the blueprint's removal.
     */
    @Override
    protected void removeBuiltStructure(Level level, BlockPos center, Direction front, int count,
                                        Set<Long> released) {
        GreenhouseBlueprint.removeGeneratedBlocksAt(level, center, front, count, released);
    }
}

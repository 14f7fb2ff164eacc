/*
 * Supplies the logistics room definition to the shared module deployer. It gives the room type,
 * the display label, and the blueprint operations to count, place, recognise and remove the
 * module's blocks. Each operation works from a center position and a front direction, and the
 * server tick hands all work to the inherited tickModule.
 */
package com.solnonex.planetaryterraforming.blockentity;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.habitat.HabitatExpansionBlueprint;
import com.solnonex.planetaryterraforming.habitat.HabitatRoomType;
import com.solnonex.planetaryterraforming.habitat.LogisticsBlueprint;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LogisticsModuleDeployerBlockEntity extends AbstractHabitatModuleDeployerBlockEntity {
    public LogisticsModuleDeployerBlockEntity(BlockPos pos, BlockState state) {
        super(PlanetaryTerraforming.LOGISTICS_MODULE_DEPLOYER_BLOCK_ENTITY.get(), pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, LogisticsModuleDeployerBlockEntity deployer) {
        // The block state is not used; tickModule receives only the level and the position.
        deployer.tickModule(level, pos);
    }

    @Override
    protected HabitatRoomType roomType() {
        return HabitatRoomType.LOGISTICS;
    }

    @Override
    protected String roomLabel() {
        return "Logistics Module";
    }

    @Override
    protected int placementCount(BlockPos center, Direction front) {
        // The placement list is rebuilt from the center and front on each query, and the count is
        // that list's size.
        return LogisticsBlueprint.createPlacementsAt(center, front).size();
    }

    @Override
    protected void placePlacement(Level level, BlockPos center, Direction front, int index) {
        // Because the list is rebuilt and indexed directly, index must lie from 0 to
        // placementCount(center, front) − 1 for the same center and front.
        List<HabitatExpansionBlueprint.Placement> placements = LogisticsBlueprint.createPlacementsAt(center, front);
        HabitatExpansionBlueprint.place(level, placements.get(index));
    }

    @Override
    protected boolean isBuiltPrefabPosition(BlockPos center, Direction front, BlockPos target, int placementCount) {
        return LogisticsBlueprint.isBuiltPrefabPositionAt(center, front, target, placementCount);
    }

    /**
     * The blueprint gets the same center, front and placement count, so removal covers the layout
     * that placement produced.
     */
    @Override
    protected void removeBuiltStructure(Level level, BlockPos center, Direction front, int placementCount, Set<Long> released) {
        // Positions in released are passed through to the blueprint removal.
        LogisticsBlueprint.removeGeneratedBlocksAt(level, center, front, placementCount, released);
    }
}

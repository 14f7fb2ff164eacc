/*
 * Builds a workshop room by plugging WorkshopBlueprint into the shared habitat module deployer.
 * The static tick hands all work to tickModule(), and each hook forwards the same centre and
 * facing to the matching WorkshopBlueprint call, so counting, placing, ownership checks and
 * removal all follow one layout.
 */
package com.solnonex.planetaryterraforming.blockentity;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.habitat.HabitatExpansionBlueprint;
import com.solnonex.planetaryterraforming.habitat.HabitatRoomType;
import com.solnonex.planetaryterraforming.habitat.WorkshopBlueprint;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class WorkshopModuleDeployerBlockEntity extends AbstractHabitatModuleDeployerBlockEntity {
    public WorkshopModuleDeployerBlockEntity(BlockPos pos, BlockState state) {
        super(PlanetaryTerraforming.WORKSHOP_MODULE_DEPLOYER_BLOCK_ENTITY.get(), pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, WorkshopModuleDeployerBlockEntity deployer) {
        deployer.tickModule(level, pos);
    }

    @Override protected HabitatRoomType roomType() { return HabitatRoomType.WORKSHOP; }
    @Override protected String roomLabel() { return "Workshop"; }
    @Override protected int placementCount(BlockPos center, Direction front) { return WorkshopBlueprint.createPlacementsAt(center, front).size(); }
    /**
     * Rebuilds the full placement list on each call and places only the entry at index, so index
     * must be below placementCount().
     */
    @Override protected void placePlacement(Level level, BlockPos center, Direction front, int index) { List<HabitatExpansionBlueprint.Placement> placements = WorkshopBlueprint.createPlacementsAt(center, front); HabitatExpansionBlueprint.place(level, placements.get(index)); }
    @Override protected boolean isBuiltPrefabPosition(BlockPos center, Direction front, BlockPos target, int count) { return WorkshopBlueprint.isBuiltPrefabPositionAt(center, front, target, count); }
    /**
     * Blocks whose packed positions are in released are passed along for WorkshopBlueprint to
     * handle with the rest.
     */
    @Override protected void removeBuiltStructure(Level level, BlockPos center, Direction front, int count, Set<Long> released) { WorkshopBlueprint.removeGeneratedBlocksAt(level, center, front, count, released); }
}

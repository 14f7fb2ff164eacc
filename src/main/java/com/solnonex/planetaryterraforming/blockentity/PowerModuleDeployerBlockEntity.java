/*
 * Deploys a power module by plugging the power blueprint into the shared module deployer. The
 * static tick forwards to tickModule, and the overrides supply the room type, label, placement
 * count, per-index placement, built-position test and removal. Both the count and each placed
 * entry come from createPlacementsAt for the same centre and facing, so an index must stay below
 * that count.
 */
package com.solnonex.planetaryterraforming.blockentity;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.habitat.HabitatExpansionBlueprint;
import com.solnonex.planetaryterraforming.habitat.HabitatRoomType;
import com.solnonex.planetaryterraforming.habitat.PowerModuleBlueprint;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class PowerModuleDeployerBlockEntity extends AbstractHabitatModuleDeployerBlockEntity {
    public PowerModuleDeployerBlockEntity(BlockPos pos, BlockState state) {
        super(PlanetaryTerraforming.POWER_MODULE_DEPLOYER_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * All timing and progress live in the parent's tickModule.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, PowerModuleDeployerBlockEntity deployer) {
        deployer.tickModule(level, pos);
    }

    @Override protected HabitatRoomType roomType() { return HabitatRoomType.POWER; }
    @Override protected String roomLabel() { return "Power Module"; }
    /**
     * Builds the whole placement list only to take its size.
     */
    @Override protected int placementCount(BlockPos center, Direction front) { return PowerModuleBlueprint.createPlacementsAt(center, front).size(); }
    @Override protected void placePlacement(Level level, BlockPos center, Direction front, int index) {
        // The list is rebuilt on every call, and index selects a single entry to place.
        List<HabitatExpansionBlueprint.Placement> placements = PowerModuleBlueprint.createPlacementsAt(center, front);
        HabitatExpansionBlueprint.place(level, placements.get(index));
    }
    @Override protected boolean isBuiltPrefabPosition(BlockPos center, Direction front, BlockPos target, int count) {
        return HabitatExpansionBlueprint.isBuiltPrefabPositionAt(center, front, target, count, true);
    }
    /**
     * Passes the released set through to the blueprint helper, with the same final flag as the
     * built-position test above.
     */
    @Override protected void removeBuiltStructure(Level level, BlockPos center, Direction front, int count, Set<Long> released) {
        HabitatExpansionBlueprint.removeGeneratedBlocksAt(level, center, front, count, released, true);
    }
}

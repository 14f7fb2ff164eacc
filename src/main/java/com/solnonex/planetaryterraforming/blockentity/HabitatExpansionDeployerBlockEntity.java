/*
 * Supplies habitat expansion specifics to the shared habitat module deployer base. The tick
 * delegates to tickModule, and each hook forwards to HabitatExpansionBlueprint, using room type
 * GENERAL and the label Habitat expansion.
 */
package com.solnonex.planetaryterraforming.blockentity;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.habitat.HabitatExpansionBlueprint;
import com.solnonex.planetaryterraforming.habitat.HabitatRoomType;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Server-side habitat expansion deployment controller. */
public class HabitatExpansionDeployerBlockEntity
        extends AbstractHabitatModuleDeployerBlockEntity {

    public HabitatExpansionDeployerBlockEntity(BlockPos pos, BlockState state) {
        super(PlanetaryTerraforming.HABITAT_EXPANSION_DEPLOYER_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * Static tick entry that passes the level and position to the base class's shared module
     * logic.
     */
    public static void tick(Level level, BlockPos pos, BlockState state,
                            HabitatExpansionDeployerBlockEntity deployer) {
        deployer.tickModule(level, pos);
    }

    @Override protected HabitatRoomType roomType() { return HabitatRoomType.GENERAL; }
    @Override protected String roomLabel() { return "Habitat expansion"; }

    /**
     * Every HabitatExpansionBlueprint call in this class passes true as its last argument, so
     * counting, placing, prefab checks and removal all work from the same blueprint variant.
     */
    @Override
    protected int placementCount(BlockPos center, Direction front) {
        return HabitatExpansionBlueprint.createPlacementsAt(center, front, true).size();
    }

    /**
     * The placement list is rebuilt on each call, so index must stay below placementCount for the
     * same center and front.
     */
    @Override protected void placePlacement(Level level, BlockPos center, Direction front, int index) {
        List<HabitatExpansionBlueprint.Placement> placements =
                HabitatExpansionBlueprint.createPlacementsAt(center, front, true);
        HabitatExpansionBlueprint.place(level, placements.get(index));
    }

    @Override protected boolean isBuiltPrefabPosition(BlockPos center, Direction front,
                                                      BlockPos target, int count) {
        return HabitatExpansionBlueprint.isBuiltPrefabPositionAt(
                center, front, target, count, true);
    }

    /**
     * The released set is handed unchanged to the blueprint removal.
     */
    @Override
    protected void removeBuiltStructure(Level level, BlockPos center, Direction front, int count,
                                        Set<Long> released) {
        HabitatExpansionBlueprint.removeGeneratedBlocksAt(
                level, center, front, count, released, true);
    }
}

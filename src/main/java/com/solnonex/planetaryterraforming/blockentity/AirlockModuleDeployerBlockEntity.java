/*
 * Airlock variant of the module deployer: it supplies the airlock room type and label, and routes
 * placement, validation, interior clearing, ownership checks and removal to
 * AirlockModuleBlueprint. Once the controller has installed the room, it finishes the connection
 * wall and reports to the controller whether the inside plate position counts as generated.
 */
package com.solnonex.planetaryterraforming.blockentity;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.habitat.AirlockModuleBlueprint;
import com.solnonex.planetaryterraforming.habitat.HabitatBlueprint;
import com.solnonex.planetaryterraforming.habitat.HabitatExpansionBlueprint;
import com.solnonex.planetaryterraforming.habitat.HabitatRoomType;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class AirlockModuleDeployerBlockEntity extends AbstractHabitatModuleDeployerBlockEntity {
    public AirlockModuleDeployerBlockEntity(BlockPos pos, BlockState state) {
        super(PlanetaryTerraforming.AIRLOCK_MODULE_DEPLOYER_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * Block ticker entry point; all state handling lives in the base class tickModule.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, AirlockModuleDeployerBlockEntity deployer) {
        deployer.tickModule(level, pos);
    }

    @Override protected HabitatRoomType roomType() { return HabitatRoomType.AIRLOCK; }
    @Override protected String roomLabel() { return "Airlock Module"; }
    /**
     * The placement list is rebuilt on every call, so the count and each indexed placement match
     * only as long as the blueprint produces the same order for the same centre and facing.
     */
    @Override protected int placementCount(BlockPos childCenter, Direction childFront) { return AirlockModuleBlueprint.createPlacementsAt(childCenter, childFront).size(); }
    @Override protected void placePlacement(Level level, BlockPos childCenter, Direction childFront, int index) {
        // index comes from the base buildIndex, which the base keeps below placementCount before
        // calling this method.
        List<HabitatBlueprint.Placement> placements = AirlockModuleBlueprint.createPlacementsAt(childCenter, childFront);
        HabitatBlueprint.place(level, placements.get(index));
    }

    @Override protected HabitatExpansionBlueprint.Validation validateTarget(Level level, BlockPos childCenter, Direction childFront, BlockPos deployerPos) {
        // Replaces the generic room-area check with the airlock's own deployment-area rules.
        return AirlockModuleBlueprint.validateDeploymentArea(level, childCenter, childFront, deployerPos);
    }

    @Override protected void clearTargetInterior(Level level, BlockPos childCenter, Direction childFront, BlockPos deployerPos) {
        AirlockModuleBlueprint.clearReplaceableInteriorAt(level, childCenter, childFront, deployerPos);
    }

    /**
     * Runs after the controller has registered the room. It finishes the connection wall and hands
     * the inside plate position back to the controller as a generated block, or releases it when a
     * block kept the plate out, so that block stays the player's.
     */
    @Override protected void afterInstall(Level level, BlockPos childCenter, Direction childFront, HabitatControllerBlockEntity controller) {
        BlockPos insidePlate = AirlockModuleBlueprint.insidePlatePos(childCenter, childFront);
        if (AirlockModuleBlueprint.finalizeConnectionWall(level, childCenter, childFront)) controller.reclaimGeneratedBlock(insidePlate);
        else controller.releaseGeneratedBlock(insidePlate);
    }

    /**
     * placementCount here receives the base buildIndex, so only placements already made are
     * reported as built.
     */
    @Override protected boolean isBuiltPrefabPosition(BlockPos childCenter, Direction childFront, BlockPos pos, int placementCount) {
        return AirlockModuleBlueprint.isBuiltPrefabPositionAt(childCenter, childFront, pos, placementCount);
    }

    @Override protected void removeBuiltStructure(Level level, BlockPos childCenter, Direction childFront, int placementCount, Set<Long> releasedPrefabPositions) {
        // Removal likewise covers only the first placementCount placements and leaves the released
        // positions in place.
        AirlockModuleBlueprint.removeGeneratedBlocksAt(level, childCenter, childFront, placementCount, releasedPrefabPositions);
    }
}

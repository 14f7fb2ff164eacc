package com.solnonex.planetaryterraforming.block;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.blockentity.WorkshopModuleDeployerBlockEntity;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Workshop module deployer. It needs no facing: the block entity finds the
 * habitat attachment port from its own position.
 */
public class WorkshopModuleDeployerBlock extends AbstractHabitatDeployerBlock<WorkshopModuleDeployerBlockEntity> {
    public WorkshopModuleDeployerBlock(BlockBehaviour.Properties properties) {
        super(properties, PlanetaryTerraforming.WORKSHOP_MODULE_DEPLOYER_BLOCK_ENTITY,
                WorkshopModuleDeployerBlockEntity::tick, WorkshopModuleDeployerBlockEntity::getStatusText);
    }
}

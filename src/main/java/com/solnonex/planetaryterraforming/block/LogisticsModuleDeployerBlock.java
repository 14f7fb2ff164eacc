package com.solnonex.planetaryterraforming.block;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.blockentity.LogisticsModuleDeployerBlockEntity;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Logistics module deployer. It needs no facing: the block entity finds the
 * habitat attachment port from its own position.
 */
public class LogisticsModuleDeployerBlock extends AbstractHabitatDeployerBlock<LogisticsModuleDeployerBlockEntity> {
    public LogisticsModuleDeployerBlock(BlockBehaviour.Properties properties) {
        super(properties, PlanetaryTerraforming.LOGISTICS_MODULE_DEPLOYER_BLOCK_ENTITY,
                LogisticsModuleDeployerBlockEntity::tick, LogisticsModuleDeployerBlockEntity::getStatusText);
    }
}

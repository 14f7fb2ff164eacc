package com.solnonex.planetaryterraforming.block;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.blockentity.PowerModuleDeployerBlockEntity;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Power module deployer. It needs no facing: the block entity finds the
 * habitat attachment port from its own position.
 */
public class PowerModuleDeployerBlock extends AbstractHabitatDeployerBlock<PowerModuleDeployerBlockEntity> {
    public PowerModuleDeployerBlock(BlockBehaviour.Properties properties) {
        super(properties, PlanetaryTerraforming.POWER_MODULE_DEPLOYER_BLOCK_ENTITY,
                PowerModuleDeployerBlockEntity::tick, PowerModuleDeployerBlockEntity::getStatusText);
    }
}

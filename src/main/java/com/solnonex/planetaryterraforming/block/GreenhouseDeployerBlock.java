package com.solnonex.planetaryterraforming.block;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.blockentity.GreenhouseDeployerBlockEntity;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Greenhouse module deployer. It needs no facing: the block entity finds the
 * habitat attachment port from its own position.
 */
public class GreenhouseDeployerBlock extends AbstractHabitatDeployerBlock<GreenhouseDeployerBlockEntity> {
    public GreenhouseDeployerBlock(BlockBehaviour.Properties properties) {
        super(properties, PlanetaryTerraforming.GREENHOUSE_DEPLOYER_BLOCK_ENTITY,
                GreenhouseDeployerBlockEntity::tick, GreenhouseDeployerBlockEntity::getStatusText);
    }
}

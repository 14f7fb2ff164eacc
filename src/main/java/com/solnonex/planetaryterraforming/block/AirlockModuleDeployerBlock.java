package com.solnonex.planetaryterraforming.block;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.blockentity.AirlockModuleDeployerBlockEntity;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Airlock module deployer. It needs no facing: the block entity finds the
 * habitat attachment port from its own position.
 */
public class AirlockModuleDeployerBlock extends AbstractHabitatDeployerBlock<AirlockModuleDeployerBlockEntity> {
    public AirlockModuleDeployerBlock(BlockBehaviour.Properties properties) {
        super(properties, PlanetaryTerraforming.AIRLOCK_MODULE_DEPLOYER_BLOCK_ENTITY,
                AirlockModuleDeployerBlockEntity::tick, AirlockModuleDeployerBlockEntity::getStatusText);
    }
}

package com.solnonex.planetaryterraforming.block;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.blockentity.HabitatExpansionDeployerBlockEntity;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Habitat expansion room deployer. It needs no facing: the block entity finds the
 * habitat attachment port from its own position.
 */
public class HabitatExpansionDeployerBlock extends AbstractHabitatDeployerBlock<HabitatExpansionDeployerBlockEntity> {
    public HabitatExpansionDeployerBlock(BlockBehaviour.Properties properties) {
        super(properties, PlanetaryTerraforming.HABITAT_EXPANSION_DEPLOYER_BLOCK_ENTITY,
                HabitatExpansionDeployerBlockEntity::tick, HabitatExpansionDeployerBlockEntity::getStatusText);
    }
}

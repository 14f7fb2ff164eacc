package com.solnonex.planetaryterraforming.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Placed block that collects the gateway materials and builds the End Gateway; on completion its
 * block entity replaces it with the controller. It behaves as the controller block in every other
 * respect and shares its block entity type.
 */
public class EndGatewayDeployerBlock extends EndGatewayControllerBlock {
    public EndGatewayDeployerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}

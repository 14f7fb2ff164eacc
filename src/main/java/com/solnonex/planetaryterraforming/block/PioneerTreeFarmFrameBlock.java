package com.solnonex.planetaryterraforming.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Perimeter piece of the pioneer tree farm. It has no item: the farm controller places, repairs
 * and removes it, and checks the ring of these blocks to decide whether the farm works.
 */
public class PioneerTreeFarmFrameBlock extends Block {
    public PioneerTreeFarmFrameBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}

package com.solnonex.planetaryterraforming.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Emergency light fixture mounted flush under a ceiling, used in the crash ship and in every
 * habitat room. The light level comes from the registered properties.
 */
public class ShipCeilingLightBlock extends Block {
    private static final VoxelShape SHAPE = Block.box(3, 13, 3, 13, 16, 13);

    public ShipCeilingLightBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }
}

/*
 * Gives a block one horizontal direction in its block state. The constructor makes NORTH the
 * default and placement points the block at the player. Rotate and mirror turn that direction
 * along with the structure the block is in.
 */
package com.solnonex.planetaryterraforming.block;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * A block with a horizontal FACING (HORIZONTAL_FACING itself) that faces the placing player, and
 * turns with rotation and mirroring.
 */
public abstract class AbstractFacingBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    protected AbstractFacingBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Setting FACING here only works because the Block constructor has already run
        // createBlockStateDefinition; any subclass that overrides it must still add FACING, as
        // AbstractMachineBlock does.
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // getHorizontalDirection is where the player looks, so the opposite faces back at them: a
        // player looking north places a block with FACING south.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror is turned into a rotation of the current facing: FRONT_BACK flips an EAST
        // block to WEST and leaves NORTH as it is.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}

/*
 * Farmland that starts at maximum moisture and returns to it on every random tick, so it stays wet
 * without water. It also accepts sugar cane planted directly on top.
 */
package com.solnonex.planetaryterraforming.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.TriState;

public class GreenhouseFarmlandBlock extends FarmBlock {
    public GreenhouseFarmlandBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The moisture default is overridden so that a freshly placed block is already fully wet.
        this.registerDefaultState(this.defaultBlockState().setValue(MOISTURE, MAX_MOISTURE));
    }

    @Override
    public TriState canSustainPlant(BlockState state, BlockGetter level, BlockPos pos, Direction facing, BlockState plantable) {
        // Sugar cane is accepted only on the top face, where it forces TRUE. Every other plant or
        // face falls back to FarmBlock's own rules.
        if (facing == Direction.UP && plantable.is(Blocks.SUGAR_CANE)) return TriState.TRUE;
        return super.canSustainPlant(state, level, pos, facing, plantable);
    }

    /**
     * This override does not call super, so FarmBlock's random-tick drying logic never runs for
     * this block.
     */
    @Override
    public void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The block is written only when moisture has dropped. UPDATE_CLIENTS syncs clients
        // without sending neighbour updates.
        if (state.getValue(MOISTURE) != MAX_MOISTURE) level.setBlock(pos, state.setValue(MOISTURE, MAX_MOISTURE), UPDATE_CLIENTS);
    }
}

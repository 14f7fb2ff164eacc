// Stand-in for Minecraft's LiquidBlock: the real game cannot be had here.
package net.minecraft.world.level.block;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Water and lava in the world: LEVEL 0 is a source, 1-7 flowing, 8 and up falling. */
public class LiquidBlock extends Block {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL;
    protected final FlowingFluid fluid;

    public LiquidBlock(FlowingFluid fluid, BlockBehaviour.Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LEVEL);
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        int level = state.getValue(LEVEL);
        return level == 0 ? fluid.getSource(false) : fluid.getFlowing(level >= 8 ? 8 : 8 - level, level >= 8);
    }

    /** Lava's random tick (the one liquid here that ticks randomly): a random spot just above it, if air beside a block that lava
     * ignites, catches fire; FluidPlaceBlockEvent is posted first and, unless cancelled, its new state is placed. Unloaded
     * chunks are left alone. */
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        BlockPos spot = pos.offset(random.nextInt(3) - 1, 1, random.nextInt(3) - 1);
        if (!level.isLoaded(spot) || !level.getBlockState(spot).isAir() || Arrays.stream(Direction.values())
            .noneMatch(side -> level.isLoaded(spot.relative(side)) && level.getBlockState(spot.relative(side)).ignitedByLava())) return;
        BlockEvent.FluidPlaceBlockEvent event = NeoForge.EVENT_BUS.post(new BlockEvent.FluidPlaceBlockEvent(level, spot, Blocks.FIRE.defaultBlockState()));
        if (!event.isCanceled()) level.setBlockAndUpdate(spot, event.getNewState());
    }
}

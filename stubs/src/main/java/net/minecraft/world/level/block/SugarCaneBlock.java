// Stand-in for Minecraft's SugarCaneBlock: the real game cannot be had here.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.neoforged.neoforge.common.util.TriState;

/** Cane stands on cane, or on dirt or sand beside water; it grows one block up when AGE reaches 15, up to 3 tall. */
public class SugarCaneBlock extends BushBlock {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_15;

    public SugarCaneBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        BlockState ground = level.getBlockState(below);
        if (ground.is(this)) return true;
        TriState sustain = ground.getBlock().canSustainPlant(ground, level, below, Direction.UP, state);
        if (sustain != TriState.DEFAULT) return sustain == TriState.TRUE;
        if (!isSoil(ground) && !ground.is(Blocks.SAND) && !ground.is(Blocks.RED_SAND)) return false;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            // Only water counts beside the ground here; the game's cane also accepts frosted ice
            // there.
            if (level.getBlockState(below.relative(side)).getFluidState().is(FluidTags.WATER)) return true;
        }
        return false;
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!level.getBlockState(pos.above()).isAir()) return;
        int height = 1;
        while (level.getBlockState(pos.below(height)).is(this)) height++;
        if (height >= 3 || !canGrow(level, pos, state, true)) return;
        int age = state.getValue(AGE);
        if (age == 15) {
            level.setBlock(pos.above(), defaultBlockState(), UPDATE_ALL);
            level.setBlock(pos, state.setValue(AGE, 0), UPDATE_CLIENTS);
        } else {
            level.setBlock(pos, state.setValue(AGE, age + 1), UPDATE_CLIENTS);
        }
    }
}

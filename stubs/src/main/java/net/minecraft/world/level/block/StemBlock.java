// Stand-in for Minecraft's StemBlock: the real game cannot be had here.
package net.minecraft.world.level.block;

import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A pumpkin or melon stem: grows through AGE 0-7, then sets its fruit beside it on soil and becomes attached. */
public class StemBlock extends BushBlock {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;
    private final Supplier<Block> fruit;
    private final Supplier<Block> attachedStem;

    public StemBlock(Supplier<Block> fruit, Supplier<Block> attachedStem, BlockBehaviour.Properties properties) {
        super(properties);
        this.fruit = fruit;
        this.attachedStem = attachedStem;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
    }

    @Override
    protected boolean mayPlaceOn(BlockState ground, BlockGetter level, BlockPos pos) {
        return ground.getBlock() instanceof FarmBlock;
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // This stub uses flat 1 in 3 odds with no light check; the game's stem needs light of 9 or
        // more, with odds from nearby farmland.
        if (!canGrow(level, pos, state, random.nextInt(3) == 0)) return;
        int age = state.getValue(AGE);
        if (age < 7) {
            level.setBlock(pos, state.setValue(AGE, age + 1), UPDATE_CLIENTS);
        } else {
            BlockPos spot = pos.relative(Direction.from2DDataValue(random.nextInt(4)));
            BlockState ground = level.getBlockState(spot.below());
            if (!level.getBlockState(spot).isAir() || !(isSoil(ground) || ground.getBlock() instanceof FarmBlock)) return;
            level.setBlock(spot, fruit.get().defaultBlockState(), UPDATE_ALL);
            // Left in its default state here; the game turns the attached stem toward the fruit.
            level.setBlock(pos, attachedStem.get().defaultBlockState(), UPDATE_ALL);
        }
    }
}

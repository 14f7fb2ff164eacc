// Stand-in for Minecraft's BushBlock: the real game cannot be had here.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.level.block.CropGrowEvent;

/** A small plant: it stands on soil (or what the soil's canSustainPlant allows) and breaks when that goes. */
public class BushBlock extends Block {
    public BushBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    protected boolean mayPlaceOn(BlockState ground, BlockGetter level, BlockPos pos) {
        return isSoil(ground) || ground.getBlock() instanceof FarmBlock;
    }

    /**
     * This stub checks a fixed list of blocks; Minecraft's mayPlaceOn tests the dirt block tag
     * instead, so data packs can change which grounds count as soil.
     */
    static boolean isSoil(BlockState ground) {
        return ground.is(Blocks.DIRT) || ground.is(Blocks.GRASS_BLOCK) || ground.is(Blocks.COARSE_DIRT) || ground.is(Blocks.PODZOL)
                || ground.is(Blocks.ROOTED_DIRT) || ground.is(Blocks.MYCELIUM) || ground.is(Blocks.MOSS_BLOCK) || ground.is(Blocks.MUD);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        BlockState ground = level.getBlockState(below);
        TriState sustain = ground.getBlock().canSustainPlant(ground, level, below, Direction.UP, state);
        return sustain == TriState.DEFAULT ? mayPlaceOn(ground, level, below) : sustain == TriState.TRUE;
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction side, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return state.canSurvive(level, pos) ? state : Blocks.AIR.defaultBlockState();
    }

    /** NeoForge's CropGrowEvent.Pre: listeners may force or stop growth; otherwise the plant's own roll decides. */
    static boolean canGrow(ServerLevel level, BlockPos pos, BlockState state, boolean roll) {
        CropGrowEvent.Pre event = NeoForge.EVENT_BUS.post(new CropGrowEvent.Pre(level, pos, state));
        return event.getResult() == CropGrowEvent.Pre.Result.GROW || event.getResult() == CropGrowEvent.Pre.Result.DEFAULT && roll;
    }
}

// Stand-in for Minecraft's LevelChunk: the real one cannot be had here.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<BlockPos, BlockEntityTicker<BlockEntity>> tickers = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    /** The loaded form of a chunk that has just been generated. */
    public LevelChunk(Level level, ChunkAccess generated) {
        super(generated);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    /** As the game does: the old block's onRemove, the new block's onPlace, then its block entity. */
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        BlockState old = super.setBlockState(pos, state, isMoving);
        if (old == null) {
            return null;
        }
        if (!level.isClientSide) {
            old.onRemove(level, pos, state, isMoving);
        }
        if (old.getBlock() != state.getBlock()) {
            removeBlockEntity(pos);
        }
        if (!getBlockState(pos).is(state.getBlock())) {
            return null;
        }
        if (!level.isClientSide) {
            state.onPlace(level, pos, old, isMoving);
        }
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity blockEntity = blockEntities.get(pos);
            if (blockEntity == null) {
                blockEntity = entityBlock.newBlockEntity(pos.immutable(), state);
                if (blockEntity != null) {
                    setBlockEntity(blockEntity);
                }
            } else {
                blockEntity.setBlockState(state);
                updateTicker(blockEntity);
            }
        }
        return old;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!(getBlockState(pos).getBlock() instanceof EntityBlock)) {
            return;
        }
        blockEntity.setLevel(level);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(pos, blockEntity);
        if (old != null && old != blockEntity) {
            old.setRemoved();
        }
        updateTicker(blockEntity);
        if (old != blockEntity) {
            blockEntity.onLoad();
        }
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        tickers.remove(pos);
        if (removed != null) {
            removed.setRemoved();
        }
    }

    @SuppressWarnings("unchecked")
    private void updateTicker(BlockEntity blockEntity) {
        BlockState state = blockEntity.getBlockState();
        BlockEntityTicker<BlockEntity> ticker = state.getBlock() instanceof EntityBlock entityBlock
            ? entityBlock.getTicker(level, state, (net.minecraft.world.level.block.entity.BlockEntityType<BlockEntity>) blockEntity.getType())
            : null;
        if (ticker == null) {
            tickers.remove(blockEntity.getBlockPos());
        } else {
            tickers.put(blockEntity.getBlockPos(), ticker);
        }
    }

    /** The chunk unloads: its block entities are removed from the level. */
    public void unloadBlockEntities() {
        blockEntities.values().forEach(BlockEntity::setRemoved);
    }

    /** The chunk is loaded again: its block entities are back in the level. */
    public void loadBlockEntities() {
        for (BlockEntity blockEntity : new ArrayList<>(blockEntities.values())) {
            blockEntity.clearRemoved();
            blockEntity.onLoad();
        }
    }

    public void tickBlockEntities() {
        for (Map.Entry<BlockPos, BlockEntityTicker<BlockEntity>> entry : new ArrayList<>(tickers.entrySet())) {
            BlockEntity blockEntity = blockEntities.get(entry.getKey());
            if (blockEntity != null && !blockEntity.isRemoved()) {
                entry.getValue().tick(level, entry.getKey(), getBlockState(entry.getKey()), blockEntity);
            }
        }
    }

    /** Random ticks: a few random blocks in every section that holds blocks, as the game does. */
    public void randomTick(ServerLevel serverLevel, int randomTickSpeed, RandomSource random) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int s = 0; s < sections.length; s++) {
            if (sections[s] == null) {
                continue;
            }
            for (int i = 0; i < randomTickSpeed; i++) {
                pos.set(chunkPos.getMinBlockX() + random.nextInt(16), getMinBuildHeight() + (s << 4) + random.nextInt(16),
                    chunkPos.getMinBlockZ() + random.nextInt(16));
                BlockState state = getBlockState(pos);
                if (state.isRandomlyTicking()) {
                    // Unlike the game, which skips sections holding no randomly ticking blocks and
                    // also random-ticks each picked block's fluid state, this stub draws positions
                    // in every non-null section and ticks only block states.
                    state.randomTick(serverLevel, pos.immutable(), random);
                }
            }
        }
    }
}

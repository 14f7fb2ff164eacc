// Stand-in for Minecraft's WorldGenRegion: the real one cannot be had here. It is the chunk being generated plus
// its surroundings: loaded chunks as they are, chunks not made yet as the generator's base terrain.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkAccess center;

    public WorldGenRegion(ServerLevel level, ChunkAccess center) {
        this.level = level;
        this.center = center;
    }

    private boolean inCenter(int x, int z) {
        return x >> 4 == center.getPos().x && z >> 4 == center.getPos().z;
    }

    private LevelChunk loaded(int x, int z) {
        return level.getChunkSource().getChunkNow(x >> 4, z >> 4);
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    @Override
    public long getSeed() {
        return level.getSeed();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (inCenter(pos.getX(), pos.getZ())) {
            return center.getBlockState(pos);
        }
        LevelChunk chunk = loaded(pos.getX(), pos.getZ());
        if (chunk != null) {
            return chunk.getBlockState(pos);
        }
        ServerChunkCache source = level.getChunkSource();
        // Chunks not yet loaded read as the generator's bare noise column here, whereas the game's
        // region holds proto-chunks for its neighbours.
        return source.getGenerator().getBaseColumn(pos.getX(), pos.getZ(), level, source.randomState()).getBlock(pos.getY());
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        // Block entities in the center chunk give null here, whereas the game's region returns
        // them.
        LevelChunk chunk = inCenter(pos.getX(), pos.getZ()) ? null : loaded(pos.getX(), pos.getZ());
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Writes outside the center chunk are refused here, whereas the game's region lets
        // decoration write into neighbours within its write radius.
        return inCenter(pos.getX(), pos.getZ()) && center.setBlockState(pos, state, false) != null;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        if (inCenter(x, z)) {
            return center.getHeight(type, x, z);
        }
        LevelChunk chunk = loaded(x, z);
        ServerChunkCache source = level.getChunkSource();
        return chunk != null ? chunk.getHeight(type, x, z) : source.getGenerator().getBaseHeight(x, z, type, level, source.randomState());
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        if (inCenter(pos.getX(), pos.getZ())) {
            Holder<Biome> biome = center.getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
            if (biome != null) {
                return biome;
            }
        }
        LevelChunk chunk = loaded(pos.getX(), pos.getZ());
        return chunk != null ? level.getBiome(pos) : level.getUncachedNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
    }

    @Override
    public boolean isClientSide() {
        return false;
    }

    @Override
    public int getSeaLevel() {
        return level.getSeaLevel();
    }

    @Override
    public RandomSource getRandom() {
        return level.getRandom();
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }
}

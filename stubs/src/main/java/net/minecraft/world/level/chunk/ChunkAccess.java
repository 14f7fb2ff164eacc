// Stand-in for Minecraft's ChunkAccess: the real one cannot be had here. A plain instance is the chunk being generated.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    private final int minY;
    private final int height;
    /** 16x16x16 sections from the bottom up; null is a section of air. */
    protected final BlockState[][] sections;
    /** One biome per 4x4x4 cell. */
    private final Holder<Biome>[] biomes;
    private boolean unsaved;

    @SuppressWarnings("unchecked")
    public ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor heightAccessor) {
        this.chunkPos = chunkPos;
        this.minY = heightAccessor.getMinBuildHeight();
        this.height = heightAccessor.getHeight();
        this.sections = new BlockState[height >> 4][];
        this.biomes = new Holder[16 * (height >> 2)];
    }

    /** Takes over the blocks and biomes of a generated chunk. */
    protected ChunkAccess(ChunkAccess from) {
        this.chunkPos = from.chunkPos;
        this.minY = from.minY;
        this.height = from.height;
        this.sections = from.sections;
        this.biomes = from.biomes;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getMinBuildHeight() {
        return minY;
    }

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | x & 15;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) {
            return Blocks.AIR.defaultBlockState();
        }
        BlockState[] section = sections[(y - minY) >> 4];
        BlockState state = section == null ? null : section[index(pos.getX(), y, pos.getZ())];
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** Returns the previous state, or null when nothing changed. */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) {
            return null;
        }
        int s = (y - minY) >> 4;
        if (sections[s] == null) {
            if (state.isAir()) {
                return null;
            }
            sections[s] = new BlockState[4096];
        }
        int i = index(pos.getX(), y, pos.getZ());
        BlockState old = sections[s][i] == null ? Blocks.AIR.defaultBlockState() : sections[s][i];
        if (old == state) {
            return null;
        }
        sections[s][i] = state;
        unsaved = true;
        return old;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return null;
    }

    /** The first free Y above the highest block matching the heightmap; local or world x/z. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = getMaxBuildHeight() - 1; y >= minY; y--) {
            if (type.isOpaque().test(getBlockState(pos.set(x & 15, y, z & 15)))) {
                return y + 1;
            }
        }
        return minY;
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler) {
        int quartMinY = minY >> 2;
        for (int i = 0; i < biomes.length; i++) {
            biomes[i] = resolver.getNoiseBiome((chunkPos.x << 2) + (i & 3), quartMinY + (i >> 4), (chunkPos.z << 2) + (i >> 2 & 3), sampler);
        }
    }

    /** The biome of a 4x4x4 cell in quart coordinates, or null before the biomes are filled. */
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        int qy = Math.max(0, Math.min((height >> 2) - 1, quartY - (minY >> 2)));
        return biomes[qy << 4 | (quartZ & 3) << 2 | quartX & 3];
    }
}

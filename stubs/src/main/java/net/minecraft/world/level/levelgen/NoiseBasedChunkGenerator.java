// Stand-in for Minecraft's NoiseBasedChunkGenerator: the real one cannot be had here. Its terrain is a plain
// deterministic fill: the settings' default block below a gently rolling height, the default fluid up to the sea
// level, a grass-and-dirt top on land and gravel under the fluid. No caves, features, structures or mobs.
package net.minecraft.world.level.levelgen;

import java.util.concurrent.CompletableFuture;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    public static final MapCodec<NoiseBasedChunkGenerator> CODEC = json -> new NoiseBasedChunkGenerator(
        BiomeSource.CODEC.fieldOf("biome_source").decode(json), NoiseGeneratorSettings.CODEC.fieldOf("settings").decode(json));

    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    /** The first Y above the solid ground: sea level + 4, rolling by up to 10 blocks over about 150 blocks. */
    private int groundHeight(int x, int z) {
        return getSeaLevel() + 4 + (int) Math.round(10.0D * Math.sin(x / 24.0D) * Math.cos(z / 24.0D));
    }

    private BlockState baseState(int x, int y, int z) {
        NoiseGeneratorSettings s = settings.value();
        return y < groundHeight(x, z) ? s.defaultBlock() : y < s.seaLevel() ? s.defaultFluid() : Blocks.AIR.defaultBlockState();
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess chunk) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        for (int x = minX; x < minX + 16; x++) {
            for (int z = minZ; z < minZ + 16; z++) {
                int top = Math.min(chunk.getMaxBuildHeight(), Math.max(groundHeight(x, z), getSeaLevel()));
                for (int y = chunk.getMinBuildHeight(); y < top; y++) {
                    chunk.setBlockState(pos.set(x, y, z), baseState(x, y, z), false);
                }
            }
        }
        // The game fills the chunk on a background executor; this stub fills it on the calling
        // thread and returns an already completed future.
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public void buildSurface(WorldGenRegion level, StructureManager structureManager, RandomState randomState, ChunkAccess chunk) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        // The game applies the settings' surface rule here; this stub ignores surfaceRule and
        // randomState, so the surface is fixed.
        BlockState ground = settings.value().defaultBlock();
        for (int x = minX; x < minX + 16; x++) {
            for (int z = minZ; z < minZ + 16; z++) {
                int top = groundHeight(x, z) - 1;
                boolean dry = top >= getSeaLevel() - 1;
                for (int depth = 0; depth < (dry ? 4 : 1); depth++) {
                    pos.set(x, top - depth, z);
                    if (chunk.getBlockState(pos) == ground) {
                        BlockState surface = !dry ? Blocks.GRAVEL.defaultBlockState()
                            : depth == 0 ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.DIRT.defaultBlockState();
                        chunk.setBlockState(pos, surface, false);
                    }
                }
            }
        }
    }

    @Override
    public void applyCarvers(WorldGenRegion level, long seed, RandomState randomState, BiomeManager biomeManager,
                             StructureManager structureManager, ChunkAccess chunk, GenerationStep.Carving step) {
        // No caves in the stand-in terrain.
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion level) {
        // The stand-in spawns no mobs with new chunks.
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        NoiseColumn column = getBaseColumn(x, z, level, randomState);
        for (int y = level.getMaxBuildHeight() - 1; y >= level.getMinBuildHeight(); y--) {
            if (type.isOpaque().test(column.getBlock(y))) {
                return y + 1;
            }
        }
        return level.getMinBuildHeight();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState) {
        BlockState[] column = new BlockState[level.getHeight()];
        for (int i = 0; i < column.length; i++) {
            column[i] = baseState(x, level.getMinBuildHeight() + i, z);
        }
        return new NoiseColumn(level.getMinBuildHeight(), column);
    }

    @Override
    public int getSeaLevel() {
        return settings.value().seaLevel();
    }

    @Override
    public int getMinY() {
        return settings.value().noiseSettings().minY();
    }

    @Override
    public int getGenDepth() {
        return settings.value().noiseSettings().height();
    }
}

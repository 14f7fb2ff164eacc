// Stand-in for Minecraft's ServerChunkCache: the real one cannot be had here. Chunks load at once when asked for
// (generated through the level's chunk generator) and stay loaded.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class ServerChunkCache {
    public final ChunkMap chunkMap = new ChunkMap();
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState = new RandomState();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    /** The chunk if it is loaded, else null. */
    public LevelChunk getChunkNow(int x, int z) {
        return level.hasChunk(x, z) ? level.getChunk(x, z) : null;
    }

    public CompletableFuture<ChunkResult<ChunkAccess>> getChunkFuture(int x, int z, ChunkStatus status, boolean load) {
        return CompletableFuture.completedFuture(ChunkResult.of(load ? level.getChunk(x, z) : getChunkNow(x, z)));
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) {
        level.getChunk(pos.x, pos.z);
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) {
        // Loaded chunks stay loaded in the stand-in, so releasing a ticket changes nothing.
    }

    /** Generates a new chunk through the generator's steps, in the game's order. */
    LevelChunk generate(ChunkPos pos) {
        ChunkAccess chunk = new ChunkAccess(pos, level);
        StructureManager structures = new StructureManager();
        generator.createStructures(level.registryAccess(), new ChunkGeneratorStructureState(), structures, chunk, new StructureTemplateManager());
        generator.createBiomes(randomState, Blender.empty(), structures, chunk).join();
        generator.fillFromNoise(Blender.empty(), randomState, structures, chunk).join();
        WorldGenRegion region = new WorldGenRegion(level, chunk);
        generator.buildSurface(region, structures, randomState, chunk);
        generator.applyCarvers(region, level.getSeed(), randomState, new BiomeManager(), structures, chunk, GenerationStep.Carving.AIR);
        generator.applyBiomeDecoration(region, chunk, structures);
        generator.spawnOriginalMobs(region);
        return new LevelChunk(level, chunk);
    }
}

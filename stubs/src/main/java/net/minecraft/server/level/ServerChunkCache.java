// Stand-in for Minecraft's ServerChunkCache: the real one cannot be had here. Chunks load at once when asked for
// (generated through the level's chunk generator); a ticket keeps the chunks within its distance loaded.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
    /** Chunks load within the player list's view distance of a player and unload farther than this from every player. */
    private static final int PLAYER_HOLD_DISTANCE = 8;

    public final ChunkMap chunkMap = new ChunkMap();
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState = new RandomState();
    private final Set<Ticket> tickets = new HashSet<>();

    private record Ticket(TicketType<?> type, ChunkPos pos, int distance, Object value) {
    }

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

    /** Loads the chunks within distance of pos and keeps them loaded (and ticking) until the same ticket is removed. */
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) {
        tickets.add(new Ticket(type, pos, distance, value));
        for (int dx = -distance; dx <= distance; dx++) {
            for (int dz = -distance; dz <= distance; dz++) {
                level.getChunk(pos.x + dx, pos.z + dz);
            }
        }
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) {
        tickets.remove(new Ticket(type, pos, distance, value));
    }

    /** A player within PLAYER_HOLD_DISTANCE chunks or a ticket holds the chunk loaded; else it unloads. */
    boolean holds(ChunkPos pos, List<ChunkPos> playerChunks) {
        return playerChunks.stream().anyMatch(player -> distance(pos, player) <= PLAYER_HOLD_DISTANCE)
            || tickets.stream().anyMatch(ticket -> distance(pos, ticket.pos()) <= ticket.distance());
    }

    private static int distance(ChunkPos a, ChunkPos b) {
        return Math.max(Math.abs(a.x - b.x), Math.abs(a.z - b.z));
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

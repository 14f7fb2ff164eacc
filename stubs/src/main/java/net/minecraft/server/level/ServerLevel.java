// Stand-in for Minecraft's ServerLevel: the real one cannot be had here. New chunks come from its chunk generator;
// tick() is one game tick of the level.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level implements WorldGenLevel {
    public static final BlockPos END_SPAWN_POINT = new BlockPos(100, 50, 0);
    /**
     * Fixed at 3 here, whereas the game reads its randomTickSpeed game rule (default 3).
     */
    private static final int RANDOM_TICK_SPEED = 3;

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final long seed;
    private BlockPos spawnPos;
    private int clearWeatherTime;
    private int rainTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator, long seed) {
        super(dimension, server.registryAccess(), server.getRecipeManager(), false, generator.getMinY(), generator.getGenDepth());
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this, generator);
        this.dataStorage = new DimensionDataStorage(server.registryAccess());
        server.addLevel(this);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    @Override
    public int getSeaLevel() {
        return chunkSource.getGenerator().getSeaLevel();
    }

    @Override
    protected LevelChunk createChunk(ChunkPos pos) {
        return chunkSource.generate(pos);
    }

    @Override
    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        return chunkSource.getGenerator().getBiomeSource().getNoiseBiome(quartX, quartY, quartZ, chunkSource.randomState().sampler());
    }

    @Override
    public List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers().stream().filter(player -> player.level() == this).toList();
    }

    public Iterable<Entity> getAllEntities() {
        return entities;
    }

    public BlockPos getSharedSpawnPos() {
        // Here the first call sets the spawn on the heightmap above column 0, 0, whereas the game
        // reads the spawn from saved level data.
        if (spawnPos == null) {
            spawnPos = new BlockPos(0, getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0), 0);
        }
        return spawnPos;
    }

    /**
     * The angle is dropped here, whereas the game stores it with the spawn position.
     */
    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        spawnPos = pos.immutable();
    }

    public void setWeatherParameters(int clearTime, int rainTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearTime;
        this.rainTime = rainTime;
        this.raining = raining;
        this.thundering = thundering;
    }

    /** The weather cycle: a forced clear spell counts down; otherwise rain starts and stops after random spells (thunder only
     * as set, until the weather changes). */
    private void advanceWeather() {
        // Runs every tick in every level here, whereas the game advances weather only in levels
        // with skylight and while the doWeatherCycle game rule is on.
        if (clearWeatherTime > 0) {
            clearWeatherTime--;
            raining = thundering = false;
        } else if (rainTime > 0) {
            if (--rainTime == 0) {
                raining = !raining;
                thundering = false;
            }
        } else {
            rainTime = raining ? 12_000 + random.nextInt(12_000) : 12_000 + random.nextInt(168_000);
        }
    }

    /** One game tick: weather, time, the chunks around players, random ticks, entities, block entities. Players are ticked by the server's connections. */
    public void tick() {
        advanceWeather();
        gameTime++;
        dayTime++;
        int viewDistance = server.getPlayerList().getViewDistance();
        List<ChunkPos> playerChunks = players().stream().map(Entity::chunkPosition).toList();
        for (ChunkPos center : playerChunks) {
            for (int dx = -viewDistance; dx <= viewDistance; dx++) {
                for (int dz = -viewDistance; dz <= viewDistance; dz++) {
                    getChunk(center.x + dx, center.z + dz);
                }
            }
        }
        // Chunks that neither a player nor a ticket holds unload; entities in them wait.
        for (LevelChunk chunk : new ArrayList<>(chunks.values())) {
            if (!chunkSource.holds(chunk.getPos(), playerChunks)) {
                unloadChunk(chunk);
            }
        }
        for (LevelChunk chunk : new ArrayList<>(chunks.values())) {
            chunk.randomTick(this, RANDOM_TICK_SPEED, random);
        }
        entities.removeIf(Entity::isRemoved);
        for (Entity entity : new ArrayList<>(entities)) {
            if (!entity.isRemoved() && hasChunkAt(entity.blockPosition())) {
                entity.tick();
            }
        }
        for (LevelChunk chunk : new ArrayList<>(chunks.values())) {
            chunk.tickBlockEntities();
        }
    }
}

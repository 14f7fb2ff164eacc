// Stand-in for Minecraft's Level: the real one cannot be had here. Holds chunks of block states, block entities,
// biomes and entities; unset chunks come from createChunk (air here, the chunk generator in ServerLevel), and an
// unloaded chunk keeps its blocks until it is loaded again.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    protected final Map<Long, LevelChunk> chunks = new LinkedHashMap<>();
    /** Unloaded chunks, as the save holds them. */
    private final Map<Long, LevelChunk> unloadedChunks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private LevelChunk lastChunk;
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final RecipeManager recipeManager;
    private final DamageSources damageSources;
    private final WorldBorder worldBorder = new WorldBorder();
    private final int minY;
    private final int height;
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    protected boolean thundering;

    public Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, RecipeManager recipeManager, boolean isClientSide,
                 int minY, int height) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.recipeManager = recipeManager;
        this.isClientSide = isClientSide;
        this.minY = minY;
        this.height = height;
        this.damageSources = new DamageSources(registryAccess);
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(name));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    public MinecraftServer getServer() {
        return null;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    // ---- height and chunks

    @Override
    public int getMinBuildHeight() {
        return minY;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getSeaLevel() {
        return 63;
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000;
    }

    /** A chunk that is not loaded yet: empty here, generated in ServerLevel. */
    protected LevelChunk createChunk(ChunkPos pos) {
        return new LevelChunk(this, pos);
    }

    /** Loads (from the save, else making it new) the chunk, as the server does for a chunk that is asked for. */
    public LevelChunk getChunk(int x, int z) {
        if (lastChunk != null && lastChunk.getPos().x == x && lastChunk.getPos().z == z) {
            return lastChunk;
        }
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            LevelChunk saved = unloadedChunks.remove(key);
            chunk = saved != null ? saved : createChunk(new ChunkPos(x, z));
            chunks.put(key, chunk);
            if (saved != null) {
                saved.loadBlockEntities();
            }
            NeoForge.EVENT_BUS.post(new ChunkEvent.Load(this, chunk, saved == null));
        }
        lastChunk = chunk;
        return chunk;
    }

    /** Unloads the chunk: its block entities leave the level, its blocks wait in the save for the next load. */
    protected void unloadChunk(LevelChunk chunk) {
        long key = chunk.getPos().toLong();
        chunks.remove(key);
        unloadedChunks.put(key, chunk);
        lastChunk = null;
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(this, chunk));
        chunk.unloadBlockEntities();
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean hasChunk(int x, int z) {
        return chunks.containsKey(ChunkPos.asLong(x, z));
    }

    public boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean isLoaded(BlockPos pos) {
        return isInWorldBounds(pos) && hasChunkAt(pos);
    }

    // ---- blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) {
            // The game gives void air outside the build height, not plain air as here.
            return Blocks.AIR.defaultBlockState();
        }
        return getChunkAt(pos).getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return isOutsideBuildHeight(pos) ? null : getChunkAt(pos).getBlockEntity(pos);
    }

    public void removeBlockEntity(BlockPos pos) {
        getChunkAt(pos).removeBlockEntity(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    /**
     * As the game does: set the state, then (flag 1) tell the neighbours and (unless flag 16) let the
     * neighbours update their shapes. Flags: 1 neighbours, 2 clients, 16 known shape, 64 moved by piston.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (!isInWorldBounds(pos)) {
            return false;
        }
        BlockState old = getChunkAt(pos).setBlockState(pos, state, (flags & 64) != 0);
        if (old == null) {
            return false;
        }
        if (getBlockState(pos) != state) {
            return true;
        }
        if ((flags & 1) != 0) {
            // Under flag 1 the game also updates comparators beside a block with an analog output,
            // and flag 2 makes it call sendBlockUpdated; neither happens here.
            updateNeighborsAt(pos, old.getBlock());
        }
        // Only the six direct neighbours get shape updates; the game also runs indirect shape
        // updates for the old and new state, which redstone wire uses for its diagonal links.
        if ((flags & 16) == 0 && recursionLeft > 0) {
            int neighbourFlags = flags & ~(1 | 32);
            for (Direction direction : Direction.values()) {
                BlockPos neighbourPos = pos.relative(direction);
                BlockState neighbour = getBlockState(neighbourPos);
                BlockState updated = neighbour.updateShape(direction.getOpposite(), state, this, neighbourPos, pos);
                if (updated != neighbour) {
                    if (updated.isAir()) {
                        destroyBlock(neighbourPos, true, null, recursionLeft - 1);
                    } else {
                        setBlock(neighbourPos, updated, neighbourFlags, recursionLeft - 1);
                    }
                }
            }
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, fluidLeftAt(pos), 3 | (isMoving ? 64 : 0));
    }

    /** What is left when the block at pos goes: its water or lava, else air. */
    private BlockState fluidLeftAt(BlockPos pos) {
        // The game leaves the fluid's own legacy block, so flowing water keeps its level; here the
        // default water or lava state is always placed, a full source.
        FluidState fluid = getFluidState(pos);
        return (fluid.is(FluidTags.WATER) ? Blocks.WATER : fluid.is(FluidTags.LAVA) ? Blocks.LAVA : Blocks.AIR).defaultBlockState();
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity) {
        return destroyBlock(pos, dropBlock, entity, 512);
    }

    /** Breaks the block, its drops spawned as item entities, and leaves its fluid behind. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        if (dropBlock && !isClientSide) {
            Block.dropResources(state, this, pos, getBlockEntity(pos));
        }
        return setBlock(pos, fluidLeftAt(pos), 3, recursionLeft);
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbourPos = pos.relative(direction);
            getBlockState(neighbourPos).handleNeighborChanged(this, neighbourPos, block, pos, false);
        }
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        // Client sync: the client shares this world, nothing to send.
    }

    public void levelEvent(int type, BlockPos pos, int data) {
        // Sounds and particles of level events: nothing to show.
    }

    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Sounds are not played.
    }

    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, context);
    }

    // ---- heightmaps, sky, weather, biomes

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The game loads no chunk here: it gives the min build height for an unloaded chunk and
        // sea level + 1 beyond 30,000,000; this stub loads or makes the chunk.
        return getChunk(x >> 4, z >> 4).getHeight(type, x, z);
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    /** Full sky light reaches the position: every block from it up lets sky light straight down. */
    public boolean canSeeSky(BlockPos pos) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = Math.max(pos.getY(), getMinBuildHeight()); y < getMaxBuildHeight(); y++) {
            cursor.set(pos.getX(), y, pos.getZ());
            if (!getBlockState(cursor).propagatesSkylightDown(this, cursor)) {
                return false;
            }
        }
        return true;
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    public boolean isRainingAt(BlockPos pos) {
        return raining && canSeeSky(pos) && getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) <= pos.getY()
            && getBiome(pos).value().getPrecipitationAt(pos) == Biome.Precipitation.RAIN;
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        Holder<Biome> biome = isOutsideBuildHeight(pos) ? null : getChunkAt(pos).getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
        return biome != null ? biome : getUncachedNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
    }

    /** The biome where no chunk says otherwise: plains here, the generator's biome source in ServerLevel. */
    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        return registryAccess.registryOrThrow(Registries.BIOME).getHolder(Biomes.PLAINS).orElseThrow();
    }

    // ---- entities

    /** A new entity joins the level (players join through the server's PlayerList). */
    public boolean addFreshEntity(Entity entity) {
        // No EntityJoinLevelEvent is posted and the entity is always accepted; in the game with
        // NeoForge the event can cancel the join and addFreshEntity then returns false.
        entities.add(entity);
        return true;
    }

    public List<? extends Player> players() {
        return entities.stream().filter(Player.class::isInstance).map(Player.class::cast).toList();
    }

    public int sendParticles(ParticleOptions particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Always 0; the game's ServerLevel returns how many players it sent the particles to.
        return 0;
    }

    // ---- explosions

    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(this, x, y, z, radius);
        explosion.explode();
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, explosion.getToBlow()));
        // The game maps each kind through game rules (mobGriefing for MOB; TRIGGER only triggers
        // blocks) and posts a cancellable ExplosionEvent.Start first; here every kind but NONE
        // clears the blocks.
        if (interaction != ExplosionInteraction.NONE) {
            for (BlockPos pos : explosion.getToBlow()) {
                // Blocks go straight to air, so onBlockExploded is not called and TNT caught in
                // the blast is not lit.
                setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
        }
        return explosion;
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        TRIGGER
    }
}

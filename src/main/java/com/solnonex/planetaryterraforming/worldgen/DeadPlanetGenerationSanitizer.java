/*
 * Cleans up freshly generated overworld chunks on a dead-planet world after generation. New chunks
 * are queued on load, and a level tick handler works through the queue, replacing ore and soil
 * that the current restoration level does not yet allow and stripping unsupported leaves and
 * stranded snow. Each chunk gets two full passes, the second 40 ticks after the first. A full pass
 * waits until all eight neighbouring chunks are present, and until then only the geology scan
 * runs, once. The queue is a static map that is written to the world on server stop and read back
 * on server start, so chunks still queued survive a restart.
 */
package com.solnonex.planetaryterraforming.worldgen;

import com.solnonex.planetaryterraforming.restoration.HabitatRestorationProtection;
import com.solnonex.planetaryterraforming.restoration.PlanetRestorationChunkData;
import com.solnonex.planetaryterraforming.restoration.PlanetRestorationData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "planetaryterraforming")
public final class DeadPlanetGenerationSanitizer {
    /**
     * Restoration percent from which leaves held by a log are kept; below it every non-persistent
     * leaf in the scanned range is removed. It is the same threshold as epoch 6 in
     * sanitizeFreshGeology.
     */
    private static final double TREE_RECOVERY_PERCENT = 85.0D;
    /**
     * Delay before the first pass, reused as the retry delay when a chunk is unloaded or still
     * lacks neighbours.
     */
    private static final long FIRST_PASS_DELAY_TICKS = 20L;
    private static final long SECOND_PASS_DELAY_TICKS = 40L;
    /**
     * The tick handler only does work when game time is a multiple of this.
     */
    private static final long PROCESS_INTERVAL_TICKS = 5L;
    /**
     * Blocks scanned downward from one above the surface in each column by the leaf and snow
     * loops.
     */
    private static final int VERTICAL_SCAN_DEPTH = 96;
    /**
     * Static, so it outlives any one level; only overworld chunks are ever added, and
     * onServerStopped clears it so entries don't carry into the next server run in the same JVM.
     * onServerStopping saves the keys with the world, and onServerStarted queues them again.
     */
    private static final Map<Long, PendingCleanup> PENDING = new HashMap<>();

    /**
     * dueGameTime is an absolute game time; passesRemaining counts full passes still to run;
     * geologyScanned records whether the geology-only scan ran while neighbours were missing.
     */
    private record PendingCleanup(long dueGameTime, int passesRemaining, boolean geologyScanned) {}

    private DeadPlanetGenerationSanitizer() {}

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Chunks read from disk are not queued here; those still pending at the last stop come
        // back through onServerStarted instead.
        if (!event.isNewChunk()) {
            return;
        }
        if (event.getLevel() instanceof ServerLevel level) {
            if (level.dimension() != Level.OVERWORLD) {
                return;
            }
            if (!(level.getChunkSource().getGenerator() instanceof DeadPlanetChunkGenerator)) {
                return;
            }

            // put replaces any existing entry for the same chunk, resetting it to two passes with
            // no geology scan.
            long key = event.getChunk().getPos().toLong();
            PENDING.put(key, new PendingCleanup(level.getGameTime() + FIRST_PASS_DELAY_TICKS, 2, false));
        }
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel level) {
            if (level.dimension() != Level.OVERWORLD) {
                return;
            }
            if (!(level.getChunkSource().getGenerator() instanceof DeadPlanetChunkGenerator)) {
                return;
            }
            long tickCount = level.getGameTime();
            if (tickCount % PROCESS_INTERVAL_TICKS != 0L) {
                return;
            }
            if (PENDING.isEmpty()) {
                return;
            }
            // HashMap order is arbitrary, and every branch below that scans a chunk returns, so at
            // most one chunk is scanned per 5-tick interval; a chunk that only waits is skipped.
            Iterator<Map.Entry<Long, PendingCleanup>> iterator = PENDING.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, PendingCleanup> entry = iterator.next();
                PendingCleanup pending = entry.getValue();
                if (pending.dueGameTime() > tickCount) {
                    continue;
                }

                ChunkPos chunkPos = new ChunkPos(entry.getKey());
                // getChunkNow returns null for a chunk that is not loaded; such an entry is
                // retried 20 ticks later with its passes and flag unchanged.
                LevelChunk chunk = level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z);
                if (chunk == null) {
                    entry.setValue(
                            new PendingCleanup(
                                    tickCount + FIRST_PASS_DELAY_TICKS,
                                    pending.passesRemaining(),
                                    pending.geologyScanned()));
                    continue;
                }
                // The leaf support search and the snow checks read blocks in adjacent chunks, so
                // the full pass waits for the 3x3 area; meanwhile the geology scan, which reads
                // only this chunk's columns, runs once.
                if (!hasRequiredNeighborChunks(level, chunkPos)) {
                    boolean scanNow = !pending.geologyScanned();
                    if (scanNow) {
                        sanitizeFreshGeology(level, chunk, PlanetRestorationData.get(level).getRestorationPercent());
                    }
                    entry.setValue(
                            new PendingCleanup(
                                    tickCount + FIRST_PASS_DELAY_TICKS,
                                    pending.passesRemaining(),
                                    true));
                    // A chunk still waiting for its neighbours must not take the interval's slot,
                    // or a few of them starve every other chunk.
                    if (scanNow) {
                        return;
                    }
                    continue;
                }

                // The full pass reruns the geology scan itself, even if it already ran while
                // waiting for neighbours.
                sanitizeNewChunk(level, chunk);

                // A new entry has 2 passes, so after its first full pass it is rescheduled 40
                // ticks later with 1 pass, and after the second it is removed.
                if (pending.passesRemaining() > 1) {
                    entry.setValue(
                            new PendingCleanup(
                                    tickCount + SECOND_PASS_DELAY_TICKS,
                                    pending.passesRemaining() - 1,
                                    true));
                } else {
                    iterator.remove();
                }
                return;
            }
        }
    }

    private static void sanitizeFreshGeology(ServerLevel level, LevelChunk chunk, double restoration) {
        // Maps restoration percent to an epoch in steps of 15 starting at 10: 60.0 gives 4, 9.9
        // gives 0, and 100 or more gives 7, where nothing is locked and the scan is skipped.
        final int epoch = restoration >= 100.0D ? 7 : restoration >= 85.0D ? 6 : restoration >= 70.0D ? 5
                : restoration >= 55.0D ? 4 : restoration >= 40.0D ? 3 : restoration >= 25.0D ? 2
                : restoration >= 10.0D ? 1 : 0;
        if (epoch >= 7) {
            return;
        }

        ChunkPos pos = chunk.getPos();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = pos.getMinBlockX(); x <= pos.getMaxBlockX(); x++) {
            for (int z = pos.getMinBlockZ(); z <= pos.getMaxBlockZ(); z++) {
                // Scans every block from minimum to maximum build height, unlike the
                // surface-limited loops in sanitizeNewChunk.
                for (int y = chunk.getMinBuildHeight(); y < chunk.getMaxBuildHeight(); y++) {
                    cursor.set(x, y, z);
                    BlockState current = chunk.getBlockState(cursor);
                    int requiredOreEpoch = DeadPlanetChunkGenerator.getRequiredOreEpoch(current);
                    // An ore is locked while its required epoch is past the current one; natural
                    // soil counts as premature until epoch 6.
                    boolean lockedOre = requiredOreEpoch > epoch;
                    boolean prematureSoil = epoch < 6 && DeadPlanetChunkGenerator.isPrematureNaturalSoil(current);
                    if (!lockedOre && !prematureSoil) {
                        continue;
                    }
                    // Protected habitat blocks and blocks holding a block entity are left alone.
                    if (HabitatRestorationProtection.isProtected(level, cursor) || chunk.getBlockEntity(cursor) != null) {
                        continue;
                    }
                    // When a block is both, the locked-ore case wins and it gets an ore
                    // replacement; premature soil gets barren rock.
                    BlockState replacement = lockedOre
                            ? DeadPlanetChunkGenerator.getNaturalOreReplacement(current, cursor)
                            : DeadPlanetChunkGenerator.barrenRockAt(cursor);
                    if (replacement != null) {
                        // Flag 2 sends the change to clients without neighbour updates; a null
                        // replacement leaves the block unchanged.
                        level.setBlock(cursor, replacement, 2);
                    }
                }
            }
        }
    }

    private static void sanitizeNewChunk(ServerLevel level, LevelChunk chunk) {
        double restoration = PlanetRestorationData.get(level).getRestorationPercent();
        boolean allowVanillaTrees = restoration >= TREE_RECOVERY_PERCENT;
        ChunkPos pos = chunk.getPos();
        sanitizeFreshGeology(level, chunk, restoration);
        // Removal is deferred so that every support search sees the leaves as generated; clearing
        // them during the scan would cut leaf paths for later searches.
        List<BlockPos> leavesToRemove = new ArrayList<>();

        for (int x = 0; x < 16; x++) {
            int worldX = pos.getMinBlockX() + x;
            for (int z = 0; z < 16; z++) {
                int worldZ = pos.getMinBlockZ() + z;

                // Starts one block above the WORLD_SURFACE height, capped at the top build layer:
                // a height of 70 gives topY 71 and minY -25, floored at the minimum build height.
                int topY = Math.min(
                        level.getMaxBuildHeight() - 1,
                        level.getHeight(Heightmap.Types.WORLD_SURFACE, worldX, worldZ) + 1);
                int minY = Math.max(level.getMinBuildHeight(), topY - VERTICAL_SCAN_DEPTH);

                for (int y = minY; y <= topY; y++) {
                    BlockPos blockPos = new BlockPos(worldX, y, worldZ);
                    BlockState state = level.getBlockState(blockPos);

                    // Persistent leaves are never queued; below TREE_RECOVERY_PERCENT every other
                    // leaf is, and from it on only those with no log within reach.
                    if (state.is(BlockTags.LEAVES)) {
                        if (!state.hasProperty(BlockStateProperties.PERSISTENT) || !state.getValue(BlockStateProperties.PERSISTENT)) {
                            if (!allowVanillaTrees || !hasSupportingLog(level, blockPos)) {
                                leavesToRemove.add(blockPos);
                            }
                        }
                    }
                }
            }
        }

        for (BlockPos leafPos : leavesToRemove) {
            // The state is read again because the list was built before any removal; only blocks
            // that are still non-persistent leaves become air, with flag 3 also updating
            // neighbours.
            BlockState current = level.getBlockState(leafPos);
            if (!current.is(BlockTags.LEAVES)) {
                continue;
            }

            if (!current.hasProperty(BlockStateProperties.PERSISTENT) || !current.getValue(BlockStateProperties.PERSISTENT)) {
                HabitatRestorationProtection.setGeneratedCleanupBlock(level, leafPos, Blocks.AIR.defaultBlockState(), 3);
            }
        }

        // Remove snow layers that cannot survive where they were placed.
        for (int x = 0; x < 16; x++) {
            int worldX = pos.getMinBlockX() + x;
            for (int z = 0; z < 16; z++) {
                int worldZ = pos.getMinBlockZ() + z;
                // Heights are read again after leaf removal, so snow that rested on removed leaves
                // is now unsupported and fails canSurvive.
                int topY = Math.min(
                        level.getMaxBuildHeight() - 1,
                        level.getHeight(Heightmap.Types.WORLD_SURFACE, worldX, worldZ) + 1);
                int minY = Math.max(level.getMinBuildHeight(), topY - VERTICAL_SCAN_DEPTH);
                for (int y = minY; y <= topY; y++) {
                    BlockPos blockPos = new BlockPos(worldX, y, worldZ);
                    BlockState state = level.getBlockState(blockPos);
                    if (state.is(Blocks.SNOW) && !state.canSurvive(level, blockPos)) {
                        HabitatRestorationProtection.setGeneratedCleanupBlock(
                                level, blockPos, Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
        }
    }

    /**
     * Breadth-first search through face-connected leaves from leavesPos that returns true once any
     * neighbour of a visited leaf is a log. Nodes at distance 6 are not expanded, so a log counts
     * only if it lies at most 6 steps away along a chain of leaves, and any other block ends the
     * path. Six steps from a leaf in the chunk never leave the 3x3 area that
     * hasRequiredNeighborChunks checks.
     */
    private static boolean hasSupportingLog(ServerLevel level, BlockPos leavesPos) {
        ArrayDeque<LeafSearchNode> queue = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();
        queue.addLast(new LeafSearchNode(leavesPos, 0));
        visited.add(leavesPos.asLong());

        while (!queue.isEmpty()) {
            LeafSearchNode node = queue.removeFirst();
            if (node.distance() >= 6) {
                continue;
            }

            for (Direction direction : Direction.values()) {
                BlockPos neighbor = node.pos().relative(direction);
                BlockState state = level.getBlockState(neighbor);
                if (state.is(BlockTags.LOGS)) {
                    return true;
                }
                // visited.add returns false for a leaf already queued, so each leaf is expanded at
                // most once.
                if (state.is(BlockTags.LEAVES) && visited.add(neighbor.asLong())) {
                    queue.addLast(new LeafSearchNode(neighbor, node.distance() + 1));
                }
            }
        }
        return false;
    }

    private static boolean hasRequiredNeighborChunks(ServerLevel level, ChunkPos pos) {
        // The square includes the chunk itself; any missing chunk in it fails the check.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (!level.hasChunk(pos.x + dx, pos.z + dz)) {
                    return false;
                }
            }
        }
        return true;
    }

    private record LeafSearchNode(BlockPos pos, int distance) {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        ServerLevel overworld = event.getServer().overworld();
        // Saved keys are queued again from scratch, with two passes and no geology scan, since a
        // pass made before the stop is not recorded.
        for (long key : PlanetRestorationChunkData.get(overworld).takeSanitizerPending()) {
            PENDING.put(key, new PendingCleanup(overworld.getGameTime() + FIRST_PASS_DELAY_TICKS, 2, false));
        }
    }

    /**
     * Chunks still queued are saved unsanitized and load as not new, so their keys are saved too.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ServerLevel overworld = event.getServer().overworld();
        if (overworld != null) {
            PlanetRestorationChunkData.get(overworld).setSanitizerPending(
                    PENDING.keySet().stream().mapToLong(Long::longValue).toArray());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PENDING.clear();
    }
}

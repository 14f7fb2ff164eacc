/*
 * Advances dead-planet chunks through restoration epochs and then a hydrology refill, in slices
 * capped by time, columns and changed blocks. On every fourth tick with funded work,
 * processTerraformerWave ranks pending chunks by horizontal distance to funded anchors, runs
 * slices on loaded ones and starts at most one ticketed background load, which
 * tickBackgroundLoadJob finishes on a later tick. Per-chunk progress sits in the static
 * CHUNK_WORK_CURSORS map, whose epoch field holds an epoch number or a phase marker. Epoch and
 * hydrology states are read and written through PlanetRestorationChunkData. Salted column
 * permutations and seeded value noise keep column order and coverage repeatable.
 */
package com.solnonex.planetaryterraforming.restoration;

import com.solnonex.planetaryterraforming.restoration.PlanetRestorationChunkData.GenerationProvenance;
import com.solnonex.planetaryterraforming.restoration.PlanetRestorationChunkData.HydrologyState;
import com.solnonex.planetaryterraforming.worldgen.DeadPlanetChunkGenerator;
import com.solnonex.planetaryterraforming.worldgen.HealthyTargetBiome;
import com.solnonex.planetaryterraforming.worldgen.RestorationBiomeVariants;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.Tags;

public final class PlanetRestorationChunkProcessor {
    /**
     * Passed with the active epoch to ensurePhysicalProcessorRevision at the start of every tick
     * for a dead-planet level.
     */
    private static final int PHYSICAL_PROCESSOR_REVISION = 16;
    private static final int HYDROLOGY_CONNECTED_LAVA_DEPTH_BELOW_FLOOR = 16;
    // Cooling passes are small per slice and continue across ticks until a
    // complete pass changes nothing.
    private static final int LOADED_LAVA_ADJACENCY_MAX_CHANGES = 96;
    /**
     * Change cap for one lava adjacency slice run from a background pass.
     */
    private static final int BACKGROUND_LAVA_ADJACENCY_MAX_CHANGES = 64;
    /**
     * Block visits per lava adjacency slice, where each visit is one position of the scanned shell
     * below sea level. A 65-layer shell of 16,640 positions, for example, needs at least five
     * slices of 4,096 visits to finish one pass.
     */
    private static final int LOADED_LAVA_ADJACENCY_MAX_VISITS = 4096;
    private static final int BACKGROUND_LAVA_ADJACENCY_MAX_VISITS = 4096;
    /**
     * Wall-clock cap for one lava adjacency slice, checked before each block visit, so a slice
     * ends at whichever of time, visits or changes runs out first.
     */
    private static final long EPOCH3_LAVA_ADJACENCY_TIME_BUDGET_NANOS = 1_000_000L;
    /**
     * Shared by all candidates of one wave and checked only before each candidate starts, so the
     * last slice started can run past it.
     */
    private static final long LOADED_WAVE_TIME_BUDGET_NANOS = 2_000_000L;
    /**
     * Per-slice time cap for the loaded epoch column pass; the final audit and lava passes use
     * their own limits.
     */
    private static final long LOADED_SLICE_TIME_BUDGET_NANOS = 1_000_000L;
    private static final long BACKGROUND_TERRAIN_TIME_BUDGET_NANOS = 2_000_000L;
    /**
     * Shared by the hydrology restore pass and each verification slice. This includes background
     * hydrology passes that otherwise allow all 256 columns, so such a pass can still stop early
     * and leave a cursor behind.
     */
    private static final long HYDROLOGY_PASS_TIME_BUDGET_NANOS = 2_000_000L;
    /**
     * Column cap used by background terrain passes, loaded hydrology slices and loaded final-audit
     * slices.
     */
    private static final int BACKGROUND_COLUMNS_PER_PASS = 32;
    /**
     * How far below the surface block the exposed-terrain recovery and the sandstone flood fill
     * reach.
     */
    private static final int MAX_EXPOSED_RECOVERY_DEPTH = 48;
    /**
     * Bounds for the sky-connectivity search from an air block: ten blocks horizontally, eight
     * vertically, and a cap on recorded positions.
     */
    private static final int EXTERIOR_AIR_SEARCH_RADIUS = 10;
    private static final int EXTERIOR_AIR_VERTICAL_RANGE = 8;
    private static final int EXTERIOR_AIR_SEARCH_MAX_NODES = 192;
    // Block change limit for one loaded slice; unfinished work resumes later.
    private static final int LOADED_MAX_BLOCK_CHANGES_PER_SLICE = 96;

    // Limits for exposed-face sandstone connectivity walks. Connected BFS is
    // permitted for local geology, but never allowed to chase across a whole
    // cave/ocean basin in one pass.
    private static final int MAX_CONNECTED_SANDSTONE_FACE_CHANGES = 64;
    private static final int MAX_CONNECTED_SANDSTONE_FACE_VISITS = 256;

    // Per-interval budgets for loaded chunks and background loads.
    private static final long LOADED_PROCESS_INTERVAL_TICKS = 4L;
    private static final int LOADED_CHUNKS_PER_INTERVAL_FAST = 8;
    private static final int LOADED_CHUNKS_PER_INTERVAL_NORMAL = 4;
    private static final int LOADED_CHUNKS_PER_INTERVAL_COOLING = 2;
    /**
     * Column cap for one loaded epoch column slice; with 256 columns per chunk, an uninterrupted
     * pass takes eight slices.
     */
    private static final int COLUMNS_PER_SLICE = 32;
    /**
     * Probe cap per player per selection in the nearest-first offset list.
     */
    private static final int MAX_PLAYER_PROBES_PER_SELECTION = 192;
    /**
     * How many pending chunks the fallback search for another loaded chunk examines.
     */
    private static final int MAX_PENDING_FALLBACK_PROBES = 128;
    private static final long BACKGROUND_INTERVAL_TICKS_FAST = 15L;
    private static final long BACKGROUND_INTERVAL_TICKS_NORMAL = 30L;
    private static final long BACKGROUND_INTERVAL_TICKS_COOLING = 60L;
    /**
     * Hydrology background loads start only on game ticks divisible by this value.
     */
    private static final long HYDROLOGY_BACKGROUND_INTERVAL_TICKS = 10L;
    /**
     * A background load that has not completed within this many game ticks is abandoned and its
     * ticket released.
     */
    private static final long BACKGROUND_LOAD_TIMEOUT_TICKS = 200L;
    /**
     * After a background job ends, the chunk is skipped for this many ticks by the loaded fallback
     * search and by hasLoadedPriorityWork.
     */
    private static final long BACKGROUND_RECENT_COOLDOWN_TICKS = 100L;
    /**
     * Change cap for one background terrain column pass and for one background final-audit slice.
     */
    private static final int BACKGROUND_MAX_BLOCK_CHANGES = 64;
    /**
     * Change cap for one background hydrology pass. It is far above the loaded slice cap because a
     * background chunk gets a single pass per load.
     */
    private static final int HYDROLOGY_BACKGROUND_MAX_BLOCK_CHANGES = 8_192;
    /**
     * Poll cap for one startNextBackgroundLoad call.
     */
    private static final int MAX_BACKGROUND_SELECTION_PROBES = 128;

    // A short-lived ticket keeps a background-loaded chunk resident while the
    // restoration job runs, then is released when the job finishes.
    private static final TicketType<ChunkPos> BACKGROUND_RESTORATION_TICKET = TicketType.create(
        "planetaryterraforming_background_restoration",
        Comparator.comparingLong(ChunkPos::toLong),
        400
    );

    /**
     * Side length in blocks of one value-noise grid cell for restorationRegionValue. Nearby
     * columns get similar values, so coverage grows in patches rather than in scattered single
     * columns.
     */
    private static final int RESTORATION_REGION_SCALE = 160;
    /**
     * Phase markers stored in ChunkWorkCursor.epochBeingApplied in place of an epoch number. They
     * sit at the top of the int range so they never equal a real epoch, and each one tells the
     * next slice which pass to resume.
     */
    private static final int HYDROLOGY_INTERIOR_CURSOR_MARKER = Integer.MAX_VALUE;
    private static final int HYDROLOGY_SEAM_CURSOR_MARKER = Integer.MAX_VALUE - 1;
    private static final int HYDROLOGY_SHORELINE_CURSOR_MARKER = Integer.MAX_VALUE - 2;
    private static final int HYDROLOGY_VERIFY_CURSOR_MARKER = Integer.MAX_VALUE - 3;
    private static final int HYDROLOGY_VERIFY_DIRTY_CURSOR_MARKER = Integer.MAX_VALUE - 6;
    private static final int FINAL_TERRAIN_VERIFY_CURSOR_MARKER = Integer.MAX_VALUE - 4;
    private static final int EPOCH3_LAVA_ADJACENCY_CURSOR_MARKER = Integer.MAX_VALUE - 5;
    private static final int EPOCH3_LAVA_ADJACENCY_DIRTY_CURSOR_MARKER = Integer.MAX_VALUE - 7;
    /**
     * Last terrain epoch: full coverage, followed by a final audit.
     * refreshStoredChunkBiomePresentation shows the healthy target only once this epoch is applied
     * and hydrology is RESTORED.
     */
    private static final int FINAL_TERRAIN_EPOCH = 7;

    /**
     * In-memory progress for one chunk. epochBeingApplied is an epoch number or a marker.
     * nextColumnIndex is the next sequence index, 0 to 256, fed to permuteColumnIndex, or the next
     * block index during the lava adjacency pass.
     */
    private record ChunkWorkCursor(int epochBeingApplied, int nextColumnIndex) {
    }

    /**
     * Chunk offset from a player's chunk, used for the nearest-first search order.
     */
    private record ChunkOffset(int x, int z) {
    }

    /**
     * Chooses which pass tickBackgroundLoadJob runs on the loaded chunk, and whether a failed job
     * requeues the chunk.
     */
    private enum BackgroundWorkKind {
        TERRAIN,
        HYDROLOGY
    }

    /**
     * The single in-flight background load: startedGameTime drives the timeout and workKind picks
     * the pass run on completion.
     */
    private record BackgroundLoadJob(
        ChunkPos chunkPos,
        long startedGameTime,
        CompletableFuture<ChunkResult<ChunkAccess>> future,
        BackgroundWorkKind workKind
    ) {
    }

    /**
     * changedBlocks tells the caller to mark the chunk unsaved; completedEpoch is set when the
     * chunk's current step finished or there was nothing to do.
     */
    private record BackgroundPassResult(boolean changedBlocks, boolean completedEpoch) {
    }

    // The final audit checks and repairs the whole chunk. Any repair restarts
    // the audit; only a complete pass with zero changes counts as clean.
    private record FinalTerrainAuditSliceResult(int nextColumnIndex, int changedBlocks, boolean completedCleanPass) {
    }

    /**
     * nextColumnIndex is where the next verification slice resumes; completedPass is set once all
     * 256 columns were checked, whether or not repairs were made.
     */
    private record HydrologyVerificationSliceResult(int nextColumnIndex, int repairedBlocks, boolean completedPass) {
    }

    /**
     * nextBlockIndex is the resume point in the layer scan; completedPass is set once every block
     * of the shell has been visited.
     */
    private record LavaAdjacencySliceResult(int nextBlockIndex, int changedBlocks, boolean completedPass) {
    }

    // Early epochs process more loaded chunks per interval; the cooling epoch fewer.
    private static int getLoadedChunksPerInterval(PlanetRestorationChunkData data) {
        int activeEpoch = data.getActivePlanetEpoch();
        if (activeEpoch <= 2) {
            return LOADED_CHUNKS_PER_INTERVAL_FAST;
        }
        if (activeEpoch == 3) {
            return LOADED_CHUNKS_PER_INTERVAL_COOLING;
        }
        return LOADED_CHUNKS_PER_INTERVAL_NORMAL;
    }

    /**
     * Background load interval for terrain work: 15 ticks up to epoch two, 60 in cooling epoch
     * three, 30 otherwise.
     */
    private static long getTerrainBackgroundIntervalTicks(PlanetRestorationChunkData data) {
        int activeEpoch = data.getActivePlanetEpoch();
        if (activeEpoch <= 2) {
            return BACKGROUND_INTERVAL_TICKS_FAST;
        }
        if (activeEpoch == 3) {
            return BACKGROUND_INTERVAL_TICKS_COOLING;
        }
        return BACKGROUND_INTERVAL_TICKS_NORMAL;
    }

    /**
     * Not saved. If an entry is lost, the chunk's next slice sees no cursor, reapplies the epoch's
     * biome coverage and restarts the column pass at index zero.
     */
    private static final Map<Long, ChunkWorkCursor> CHUNK_WORK_CURSORS = new HashMap<>();
    /**
     * Per-player resume index into the offset list used by findNextStaleChunkAroundPlayer.
     */
    private static final Map<UUID, Integer> PLAYER_SEARCH_CURSORS = new HashMap<>();
    /**
     * Nearest-first offset lists cached by radius, so each view distance is built once.
     */
    private static final Map<Integer, List<ChunkOffset>> VIEW_OFFSETS = new HashMap<>();

    /**
     * Chunk keys kept in step by onChunkLoaded and onChunkUnloaded; they feed the wave's tie-break
     * and hasLoadedPriorityWork.
     */
    private static final Set<Long> LOADED_CHUNKS = new HashSet<>();
    /**
     * Chunk key mapped to the game tick until which the chunk counts as recently handled in the
     * background.
     */
    private static final Map<Long, Long> BACKGROUND_RECENT_UNTIL = new HashMap<>();

    /**
     * The wave starts a load only while this is null; finishBackgroundLoad and stop clear it
     * again.
     */
    private static BackgroundLoadJob backgroundLoadJob = null;
    /**
     * Round-robin start for player selection. It grows on every attempt, and floorMod keeps the
     * index valid even after it overflows.
     */
    private static int nextPlayerIndex = 0;

    private PlanetRestorationChunkProcessor() {
    }

    /**
     * Runs once per tick for each level; levels with another generator are ignored. Order matters
     * here: an unfunded level first drops its background job, the job is then advanced, and only
     * afterwards do the funding, pending-work and every-fourth-tick gates decide whether a wave
     * runs.
     */
    public static void tick(ServerLevel level) {
        if (!(level.getChunkSource().getGenerator() instanceof DeadPlanetChunkGenerator)) {
            return;
        }

        PlanetRestorationChunkData data = PlanetRestorationChunkData.get(level);
        data.ensurePhysicalProcessorRevision(data.getActivePlanetEpoch(), PHYSICAL_PROCESSOR_REVISION);

        // Without funded work, release any pending background load and its ticket.
        if (backgroundLoadJob != null && !PlanetRestorationWaveRuntime.hasFundedWork(level)) {
            // Passing false requeues the chunk if it is terrain work still needing catch-up;
            // tickBackgroundLoadJob then finds no job.
            finishBackgroundLoad(level, data, backgroundLoadJob.chunkPos(), false);
        }

        // Runs before the pending and tick-interval checks, so a finished load is handled even on
        // ticks when no wave runs.
        tickBackgroundLoadJob(level, data);
        cleanupBackgroundRecentEntries(level.getGameTime());

        if (!PlanetRestorationWaveRuntime.hasFundedWork(level)) {
            return;
        }
        // Continue while either terrain or hydrology work is pending.
        if (data.getPendingChunkCount() <= 0 && data.getHydrologyPendingChunkCount() <= 0) {
            return;
        }

        // The wave runs only every few ticks.
        if (level.getGameTime() % LOADED_PROCESS_INTERVAL_TICKS != 0L) {
            return;
        }

        processTerraformerWave(level, data);
    }

    /**
     * Runs one wave over up to the epoch's chunk budget of candidates, nearest first. Each loaded
     * candidate gets one slice. The first unloaded candidate that reaches a load attempt ends the
     * wave, whether or not a load actually starts. A refused work credit or an expired wave
     * deadline also ends the wave, so later candidates wait for another wave.
     */
    private static void processTerraformerWave(ServerLevel level, PlanetRestorationChunkData data) {
        List<PlanetRestorationWaveRuntime.AnchorSnapshot> fundedAnchors = PlanetRestorationWaveRuntime.getFundedAnchors(level);
        if (fundedAnchors.isEmpty()) {
            return;
        }

        // The wave prefers the pending chunks nearest to funded anchors. Selection
        // is capped and deterministic: distance first, then loaded chunks, then a
        // planet/epoch salted hash. Hydrology runs only once terrain is drained.
        boolean hydrologyMode = data.getPendingChunkCount() <= 0;
        // Hydrology mode applies only once no terrain chunk is pending, so terrain always drains
        // first.
        List<ChunkPos> pendingSnapshot = hydrologyMode
            ? data.getHydrologyPendingSnapshot()
            : data.getAllPendingSnapshot();
        int waveChunkBudget = getLoadedChunksPerInterval(data);
        List<ChunkPos> waveCandidates = findNearestWavePendingChunks(
            data,
            fundedAnchors,
            pendingSnapshot,
            hydrologyMode,
            waveChunkBudget
        );
        if (waveCandidates.isEmpty()) {
            return;
        }

        long waveDeadlineNanos = System.nanoTime() + LOADED_WAVE_TIME_BUDGET_NANOS;
        for (ChunkPos candidate : waveCandidates) {
            if (System.nanoTime() >= waveDeadlineNanos) {
                return;
            }

            long candidateKey = candidate.toLong();

            // Loaded chunks are processed directly; unloaded ones go through the
            // single background load job.
            boolean terrainPending = data.needsCatchUp(candidate);
            // A chunk whose terrain is caught up but which still needs hydrology takes this
            // branch; its hydrology state decides what one credit buys.
            if (!terrainPending && data.needsHydrologyCatchUp(candidate)) {
                HydrologyState hydrologyState = data.getHydrologyState(candidate);
                // A DRY_CORE chunk spends one credit to move to BUFFER_DRY without touching
                // blocks. Neighbouring chunks' interior phases are held back while any of them is
                // still in this state.
                if (hydrologyState == HydrologyState.DRY_CORE) {
                    if (!PlanetRestorationWaveRuntime.tryConsumeWorkCredit(level, candidate)) {
                        return;
                    }
                    CHUNK_WORK_CURSORS.remove(candidateKey);
                    data.setHydrologyState(candidate, HydrologyState.BUFFER_DRY);
                    continue;
                }

                // Skips candidates whose neighbours are not ready, using the same gates as
                // isHydrologyActionable, and any state other than the three working states.
                if (
                    (hydrologyState == HydrologyState.BUFFER_DRY && touchesKnownDryCoreNeighbor(data, candidate))
                        || (hydrologyState == HydrologyState.SEAM_PENDING && !areCardinalHydrologyNeighborsSeamReady(data, candidate))
                        || (hydrologyState == HydrologyState.SHORELINE_BUFFER && !areShorelineBoundaryNeighborsReady(data, candidate))
                        || (hydrologyState != HydrologyState.BUFFER_DRY
                        && hydrologyState != HydrologyState.SEAM_PENDING
                        && hydrologyState != HydrologyState.SHORELINE_BUFFER)
                ) {
                    continue;
                }

                LevelChunk loaded = level.getChunkSource().getChunkNow(candidate.x, candidate.z);
                if (loaded != null) {
                    if (!PlanetRestorationWaveRuntime.tryConsumeWorkCredit(level, candidate)) {
                        return;
                    }
                    processLoadedHydrologySlice(level, loaded, data);
                } else if (backgroundLoadJob == null && level.getGameTime() % HYDROLOGY_BACKGROUND_INTERVAL_TICKS == 0L) {
                    beginBackgroundLoad(level, data, candidate, BackgroundWorkKind.HYDROLOGY);
                    return;
                } else {
                    return;
                }
                continue;
            }

            // Chunks that may not be rewritten are marked caught up for one work credit.
            if (!terrainPending) {
                continue;
            }
            if (!data.allowsSubstrateRewrite(candidate)) {
                if (!PlanetRestorationWaveRuntime.tryConsumeWorkCredit(level, candidate)) {
                    return;
                }
                data.markCaughtUp(candidate);
                continue;
            }

            LevelChunk loaded = level.getChunkSource().getChunkNow(candidate.x, candidate.z);
            if (loaded != null) {
                if (!PlanetRestorationWaveRuntime.tryConsumeWorkCredit(level, candidate)) {
                    return;
                }
                processLoadedChunkSlice(level, loaded, data);
            } else if (backgroundLoadJob == null && level.getGameTime() % getTerrainBackgroundIntervalTicks(data) == 0L) {
                // The load starts only if the chunk can be claimed from the pending set; the wave
                // ends either way.
                if (data.claimPendingChunk(candidate)) {
                    beginBackgroundLoad(level, data, candidate, BackgroundWorkKind.TERRAIN);
                }
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Ranking record: distance to the nearest funded anchor, whether the chunk is in
     * LOADED_CHUNKS, and a salted hash for ties.
     */
    private record WavePendingCandidate(ChunkPos chunkPos, double distance, boolean loaded, long tie) {
    }

    /**
     * Returns at most maximumCandidates chunks from pending, best first by isHigherWavePriority.
     * It skips the active background chunk, chunks with no work of the current kind, hydrology
     * chunks whose neighbours are not ready, and chunks with no finite anchor distance. It makes
     * one pass over pending while keeping a short sorted list of the best seen.
     */
    private static List<ChunkPos> findNearestWavePendingChunks(
        PlanetRestorationChunkData data,
        List<PlanetRestorationWaveRuntime.AnchorSnapshot> fundedAnchors,
        List<ChunkPos> pending,
        boolean hydrologyMode,
        int maximumCandidates
    ) {
        // A zero or negative budget yields an empty list.
        int limit = Math.max(0, maximumCandidates);
        if (limit <= 0 || pending.isEmpty()) {
            return List.of();
        }

        List<WavePendingCandidate> best = new ArrayList<>(Math.min(limit, pending.size()));
        for (ChunkPos candidate : pending) {
            long key = candidate.toLong();
            if (
                isActiveBackgroundChunk(key)
                    || (hydrologyMode ? !data.needsHydrologyCatchUp(candidate) : !data.needsCatchUp(candidate))
                    || (hydrologyMode && !isHydrologyActionable(data, candidate))
            ) {
                continue;
            }

            double distance = getPriorityDistanceFromAnchors(fundedAnchors, candidate);
            if (!Double.isFinite(distance)) {
                continue;
            }

            boolean loaded = LOADED_CHUNKS.contains(key);
            // Mixing the active epoch into the key orders equally ranked chunks differently in
            // each epoch, but the same way on every wave within one epoch.
            long tie = mix64(key ^ (long) data.getActivePlanetEpoch() * 0x9E3779B97F4A7C15L);
            WavePendingCandidate ranked = new WavePendingCandidate(candidate, distance, loaded, tie);

            // Small bounded insertion sort: only the current top budget is retained.
            int insertAt = best.size();
            // Finds the first retained entry the new candidate beats. If it beats none, insertAt
            // equals the list size and the candidate is appended only while the list still has
            // room.
            for (int i = 0; i < best.size(); i++) {
                if (isHigherWavePriority(ranked, best.get(i))) {
                    insertAt = i;
                    break;
                }
            }
            // Example with limit 2 and distances 10, 5, then 7: the list becomes [10], then [5,
            // 10]; 7 is inserted at index 1, giving [5, 7, 10], and the last entry is dropped,
            // leaving [5, 7].
            if (insertAt < limit) {
                best.add(insertAt, ranked);
                if (best.size() > limit) {
                    best.remove(best.size() - 1);
                }
            }
        }

        List<ChunkPos> result = new ArrayList<>(best.size());
        for (WavePendingCandidate candidate : best) {
            result.add(candidate.chunkPos());
        }
        return result;
    }

    /**
     * Returns true when candidate should rank before current. Distances less than 0.001 blocks
     * apart count as equal; a loaded chunk then wins, and after that the smaller tie hash compared
     * as unsigned.
     */
    private static boolean isHigherWavePriority(WavePendingCandidate candidate, WavePendingCandidate current) {
        double distanceDifference = candidate.distance() - current.distance();
        if (Math.abs(distanceDifference) >= 0.001) {
            return distanceDifference < 0.0;
        }

        if (candidate.loaded() != current.loaded()) {
            return candidate.loaded();
        }

        return Long.compareUnsigned(candidate.tie(), current.tie()) < 0;
    }

    /**
     * Returns the smallest horizontal distance from the chunk centre to any funded anchor, or
     * positive infinity when the list is empty. For example, chunk (1, 0) has its centre at (24,
     * 8), so an anchor at x 0, z 0 gives hypot(24, 8), about 25.3.
     */
    private static double getPriorityDistanceFromAnchors(
        List<PlanetRestorationWaveRuntime.AnchorSnapshot> fundedAnchors,
        ChunkPos chunkPos
    ) {
        // Measure from the chunk center.
        double chunkCenterX = chunkPos.getMinBlockX() + 8.0;
        double chunkCenterZ = chunkPos.getMinBlockZ() + 8.0;

        double best = Double.POSITIVE_INFINITY;
        for (PlanetRestorationWaveRuntime.AnchorSnapshot anchor : fundedAnchors) {
            // Horizontal distance only; anchor Y is ignored.
            double dx = chunkCenterX - anchor.position().getX();
            double dz = chunkCenterZ - anchor.position().getZ();
            best = Math.min(best, Math.hypot(dx, dz));
        }
        return best;
    }

    /**
     * DRY_CORE is always actionable. BUFFER_DRY waits until no known chunk among its eight
     * neighbours is DRY_CORE. SEAM_PENDING waits on its four cardinal neighbours, and
     * SHORELINE_BUFFER on its flagged sides. Any other state is not actionable.
     */
    private static boolean isHydrologyActionable(PlanetRestorationChunkData data, ChunkPos chunkPos) {
        if (!data.needsHydrologyCatchUp(chunkPos)) {
            return false;
        }
        HydrologyState state = data.getHydrologyState(chunkPos);
        if (state == HydrologyState.DRY_CORE) {
            return true;
        }
        if (state == HydrologyState.BUFFER_DRY) {
            return !touchesKnownDryCoreNeighbor(data, chunkPos);
        }
        if (state == HydrologyState.SEAM_PENDING) {
            return areCardinalHydrologyNeighborsSeamReady(data, chunkPos);
        }
        if (state == HydrologyState.SHORELINE_BUFFER) {
            return areShorelineBoundaryNeighborsReady(data, chunkPos);
        }
        return false;
    }

    /**
     * A seam chunk is ready once none of its known north, south, east or west neighbours is still
     * DRY_CORE or BUFFER_DRY; in this class's transitions, that means each has finished its
     * interior pass. Neighbours the data does not know never block.
     */
    private static boolean areCardinalHydrologyNeighborsSeamReady(PlanetRestorationChunkData data, ChunkPos chunkPos) {
        final int[][] directions = {
            {-1, 0},
            {1, 0},
            {0, -1},
            {0, 1}
        };
        for (int[] direction : directions) {
            ChunkPos neighbor = new ChunkPos(chunkPos.x + direction[0], chunkPos.z + direction[1]);
            if (data.isKnown(neighbor)) {
                HydrologyState neighborState = data.getHydrologyState(neighbor);
                if (neighborState == HydrologyState.DRY_CORE || neighborState == HydrologyState.BUFFER_DRY) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks only the sides flagged in the chunk's shoreline boundary mask; a mask of zero means
     * no side has to wait.
     */
    private static boolean areShorelineBoundaryNeighborsReady(PlanetRestorationChunkData data, ChunkPos chunkPos) {
        int boundaryMask = data.getShorelineBoundaryMask(chunkPos);
        if (boundaryMask == 0) {
            return true;
        }
        if ((boundaryMask & PlanetRestorationChunkRuntime.DRY_BOUNDARY_WEST) != 0 && !isShorelineSideReady(data, chunkPos, -1, 0)) {
            return false;
        }
        if ((boundaryMask & PlanetRestorationChunkRuntime.DRY_BOUNDARY_EAST) != 0 && !isShorelineSideReady(data, chunkPos, 1, 0)) {
            return false;
        }
        if ((boundaryMask & PlanetRestorationChunkRuntime.DRY_BOUNDARY_NORTH) != 0 && !isShorelineSideReady(data, chunkPos, 0, -1)) {
            return false;
        }
        if ((boundaryMask & PlanetRestorationChunkRuntime.DRY_BOUNDARY_SOUTH) != 0 && !isShorelineSideReady(data, chunkPos, 0, 1)) {
            return false;
        }
        return true;
    }

    /**
     * Checks the three chunks along one side; for the west side (sideX -1, sideZ 0) these are
     * offsets (-1, -1), (-1, 0) and (-1, 1). The side is ready when no known one of them is
     * DRY_CORE, BUFFER_DRY or SEAM_PENDING.
     */
    private static boolean isShorelineSideReady(PlanetRestorationChunkData data, ChunkPos chunkPos, int sideX, int sideZ) {
        for (int offset = -1; offset <= 1; offset++) {
            int dx = sideX != 0 ? sideX : offset;
            int dz = sideZ != 0 ? sideZ : offset;
            ChunkPos neighbor = new ChunkPos(chunkPos.x + dx, chunkPos.z + dz);
            if (!data.isKnown(neighbor)) {
                continue;
            }
            HydrologyState state = data.getHydrologyState(neighbor);
            if (
                state == HydrologyState.DRY_CORE
                    || state == HydrologyState.BUFFER_DRY
                    || state == HydrologyState.SEAM_PENDING
            ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks at all eight surrounding chunks, diagonals included, and ignores chunks the data does
     * not know.
     */
    private static boolean touchesKnownDryCoreNeighbor(PlanetRestorationChunkData data, ChunkPos chunkPos) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                ChunkPos neighbor = new ChunkPos(chunkPos.x + dx, chunkPos.z + dz);
                if (data.isKnown(neighbor) && data.getHydrologyState(neighbor) == HydrologyState.DRY_CORE) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Debug helper that resets cursors and recent-load records and puts the data classes into
     * their hydrology test setup. It then drains water above natural floors in loaded chunks that
     * still need hydrology, inside a square around center. Returns the number of water blocks
     * removed, or zero for a level without the dead-planet generator.
     */
    public static int debugPrepareHydrologyTest(ServerLevel level, BlockPos center, int requestedRadius) {
        if (!(level.getChunkSource().getGenerator() instanceof DeadPlanetChunkGenerator generator)) {
            return 0;
        }

        PlanetRestorationChunkData data = PlanetRestorationChunkData.get(level);
        if (backgroundLoadJob != null) {
            finishBackgroundLoad(level, data, backgroundLoadJob.chunkPos(), false);
        }

        // Reset runtime state and prepare the hydrology test, then drain the
        // water around the center so the hydrology pass has beds to restore.
        CHUNK_WORK_CURSORS.clear();
        BACKGROUND_RECENT_UNTIL.clear();
        PlanetRestorationData.debugPrepareHydrologyTest(level);
        PlanetRestorationChunkRuntime.enableDebugEpoch7CatchUp();
        data.debugPrepareHydrologyTest();

        // The radius is clamped to 16..64 blocks. For example, a request of 100 with center x 0
        // gives x from -64 to 64, which floorDiv maps to chunks -4 through 4, nine chunks on that
        // axis.
        int radius = Math.max(16, Math.min(64, requestedRadius));
        int minimumX = center.getX() - radius;
        int maximumX = center.getX() + radius;
        int minimumZ = center.getZ() - radius;
        int maximumZ = center.getZ() + radius;

        int minimumChunkX = Math.floorDiv(minimumX, 16);
        int maximumChunkX = Math.floorDiv(maximumX, 16);
        int minimumChunkZ = Math.floorDiv(minimumZ, 16);
        int maximumChunkZ = Math.floorDiv(maximumZ, 16);
        int seaLevel = generator.getHealthySeaLevel();
        int driedBlocks = 0;

        for (int chunkX = minimumChunkX; chunkX <= maximumChunkX; chunkX++) {
            for (int chunkZ = minimumChunkZ; chunkZ <= maximumChunkZ; chunkZ++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
                if (chunk == null) {
                    continue;
                }

                ChunkPos chunkPos = chunk.getPos();
                if (!data.needsHydrologyCatchUp(chunkPos)) {
                    continue;
                }

                int before = driedBlocks;
                // Clips each chunk's column range to the square, so edge chunks are drained only
                // in part.
                int startX = Math.max(minimumX, chunkPos.getMinBlockX());
                int endX = Math.min(maximumX, chunkPos.getMinBlockX() + 15);
                int startZ = Math.max(minimumZ, chunkPos.getMinBlockZ());
                int endZ = Math.min(maximumZ, chunkPos.getMinBlockZ() + 15);

                for (int x = startX; x <= endX; x++) {
                    for (int z = startZ; z <= endZ; z++) {
                        driedBlocks += debugDryHydrologyColumn(level, x, z, seaLevel);
                    }
                }

                if (driedBlocks > before) {
                    chunk.setUnsaved(true);
                }
            }
        }

        return driedBlocks;
    }

    /**
     * Removes water from just above the floor up to one below sea level in one column. A column is
     * skipped when it has no valid floor, its floor is at or above seaLevel - 1, or the floor
     * lacks natural support. These are the same material and support tests
     * applyHydrologyRecoveryAt uses before refilling.
     */
    private static int debugDryHydrologyColumn(ServerLevel level, int x, int z, int seaLevel) {
        int floorY = findHydrologyFloorY(level, x, z, seaLevel);
        if (floorY < level.getMinBuildHeight() || floorY >= seaLevel - 1) {
            return 0;
        }

        BlockState floorState = level.getBlockState(new BlockPos(x, floorY, z));
        if (!isSafeHydrologyFloor(floorState) || !hasNaturalHydrologyFloorSupport(level, x, floorY, z)) {
            return 0;
        }

        int waterTopY = Math.min(seaLevel - 1, level.getMaxBuildHeight() - 1);
        int changed = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = floorY + 1; y <= waterTopY; y++) {
            pos.set(x, y, z);
            if (level.getBlockState(pos).is(Blocks.WATER)
                && HabitatRestorationProtection.setRestorationBlock(level, pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS)) {
                changed++;
            }
        }
        return changed;
    }

    /**
     * One loaded hydrology slice: up to 32 worked columns and 96 changed blocks, within the
     * hydrology time budget.
     */
    private static void processLoadedHydrologySlice(ServerLevel level, LevelChunk chunk, PlanetRestorationChunkData data) {
        BackgroundPassResult result = processHydrologyChunkPass(
            level,
            chunk,
            data,
            BACKGROUND_COLUMNS_PER_PASS,
            LOADED_MAX_BLOCK_CHANGES_PER_SLICE
        );
        if (result.changedBlocks()) {
            chunk.setUnsaved(true);
        }
    }

    /**
     * Advances one chunk's hydrology by one slice. BUFFER_DRY fills interior columns and then
     * moves to SEAM_PENDING. SEAM_PENDING fills the 60 border columns, and SHORELINE_BUFFER clears
     * temporary shoreline in every column; both then switch the cursor to verification.
     * Verification slices repeat until a full pass repairs nothing; the chunk's biomes are then
     * promoted and its state set to RESTORED.
     */
    private static BackgroundPassResult processHydrologyChunkPass(
        ServerLevel level,
        LevelChunk chunk,
        PlanetRestorationChunkData data,
        int maximumColumns,
        int maximumBlockChanges
    ) {
        ChunkPos chunkPos = chunk.getPos();
        if (!data.needsHydrologyCatchUp(chunkPos)) {
            CHUNK_WORK_CURSORS.remove(chunkPos.toLong());
            return new BackgroundPassResult(false, true);
        }

        HydrologyState state = data.getHydrologyState(chunkPos);
        if (state == HydrologyState.DRY_CORE) {
            // DRY_CORE is only the durable "not restored yet" marker. Ensure its
            // column cursor cannot carry into a different actual hydrology pass.
            CHUNK_WORK_CURSORS.remove(chunkPos.toLong());
            data.setHydrologyState(chunkPos, HydrologyState.BUFFER_DRY);
            return new BackgroundPassResult(false, true);
        }

        boolean interiorPhase = state == HydrologyState.BUFFER_DRY;
        boolean seamPhase = state == HydrologyState.SEAM_PENDING;
        boolean shorelinePhase = state == HydrologyState.SHORELINE_BUFFER;
        // States outside the three working ones have no hydrology pass, so any leftover cursor is
        // dropped.
        if (!interiorPhase && !seamPhase && !shorelinePhase) {
            CHUNK_WORK_CURSORS.remove(chunkPos.toLong());
            return new BackgroundPassResult(false, true);
        }
        // A chunk whose neighbours are not ready drops its cursor, so its phase restarts from
        // index zero once they are ready.
        if (interiorPhase && touchesKnownDryCoreNeighbor(data, chunkPos)) {
            CHUNK_WORK_CURSORS.remove(chunkPos.toLong());
            return new BackgroundPassResult(false, false);
        }
        if (seamPhase && !areCardinalHydrologyNeighborsSeamReady(data, chunkPos)) {
            CHUNK_WORK_CURSORS.remove(chunkPos.toLong());
            return new BackgroundPassResult(false, false);
        }
        if (shorelinePhase && !areShorelineBoundaryNeighborsReady(data, chunkPos)) {
            CHUNK_WORK_CURSORS.remove(chunkPos.toLong());
            return new BackgroundPassResult(false, false);
        }

        // The generator supplies the sea level and the healthy floor heights.
        if (!(level.getChunkSource().getGenerator() instanceof DeadPlanetChunkGenerator generator)) {
            return new BackgroundPassResult(false, false);
        }

        int seaLevel = generator.getHealthySeaLevel();
        long chunkKey = chunkPos.toLong();
        // Each phase has its own marker. The marker both detects a cursor left by another phase
        // and salts that phase's column permutation.
        int cursorMarker = shorelinePhase
            ? HYDROLOGY_SHORELINE_CURSOR_MARKER
            : interiorPhase
            ? HYDROLOGY_INTERIOR_CURSOR_MARKER
            : HYDROLOGY_SEAM_CURSOR_MARKER;

        ChunkWorkCursor cursor = CHUNK_WORK_CURSORS.get(chunkKey);
        if (
            cursor != null
                && (
                cursor.epochBeingApplied() == HYDROLOGY_VERIFY_CURSOR_MARKER
                    || cursor.epochBeingApplied() == HYDROLOGY_VERIFY_DIRTY_CURSOR_MARKER
            )
        ) {
            boolean auditAlreadyDirty = cursor.epochBeingApplied() == HYDROLOGY_VERIFY_DIRTY_CURSOR_MARKER;
            // A dirty audit is never complete: it finishes its pass and then
            // restarts before any biome promotion.
            HydrologyVerificationSliceResult verification = verifyAndRepairHydrologyChunkSlice(
                level,
                chunk,
                generator,
                data,
                shorelinePhase,
                cursor.nextColumnIndex(),
                maximumColumns,
                maximumBlockChanges
            );
            // Once any slice of the current verification pass repairs a block, the dirty marker
            // carries that fact to the end of the pass.
            boolean auditDirty = auditAlreadyDirty || verification.repairedBlocks() > 0;
            if (!verification.completedPass()) {
                CHUNK_WORK_CURSORS.put(
                    chunkKey,
                    new ChunkWorkCursor(
                        auditDirty ? HYDROLOGY_VERIFY_DIRTY_CURSOR_MARKER : HYDROLOGY_VERIFY_CURSOR_MARKER,
                        verification.nextColumnIndex()
                    )
                );
                return new BackgroundPassResult(verification.repairedBlocks() > 0, false);
            }
            if (auditDirty) {
                // Restart on a later tick; a complete pass with zero repairs is the
                // only one eligible to promote biomes and mark the chunk restored.
                CHUNK_WORK_CURSORS.put(chunkKey, new ChunkWorkCursor(HYDROLOGY_VERIFY_CURSOR_MARKER, 0));
                return new BackgroundPassResult(true, false);
            }
            // Promotion needs the chunk loaded. If it is not, verification starts over from column
            // zero instead of marking the chunk restored.
            if (!promoteStoredChunkBiomesToHealthyTarget(level, chunkPos)) {
                CHUNK_WORK_CURSORS.put(chunkKey, new ChunkWorkCursor(HYDROLOGY_VERIFY_CURSOR_MARKER, 0));
                return new BackgroundPassResult(false, false);
            }

            CHUNK_WORK_CURSORS.remove(chunkKey);
            data.setHydrologyState(chunkPos, HydrologyState.RESTORED);
            return new BackgroundPassResult(false, true);
        }

        // A missing cursor, or one left by another phase, restarts this phase at sequence index
        // zero.
        if (cursor == null || cursor.epochBeingApplied() != cursorMarker) {
            cursor = new ChunkWorkCursor(cursorMarker, 0);
        }

        int nextColumn = cursor.nextColumnIndex();
        int processedColumns = 0;
        int changedBlocks = 0;

        // Non-positive limits are raised to one, so a caller cannot stop a slice before it starts.
        int safeMaximumColumns = Math.max(1, maximumColumns);
        int safeMaximumChanges = Math.max(1, maximumBlockChanges);
        long hydrologyDeadlineNanos = System.nanoTime() + HYDROLOGY_PASS_TIME_BUDGET_NANOS;
        while (
            nextColumn < 256
                && processedColumns < safeMaximumColumns
                && changedBlocks < safeMaximumChanges
                && System.nanoTime() < hydrologyDeadlineNanos
        ) {
            // Every sequence index advances nextColumn, including columns skipped below, so the
            // cursor walks all 256 indices exactly once per phase.
            int permutedColumn = permuteColumnIndex(nextColumn, chunkPos, cursorMarker);
            nextColumn++;

            int localX = permutedColumn & 15;
            int localZ = permutedColumn >> 4;
            boolean borderColumn = localX == 0 || localX == 15 || localZ == 0 || localZ == 15;
            // The interior phase skips border columns and the seam phase skips interior ones, so a
            // chunk's 196 interior columns are filled before its 60 border columns. The shoreline
            // phase handles every column.
            if (!shorelinePhase && interiorPhase == borderColumn) {
                continue;
            }
            // Only columns actually worked count toward the column cap.
            processedColumns++;

            int worldX = chunkPos.getMinBlockX() + localX;
            int worldZ = chunkPos.getMinBlockZ() + localZ;
            if (shorelinePhase) {
                changedBlocks += removeTemporaryShorelineAt(level, generator, data, chunkPos, localX, localZ, worldX, worldZ);
                continue;
            }
            changedBlocks += applyHydrologyRecoveryAt(level, generator, worldX, worldZ, seaLevel);
        }

        // Full sweep done. The shoreline and seam phases hand over to the verification audit; the
        // interior phase moves the chunk to SEAM_PENDING and reports the step complete.
        if (nextColumn >= 256) {
            CHUNK_WORK_CURSORS.remove(chunkKey);
            if (shorelinePhase) {
                CHUNK_WORK_CURSORS.put(chunkKey, new ChunkWorkCursor(HYDROLOGY_VERIFY_CURSOR_MARKER, 0));
                return new BackgroundPassResult(changedBlocks > 0, false);
            }
            if (interiorPhase) {
                data.setHydrologyState(chunkPos, HydrologyState.SEAM_PENDING);
                return new BackgroundPassResult(changedBlocks > 0, true);
            }

            // Seam phase completed. Begin the verification audit before any
            // biome promotion.
            CHUNK_WORK_CURSORS.put(chunkKey, new ChunkWorkCursor(HYDROLOGY_VERIFY_CURSOR_MARKER, 0));
            return new BackgroundPassResult(changedBlocks > 0, false);
        } else {
            CHUNK_WORK_CURSORS.put(chunkKey, new ChunkWorkCursor(cursorMarker, nextColumn));
            return new BackgroundPassResult(changedBlocks > 0, false);
        }
    }

    /**
     * Checks and repairs one slice of columns, in the same permuted order on every pass. In the
     * shoreline phase each column first gets the shoreline removal again. When substrate rewrites
     * are allowed it then gets the final-epoch surface recovery, and finally the hydrology fill.
     * Any block set counts as a repair.
     */
    private static HydrologyVerificationSliceResult verifyAndRepairHydrologyChunkSlice(
        ServerLevel level,
        LevelChunk chunk,
        DeadPlanetChunkGenerator generator,
        PlanetRestorationChunkData data,
        boolean shorelinePhase,
        int startColumn,
        int maximumColumns,
        int maximumBlockChanges
    ) {
        ChunkPos chunkPos = chunk.getPos();
        int seaLevel = generator.getHealthySeaLevel();
        // A stored start outside 0..256 is clamped, so 256 gives an at-once completed pass with no
        // columns checked.
        int nextColumn = Math.max(0, Math.min(256, startColumn));
        int processedColumns = 0;
        int repaired = 0;

        int safeMaximumColumns = Math.max(1, maximumColumns);
        int safeMaximumChanges = Math.max(1, maximumBlockChanges);
        long verificationDeadlineNanos = System.nanoTime() + HYDROLOGY_PASS_TIME_BUDGET_NANOS;
        while (
            nextColumn < 256
                && processedColumns < safeMaximumColumns
                && repaired < safeMaximumChanges
                && System.nanoTime() < verificationDeadlineNanos
        ) {
            int permutedColumn = permuteColumnIndex(nextColumn, chunkPos, HYDROLOGY_VERIFY_CURSOR_MARKER);
            nextColumn++;
            processedColumns++;

            int localX = permutedColumn & 15;
            int localZ = permutedColumn >> 4;
            int worldX = chunkPos.getMinBlockX() + localX;
            int worldZ = chunkPos.getMinBlockZ() + localZ;

            if (shorelinePhase) {
                repaired += removeTemporaryShorelineAt(level, generator, data, chunkPos, localX, localZ, worldX, worldZ);
            }

            // Verification covers every column of the chunk, not just the borders.
            if (data.allowsSubstrateRewrite(chunkPos)) {
                repaired += applySurfaceRecoveryAt(level, worldX, worldZ, FINAL_TERRAIN_EPOCH, 1.0D);
            }
            repaired += applyHydrologyRecoveryAt(level, generator, worldX, worldZ, seaLevel);
        }

        return new HydrologyVerificationSliceResult(nextColumn, repaired, nextColumn >= 256);
    }

    /**
     * Clears the cells between the healthy ocean floor and the generator's shoreline target height
     * for this column and the chunk's boundary mask. Cells below sea level become source water,
     * and cells at or above it become air. Returns the number of blocks changed.
     */
    private static int removeTemporaryShorelineAt(
        ServerLevel level,
        DeadPlanetChunkGenerator generator,
        PlanetRestorationChunkData data,
        ChunkPos chunkPos,
        int localX,
        int localZ,
        int worldX,
        int worldZ
    ) {
        int boundaryMask = data.getShorelineBoundaryMask(chunkPos);
        int targetSurfaceY = generator.getFinalShorelineTargetSurfaceY(localX, localZ, boundaryMask);
        if (targetSurfaceY == Integer.MIN_VALUE) {
            return 0;
        }

        int originalFloorY = generator.getHealthyOceanFloorY(level, worldX, worldZ);
        // Nothing to clear when the healthy floor already reaches the target or lies below the
        // world.
        if (originalFloorY >= targetSurfaceY || originalFloorY < level.getMinBuildHeight()) {
            return 0;
        }

        int seaLevel = generator.getHealthySeaLevel();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = originalFloorY + 1; y <= targetSurfaceY; y++) {
            pos.set(worldX, y, worldZ);
            BlockState state = level.getBlockState(pos);
            if (
                !state.isAir()
                    && !state.is(Blocks.WATER)
                    && !state.is(Blocks.STONE)
                    && !state.is(Blocks.SAND)
                    && !state.is(Blocks.RED_SAND)
            ) {
                // Only air, water, stone and sand are eligible; any other block
                // leaves the column untouched.
                return 0;
            }
        }

        // For example, with floor 58, target 64 and sea level 63, cells 59 to 62 become water and
        // cells 63 and 64 become air.
        int changed = 0;
        for (int y = originalFloorY + 1; y <= targetSurfaceY; y++) {
            pos.set(worldX, y, worldZ);
            BlockState targetState = y < seaLevel
                ? hydrologySourceWaterState()
                : Blocks.AIR.defaultBlockState();
            BlockState currentState = level.getBlockState(pos);
            // Skips a cell already in the target state, a water target where source water already
            // stands, and an air target where any air already stands, so a finished column reports
            // zero changes.
            if (
                currentState != targetState
                    && (
                    !targetState.is(Blocks.WATER)
                        || !isHydrologySourceWater(currentState)
                )
                    && (!targetState.isAir() || !currentState.isAir())
                    && HabitatRestorationProtection.setRestorationBlock(level, pos, targetState, Block.UPDATE_CLIENTS)
            ) {
                changed++;
            }
        }
        return changed;
    }

    /**
     * Refills one column with source water from just above the healthy ocean floor up to seaLevel
     * - 1, using basalt for cells next to lava. Returns the number of blocks set. The column is
     * left alone if its floor is unnatural or any block above it is not air, water or basalt. For
     * example, floor 50 with sea level 63 covers cells 51 to 62, twelve in all.
     */
    private static int applyHydrologyRecoveryAt(ServerLevel level, DeadPlanetChunkGenerator generator, int x, int z, int seaLevel) {
        int floorY = generator.getHealthyOceanFloorY(level, x, z);
        // A floor at seaLevel - 1 or higher leaves no cell to fill.
        if (floorY < level.getMinBuildHeight() || floorY >= seaLevel - 1) {
            return 0;
        }

        BlockPos floorPos = new BlockPos(x, floorY, z);
        BlockState floorState = level.getBlockState(floorPos);
        if (!isSafeHydrologyFloor(floorState) || !hasNaturalHydrologyFloorSupport(level, x, floorY, z)) {
            return 0;
        }

        int waterTopY = Math.min(seaLevel - 1, level.getMaxBuildHeight() - 1);
        BlockPos.MutableBlockPos checkPos = new BlockPos.MutableBlockPos();
        for (int y = floorY + 1; y <= waterTopY; y++) {
            checkPos.set(x, y, z);
            BlockState state = level.getBlockState(checkPos);
            if (!state.isAir() && !state.is(Blocks.WATER) && !state.is(Blocks.BASALT)) {
                // Leave a partially player-built shoreline column untouched rather
                // than watering into or around the structure.
                return 0;
            }
        }

        int changed = 0;
        for (int y = floorY + 1; y <= waterTopY; y++) {
            checkPos.set(x, y, z);
            BlockState currentState = level.getBlockState(checkPos);
            // Basalt placed here is allowed by the pre-check above, so a later run over the same
            // column passes that check again.
            if (touchesLava(level, checkPos)) {
                // Cells touching lava become basalt instead of water.
                if (
                    !currentState.is(Blocks.BASALT)
                        && HabitatRestorationProtection.setRestorationBlock(
                        level,
                        checkPos,
                        Blocks.BASALT.defaultBlockState(),
                        Block.UPDATE_CLIENTS
                    )
                ) {
                    changed++;
                }
            } else if (!isHydrologySourceWater(currentState)) {
                if (HabitatRestorationProtection.setRestorationBlock(
                    level,
                    checkPos,
                    hydrologySourceWaterState(),
                    Block.UPDATE_CLIENTS
                )) {
                    changed++;
                }
            }
        }
        return changed;
    }

    /**
     * Both wrappers delegate to PlanetRestorationPhysicalRules, so the fill and the audit share
     * one definition of source water.
     */
    private static BlockState hydrologySourceWaterState() {
        return PlanetRestorationPhysicalRules.hydrologySourceWaterState();
    }

    private static boolean isHydrologySourceWater(BlockState state) {
        return PlanetRestorationPhysicalRules.isHydrologySourceWater(state);
    }

    /**
     * Finds the topmost solid block of a column from the OCEAN_FLOOR heightmap, stepping down past
     * cactus and dead bush. Returns getMinBuildHeight() - 1 when that floor is at or above sea
     * level, below the world, or a non-water fluid.
     */
    private static int findHydrologyFloorY(ServerLevel level, int x, int z, int seaLevel) {
        int floorY = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z) - 1;
        if (floorY < level.getMinBuildHeight() || floorY >= seaLevel) {
            return level.getMinBuildHeight() - 1;
        }

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        while (floorY >= level.getMinBuildHeight()) {
            pos.set(x, floorY, z);
            BlockState state = level.getBlockState(pos);
            if (isNaturalSurfacePassthrough(state)) {
                floorY--;
                continue;
            }
            if (!state.getFluidState().isEmpty() && !state.is(Blocks.WATER)) {
                // Refuse any non-water fluid here rather than treating it as a
                // restorable natural water floor.
                return level.getMinBuildHeight() - 1;
            }
            return floorY;
        }
        return level.getMinBuildHeight() - 1;
    }

    private static boolean isSafeHydrologyFloor(BlockState state) {
        return isNaturalTerrainMass(state) || state.is(Blocks.CLAY);
    }

    /**
     * Requires at least two of the three blocks under the floor to be natural terrain or clay.
     * Near the world bottom fewer blocks can be checked, so a floor less than two blocks above the
     * minimum height always fails.
     */
    private static boolean hasNaturalHydrologyFloorSupport(ServerLevel level, int x, int floorY, int z) {
        int naturalSupport = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int depth = 1; depth <= 3; depth++) {
            int y = floorY - depth;
            if (y < level.getMinBuildHeight()) {
                break;
            }
            pos.set(x, y, z);
            BlockState state = level.getBlockState(pos);
            if (isSafeHydrologyFloor(state)) {
                naturalSupport++;
            }
        }
        return naturalSupport >= 2;
    }

    /**
     * Picks up to the epoch's per-interval count of distinct loaded chunks, players first, and
     * runs one terrain slice on each. Stops early once neither search finds a chunk.
     */
    private static void processLoadedPriorityWork(ServerLevel level, PlanetRestorationChunkData data) {
        // Players' nearby chunks get first claim on the per-interval budget;
        // spare capacity goes to other already-loaded pending chunks. Neither
        // path loads chunks.
        Set<Long> alreadySelected = new HashSet<>();
        for (int i = 0; i < getLoadedChunksPerInterval(data); i++) {
            LevelChunk chunk = findPlayerPriorityChunk(level, data, alreadySelected);
            if (chunk == null) {
                chunk = findOtherLoadedPendingChunk(level, data, alreadySelected);
            }
            if (chunk == null) {
                return;
            }

            alreadySelected.add(chunk.getPos().toLong());
            processLoadedChunkSlice(level, chunk, data);
        }
    }

    /**
     * Tries each player once, starting from a rotating index so the same player is not always
     * searched first. Returns the first loaded chunk near any player that needs terrain catch-up.
     */
    private static LevelChunk findPlayerPriorityChunk(
        ServerLevel level,
        PlanetRestorationChunkData data,
        Set<Long> excluded
    ) {
        List<ServerPlayer> players = level.players();
        if (players.isEmpty()) {
            return null;
        }

        int playerCount = players.size();
        for (int playerAttempt = 0; playerAttempt < playerCount; playerAttempt++) {
            int playerIndex = Math.floorMod(nextPlayerIndex++, playerCount);
            ServerPlayer player = players.get(playerIndex);
            LevelChunk result = findNextStaleChunkAroundPlayer(level, data, player, excluded);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Scans offsets nearest first around the player, resuming at the stored cursor and probing at
     * most 192 offsets. For example, view distance 10 gives 441 offsets, so three fruitless calls
     * cover the whole list. The cursor is reduced modulo the current list size because the view
     * distance can change between calls.
     */
    private static LevelChunk findNextStaleChunkAroundPlayer(
        ServerLevel level,
        PlanetRestorationChunkData data,
        ServerPlayer player,
        Set<Long> excluded
    ) {
        // A view distance below two is raised to two, giving at least 25 offsets.
        int viewDistance = Math.max(2, level.getServer().getPlayerList().getViewDistance());
        List<ChunkOffset> offsets = getViewOffsets(viewDistance);
        if (offsets.isEmpty()) {
            return null;
        }

        UUID playerId = player.getUUID();
        int cursor = Math.floorMod(PLAYER_SEARCH_CURSORS.getOrDefault(playerId, 0), offsets.size());
        ChunkPos playerChunk = player.chunkPosition();

        int probes = Math.min(MAX_PLAYER_PROBES_PER_SELECTION, offsets.size());
        for (int probe = 0; probe < probes; probe++) {
            int index = (cursor + probe) % offsets.size();
            ChunkOffset offset = offsets.get(index);

            int chunkX = playerChunk.x + offset.x();
            int chunkZ = playerChunk.z + offset.z();
            ChunkPos candidatePos = new ChunkPos(chunkX, chunkZ);
            long candidateKey = candidatePos.toLong();
            if (
                excluded.contains(candidateKey)
                    || isActiveBackgroundChunk(candidateKey)
                    || !data.needsCatchUp(candidatePos)
            ) {
                continue;
            }

            LevelChunk loaded = level.getChunkSource().getChunkNow(chunkX, chunkZ);
            if (loaded != null) {
                // Store the next scan position so the search resumes after this
                // chunk instead of returning it first every interval.
                PLAYER_SEARCH_CURSORS.put(playerId, (index + 1) % offsets.size());
                return loaded;
            }
        }

        // When nothing is found, the next call starts where this one stopped.
        PLAYER_SEARCH_CURSORS.put(playerId, (cursor + probes) % offsets.size());
        return null;
    }

    /**
     * Fallback after the player search: the first of up to 128 pending chunks that is loaded, not
     * already chosen, not the active background chunk and not in its post-load cooldown.
     */
    private static LevelChunk findOtherLoadedPendingChunk(
        ServerLevel level,
        PlanetRestorationChunkData data,
        Set<Long> excluded
    ) {
        List<ChunkPos> pending = data.getPendingSnapshot(MAX_PENDING_FALLBACK_PROBES);
        for (ChunkPos chunkPos : pending) {
            long chunkKey = chunkPos.toLong();
            if (excluded.contains(chunkKey) || isActiveBackgroundChunk(chunkKey) || isBackgroundRecent(level, chunkKey)) {
                continue;
            }
            LevelChunk loaded = level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z);
            if (loaded != null) {
                return loaded;
            }
        }
        return null;
    }

    /**
     * Advances one loaded chunk's terrain by one slice of its next epoch. Epochs one and two have
     * zero coverage and advance after their biome update alone. Epoch three runs the column pass
     * and then repeated lava adjacency passes, and epochs four to six run the column pass only.
     * Epoch seven runs the column pass, then a final audit that must finish a clean pass.
     */
    private static void processLoadedChunkSlice(ServerLevel level, LevelChunk chunk, PlanetRestorationChunkData data) {
        ChunkPos chunkPos = chunk.getPos();
        int appliedEpoch = data.getAppliedEpoch(chunkPos);
        int targetEpoch = data.getTargetEpoch(chunkPos);
        if (appliedEpoch >= targetEpoch) {
            CHUNK_WORK_CURSORS.remove(chunkPos.toLong());
            return;
        }

        // A chunk that may not be rewritten never gets block changes here. It is marked caught up,
        // after a biome refresh when its provenance is RECOVERING.
        if (!data.allowsSubstrateRewrite(chunkPos)) {
            GenerationProvenance provenance = data.getGenerationProvenance(chunkPos);
            if (provenance == GenerationProvenance.RECOVERING) {
                // A chunk that cannot be physically rewritten still gets its biome
                // presentation refreshed; if that fails, retry later instead of
                // marking it caught up.
                if (!refreshStoredChunkBiomePresentation(level, chunkPos, data)) {
                    return;
                }
            }
            CHUNK_WORK_CURSORS.remove(chunkPos.toLong());
            data.markCaughtUp(chunkPos);
            return;
        }

        int nextEpoch = appliedEpoch + 1;
        // Coverage by epoch: zero up to epoch two, then 0.20, 0.45, 0.68, 0.88 and 1.0 for epochs
        // three to seven.
        double recoveryCoverage = getRecoveryCoverageForEpoch(nextEpoch);
        long chunkKey = chunkPos.toLong();
        ChunkWorkCursor cursor = CHUNK_WORK_CURSORS.get(chunkKey);

        // When an epoch starts, first apply that epoch's biome coverage.
        if (cursor == null && !applyStoredChunkBiomeRecoveryCoverage(level, chunkPos, recoveryCoverage)) {
            return;
        }

        // Epochs with zero coverage change only biome data and advance at once.
        if (recoveryCoverage <= 0.0D) {
            CHUNK_WORK_CURSORS.remove(chunkKey);
            data.advanceOneEpoch(chunkPos);
            return;
        }

        // A cursor holding the audit marker means the epoch-seven column pass is done and only the
        // audit remains.
        if (nextEpoch == FINAL_TERRAIN_EPOCH && cursor != null && cursor.epochBeingApplied() == FINAL_TERRAIN_VERIFY_CURSOR_MARKER) {
            FinalTerrainAuditSliceResult audit = processFinalTerrainAuditSlice(
                level,
                chunkPos,
                cursor.nextColumnIndex(),
                BACKGROUND_COLUMNS_PER_PASS,
                LOADED_MAX_BLOCK_CHANGES_PER_SLICE
            );
            if (audit.completedCleanPass()) {
                if (!refreshStoredChunkBiomePresentation(level, chunkPos, data)) {
                    // Storing 256 makes the next audit slice check no columns and report a clean
                    // pass at once, so only the biome refresh is retried.
                    CHUNK_WORK_CURSORS.put(chunkKey, new ChunkWorkCursor(FINAL_TERRAIN_VERIFY_CURSOR_MARKER, 256));
                    return;
                }
                CHUNK_WORK_CURSORS.remove(chunkKey);
                data.advanceOneEpoch(chunkPos);
            } else {
                // Blocks can remain to be checked or changed. The audit continues
                // on a later tick without giving up the epoch.
                CHUNK_WORK_CURSORS.put(chunkKey, new ChunkWorkCursor(FINAL_TERRAIN_VERIFY_CURSOR_MARKER, audit.nextColumnIndex()));
            }
            return;
        }

        // Epoch three's lava passes resume here once its column pass is done; a dirty marker means
        // an earlier slice of the current pass already converted lava.
        if (
            nextEpoch == 3
                && cursor != null
                && (
                cursor.epochBeingApplied() == EPOCH3_LAVA_ADJACENCY_CURSOR_MARKER
                    || cursor.epochBeingApplied() == EPOCH3_LAVA_ADJACENCY_DIRTY_CURSOR_MARKER
            )
        ) {
            boolean dirtySoFar = cursor.epochBeingApplied() == EPOCH3_LAVA_ADJACENCY_DIRTY_CURSOR_MARKER;
            LavaAdjacencySliceResult lavaSlice = coolAdjacentHydrologyLavaShellSliceInChunk(
                level,
                chunkPos,
                cursor.nextColumnIndex(),
                LOADED_LAVA_ADJACENCY_MAX_VISITS,
                LOADED_MAX_BLOCK_CHANGES_PER_SLICE
            );
            boolean dirtyNow = dirtySoFar || lavaSlice.changedBlocks() > 0;
            if (!lavaSlice.completedPass()) {
                CHUNK_WORK_CURSORS.put(
                    chunkKey,
                    new ChunkWorkCursor(
                        dirtyNow ? EPOCH3_LAVA_ADJACENCY_DIRTY_CURSOR_MARKER : EPOCH3_LAVA_ADJACENCY_CURSOR_MARKER,
                        lavaSlice.nextBlockIndex()
                    )
                );
                return;
            }

            if (dirtyNow) {
                // A new basalt face can only reveal lava that will now touch it.
                // Rescan from the beginning and keep the chunk unadvanced until a
                // complete pass changes no lava, even if that requires many ticks.
                CHUNK_WORK_CURSORS.put(
                    chunkKey,
                    new ChunkWorkCursor(EPOCH3_LAVA_ADJACENCY_CURSOR_MARKER, 0)
                );
                return;
            }

            CHUNK_WORK_CURSORS.remove(chunkKey);
            data.advanceOneEpoch(chunkPos);
            return;
        }

        // A cursor for a different epoch or phase is replaced, restarting the column pass at index
        // zero.
        if (cursor == null || cursor.epochBeingApplied() != nextEpoch) {
            cursor = new ChunkWorkCursor(nextEpoch, 0);
        }

        int nextColumn = cursor.nextColumnIndex();
        int processedColumns = 0;
        int changedBlocks = 0;

        long sliceDeadlineNanos = System.nanoTime() + LOADED_SLICE_TIME_BUDGET_NANOS;
        while (
            nextColumn < 256
                && processedColumns < COLUMNS_PER_SLICE
                && changedBlocks < LOADED_MAX_BLOCK_CHANGES_PER_SLICE
                && System.nanoTime() < sliceDeadlineNanos
        ) {
            // The epoch salts the permutation, so each epoch visits the chunk's columns in a
            // different order. Slices within one epoch follow the same order and resume exactly
            // where the last one stopped.
            int permutedColumn = permuteColumnIndex(nextColumn, chunkPos, nextEpoch);
            int localX = permutedColumn & 15;
            int localZ = permutedColumn >> 4;
            int worldX = chunkPos.getMinBlockX() + localX;
            int worldZ = chunkPos.getMinBlockZ() + localZ;

            changedBlocks += applySurfaceRecoveryAt(level, worldX, worldZ, nextEpoch, recoveryCoverage);
            nextColumn++;
            processedColumns++;
        }

        if (nextColumn >= 256) {
            if (nextEpoch == 3) {
                // Column pass done; start the lava adjacency cooling pass before
                // the epoch can advance.
                CHUNK_WORK_CURSORS.put(
                    chunkKey,
                    new ChunkWorkCursor(EPOCH3_LAVA_ADJACENCY_CURSOR_MARKER, 0)
                );
                return;
            }
            // Epoch seven hands over to the final audit at column zero instead of advancing.
            if (nextEpoch == FINAL_TERRAIN_EPOCH) {
                CHUNK_WORK_CURSORS.put(chunkKey, new ChunkWorkCursor(FINAL_TERRAIN_VERIFY_CURSOR_MARKER, 0));
                return;
            }
            // Epochs four to six advance as soon as their single column pass ends.
            CHUNK_WORK_CURSORS.remove(chunkKey);
            data.advanceOneEpoch(chunkPos);
        } else {
            CHUNK_WORK_CURSORS.put(chunkKey, new ChunkWorkCursor(nextEpoch, nextColumn));
        }
    }

    /**
     * Runs one audit slice of the final epoch's surface recovery at full coverage. Any change ends
     * the slice with index zero, so the caller restarts the audit. A slice that reaches column 256
     * with no changes reports a clean pass. There is no time check here, only the column and
     * change caps.
     */
    private static FinalTerrainAuditSliceResult processFinalTerrainAuditSlice(
        ServerLevel level,
        ChunkPos chunkPos,
        int startColumn,
        int maximumColumns,
        int maximumBlockChanges
    ) {
        int nextColumn = Math.max(0, Math.min(256, startColumn));
        int processedColumns = 0;
        int changedBlocks = 0;
        int safeMaximumColumns = Math.max(1, maximumColumns);
        int safeMaximumBlockChanges = Math.max(1, maximumBlockChanges);

        while (
            nextColumn < 256
                && processedColumns < safeMaximumColumns
                && changedBlocks < safeMaximumBlockChanges
        ) {
            // Same salted column permutation as the final epoch's column pass.
            int permutedColumn = permuteColumnIndex(nextColumn, chunkPos, FINAL_TERRAIN_EPOCH);
            int localX = permutedColumn & 15;
            int localZ = permutedColumn >> 4;
            int worldX = chunkPos.getMinBlockX() + localX;
            int worldZ = chunkPos.getMinBlockZ() + localZ;

            changedBlocks += applySurfaceRecoveryAt(level, worldX, worldZ, FINAL_TERRAIN_EPOCH, 1.0D);
            nextColumn++;
            processedColumns++;
        }

        // Clean therefore means zero changes across every slice of one pass; a single repair
        // anywhere sends the audit back to the start.
        if (changedBlocks > 0) {
            return new FinalTerrainAuditSliceResult(0, changedBlocks, false);
        }

        if (nextColumn >= 256) {
            return new FinalTerrainAuditSliceResult(256, 0, true);
        }

        return new FinalTerrainAuditSliceResult(nextColumn, 0, false);
    }

    /**
     * Sets a loaded chunk's stored biomes to a named restoration stage and resends them. Returns
     * false, changing nothing, when the chunk is not loaded or the generator is not the
     * dead-planet one.
     */
    private static boolean applyStoredChunkBiomeStage(
        ServerLevel level,
        ChunkPos chunkPos,
        RestorationBiomeVariants.Stage stage
    ) {
        if (!(level.getChunkSource().getGenerator() instanceof DeadPlanetChunkGenerator generator)) {
            return false;
        }
        LevelChunk chunk = level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z);
        if (chunk == null) {
            // Only loaded chunks are updated here.
            return false;
        }
        generator.restoreChunkBiomesToRestorationStage(level, chunk, stage);
        // Resend the whole chunk's biomes to viewers.
        level.getChunkSource().chunkMap.resendBiomesForChunks(List.of(chunk));
        return true;
    }

    /**
     * Like applyStoredChunkBiomeStage, but sets biomes by coverage fraction. The epoch slices call
     * it at the start of each epoch with that epoch's coverage.
     */
    private static boolean applyStoredChunkBiomeRecoveryCoverage(
        ServerLevel level,
        ChunkPos chunkPos,
        double recoveryCoverage
    ) {
        if (!(level.getChunkSource().getGenerator() instanceof DeadPlanetChunkGenerator generator)) {
            return false;
        }
        LevelChunk chunk = level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z);
        if (chunk == null) {
            return false;
        }
        generator.restoreChunkBiomesToRestorationCoverage(level, chunk, recoveryCoverage);
        level.getChunkSource().chunkMap.resendBiomesForChunks(List.of(chunk));
        return true;
    }

    /**
     * Rebuilds a chunk's stored biomes from its saved progress. The chunk gets the healthy target
     * once epoch seven is applied and hydrology is RESTORED. Otherwise it gets the coverage of its
     * effective epoch, or the RECOVERING stage when its provenance is RECOVERING or HEALTHY. Any
     * ChunkAccess is accepted, but only a LevelChunk is resent to clients. Returns false only
     * without the dead-planet generator.
     */
    public static boolean refreshStoredChunkBiomePresentation(
        ServerLevel level,
        ChunkAccess chunk,
        PlanetRestorationChunkData data
    ) {
        if (!(level.getChunkSource().getGenerator() instanceof DeadPlanetChunkGenerator generator)) {
            return false;
        }

        ChunkPos chunkPos = chunk.getPos();
        int appliedEpoch = data.getAppliedEpoch(chunkPos);
        HydrologyState hydrologyState = data.getHydrologyState(chunkPos);
        if (
            appliedEpoch >= FINAL_TERRAIN_EPOCH
                && hydrologyState == HydrologyState.RESTORED
        ) {
            generator.restoreChunkBiomesToHealthyTarget(level, chunk);
        } else {
            GenerationProvenance provenance = data.getGenerationProvenance(chunkPos);
            if (
                provenance != GenerationProvenance.RECOVERING
                    && provenance != GenerationProvenance.HEALTHY
            ) {
                // Use the coverage of the applied epoch, or of the epoch currently
                // in progress if the work cursor is further along.
                int presentationEpoch = appliedEpoch;
                ChunkWorkCursor cursor = CHUNK_WORK_CURSORS.get(chunkPos.toLong());
                if (cursor != null) {
                    int cursorEpoch = cursor.epochBeingApplied();
                    if (cursorEpoch == FINAL_TERRAIN_VERIFY_CURSOR_MARKER) {
                        presentationEpoch = FINAL_TERRAIN_EPOCH;
                    } else if (
                        cursorEpoch >= 0
                            && cursorEpoch <= FINAL_TERRAIN_EPOCH
                    ) {
                        // An in-range cursor epoch can only raise the presentation; for example,
                        // applied epoch 4 with a cursor on epoch 5 shows coverage 0.68. Hydrology
                        // and lava markers lie outside 0..7 and are ignored.
                        presentationEpoch = Math.max(presentationEpoch, cursorEpoch);
                    }
                }
                generator.restoreChunkBiomesToRestorationCoverage(
                    level,
                    chunk,
                    getRecoveryCoverageForEpoch(presentationEpoch)
                );
            } else {
                generator.restoreChunkBiomesToRestorationStage(
                    level,
                    chunk,
                    RestorationBiomeVariants.Stage.RECOVERING
                );
            }
        }
        // Resend the complete chunk's biomes each time.
        if (chunk instanceof LevelChunk levelChunk) {
            level.getChunkSource().chunkMap.resendBiomesForChunks(List.of(levelChunk));
        }
        return true;
    }

    /**
     * Loaded-chunk overload; it returns false when the chunk is not loaded, and callers treat that
     * as a reason to retry later.
     */
    private static boolean refreshStoredChunkBiomePresentation(
        ServerLevel level,
        ChunkPos chunkPos,
        PlanetRestorationChunkData data
    ) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z);
        if (chunk == null) {
            return false;
        }
        return refreshStoredChunkBiomePresentation(level, chunk, data);
    }

    /**
     * Sets a loaded chunk's biomes to the healthy target and resends them; returns false when the
     * chunk is not loaded.
     */
    private static boolean promoteStoredChunkBiomesToHealthyTarget(ServerLevel level, ChunkPos chunkPos) {
        if (!(level.getChunkSource().getGenerator() instanceof DeadPlanetChunkGenerator generator)) {
            return false;
        }
        LevelChunk chunk = level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z);
        if (chunk == null) {
            return false;
        }
        generator.restoreChunkBiomesToHealthyTarget(level, chunk);
        level.getChunkSource().chunkMap.resendBiomesForChunks(List.of(chunk));
        return true;
    }

    /**
     * Applies one epoch's terrain recovery to a single column and returns the number of blocks
     * changed. Lava cooling runs first. Below full coverage, the column is then rewritten only if
     * its region noise value is at most the coverage. Coverage never falls from one epoch to the
     * next, so while the runtime seed stays the same, a column rewritten in one epoch is inside
     * the region in every later epoch.
     */
    private static int applySurfaceRecoveryAt(
        ServerLevel level,
        int x,
        int z,
        int epoch,
        double recoveryCoverage
    ) {
        // Cool hydrology lava first, before the coverage gate below can skip
        // the column.
        int changes = coolHydrologyLavaColumn(level, x, z, epoch);

        // Below full coverage, only columns inside the restoration region
        // threshold get block rewrites.
        if (recoveryCoverage < 1.0D
            && restorationRegionValue(PlanetRestorationData.getRuntimeWorldSeed(), x, z) > recoveryCoverage
        ) {
            return changes;
        }

        // Columns with no solid block, or with a block entity on the surface block, get only the
        // lava cooling.
        int terrainSurfaceY = findGlobalTerrainSurfaceY(level, x, z);
        if (terrainSurfaceY < level.getMinBuildHeight() || terrainSurfaceY >= level.getMaxBuildHeight()) {
            return changes;
        }

        BlockPos surfacePos = new BlockPos(x, terrainSurfaceY, z);
        if (level.getBlockEntity(surfacePos) != null) {
            return changes;
        }

        HealthyTargetBiome targetBiome = getHealthyTargetBiome(level, x, terrainSurfaceY, z);
        changes += recoverTrueSurface(level, surfacePos, epoch, targetBiome);
        changes += recoverExteriorExposedTerrainColumn(level, x, z, terrainSurfaceY, epoch, targetBiome);

        return changes;
    }

    /**
     * From epoch three on, turns lava into basalt inside the column's resolved water range above
     * the floor. Columns the physical rules cannot resolve are skipped.
     */
    private static int coolHydrologyLavaColumn(ServerLevel level, int x, int z, int epoch) {
        if (epoch < 3) {
            return 0;
        }
        PlanetRestorationPhysicalRules.HydrologyColumn hydrologyColumn =
            PlanetRestorationPhysicalRules.resolveHydrologyColumn(level, x, z);
        if (hydrologyColumn == null) {
            return 0;
        }

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int changed = 0;
        for (int y = hydrologyColumn.floorY() + 1; y <= hydrologyColumn.waterTopY(); y++) {
            pos.set(x, y, z);
            if (
                level.getBlockState(pos).is(Blocks.LAVA)
                    && HabitatRestorationProtection.setRestorationBlock(
                    level,
                    pos,
                    Blocks.BASALT.defaultBlockState(),
                    Block.UPDATE_CLIENTS
                )
            ) {
                changed++;
            }
        }
        return changed;
    }

    /**
     * Scans a shell of up to 65 layers ending at seaLevel - 1, layer by layer from the bottom, and
     * turns each lava block touching basalt into basalt. A conversion can put new basalt next to
     * lava this pass has already passed, so the callers repeat full passes until one changes
     * nothing.
     */
    private static LavaAdjacencySliceResult coolAdjacentHydrologyLavaShellSliceInChunk(
        ServerLevel level,
        ChunkPos chunkPos,
        int startBlockIndex,
        int maximumVisits,
        int maximumChanges
    ) {
        if (!(level.getChunkSource().getGenerator() instanceof DeadPlanetChunkGenerator generator)) {
            return new LavaAdjacencySliceResult(0, 0, true);
        }

        int maxChanges = Math.max(1, maximumChanges);
        int maxVisits = Math.max(1, maximumVisits);
        int maxY = Math.min(generator.getHealthySeaLevel() - 1, level.getMaxBuildHeight() - 1);
        int minY = Math.max(level.getMinBuildHeight(), maxY - 64);
        int verticalSize = Math.max(0, maxY - minY + 1);
        // For example, with a healthy sea level of 63 and a world floor of -64, maxY is 62 and
        // minY is -2, giving 65 layers and 16,640 block indices.
        int totalBlocks = verticalSize * 16 * 16;
        if (totalBlocks <= 0) {
            return new LavaAdjacencySliceResult(0, 0, true);
        }

        // A stored index is clamped to the shell size; one at or past the end completes the pass
        // without visiting anything.
        int nextBlockIndex = Math.max(0, Math.min(totalBlocks, startBlockIndex));
        int visited = 0;
        int changed = 0;
        long deadlineNanos = System.nanoTime() + EPOCH3_LAVA_ADJACENCY_TIME_BUDGET_NANOS;
        int minX = chunkPos.getMinBlockX();
        int minZ = chunkPos.getMinBlockZ();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos neighbor = new BlockPos.MutableBlockPos();
        while (
            nextBlockIndex < totalBlocks
                && visited < maxVisits
                && changed < maxChanges
                && System.nanoTime() < deadlineNanos
        ) {
            // Scan layer by layer from the bottom up.
            int blockIndex = nextBlockIndex++;
            // Index layout: the bits above eight give the layer, the low four bits local x and the
            // next four local z. Index 300, for example, is layer 1, x 12, z 2.
            int layer = blockIndex >> 8;
            int inLayer = blockIndex & 255;
            int localZ = inLayer >> 4;
            int localX = inLayer & 15;
            int x = minX + localX;
            int y = minY + layer;
            int z = minZ + localZ;
            visited++;

            pos.set(x, y, z);
            if (!level.getBlockState(pos).is(Blocks.LAVA)) {
                continue;
            }

            boolean touchingBasalt = false;
            // Neighbours in unloaded chunks are not read, so lava at a chunk edge next to unloaded
            // basalt stays lava on this pass.
            for (Direction direction : Direction.values()) {
                neighbor.set(x + direction.getStepX(), y + direction.getStepY(), z + direction.getStepZ());
                if (level.hasChunkAt(neighbor) && level.getBlockState(neighbor).is(Blocks.BASALT)) {
                    touchingBasalt = true;
                    break;
                }
            }
            if (
                touchingBasalt
                    && HabitatRestorationProtection.setRestorationBlock(
                    level,
                    pos,
                    Blocks.BASALT.defaultBlockState(),
                    Block.UPDATE_CLIENTS
                )
            ) {
                changed++;
            }
        }

        return new LavaAdjacencySliceResult(nextBlockIndex, changed, nextBlockIndex >= totalBlocks);
    }

    /**
     * True when any of the six face neighbours is lava in a loaded chunk.
     */
    private static boolean touchesLava(ServerLevel level, BlockPos pos) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            if (level.hasChunkAt(neighbor) && level.getBlockState(neighbor).is(Blocks.LAVA)) {
                return true;
            }
        }
        return false;
    }

    private enum FinalSurfaceProfile {
        TERRESTRIAL,
        DESERT,
        BADLANDS,
        BEACH,
        PRESERVE
    }

    /**
     * Final-epoch rewrite for one column. The surface block and then up to three blocks beneath it
     * each get what the physical rules return for epoch seven and the target biome. Cactus that is
     * left without sand support is then cleared. Nothing happens when any block entity lies within
     * one block of the surface position.
     */
    private static int applyFinalBiomeSurfaceProfile(ServerLevel level, BlockPos surfacePos, HealthyTargetBiome targetBiome) {
        if (hasNearbyBlockEntity(level, surfacePos)) {
            return 0;
        }

        int changes = 0;

        BlockState surfaceState = level.getBlockState(surfacePos);
        BlockState desiredSurface = PlanetRestorationPhysicalRules.desiredSurfaceReplacement(
            level,
            surfacePos,
            surfaceState,
            FINAL_TERRAIN_EPOCH,
            targetBiome
        );
        if (
            desiredSurface != null
                && HabitatRestorationProtection.setRestorationBlock(level, surfacePos, desiredSurface, Block.UPDATE_ALL)
        ) {
            changes++;
        }

        for (int depth = 1; depth <= 3; depth++) {
            BlockPos layerPos = surfacePos.below(depth);
            if (layerPos.getY() < level.getMinBuildHeight() || layerPos.getY() >= level.getMaxBuildHeight()) {
                break;
            }
            if (level.getBlockEntity(layerPos) != null) {
                continue;
            }
            BlockState currentState = level.getBlockState(layerPos);
            BlockState desiredState = PlanetRestorationPhysicalRules.desiredSubsurfaceReplacement(
                level,
                surfacePos,
                depth,
                currentState,
                FINAL_TERRAIN_EPOCH,
                targetBiome
            );
            if (
                desiredState != null
                    && HabitatRestorationProtection.setRestorationBlock(level, layerPos, desiredState, Block.UPDATE_ALL)
            ) {
                changes++;
            }
        }

        changes += removeInvalidCactusColumnAbove(level, surfacePos);

        return changes;
    }

    /**
     * Picks a surface family from the healthy biome's tags, checked in order: badlands, desert,
     * beach other than stony shores, then river, ocean or stony shores as PRESERVE. Without a
     * matching tag, the target biome class chooses TERRESTRIAL or PRESERVE.
     */
    private static FinalSurfaceProfile resolveFinalSurfaceProfile(
        ServerLevel level,
        BlockPos surfacePos,
        HealthyTargetBiome targetBiome
    ) {
        // Biome tags are checked first; the target biome class is the fallback
        // when the generator query is unavailable.
        Holder<Biome> healthyBiome = getHealthyTargetBiomeHolder(
            level,
            surfacePos.getX(),
            surfacePos.getY(),
            surfacePos.getZ()
        );
        if (healthyBiome != null) {
            if (healthyBiome.is(Tags.Biomes.IS_BADLANDS)) {
                return FinalSurfaceProfile.BADLANDS;
            }
            if (healthyBiome.is(Tags.Biomes.IS_DESERT)) {
                return FinalSurfaceProfile.DESERT;
            }
            if (
                healthyBiome.is(Tags.Biomes.IS_BEACH)
                    && !healthyBiome.is(Tags.Biomes.IS_STONY_SHORES)
            ) {
                return FinalSurfaceProfile.BEACH;
            }
            if (
                healthyBiome.is(Tags.Biomes.IS_RIVER)
                    || healthyBiome.is(Tags.Biomes.IS_OCEAN)
                    || healthyBiome.is(Tags.Biomes.IS_STONY_SHORES)
            ) {
                return FinalSurfaceProfile.PRESERVE;
            }
        }

        if (targetBiome.usesTerrestrialSoilProfile()) {
            return FinalSurfaceProfile.TERRESTRIAL;
        }
        return FinalSurfaceProfile.PRESERVE;
    }

    /**
     * Null for a level without the dead-planet generator.
     */
    private static Holder<Biome> getHealthyTargetBiomeHolder(ServerLevel level, int x, int y, int z) {
        if (level.getChunkSource().getGenerator() instanceof DeadPlanetChunkGenerator generator) {
            return generator.getHealthyTargetBiome(level, x, y, z);
        }
        return null;
    }

    /**
     * Sets desiredState at pos only if pos is inside the world, the block there differs, it has no
     * block entity and it is a rewrite candidate for its layer. Returns 1 when a block was set,
     * otherwise 0.
     */
    private static int setFinalProfileBlockIfEligible(
        ServerLevel level,
        BlockPos pos,
        BlockState desiredState,
        boolean surfaceLayer
    ) {
        if (pos.getY() < level.getMinBuildHeight() || pos.getY() >= level.getMaxBuildHeight()) {
            return 0;
        }

        BlockState currentState = level.getBlockState(pos);
        if (currentState.is(desiredState.getBlock())) {
            return 0;
        }
        if (level.getBlockEntity(pos) != null) {
            return 0;
        }

        boolean eligible = surfaceLayer
            ? isFinalBiomeSurfaceRewriteCandidate(currentState)
            : isFinalBiomeSubsurfaceRewriteCandidate(currentState);
        if (!eligible) {
            return 0;
        }

        return HabitatRestorationProtection.setRestorationBlock(level, pos, desiredState, Block.UPDATE_ALL) ? 1 : 0;
    }

    private static boolean isFinalBiomeSurfaceRewriteCandidate(BlockState state) {
        return isGlobalSoilSurface(state)
            || state.is(Blocks.SANDSTONE)
            || state.is(Blocks.RED_SANDSTONE)
            || isTerracottaLike(state);
    }

    /**
     * Deeper layers may also replace stone and gravel.
     */
    private static boolean isFinalBiomeSubsurfaceRewriteCandidate(BlockState state) {
        return isFinalBiomeSurfaceRewriteCandidate(state)
            || state.is(Blocks.STONE)
            || state.is(Blocks.GRAVEL);
    }

    /**
     * Top solid block of a column from the MOTION_BLOCKING_NO_LEAVES heightmap, stepping down past
     * cactus and dead bush. Returns getMinBuildHeight() - 1 when there is none.
     */
    private static int findGlobalTerrainSurfaceY(ServerLevel level, int x, int z) {
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        BlockPos.MutableBlockPos checkPos = new BlockPos.MutableBlockPos();

        while (y >= level.getMinBuildHeight()) {
            checkPos.set(x, y, z);
            BlockState state = level.getBlockState(checkPos);
            if (isNaturalSurfacePassthrough(state)) {
                y--;
                continue;
            }
            return y;
        }

        return level.getMinBuildHeight() - 1;
    }

    private static boolean isNaturalSurfacePassthrough(BlockState state) {
        return state.is(Blocks.CACTUS) || state.is(Blocks.DEAD_BUSH);
    }

    /**
     * Recovers the surface block and the three layers beneath it for one epoch; epoch seven and
     * later use the final profile instead. Earlier epochs handle the layers first, from just under
     * the surface downward, and the surface block last.
     */
    private static int recoverTrueSurface(
        ServerLevel level,
        BlockPos surfacePos,
        int epoch,
        HealthyTargetBiome targetBiome
    ) {
        if (epoch >= FINAL_TERRAIN_EPOCH) {
            return applyFinalBiomeSurfaceProfile(level, surfacePos, targetBiome);
        }

        int changes = 0;

        for (int depth = 1; depth <= 3; depth++) {
            BlockPos layerPos = surfacePos.below(depth);
            if (layerPos.getY() < level.getMinBuildHeight()) {
                break;
            }

            BlockState currentState = level.getBlockState(layerPos);
            BlockState desiredState = PlanetRestorationPhysicalRules.desiredSubsurfaceReplacement(
                level,
                surfacePos,
                depth,
                currentState,
                epoch,
                targetBiome
            );
            if (desiredState != null && HabitatRestorationProtection.setRestorationBlock(level, layerPos, desiredState, Block.UPDATE_ALL)) {
                changes++;
            }
        }

        BlockState currentSurface = level.getBlockState(surfacePos);
        BlockState desiredSurface = PlanetRestorationPhysicalRules.desiredSurfaceReplacement(
            level,
            surfacePos,
            currentSurface,
            epoch,
            targetBiome
        );
        if (desiredSurface != null && HabitatRestorationProtection.setRestorationBlock(level, surfacePos, desiredSurface, Block.UPDATE_ALL)) {
            changes++;
        }

        changes += removeInvalidCactusColumnAbove(level, surfacePos);
        return changes;
    }

    /**
     * Clears up to 32 stacked cactus blocks above supportPos unless the support is sand, red sand
     * or cactus. The count caps successful removals. The climb stops at the first non-cactus
     * block, an unloaded chunk or the build limit.
     */
    private static int removeInvalidCactusColumnAbove(ServerLevel level, BlockPos supportPos) {
        BlockState support = level.getBlockState(supportPos);
        if (
            support.is(Blocks.SAND)
                || support.is(Blocks.RED_SAND)
                || support.is(Blocks.CACTUS)
        ) {
            return 0;
        }

        BlockPos.MutableBlockPos cactusPos = supportPos.above().mutable();
        int changes = 0;
        while (
            cactusPos.getY() < level.getMaxBuildHeight()
                && changes < 32
                && level.hasChunkAt(cactusPos)
                && level.getBlockState(cactusPos).is(Blocks.CACTUS)
        ) {
            if (HabitatRestorationProtection.setRestorationBlock(level, cactusPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL)) {
                changes++;
            }
            cactusPos.move(Direction.UP);
        }
        return changes;
    }

    /**
     * Turns sand, red sand and coarse dirt in the three layers under surfacePos into dirt.
     */
    private static int restoreShallowDirtProfile(ServerLevel level, BlockPos surfacePos) {
        int changes = 0;
        for (int depth = 1; depth <= 3; depth++) {
            BlockPos layerPos = surfacePos.below(depth);
            if (layerPos.getY() < level.getMinBuildHeight()) {
                break;
            }
            BlockState state = level.getBlockState(layerPos);
            if (
                (state.is(Blocks.SAND)
                    || state.is(Blocks.RED_SAND)
                    || state.is(Blocks.COARSE_DIRT))
                    && HabitatRestorationProtection.setRestorationBlock(level, layerPos, Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL)
            ) {
                changes++;
            }
        }
        return changes;
    }

    /**
     * Walks a column from just under the surface down as far as 48 blocks, converting exposed soil
     * and sandstone that face sky-connected air. Soil is replaced one block at a time. Sandstone
     * seeds a connected flood fill that may convert blocks in other columns of the same chunk.
     * Soil changes count toward the 64-change budget that limits the flood fills. One
     * air-connectivity cache serves the whole column.
     */
    private static int recoverExteriorExposedTerrainColumn(
        ServerLevel level,
        int x,
        int z,
        int terrainSurfaceY,
        int epoch,
        HealthyTargetBiome targetBiome
    ) {
        int minimumY = Math.max(level.getMinBuildHeight(), terrainSurfaceY - MAX_EXPOSED_RECOVERY_DEPTH);
        int changes = 0;
        Map<Long, Boolean> exteriorAirCache = new HashMap<>();

        for (int y = terrainSurfaceY - 1; y >= minimumY; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.getBlockState(pos);
            if (!isExposedSoilCandidate(state) && !isExposedGeologyCandidate(state)) {
                continue;
            }
            if (hasNearbyBlockEntity(level, pos)) {
                continue;
            }

            Direction exposureDirection = findExteriorExposureDirection(level, pos, exteriorAirCache);
            if (exposureDirection == null) {
                continue;
            }

            if (isExposedSoilCandidate(state)) {
                if (looksLikeNaturalExposedSoil(level, pos, exposureDirection)) {
                    changes += recoverExposedSoilBlock(level, pos, state, epoch, targetBiome);
                }
                continue;
            }

            if (
                !PlanetRestorationPhysicalRules.shouldConvertExposedSandstone(state, epoch, targetBiome)
                    || !looksLikeNaturalGeologyMass(level, pos, exposureDirection, terrainSurfaceY)
            ) {
                continue;
            }

            int remainingBudget = Math.max(0, MAX_CONNECTED_SANDSTONE_FACE_CHANGES - changes);
            if (remainingBudget <= 0) {
                return changes;
            }

            changes += convertConnectedExposedSandstoneFace(
                level,
                pos,
                terrainSurfaceY,
                remainingBudget,
                exteriorAirCache
            );
        }

        return changes;
    }

    /**
     * Breadth-first walk from a qualifying sandstone seed across face-connected sandstone in the
     * same chunk and depth band. A block is accepted only if it faces exterior air and has no
     * foreign solid neighbour or block entity within one block. It must also touch at least three
     * natural terrain blocks, with natural terrain right behind its exposed face. Accepted blocks
     * turn to stone only after the walk, so earlier conversions do not change later tests.
     */
    private static int convertConnectedExposedSandstoneFace(
        ServerLevel level,
        BlockPos seed,
        int terrainSurfaceY,
        int maxChanges,
        Map<Long, Boolean> exteriorAirCache
    ) {
        if (maxChanges <= 0) {
            return 0;
        }

        BlockState seedState = level.getBlockState(seed);
        if (!isExposedGeologyCandidate(seedState)) {
            return 0;
        }

        Direction seedExposure = findExteriorExposureDirection(level, seed, exteriorAirCache);
        if (seedExposure == null || !looksLikeNaturalGeologyMass(level, seed, seedExposure, terrainSurfaceY)) {
            return 0;
        }

        ChunkPos ownerChunk = new ChunkPos(seed);
        int minimumY = Math.max(level.getMinBuildHeight(), terrainSurfaceY - MAX_EXPOSED_RECOVERY_DEPTH);
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();
        List<BlockPos> accepted = new ArrayList<>();
        queue.addLast(seed);

        // Stops at maxChanges accepted blocks or 256 distinct positions visited, rejected ones
        // included.
        while (
            !queue.isEmpty()
                && accepted.size() < maxChanges
                && visited.size() < MAX_CONNECTED_SANDSTONE_FACE_VISITS
        ) {
            BlockPos current = queue.removeFirst();
            long currentKey = current.asLong();
            // A position can be queued more than once; the visited set drops repeats here.
            if (!visited.add(currentKey)) {
                continue;
            }
            if (current.getY() < minimumY || current.getY() >= terrainSurfaceY) {
                continue;
            }

            ChunkPos currentChunk = new ChunkPos(current);
            if (!currentChunk.equals(ownerChunk)) {
                // The walk stays inside the seed's chunk.
                continue;
            }

            BlockState state = level.getBlockState(current);
            if (!isExposedGeologyCandidate(state) || hasNearbyBlockEntity(level, current)) {
                continue;
            }
            if (touchesUnrecognizedSolidNeighbor(level, current)) {
                continue;
            }

            Direction exposure = findExteriorExposureDirection(level, current, exteriorAirCache);
            if (exposure == null || countNaturalTerrainNeighbors(level, current) < 3) {
                continue;
            }
            BlockPos inward = current.relative(exposure.getOpposite());
            if (!isLoadedNaturalTerrain(level, inward)) {
                continue;
            }

            accepted.add(current);
            for (Direction direction : Direction.values()) {
                BlockPos next = current.relative(direction);
                if (!visited.contains(next.asLong())) {
                    queue.addLast(next);
                }
            }
        }

        int changes = 0;
        for (BlockPos pos : accepted) {
            BlockState state = level.getBlockState(pos);
            if (
                isExposedGeologyCandidate(state)
                    && HabitatRestorationProtection.setRestorationBlock(
                    level,
                    pos,
                    Blocks.STONE.defaultBlockState(),
                    Block.UPDATE_ALL
                )
            ) {
                changes++;
            }
        }
        return changes;
    }

    /**
     * Replaces one exposed soil block with what the physical rules give for the epoch and target
     * biome. skySurface tells the rules whether sky-lit air lies directly above. Returns 1 when a
     * block was set.
     */
    private static int recoverExposedSoilBlock(
        ServerLevel level,
        BlockPos pos,
        BlockState state,
        int epoch,
        HealthyTargetBiome targetBiome
    ) {
        BlockPos above = pos.above();
        boolean skySurface = level.hasChunkAt(above)
            && level.getBlockState(above).isAir()
            && level.canSeeSky(above);
        BlockState replacement = PlanetRestorationPhysicalRules.desiredExposedSoilReplacement(
            state,
            epoch,
            targetBiome,
            skySurface
        );
        if (replacement == null) {
            return 0;
        }
        return HabitatRestorationProtection.setRestorationBlock(level, pos, replacement, Block.UPDATE_ALL) ? 1 : 0;
    }

    /**
     * Returns the first direction, in Direction.values() order, whose neighbour is loaded air
     * connected to the sky, or null when there is none.
     */
    private static Direction findExteriorExposureDirection(
        ServerLevel level,
        BlockPos pos,
        Map<Long, Boolean> exteriorAirCache
    ) {
        for (Direction direction : Direction.values()) {
            BlockPos airPos = pos.relative(direction);
            if (
                isSafeLoadedPosition(level, airPos)
                    && level.getBlockState(airPos).isAir()
                    && isExteriorConnectedAir(level, airPos, exteriorAirCache)
            ) {
                return direction;
            }
        }
        return null;
    }

    /**
     * Breadth-first search over air from start, staying within ten blocks horizontally and eight
     * vertically, for a position that can see the sky. Reaching a position already cached as
     * exterior also counts. A search that runs out of nodes or passes its cap without finding sky
     * returns false. Every position recorded during the search is cached with the result, so later
     * queries in the same pocket return at once.
     */
    private static boolean isExteriorConnectedAir(ServerLevel level, BlockPos start, Map<Long, Boolean> exteriorAirCache) {
        long startKey = start.asLong();
        Boolean cached = exteriorAirCache.get(startKey);
        if (cached != null) {
            return cached;
        }

        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();
        queue.addLast(start);
        visited.add(startKey);

        boolean exterior = false;
        // visited also holds neighbours that were checked but not queued, so the cap counts the
        // solid blocks around a pocket as well.
        while (!queue.isEmpty() && visited.size() <= EXTERIOR_AIR_SEARCH_MAX_NODES) {
            BlockPos current = queue.removeFirst();
            if (level.canSeeSky(current)) {
                exterior = true;
                break;
            }

            for (Direction direction : Direction.values()) {
                BlockPos next = current.relative(direction);
                if (
                    Math.abs(next.getX() - start.getX()) <= EXTERIOR_AIR_SEARCH_RADIUS
                        && Math.abs(next.getZ() - start.getZ()) <= EXTERIOR_AIR_SEARCH_RADIUS
                        && Math.abs(next.getY() - start.getY()) <= EXTERIOR_AIR_VERTICAL_RANGE
                        && isSafeLoadedPosition(level, next)
                ) {
                    long nextKey = next.asLong();
                    if (visited.add(nextKey)) {
                        Boolean nextCached = exteriorAirCache.get(nextKey);
                        if (Boolean.TRUE.equals(nextCached)) {
                            exterior = true;
                            queue.clear();
                            break;
                        }
                        // Neighbours cached as enclosed are not expanded again, and only air is
                        // queued.
                        if (!Boolean.FALSE.equals(nextCached) && level.getBlockState(next).isAir()) {
                            queue.addLast(next);
                        }
                    }
                }
            }
        }

        for (long visitedKey : visited) {
            exteriorAirCache.put(visitedKey, exterior);
        }
        return exterior;
    }

    /**
     * Natural-soil test: no foreign solid neighbours, at least three natural terrain neighbours,
     * and natural terrain either below or directly behind the exposed face.
     */
    private static boolean looksLikeNaturalExposedSoil(ServerLevel level, BlockPos pos, Direction exposureDirection) {
        if (touchesUnrecognizedSolidNeighbor(level, pos)) {
            return false;
        }

        int naturalNeighbors = countNaturalTerrainNeighbors(level, pos);
        if (naturalNeighbors < 3) {
            return false;
        }

        BlockPos below = pos.below();
        BlockPos inward = pos.relative(exposureDirection.getOpposite());
        return isLoadedNaturalTerrain(level, below) || isLoadedNaturalTerrain(level, inward);
    }

    /**
     * Stricter than the soil test: the block must lie below the surface, touch at least four
     * natural terrain blocks, and have natural terrain two blocks deep behind its exposed face.
     */
    private static boolean looksLikeNaturalGeologyMass(
        ServerLevel level,
        BlockPos pos,
        Direction exposureDirection,
        int terrainSurfaceY
    ) {
        if (pos.getY() >= terrainSurfaceY) {
            return false;
        }
        if (touchesUnrecognizedSolidNeighbor(level, pos)) {
            return false;
        }
        if (countNaturalTerrainNeighbors(level, pos) < 4) {
            return false;
        }

        Direction inwardDirection = exposureDirection.getOpposite();
        BlockPos inwardOne = pos.relative(inwardDirection);
        BlockPos inwardTwo = pos.relative(inwardDirection, 2);
        return isLoadedNaturalTerrain(level, inwardOne) && isLoadedNaturalTerrain(level, inwardTwo);
    }

    /**
     * Counts the six face neighbours that are loaded natural terrain; unloaded neighbours count as
     * not natural.
     */
    private static int countNaturalTerrainNeighbors(ServerLevel level, BlockPos pos) {
        int count = 0;
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            if (isLoadedNaturalTerrain(level, neighbor)) {
                count++;
            }
        }
        return count;
    }

    private static boolean isLoadedNaturalTerrain(ServerLevel level, BlockPos pos) {
        if (!isSafeLoadedPosition(level, pos)) {
            return false;
        }
        return isNaturalTerrainMass(level.getBlockState(pos));
    }

    /**
     * Blocks treated as natural ground, including sand, dirt, grass and every terracotta colour;
     * clay is not among them.
     */
    private static boolean isNaturalTerrainMass(BlockState state) {
        return state.is(Blocks.STONE)
            || state.is(Blocks.DEEPSLATE)
            || state.is(Blocks.GRANITE)
            || state.is(Blocks.DIORITE)
            || state.is(Blocks.ANDESITE)
            || state.is(Blocks.TUFF)
            || state.is(Blocks.GRAVEL)
            || state.is(Blocks.SAND)
            || state.is(Blocks.RED_SAND)
            || state.is(Blocks.SANDSTONE)
            || state.is(Blocks.RED_SANDSTONE)
            || state.is(Blocks.DIRT)
            || state.is(Blocks.COARSE_DIRT)
            || state.is(Blocks.GRASS_BLOCK)
            || isTerracottaLike(state);
    }

    private static boolean isTerracottaLike(BlockState state) {
        return state.is(Blocks.TERRACOTTA)
            || state.is(Blocks.WHITE_TERRACOTTA)
            || state.is(Blocks.ORANGE_TERRACOTTA)
            || state.is(Blocks.MAGENTA_TERRACOTTA)
            || state.is(Blocks.LIGHT_BLUE_TERRACOTTA)
            || state.is(Blocks.YELLOW_TERRACOTTA)
            || state.is(Blocks.LIME_TERRACOTTA)
            || state.is(Blocks.PINK_TERRACOTTA)
            || state.is(Blocks.GRAY_TERRACOTTA)
            || state.is(Blocks.LIGHT_GRAY_TERRACOTTA)
            || state.is(Blocks.CYAN_TERRACOTTA)
            || state.is(Blocks.PURPLE_TERRACOTTA)
            || state.is(Blocks.BLUE_TERRACOTTA)
            || state.is(Blocks.BROWN_TERRACOTTA)
            || state.is(Blocks.GREEN_TERRACOTTA)
            || state.is(Blocks.RED_TERRACOTTA)
            || state.is(Blocks.BLACK_TERRACOTTA);
    }

    private static boolean isExposedSoilCandidate(BlockState state) {
        return state.is(Blocks.SAND)
            || state.is(Blocks.RED_SAND)
            || state.is(Blocks.COARSE_DIRT)
            || state.is(Blocks.DIRT);
    }

    private static boolean isExposedGeologyCandidate(BlockState state) {
        return state.is(Blocks.SANDSTONE) || state.is(Blocks.RED_SANDSTONE);
    }

    private static boolean isGlobalSoilSurface(BlockState state) {
        return state.is(Blocks.SAND)
            || state.is(Blocks.RED_SAND)
            || state.is(Blocks.COARSE_DIRT)
            || state.is(Blocks.DIRT)
            || state.is(Blocks.GRASS_BLOCK);
    }

    /**
     * Checks the 27 positions of the surrounding cube, pos itself included, skipping positions
     * that are unloaded or outside the world.
     */
    private static boolean hasNearbyBlockEntity(ServerLevel level, BlockPos pos) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos checkPos = pos.offset(dx, dy, dz);
                    if (isSafeLoadedPosition(level, checkPos) && level.getBlockEntity(checkPos) != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True when any loaded face neighbour is a solid block outside the natural terrain set that is
     * not cactus or dead bush, such as a placed building block. Air, blocks holding any fluid, and
     * unloaded neighbours never count.
     */
    private static boolean touchesUnrecognizedSolidNeighbor(ServerLevel level, BlockPos pos) {
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = pos.relative(direction);
            if (isSafeLoadedPosition(level, neighborPos)) {
                BlockState neighbor = level.getBlockState(neighborPos);
                if (
                    !neighbor.isAir()
                        && neighbor.getFluidState().isEmpty()
                        && !isNaturalTerrainMass(neighbor)
                        && !isNaturalSurfacePassthrough(neighbor)
                ) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isSafeLoadedPosition(ServerLevel level, BlockPos pos) {
        return pos.getY() >= level.getMinBuildHeight()
            && pos.getY() < level.getMaxBuildHeight()
            && level.hasChunkAt(pos);
    }

    /**
     * Falls back to GRASSLAND for a level without the dead-planet generator.
     */
    private static HealthyTargetBiome getHealthyTargetBiome(ServerLevel level, int x, int y, int z) {
        if (level.getChunkSource().getGenerator() instanceof DeadPlanetChunkGenerator generator) {
            return generator.getHealthyTargetBiomeClass(level, x, y, z);
        }
        return HealthyTargetBiome.GRASSLAND;
    }

    /**
     * Reports whether any column of the chunk inside the epoch's coverage region still has exposed
     * sandstone that passes the natural-geology test. Columns whose target biome keeps sandstone
     * are skipped. Epochs before three, and zero coverage, always give false.
     */
    private static boolean hasRemainingConvertibleSandstone(
        ServerLevel level,
        ChunkPos chunkPos,
        int epoch,
        double recoveryCoverage
    ) {
        if (epoch < 3 || recoveryCoverage <= 0.0D) {
            return false;
        }

        int minX = chunkPos.getMinBlockX();
        int maxX = chunkPos.getMaxBlockX();
        int minZ = chunkPos.getMinBlockZ();
        int maxZ = chunkPos.getMaxBlockZ();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (
                    recoveryCoverage < 1.0D
                        && restorationRegionValue(PlanetRestorationData.getRuntimeWorldSeed(), x, z) > recoveryCoverage
                ) {
                    continue;
                }
                int terrainSurfaceY = findGlobalTerrainSurfaceY(level, x, z);
                if (terrainSurfaceY < level.getMinBuildHeight()) {
                    continue;
                }
                HealthyTargetBiome targetBiome = getHealthyTargetBiome(level, x, terrainSurfaceY, z);
                if (targetBiome.preservesSandstoneGeology()) {
                    continue;
                }
                int minimumY = Math.max(level.getMinBuildHeight(), terrainSurfaceY - MAX_EXPOSED_RECOVERY_DEPTH);
                Map<Long, Boolean> exteriorAirCache = new HashMap<>();
                for (int y = terrainSurfaceY - 1; y >= minimumY; y--) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (
                        !isExposedGeologyCandidate(state)
                            || hasNearbyBlockEntity(level, pos)
                            || touchesUnrecognizedSolidNeighbor(level, pos)
                    ) {
                        continue;
                    }
                    Direction exposureDirection = findExteriorExposureDirection(level, pos, exteriorAirCache);
                    if (
                        exposureDirection != null
                            && looksLikeNaturalGeologyMass(level, pos, exposureDirection, terrainSurfaceY)
                    ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Coverage fraction for an epoch; any value not listed, epoch seven and above included, means
     * full coverage.
     */
    private static double getRecoveryCoverageForEpoch(int epoch) {
        return switch (epoch) {
            case 0, 1, 2 -> 0.0D;
            case 3 -> 0.20D;
            case 4 -> 0.45D;
            case 5 -> 0.68D;
            case 6 -> 0.88D;
            default -> 1.0D;
        };
    }

    /**
     * Examines up to 128 pending chunks and starts at most one background terrain load.
     */
    private static void startNextBackgroundLoad(ServerLevel level, PlanetRestorationChunkData data) {
        // Poll pending chunks: non-rewritable ones are marked caught up, the
        // first unloaded one starts a background load, loaded ones are requeued.
        for (int probe = 0; probe < MAX_BACKGROUND_SELECTION_PROBES; probe++) {
            ChunkPos chunkPos = data.pollNextPendingChunk();
            if (chunkPos == null) {
                return;
            }

            if (!data.allowsSubstrateRewrite(chunkPos)) {
                data.markCaughtUp(chunkPos);
                continue;
            }

            if (level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z) == null) {
                beginBackgroundLoad(level, data, chunkPos, BackgroundWorkKind.TERRAIN);
                return;
            }

            // Already loaded: leave it for the loaded-chunk processor.
            data.requeue(chunkPos);
        }
    }

    /**
     * Starts the background load for a chunk. It clears the chunk's cooldown, adds the restoration
     * region ticket at distance 0, requests the chunk at FULL status and stores the future as the
     * single active job. If the request throws, the ticket is removed again and a terrain chunk is
     * requeued.
     */
    private static void beginBackgroundLoad(
        ServerLevel level,
        PlanetRestorationChunkData data,
        ChunkPos chunkPos,
        BackgroundWorkKind workKind
    ) {
        long chunkKey = chunkPos.toLong();
        BACKGROUND_RECENT_UNTIL.remove(chunkKey);

        // Hold a region ticket while the chunk is requested at FULL status; it is
        // released when this job finishes.
        level.getChunkSource().addRegionTicket(
            BACKGROUND_RESTORATION_TICKET,
            chunkPos,
            0,
            chunkPos,
            false
        );

        try {
            CompletableFuture<ChunkResult<ChunkAccess>> future = level.getChunkSource().getChunkFuture(
                chunkPos.x,
                chunkPos.z,
                ChunkStatus.FULL,
                true
            );
            backgroundLoadJob = new BackgroundLoadJob(chunkPos, level.getGameTime(), future, workKind);
        } catch (RuntimeException exception) {
            level.getChunkSource().removeRegionTicket(
                BACKGROUND_RESTORATION_TICKET,
                chunkPos,
                0,
                chunkPos,
                false
            );
            if (workKind == BackgroundWorkKind.TERRAIN) {
                data.requeue(chunkPos);
            }
            backgroundLoadJob = null;
        }
    }

    /**
     * Polls the active job once per tick. A load still running after 200 ticks is abandoned. A
     * completed one must yield a LevelChunk and get a work credit before one hydrology or terrain
     * pass runs on it. Every path except a load still in progress ends in finishBackgroundLoad,
     * with true only after a pass ran without throwing.
     */
    private static void tickBackgroundLoadJob(ServerLevel level, PlanetRestorationChunkData data) {
        BackgroundLoadJob job = backgroundLoadJob;
        if (job == null) {
            return;
        }

        long elapsed = level.getGameTime() - job.startedGameTime();
        if (!job.future().isDone()) {
            if (elapsed >= BACKGROUND_LOAD_TIMEOUT_TICKS) {
                finishBackgroundLoad(level, data, job.chunkPos(), false);
            }
            return;
        }

        try {
            ChunkResult<ChunkAccess> result = job.future().join();
            // A failed chunk result becomes null here and is handled as a failed load.
            ChunkAccess chunkAccess = result.orElse(null);
            if (!(chunkAccess instanceof LevelChunk chunk)) {
                finishBackgroundLoad(level, data, job.chunkPos(), false);
                return;
            }

            if (!PlanetRestorationWaveRuntime.tryConsumeWorkCredit(level, job.chunkPos())) {
                finishBackgroundLoad(level, data, job.chunkPos(), false);
                return;
            }

            // A hydrology pass here may cover all 256 columns and up to 8,192 changes, still
            // bounded by the hydrology time budget.
            BackgroundPassResult passResult = job.workKind() == BackgroundWorkKind.HYDROLOGY
                ? processHydrologyChunkPass(
                level,
                chunk,
                data,
                256,
                HYDROLOGY_BACKGROUND_MAX_BLOCK_CHANGES
            )
                : processBackgroundChunkPass(level, chunk, data);
            if (passResult.changedBlocks()) {
                chunk.setUnsaved(true);
            }

            finishBackgroundLoad(level, data, job.chunkPos(), true);
        } catch (RuntimeException exception) {
            finishBackgroundLoad(level, data, job.chunkPos(), false);
        }
    }

    /**
     * Background counterpart of processLoadedChunkSlice with the same epoch flow but its own caps.
     * A column pass allows 32 columns and 64 changes, an audit slice 64 columns and 64 changes,
     * and a lava slice 4,096 visits and 64 changes. Each unfinished outcome requeues the chunk so
     * it can be picked again.
     */
    private static BackgroundPassResult processBackgroundChunkPass(
        ServerLevel level,
        LevelChunk chunk,
        PlanetRestorationChunkData data
    ) {
        ChunkPos chunkPos = chunk.getPos();
        int appliedEpoch = data.getAppliedEpoch(chunkPos);
        int targetEpoch = data.getTargetEpoch(chunkPos);
        if (appliedEpoch >= targetEpoch) {
            CHUNK_WORK_CURSORS.remove(chunkPos.toLong());
            return new BackgroundPassResult(false, true);
        }

        if (!data.allowsSubstrateRewrite(chunkPos)) {
            GenerationProvenance provenance = data.getGenerationProvenance(chunkPos);
            if (provenance == GenerationProvenance.RECOVERING) {
                // Refresh the biome presentation; on failure requeue and retry.
                if (!refreshStoredChunkBiomePresentation(level, chunkPos, data)) {
                    data.requeue(chunkPos);
                    return new BackgroundPassResult(false, false);
                }
            }
            CHUNK_WORK_CURSORS.remove(chunkPos.toLong());
            data.markCaughtUp(chunkPos);
            return new BackgroundPassResult(false, true);
        }
        int nextEpoch = appliedEpoch + 1;
        double recoveryCoverage = getRecoveryCoverageForEpoch(nextEpoch);
        long chunkKey = chunkPos.toLong();
        ChunkWorkCursor cursor = CHUNK_WORK_CURSORS.get(chunkKey);
        if (cursor == null && !applyStoredChunkBiomeRecoveryCoverage(level, chunkPos, recoveryCoverage)) {
            data.requeue(chunkPos);
            return new BackgroundPassResult(false, false);
        }

        if (recoveryCoverage <= 0.0D) {
            CHUNK_WORK_CURSORS.remove(chunkKey);
            data.advanceOneEpoch(chunkPos);
            return new BackgroundPassResult(false, true);
        }

        if (nextEpoch == FINAL_TERRAIN_EPOCH && cursor != null && cursor.epochBeingApplied() == FINAL_TERRAIN_VERIFY_CURSOR_MARKER) {
            FinalTerrainAuditSliceResult audit = processFinalTerrainAuditSlice(
                level,
                chunkPos,
                cursor.nextColumnIndex(),
                64,
                BACKGROUND_MAX_BLOCK_CHANGES
            );
            if (audit.completedCleanPass()) {
                if (!refreshStoredChunkBiomePresentation(level, chunkPos, data)) {
                    // As on the loaded path, a stored 256 makes the next audit slice retry only
                    // the biome refresh.
                    CHUNK_WORK_CURSORS.put(chunkKey, new ChunkWorkCursor(FINAL_TERRAIN_VERIFY_CURSOR_MARKER, 256));
                    data.requeue(chunkPos);
                    return new BackgroundPassResult(false, false);
                }
                CHUNK_WORK_CURSORS.remove(chunkKey);
                data.advanceOneEpoch(chunkPos);
                return new BackgroundPassResult(audit.changedBlocks() > 0, true);
            }

            CHUNK_WORK_CURSORS.put(chunkKey, new ChunkWorkCursor(FINAL_TERRAIN_VERIFY_CURSOR_MARKER, audit.nextColumnIndex()));
            data.requeue(chunkPos);
            return new BackgroundPassResult(audit.changedBlocks() > 0, false);
        }

        if (
            nextEpoch == 3
                && cursor != null
                && (
                cursor.epochBeingApplied() == EPOCH3_LAVA_ADJACENCY_CURSOR_MARKER
                    || cursor.epochBeingApplied() == EPOCH3_LAVA_ADJACENCY_DIRTY_CURSOR_MARKER
            )
        ) {
            boolean dirtySoFar = cursor.epochBeingApplied() == EPOCH3_LAVA_ADJACENCY_DIRTY_CURSOR_MARKER;
            LavaAdjacencySliceResult lavaSlice = coolAdjacentHydrologyLavaShellSliceInChunk(
                level,
                chunkPos,
                cursor.nextColumnIndex(),
                BACKGROUND_LAVA_ADJACENCY_MAX_VISITS,
                BACKGROUND_LAVA_ADJACENCY_MAX_CHANGES
            );
            boolean dirtyNow = dirtySoFar || lavaSlice.changedBlocks() > 0;
            if (!lavaSlice.completedPass()) {
                CHUNK_WORK_CURSORS.put(
                    chunkKey,
                    new ChunkWorkCursor(
                        dirtyNow ? EPOCH3_LAVA_ADJACENCY_DIRTY_CURSOR_MARKER : EPOCH3_LAVA_ADJACENCY_CURSOR_MARKER,
                        lavaSlice.nextBlockIndex()
                    )
                );
                data.requeue(chunkPos);
                return new BackgroundPassResult(lavaSlice.changedBlocks() > 0, false);
            }

            if (dirtyNow) {
                // New basalt may touch more lava; rescan before advancing the epoch.
                CHUNK_WORK_CURSORS.put(
                    chunkKey,
                    new ChunkWorkCursor(EPOCH3_LAVA_ADJACENCY_CURSOR_MARKER, 0)
                );
                data.requeue(chunkPos);
                return new BackgroundPassResult(true, false);
            }

            CHUNK_WORK_CURSORS.remove(chunkKey);
            data.advanceOneEpoch(chunkPos);
            return new BackgroundPassResult(false, true);
        }

        if (cursor == null || cursor.epochBeingApplied() != nextEpoch) {
            cursor = new ChunkWorkCursor(nextEpoch, 0);
        }

        int nextColumn = cursor.nextColumnIndex();
        int changedBlocks = 0;
        int processedColumns = 0;
        long passDeadlineNanos = System.nanoTime() + BACKGROUND_TERRAIN_TIME_BUDGET_NANOS;
        while (
            nextColumn < 256
                && processedColumns < BACKGROUND_COLUMNS_PER_PASS
                && changedBlocks < BACKGROUND_MAX_BLOCK_CHANGES
                && System.nanoTime() < passDeadlineNanos
        ) {
            int permutedColumn = permuteColumnIndex(nextColumn, chunkPos, nextEpoch);
            int localX = permutedColumn & 15;
            int localZ = permutedColumn >> 4;
            int worldX = chunkPos.getMinBlockX() + localX;
            int worldZ = chunkPos.getMinBlockZ() + localZ;

            changedBlocks += applySurfaceRecoveryAt(level, worldX, worldZ, nextEpoch, recoveryCoverage);
            nextColumn++;
            processedColumns++;
        }

        if (nextColumn >= 256) {
            if (nextEpoch == 3) {
                CHUNK_WORK_CURSORS.put(
                    chunkKey,
                    new ChunkWorkCursor(EPOCH3_LAVA_ADJACENCY_CURSOR_MARKER, 0)
                );
                data.requeue(chunkPos);
                return new BackgroundPassResult(changedBlocks > 0, false);
            }
            if (nextEpoch == FINAL_TERRAIN_EPOCH) {
                CHUNK_WORK_CURSORS.put(chunkKey, new ChunkWorkCursor(FINAL_TERRAIN_VERIFY_CURSOR_MARKER, 0));
                data.requeue(chunkPos);
                return new BackgroundPassResult(changedBlocks > 0, false);
            }

            CHUNK_WORK_CURSORS.remove(chunkKey);
            data.advanceOneEpoch(chunkPos);
            return new BackgroundPassResult(changedBlocks > 0, true);
        } else {
            CHUNK_WORK_CURSORS.put(chunkKey, new ChunkWorkCursor(nextEpoch, nextColumn));
            data.requeue(chunkPos);
            return new BackgroundPassResult(changedBlocks > 0, false);
        }
    }

    /**
     * Ends the background job for chunkPos. A terrain chunk that still needs catch-up is requeued
     * when the pass did not run. The ticket is then removed, the 100-tick cooldown starts and the
     * job slot is cleared. When no job matches chunkPos, the chunk is treated as terrain.
     */
    private static void finishBackgroundLoad(
        ServerLevel level,
        PlanetRestorationChunkData data,
        ChunkPos chunkPos,
        boolean successfulPass
    ) {
        BackgroundWorkKind workKind = backgroundLoadJob != null
            && backgroundLoadJob.chunkPos().equals(chunkPos)
            ? backgroundLoadJob.workKind()
            : BackgroundWorkKind.TERRAIN;
        if (!successfulPass && workKind == BackgroundWorkKind.TERRAIN && data.needsCatchUp(chunkPos)) {
            // Failure must not drop the chunk from the pending queue.
            data.requeue(chunkPos);
        }
        level.getChunkSource().removeRegionTicket(
            BACKGROUND_RESTORATION_TICKET,
            chunkPos,
            0,
            chunkPos,
            false
        );
        BACKGROUND_RECENT_UNTIL.put(chunkPos.toLong(), level.getGameTime() + BACKGROUND_RECENT_COOLDOWN_TICKS);
        backgroundLoadJob = null;
    }

    /**
     * Keeps LOADED_CHUNKS in step with chunk load events; it feeds the wave's tie-break and
     * hasLoadedPriorityWork.
     */
    public static void onChunkLoaded(ChunkPos chunkPos) {
        LOADED_CHUNKS.add(chunkPos.toLong());
    }

    /**
     * Unloading also forgets any post-load cooldown, so the chunk is eligible again as soon as it
     * reloads.
     */
    public static void onChunkUnloaded(ChunkPos chunkPos) {
        long chunkKey = chunkPos.toLong();
        LOADED_CHUNKS.remove(chunkKey);
        BACKGROUND_RECENT_UNTIL.remove(chunkKey);
    }

    private static boolean isActiveBackgroundChunk(long chunkKey) {
        return backgroundLoadJob != null && backgroundLoadJob.chunkPos().toLong() == chunkKey;
    }

    /**
     * True while the chunk is still inside its post-load cooldown.
     */
    private static boolean isBackgroundRecent(ServerLevel level, long chunkKey) {
        Long until = BACKGROUND_RECENT_UNTIL.get(chunkKey);
        return until != null && level.getGameTime() < until;
    }

    /**
     * Drops cooldowns whose end tick has been reached.
     */
    private static void cleanupBackgroundRecentEntries(long gameTime) {
        BACKGROUND_RECENT_UNTIL.entrySet().removeIf(entry -> gameTime >= entry.getValue());
    }

    private static List<ChunkOffset> getViewOffsets(int radius) {
        return VIEW_OFFSETS.computeIfAbsent(radius, PlanetRestorationChunkProcessor::buildViewOffsets);
    }

    /**
     * Builds all (2r + 1) squared offsets of the square of radius r, sorted by squared distance
     * from the centre. For r = 2 that is 25 offsets: (0, 0) first, then the four at distance one,
     * then the four diagonals at squared distance two, each group in fixed hash order.
     */
    private static List<ChunkOffset> buildViewOffsets(int radius) {
        List<ChunkOffset> result = new ArrayList<>((radius * 2 + 1) * (radius * 2 + 1));
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                result.add(new ChunkOffset(x, z));
            }
        }

        result.sort((first, second) -> {
            long firstDistance = (long) first.x() * first.x() + (long) first.z() * first.z();
            long secondDistance = (long) second.x() * second.x() + (long) second.z() * second.z();
            int distanceComparison = Long.compare(firstDistance, secondDistance);
            if (distanceComparison != 0) {
                return distanceComparison;
            }

            // Break ties at equal squared distance with a fixed hash so the order
            // is total and stable.
            return Long.compareUnsigned(offsetOrderHash(first.x(), first.z()), offsetOrderHash(second.x(), second.z()));
        });
        return result;
    }

    /**
     * Packs x into the high 32 bits and z into the low 32 bits before mixing, so each offset gets
     * a distinct, fixed tie key.
     */
    private static long offsetOrderHash(int x, int z) {
        long value = ((long) x << 32) ^ (z & 0xFFFFFFFFL) ^ 0xD1B54A32D192ED03L;
        return mix64(value);
    }

    /**
     * Maps a sequence index 0..255 to a local column, a different column for each index. The index
     * splits into high and low four-bit halves. Each round swaps the halves and xors one with a
     * hash of the other, a step that can always be undone. The result's low four bits are local x
     * and its high four bits local z.
     */
    private static int permuteColumnIndex(int sequence, ChunkPos chunkPos, int epoch) {
        int left = (sequence >>> 4) & 15;
        int right = sequence & 15;
        long key = mix64(
            PlanetRestorationData.getRuntimeWorldSeed()
                ^ chunkPos.toLong()
                ^ ((long) epoch * 0x9E3779B97F4A7C15L)
        );

        // Four-round balanced Feistel network over two four-bit halves, making
        // the mapping a bijection over the 256 local columns. Different chunks
        // and epochs use different salted schedules.
        for (int round = 0; round < 4; round++) {
            int function = feistelRoundFunction(right, key, round);
            int newLeft = right;
            int newRight = (left ^ function) & 15;
            left = newLeft;
            right = newRight;
        }

        return (left << 4) | right;
    }

    /**
     * Round function: mixes the half, the round number and the salted key, keeping only the low
     * four bits.
     */
    private static int feistelRoundFunction(int half, long key, int round) {
        long value = key
            ^ ((long) half * 0xBF58476D1CE4E5B9L)
            ^ ((long) round * 0x94D049BB133111EBL);
        return (int) (mix64(value) & 0xFL);
    }

    /**
     * Three xor-shift steps and two multiplications by odd constants; each step is invertible, so
     * distinct inputs always give distinct outputs.
     */
    private static long mix64(long value) {
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        value ^= value >>> 31;
        return value;
    }

    /**
     * Value noise in [0, 1): hashes the four corners of the 160-block grid cell holding the column
     * and blends them with smoothstep weights. For example, block x 240 gives gridX 1.5, corner x0
     * 1 and localX 0.5, whose weight is 0.5, the exact midpoint. Negative coordinates floor
     * correctly: x -80 gives x0 -1 with localX 0.5.
     */
    private static double restorationRegionValue(long seed, int blockX, int blockZ) {
        double gridX = blockX / (double) RESTORATION_REGION_SCALE;
        double gridZ = blockZ / (double) RESTORATION_REGION_SCALE;
        int x0 = (int) Math.floor(gridX);
        int z0 = (int) Math.floor(gridZ);
        int x1 = x0 + 1;
        int z1 = z0 + 1;
        double localX = gridX - x0;
        double localZ = gridZ - z0;
        double smoothX = smoothStep(localX);
        double smoothZ = smoothStep(localZ);
        double value00 = restorationHashValue(seed, x0, z0);
        double value10 = restorationHashValue(seed, x1, z0);
        double value01 = restorationHashValue(seed, x0, z1);
        double value11 = restorationHashValue(seed, x1, z1);
        double top = lerp(smoothX, value00, value10);
        double bottom = lerp(smoothX, value01, value11);
        return lerp(smoothZ, top, bottom);
    }

    /**
     * Hashes a grid corner together with the seed; the top 53 bits of the mixed value, scaled by
     * 2^-53, give a double in [0, 1).
     */
    private static double restorationHashValue(long seed, int gridX, int gridZ) {
        long hash = seed;
        hash ^= (long) gridX * 0x9E3779B97F4A7C15L;
        hash ^= (long) gridZ * 0xC2B2AE3D27D4EB4FL;
        hash ^= hash >>> 30;
        hash *= 0xBF58476D1CE4E5B9L;
        hash ^= hash >>> 27;
        hash *= 0x94D049BB133111EBL;
        hash ^= hash >>> 31;
        return (hash >>> 11) * 0x1.0p-53D;
    }

    /**
     * 3t² - 2t³ is 0 at 0 and 1 at 1, with zero slope at both ends, so blended values change
     * smoothly across cell edges.
     */
    private static double smoothStep(double value) {
        return value * value * (3.0D - 2.0D * value);
    }

    private static double lerp(double amount, double first, double second) {
        return first + amount * (second - first);
    }

    /**
     * True when terrain work is pending and some chunk in LOADED_CHUNKS meets all of these: it
     * still needs catch-up, is not the active background chunk, is past its cooldown and is loaded
     * right now.
     */
    public static boolean hasLoadedPriorityWork(ServerLevel level) {
        PlanetRestorationChunkData data = PlanetRestorationChunkData.get(level);
        if (data.getPendingChunkCount() <= 0) {
            return false;
        }
        long gameTime = level.getGameTime();
        for (long chunkKey : LOADED_CHUNKS) {
            if (isActiveBackgroundChunk(chunkKey)) {
                continue;
            }
            ChunkPos chunkPos = new ChunkPos(chunkKey);
            if (!data.needsCatchUp(chunkPos)) {
                continue;
            }
            Long recentUntil = BACKGROUND_RECENT_UNTIL.get(chunkKey);
            if (recentUntil != null && gameTime < recentUntil) {
                continue;
            }
            if (level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Releases the active background job, if any: a terrain chunk still needing catch-up is
     * requeued and the region ticket removed. No cooldown is recorded.
     */
    public static void stop(ServerLevel level) {
        BackgroundLoadJob job = backgroundLoadJob;
        if (job != null) {
            PlanetRestorationChunkData data = PlanetRestorationChunkData.get(level);
            if (job.workKind() == BackgroundWorkKind.TERRAIN && data.needsCatchUp(job.chunkPos())) {
                data.requeue(job.chunkPos());
            }
            level.getChunkSource().removeRegionTicket(
                BACKGROUND_RESTORATION_TICKET,
                job.chunkPos(),
                0,
                job.chunkPos(),
                false
            );
            backgroundLoadJob = null;
        }
    }

    /**
     * Resets every static map, the job slot and the player index. Chunks then restart the column
     * pass of their current epoch or hydrology state.
     */
    public static void clearRuntimeState() {
        CHUNK_WORK_CURSORS.clear();
        PLAYER_SEARCH_CURSORS.clear();
        VIEW_OFFSETS.clear();
        LOADED_CHUNKS.clear();
        BACKGROUND_RECENT_UNTIL.clear();
        backgroundLoadJob = null;
        nextPlayerIndex = 0;
    }
}

/*
 * Keeps the planet's restoration progress as one saved-data record, stored in the overworld and
 * shared by every level that calls get, with each chunk keyed by its ChunkPos long key. The key
 * set of appliedEpochs defines the known chunks, and parallel maps hold each chunk's target epoch,
 * provenance, generation epoch, ore epoch, hydrology state and shoreline mask. Stale chunks
 * (applied below target) wait in an ordered pending queue whose membership is tracked by
 * pendingSet. Workers poll or claim a chunk, then call advanceOneEpoch or markCaughtUp. Each of
 * those calls retries the planet-wide barrier, which completes the active epoch once every chunk
 * has reached it and the atmosphere requirement holds, then moves the active epoch up by one and
 * retargets all chunks. save and load flatten the maps into index-aligned arrays.
 */
package com.solnonex.planetaryterraforming.restoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved-data state for planetary restoration progress.
 *
 * The model is epoch-cohort based:
 * - Every known chunk has an AppliedEpoch watermark.
 * - A chunk is stale when AppliedEpoch < TargetEpoch.
 * - ActivePlanetEpoch is gated by planet-wide stamp completion and atmosphere requirements.
 */
public class PlanetRestorationChunkData extends SavedData {

    /**
     * Storage key in the overworld's data storage; get always resolves the overworld, so every
     * dimension sees this same instance.
     */
    private static final String DATA_NAME = "planetaryterraforming_chunk_restoration";
    /**
     * A chunk counts toward hydrology catch-up only once its applied epoch reaches this value; see
     * needsHydrologyCatchUpKey.
     */
    private static final int HYDROLOGY_CATCH_UP_EPOCH = 7;
    /**
     * Keeps the low four bits of a shoreline mask, e.g. 0x1F & 0xF = 0xF; it is applied on load,
     * registration, read and save.
     */
    private static final int SHORELINE_BOUNDARY_MASK = 0xF;

    /**
     * Pairs create, used when no saved data exists, with load, used to deserialize an existing
     * tag; null is passed for the data-fix type.
     */
    private static final Factory<PlanetRestorationChunkData> FACTORY = new Factory<>(
        PlanetRestorationChunkData::create,
        PlanetRestorationChunkData::load,
        null
    );

    /**
     * Persisted by ordinal in save, so reordering or inserting constants changes what existing
     * saved values decode to.
     */
    public enum HydrologyState {
        DRY_CORE,
        BUFFER_DRY,
        RESTORED,
        SEAM_PENDING,
        SHORELINE_BUFFER;

        /**
         * A saved ordinal outside the enum range, such as -1 or 5, decodes to DRY_CORE instead of
         * throwing.
         */
        private static HydrologyState fromSavedOrdinal(int ordinal) {
            HydrologyState[] values = values();
            if (ordinal >= 0 && ordinal < values.length) {
                return values[ordinal];
            }
            return DRY_CORE;
        }
    }

    /**
     * Persisted by ordinal; LEGACY and DEAD permit substrate rewrites and RECOVERING and HEALTHY
     * do not, which decides which chunks ensurePhysicalProcessorRevision requeues.
     */
    public enum GenerationProvenance {
        LEGACY(true),
        DEAD(true),
        RECOVERING(false),
        HEALTHY(false);

        private final boolean allowsSubstrateRewrite;

        GenerationProvenance(boolean allowsSubstrateRewrite) {
            this.allowsSubstrateRewrite = allowsSubstrateRewrite;
        }

        public boolean allowsSubstrateRewrite() {
            return this.allowsSubstrateRewrite;
        }

        /**
         * An unknown ordinal decodes to LEGACY, which permits substrate rewrites.
         */
        private static GenerationProvenance fromSavedOrdinal(int ordinal) {
            GenerationProvenance[] values = values();
            if (ordinal >= 0 && ordinal < values.length) {
                return values[ordinal];
            }
            return LEGACY;
        }
    }

    // Chunk key (long) -> applied epoch
    private final Map<Long, Integer> appliedEpochs = new HashMap<>();
    // Chunk key (long) -> target epoch
    private final Map<Long, Integer> targetEpochs = new HashMap<>();
    // Chunk key (long) -> physical generation provenance used for substrate rewrite safety.
    private final Map<Long, GenerationProvenance> generationProvenance = new HashMap<>();
    // Chunk key (long) -> active restoration epoch reached by generate-time core stamping.
    private final Map<Long, Integer> generationEpochs = new HashMap<>();
    // Chunk key (long) -> highest ore-catch-up epoch already applied.
    private final Map<Long, Integer> oreEpochs = new HashMap<>();
    // Chunk key (long) -> current hydrology state; defaults to DRY_CORE.
    private final Map<Long, HydrologyState> hydrologyStates = new HashMap<>();
    // Chunk key (long) -> 4-bit shoreline boundary edge mask, kept only for SHORELINE_BUFFER chunks.
    private final Map<Long, Integer> shorelineBoundaryMasks = new HashMap<>();

    // Ordered queue of stale chunks; pendingSet tracks membership.
    private final LinkedHashSet<Long> pendingQueue = new LinkedHashSet<>();
    /**
     * pendingSet decides membership; pendingQueue can keep keys after removeFromPendingSetOnly,
     * and pollNextPendingChunk and getPendingSnapshot skip any that are no longer stale.
     */
    private final Set<Long> pendingSet = new HashSet<>();
    // Chunk keys the generation sanitizer still owed a pass when the server stopped.
    private long[] sanitizerPending = new long[0];

    /**
     * Highest epoch ever passed to observePlanetEpoch; it only rises there, and it caps
     * unlockedPlanetEpoch.
     */
    private int lastObservedPlanetEpoch = 0;
    /**
     * Atmosphere points from the latest observePlanetEpoch call, reused when markCaughtUp or
     * advanceOneEpoch retry the barrier; save does not write it, so after a load it is 0 until the
     * next observation.
     */
    private long lastObservedAtmospherePoints = 0L;
    /**
     * Highest physical processor revision already applied; only a larger requested revision
     * triggers the requeue pass.
     */
    private int physicalProcessorRevision = 0;

    // Planet-wide restoration cursor state.
    private int unlockedPlanetEpoch = 0; // operational availability cap
    /**
     * Outside the debug helpers it is set during load migration or raised by exactly one in
     * tryAdvanceEpochBarrier.
     */
    private int activePlanetEpoch = 0; // planet-wide target epoch currently being restored
    private int completedPlanetEpoch = 0; // fully completed epoch watermark

    /**
     * Empty state with every epoch at 0 and no known chunks.
     */
    private static PlanetRestorationChunkData create() {
        return new PlanetRestorationChunkData();
    }

    private static PlanetRestorationChunkData load(CompoundTag tag, HolderLookup.Provider registries) {
        PlanetRestorationChunkData data = create();

        // getInt yields 0 for a missing key, and negative stored values are clamped to 0.
        data.lastObservedPlanetEpoch = Math.max(0, tag.getInt("LastObservedPlanetEpoch"));
        data.physicalProcessorRevision = Math.max(0, tag.getInt("PhysicalProcessorRevision"));
        data.unlockedPlanetEpoch = Math.max(0, tag.getInt("UnlockedPlanetEpoch"));
        data.activePlanetEpoch = Math.max(0, tag.getInt("ActivePlanetEpoch"));
        data.completedPlanetEpoch = Math.max(0, tag.getInt("CompletedPlanetEpoch"));
        // A missing tag yields an empty array, meaning nothing is owed to the sanitizer.
        data.sanitizerPending = tag.getLongArray("SanitizerPending");

        long[] knownChunks = tag.getLongArray("KnownChunks");
        int[] knownApplied = tag.getIntArray("AppliedEpochs");
        int[] knownTargets = tag.getIntArray("TargetEpochs");
        int[] knownProvenance = tag.getIntArray("GenerationProvenance");
        int[] knownGenerationEpochs = tag.getIntArray("GenerationEpochs");
        int[] knownOreEpochs = tag.getIntArray("OreEpochs");
        int[] knownHydrologyStates = tag.getIntArray("HydrologyStates");
        int[] knownShorelineBoundaryMasks = tag.getIntArray("ShorelineBoundaryMasks");
        // Only indices present in all three core arrays are restored; e.g. 10 keys but 8 targets
        // restores 8 chunks, while shorter optional arrays fall back per index below.
        int count = Math.min(knownChunks.length, Math.min(knownApplied.length, knownTargets.length));

        for (int i = 0; i < count; i++) {
            long chunkKey = knownChunks[i];
            int applied = Math.max(0, knownApplied[i]);
            // The target is raised to at least the applied epoch, so applied 3 with target 1 loads
            // as target 3 and the chunk is not stale.
            int target = Math.max(applied, knownTargets[i]);

            data.appliedEpochs.put(chunkKey, applied);
            data.targetEpochs.put(chunkKey, target);
            GenerationProvenance provenance = i < knownProvenance.length
                ? GenerationProvenance.fromSavedOrdinal(knownProvenance[i])
                : GenerationProvenance.LEGACY;
            int generationEpoch = i < knownGenerationEpochs.length ? Math.max(0, knownGenerationEpochs[i]) : 0;
            data.generationProvenance.put(chunkKey, provenance);
            data.generationEpochs.put(chunkKey, generationEpoch);
            // Without saved ore epochs the legacy rule derives one from the generation epoch:
            // generation 4 gives 7 and generation 3 gives 0.
            int oreEpoch = i < knownOreEpochs.length
                ? normalizeOreEpoch(knownOreEpochs[i])
                : legacyOreEpochForGenerationEpoch(generationEpoch);
            data.oreEpochs.put(chunkKey, oreEpoch);
            HydrologyState hydrologyState = i < knownHydrologyStates.length
                ? HydrologyState.fromSavedOrdinal(knownHydrologyStates[i])
                : HydrologyState.DRY_CORE;
            data.hydrologyStates.put(chunkKey, hydrologyState);
            // As in registerChunk, a mask is kept only for SHORELINE_BUFFER chunks with a nonzero
            // masked value.
            int shorelineBoundaryMask = i < knownShorelineBoundaryMasks.length
                ? knownShorelineBoundaryMasks[i] & SHORELINE_BOUNDARY_MASK
                : 0;
            if (hydrologyState == HydrologyState.SHORELINE_BUFFER && shorelineBoundaryMask != 0) {
                data.shorelineBoundaryMasks.put(chunkKey, shorelineBoundaryMask);
            }
        }

        // Rebuild priority queue from persisted hint, then add a scan-based backstop for stale chunks.
        long[] queueSnapshot = tag.getLongArray("PendingQueue");
        // The saved order is restored first, skipping unknown, non-stale and duplicate keys;
        // pendingSet.add returns false for a duplicate.
        for (long chunkKey : queueSnapshot) {
            if (data.isKnownKey(chunkKey) && data.isStaleKey(chunkKey) && data.pendingSet.add(chunkKey)) {
                data.pendingQueue.addLast(chunkKey);
            }
        }

        // Any stale chunk that is missing from the saved queue is appended afterwards in HashMap
        // iteration order.
        for (long chunkKey : data.appliedEpochs.keySet()) {
            if (data.isStaleKey(chunkKey) && data.pendingSet.add(chunkKey)) {
                data.pendingQueue.addLast(chunkKey);
            }
        }

        if (data.unlockedPlanetEpoch == 0 && data.lastObservedPlanetEpoch > 0) {
            // Pre-unlock migration behavior: expose currently observed epoch once.
            data.unlockedPlanetEpoch = data.lastObservedPlanetEpoch;
        }
        // Runs only for data with known chunks, a positive unlock and no active cursor yet.
        if (!data.appliedEpochs.isEmpty() && data.activePlanetEpoch == 0 && data.unlockedPlanetEpoch > 0) {
            int minimumApplied = Integer.MAX_VALUE;
            for (int applied : data.appliedEpochs.values()) {
                minimumApplied = Math.min(minimumApplied, applied);
            }
            if (minimumApplied == Integer.MAX_VALUE) {
                minimumApplied = 0;
            }

            // Migration safety: complete only epochs reached by every known chunk, and start the
            // next gap instead of advancing ActivePlanetEpoch past partially restored cohorts.
            data.completedPlanetEpoch = Math.min(data.unlockedPlanetEpoch, minimumApplied);
            // Example: unlocked 5 and minimum applied 3 give completed 3 and active 4, while
            // minimum applied 6 gives completed 5 and active 5.
            data.activePlanetEpoch = data.completedPlanetEpoch < data.unlockedPlanetEpoch
                ? data.completedPlanetEpoch + 1
                : data.completedPlanetEpoch;
            // This clears the queue built above and rebuilds it, resetting each target to
            // max(applied, active), which can lower a target that was above active.
            data.rebuildTargetsForActiveEpoch();
        }

        return data;
    }

    /**
     * The level argument only supplies the server; the record always comes from the overworld and
     * is created empty if it is absent.
     */
    public static PlanetRestorationChunkData get(ServerLevel level) {
        ServerLevel overworld = level.getServer().overworld();
        return overworld.getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    // ===== Registration / epoch state =====

    /**
     * Registers a chunk. Newly generated chunks start at their generation epoch (capped at the
     * current epoch) and are queued first if still stale. Previously known chunks keep their
     * existing applied watermark and only raise their target.
     */
    public void registerChunk(ChunkPos chunkPos, int currentPlanetEpoch, boolean newlyGenerated, GenerationProvenance provenance, int generationEpoch, HydrologyState hydrologyState, int shorelineBoundaryMask) {
        int currentEpoch = Math.max(0, currentPlanetEpoch);
        long chunkKey = chunkPos.toLong();
        // A null provenance defaults by origin: RECOVERING for a newly generated chunk and LEGACY
        // otherwise.
        GenerationProvenance safeProvenance = provenance != null
            ? provenance
            : (newlyGenerated ? GenerationProvenance.RECOVERING : GenerationProvenance.LEGACY);
        int safeGenerationEpoch = Math.max(0, generationEpoch);
        HydrologyState safeHydrologyState = hydrologyState != null ? hydrologyState : HydrologyState.DRY_CORE;
        // Bits above the low four are discarded before any mask is stored.
        int safeShorelineBoundaryMask = shorelineBoundaryMask & SHORELINE_BOUNDARY_MASK;

        if (!isKnownKey(chunkKey)) {
            // A newly generated chunk starts at its generation epoch capped by the current epoch;
            // e.g. current 5 and generation 3 give applied 3 and target 5, so it is stale and
            // queued at the front. A chunk that was not newly generated starts at 0.
            int initialApplied = newlyGenerated ? Math.min(currentEpoch, safeGenerationEpoch) : 0;
            this.appliedEpochs.put(chunkKey, initialApplied);
            this.targetEpochs.put(chunkKey, currentEpoch);
            // A chunk that was not newly generated is recorded as LEGACY, generation 0, ore 0 and
            // DRY_CORE, whatever arguments were passed.
            this.generationProvenance.put(chunkKey, newlyGenerated ? safeProvenance : GenerationProvenance.LEGACY);
            this.generationEpochs.put(chunkKey, newlyGenerated ? safeGenerationEpoch : 0);
            // Newly generated chunks start their ore epoch from the epoch they were generated at.
            this.oreEpochs.put(chunkKey, newlyGenerated ? oreEpochForGenerationEpoch(safeGenerationEpoch) : 0);
            this.hydrologyStates.put(chunkKey, newlyGenerated ? safeHydrologyState : HydrologyState.DRY_CORE);
            if (newlyGenerated && safeHydrologyState == HydrologyState.SHORELINE_BUFFER && safeShorelineBoundaryMask != 0) {
                this.shorelineBoundaryMasks.put(chunkKey, safeShorelineBoundaryMask);
            }
            if (initialApplied < currentEpoch) {
                queueFirst(chunkKey);
            }
            setDirty();
            return;
        }

        // For a known chunk the target is only ever raised here, never lowered.
        int oldTarget = getTargetEpochKey(chunkKey);
        if (currentEpoch > oldTarget) {
            this.targetEpochs.put(chunkKey, currentEpoch);
            setDirty();
        }

        // Re-registering as newly generated with a non-LEGACY provenance replaces the generation
        // metadata and hydrology state. The ore epoch keeps the larger value, the applied epoch is
        // untouched, and the mask is cleared unless the new state is SHORELINE_BUFFER with a
        // nonzero mask.
        if (newlyGenerated && safeProvenance != GenerationProvenance.LEGACY) {
            this.generationProvenance.put(chunkKey, safeProvenance);
            this.generationEpochs.put(chunkKey, safeGenerationEpoch);
            this.oreEpochs.put(chunkKey, Math.max(
                this.oreEpochs.getOrDefault(chunkKey, 0),
                oreEpochForGenerationEpoch(safeGenerationEpoch)
            ));
            this.hydrologyStates.put(chunkKey, safeHydrologyState);
            if (safeHydrologyState == HydrologyState.SHORELINE_BUFFER && safeShorelineBoundaryMask != 0) {
                this.shorelineBoundaryMasks.put(chunkKey, safeShorelineBoundaryMask);
            } else {
                this.shorelineBoundaryMasks.remove(chunkKey);
            }
            setDirty();
        }

        // queueFirst moves a stale chunk to the front even when it is already queued, so
        // registration gives it priority.
        if (isStaleKey(chunkKey)) {
            queueFirst(chunkKey);
        }
    }

    /**
     * Passes mask 0, so no shoreline mask is stored for this registration.
     */
    public void registerChunk(ChunkPos chunkPos, int currentPlanetEpoch, boolean newlyGenerated, GenerationProvenance provenance, int generationEpoch, HydrologyState hydrologyState) {
        registerChunk(chunkPos, currentPlanetEpoch, newlyGenerated, provenance, generationEpoch, hydrologyState, 0);
    }

    /**
     * Convenience overload that derives provenance and generation epoch from whether the chunk is newly generated.
     */
    public void registerChunk(ChunkPos chunkPos, int currentPlanetEpoch, boolean newlyGenerated) {
        // A new chunk uses the current epoch as its generation epoch, so it starts caught up and
        // is not queued; the callee clamps a negative epoch to 0.
        registerChunk(
            chunkPos,
            currentPlanetEpoch,
            newlyGenerated,
            newlyGenerated ? GenerationProvenance.RECOVERING : GenerationProvenance.LEGACY,
            newlyGenerated ? currentPlanetEpoch : 0,
            HydrologyState.DRY_CORE
        );
    }

    /**
     * Records the latest observed epoch and atmosphere points, then tries to advance the epoch barrier.
     */
    public void observePlanetEpoch(int currentPlanetEpoch, long atmospherePoints) {
        // The epoch is clamped at 0 before comparison, while the atmosphere points are stored
        // clamped at 0.
        int qualifiedEpoch = Math.max(0, currentPlanetEpoch);
        this.lastObservedAtmospherePoints = Math.max(0L, atmospherePoints);
        boolean changed = false;
        if (qualifiedEpoch > this.lastObservedPlanetEpoch) {
            this.lastObservedPlanetEpoch = qualifiedEpoch;
            changed = true;
        }

        // The unlock leads active by at most one and never exceeds 7; e.g. active 3 with observed
        // 6 unlocks 4, and observed 2 unlocks 2.
        int maximumOperationalUnlock = Math.min(
            7,
            Math.max(0, this.activePlanetEpoch + 1)
        );
        int cappedUnlockedEpoch = Math.min(this.lastObservedPlanetEpoch, maximumOperationalUnlock);
        if (this.unlockedPlanetEpoch != cappedUnlockedEpoch) {
            this.unlockedPlanetEpoch = cappedUnlockedEpoch;
            changed = true;
        }

        if (changed) {
            setDirty();
        }

        // The barrier is retried on every observation, even when no field changed.
        tryAdvanceEpochBarrier(atmospherePoints);
    }

    /**
     * Advances active epoch when all known chunks reached active epoch and
     * planet-wide atmosphere reaches the minimum threshold required for that epoch.
     */
    private void tryAdvanceEpochBarrier(long atmospherePoints) {
        // Every known chunk must have reached the active epoch; an empty map passes.
        if (!allKnownChunksAtLeast(this.activePlanetEpoch)) {
            return;
        }

        // The atmosphere threshold for the active epoch is decided by
        // PlanetRestorationData.meetsAtmosphereRequirementForEpoch.
        if (!PlanetRestorationData.meetsAtmosphereRequirementForEpoch(this.activePlanetEpoch, atmospherePoints)) {
            return;
        }

        // Completion is recorded even when active cannot advance; e.g. active and unlocked both 4
        // record completed 4 and stop.
        this.completedPlanetEpoch = Math.max(this.completedPlanetEpoch, this.activePlanetEpoch);
        if (this.activePlanetEpoch >= this.unlockedPlanetEpoch) {
            setDirty();
            return;
        }

        // Only one epoch per call; the next epoch needs every chunk to reach it again, and the
        // rebuild retargets and requeues all chunks below it.
        this.activePlanetEpoch++;
        rebuildTargetsForActiveEpoch();
        setDirty();
    }

    /**
     * Returns true for an empty map.
     */
    private boolean allKnownChunksAtLeast(int epoch) {
        for (int applied : this.appliedEpochs.values()) {
            if (applied < epoch) {
                return false;
            }
        }
        return true;
    }

    /**
     * The queue is rebuilt in HashMap iteration order, discarding earlier ordering, including
     * front positions from queueFirst.
     */
    private void rebuildTargetsForActiveEpoch() {
        this.pendingQueue.clear();
        this.pendingSet.clear();

        for (long chunkKey : this.appliedEpochs.keySet()) {
            int applied = getAppliedEpochKey(chunkKey);
            // A target above active drops to max(applied, active), so only the active epoch is
            // worked toward.
            int target = Math.max(applied, this.activePlanetEpoch);
            this.targetEpochs.put(chunkKey, target);
            if (applied < this.activePlanetEpoch) {
                queueLast(chunkKey);
            }
        }
    }

    public int getUnlockedPlanetEpoch() {
        return this.unlockedPlanetEpoch;
    }

    public int getActivePlanetEpoch() {
        return this.activePlanetEpoch;
    }

    public int getCompletedPlanetEpoch() {
        return this.completedPlanetEpoch;
    }

    /**
     * Counts known chunks whose applied epoch has reached the given value, e.g. epoch 0 counts all
     * of them.
     */
    public int getChunksAtOrAboveEpochCount(int epoch) {
        int count = 0;
        for (int applied : this.appliedEpochs.values()) {
            if (applied >= epoch) {
                count++;
            }
        }
        return count;
    }

    // ===== Queue operations =====

    public ChunkPos pollNextPendingChunk() {
        // Entries are popped until a stale one is found, and the returned chunk leaves both queue
        // and set; requeue or advanceOneEpoch puts it back if it is still behind. Returns null
        // when nothing stale remains.
        while (!this.pendingQueue.isEmpty()) {
            long key = this.pendingQueue.removeFirst();
            this.pendingSet.remove(key);
            if (isStaleKey(key)) {
                // Marked dirty because the persisted queue has changed.
                setDirty();
                return new ChunkPos(key);
            }
            // Not stale anymore (likely caught up) -> drop silently.
        }
        return null;
    }

    /**
     * Only a stale chunk is added, at the back; one already in pendingSet keeps its place.
     */
    public void requeue(ChunkPos chunkPos) {
        long key = chunkPos.toLong();
        if (isStaleKey(key)) {
            queueLast(key);
        }
    }

    /**
     * Claims a queued chunk, removing it from pendingSet and pendingQueue so future
     * pollNextPendingChunk calls skip it. Returns whether the chunk is still stale.
     */
    public boolean claimPendingChunk(ChunkPos chunkPos) {
        // Returns false for a chunk that is not pending, even if it is stale.
        long key = chunkPos.toLong();
        if (!this.pendingSet.remove(key)) {
            return false;
        }
        this.pendingQueue.remove(key); // best-effort cleanup; may be absent
        setDirty();
        return isStaleKey(key);
    }

    /**
     * Iterates pendingSet, so the result is in hash order rather than queue priority.
     */
    public List<ChunkPos> getAllPendingSnapshot() {
        List<ChunkPos> out = new ArrayList<>(this.pendingSet.size());
        for (long key : this.pendingSet) {
            if (!isStaleKey(key)) {
                continue;
            }
            out.add(new ChunkPos(key));
        }
        return out;
    }

    /**
     * Raises the chunk's applied epoch straight to its target epoch.
     */
    public void markCaughtUp(ChunkPos chunkPos) {
        long key = chunkPos.toLong();
        if (!isKnownKey(key)) {
            return;
        }
        int target = getTargetEpochKey(key);
        int applied = getAppliedEpochKey(key);
        // A chunk that is not stale is a no-op, so the barrier is not retried.
        if (target <= applied) {
            return;
        }

        this.appliedEpochs.put(key, target);
        // Any queue entry is left in place for pollNextPendingChunk to drop.
        removeFromPendingSetOnly(key);
        setDirty();
        // Uses the atmosphere points stored by the last observation.
        tryAdvanceEpochBarrier(this.lastObservedAtmospherePoints);
    }

    public void advanceOneEpoch(ChunkPos chunkPos) {
        long key = chunkPos.toLong();
        if (!isKnownKey(key)) {
            return;
        }

        // Example: applied 2 and target 5 become applied 3 and the chunk is queued at the back;
        // applied 4 and target 5 become 5 and the chunk leaves pendingSet.
        int applied = getAppliedEpochKey(key);
        int target = getTargetEpochKey(key);
        if (applied >= target) {
            return;
        }

        this.appliedEpochs.put(key, applied + 1);
        if (applied + 1 < target) {
            queueLast(key);
        } else {
            removeFromPendingSetOnly(key);
        }
        setDirty();
        tryAdvanceEpochBarrier(this.lastObservedAtmospherePoints);
    }

    public boolean isKnown(ChunkPos chunkPos) {
        return isKnownKey(chunkPos.toLong());
    }

    public boolean needsCatchUp(ChunkPos chunkPos) {
        return isStaleKey(chunkPos.toLong());
    }

    public int getAppliedEpoch(ChunkPos chunkPos) {
        return getAppliedEpochKey(chunkPos.toLong());
    }

    public int getTargetEpoch(ChunkPos chunkPos) {
        return getTargetEpochKey(chunkPos.toLong());
    }

    /**
     * Known chunks are exactly the keys of appliedEpochs.
     */
    public int getKnownChunkCount() {
        return this.appliedEpochs.size();
    }

    public int getPendingChunkCount() {
        return this.pendingSet.size();
    }

    /** Keeps the sanitizer's queued chunks with the world until the next start takes them back. */
    public void setSanitizerPending(long[] chunkKeys) {
        // Replaces whatever was pending before; save writes it under SanitizerPending.
        this.sanitizerPending = chunkKeys;
        this.setDirty();
    }

    /**
     * One-shot hand-off: the stored array is returned and replaced by an empty one, so a second
     * call returns nothing.
     */
    public long[] takeSanitizerPending() {
        long[] chunkKeys = this.sanitizerPending;
        this.sanitizerPending = new long[0];
        this.setDirty();
        return chunkKeys;
    }

    public int getLastObservedPlanetEpoch() {
        return this.lastObservedPlanetEpoch;
    }

    // ===== Ore catch-up epoch state =====

    public static int oreEpochForGenerationEpoch(int planetEpoch) {
        if (planetEpoch >= 7) {
            return 7;
        }
        if (planetEpoch >= 6) {
            return 6;
        }
        if (planetEpoch >= 5) {
            return 5;
        }
        return 0;
    }

    /**
     * Applies the same stepping to stored or requested ore values, so only 0, 5, 6 and 7 ever
     * reach oreEpochs.
     */
    private static int normalizeOreEpoch(int oreEpoch) {
        if (oreEpoch >= 7) {
            return 7;
        }
        if (oreEpoch >= 6) {
            return 6;
        }
        if (oreEpoch >= 5) {
            return 5;
        }
        return 0;
    }

    /**
     * Example: generation 3 gives 0, leaving every ore wave pending for that chunk.
     */
    private static int legacyOreEpochForGenerationEpoch(int generationEpoch) {
        // Saved data without ore epochs: chunks generated at epoch 4 or later count as fully ore-stamped.
        return generationEpoch >= 4 ? 7 : 0;
    }

    /**
     * An unknown chunk reports 0.
     */
    public int getOreEpoch(ChunkPos chunkPos) {
        return this.oreEpochs.getOrDefault(chunkPos.toLong(), 0);
    }

    /**
     * Below epoch 5 no ore catch-up is due; e.g. active 6 with chunk ore 5 returns true.
     */
    public boolean needsOreCatchUp(ChunkPos chunkPos, int activePlanetEpoch) {
        int targetOreEpoch = oreEpochForGenerationEpoch(activePlanetEpoch);
        return targetOreEpoch > 0 && getOreEpoch(chunkPos) < targetOreEpoch;
    }

    /**
     * Only known chunks are counted, and a missing ore entry counts as 0.
     */
    public int getOrePendingChunkCount(int activePlanetEpoch) {
        int targetOreEpoch = oreEpochForGenerationEpoch(activePlanetEpoch);
        if (targetOreEpoch <= 0) {
            return 0;
        }

        int count = 0;
        for (long key : this.appliedEpochs.keySet()) {
            if (this.oreEpochs.getOrDefault(key, 0) < targetOreEpoch) {
                count++;
            }
        }
        return count;
    }

    /**
     * Waves run lowest first: while any chunk is below 5 the answer is 5, even when active permits
     * 7. If every chunk is at 6, the answer is 7, and 0 means nothing is pending or active is
     * below 5.
     */
    public int getActiveOreWaveEpoch(int activePlanetEpoch) {
        int allowed = oreEpochForGenerationEpoch(activePlanetEpoch);
        if (allowed < 5) {
            return 0;
        }

        if (hasAnyChunkBelowOreEpoch(5)) {
            return 5;
        }
        if (allowed >= 6 && hasAnyChunkBelowOreEpoch(6)) {
            return 6;
        }
        if (allowed >= 7 && hasAnyChunkBelowOreEpoch(7)) {
            return 7;
        }
        return 0;
    }

    private boolean hasAnyChunkBelowOreEpoch(int oreEpoch) {
        for (long key : this.appliedEpochs.keySet()) {
            if (this.oreEpochs.getOrDefault(key, 0) < oreEpoch) {
                return true;
            }
        }
        return false;
    }

    /**
     * The wave is stepped first; e.g. 4 steps to 0 and yields an empty list, and 8 steps to 7.
     */
    public List<ChunkPos> getOrePendingSnapshotForWave(int oreWaveEpoch) {
        int normalizedWave = normalizeOreEpoch(oreWaveEpoch);
        List<ChunkPos> out = new ArrayList<>();
        if (normalizedWave <= 0) {
            return out;
        }

        for (long key : this.appliedEpochs.keySet()) {
            if (this.oreEpochs.getOrDefault(key, 0) < normalizedWave) {
                out.add(new ChunkPos(key));
            }
        }
        return out;
    }

    /**
     * Only raises the ore epoch after stepping; e.g. marking 4 on a chunk at 0 steps to 0 and
     * changes nothing.
     */
    public void markOreEpoch(ChunkPos chunkPos, int oreEpoch) {
        long key = chunkPos.toLong();
        if (!isKnownKey(key)) {
            return;
        }

        int normalized = normalizeOreEpoch(oreEpoch);
        int old = this.oreEpochs.getOrDefault(key, 0);
        if (normalized <= old) {
            return;
        }

        this.oreEpochs.put(key, normalized);
        setDirty();
    }

    // ===== Debug / testing helpers =====

    /**
     * Debug helper: moves the planet cursor and every known chunk to epoch 7 and resets
     * hydrology to DRY_CORE. Ore state is left untouched. Returns the number of chunks reset.
     */
    public int debugPrepareHydrologyTest() {
        // The queue is cleared outright because every chunk ends at applied and target 7; ore
        // epochs are not raised, so ore waves may still report pending chunks.
        this.unlockedPlanetEpoch = 7;
        this.activePlanetEpoch = 7;
        this.completedPlanetEpoch = 7;
        this.lastObservedPlanetEpoch = Math.max(this.lastObservedPlanetEpoch, 7);
        this.pendingQueue.clear();
        this.pendingSet.clear();

        int resetHydrologyChunks = 0;
        for (long key : this.appliedEpochs.keySet()) {
            this.appliedEpochs.put(key, 7);
            this.targetEpochs.put(key, 7);
            this.hydrologyStates.put(key, HydrologyState.DRY_CORE);
            this.shorelineBoundaryMasks.remove(key);
            resetHydrologyChunks++;
        }

        setDirty();
        return resetHydrologyChunks;
    }

    /**
     * Debug helper: jumps a known chunk to epoch 7 with DRY_CORE hydrology, unless it was
     * generated HEALTHY at epoch 7. Queue cleanup is lazy.
     */
    public void debugFastForwardLoadedChunkToFinal(ChunkPos chunkPos) {
        // Does not touch the planet cursor or retry the barrier.
        long key = chunkPos.toLong();
        if (!isKnownKey(key)) {
            return;
        }

        GenerationProvenance provenance = this.generationProvenance.getOrDefault(key, GenerationProvenance.LEGACY);
        int generationEpoch = this.generationEpochs.getOrDefault(key, 0);
        if (provenance == GenerationProvenance.HEALTHY && generationEpoch >= 7) {
            return;
        }

        this.appliedEpochs.put(key, 7);
        this.targetEpochs.put(key, 7);
        this.hydrologyStates.put(key, HydrologyState.DRY_CORE);
        this.shorelineBoundaryMasks.remove(key);
        removeFromPendingSetOnly(key);
        setDirty();
    }

    public GenerationProvenance getGenerationProvenance(ChunkPos chunkPos) {
        return this.generationProvenance.getOrDefault(chunkPos.toLong(), GenerationProvenance.LEGACY);
    }

    /**
     * Active restoration epoch represented by the chunk's generation-time core stamp.
     */
    public int getGenerationEpoch(ChunkPos chunkPos) {
        return this.generationEpochs.getOrDefault(chunkPos.toLong(), 0);
    }

    /**
     * Because a missing provenance counts as LEGACY, an unknown chunk reports true.
     */
    public boolean allowsSubstrateRewrite(ChunkPos chunkPos) {
        return getGenerationProvenance(chunkPos).allowsSubstrateRewrite();
    }

    private boolean allowsSubstrateRewriteKey(long chunkKey) {
        return this.generationProvenance.getOrDefault(chunkKey, GenerationProvenance.LEGACY).allowsSubstrateRewrite();
    }

    /**
     * An unknown chunk, or one without an entry, reports DRY_CORE.
     */
    public HydrologyState getHydrologyState(ChunkPos chunkPos) {
        return this.hydrologyStates.getOrDefault(chunkPos.toLong(), HydrologyState.DRY_CORE);
    }

    public boolean isHydrologyRestored(ChunkPos chunkPos) {
        return getHydrologyState(chunkPos) == HydrologyState.RESTORED;
    }

    /**
     * True only for a known chunk with applied epoch at least 7 whose state is not RESTORED.
     */
    public boolean needsHydrologyCatchUp(ChunkPos chunkPos) {
        return needsHydrologyCatchUpKey(chunkPos.toLong());
    }

    public int getHydrologyPendingChunkCount() {
        int count = 0;
        for (long key : this.appliedEpochs.keySet()) {
            if (needsHydrologyCatchUpKey(key)) {
                count++;
            }
        }
        return count;
    }

    public List<ChunkPos> getHydrologyPendingSnapshot() {
        List<ChunkPos> pending = new ArrayList<>();
        for (long key : this.appliedEpochs.keySet()) {
            if (!needsHydrologyCatchUpKey(key)) {
                continue;
            }
            pending.add(new ChunkPos(key));
        }
        return pending;
    }

    public int getHydrologyRestoredChunkCount() {
        int count = 0;
        for (long key : this.appliedEpochs.keySet()) {
            if (this.hydrologyStates.getOrDefault(key, HydrologyState.DRY_CORE) == HydrologyState.RESTORED) {
                count++;
            }
        }
        return count;
    }

    /**
     * An empty map returns false instead of a vacuous true.
     */
    public boolean areAllKnownChunksHydrologyRestored() {
        if (this.appliedEpochs.isEmpty()) {
            return false;
        }
        return getHydrologyRestoredChunkCount() >= this.appliedEpochs.size();
    }

    /**
     * Returns a new set, and chunks without a hydrology entry are included as DRY_CORE.
     */
    public Set<Long> getDryCoreChunkKeysSnapshot() {
        Set<Long> dryCore = new HashSet<>();
        for (long key : this.appliedEpochs.keySet()) {
            if (this.hydrologyStates.getOrDefault(key, HydrologyState.DRY_CORE) == HydrologyState.DRY_CORE) {
                dryCore.add(key);
            }
        }
        return dryCore;
    }

    /**
     * Returns 0 when no mask is stored, which includes every chunk not in SHORELINE_BUFFER.
     */
    public int getShorelineBoundaryMask(ChunkPos chunkPos) {
        return this.shorelineBoundaryMasks.getOrDefault(chunkPos.toLong(), 0) & SHORELINE_BOUNDARY_MASK;
    }

    /**
     * Keys of known chunks whose hydrology state is DRY_CORE, BUFFER_DRY or SEAM_PENDING.
     */
    public Set<Long> getHydrologyBoundaryUnsafeChunkKeysSnapshot() {
        // RESTORED and SHORELINE_BUFFER chunks are the only states left out.
        Set<Long> dangerous = new HashSet<>();
        for (long key : this.appliedEpochs.keySet()) {
            HydrologyState state = this.hydrologyStates.getOrDefault(key, HydrologyState.DRY_CORE);
            if (state == HydrologyState.DRY_CORE
                || state == HydrologyState.BUFFER_DRY
                || state == HydrologyState.SEAM_PENDING) {
                dangerous.add(key);
            }
        }
        return dangerous;
    }

    public void setHydrologyState(ChunkPos chunkPos, HydrologyState state) {
        long key = chunkPos.toLong();
        if (!isKnownKey(key)) {
            return;
        }

        // null is treated as DRY_CORE, and an unchanged state returns without marking dirty.
        HydrologyState safeState = state != null ? state : HydrologyState.DRY_CORE;
        HydrologyState previous = this.hydrologyStates.getOrDefault(key, HydrologyState.DRY_CORE);
        if (previous == safeState) {
            return;
        }

        this.hydrologyStates.put(key, safeState);
        // Leaving SHORELINE_BUFFER drops the mask; entering it stores none, since a mask is only
        // set through registerChunk.
        if (safeState != HydrologyState.SHORELINE_BUFFER) {
            this.shorelineBoundaryMasks.remove(key);
        }
        setDirty();
    }

    // ===== Physical processor revision catch-up =====

    /**
     * Raises the stored physical processor revision. On a new revision, every chunk whose
     * provenance allows substrate rewrites is retargeted to at least the current epoch, its
     * applied epoch is dropped below the current epoch, and it is requeued.
     */
    public void ensurePhysicalProcessorRevision(int currentPlanetEpoch, int requestedRevision) {
        // A revision equal to or below the stored one is ignored.
        int revision = Math.max(0, requestedRevision);
        if (revision <= this.physicalProcessorRevision) {
            return;
        }

        // The revision is stored even when the current epoch is 0, so that revision never triggers
        // a pass later.
        this.physicalProcessorRevision = revision;
        int currentEpoch = Math.max(0, currentPlanetEpoch);
        if (currentEpoch > 0) {
            for (long key : this.appliedEpochs.keySet()) {
                if (!allowsSubstrateRewriteKey(key)) {
                    continue;
                }
                int target = Math.max(getTargetEpochKey(key), currentEpoch);
                this.targetEpochs.put(key, target);
                int applied = getAppliedEpochKey(key);
                // The applied epoch is pushed below the current epoch so the chunk becomes stale;
                // e.g. current 5 with applied and target 5 becomes applied 4 and target 5 and is
                // queued, while applied 3 with target 6 is kept.
                if (applied >= currentEpoch) {
                    this.appliedEpochs.put(key, currentEpoch - 1);
                }
                if (isStaleKey(key)) {
                    queueLast(key);
                }
            }
        }
        // The barrier is not retried here; requeued chunks below the active epoch hold it until
        // they catch up.
        setDirty();
    }

    // ===== Debug / telemetry helpers =====

    /**
     * Returns a snapshot of stale chunks in queue order (up to maximumEntries),
     * without mutating queue state.
     */
    public List<ChunkPos> getPendingSnapshot(int maximumEntries) {
        // A limit of 0 or less returns an empty list, and leftover non-stale queue entries are
        // skipped without counting toward the limit.
        int limit = Math.max(0, maximumEntries);
        List<ChunkPos> out = new ArrayList<>(Math.min(limit, this.pendingQueue.size()));
        if (limit <= 0) {
            return out;
        }
        for (long key : this.pendingQueue) {
            if (out.size() >= limit) {
                break;
            }
            if (!isStaleKey(key)) {
                continue;
            }
            out.add(new ChunkPos(key));
        }
        return out;
    }

    // ===== Internals =====

    private void queueFirst(long chunkKey) {
        // A key already in the set is removed and re-added at the front; a new key is added to the
        // set first.
        if (!isStaleKey(chunkKey)) {
            return;
        }

        if (this.pendingSet.contains(chunkKey)) {
            this.pendingQueue.remove(chunkKey);
        } else {
            this.pendingSet.add(chunkKey);
        }
        this.pendingQueue.addFirst(chunkKey);
        setDirty();
    }

    /**
     * A key already in pendingSet keeps its position; a key that was lazily left in the queue is
     * moved to the end by LinkedHashSet.addLast.
     */
    private void queueLast(long chunkKey) {
        if (!isStaleKey(chunkKey)) {
            return;
        }

        if (this.pendingSet.add(chunkKey)) {
            this.pendingQueue.addLast(chunkKey);
            setDirty();
        }
    }

    private void removeFromPendingSetOnly(long chunkKey) {
        // Queue entry may not exist; cleanup is lazy and handled by pollNextPendingChunk().
        this.pendingSet.remove(chunkKey);
    }

    /**
     * appliedEpochs decides whether a key is known; the other maps are keyed the same way.
     */
    private boolean isKnownKey(long chunkKey) {
        return this.appliedEpochs.containsKey(chunkKey);
    }

    private boolean isStaleKey(long chunkKey) {
        if (!isKnownKey(chunkKey)) {
            return false;
        }
        // Stale means applied below target, e.g. applied 3 and target 4.
        return getAppliedEpochKey(chunkKey) < getTargetEpochKey(chunkKey);
    }

    private boolean needsHydrologyCatchUpKey(long chunkKey) {
        if (!isKnownKey(chunkKey)) {
            return false;
        }
        if (getAppliedEpochKey(chunkKey) < HYDROLOGY_CATCH_UP_EPOCH) {
            return false;
        }

        HydrologyState state = this.hydrologyStates.getOrDefault(chunkKey, HydrologyState.DRY_CORE);
        return state != HydrologyState.RESTORED;
    }

    private int getAppliedEpochKey(long chunkKey) {
        return this.appliedEpochs.getOrDefault(chunkKey, 0);
    }

    private int getTargetEpochKey(long chunkKey) {
        // A missing target falls back to the applied epoch, so such a chunk is never stale.
        return this.targetEpochs.getOrDefault(chunkKey, getAppliedEpochKey(chunkKey));
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // lastObservedAtmospherePoints is not among the written fields.
        tag.putInt("LastObservedPlanetEpoch", this.lastObservedPlanetEpoch);
        tag.putInt("PhysicalProcessorRevision", this.physicalProcessorRevision);
        tag.putInt("UnlockedPlanetEpoch", this.unlockedPlanetEpoch);
        tag.putInt("ActivePlanetEpoch", this.activePlanetEpoch);
        tag.putInt("CompletedPlanetEpoch", this.completedPlanetEpoch);

        int known = this.appliedEpochs.size();
        long[] knownChunks = new long[known];
        int[] knownApplied = new int[known];
        int[] knownTargets = new int[known];
        int[] knownProvenance = new int[known];
        int[] knownGenerationEpochs = new int[known];
        int[] knownOreEpochs = new int[known];
        int[] knownHydrologyStates = new int[known];
        int[] knownShorelineBoundaryMasks = new int[known];
        int i = 0;
        // A single pass over appliedEpochs fills every array, so index i describes the same chunk
        // in each one, which load relies on; missing side entries are written as their defaults.
        for (Map.Entry<Long, Integer> e : this.appliedEpochs.entrySet()) {
            long chunkKey = e.getKey();
            knownChunks[i] = chunkKey;
            knownApplied[i] = e.getValue();
            knownTargets[i] = getTargetEpochKey(chunkKey);
            knownProvenance[i] = this.generationProvenance
                .getOrDefault(chunkKey, GenerationProvenance.LEGACY)
                .ordinal();
            knownGenerationEpochs[i] = this.generationEpochs.getOrDefault(chunkKey, 0);
            knownOreEpochs[i] = this.oreEpochs.getOrDefault(chunkKey, 0);
            knownHydrologyStates[i] = this.hydrologyStates
                .getOrDefault(chunkKey, HydrologyState.DRY_CORE)
                .ordinal();
            knownShorelineBoundaryMasks[i] = this.shorelineBoundaryMasks.getOrDefault(chunkKey, 0)
                & SHORELINE_BOUNDARY_MASK;
            i++;
        }

        tag.putLongArray("KnownChunks", knownChunks);
        tag.putIntArray("AppliedEpochs", knownApplied);
        tag.putIntArray("TargetEpochs", knownTargets);
        tag.putIntArray("GenerationProvenance", knownProvenance);
        tag.putIntArray("GenerationEpochs", knownGenerationEpochs);
        tag.putIntArray("OreEpochs", knownOreEpochs);
        tag.putIntArray("HydrologyStates", knownHydrologyStates);
        tag.putIntArray("ShorelineBoundaryMasks", knownShorelineBoundaryMasks);

        // The queue is saved in order, including non-stale leftovers, which load filters out.
        long[] queue = new long[this.pendingQueue.size()];
        i = 0;
        for (long key : this.pendingQueue) {
            queue[i++] = key;
        }
        tag.putLongArray("PendingQueue", queue);
        // Written exactly as held; load reads it back under the same name.
        tag.putLongArray("SanitizerPending", sanitizerPending);

        return tag;
    }
}

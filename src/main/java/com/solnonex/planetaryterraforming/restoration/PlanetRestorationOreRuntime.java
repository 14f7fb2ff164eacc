/*
 * Restores ore veins into the stone and deepslate of dead-planet chunks in three tiers: ore epochs
 * 5, 6 and 7. tick is polled per level. It picks the pending chunk nearest any funded anchor from
 * a cached ranking and spends a work credit. It then runs the pass at once on a loaded chunk, or
 * requests an async full-chunk load under a region ticket and finishes it on a later tick. Two
 * statics are shared across calls: one background job slot and one selection cache.
 * applyTerraformerAheadPass runs the tiers in ascending order without spending credit, and each
 * pass marks the chunk's ore epoch when it finishes.
 */
package com.solnonex.planetaryterraforming.restoration;

import com.solnonex.planetaryterraforming.PTConfig;
import com.solnonex.planetaryterraforming.worldgen.DeadPlanetChunkGenerator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.neoforge.common.Tags;

/**
 * Serialized ore-epoch opportunistic pass.
 *
 * Funded restoration anchors provide the work credit that enables this background pass.
 */
public final class PlanetRestorationOreRuntime {
    /** Poll cadence for considering loaded chunks. */
    private static final long PROCESS_INTERVAL_TICKS = 10L;

    /** Background-load cadence. This avoids flooding chunk requests when ore targets are far away. */
    private static final long BACKGROUND_INTERVAL_TICKS = 20L;

    /** Time limit before giving up on a background ore-load future and releasing the region ticket. */
    private static final long BACKGROUND_LOAD_TIMEOUT_TICKS = 200L;

    /** Selection cache refresh cadence. Candidate ordering is cheap, but this prevents constant full-list sorting. */
    private static final long SELECTION_CACHE_REFRESH_TICKS = 200L;

    /** Half-size of the cube of natural geology required around a selected ore origin. */
    private static final int SAFETY_RADIUS = 2;

    /**
     * Tickets are ordered by packed chunk key. The 400 is the ticket lifespan, while
     * finishBackgroundLoad removes the ticket explicitly and the load itself is abandoned after
     * 200 ticks.
     */
    private static final TicketType<ChunkPos> ORE_RESTORATION_TICKET = TicketType.create(
            "planetaryterraforming_ore_restoration",
            Comparator.comparingLong(ChunkPos::toLong),
            400
    );

    /**
     * One ore family. The ore variant is picked by host block, attempts is the number of vein
     * origins tried per chunk, veinSize is the number of random-walk steps, and minY/maxY is an
     * inclusive band later clamped to build height. Salt separates each family's seed, and
     * mountainOnly gates origins on the healthy target biome.
     */
    private record OreSpec(
            BlockState stoneOre,
            BlockState deepslateOre,
            int attempts,
            int veinSize,
            int minY,
            int maxY,
            long salt,
            boolean mountainOnly
    ) {
    }

    /**
     * oreEpoch is captured when the load is requested, so the pass applied later is the wave
     * chosen then, even if the active wave changes meanwhile.
     */
    private record BackgroundOreJob(
            ServerLevel level,
            ChunkPos chunkPos,
            int oreEpoch,
            long startedGameTime,
            CompletableFuture<ChunkResult<ChunkAccess>> future
    ) {
    }

    /**
     * Single slot shared by every level. While it holds a job, tick starts no new background load
     * in any level, and tickBackgroundJob advances the job only from its own level.
     */
    private static BackgroundOreJob backgroundJob = null;

    /**
     * tie is a hashed chunk key, so equal distances break deterministically but not in spatial
     * order.
     */
    private record RankedOreCandidate(ChunkPos chunkPos, double priorityDistance, long tie) {
    }

    /**
     * Ranked snapshot of the wave's pending chunks. It is reused while level, wave, known-chunk
     * count and funded anchor set stay the same and it is younger than
     * SELECTION_CACHE_REFRESH_TICKS.
     */
    private static final class OreSelectionCache {
        private final ServerLevel level;
        private final int oreWaveEpoch;
        private final int knownChunkCount;
        private final long builtGameTime;
        private final List<Long> fundedAnchorKeys;
        private final List<RankedOreCandidate> rankedCandidates;
        /**
         * Entries before this index were found at or above the wave's ore epoch and are not
         * rechecked until the cache is rebuilt, so repeated scans skip the finished prefix.
         */
        private int firstPossiblyPendingIndex;

        private OreSelectionCache(
                ServerLevel level,
                int oreWaveEpoch,
                int knownChunkCount,
                long builtGameTime,
                List<Long> fundedAnchorKeys,
                List<RankedOreCandidate> rankedCandidates
        ) {
            this.level = level;
            this.oreWaveEpoch = oreWaveEpoch;
            this.knownChunkCount = knownChunkCount;
            this.builtGameTime = builtGameTime;
            this.fundedAnchorKeys = fundedAnchorKeys;
            this.rankedCandidates = rankedCandidates;
            this.firstPossiblyPendingIndex = 0;
        }
    }

    /**
     * Dropped whenever no funded anchors exist, so a stale ranking is never reused after funding
     * returns.
     */
    private static OreSelectionCache selectionCache = null;

    /**
     * Tier tables indexed by ore epoch in runOreEpochPass. The salt values only keep each family's
     * random stream distinct.
     */
    private static final OreSpec[] EPOCH_5_ORES = new OreSpec[]{
            new OreSpec(Blocks.COAL_ORE.defaultBlockState(), Blocks.DEEPSLATE_COAL_ORE.defaultBlockState(), 14, 10, 0, 192, 357231689530086597L, false),
            new OreSpec(Blocks.IRON_ORE.defaultBlockState(), Blocks.DEEPSLATE_IRON_ORE.defaultBlockState(), 12, 8, -48, 128, 357231691143902437L, false),
            new OreSpec(Blocks.COPPER_ORE.defaultBlockState(), Blocks.DEEPSLATE_COPPER_ORE.defaultBlockState(), 10, 10, -16, 112, 22326980595634256L, false)
    };

    private static final OreSpec[] EPOCH_6_ORES = new OreSpec[]{
            new OreSpec(Blocks.GOLD_ORE.defaultBlockState(), Blocks.DEEPSLATE_GOLD_ORE.defaultBlockState(), 5, 7, -64, 32, 357231690603873349L, false),
            new OreSpec(Blocks.REDSTONE_ORE.defaultBlockState(), Blocks.DEEPSLATE_REDSTONE_ORE.defaultBlockState(), 9, 7, -64, 16, 22326980846634067L, false),
            new OreSpec(Blocks.LAPIS_ORE.defaultBlockState(), Blocks.DEEPSLATE_LAPIS_ORE.defaultBlockState(), 4, 6, -32, 64, 22326980745711689L, false)
    };

    private static final OreSpec[] EPOCH_7_ORES = new OreSpec[]{
            new OreSpec(Blocks.DIAMOND_ORE.defaultBlockState(), Blocks.DEEPSLATE_DIAMOND_ORE.defaultBlockState(), 5, 5, -64, 16, 22326980612014413L, false),
            new OreSpec(Blocks.EMERALD_ORE.defaultBlockState(), Blocks.DEEPSLATE_EMERALD_ORE.defaultBlockState(), 7, 3, -16, 256, 22326980629054802L, true)
    };

    private PlanetRestorationOreRuntime() {
    }

    /**
     * A config value read before the config is loaded throws IllegalStateException; that case
     * counts as disabled.
     */
    private static boolean isNaturalOreRestorationEnabled() {
        try {
            return PTConfig.ENABLE_NATURAL_ORE_RESTORATION.get();
        } catch (IllegalStateException ignored) {
            return false;
        }
    }

    /**
     * Runs one bounded ore-pass attempt.
     *
     * Loaded chunks can be processed directly. Unloaded chunks are handled behind a single temporary
     * ore-restoration region ticket using an asynchronous full-chunk future, so the server thread never blocks on
     * getChunk().
     */
    public static void tick(ServerLevel level) {
        // The enabled check and the generator check both come before any saved data is touched, so
        // other dimensions and disabled configs cost nothing.
        if (!isNaturalOreRestorationEnabled()) {
            return;
        }

        if (!(level.getChunkSource().getGenerator() instanceof DeadPlanetChunkGenerator)) {
            return;
        }

        PlanetRestorationChunkData data = PlanetRestorationChunkData.get(level);
        // The background job is advanced before the funding check, so an in-flight load still
        // completes or releases its ticket after funding stops.
        tickBackgroundJob(level, data);

        if (!PlanetRestorationWaveRuntime.hasFundedWork(level)) {
            return;
        }
        int activePlanetEpoch = data.getActivePlanetEpoch();
        int oreWaveEpoch = data.getActiveOreWaveEpoch(activePlanetEpoch);
        if (oreWaveEpoch <= 0) {
            return;
        }

        // Selection runs only on ticks divisible by 10, e.g. game time 1230 runs and 1235 returns.
        if (level.getGameTime() % PROCESS_INTERVAL_TICKS != 0) {
            return;
        }

        ChunkPos candidate = findNearestEligibleChunk(level, data, oreWaveEpoch);
        if (candidate == null) {
            return;
        }

        // getChunkNow only returns chunks already fully loaded and never triggers a load.
        LevelChunk loaded = level.getChunkSource().getChunkNow(candidate.x, candidate.z);
        if (loaded != null) {
            // Credit is spent before the pass; without credit the chunk stays pending for a later
            // poll.
            if (!PlanetRestorationWaveRuntime.tryConsumeWorkCredit(level, candidate)) {
                return;
            }
            runOreEpochPass(level, loaded, data, oreWaveEpoch);
            return;
        }

        // At most one background load exists at a time, whatever its level.
        if (backgroundJob != null) {
            return;
        }

        // Because 20 is a multiple of 10, a load can start only on every second poll.
        if (level.getGameTime() % BACKGROUND_INTERVAL_TICKS != 0) {
            return;
        }
        beginBackgroundLoad(level, candidate, oreWaveEpoch);
    }

    /**
     * Runs every ore epoch pass that the given Terraformer physical epoch allows on the chunk.
     *
     * The chunk's ore epoch is re-checked before each pass, so epochs already applied are skipped.
     */
    public static int applyTerraformerAheadPass(
            ServerLevel level,
            LevelChunk chunk,
            int terraformerPhysicalEpoch
    ) {
        // Passes here spend no work credit and ignore funded anchors and applied epoch; only the
        // ore epoch already recorded limits them.
        if (!isNaturalOreRestorationEnabled()) {
            return 0;
        }

        if (!(level.getChunkSource().getGenerator() instanceof DeadPlanetChunkGenerator)) {
            return 0;
        }

        // A target below 5 means no ore tier is unlocked yet.
        int targetOreEpoch = PlanetRestorationChunkData.oreEpochForGenerationEpoch(terraformerPhysicalEpoch);
        if (targetOreEpoch < 5) {
            return 0;
        }

        PlanetRestorationChunkData data = PlanetRestorationChunkData.get(level);
        int currentOreEpoch = data.getOreEpoch(chunk.getPos());
        int changes = 0;

        // Each later check rereads the stored epoch, because runOreEpochPass marks it. For
        // example, target 6 with current 4 runs 5 then 6, while current 5 runs only 6.
        if (currentOreEpoch < 5 && targetOreEpoch >= 5) {
            changes += runOreEpochPass(level, chunk, data, 5);
        }
        if (data.getOreEpoch(chunk.getPos()) < 6 && targetOreEpoch >= 6) {
            changes += runOreEpochPass(level, chunk, data, 6);
        }
        if (data.getOreEpoch(chunk.getPos()) < 7 && targetOreEpoch >= 7) {
            changes += runOreEpochPass(level, chunk, data, 7);
        }

        return changes;
    }

    private static ChunkPos findNearestEligibleChunk(
            ServerLevel level,
            PlanetRestorationChunkData data,
            int oreWaveEpoch
    ) {
        List<PlanetRestorationWaveRuntime.AnchorSnapshot> fundedAnchors =
                PlanetRestorationWaveRuntime.getFundedAnchors(level);
        // The cache is cleared too, so the next funded tick rebuilds it.
        if (fundedAnchors.isEmpty()) {
            selectionCache = null;
            return null;
        }

        // Keys are sorted so that a different order of the same anchors does not invalidate the
        // cache.
        List<Long> fundedAnchorKeys = sortedFundedAnchorKeys(fundedAnchors);

        long gameTime = level.getGameTime();
        int knownChunkCount = data.getKnownChunkCount();
        OreSelectionCache cache = selectionCache;
        if (!isSelectionCacheValid(cache, level, oreWaveEpoch, knownChunkCount, gameTime, fundedAnchorKeys)) {
            cache = buildSelectionCache(level, data, oreWaveEpoch, knownChunkCount, gameTime, fundedAnchors, fundedAnchorKeys);
            selectionCache = cache;
        }

        if (cache.rankedCandidates.isEmpty()) {
            return null;
        }

        // This advances past candidates already at or above the wave, shrinking the list scanned
        // below on every call.
        while (cache.firstPossiblyPendingIndex < cache.rankedCandidates.size()) {
            ChunkPos candidate = cache.rankedCandidates.get(cache.firstPossiblyPendingIndex).chunkPos();
            if (data.getOreEpoch(candidate) < oreWaveEpoch) {
                break;
            }
            cache.firstPossiblyPendingIndex++;
        }

        // The first usable entry is the nearest one. Chunks whose applied (terrain) epoch has not
        // reached the wave are skipped but stay in the list for later calls, and so does the chunk
        // currently being background-loaded.
        for (int i = cache.firstPossiblyPendingIndex; i < cache.rankedCandidates.size(); i++) {
            ChunkPos candidate = cache.rankedCandidates.get(i).chunkPos();
            if (data.getOreEpoch(candidate) >= oreWaveEpoch) {
                continue;
            }
            if (data.getAppliedEpoch(candidate) < oreWaveEpoch) {
                continue;
            }
            if (backgroundJob != null && backgroundJob.chunkPos().equals(candidate)) {
                continue;
            }
            return candidate;
        }

        return null;
    }

    private static boolean isSelectionCacheValid(
            OreSelectionCache cache,
            ServerLevel level,
            int oreWaveEpoch,
            int knownChunkCount,
            long gameTime,
            List<Long> fundedAnchorKeys
    ) {
        if (cache == null) {
            return false;
        }
        if (cache.level != level) {
            return false;
        }
        if (cache.oreWaveEpoch != oreWaveEpoch) {
            return false;
        }
        // A change in the known-chunk count can mean new pending chunks, which forces a rebuild.
        if (cache.knownChunkCount != knownChunkCount) {
            return false;
        }
        if (!cache.fundedAnchorKeys.equals(fundedAnchorKeys)) {
            return false;
        }

        long age = gameTime - cache.builtGameTime;
        // A negative age, for example after game time jumps back, also rebuilds. A cache built at
        // 1000 is reused through 1199 and rebuilt at 1200.
        return age >= 0L && age < SELECTION_CACHE_REFRESH_TICKS;
    }

    private static OreSelectionCache buildSelectionCache(
            ServerLevel level,
            PlanetRestorationChunkData data,
            int oreWaveEpoch,
            int knownChunkCount,
            long gameTime,
            List<PlanetRestorationWaveRuntime.AnchorSnapshot> fundedAnchors,
            List<Long> fundedAnchorKeys
    ) {
        // The pending list is a snapshot; chunks becoming pending later appear only after the next
        // rebuild.
        List<ChunkPos> pending = data.getOrePendingSnapshotForWave(oreWaveEpoch);
        List<RankedOreCandidate> ranked = new ArrayList<>(pending.size());

        for (ChunkPos candidate : pending) {
            double distance = getPriorityDistanceFromAnchors(fundedAnchors, candidate);
            // Non-finite distances are left out of the ranking.
            if (!Double.isFinite(distance)) {
                continue;
            }

            // The wave number is shifted into the top byte before hashing, so tie order differs
            // between waves.
            long tie = mix64(candidate.toLong() ^ ((long) oreWaveEpoch << 56));
            ranked.add(new RankedOreCandidate(candidate, distance, tie));
        }

        ranked.sort((left, right) -> {
            int distanceOrder = Double.compare(left.priorityDistance(), right.priorityDistance());
            if (distanceOrder != 0) {
                return distanceOrder;
            }
            // Unsigned comparison orders the full 64-bit hash range consistently.
            return Long.compareUnsigned(left.tie(), right.tie());
        });

        return new OreSelectionCache(
                level,
                oreWaveEpoch,
                knownChunkCount,
                gameTime,
                List.copyOf(fundedAnchorKeys),
                List.copyOf(ranked)
        );
    }

    private static List<Long> sortedFundedAnchorKeys(List<PlanetRestorationWaveRuntime.AnchorSnapshot> fundedAnchors) {
        List<Long> keys = new ArrayList<>(fundedAnchors.size());
        for (PlanetRestorationWaveRuntime.AnchorSnapshot anchor : fundedAnchors) {
            keys.add(anchor.position().asLong());
        }
        keys.sort(Long::compare);
        return keys;
    }

    private static double getPriorityDistanceFromAnchors(
            List<PlanetRestorationWaveRuntime.AnchorSnapshot> fundedAnchors,
            ChunkPos chunkPos
    ) {
        // Distance is horizontal only, from the chunk centre to the nearest anchor. For chunk
        // (2,-1) the centre is (40,-8), and an anchor at x=0,z=0 gives hypot(40,8) ≈ 40.8.
        double chunkCenterX = chunkPos.getMinBlockX() + 8.0D;
        double chunkCenterZ = chunkPos.getMinBlockZ() + 8.0D;
        double best = Double.POSITIVE_INFINITY;
        for (PlanetRestorationWaveRuntime.AnchorSnapshot anchor : fundedAnchors) {
            double dx = chunkCenterX - (double) anchor.position().getX();
            double dz = chunkCenterZ - (double) anchor.position().getZ();
            best = Math.min(best, Math.hypot(dx, dz));
        }
        return best;
    }

    private static void beginBackgroundLoad(ServerLevel level, ChunkPos chunkPos, int oreEpoch) {
        // Radius 0 keyed by the chunk itself. removeRegionTicket must receive the same type,
        // position, radius and key to cancel it.
        level.getChunkSource().addRegionTicket(
                ORE_RESTORATION_TICKET,
                chunkPos,
                0,
                chunkPos,
                false
        );

        try {
            // FULL status with load set to true requests a complete chunk; the future is only
            // polled later, so the server thread never waits on it.
            CompletableFuture<ChunkResult<ChunkAccess>> future = level.getChunkSource().getChunkFuture(
                    chunkPos.x,
                    chunkPos.z,
                    ChunkStatus.FULL,
                    true
            );
            backgroundJob = new BackgroundOreJob(level, chunkPos, oreEpoch, level.getGameTime(), future);
        } catch (RuntimeException exception) {
            level.getChunkSource().removeRegionTicket(
                    ORE_RESTORATION_TICKET,
                    chunkPos,
                    0,
                    chunkPos,
                    false
            );
            backgroundJob = null;
        }
    }

    private static void tickBackgroundJob(ServerLevel level, PlanetRestorationChunkData data) {
        BackgroundOreJob job = backgroundJob;
        // A job started from another level is left alone here.
        if (job == null || job.level() != level) {
            return;
        }

        long elapsed = level.getGameTime() - job.startedGameTime();
        if (!job.future().isDone()) {
            // After 200 ticks the unfinished future is abandoned: the ticket is released and the
            // slot freed, with no pass applied.
            if (elapsed >= BACKGROUND_LOAD_TIMEOUT_TICKS) {
                finishBackgroundLoad(level, job.chunkPos());
            }
            return;
        }

        try {
            // join cannot block because isDone was checked. A failed future throws here and is
            // handled by the catch below.
            ChunkResult<ChunkAccess> result = job.future().join();
            // An unsuccessful result yields null, which fails the LevelChunk test.
            ChunkAccess access = result.orElse(null);
            if (!(access instanceof LevelChunk chunk)) {
                finishBackgroundLoad(level, job.chunkPos());
                return;
            }

            // Eligibility is rechecked because terrain and ore epochs may have changed while the
            // chunk loaded. Credit is spent only once the pass is certain to run.
            if (data.getAppliedEpoch(job.chunkPos()) < job.oreEpoch()) {
                finishBackgroundLoad(level, job.chunkPos());
                return;
            }
            if (data.getOreEpoch(job.chunkPos()) >= job.oreEpoch()) {
                finishBackgroundLoad(level, job.chunkPos());
                return;
            }
            if (!PlanetRestorationWaveRuntime.tryConsumeWorkCredit(level, job.chunkPos())) {
                finishBackgroundLoad(level, job.chunkPos());
                return;
            }

            runOreEpochPass(level, chunk, data, job.oreEpoch());
            // The ticket is released right after the pass; the chunk's own tickets decide whether
            // it stays loaded.
            finishBackgroundLoad(level, job.chunkPos());
        } catch (RuntimeException exception) {
            finishBackgroundLoad(level, job.chunkPos());
        }
    }

    private static void finishBackgroundLoad(ServerLevel level, ChunkPos chunkPos) {
        level.getChunkSource().removeRegionTicket(
                ORE_RESTORATION_TICKET,
                chunkPos,
                0,
                chunkPos,
                false
        );
        backgroundJob = null;
    }

    private static int runOreEpochPass(
            ServerLevel level,
            LevelChunk chunk,
            PlanetRestorationChunkData data,
            int oreEpoch
    ) {
        // Running a pass twice for the same epoch does nothing.
        if (data.getOreEpoch(chunk.getPos()) >= oreEpoch) {
            return 0;
        }

        OreSpec[] oreSpecs = switch (oreEpoch) {
            case 5 -> EPOCH_5_ORES;
            case 6 -> EPOCH_6_ORES;
            case 7 -> EPOCH_7_ORES;
            // Epochs other than 5–7 return 0 without marking the chunk.
            default -> null;
        };
        if (oreSpecs == null) {
            return 0;
        }

        int changes = 0;
        for (OreSpec spec : oreSpecs) {
            changes += placeOreFamily(level, chunk, oreEpoch, spec);
        }

        if (changes > 0) {
            // The chunk is flagged for saving only when blocks actually changed.
            chunk.setUnsaved(true);
        }
        // The epoch is marked even when no ore was placed, so a chunk with no suitable rock is not
        // selected again for this wave.
        data.markOreEpoch(chunk.getPos(), oreEpoch);
        return changes;
    }

    private static int placeOreFamily(
            ServerLevel level,
            LevelChunk chunk,
            int oreEpoch,
            OreSpec spec
    ) {
        ChunkPos chunkPos = chunk.getPos();
        // The seed depends on world seed, chunk, family salt and epoch, so repeating the pass on
        // the same world places veins at the same spots.
        long seed = mix64(level.getSeed() ^ chunkPos.toLong() ^ spec.salt() ^ ((long) oreEpoch << 48));
        RandomSource random = RandomSource.create(seed);
        int minBuildY = chunk.getMinBuildHeight();
        // The top build layer is maxBuildHeight - 1, making both bounds inclusive.
        int maxBuildY = chunk.getMaxBuildHeight() - 1;
        // The spec band is clamped to the world. With build height -64..319, emerald's -16..256 is
        // unchanged; in a world whose build height starts at 0, gold's -64..32 becomes 0..32.
        int minY = Math.max(minBuildY, spec.minY());
        int maxY = Math.min(maxBuildY, spec.maxY());
        if (minY > maxY) {
            return 0;
        }

        int minX = chunkPos.getMinBlockX();
        int minZ = chunkPos.getMinBlockZ();
        int changes = 0;

        for (int attempt = 0; attempt < spec.attempts(); attempt++) {
            // nextInt(12) gives offsets 2..13, so the 5x5x5 safety cube around x and z stays
            // inside the chunk's 0..15 range.
            int x = minX + SAFETY_RADIUS + random.nextInt(16 - 2 * SAFETY_RADIUS);
            int z = minZ + SAFETY_RADIUS + random.nextInt(16 - 2 * SAFETY_RADIUS);
            int y = minY + random.nextInt(maxY - minY + 1);
            BlockPos origin = new BlockPos(x, y, z);

            // Rejected origins skip the vein draws, so later attempts' positions depend on how
            // earlier attempts fared.
            if (spec.mountainOnly() && !isMountainTarget(level, origin)) {
                continue;
            }
            if (!isSafeOreOrigin(level, chunk, origin)) {
                continue;
            }

            changes += growConservativeVein(level, chunk, origin, spec, random);
        }

        return changes;
    }

    private static boolean isMountainTarget(ServerLevel level, BlockPos pos) {
        if (level.getChunkSource().getGenerator() instanceof DeadPlanetChunkGenerator generator) {
            // This tests the generator's healthy target biome at the origin, not the biome
            // currently stored in the world.
            Holder<Biome> target = generator.getHealthyTargetBiome(level, pos.getX(), pos.getY(), pos.getZ());
            return target.is(Tags.Biomes.IS_MOUNTAIN);
        }
        return false;
    }

    private static boolean isSafeOreOrigin(ServerLevel level, LevelChunk chunk, BlockPos origin) {
        // Only stone or deepslate can be the origin block.
        if (!isSameChunk(chunk, origin)) {
            return false;
        }
        BlockState originState = chunk.getBlockState(origin);
        if (!isOreHost(originState)) {
            return false;
        }

        // All 125 blocks of the cube must lie inside the chunk and the build height, and hold no
        // block entity, air or fluid. Every block must also be natural geology, so an origin
        // touching caves or structures is rejected.
        for (int dx = -SAFETY_RADIUS; dx <= SAFETY_RADIUS; dx++) {
            for (int dy = -SAFETY_RADIUS; dy <= SAFETY_RADIUS; dy++) {
                for (int dz = -SAFETY_RADIUS; dz <= SAFETY_RADIUS; dz++) {
                    BlockPos check = origin.offset(dx, dy, dz);
                    if (!isSameChunk(chunk, check)) {
                        return false;
                    }
                    if (check.getY() < chunk.getMinBuildHeight() || check.getY() >= chunk.getMaxBuildHeight()) {
                        return false;
                    }
                    if (level.getBlockEntity(check) != null) {
                        return false;
                    }
                    BlockState state = chunk.getBlockState(check);
                    if (state.isAir() || !state.getFluidState().isEmpty()) {
                        return false;
                    }
                    if (!isNaturalUndergroundGeology(state)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    private static int growConservativeVein(
            ServerLevel level,
            LevelChunk chunk,
            BlockPos origin,
            OreSpec spec,
            RandomSource random
    ) {
        // Random walk from the origin. A step that fails a check places nothing but still moves,
        // so the walk can leave the chunk and come back.
        BlockPos.MutableBlockPos cursor = origin.mutable();
        int changes = 0;

        for (int i = 0; i < spec.veinSize(); i++) {
            // Protected positions are never overwritten. A block already turned to ore fails
            // isOreHost, so a revisited spot is not counted twice.
            if (isSameChunk(chunk, cursor)
                    && cursor.getY() >= chunk.getMinBuildHeight()
                    && cursor.getY() < chunk.getMaxBuildHeight()
                    && !HabitatRestorationProtection.isProtected(level, cursor)
                    && isSafeOreReplacement(chunk, cursor)) {
                BlockState host = chunk.getBlockState(cursor);
                // Deepslate hosts get the deepslate variant; all other hosts (stone) get the stone
                // variant.
                BlockState replacement = host.is(Blocks.DEEPSLATE) ? spec.deepslateOre() : spec.stoneOre();
                // The block is written straight into the chunk rather than through the level.
                chunk.setBlockState(cursor, replacement, false);
                changes++;
            }

            // Each step moves one random face direction, and 35% of steps move a second time, so
            // veins spread loosely instead of forming a straight line.
            Direction direction = Direction.values()[random.nextInt(Direction.values().length)];
            cursor.move(direction);
            if (random.nextFloat() < 0.35F) {
                Direction second = Direction.values()[random.nextInt(Direction.values().length)];
                cursor.move(second);
            }
        }

        return changes;
    }

    private static boolean isSafeOreReplacement(LevelChunk chunk, BlockPos pos) {
        BlockState state = chunk.getBlockState(pos);
        if (!isOreHost(state)) {
            return false;
        }

        // All six face neighbours must be solid natural geology inside the chunk, so new ore is
        // never exposed to air, fluid or other blocks.
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = pos.relative(direction);
            if (!isSameChunk(chunk, neighborPos)) {
                return false;
            }
            if (neighborPos.getY() < chunk.getMinBuildHeight() || neighborPos.getY() >= chunk.getMaxBuildHeight()) {
                return false;
            }
            BlockState neighbor = chunk.getBlockState(neighborPos);
            if (neighbor.isAir() || !neighbor.getFluidState().isEmpty()) {
                return false;
            }
            if (!isNaturalUndergroundGeology(neighbor)) {
                return false;
            }
        }

        return true;
    }

    private static boolean isOreHost(BlockState state) {
        // Only plain stone and deepslate are replaced; granite, tuff and other rocks merely count
        // as safe surroundings.
        return state.is(Blocks.STONE) || state.is(Blocks.DEEPSLATE);
    }

    private static boolean isNaturalUndergroundGeology(BlockState state) {
        // Ores count as geology, so veins may touch existing or freshly placed ore.
        return state.is(Blocks.STONE)
                || state.is(Blocks.DEEPSLATE)
                || state.is(Blocks.TUFF)
                || state.is(Blocks.GRANITE)
                || state.is(Blocks.DIORITE)
                || state.is(Blocks.ANDESITE)
                || isNaturalOre(state);
    }

    private static boolean isNaturalOre(BlockState state) {
        return state.is(Blocks.COAL_ORE)
                || state.is(Blocks.DEEPSLATE_COAL_ORE)
                || state.is(Blocks.IRON_ORE)
                || state.is(Blocks.DEEPSLATE_IRON_ORE)
                || state.is(Blocks.COPPER_ORE)
                || state.is(Blocks.DEEPSLATE_COPPER_ORE)
                || state.is(Blocks.GOLD_ORE)
                || state.is(Blocks.DEEPSLATE_GOLD_ORE)
                || state.is(Blocks.REDSTONE_ORE)
                || state.is(Blocks.DEEPSLATE_REDSTONE_ORE)
                || state.is(Blocks.LAPIS_ORE)
                || state.is(Blocks.DEEPSLATE_LAPIS_ORE)
                || state.is(Blocks.DIAMOND_ORE)
                || state.is(Blocks.DEEPSLATE_DIAMOND_ORE)
                || state.is(Blocks.EMERALD_ORE)
                || state.is(Blocks.DEEPSLATE_EMERALD_ORE)
                || state.is(Blocks.RAW_IRON_BLOCK)
                || state.is(Blocks.RAW_COPPER_BLOCK)
                || state.is(Blocks.RAW_GOLD_BLOCK);
    }

    /**
     * The arithmetic shift floors negative coordinates, e.g. x = -1 gives chunk -1, not 0.
     */
    private static boolean isSameChunk(LevelChunk chunk, BlockPos pos) {
        ChunkPos chunkPos = chunk.getPos();
        return pos.getX() >> 4 == chunkPos.x && pos.getZ() >> 4 == chunkPos.z;
    }

    /**
     * Scrambles all input bits so that neighbouring chunk keys give unrelated seeds and tie
     * values.
     */
    private static long mix64(long value) {
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        value ^= value >>> 33;
        return value;
    }
}

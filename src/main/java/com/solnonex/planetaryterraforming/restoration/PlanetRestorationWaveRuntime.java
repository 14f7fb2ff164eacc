/*
 * Tracks live terraformer machines in the overworld and the work credits each one has funded, in
 * one static map keyed by packed block position. Machines refresh their entry through heartbeat or
 * submitPulse. An entry is dropped by deactivate, or by pruning once heartbeats stop for more than
 * HEARTBEAT_TIMEOUT_TICKS. Restoration workers read this state to see whether any work is funded
 * and which chunks are nearest a machine. They then spend one credit per chunk through
 * tryConsumeWorkCredit, taking it from the closest funded machine. Every public query prunes
 * first, using the given level's game time.
 */
package com.solnonex.planetaryterraforming.restoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class PlanetRestorationWaveRuntime {
    /**
     * For example, a machine last heard at tick 100 is removed once the game time reaches 146,
     * since the check is strictly greater than 45.
     */
    private static final long HEARTBEAT_TIMEOUT_TICKS = 45L;
    private static final int MAX_CREDITS_PER_TERRAFORMER = 96;
    private static final Map<Long, ActiveTerraformer> ACTIVE_TERRAFORMERS = new HashMap<>();

    private PlanetRestorationWaveRuntime() {
    }

    /**
     * Only overworld calls register a machine. Each call moves, resizes and re-times any existing
     * entry, and clamps negative radii to 0.
     */
    public static void heartbeat(ServerLevel level, BlockPos machinePos, int radius) {
        if (level.dimension() != Level.OVERWORLD) {
            return;
        }
        pruneExpired(level);
        long key = machinePos.asLong();
        ActiveTerraformer active = ACTIVE_TERRAFORMERS.computeIfAbsent(key, ignored -> new ActiveTerraformer(machinePos, radius, level.getGameTime()));
        active.position = machinePos.immutable();
        active.radius = Math.max(0, radius);
        active.lastHeartbeat = level.getGameTime();
    }

    /**
     * Credits are clamped at both ends: a negative pulse adds nothing, and 90 + 10 stores 96. The
     * null check covers calls where heartbeat returned early and no entry exists.
     */
    public static void submitPulse(ServerLevel level, BlockPos machinePos, int radius, int workCredits) {
        heartbeat(level, machinePos, radius);
        ActiveTerraformer active = ACTIVE_TERRAFORMERS.get(machinePos.asLong());
        if (active == null) {
            return;
        }
        active.workCredits = Math.min(MAX_CREDITS_PER_TERRAFORMER, active.workCredits + Math.max(0, workCredits));
    }

    public static boolean canAcceptCredits(ServerLevel level, BlockPos machinePos) {
        pruneExpired(level);
        ActiveTerraformer active = ACTIVE_TERRAFORMERS.get(machinePos.asLong());
        // A machine with no entry reports true, because its first pulse will create one.
        return active == null || active.workCredits < MAX_CREDITS_PER_TERRAFORMER;
    }

    public static void deactivate(ServerLevel level, BlockPos machinePos) {
        if (level.dimension() != Level.OVERWORLD) {
            return;
        }
        ACTIVE_TERRAFORMERS.remove(machinePos.asLong());
    }

    public static boolean hasFundedWork(ServerLevel level) {
        pruneExpired(level);
        for (ActiveTerraformer active : ACTIVE_TERRAFORMERS.values()) {
            if (active.workCredits > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Charges the funded machine whose radius edge lies closest to the chunk. Example: a chunk at
     * (2, 0) has its centre at (40, 8); a machine at x=0, z=8 with radius 16 is 40 away, which
     * counts as 24. Ties keep whichever entry the HashMap iterates first. The method returns false
     * without changes when no machine holds credits.
     */
    public static boolean tryConsumeWorkCredit(ServerLevel level, ChunkPos chunkPos) {
        pruneExpired(level);
        ActiveTerraformer best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (ActiveTerraformer active : ACTIVE_TERRAFORMERS.values()) {
            if (active.workCredits <= 0) {
                continue;
            }
            double distance = effectiveDistance(active, chunkPos);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = active;
            }
        }
        if (best == null) {
            return false;
        }
        best.workCredits--;
        return true;
    }

    /**
     * Ranks by raw centre distance, ignoring radius, unlike tryConsumeWorkCredit. It returns
     * positive infinity when nothing is funded.
     */
    public static double getPriorityDistance(ServerLevel level, ChunkPos chunkPos) {
        pruneExpired(level);
        double best = Double.POSITIVE_INFINITY;
        for (ActiveTerraformer active : ACTIVE_TERRAFORMERS.values()) {
            if (active.workCredits <= 0) {
                continue;
            }
            best = Math.min(best, centerDistance(active, chunkPos));
        }
        return best;
    }

    /**
     * Builds a fresh list of immutable snapshots of funded machines only, so callers cannot change
     * the live entries.
     */
    public static List<AnchorSnapshot> getFundedAnchors(ServerLevel level) {
        pruneExpired(level);
        List<AnchorSnapshot> result = new ArrayList<>();
        for (ActiveTerraformer active : ACTIVE_TERRAFORMERS.values()) {
            if (active.workCredits <= 0) {
                continue;
            }
            result.add(new AnchorSnapshot(active.position, active.radius, active.workCredits));
        }
        return result;
    }

    /**
     * Counts every live machine, including those with zero credits.
     */
    public static int getActiveTerraformerCount(ServerLevel level) {
        pruneExpired(level);
        return ACTIVE_TERRAFORMERS.size();
    }

    private static double centerDistance(ActiveTerraformer active, ChunkPos chunkPos) {
        // Adds 8 blocks to reach the middle of the 16-block chunk; the machine's Y is ignored.
        double chunkCenterX = chunkPos.getMinBlockX() + 8.0D;
        double chunkCenterZ = chunkPos.getMinBlockZ() + 8.0D;
        double dx = chunkCenterX - active.position.getX();
        double dz = chunkCenterZ - active.position.getZ();
        return Math.hypot(dx, dz);
    }

    private static double effectiveDistance(ActiveTerraformer active, ChunkPos chunkPos) {
        // Inside the radius the distance floors at 0, so every chunk inside counts as equally
        // near.
        return Math.max(0.0D, centerDistance(active, chunkPos) - active.radius);
    }

    private static void pruneExpired(ServerLevel level) {
        long gameTime = level.getGameTime();
        ACTIVE_TERRAFORMERS.entrySet().removeIf(entry -> gameTime - entry.getValue().lastHeartbeat > HEARTBEAT_TIMEOUT_TICKS);
    }

    /**
     * Drops every tracked machine regardless of dimension or timeout.
     */
    public static void clearRuntimeState() {
        ACTIVE_TERRAFORMERS.clear();
    }

    /**
     * Mutable record for one machine, updated in place by heartbeat and by credit spending.
     */
    private static final class ActiveTerraformer {
        private BlockPos position;
        private int radius;
        private int workCredits;
        private long lastHeartbeat;

        private ActiveTerraformer(BlockPos position, int radius, long gameTime) {
            this.position = position.immutable();
            this.radius = Math.max(0, radius);
            this.workCredits = 0;
            this.lastHeartbeat = gameTime;
        }
    }

    public record AnchorSnapshot(BlockPos position, int radius, int workCredits) {
    }
}

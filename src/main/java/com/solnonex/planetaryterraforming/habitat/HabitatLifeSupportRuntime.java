/*
 * Keeps track of which habitat controllers are loaded on each server level, using heartbeats, and
 * answers spatial queries against them. Controllers report through heartbeat. Every lookup first
 * sweeps out positions whose last heartbeat is more than 40 ticks old. It then resolves the
 * remaining positions to block entities and usually picks the nearest match by squared block
 * distance. Ownership lookups for workshop and network positions are memoized per level. The cache
 * is dropped when a new controller appears, when any stale controller is swept, or when
 * invalidateControllerOwnership is called. State is held only in static per-level maps with weak
 * level keys.
 */
package com.solnonex.planetaryterraforming.habitat;

import com.solnonex.planetaryterraforming.block.HabitatControllerBlock;
import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * In-memory server cache of loaded habitat controllers.
 */
public final class HabitatLifeSupportRuntime {
    /**
     * A controller last seen at tick 100 still counts at tick 140 (age 40) and is stale from tick
     * 141, because every check uses strictly greater than.
     */
    private static final long HEARTBEAT_TIMEOUT_TICKS = 40L;
    /**
     * Per level, maps a packed controller position to the game time of its latest heartbeat; the
     * weak keys let an unloaded level be collected without explicit removal.
     */
    private static final Map<ServerLevel, Map<Long, Long>> HEARTBEATS = new WeakHashMap<>();
    /**
     * When a level's ownership cache reaches this size, adding a new key clears the whole level
     * cache instead of evicting single entries.
     */
    private static final int MAX_OWNERSHIP_CACHE_ENTRIES = 8192;
    /**
     * Per level, maps a packed target position to the controller that owned it or to a negative
     * result; entries are reused until the level cache is dropped.
     */
    private static final Map<ServerLevel, Map<Long, OwnershipCacheEntry>> OWNERSHIP_CACHE =
            new WeakHashMap<>();
    /**
     * Game tick of the last stale sweep per level, so several lookups within one tick sweep only
     * once.
     */
    private static final Map<ServerLevel, Long> LAST_STALE_CLEANUP_TICK = new WeakHashMap<>();

    private HabitatLifeSupportRuntime() {
    }

    /**
     * Marks the controller as alive at the current game time; client levels and removed
     * controllers are ignored, so only the server side ever holds entries.
     */
    public static void heartbeat(Level level, BlockPos pos, HabitatControllerBlockEntity controller) {
        if (!(level instanceof ServerLevel serverLevel) || controller.isRemoved()) {
            return;
        }
        Map<Long, Long> levelHeartbeats = HEARTBEATS.computeIfAbsent(serverLevel, ignored -> new HashMap<>());
        long packedPos = pos.asLong();
        // A null previous value means the controller was absent from the map, either brand new or
        // dropped earlier as stale.
        Long previousHeartbeat = levelHeartbeats.put(packedPos, level.getGameTime());
        // Runtime cleanup clears this cache immediately when an existing heartbeat
        // goes stale, so only cold-to-warm topology changes need invalidation here.
        if (previousHeartbeat == null) {
            invalidateControllerOwnership(serverLevel);
        }
    }

    /**
     * Finds the nearest controller whose pressurized network, module airlock or own airlock
     * contains the player, and reports that part's pressure and seal together with the
     * controller's shared oxygen, energy and climate values.
     */
    public static Environment getEnvironment(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Map<Long, Long> levelHeartbeats = HEARTBEATS.get(level);
        if (levelHeartbeats == null || levelHeartbeats.isEmpty()) {
            return Environment.NONE;
        }
        // The sweep runs before scanning so stale controllers are not considered; if it empties
        // the map, all state for the level is dropped and NONE is returned.
        cleanupStale(level, levelHeartbeats, level.getGameTime());
        if (levelHeartbeats.isEmpty()) {
            clearLevelState(level);
            return Environment.NONE;
        }
        HabitatControllerBlockEntity bestController = null;
        boolean bestInAirlock = false;
        HabitatControllerBlockEntity.ModuleAirlockEnvironment bestModuleAirlock =
                HabitatControllerBlockEntity.ModuleAirlockEnvironment.NONE;
        double bestDistanceSquared = Double.MAX_VALUE;

        for (Long packedPos : levelHeartbeats.keySet()) {
            BlockPos pos = BlockPos.of(packedPos);
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (!(blockEntity instanceof HabitatControllerBlockEntity controller)) {
                continue;
            }
            Direction front = controller.getBlockState().getValue(HabitatControllerBlock.FACING);
            boolean inPressureNetwork = controller.containsPlayerInPressurizedNetwork(player);
            var moduleAirlock = controller.getModuleAirlockEnvironment(player);
            // The controller's own airlock is tested only when neither its network nor a module
            // airlock holds the player, so each controller matches through at most one of the
            // three paths.
            boolean inAirlock = !inPressureNetwork && !moduleAirlock.inside()
                    && HabitatBlueprint.containsAirlockPlayer(pos, front, player);
            if (!inPressureNetwork && !inAirlock && !moduleAirlock.inside()) {
                continue;
            }
            double distanceSquared = player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D,
                    pos.getZ() + 0.5D);
            // Strict less-than keeps the first controller found on a distance tie, in HashMap
            // iteration order.
            if (distanceSquared < bestDistanceSquared) {
                bestDistanceSquared = distanceSquared;
                bestController = controller;
                bestInAirlock = inAirlock;
                bestModuleAirlock = moduleAirlock;
            }
        }

        if (bestController == null) {
            return Environment.NONE;
        }
        // A module airlock is reported first, then the controller airlock, then the main network;
        // oxygen, energy and climate always come from the controller itself.
        if (bestModuleAirlock.inside()) {
            return new Environment(true, bestModuleAirlock.pressurized(), bestModuleAirlock.sealIntact(),
                    bestModuleAirlock.pressurePercent(), bestController.getOxygenBuffer(),
                    bestController.getEnergyStored(), bestController.getClimateControlFraction());
        }
        if (bestInAirlock) {
            return new Environment(true, bestController.isAirlockPressurized(),
                    bestController.isAirlockShellIntact(), bestController.getAirlockPressurePercent(),
                    bestController.getOxygenBuffer(), bestController.getEnergyStored(),
                    bestController.getClimateControlFraction());
        }
        return new Environment(true, bestController.isPressurized(), bestController.isSealIntact(),
                bestController.getPressurePercent(), bestController.getOxygenBuffer(),
                bestController.getEnergyStored(), bestController.getClimateControlFraction());
    }

    /**
     * Calls the consumer for each non-removed controller within the given squared distance of
     * origin, measured between integer block coordinates; a radius of 16 is passed as 256.
     */
    public static void forEachLoadedControllerNear(ServerLevel level, BlockPos origin,
            double maxDistanceSquared, Consumer<HabitatControllerBlockEntity> consumer) {
        Map<Long, Long> levelHeartbeats = HEARTBEATS.get(level);
        if (levelHeartbeats == null || levelHeartbeats.isEmpty()) {
            return;
        }
        cleanupStale(level, levelHeartbeats, level.getGameTime());
        if (levelHeartbeats.isEmpty()) {
            clearLevelState(level);
            return;
        }
        for (Long packedPos : levelHeartbeats.keySet()) {
            BlockPos controllerPos = BlockPos.of(packedPos);
            double dx = controllerPos.getX() - origin.getX();
            double dy = controllerPos.getY() - origin.getY();
            double dz = controllerPos.getZ() - origin.getZ();
            // The limit is inclusive: a controller exactly at the squared limit is still visited.
            if (dx * dx + dy * dy + dz * dz > maxDistanceSquared) {
                continue;
            }
            BlockEntity blockEntity = level.getBlockEntity(controllerPos);
            if (blockEntity instanceof HabitatControllerBlockEntity controller
                    && !controller.isRemoved()) {
                consumer.accept(controller);
            }
        }
    }

    /**
     * Returns the nearest non-removed controller with squared distance at most maxDistance
     * squared, or null when none qualifies.
     */
    public static HabitatControllerBlockEntity findNearestController(ServerLevel level, BlockPos targetPos,
            double maxDistance) {
        Map<Long, Long> levelHeartbeats = HEARTBEATS.get(level);
        if (levelHeartbeats == null || levelHeartbeats.isEmpty()) {
            return null;
        }
        long gameTime = level.getGameTime();
        cleanupStale(level, levelHeartbeats, gameTime);

        // For maxDistance 8 the limit is 64: an offset of (8, 0, 0) gives 64 and qualifies, while
        // (8, 1, 0) gives 65 and is skipped.
        double maxDistanceSquared = maxDistance * maxDistance;
        double bestDistanceSquared = maxDistanceSquared;
        HabitatControllerBlockEntity best = null;
        for (Map.Entry<Long, Long> entry : levelHeartbeats.entrySet()) {
            if (gameTime - entry.getValue() > HEARTBEAT_TIMEOUT_TICKS) {
                continue;
            }
            BlockPos controllerPos = BlockPos.of(entry.getKey());
            double dx = targetPos.getX() - controllerPos.getX();
            double dy = targetPos.getY() - controllerPos.getY();
            double dz = targetPos.getZ() - controllerPos.getZ();
            double distanceSquared = dx * dx + dy * dy + dz * dz;
            // Only greater distances are skipped, so a later controller at an equal distance
            // replaces the earlier one.
            if (distanceSquared > bestDistanceSquared) {
                continue;
            }
            BlockEntity blockEntity = level.getBlockEntity(controllerPos);
            if (blockEntity instanceof HabitatControllerBlockEntity controller && !controller.isRemoved()) {
                bestDistanceSquared = distanceSquared;
                best = controller;
            }
        }
        return best;
    }

    /**
     * Returns the first controller in heartbeat-map iteration order whose findAttachmentTarget
     * finds a target for deployerPos. The order is not by distance, and the ownership cache is not
     * used.
     */
    public static HabitatControllerBlockEntity findControllerForAttachmentPosition(ServerLevel level,
            BlockPos deployerPos) {
        Map<Long, Long> levelHeartbeats = HEARTBEATS.get(level);
        if (levelHeartbeats == null || levelHeartbeats.isEmpty()) {
            return null;
        }
        cleanupStale(level, levelHeartbeats, level.getGameTime());

        for (Long packedPos : levelHeartbeats.keySet()) {
            BlockEntity blockEntity = level.getBlockEntity(BlockPos.of(packedPos));
            if (blockEntity instanceof HabitatControllerBlockEntity controller
                    && controller.findAttachmentTarget(level, deployerPos) != null) {
                return controller;
            }
        }
        return null;
    }

    public static HabitatControllerBlockEntity findControllerForWorkshopPosition(ServerLevel level,
            BlockPos targetPos) {
        // Workshop and network lookups share one resolver and one cache, so an answer cached by
        // either call serves the other.
        return findControllerForOwnedPosition(level, targetPos);
    }

    public static HabitatControllerBlockEntity findControllerForNetworkPosition(ServerLevel level,
            BlockPos targetPos) {
        return findControllerForOwnedPosition(level, targetPos);
    }

    /**
     * Drops the level's ownership answers so that the next lookup rescans; does nothing for client
     * levels.
     */
    public static void invalidateControllerOwnership(Level level) {
        if (level instanceof ServerLevel serverLevel) {
            OWNERSHIP_CACHE.remove(serverLevel);
        }
    }

    /**
     * Resolves which live controller's network contains targetPos, preferring the nearest. It
     * first consults the per-level cache, then scans and caches the result, including a null
     * result.
     */
    private static HabitatControllerBlockEntity findControllerForOwnedPosition(ServerLevel level,
            BlockPos targetPos) {
        Map<Long, Long> levelHeartbeats = HEARTBEATS.get(level);
        if (levelHeartbeats == null || levelHeartbeats.isEmpty()) {
            return null;
        }
        long gameTime = level.getGameTime();
        cleanupStale(level, levelHeartbeats, gameTime);
        if (levelHeartbeats.isEmpty()) {
            clearLevelState(level);
            return null;
        }
        long targetKey = targetPos.asLong();
        Map<Long, OwnershipCacheEntry> levelCache =
                OWNERSHIP_CACHE.computeIfAbsent(level, ignored -> new HashMap<>());
        OwnershipCacheEntry cached = levelCache.get(targetKey);
        if (cached != null) {
            // A negative entry returns null without scanning; it holds until the level cache is
            // dropped, for example when a new controller sends its first heartbeat.
            if (!cached.found()) {
                return null;
            }
            Long heartbeat = levelHeartbeats.get(cached.controllerPos());
            // A positive entry is trusted only if that controller is fresh, still present, not
            // removed and still contains the position.
            if (heartbeat != null && gameTime - heartbeat <= HEARTBEAT_TIMEOUT_TICKS) {
                BlockEntity blockEntity = level.getBlockEntity(BlockPos.of(cached.controllerPos()));
                if (blockEntity instanceof HabitatControllerBlockEntity controller
                        && !controller.isRemoved()
                        && controller.containsNetworkBlockPosition(targetPos)) {
                    return controller;
                }
            }
            // A failed check discards the entry and falls through to a full rescan.
            levelCache.remove(targetKey);
        }

        HabitatControllerBlockEntity best = null;
        long bestControllerPos = 0L;
        double bestDistanceSquared = Double.MAX_VALUE;
        for (Map.Entry<Long, Long> entry : levelHeartbeats.entrySet()) {
            if (gameTime - entry.getValue() > HEARTBEAT_TIMEOUT_TICKS) {
                continue;
            }
            long packedControllerPos = entry.getKey();
            BlockPos controllerPos = BlockPos.of(packedControllerPos);
            BlockEntity blockEntity = level.getBlockEntity(controllerPos);
            if (!(blockEntity instanceof HabitatControllerBlockEntity controller)) {
                continue;
            }
            if (controller.isRemoved() || !controller.containsNetworkBlockPosition(targetPos)) {
                continue;
            }
            double dx = targetPos.getX() - controllerPos.getX();
            double dy = targetPos.getY() - controllerPos.getY();
            double dz = targetPos.getZ() - controllerPos.getZ();
            double distanceSquared = dx * dx + dy * dy + dz * dz;
            // Strict less-than keeps the first containing controller on ties; bestControllerPos is
            // read only when best is non-null.
            if (distanceSquared < bestDistanceSquared) {
                bestDistanceSquared = distanceSquared;
                bestControllerPos = packedControllerPos;
                best = controller;
            }
        }
        // With 8192 entries and a new key, the cache is cleared and then holds just this entry;
        // overwriting an existing key never clears it.
        if (levelCache.size() >= MAX_OWNERSHIP_CACHE_ENTRIES
                && !levelCache.containsKey(targetKey)) {
            levelCache.clear();
        }
        levelCache.put(targetKey, best == null
                ? OwnershipCacheEntry.NONE
                : new OwnershipCacheEntry(bestControllerPos, true));
        return best;
    }

    /**
     * Finds the nearest controller whose greenhouse area contains cropPos and summarizes its state
     * for crops.
     */
    public static GreenhouseEnvironment getGreenhouseEnvironment(ServerLevel level, BlockPos cropPos) {
        Map<Long, Long> levelHeartbeats = HEARTBEATS.get(level);
        if (levelHeartbeats == null || levelHeartbeats.isEmpty()) {
            return GreenhouseEnvironment.NONE;
        }
        cleanupStale(level, levelHeartbeats, level.getGameTime());
        if (levelHeartbeats.isEmpty()) {
            clearLevelState(level);
            return GreenhouseEnvironment.NONE;
        }

        HabitatControllerBlockEntity bestController = null;
        double bestDistanceSquared = Double.MAX_VALUE;
        for (Long packedPos : levelHeartbeats.keySet()) {
            BlockPos controllerPos = BlockPos.of(packedPos);
            BlockEntity blockEntity = level.getBlockEntity(controllerPos);
            if (!(blockEntity instanceof HabitatControllerBlockEntity controller)) {
                continue;
            }
            if (!controller.containsGreenhousePosition(cropPos)) {
                continue;
            }
            double dx = cropPos.getX() - controllerPos.getX();
            double dy = cropPos.getY() - controllerPos.getY();
            double dz = cropPos.getZ() - controllerPos.getZ();
            double distanceSquared = dx * dx + dy * dy + dz * dz;
            if (distanceSquared < bestDistanceSquared) {
                bestDistanceSquared = distanceSquared;
                bestController = controller;
            }
        }
        if (bestController == null) {
            return GreenhouseEnvironment.NONE;
        }
        // The greenhouse counts as operational only when the controller is both pressurized and
        // sealed.
        return new GreenhouseEnvironment(true, bestController.isPressurized() && bestController.isSealIntact(),
                bestController.isSealIntact(), bestController.getPressurePercent(),
                bestController.getOxygenBuffer(), bestController.getEnergyStored());
    }

    /**
     * Removes heartbeats older than the timeout, at most once per level per game tick.
     */
    private static void cleanupStale(ServerLevel level, Map<Long, Long> heartbeats, long gameTime) {
        Long lastCleanup = LAST_STALE_CLEANUP_TICK.get(level);
        // Entries can only age between ticks, so a second sweep in the same tick would find
        // nothing new.
        if (lastCleanup != null && lastCleanup == gameTime) {
            return;
        }
        LAST_STALE_CLEANUP_TICK.put(level, gameTime);

        boolean removedAny = false;
        Iterator<Map.Entry<Long, Long>> iterator = heartbeats.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Long> entry = iterator.next();
            if (gameTime - entry.getValue() > HEARTBEAT_TIMEOUT_TICKS) {
                iterator.remove();
                removedAny = true;
            }
        }
        if (removedAny) {
            // A vanished controller may have been a cached owner, so every ownership answer for
            // the level is discarded.
            OWNERSHIP_CACHE.remove(level);
        }
    }

    /**
     * Forgets the level entirely; the next heartbeat recreates its map and, being a first
     * heartbeat, also invalidates ownership.
     */
    private static void clearLevelState(ServerLevel level) {
        HEARTBEATS.remove(level);
        OWNERSHIP_CACHE.remove(level);
        LAST_STALE_CLEANUP_TICK.remove(level);
    }

    /**
     * A cached ownership answer: found false marks a known miss, and in that case controllerPos is
     * meaningless.
     */
    private record OwnershipCacheEntry(long controllerPos, boolean found) {
        private static final OwnershipCacheEntry NONE = new OwnershipCacheEntry(0L, false);
    }

    /**
     * Player-facing habitat state; NONE means the player is in no habitat.
     */
    public record Environment(boolean insideHabitat, boolean pressurized, boolean sealIntact,
            int pressurePercent, int oxygenStored, int energyStored, double climateControlFraction) {
        public static final Environment NONE = new Environment(false, false, false, 0, 0, 0, 0.0D);
    }

    /**
     * Crop-facing greenhouse state; NONE means the position is outside every greenhouse.
     */
    public record GreenhouseEnvironment(boolean insideGreenhouse, boolean operational, boolean sealIntact,
            int pressurePercent, int oxygenStored, int energyStored) {
        public static final GreenhouseEnvironment NONE =
                new GreenhouseEnvironment(false, false, false, 0, 0, 0);
    }
}

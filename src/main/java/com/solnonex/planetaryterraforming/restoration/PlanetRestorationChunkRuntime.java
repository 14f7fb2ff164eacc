/*
 * Overworld-only event handlers that tie chunk loading and unloading, level ticks and server
 * shutdown to the restoration chunk data and processors. On load, a chunk is registered with a
 * provenance, epoch, hydrology state and shoreline mask, using the dead-planet generator's record
 * when it has one. Every tick forwards to the chunk processor and ore runtime; every 20 ticks it
 * also syncs the planet epoch, reports convergence progress and refreshes the dry-core snapshot.
 * Static volatile caches expose the epoch and dry-core chunk keys to other readers, and they are
 * reset when the server stops.
 */
package com.solnonex.planetaryterraforming.restoration;

import com.solnonex.planetaryterraforming.restoration.PlanetRestorationChunkData.GenerationProvenance;
import com.solnonex.planetaryterraforming.restoration.PlanetRestorationChunkData.HydrologyState;
import com.solnonex.planetaryterraforming.worldgen.DeadPlanetChunkGenerator;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "planetaryterraforming")
public final class PlanetRestorationChunkRuntime {
    /**
     * Volatile so a replaced value is visible to other threads; the set is always swapped for an
     * immutable one rather than changed in place.
     */
    private static volatile int runtimeActivePlanetEpoch = 0;
    private static volatile Set<Long> runtimeDryCoreChunks = Set.of();
    // Debug switch that fast-forwards loaded chunks to the final epoch; off by default.
    private static volatile boolean debugForceEpoch7CatchUp = false;

    /**
     * Direction bits for getDryCoreBoundaryMask that can be combined, so west plus north gives 5.
     */
    public static final int DRY_BOUNDARY_WEST = 1;
    public static final int DRY_BOUNDARY_EAST = 2;
    public static final int DRY_BOUNDARY_NORTH = 4;
    public static final int DRY_BOUNDARY_SOUTH = 8;

    private PlanetRestorationChunkRuntime() {
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;
        if (serverLevel.dimension() != Level.OVERWORLD) return;

        PlanetRestorationData.get(serverLevel);
        PlanetRestorationChunkData data = PlanetRestorationChunkData.get(serverLevel);
        int activeEpoch = data.getActivePlanetEpoch();
        runtimeActivePlanetEpoch = activeEpoch;

        // Defaults: a new chunk is RECOVERING at the active epoch, and an existing chunk is LEGACY
        // at epoch 0. Hydrology is BUFFER_DRY only for a new chunk once the active epoch reaches
        // 7; an existing chunk at epoch 7 still gets DRY_CORE.
        GenerationProvenance provenance = event.isNewChunk()
                ? GenerationProvenance.RECOVERING
                : GenerationProvenance.LEGACY;
        int generationEpoch = event.isNewChunk() ? activeEpoch : 0;
        HydrologyState hydrologyState = event.isNewChunk() && activeEpoch >= 7
                ? HydrologyState.BUFFER_DRY
                : HydrologyState.DRY_CORE;
        int shorelineBoundaryMask = 0;
        // A record from the generator overrides all four defaults; consume takes it for this chunk
        // position.
        if (event.isNewChunk() && serverLevel.getChunkSource().getGenerator() instanceof DeadPlanetChunkGenerator deadGenerator) {
            DeadPlanetChunkGenerator.CompletedGenerationRecord record =
                    deadGenerator.consumeCompletedGenerationRecord(event.getChunk().getPos());
            if (record != null) {
                provenance = record.provenance();
                generationEpoch = record.generationEpoch();
                hydrologyState = record.hydrologyState();
                shorelineBoundaryMask = record.shorelineBoundaryMask();
            }
        }

        ChunkPos loadedChunkPos = event.getChunk().getPos();
        data.registerChunk(
                loadedChunkPos,
                activeEpoch,
                event.isNewChunk(),
                provenance,
                generationEpoch,
                hydrologyState,
                shorelineBoundaryMask
        );

        // With debug catch-up enabled, bring the loaded chunk straight to the final epoch.
        if (debugForceEpoch7CatchUp) {
            data.debugFastForwardLoadedChunkToFinal(loadedChunkPos);
        }

        // The epoch is read again after registration. The snapshot is refreshed here so water
        // checks see this chunk before the next 20-tick refresh.
        if (data.getActivePlanetEpoch() >= 7 && (event.isNewChunk() || debugForceEpoch7CatchUp)) {
            refreshHydrologySnapshot(data);
        }

        // The processor is told last, after the chunk data already holds the entry.
        PlanetRestorationChunkProcessor.onChunkLoaded(event.getChunk().getPos());
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;
        if (serverLevel.dimension() != Level.OVERWORLD) return;
        PlanetRestorationChunkProcessor.onChunkUnloaded(event.getChunk().getPos());
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;
        if (serverLevel.dimension() != Level.OVERWORLD) return;

        PlanetRestorationData planetData = PlanetRestorationData.get(serverLevel);
        PlanetRestorationChunkData chunkData = PlanetRestorationChunkData.get(serverLevel);

        // Epoch sync, convergence and the snapshot refresh run once every 20 game ticks; the
        // processor ticks below run every tick.
        if (serverLevel.getGameTime() % 20L == 0L) {
            chunkData.observePlanetEpoch(
                    planetData.getRestorationEpoch(),
                    planetData.getAtmospherePoints()
            );

            if (planetData.isFinalConvergence()
                    && chunkData.getActivePlanetEpoch() >= 7) {
                int known = chunkData.getKnownChunkCount();
                int restored = chunkData.getChunksAtOrAboveEpochCount(7);
                int hydrologyRestored = chunkData.getHydrologyRestoredChunkCount();
                boolean orePredicatesVerified =
                        chunkData.getOrePendingChunkCount(7) <= 0;
                // known > 0 keeps a world with no registered chunks from ever counting as
                // complete.
                boolean allFinalLayersComplete =
                        known > 0
                                && chunkData.getCompletedPlanetEpoch() >= 7
                                && chunkData.areAllKnownChunksHydrologyRestored()
                                && orePredicatesVerified
                                && planetData.meetsAtmosphereRequirementForEpoch(7);
                PlanetRestorationData.updateConvergenceProgress(
                        serverLevel,
                        restored,
                        hydrologyRestored,
                        known,
                        allFinalLayersComplete
                );
            }

            if (chunkData.getActivePlanetEpoch() >= 7) {
                refreshHydrologySnapshot(chunkData);
            } else if (!runtimeDryCoreChunks.isEmpty()) {
                runtimeDryCoreChunks = Set.of();
            }
        }

        runtimeActivePlanetEpoch = chunkData.getActivePlanetEpoch();

        PlanetRestorationChunkProcessor.tick(serverLevel);
        PlanetRestorationOreRuntime.tick(serverLevel);
    }

    public static int getRuntimeActivePlanetEpoch() {
        return runtimeActivePlanetEpoch;
    }

    /**
     * Any epoch outside 0 to 6, including a negative one, falls to the default of 100.
     */
    public static double getRuntimeActiveRestorationPercent() {
        return switch (runtimeActivePlanetEpoch) {
            case 0 -> 0.0;
            case 1 -> 10.0;
            case 2 -> 25.0;
            case 3 -> 40.0;
            case 4 -> 55.0;
            case 5 -> 70.0;
            case 6 -> 85.0;
            default -> 100.0;
        };
    }

    public static void enableDebugEpoch7CatchUp() {
        debugForceEpoch7CatchUp = true;
    }

    public static boolean isDebugEpoch7CatchUpEnabled() {
        return debugForceEpoch7CatchUp;
    }

    private static void refreshHydrologySnapshot(PlanetRestorationChunkData data) {
        runtimeDryCoreChunks = Set.copyOf(data.getHydrologyBoundaryUnsafeChunkKeysSnapshot());
    }

    /**
     * Only the eight neighbours are checked, never the chunk itself. A diagonal neighbour sets two
     * bits: one at dx -1, dz +1 sets WEST and SOUTH, giving 9. Keys use ChunkPos.asLong, so the
     * snapshot must hold keys in that same format.
     */
    public static int getDryCoreBoundaryMask(ChunkPos chunkPos) {
        int mask = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                long neighborKey = ChunkPos.asLong(chunkPos.x + dx, chunkPos.z + dz);
                if (runtimeDryCoreChunks.contains(neighborKey)) {
                    if (dx < 0) mask |= DRY_BOUNDARY_WEST;
                    if (dx > 0) mask |= DRY_BOUNDARY_EAST;
                    if (dz < 0) mask |= DRY_BOUNDARY_NORTH;
                    if (dz > 0) mask |= DRY_BOUNDARY_SOUTH;
                }
            }
        }
        return mask;
    }

    /**
     * True only when no neighbouring chunk is in the dry-core snapshot.
     */
    public static boolean shouldGenerateNaturalWater(ChunkPos chunkPos) {
        return getDryCoreBoundaryMask(chunkPos) == 0;
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The processor is stopped while the overworld still exists; clearing static state waits
        // for onServerStopped.
        ServerLevel overworld = event.getServer().overworld();
        if (overworld != null) {
            PlanetRestorationChunkProcessor.stop(overworld);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static state outlives a server in the same process, so it is reset here so that a later
        // server does not inherit the epoch, the snapshot or the debug switch.
        PlanetRestorationChunkProcessor.clearRuntimeState();
        PlanetRestorationWaveRuntime.clearRuntimeState();
        runtimeActivePlanetEpoch = 0;
        runtimeDryCoreChunks = Set.of();
        debugForceEpoch7CatchUp = false;
    }
}

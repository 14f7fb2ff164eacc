/*
 * Blocks natural and chunk-generation spawns of passive mob categories on levels generated by
 * DeadPlanetChunkGenerator until restoration reaches the fauna epoch. Two NeoForge hooks apply the
 * same chain of filters: spawn type, then mob category, then generator. Both then defer to
 * faunaUnlocked. The placement check fails the position, and the finalize hook cancels any spawn
 * that got past that check. Other spawn types, such as spawn eggs or spawners, and hostile
 * categories pass through untouched.
 */
package com.solnonex.planetaryterraforming.event;

import com.solnonex.planetaryterraforming.restoration.PlanetRestorationChunkData;
import com.solnonex.planetaryterraforming.worldgen.DeadPlanetChunkGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;

@EventBusSubscriber(modid = "planetaryterraforming")
public final class RestorationAnimalSpawnEvents {
    /**
     * The epoch that the planet, and for NATURAL spawns also the target chunk, must reach: 5 or
     * lower blocks spawning, 6 or higher allows it.
     */
    private static final int FAUNA_EPOCH = 6;

    private RestorationAnimalSpawnEvents() {
    }

    @SubscribeEvent
    public static void onSpawnPlacementCheck(MobSpawnEvent.SpawnPlacementCheck event) {
        if (!isNaturallyGenerated(event.getSpawnType())) {
            return;
        }
        if (!isPassiveFauna(event.getEntityType().getCategory())) {
            return;
        }
        ServerLevel level = event.getLevel().getLevel();
        if (!isDeadPlanet(level)) {
            return;
        }
        // Only a failing result is ever set; an unlocked position leaves the event's result
        // unchanged, so other rules still decide.
        if (!faunaUnlocked(level, event.getPos(), event.getSpawnType())) {
            event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);
        }
    }

    @SubscribeEvent
    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        if (!isNaturallyGenerated(event.getSpawnType())) {
            return;
        }
        if (!isPassiveFauna(event.getEntity().getType().getCategory())) {
            return;
        }
        ServerLevel level = event.getLevel().getLevel();
        if (!isDeadPlanet(level)) {
            return;
        }
        // The finalize event gives double coordinates, and containing floors each one, so x = -0.5
        // maps to block -1 and the chunk lookup matches the block the mob occupies.
        BlockPos pos = BlockPos.containing(event.getX(), event.getY(), event.getZ());
        if (!faunaUnlocked(level, pos, event.getSpawnType())) {
            event.setSpawnCancelled(true);
        }
    }

    /**
     * The planet-wide epoch gates every spawn type first. NATURAL spawns also need the chunk at
     * pos to have applied epoch 6, so a planet at epoch 7 with a chunk still at 4 refuses natural
     * spawns there.
     */
    private static boolean faunaUnlocked(ServerLevel level, BlockPos pos, MobSpawnType spawnType) {
        PlanetRestorationChunkData data = PlanetRestorationChunkData.get(level);
        if (data.getActivePlanetEpoch() < FAUNA_EPOCH) {
            return false;
        }
        if (spawnType == MobSpawnType.NATURAL) {
            return data.getAppliedEpoch(new ChunkPos(pos)) >= FAUNA_EPOCH;
        }
        // CHUNK_GENERATION spawns only need the planet-wide epoch.
        return true;
    }

    private static boolean isNaturallyGenerated(MobSpawnType spawnType) {
        return spawnType == MobSpawnType.NATURAL || spawnType == MobSpawnType.CHUNK_GENERATION;
    }

    private static boolean isPassiveFauna(MobCategory category) {
        return category == MobCategory.CREATURE
                || category == MobCategory.AMBIENT
                || category == MobCategory.AXOLOTLS
                || category == MobCategory.WATER_CREATURE
                || category == MobCategory.WATER_AMBIENT
                || category == MobCategory.UNDERGROUND_WATER_CREATURE;
    }

    private static boolean isDeadPlanet(ServerLevel level) {
        return level.getChunkSource().getGenerator() instanceof DeadPlanetChunkGenerator;
    }
}

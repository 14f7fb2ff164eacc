/*
 * Works at the finalize-spawn stage and applies three filters in turn: entity type, then the
 * level's chunk generator, then the spawn reason. Only a spawn that passes all three filters is
 * cancelled.
 */
package com.solnonex.planetaryterraforming.event;

import com.solnonex.planetaryterraforming.worldgen.DeadPlanetChunkGenerator;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.Ravager;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

/**
 * Cancels illager and ravager spawns on dead planets, except those from commands,
 * spawn eggs and dispensers.
 */
@EventBusSubscriber(modid = "planetaryterraforming")
public final class DeadPlanetIllagerSpawnEvents {

    private DeadPlanetIllagerSpawnEvents() {
    }

    @SubscribeEvent
    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        // The check is on the AbstractIllager type, so every illager subclass is covered along
        // with ravagers.
        if (!(event.getEntity() instanceof AbstractIllager) && !(event.getEntity() instanceof Ravager)) {
            return;
        }

        ServerLevel level = event.getLevel().getLevel();
        if (!(level.getChunkSource().getGenerator() instanceof DeadPlanetChunkGenerator)) {
            return;
        }

        MobSpawnType spawnType = event.getSpawnType();
        // These three spawn reasons come from direct player or block action and are let through.
        if (spawnType == MobSpawnType.COMMAND
            || spawnType == MobSpawnType.SPAWN_EGG
            || spawnType == MobSpawnType.DISPENSER) {
            return;
        }

        // Every other reason reaching this point is refused, for example natural, patrol or
        // structure spawns.
        event.setSpawnCancelled(true);
    }
}

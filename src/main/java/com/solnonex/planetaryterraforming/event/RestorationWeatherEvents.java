/*
 * Keeps the overworld's weather clear until the planet's restoration epoch reaches
 * PRECIPITATION_UNLOCK_EPOCH. Once every 20 ticks of game time it reads the active epoch. Below 6,
 * it resets the weather to 200 clear ticks with no rain or thunder.
 */
package com.solnonex.planetaryterraforming.event;

import com.solnonex.planetaryterraforming.restoration.PlanetRestorationChunkData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "planetaryterraforming")
public final class RestorationWeatherEvents {
    public static final int PRECIPITATION_UNLOCK_EPOCH = 6;

    // Renewed every 20 ticks, so the forced clear never lapses.
    private static final int FORCED_CLEAR_TICKS = 200;

    private RestorationWeatherEvents() {
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (level.dimension() != Level.OVERWORLD) {
            return;
        }
        // Running once every 20 ticks limits the saved-data lookup to one per second.
        if (level.getGameTime() % 20L != 0L) {
            return;
        }

        int activeEpoch = PlanetRestorationChunkData.get(level).getActivePlanetEpoch();
        if (activeEpoch >= PRECIPITATION_UNLOCK_EPOCH) {
            return;
        }

        // The arguments are clear time, rain time 0, not raining and not thundering.
        level.setWeatherParameters(FORCED_CLEAR_TICKS, 0, false, false);
    }
}

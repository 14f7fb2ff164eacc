/*
 * Ties the PlanetRestorationData runtime snapshot to the server lifecycle: it is rebuilt from the
 * overworld once the server has started, and cleared when the server stops.
 */
package com.solnonex.planetaryterraforming.restoration;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "planetaryterraforming")
public final class PlanetRestorationRuntime {
    private PlanetRestorationRuntime() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        PlanetRestorationData.refreshRuntimeSnapshot(event.getServer().overworld());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PlanetRestorationData.clearRuntimeSnapshot();
    }
}

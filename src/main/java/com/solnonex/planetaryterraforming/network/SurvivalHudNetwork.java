/*
 * Registers the server-to-client survival HUD payload under channel version survival_hud_v1. Every
 * received payload is passed straight to SurvivalHudClientState, which keeps only the newest one
 * with its arrival time.
 */
package com.solnonex.planetaryterraforming.network;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "planetaryterraforming")
public final class SurvivalHudNetwork {
    private SurvivalHudNetwork() {}

    @SubscribeEvent
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("survival_hud_v1");
        registrar.playToClient(SurvivalHudPayload.TYPE, SurvivalHudPayload.STREAM_CODEC,
                (payload, context) -> SurvivalHudClientState.accept(payload));
    }
}

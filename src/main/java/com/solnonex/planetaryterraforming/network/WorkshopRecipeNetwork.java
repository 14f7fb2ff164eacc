/*
 * Registers the server-to-client workshop recipe payload under channel version
 * workshop_recipes_v1. Each received payload goes to WorkshopRecipeClientState, which replaces the
 * cached recipes for that machine kind.
 */
package com.solnonex.planetaryterraforming.network;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "planetaryterraforming")
public final class WorkshopRecipeNetwork {
    private WorkshopRecipeNetwork() {}

    @SubscribeEvent
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("workshop_recipes_v1");
        registrar.playToClient(WorkshopRecipeSyncPayload.TYPE, WorkshopRecipeSyncPayload.STREAM_CODEC,
                (payload, context) -> WorkshopRecipeClientState.accept(payload));
    }
}

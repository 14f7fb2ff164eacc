/*
 * When datapack contents are synced, sends each relevant player one recipe payload for every
 * workshop machine kind, so each kind's client-side list is replaced. getRelevantPlayers yields
 * the joining player on login, or every player on a reload.
 */
package com.solnonex.planetaryterraforming.network;

import com.solnonex.planetaryterraforming.machine.WorkshopMachineKind;
import com.solnonex.planetaryterraforming.machine.WorkshopMachineRecipes;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "planetaryterraforming")
public final class WorkshopRecipeDatapackSync {
    private WorkshopRecipeDatapackSync() {}

    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        event.getRelevantPlayers().forEach(player -> {
            for (WorkshopMachineKind kind : WorkshopMachineKind.values()) {
                // One payload is built per kind and player, from the server's current recipe list
                // for that kind.
                PacketDistributor.sendToPlayer(player, new WorkshopRecipeSyncPayload(kind, WorkshopMachineRecipes.forKind(kind)));
            }
        });
    }
}

/*
 * Handles two client events for the workshop machine: it registers the screen factory for the
 * workshop machine menu and clears the client-side workshop recipe state when the player logs out.
 */
package com.solnonex.planetaryterraforming.client;

import com.solnonex.planetaryterraforming.client.screen.WorkshopMachineScreen;
import com.solnonex.planetaryterraforming.menu.TerraformerMenuRegistry;
import com.solnonex.planetaryterraforming.menu.WorkshopMachineMenu;
import com.solnonex.planetaryterraforming.network.WorkshopRecipeClientState;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "planetaryterraforming", value = Dist.CLIENT)
public final class WorkshopMachineClientEvents {
    private WorkshopMachineClientEvents() {
    }

    /**
     * Fires when the client player disconnects from a world or server, so the recipe state is
     * reset before any later session.
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        WorkshopRecipeClientState.clear();
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // The cast to WorkshopMachineMenu matches the screen constructor's parameter.
        event.register(
                TerraformerMenuRegistry.WORKSHOP_MACHINE_MENU.get(),
                (menu, playerInventory, title) -> new WorkshopMachineScreen(
                        (WorkshopMachineMenu) menu,
                        playerInventory,
                        title
                )
        );
    }
}

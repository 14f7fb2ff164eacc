/*
 * Registers the client-side screen factory for the habitat controller menu type; each time that
 * menu opens on the client, the factory builds a HabitatControllerScreen around it.
 */
package com.solnonex.planetaryterraforming.client;

import com.solnonex.planetaryterraforming.client.screen.HabitatControllerScreen;
import com.solnonex.planetaryterraforming.menu.HabitatControllerMenu;
import com.solnonex.planetaryterraforming.menu.TerraformerMenuRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "planetaryterraforming", value = Dist.CLIENT)
public final class HabitatControllerClientEvents {
    private HabitatControllerClientEvents() {
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // The lambda's menu argument is typed by the registered menu type, so the cast holds only
        // if that type produces HabitatControllerMenu instances; otherwise it throws
        // ClassCastException.
        event.register(
                TerraformerMenuRegistry.HABITAT_CONTROLLER_MENU.get(),
                (menu, playerInventory, title) -> new HabitatControllerScreen(
                        (HabitatControllerMenu) menu,
                        playerInventory,
                        title
                )
        );
    }
}

/*
 * Binds the end gateway menu type to its screen during client setup, so opening that menu on the
 * client builds an EndGatewayScreen from the menu, the player's inventory and the title.
 */
package com.solnonex.planetaryterraforming.client;

import com.solnonex.planetaryterraforming.client.screen.EndGatewayScreen;
import com.solnonex.planetaryterraforming.menu.EndGatewayMenu;
import com.solnonex.planetaryterraforming.menu.TerraformerMenuRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Dist.CLIENT keeps this class, and the screen class it imports, from being loaded on a dedicated
 * server.
 */
@EventBusSubscriber(modid = "planetaryterraforming", value = Dist.CLIENT)
public final class EndGatewayClientEvents {
    private EndGatewayClientEvents() {
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(
                TerraformerMenuRegistry.END_GATEWAY_MENU.get(),
                (menu, playerInventory, title) -> new EndGatewayScreen(
                        (EndGatewayMenu) menu,
                        playerInventory,
                        title
                )
        );
    }
}

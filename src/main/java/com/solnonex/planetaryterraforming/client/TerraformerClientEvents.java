/*
 * Registers the terraformer menu's screen factory on the client, so each opened terraformer menu
 * is shown as a TerraformerScreen.
 */
package com.solnonex.planetaryterraforming.client;

import com.solnonex.planetaryterraforming.client.screen.TerraformerScreen;
import com.solnonex.planetaryterraforming.menu.TerraformerMenu;
import com.solnonex.planetaryterraforming.menu.TerraformerMenuRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "planetaryterraforming", value = Dist.CLIENT)
public final class TerraformerClientEvents {
    private TerraformerClientEvents() {
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // The cast to TerraformerMenu gives the screen constructor its concrete menu; it throws
        // ClassCastException if the registered type supplies a menu of another class.
        event.register(
                TerraformerMenuRegistry.TERRAFORMER_MENU.get(),
                (menu, playerInventory, title) -> new TerraformerScreen(
                        (TerraformerMenu) menu,
                        playerInventory,
                        title
                )
        );
    }
}

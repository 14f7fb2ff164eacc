/*
 * Registers, on the physical client only, the screen factory that turns an opened basic generator
 * menu into its GUI; the game calls the factory each time the server opens that menu for the
 * player.
 */
package com.solnonex.planetaryterraforming.client;

import com.solnonex.planetaryterraforming.client.screen.BasicGeneratorScreen;
import com.solnonex.planetaryterraforming.menu.BasicGeneratorMenu;
import com.solnonex.planetaryterraforming.menu.TerraformerMenuRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "planetaryterraforming", value = Dist.CLIENT)
public final class BasicGeneratorClientEvents {
    private BasicGeneratorClientEvents() {
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // The cast narrows the generic menu to the concrete class the screen constructor takes; a
        // menu of another class here would throw ClassCastException.
        event.register(
                TerraformerMenuRegistry.BASIC_GENERATOR_MENU.get(),
                (menu, playerInventory, title) -> new BasicGeneratorScreen(
                        (BasicGeneratorMenu) menu,
                        playerInventory,
                        title
                )
        );
    }
}

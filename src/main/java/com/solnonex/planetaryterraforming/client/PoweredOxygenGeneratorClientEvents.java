/*
 * Binds the powered oxygen generator menu type to PoweredOxygenGeneratorScreen on the client; the
 * factory runs each time that menu is opened for the local player.
 */
package com.solnonex.planetaryterraforming.client;

import com.solnonex.planetaryterraforming.client.screen.PoweredOxygenGeneratorScreen;
import com.solnonex.planetaryterraforming.menu.PoweredOxygenGeneratorMenu;
import com.solnonex.planetaryterraforming.menu.TerraformerMenuRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "planetaryterraforming", value = Dist.CLIENT)
public final class PoweredOxygenGeneratorClientEvents {
    private PoweredOxygenGeneratorClientEvents() {
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // The factory passes the menu, cast to PoweredOxygenGeneratorMenu, with the inventory and
        // title straight to the screen constructor; a menu of any other class would fail the cast.
        event.register(
                TerraformerMenuRegistry.POWERED_OXYGEN_GENERATOR_MENU.get(),
                (menu, playerInventory, title) -> new PoweredOxygenGeneratorScreen(
                        (PoweredOxygenGeneratorMenu) menu,
                        playerInventory,
                        title
                )
        );
    }
}

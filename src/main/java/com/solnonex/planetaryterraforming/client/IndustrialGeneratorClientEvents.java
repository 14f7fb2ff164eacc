/*
 * Registers the client screen factory for the industrial generator menu type, so that menu opens
 * as an IndustrialGeneratorScreen built from the menu, player inventory and title.
 */
package com.solnonex.planetaryterraforming.client;

import com.solnonex.planetaryterraforming.client.screen.IndustrialGeneratorScreen;
import com.solnonex.planetaryterraforming.menu.IndustrialGeneratorMenu;
import com.solnonex.planetaryterraforming.menu.TerraformerMenuRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "planetaryterraforming", value = Dist.CLIENT)
public final class IndustrialGeneratorClientEvents {
    private IndustrialGeneratorClientEvents() {
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // get() reads the menu type from its registry holder when the event fires; the cast then
        // narrows the opened menu to IndustrialGeneratorMenu, throwing ClassCastException if the
        // type yields another class.
        event.register(
                TerraformerMenuRegistry.INDUSTRIAL_GENERATOR_MENU.get(),
                (menu, playerInventory, title) -> new IndustrialGeneratorScreen(
                        (IndustrialGeneratorMenu) menu,
                        playerInventory,
                        title
                )
        );
    }
}

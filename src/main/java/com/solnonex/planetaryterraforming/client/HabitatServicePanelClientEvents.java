/*
 * Connects the habitat oxygen processor and habitat environment controller menu types to their
 * screens on the client, so opening either menu builds the matching screen from the menu, player
 * inventory and title.
 */
package com.solnonex.planetaryterraforming.client;

import com.solnonex.planetaryterraforming.client.screen.HabitatEnvironmentControllerScreen;
import com.solnonex.planetaryterraforming.client.screen.HabitatOxygenProcessorScreen;
import com.solnonex.planetaryterraforming.menu.HabitatEnvironmentControllerMenu;
import com.solnonex.planetaryterraforming.menu.HabitatOxygenProcessorMenu;
import com.solnonex.planetaryterraforming.menu.TerraformerMenuRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Runs only on the physical client, where menu screens exist.
 */
@EventBusSubscriber(modid = "planetaryterraforming", value = Dist.CLIENT)
public final class HabitatServicePanelClientEvents {
    private HabitatServicePanelClientEvents() {
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // Each cast must match the menu type it is registered under; pairing the oxygen processor
        // type with the environment controller screen, for example, would throw ClassCastException
        // when the menu opens.
        event.register(
                TerraformerMenuRegistry.HABITAT_OXYGEN_PROCESSOR_MENU.get(),
                (menu, playerInventory, title) -> new HabitatOxygenProcessorScreen(
                        (HabitatOxygenProcessorMenu) menu,
                        playerInventory,
                        title
                )
        );
        event.register(
                TerraformerMenuRegistry.HABITAT_ENVIRONMENT_CONTROLLER_MENU.get(),
                (menu, playerInventory, title) -> new HabitatEnvironmentControllerScreen(
                        (HabitatEnvironmentControllerMenu) menu,
                        playerInventory,
                        title
                )
        );
    }
}

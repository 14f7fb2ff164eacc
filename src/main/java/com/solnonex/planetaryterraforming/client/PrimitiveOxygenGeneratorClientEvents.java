/*
 * Links the primitive oxygen generator menu type to its screen during client setup; when the
 * server opens that menu, the client builds a PrimitiveOxygenGeneratorScreen from the factory
 * below.
 */
package com.solnonex.planetaryterraforming.client;

import com.solnonex.planetaryterraforming.client.screen.PrimitiveOxygenGeneratorScreen;
import com.solnonex.planetaryterraforming.menu.PrimitiveOxygenGeneratorMenu;
import com.solnonex.planetaryterraforming.menu.TerraformerMenuRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Registered for Dist.CLIENT only, so a dedicated server never loads this class or the screen
 * class it references.
 */
@EventBusSubscriber(modid = "planetaryterraforming", value = Dist.CLIENT)
public final class PrimitiveOxygenGeneratorClientEvents {
    private PrimitiveOxygenGeneratorClientEvents() {
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(
                TerraformerMenuRegistry.PRIMITIVE_OXYGEN_GENERATOR_MENU.get(),
                (menu, playerInventory, title) -> new PrimitiveOxygenGeneratorScreen(
                        (PrimitiveOxygenGeneratorMenu) menu,
                        playerInventory,
                        title
                )
        );
    }
}

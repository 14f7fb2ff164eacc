/*
 * Registers, on the client only, the factory that builds a TransferPipeScreen whenever the
 * transfer pipe menu type is opened, passing the menu, player inventory and title.
 */
package com.solnonex.planetaryterraforming.client;

import com.solnonex.planetaryterraforming.client.screen.TransferPipeScreen;
import com.solnonex.planetaryterraforming.menu.TerraformerMenuRegistry;
import com.solnonex.planetaryterraforming.menu.TransferPipeMenu;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "planetaryterraforming", value = Dist.CLIENT)
public final class TransferPipeClientEvents {
    private TransferPipeClientEvents() {
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // The menu argument is cast to TransferPipeMenu because the screen constructor takes that
        // class; any other menu class here would throw ClassCastException.
        event.register(
                TerraformerMenuRegistry.TRANSFER_PIPE_MENU.get(),
                (menu, playerInventory, title) -> new TransferPipeScreen(
                        (TransferPipeMenu) menu,
                        playerInventory,
                        title
                )
        );
    }
}

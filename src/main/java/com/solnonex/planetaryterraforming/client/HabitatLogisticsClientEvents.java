/*
 * Registers three client screen factories in one handler: the habitat fluid tank, workshop machine
 * interface and habitat logistics menu types each map to their own screen. Each factory receives
 * the menu the client opened, the player inventory and the title, casts the menu to its concrete
 * class and passes all three to the screen constructor.
 */
package com.solnonex.planetaryterraforming.client;

import com.solnonex.planetaryterraforming.client.screen.HabitatFluidTankScreen;
import com.solnonex.planetaryterraforming.client.screen.HabitatLogisticsScreen;
import com.solnonex.planetaryterraforming.client.screen.WorkshopMachineInterfaceScreen;
import com.solnonex.planetaryterraforming.menu.HabitatFluidTankMenu;
import com.solnonex.planetaryterraforming.menu.HabitatLogisticsMenu;
import com.solnonex.planetaryterraforming.menu.TerraformerMenuRegistry;
import com.solnonex.planetaryterraforming.menu.WorkshopMachineInterfaceMenu;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Client-only subscription, so the screen classes imported here are not loaded on a dedicated
 * server.
 */
@EventBusSubscriber(modid = "planetaryterraforming", value = Dist.CLIENT)
public final class HabitatLogisticsClientEvents {
    private HabitatLogisticsClientEvents() {
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(
                TerraformerMenuRegistry.HABITAT_FLUID_TANK_MENU.get(),
                (menu, playerInventory, title) -> new HabitatFluidTankScreen(
                        (HabitatFluidTankMenu) menu,
                        playerInventory,
                        title
                )
        );
        // Each menu type gets its own register call, so adding another logistics screen means
        // another call with its own menu type and matching cast.
        event.register(
                TerraformerMenuRegistry.WORKSHOP_MACHINE_INTERFACE_MENU.get(),
                (menu, playerInventory, title) -> new WorkshopMachineInterfaceScreen(
                        (WorkshopMachineInterfaceMenu) menu,
                        playerInventory,
                        title
                )
        );
        event.register(
                TerraformerMenuRegistry.HABITAT_LOGISTICS_MENU.get(),
                (menu, playerInventory, title) -> new HabitatLogisticsScreen(
                        (HabitatLogisticsMenu) menu,
                        playerInventory,
                        title
                )
        );
    }
}

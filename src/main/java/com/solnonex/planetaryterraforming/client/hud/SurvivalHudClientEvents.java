/*
 * Registers a keybinding (H by default) and a HUD layer drawn above every other GUI layer, then
 * polls that key on each client tick to drive SurvivalHudOverlay. Holding Control with the key
 * toggles the debug display; otherwise the key cycles the mode, passing whether Shift is held.
 * Logging out clears SurvivalHudClientState.
 */
package com.solnonex.planetaryterraforming.client.hud;

import com.mojang.blaze3d.platform.InputConstants;
import com.solnonex.planetaryterraforming.network.SurvivalHudClientState;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

@EventBusSubscriber(modid = "planetaryterraforming", value = Dist.CLIENT)
public final class SurvivalHudClientEvents {
    private static final ResourceLocation HUD_LAYER_ID = ResourceLocation.fromNamespaceAndPath("planetaryterraforming", "survival_hud");
    private static final KeyMapping CYCLE_HUD = new KeyMapping(
        "Cycle Planetary Survival HUD",
        InputConstants.Type.KEYSYM,
        InputConstants.KEY_H,
        KeyMapping.CATEGORY_MISC
    );

    private SurvivalHudClientEvents() {
    }

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(CYCLE_HUD);
    }

    @SubscribeEvent
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(HUD_LAYER_ID, SurvivalHudOverlay::render);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Ignores the key before a player exists and while any screen is open, so the HUD does not
        // change from inside a menu.
        if (minecraft.player == null || minecraft.screen != null) {
            return;
        }
        // Drains every click recorded since the last tick, so two presses in one tick cycle the
        // mode twice.
        while (CYCLE_HUD.consumeClick()) {
            // Control is checked first, so Control+Shift+H toggles debug rather than cycling.
            if (Screen.hasControlDown()) {
                SurvivalHudOverlay.toggleDebug();
            } else {
                SurvivalHudOverlay.cycleMode(Screen.hasShiftDown());
            }
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        SurvivalHudClientState.clear();
    }
}

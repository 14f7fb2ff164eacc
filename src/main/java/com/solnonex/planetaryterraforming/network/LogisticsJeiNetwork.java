/*
 * Registers two client-to-server payloads that fill an open menu from a recipe-viewer transfer.
 * Each handler defers its work to the server thread with enqueueWork. It then acts only when the
 * sender is a ServerPlayer whose open menu has the expected type and the container id carried in
 * the message; any other message is dropped without a reply. The logistics handler passes a recipe
 * id and a craft-all flag to the menu. The workshop handler passes item lists and tells the player
 * whether the pattern was saved.
 */
package com.solnonex.planetaryterraforming.network;

import com.solnonex.planetaryterraforming.menu.HabitatLogisticsMenu;
import com.solnonex.planetaryterraforming.menu.WorkshopMachineInterfaceMenu;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = "planetaryterraforming")
public final class LogisticsJeiNetwork {
    private LogisticsJeiNetwork() {}

    @SubscribeEvent
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The registrar string is the channel version for its payload, so both sides must register
        // the same value.
        event.registrar("logistics_jei_v1")
                .playToServer(LogisticsJeiTransferPayload.TYPE, LogisticsJeiTransferPayload.STREAM_CODEC, (message, context) ->
                        context.enqueueWork(() -> {
                            if (!(context.player() instanceof ServerPlayer player)) return;
                            // Matching containerId keeps a late message from acting on a menu the
                            // player has since closed or replaced with another.
                            if (player.containerMenu instanceof HabitatLogisticsMenu menu && menu.containerId == message.menuId()) {
                                menu.fillFromJei(player, message.recipeId(), message.craftAll());
                            }
                        }));
        event.registrar("workshop_interface_jei_v2")
                .playToServer(WorkshopInterfaceJeiTransferPayload.TYPE, WorkshopInterfaceJeiTransferPayload.STREAM_CODEC, (message, context) -> context.enqueueWork(() -> {
                    if (!(context.player() instanceof ServerPlayer player)) return;
                    if (player.containerMenu instanceof WorkshopMachineInterfaceMenu menu && menu.containerId == message.menuId()) {
                        boolean saved = menu.fillFromJei(player, message.inputs(), message.outputs());
                        // The true argument shows the text above the hotbar rather than in chat,
                        // for both the success and the failure result.
                        player.displayClientMessage(Component.literal(saved ? "JEI item pattern saved (physical machine processing required)" : "Could not save: interface busy, full, or item pattern invalid"), true);
                    }
                }));
    }

}

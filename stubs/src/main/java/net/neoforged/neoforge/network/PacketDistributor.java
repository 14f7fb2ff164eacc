// Stand-in for NeoForge's PacketDistributor: the real one cannot be had here.
package net.neoforged.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Delivers payloads in-process: each is encoded and decoded through the codec its type was registered
 * with, then handed to the handler of the receiving side.
 */
public final class PacketDistributor {
    /** The server-side player of the in-process client's connection (set by the launcher). */
    public static ServerPlayer connectedPlayer;

    private PacketDistributor() {}

    /** Server to client: the client of this player receives it. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) { deliver(payload, true, player); }

    /** Client to server: received as from the connected player. */
    public static void sendToServer(CustomPacketPayload payload) { deliver(payload, false, connectedPlayer); }

    private static <T extends CustomPacketPayload> void deliver(T payload, boolean toClient, Player player) {
        @SuppressWarnings("unchecked")
        CustomPacketPayload.Type<T> type = (CustomPacketPayload.Type<T>) payload.type();
        PayloadRegistrar.Registration<T> registration = PayloadRegistrar.find(type, toClient);
        if (registration == null) throw new IllegalStateException("No " + (toClient ? "client" : "server") + "-bound handler for payload " + type.id());
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        registration.codec().encode(buffer, payload);
        registration.handler().handle(registration.codec().decode(buffer), () -> player);
    }
}

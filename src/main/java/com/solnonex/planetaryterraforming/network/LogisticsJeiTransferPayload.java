/*
 * Carries a menu container id, a recipe id and a craft-all flag from client to server. encode
 * writes them in that order and decode reads them back in the same order.
 */
package com.solnonex.planetaryterraforming.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record LogisticsJeiTransferPayload(int menuId, ResourceLocation recipeId, boolean craftAll) implements CustomPacketPayload {
    public static final Type<LogisticsJeiTransferPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("planetaryterraforming", "logistics_jei_transfer"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LogisticsJeiTransferPayload> STREAM_CODEC =
            StreamCodec.of(LogisticsJeiTransferPayload::encode, LogisticsJeiTransferPayload::decode);

    private static void encode(RegistryFriendlyByteBuf buf, LogisticsJeiTransferPayload message) {
        buf.writeVarInt(message.menuId());
        // The id is sent in its string form, capped at 256 characters. A longer string makes
        // writeUtf throw, and a malformed one makes ResourceLocation.parse throw during decode.
        buf.writeUtf(message.recipeId().toString(), 256);
        buf.writeBoolean(message.craftAll());
    }

    private static LogisticsJeiTransferPayload decode(RegistryFriendlyByteBuf buf) {
        return new LogisticsJeiTransferPayload(buf.readVarInt(), ResourceLocation.parse(buf.readUtf(256)), buf.readBoolean());
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

/*
 * Carries a menu container id plus input and output item-stack lists from client to server, used
 * to save a workshop item pattern. Each list is written as a varint count followed by its stacks
 * through the optional item stack codec, which also accepts empty stacks.
 */
package com.solnonex.planetaryterraforming.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public record WorkshopInterfaceJeiTransferPayload(int menuId, List<ItemStack> inputs, List<ItemStack> outputs) implements CustomPacketPayload {
    public static final Type<WorkshopInterfaceJeiTransferPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("planetaryterraforming", "workshop_interface_jei_transfer"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WorkshopInterfaceJeiTransferPayload> STREAM_CODEC =
            StreamCodec.of(WorkshopInterfaceJeiTransferPayload::encode, WorkshopInterfaceJeiTransferPayload::decode);
    private static void encode(RegistryFriendlyByteBuf buf, WorkshopInterfaceJeiTransferPayload p) {
        // Every input is written before the output count, matching the order in which decode reads
        // the two lists.
        buf.writeVarInt(p.menuId()); buf.writeVarInt(p.inputs().size()); for (ItemStack s : p.inputs()) ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, s); buf.writeVarInt(p.outputs().size()); for (ItemStack s : p.outputs()) ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, s);
    }
    private static WorkshopInterfaceJeiTransferPayload decode(RegistryFriendlyByteBuf buf) {
        // Decode accepts only counts from 1 to 9 for each list. A count of 0 or 10 throws
        // IllegalArgumentException before any stack of that list is read, so senders must keep
        // both lists within that range.
        int menu = buf.readVarInt(); int ni = buf.readVarInt(); if (ni < 1 || ni > 9) throw new IllegalArgumentException("Invalid Workshop JEI input count"); List<ItemStack> in = new ArrayList<>();
        // The output count is read and checked only after all the input stacks have been decoded.
        for (int i = 0; i < ni; i++) in.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf)); int no = buf.readVarInt(); if (no < 1 || no > 9) throw new IllegalArgumentException("Invalid Workshop JEI output count"); List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < no; i++) out.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf)); return new WorkshopInterfaceJeiTransferPayload(menu, in, out);
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

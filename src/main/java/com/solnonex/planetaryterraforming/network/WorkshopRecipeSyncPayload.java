/*
 * Carries one workshop machine kind and its recipe list from server to client. The kind is sent as
 * its enum ordinal, so server and client must declare the WorkshopMachineKind constants in the
 * same order. Each recipe's fields are written in a fixed order that decode reads back. The output
 * id is preceded by a presence flag because it may be null.
 */
package com.solnonex.planetaryterraforming.network;

import com.solnonex.planetaryterraforming.machine.WorkshopMachineKind;
import com.solnonex.planetaryterraforming.machine.WorkshopMachineRecipe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record WorkshopRecipeSyncPayload(WorkshopMachineKind kind, List<WorkshopMachineRecipe> recipes) implements CustomPacketPayload {
    public static final Type<WorkshopRecipeSyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("planetaryterraforming", "workshop_recipe_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WorkshopRecipeSyncPayload> STREAM_CODEC =
            StreamCodec.of(WorkshopRecipeSyncPayload::encode, WorkshopRecipeSyncPayload::decode);

    private static void encode(RegistryFriendlyByteBuf buffer, WorkshopRecipeSyncPayload payload) {
        buffer.writeVarInt(payload.kind().ordinal());
        buffer.writeVarInt(payload.recipes().size());
        for (WorkshopMachineRecipe recipe : payload.recipes()) {
            buffer.writeUtf(recipe.name(), 128);
            writeId(buffer, recipe.inputId());
            buffer.writeVarInt(recipe.inputCount());
            // The flag lets a recipe with no output id arrive as null. The output count is still
            // written either way, so the byte layout after the flag is the same in both cases.
            buffer.writeBoolean(recipe.outputId() != null);
            if (recipe.outputId() != null) writeId(buffer, recipe.outputId());
            buffer.writeVarInt(recipe.outputCount());
            buffer.writeVarInt(recipe.processTicks());
            buffer.writeVarInt(recipe.energyPerTick());
            buffer.writeVarInt(recipe.waterInput());
            buffer.writeVarInt(recipe.waterOutput());
            buffer.writeVarInt(recipe.successChancePercent());
            buffer.writeBoolean(recipe.requiresHighCapacityUpgrade());
            buffer.writeBoolean(recipe.requiresFabricationUpgrade());
        }
    }

    private static WorkshopRecipeSyncPayload decode(RegistryFriendlyByteBuf buffer) {
        WorkshopMachineKind[] kinds = WorkshopMachineKind.values();
        // The ordinal is clamped into range rather than rejected. With 3 kinds, a read value of 7
        // becomes index 2 and -1 becomes index 0.
        int kindIndex = Math.max(0, Math.min(kinds.length - 1, buffer.readVarInt()));
        // At most 256 recipes are read per payload, and a negative count reads as zero, so each
        // kind's list should stay within 256 entries.
        int size = Math.max(0, Math.min(256, buffer.readVarInt()));
        List<WorkshopMachineRecipe> recipes = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            String name = buffer.readUtf(128);
            ResourceLocation input = readId(buffer);
            int inputCount = buffer.readVarInt();
            ResourceLocation output = buffer.readBoolean() ? readId(buffer) : null;
            // The eight trailing reads run left to right and are passed by position, in the order
            // encode wrote them from outputCount through requiresFabricationUpgrade.
            recipes.add(new WorkshopMachineRecipe(name, input, inputCount, output, buffer.readVarInt(),
                    buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
                    buffer.readVarInt(), buffer.readBoolean(), buffer.readBoolean()));
        }
        // The decoded list is wrapped with List.copyOf, so the payload's recipe list cannot be
        // modified.
        return new WorkshopRecipeSyncPayload(kinds[kindIndex], List.copyOf(recipes));
    }

    /**
     * Ids are sent as strings capped at 256 characters, and readId throws if the text is not a
     * valid resource location.
     */
    private static void writeId(RegistryFriendlyByteBuf buffer, ResourceLocation id) { buffer.writeUtf(id.toString(), 256); }
    private static ResourceLocation readId(RegistryFriendlyByteBuf buffer) { return ResourceLocation.parse(buffer.readUtf(256)); }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

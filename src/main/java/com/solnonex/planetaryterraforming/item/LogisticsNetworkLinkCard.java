/*
 * Stores and reads a link from a card to a habitat controller: register writes the dimension id,
 * packed controller position and network key into the stack's custom data, read returns that
 * compound, and isBound checks that all three are present.
 */
package com.solnonex.planetaryterraforming.item;

import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class LogisticsNetworkLinkCard extends Item {
    private static final String ROOT = "PT_LogisticsLink";

    public LogisticsNetworkLinkCard(Properties properties) {
        super(properties.stacksTo(1));
    }

    public static void register(ItemStack stack, ServerLevel level, HabitatControllerBlockEntity controller) {
        // The whole link compound is replaced on each call, so registering again overwrites any
        // earlier binding.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            CompoundTag link = new CompoundTag();
            link.putString("Dimension", level.dimension().location().toString());
            link.putLong("Controller", controller.getBlockPos().asLong());
            link.putString("Network", controller.remoteLogisticsNetworkKey());
            tag.put(ROOT, link);
        });
    }

    /**
     * Gives back an empty compound rather than null for any other item or an unbound card, so
     * callers can read keys without null checks.
     */
    public static CompoundTag read(ItemStack stack) {
        if (!(stack.getItem() instanceof LogisticsNetworkLinkCard)) return new CompoundTag();
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.contains(ROOT) ? data.copyTag().getCompound(ROOT) : new CompoundTag();
    }

    public static boolean isBound(ItemStack stack) {
        CompoundTag tag = read(stack);
        // A missing Network or Dimension key reads as an empty string and so counts as unbound.
        return tag.contains("Controller", Tag.TAG_LONG)
                && !tag.getString("Network").isBlank()
                && !tag.getString("Dimension").isBlank();
    }
}

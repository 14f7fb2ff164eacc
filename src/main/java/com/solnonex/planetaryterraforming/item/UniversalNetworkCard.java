/*
 * Item that stores a link to one habitat controller in custom data. The link holds the
 * controller's dimension, packed block position and logistics network key. register writes the
 * link and read extracts it; isBound and matchesController both go through read. The tooltip
 * decodes and shows the linked position.
 */
package com.solnonex.planetaryterraforming.item;

import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

public final class UniversalNetworkCard extends Item {
    private static final String ROOT = "PT_UniversalLogisticsLink";

    public UniversalNetworkCard(Properties properties) {
        // stacksTo(1) keeps each card a single item holding its own link.
        super(properties.stacksTo(1));
    }

    /**
     * Replaces any earlier link under ROOT and keeps other custom-data keys. The network key is
     * captured now, so if the controller's key changes later, matchesController fails.
     */
    public static void register(ItemStack card, ServerLevel level, HabitatControllerBlockEntity controller) {
        CustomData.update(DataComponents.CUSTOM_DATA, card, tag -> {
            CompoundTag link = new CompoundTag();
            link.putString("Dimension", level.dimension().location().toString());
            link.putLong("Controller", controller.getBlockPos().asLong());
            link.putString("Network", controller.remoteLogisticsNetworkKey());
            tag.put(ROOT, link);
        });
    }

    /**
     * Returns an empty compound for non-card items or missing data, so callers can query keys
     * without null checks.
     */
    public static CompoundTag read(ItemStack card) {
        if (!(card.getItem() instanceof UniversalNetworkCard)) {
            return new CompoundTag();
        }

        CustomData data = card.get(DataComponents.CUSTOM_DATA);

        if (data == null || !data.contains(ROOT)) {
            return new CompoundTag();
        }

        // getCompound gives an empty compound if ROOT holds some other tag type.
        return data.copyTag().getCompound(ROOT);
    }

    /**
     * All three fields must be present: Controller as a long tag, and Network and Dimension as
     * non-blank strings.
     */
    public static boolean isBound(ItemStack card) {
        CompoundTag link = read(card);
        return link.contains("Controller", Tag.TAG_LONG)
                && !link.getString("Network").isBlank()
                && !link.getString("Dimension").isBlank();
    }

    /**
     * Position, network key and dimension must all equal the controller's current values. The same
     * block position in another dimension does not match.
     */
    public static boolean matchesController(ItemStack card, ServerLevel level, HabitatControllerBlockEntity controller) {
        if (!isBound(card) || controller == null) {
            return false;
        }

        CompoundTag link = read(card);
        return link.getLong("Controller") == controller.getBlockPos().asLong()
                && link.getString("Network").equals(controller.remoteLogisticsNetworkKey())
                && link.getString("Dimension").equals(level.dimension().location().toString());
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            List<Component> tooltipComponents,
            TooltipFlag tooltipFlag
    ) {
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);
        tooltipComponents.add(Component.literal("Infinite-range + cross-dimensional Wireless Logistics"));
        tooltipComponents.add(Component.literal("Install in the Habitat Logistics Terminal network slot"));
        tooltipComponents.add(Component.literal("Destination network must remain loaded"));

        CompoundTag link = read(stack);
        if (isBound(stack)) {
            // BlockPos.of decodes the long written by asLong in register.
            BlockPos pos = BlockPos.of(link.getLong("Controller"));
            tooltipComponents.add(Component.literal("Linked: " + pos.toShortString()));
        } else {
            tooltipComponents.add(Component.literal("Unlinked — insert into a Habitat Logistics Terminal"));
        }
    }
}

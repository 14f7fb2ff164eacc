/*
 * Appends three fixed tooltip lines, in green, gray and dark gray, to any item stack that
 * PressureEquipment reports as pressure sealed; unsealed stacks get no extra lines.
 */
package com.solnonex.planetaryterraforming.event;

import com.solnonex.planetaryterraforming.item.PressureEquipment;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** Adds pressure seal details to the tooltip of sealed equipment. */
@EventBusSubscriber(modid = "planetaryterraforming")
public final class PressureEquipmentEvents {
    private PressureEquipmentEvents() {}

    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        // Stacks without a seal return before any line is added, so the three lines always appear
        // together and in this order.
        if (!PressureEquipment.hasPressureSeal(stack)) return;
        event.getToolTip().add(Component.literal("Pressure Seal Installed")
                .withStyle(ChatFormatting.GREEN));
        event.getToolTip().add(Component.literal("Sealed piece: 25% pressure damage reduction")
                .withStyle(ChatFormatting.GRAY));
        event.getToolTip().add(Component.literal("Four equipped sealed pieces: full pressure protection")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}

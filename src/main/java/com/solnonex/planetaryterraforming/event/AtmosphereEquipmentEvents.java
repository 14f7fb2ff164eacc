/*
 * Adds two tooltip lines to any non-respirator item that carries an installed respirator tier. The
 * first is the tier name followed by "Installed" in aqua, and the second is its oxygen use
 * percentage in gray.
 */
package com.solnonex.planetaryterraforming.event;

import com.solnonex.planetaryterraforming.item.AtmosphereEquipment;
import com.solnonex.planetaryterraforming.item.RespiratorTier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

@EventBusSubscriber(modid = "planetaryterraforming")
public final class AtmosphereEquipmentEvents {
    private AtmosphereEquipmentEvents() {
    }

    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        // Respirator items themselves are skipped, so only equipment fitted with a respirator gets
        // these lines.
        if (AtmosphereEquipment.isRespiratorItem(stack)) {
            return;
        }

        RespiratorTier installedTier = AtmosphereEquipment.getInstalledRespiratorTier(stack);
        // Items whose tier does not count as installed get no extra lines.
        if (!installedTier.isInstalledTier()) {
            return;
        }

        event.getToolTip().add(
                Component.literal(installedTier.getDisplayName() + " Installed")
                        .withStyle(ChatFormatting.AQUA)
        );
        // For example, a tier reporting 75 shows "Oxygen Use: 75%".
        event.getToolTip().add(
                Component.literal("Oxygen Use: " + installedTier.getOxygenEfficiencyPercent() + "%")
                        .withStyle(ChatFormatting.GRAY)
        );
    }
}

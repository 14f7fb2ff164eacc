/*
 * Adds two item behaviours for ThermalEquipment armor. The anvil hook fits a thermal lining item
 * to compatible armor: it builds the result with installLining and charges the lining's level cost
 * plus one material item. The tooltip hook lists the installed lining and the armor's thermal
 * profile as rounded protection percentages and a signed temperature bias.
 */
package com.solnonex.planetaryterraforming.event;

import com.solnonex.planetaryterraforming.item.ThermalEquipment;
import com.solnonex.planetaryterraforming.item.ThermalLiningType;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

@EventBusSubscriber(modid = "planetaryterraforming")
public final class ThermalEquipmentEvents {
    private ThermalEquipmentEvents() {
    }

    @SubscribeEvent
    public static void onAnvilUpdate(AnvilUpdateEvent event) {
        ItemStack left = event.getLeft();
        ItemStack right = event.getRight();

        ItemStack armor;
        ItemStack lining;
        // Armor and lining are accepted in either anvil slot. A lining in the left slot must be a
        // single item, since the anvil clears that whole slot when the result is taken.
        if (ThermalEquipment.isCompatibleArmor(left) && ThermalEquipment.isThermalLiningItem(right)) {
            armor = left;
            lining = right;
        } else if (ThermalEquipment.isThermalLiningItem(left) && left.getCount() == 1
                && ThermalEquipment.isCompatibleArmor(right)) {
            armor = right;
            lining = left;
        } else {
            return;
        }

        ThermalLiningType newType = ThermalEquipment.getThermalLiningItemType(lining);
        // Lining items whose type is not an installed type produce no anvil result.
        if (!newType.isInstalledType()) {
            return;
        }

        ItemStack output = ThermalEquipment.installLining(armor, newType);
        // An empty stack from installLining means the armor cannot take this lining, so the anvil
        // keeps its default behaviour.
        if (output.isEmpty()) {
            return;
        }

        // The lining cost is added to whatever cost the event already holds. A material cost of 1
        // removes one item from the right slot, whichever of armor or lining sits there.
        event.setCost(event.getCost() + newType.getAnvilLevelCost());
        event.setMaterialCost(1);
        event.setOutput(output);
    }

    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (!ThermalEquipment.isCompatibleArmor(stack)) {
            return;
        }

        ThermalLiningType lining = ThermalEquipment.getInstalledLiningType(stack);
        ThermalEquipment.ThermalProfile profile = ThermalEquipment.getArmorThermalProfile(stack);
        if (lining.isInstalledType()) {
            event.getToolTip().add(Component.literal(lining.getDisplayName() + " Installed")
                    .withStyle(ChatFormatting.AQUA));
        }

        // Protection fractions become whole percentages by rounding, so 0.125 shows as 13%. Values
        // that round to 0 or below are never listed.
        int coldPercent = (int) Math.round(profile.coldProtection() * 100.0D);
        int heatPercent = (int) Math.round(profile.heatProtection() * 100.0D);
        double biasC = profile.temperatureBiasC();
        // When nothing rounds to a visible value, only the installed-lining line, if there is one,
        // has been added.
        if (coldPercent == 0 && heatPercent == 0 && Math.abs(biasC) < 0.05D) {
            return;
        }

        if (coldPercent > 0) {
            event.getToolTip().add(Component.literal("Cold Protection: " + coldPercent + "%")
                    .withStyle(ChatFormatting.GRAY));
        }
        if (heatPercent > 0) {
            event.getToolTip().add(Component.literal("Heat Protection: " + heatPercent + "%")
                    .withStyle(ChatFormatting.GRAY));
        }
        if (Math.abs(biasC) >= 0.05D) {
            String direction = biasC > 0.0D ? "Warming" : "Cooling";
            // %+.1f always prints the sign, so a bias of 1.5 shows as Warming (+1.5C) and -2 as
            // Cooling (-2.0C). Locale.ROOT keeps the decimal separator a dot.
            event.getToolTip().add(Component.literal(String.format(Locale.ROOT, "Thermal Bias: %s (%+.1fC)", direction, biasC))
                    .withStyle(biasC > 0.0D ? ChatFormatting.GOLD : ChatFormatting.AQUA));
        }
    }
}

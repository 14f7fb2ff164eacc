/*
 * Item that carries one installable lining type and shows that type's name and values.
 * ThermalEquipment.getThermalLiningItemType reads the type back from the item.
 */
package com.solnonex.planetaryterraforming.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class ThermalLiningItem extends Item {
    private final ThermalLiningType liningType;

    public ThermalLiningItem(ThermalLiningType liningType, Properties properties) {
        // Stack size is forced to 16 whatever the given properties say.
        super(properties.stacksTo(16));

        // NONE is rejected so every lining item stands for a real lining.
        if (liningType == null || !liningType.isInstalledType()) {
            throw new IllegalArgumentException("ThermalLiningItem requires an installed lining type.");
        }

        this.liningType = liningType;
    }

    public ThermalLiningType getLiningType() {
        return this.liningType;
    }

    @Override
    public Component getName(ItemStack stack) {
        // Uses the enum's literal display name, not a translation key, so the name is not
        // localized.
        return Component.literal(this.liningType.getDisplayName());
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            List<Component> tooltipComponents,
            TooltipFlag tooltipFlag
    ) {
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);

        // Shows the per-coverage fraction times 100, rounded. Adaptive's 0.075 shows as +8% and
        // insulated's 0.10 as +10%.
        if (this.liningType.getColdProtectionPerCoverage() > 0.0D) {
            tooltipComponents.add(
                    Component.literal(
                            "Cold Protection: +"
                                    + (int) Math.round(this.liningType.getColdProtectionPerCoverage() * 100.0D)
                                    + "% x armor coverage"
                    ).withStyle(ChatFormatting.AQUA)
            );
        }

        if (this.liningType.getHeatProtectionPerCoverage() > 0.0D) {
            tooltipComponents.add(
                    Component.literal(
                            "Heat Protection: +"
                                    + (int) Math.round(this.liningType.getHeatProtectionPerCoverage() * 100.0D)
                                    + "% x armor coverage"
                    ).withStyle(ChatFormatting.GOLD)
            );
        }

        double temperatureBias = this.liningType.getTemperatureBiasCPerCoverage();

        // The 0.001 threshold hides a zero bias, so adaptive shows no bias line. Only the sign is
        // shown, not the amount.
        if (Math.abs(temperatureBias) > 0.001D) {
            tooltipComponents.add(
                    Component.literal(
                            temperatureBias > 0.0D
                                    ? "Thermal Bias: Warming"
                                    : "Thermal Bias: Cooling"
                    ).withStyle(ChatFormatting.GRAY)
            );
        }

        tooltipComponents.add(
                Component.literal("Install into any armor piece in an anvil.")
                        .withStyle(ChatFormatting.DARK_GRAY)
        );
    }
}

/*
 * An item that carries one upgrade type and one installable tier. The upgrade manager reads these
 * to decide whether the stack may replace the tier already installed. Its tooltip adds one gray
 * line saying what the type does.
 */
package com.solnonex.planetaryterraforming.upgrade;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class TerraformerUpgradeItem extends Item {
    private final TerraformerUpgradeType upgradeType;
    private final TerraformerUpgradeTier upgradeTier;

    public TerraformerUpgradeItem(
            TerraformerUpgradeType upgradeType,
            TerraformerUpgradeTier upgradeTier,
            Item.Properties properties
    ) {
        super(properties);

        // NONE stands for level 0, so an item at that tier could never pass isHigherThan in the
        // manager; rejecting it here keeps every upgrade item at level 1 or above.
        if (upgradeTier == TerraformerUpgradeTier.NONE) {
            throw new IllegalArgumentException("A Terraformer upgrade item cannot use tier NONE.");
        }

        this.upgradeType = upgradeType;
        this.upgradeTier = upgradeTier;
    }

    public TerraformerUpgradeType getUpgradeType() {
        return upgradeType;
    }

    public TerraformerUpgradeTier getUpgradeTier() {
        return upgradeTier;
    }

    /**
     * Copper gives 1 and Netherite gives 5, the same index the stats tables are read by.
     */
    public int getUpgradeLevel() {
        return upgradeTier.getLevel();
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            Item.TooltipContext context,
            List<Component> tooltip,
            TooltipFlag flag
    ) {
        super.appendHoverText(stack, context, tooltip, flag);

        // The switch expression has no default and covers every upgrade type, so a new type added
        // without a case here stops this from compiling.
        String machineUse = switch (upgradeType) {
            case SPEED -> "Workshop machines: faster processing.";
            case EFFICIENCY -> "Workshop machines: lower FE and water use.";
            case RESTORATION -> "Workshop machines: improved material recovery.";
            case ENERGY_CAPACITY -> "Workshop machines: larger FE buffer and input rate.";
            case RESERVOIR -> "Workshop machines: larger water reservoir.";
            case RANGE -> "Terraformer only: increases restoration radius.";
        };

        tooltip.add(Component.literal(machineUse).withStyle(ChatFormatting.GRAY));
    }
}

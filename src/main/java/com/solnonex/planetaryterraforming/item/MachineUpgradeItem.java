package com.solnonex.planetaryterraforming.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Machine or habitat upgrade whose effect lives in the machine that holds it; the item carries
 * only the description shown in its tooltip.
 */
public class MachineUpgradeItem extends Item {
    private final String description;

    /** Workshop-machine upgrades: one per upgrade slot, so they do not stack. */
    public MachineUpgradeItem(Properties properties, String description) {
        this(properties, description, 1);
    }

    public MachineUpgradeItem(Properties properties, String description, int maxStackSize) {
        super(properties.stacksTo(maxStackSize));
        this.description = description;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents,
                                TooltipFlag tooltipFlag) {
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);
        tooltipComponents.add(Component.literal(description).withStyle(ChatFormatting.GRAY));
    }
}

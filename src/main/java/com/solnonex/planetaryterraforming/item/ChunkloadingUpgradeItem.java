package com.solnonex.planetaryterraforming.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Upgrade that keeps a Terraformer's chunk, or a whole habitat, loaded. The Terraformer and the
 * Habitat Controller install and remove it themselves; the item only explains how.
 */
public class ChunkloadingUpgradeItem extends Item {
    public ChunkloadingUpgradeItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents,
                                TooltipFlag tooltipFlag) {
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);
        tooltipComponents.add(Component.literal("Keeps a Terraformer or a complete habitat loaded")
                .withStyle(ChatFormatting.AQUA));
        tooltipComponents.add(Component.literal("Terraformer: sneak-use to install")
                .withStyle(ChatFormatting.GRAY));
        tooltipComponents.add(Component.literal("Habitat Controller: use to install")
                .withStyle(ChatFormatting.GRAY));
        tooltipComponents.add(Component.literal("Sneak-use with an empty hand to remove")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}

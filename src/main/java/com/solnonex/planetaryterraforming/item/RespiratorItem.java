package com.solnonex.planetaryterraforming.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A respirator of one tier. It is worn on the head (the vanilla head slot or the Curios "head"
 * slot), or installed into a helmet with RespiratorInstallationRecipe.
 */
public class RespiratorItem extends Item implements Equipable {
    private final RespiratorTier respiratorTier;

    /**
     * NONE and null are rejected, so every respirator item gives breathing protection. One per
     * stack, like any worn piece.
     */
    public RespiratorItem(RespiratorTier respiratorTier, Properties properties) {
        super(properties.stacksTo(1));

        if (respiratorTier == null || !respiratorTier.isInstalledTier()) {
            throw new IllegalArgumentException("RespiratorItem requires an installed respirator tier.");
        }

        this.respiratorTier = respiratorTier;
    }

    public RespiratorTier getRespiratorTier() {
        return respiratorTier;
    }

    @Override
    public EquipmentSlot getEquipmentSlot() {
        return EquipmentSlot.HEAD;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Right-click puts it on, swapping with whatever is worn on the head.
        return swapWithEquipmentSlot(this, level, player, hand);
    }

    @Override
    public Component getName(ItemStack stack) {
        return Component.literal(respiratorTier.getDisplayName());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents,
                                TooltipFlag tooltipFlag) {
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);
        // AtmosphereEquipmentEvents skips respirator items, so their own lines are added here.
        tooltipComponents.add(Component.literal("Oxygen Use: " + respiratorTier.getOxygenEfficiencyPercent() + "%")
                .withStyle(ChatFormatting.GRAY));
        tooltipComponents.add(Component.literal("Wear on the head, or craft together with a helmet to install it.")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}

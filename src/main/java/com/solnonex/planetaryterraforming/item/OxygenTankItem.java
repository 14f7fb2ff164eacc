/*
 * Models a single-item oxygen tank whose fill level lives in the stack's custom data, capped by a
 * capacity fixed per tier at construction. getOxygen and setOxygen both clamp to that capacity;
 * fillOxygen and drainOxygen build on them and report how much actually moved, and the durability
 * bar and tooltip show the same clamped value.
 */
package com.solnonex.planetaryterraforming.item;

import com.solnonex.planetaryterraforming.upgrade.TerraformerUpgradeTier;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

public class OxygenTankItem extends Item {
    private static final String NBT_OXYGEN = "PlanetaryTerraformingOxygen";
    private static final int BAR_COLOR = 0x55CCFF;

    private final TerraformerUpgradeTier tankTier;
    private final int oxygenCapacity;

    public OxygenTankItem(TerraformerUpgradeTier tankTier, Properties properties) {
        super(properties.stacksTo(1));

        // Throws for a null tier or one that is not installable, so no tank is built with such a
        // tier.
        if (tankTier == null || !tankTier.isInstallable()) {
            throw new IllegalArgumentException(
                    "OxygenTankItem requires Copper through Netherite tier."
            );
        }

        this.tankTier = tankTier;
        this.oxygenCapacity = capacityForTier(tankTier);
    }

    public TerraformerUpgradeTier getTankTier() {
        return tankTier;
    }

    public int getOxygenCapacity() {
        return oxygenCapacity;
    }

    /**
     * Capacity doubles per tier, from 300 for copper to 4800 for netherite; any other tier gets 0.
     */
    public static int capacityForTier(TerraformerUpgradeTier tier) {
        return switch (tier) {
            case COPPER -> 300;
            case IRON -> 600;
            case GOLD -> 1200;
            case DIAMOND -> 2400;
            case NETHERITE -> 4800;
            default -> 0;
        };
    }

    public int getOxygen(ItemStack stack) {
        if (stack.isEmpty()) {
            return 0;
        }

        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null || !customData.contains(NBT_OXYGEN)) {
            return 0;
        }

        CompoundTag tag = customData.copyTag();
        int stored = tag.getInt(NBT_OXYGEN);

        // Values outside 0..capacity are clamped on read: a stack holding 900 read by a
        // 600-capacity iron tank reports 600, and a stack with no data reports 0.
        return Mth.clamp(stored, 0, oxygenCapacity);
    }

    public void setOxygen(ItemStack stack, int amount) {
        if (stack.isEmpty()) {
            return;
        }

        // Clamping keeps the stored value in range, so asking for 500 on a 300-capacity copper
        // tank stores 300.
        int clamped = Mth.clamp(amount, 0, oxygenCapacity);

        CustomData.update(
                DataComponents.CUSTOM_DATA,
                stack,
                tag -> tag.putInt(NBT_OXYGEN, clamped)
        );
    }

    public int fillOxygen(ItemStack stack, int amount) {
        if (amount <= 0) {
            return 0;
        }

        int stored = getOxygen(stack);
        // Accepts only the free space: with capacity 300, 250 stored and 100 offered, 50 is
        // accepted and the tank ends at 300.
        int accepted = Math.min(amount, oxygenCapacity - stored);

        if (accepted > 0) {
            setOxygen(stack, stored + accepted);
        }

        return accepted;
    }

    public int drainOxygen(ItemStack stack, int amount) {
        if (amount <= 0) {
            return 0;
        }

        int stored = getOxygen(stack);
        // Drains no more than is stored: asking for 100 from a tank holding 40 drains 40 and
        // leaves 0.
        int drained = Math.min(amount, stored);

        if (drained > 0) {
            setOxygen(stack, stored - drained);
        }

        return drained;
    }

    public boolean hasOxygen(ItemStack stack) {
        return getOxygen(stack) > 0;
    }

    public ItemStack createFilledStack() {
        ItemStack stack = new ItemStack(this);
        setOxygen(stack, oxygenCapacity);
        return stack;
    }

    /**
     * Builds a fresh destination tank carrying the source's oxygen, clamped to the destination's
     * capacity, e.g. 1000 from a gold tank becomes 600 in an iron one; a non-tank source yields a
     * tank with no oxygen data.
     */
    public static ItemStack copyOxygenInto(ItemStack source, OxygenTankItem destination) {
        ItemStack result = new ItemStack(destination);

        if (source.getItem() instanceof OxygenTankItem sourceTank) {
            destination.setOxygen(result, sourceTank.getOxygen(source));
        }

        return result;
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        return true;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // Guards the division below against a zero capacity.
        if (oxygenCapacity <= 0) {
            return 0;
        }

        // Scales the fill fraction to the 13-pixel bar: 150 of 300 gives 6.5, rounded to 7.
        double fraction = (double) getOxygen(stack) / (double) oxygenCapacity;
        return Mth.clamp((int) Math.round(13.0 * fraction), 0, 13);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return BAR_COLOR;
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            List<Component> tooltipComponents,
            TooltipFlag tooltipFlag
    ) {
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);

        tooltipComponents.add(
                Component.literal(tankTier.getDisplayName() + " Oxygen Tank")
                        .withStyle(ChatFormatting.AQUA)
        );

        tooltipComponents.add(
                Component.literal("Oxygen: " + getOxygen(stack) + " / " + oxygenCapacity + " O2")
                        .withStyle(ChatFormatting.GRAY)
        );
    }
}

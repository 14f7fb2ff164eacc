package com.solnonex.planetaryterraforming.machine;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Shared carbon fuel checks for machines that consume coal-like supplies.
 */
public final class CarbonFuel {
    private CarbonFuel() {
    }

    /**
     * Coal, charcoal, coal blocks and carbon concentrate count as carbon supply. An empty stack
     * never does.
     */
    public static boolean isCarbonSupply(ItemStack stack) {
        return !stack.isEmpty() && (stack.is(Items.COAL)
                || stack.is(Items.CHARCOAL)
                || stack.is(Items.COAL_BLOCK)
                || stack.is(PlanetaryTerraforming.CARBON_CONCENTRATE.get()));
    }

    /** Each item represents one normal coal, or nine normal coals when it is a coal block. */
    public static int mediaUnits(ItemStack stack) {
        // A coal block is worth 9 media units, and any other carbon supply is worth 1. Non-carbon
        // items and empty stacks are worth 0.
        return stack.isEmpty() ? 0 : stack.is(Items.COAL_BLOCK) ? 9 : isCarbonSupply(stack) ? 1 : 0;
    }

    /** Carbon concentrate burns for a fixed time; other items use their regular burn time. */
    public static int burnTicks(ItemStack stack) {
        if (stack.isEmpty()) {
            return 0;
        }
        if (stack.is(PlanetaryTerraforming.CARBON_CONCENTRATE.get())) {
            return 1600;
        }
        // Negative burn times are clamped, so the result is never below 0.
        return Math.max(0, stack.getBurnTime(null));
    }
}

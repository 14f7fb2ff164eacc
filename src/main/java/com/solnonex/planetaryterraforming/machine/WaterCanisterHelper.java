/*
 * Identifies water buckets and canisters, builds canister stacks, and inserts single items into an
 * ItemStackHandler slot. canInsertOne is the check and insertOne the write, so when the check
 * fails insertOne leaves the slot unchanged and returns false.
 */
package com.solnonex.planetaryterraforming.machine;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.items.ItemStackHandler;

public final class WaterCanisterHelper {
    /**
     * The amount one full canister adds; ManualWaterInteraction requires all of it to fit.
     */
    public static final int WATER_AMOUNT = 1_000;

    private WaterCanisterHelper() {
    }

    public static ItemStack emptyStack() {
        return new ItemStack(PlanetaryTerraforming.EMPTY_WATER_CANISTER.get());
    }

    public static ItemStack fullStack() {
        return new ItemStack(PlanetaryTerraforming.WATER_CANISTER.get());
    }

    public static boolean isFullCanister(ItemStack stack) {
        return !stack.isEmpty() && stack.is(PlanetaryTerraforming.WATER_CANISTER.get());
    }

    public static boolean isEmptyCanister(ItemStack stack) {
        return !stack.isEmpty() && stack.is(PlanetaryTerraforming.EMPTY_WATER_CANISTER.get());
    }

    /**
     * Both the regular water bucket and a full Water Canister are accepted.
     */
    public static boolean isWaterInputContainer(ItemStack stack) {
        return stack.is(Items.WATER_BUCKET) || isFullCanister(stack);
    }

    /**
     * A water bucket maps to an empty bucket; every other input, including a full canister, maps
     * to an empty stack.
     */
    public static ItemStack emptyReturnFor(ItemStack input) {
        if (input.is(Items.WATER_BUCKET)) {
            return new ItemStack(Items.BUCKET);
        }
        return ItemStack.EMPTY;
    }

    public static boolean canInsertOne(ItemStackHandler handler, int slot, ItemStack stack) {
        if (stack.isEmpty() || slot < 0 || slot >= handler.getSlots()) {
            return false;
        }
        ItemStack stored = handler.getStackInSlot(slot);
        if (stored.isEmpty()) {
            // An empty slot accepts the item as long as its slot limit is positive.
            return handler.getSlotLimit(slot) > 0;
        }
        if (!ItemStack.isSameItemSameComponents(stored, stack)) {
            return false;
        }
        // The cap is the smaller of the slot limit and the item's own stack size. In a slot with
        // limit 64, 15 ender pearls (stack size 16) can take one more, but 16 cannot.
        int limit = Math.min(handler.getSlotLimit(slot), stored.getMaxStackSize());
        return stored.getCount() < limit;
    }

    public static boolean insertOne(ItemStackHandler handler, int slot, ItemStack stack) {
        if (!canInsertOne(handler, slot, stack)) {
            return false;
        }
        ItemStack stored = handler.getStackInSlot(slot);
        if (stored.isEmpty()) {
            // A copy set to count 1 is stored, so the caller's stack is not changed and only one
            // item goes in whatever its count.
            ItemStack one = stack.copy();
            one.setCount(1);
            handler.setStackInSlot(slot, one);
        } else {
            // A grown copy is set back through setStackInSlot rather than changing the stored
            // stack in place.
            ItemStack grown = stored.copy();
            grown.grow(1);
            handler.setStackInSlot(slot, grown);
        }
        return true;
    }
}

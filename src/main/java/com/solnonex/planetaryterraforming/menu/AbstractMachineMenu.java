package com.solnonex.planetaryterraforming.menu;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * A menu whose own slots come first, followed by the player's 27 main inventory slots and the 9
 * hotbar slots. Shift-click moves a stack from the menu's slots to the player, and from the player
 * into the menu's slots, or else between main inventory and hotbar.
 */
public abstract class AbstractMachineMenu extends AbstractContainerMenu {
    private final int machineSlots;

    protected AbstractMachineMenu(MenuType<?> type, int containerId, int machineSlots) {
        super(type, containerId);
        this.machineSlots = machineSlots;
    }

    /** The main inventory's three rows from (left, top) and the hotbar 58 px below; added after the menu's own slots. */
    protected void addPlayerInventory(Inventory inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, column + row * 9 + 9, left + column * 18, top + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, left + column * 18, top + 58));
        }
    }

    /** Moves a stack shift-clicked in the player's inventory into the menu's own slots; false when none takes it. */
    protected abstract boolean moveToMachine(ItemStack stack);

    /** Tries each own slot alone and only if it accepts the stack, so nothing is ever merged into an output slot. */
    protected boolean moveToAcceptingSlot(ItemStack stack) {
        for (int i = 0; i < machineSlots; i++) {
            if (slots.get(i).mayPlace(stack) && moveItemStackTo(stack, i, i + 1, false)) return true;
        }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        int playerEnd = machineSlots + 27;
        int hotbarEnd = playerEnd + 9;
        if (index < machineSlots) {
            if (!moveItemStackTo(stack, machineSlots, hotbarEnd, true)) return ItemStack.EMPTY;
        } else if (!moveToMachine(stack)) {
            // What the menu's slots do not take moves between main inventory and hotbar.
            boolean moved = index < playerEnd
                    ? moveItemStackTo(stack, playerEnd, hotbarEnd, false)
                    : moveItemStackTo(stack, machineSlots, playerEnd, false);
            if (!moved) return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return original;
    }
}

package com.solnonex.planetaryterraforming.menu;

import com.solnonex.planetaryterraforming.blockentity.BasicGeneratorBlockEntity;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Menu slot 0 is the fuel slot, 1 to 27 the player's main inventory and 28 to 36 the hotbar. Every
 * value fits a 16-bit data slot (the buffer holds 24,000 FE), so the data is synced unsplit.
 */
public class BasicGeneratorMenu extends AbstractContainerMenu {
    private static final int MACHINE_SLOT_COUNT = BasicGeneratorBlockEntity.SLOT_COUNT;
    private static final int PLAYER_END = MACHINE_SLOT_COUNT + 27;
    private static final int HOTBAR_END = PLAYER_END + 9;

    private final BasicGeneratorBlockEntity generator;
    private final ContainerData data;

    public BasicGeneratorMenu(int containerId, Inventory inventory) {
        // Client copy: the handler and values stay empty until the server syncs them.
        this(containerId, inventory, null, new ItemStackHandler(MACHINE_SLOT_COUNT),
                new SimpleContainerData(BasicGeneratorBlockEntity.GUI_DATA_COUNT));
    }

    public BasicGeneratorMenu(int containerId, Inventory inventory, BasicGeneratorBlockEntity generator) {
        this(containerId, inventory, generator, generator.getMenuItemHandler(), generator.getMenuData());
    }

    private BasicGeneratorMenu(int containerId, Inventory inventory, BasicGeneratorBlockEntity generator,
                               IItemHandler items, ContainerData data) {
        super(TerraformerMenuRegistry.BASIC_GENERATOR_MENU.get(), containerId);
        checkContainerDataCount(data, BasicGeneratorBlockEntity.GUI_DATA_COUNT);
        this.generator = generator;
        this.data = data;
        // Slots sit 1 px inside the screen's 18 px frames (fuel frame at 29,49).
        addSlot(new SlotItemHandler(items, BasicGeneratorBlockEntity.SLOT_FUEL, 30, 50));
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, column + row * 9 + 9, 30 + column * 18, 131 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, 30 + column * 18, 189));
        }
        addDataSlots(data);
    }

    public int getEnergyStored() { return data.get(BasicGeneratorBlockEntity.DATA_ENERGY); }
    public int getEnergyCapacity() { return data.get(BasicGeneratorBlockEntity.DATA_MAX_ENERGY); }
    public int getBurnTime() { return data.get(BasicGeneratorBlockEntity.DATA_BURN_TIME); }
    public int getMaxBurnTime() { return data.get(BasicGeneratorBlockEntity.DATA_MAX_BURN_TIME); }
    public boolean isNetworked() { return data.get(BasicGeneratorBlockEntity.DATA_HABITAT) != 0; }

    @Override
    public boolean stillValid(Player player) {
        // The client copy has no generator and never closes itself; the server copy decides.
        return generator == null || generator.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (index < MACHINE_SLOT_COUNT) {
            if (!moveItemStackTo(stack, MACHINE_SLOT_COUNT, HOTBAR_END, true)) return ItemStack.EMPTY;
        } else if (!(BasicGeneratorBlockEntity.isFuel(stack) && moveItemStackTo(stack, 0, MACHINE_SLOT_COUNT, false))) {
            // Non-fuel, or fuel the slot cannot take, moves between main inventory and hotbar.
            boolean moved = index < PLAYER_END
                    ? moveItemStackTo(stack, PLAYER_END, HOTBAR_END, false)
                    : moveItemStackTo(stack, MACHINE_SLOT_COUNT, PLAYER_END, false);
            if (!moved) return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return original;
    }
}

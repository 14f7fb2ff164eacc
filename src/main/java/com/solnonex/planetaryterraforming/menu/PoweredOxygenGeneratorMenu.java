package com.solnonex.planetaryterraforming.menu;

import com.solnonex.planetaryterraforming.blockentity.PoweredOxygenGeneratorBlockEntity;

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
 * Menu slots follow the screen's frames left to right: 0 water container, 1 returned container
 * (handler slot 2), 2 oxygen tank (handler slot 1). Then 3 to 29 are the player's main inventory
 * and 30 to 38 the hotbar. The 100,000 FE buffer does not fit a 16-bit data slot, so the block
 * entity sends energy and capacity as low and high halves, which the getters put back together.
 */
public class PoweredOxygenGeneratorMenu extends AbstractContainerMenu {
    private static final int MACHINE_SLOT_COUNT = PoweredOxygenGeneratorBlockEntity.SLOT_COUNT;
    private static final int PLAYER_END = MACHINE_SLOT_COUNT + 27;
    private static final int HOTBAR_END = PLAYER_END + 9;

    private final PoweredOxygenGeneratorBlockEntity generator;
    private final ContainerData data;

    public PoweredOxygenGeneratorMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, null, new ItemStackHandler(MACHINE_SLOT_COUNT),
                new SimpleContainerData(PoweredOxygenGeneratorBlockEntity.GUI_DATA_COUNT));
    }

    public PoweredOxygenGeneratorMenu(int containerId, Inventory inventory, PoweredOxygenGeneratorBlockEntity generator) {
        this(containerId, inventory, generator, generator.getMenuItemHandler(), generator.getMenuData());
    }

    private PoweredOxygenGeneratorMenu(int containerId, Inventory inventory, PoweredOxygenGeneratorBlockEntity generator,
                                       IItemHandler items, ContainerData data) {
        super(TerraformerMenuRegistry.POWERED_OXYGEN_GENERATOR_MENU.get(), containerId);
        checkContainerDataCount(data, PoweredOxygenGeneratorBlockEntity.GUI_DATA_COUNT);
        this.generator = generator;
        this.data = data;
        // Slots sit 1 px inside the screen's frames at x 45, 101, 157 and y 45.
        addSlot(new SlotItemHandler(items, PoweredOxygenGeneratorBlockEntity.SLOT_WATER_CONTAINER, 46, 46));
        addSlot(new SlotItemHandler(items, PoweredOxygenGeneratorBlockEntity.SLOT_CONTAINER_OUTPUT, 102, 46));
        addSlot(new SlotItemHandler(items, PoweredOxygenGeneratorBlockEntity.SLOT_OXYGEN_TANK, 158, 46));
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, column + row * 9 + 9, 30 + column * 18, 149 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, 30 + column * 18, 207));
        }
        addDataSlots(data);
    }

    public int getWaterAmount() { return data.get(PoweredOxygenGeneratorBlockEntity.DATA_WATER); }
    public int getWaterCapacity() { return data.get(PoweredOxygenGeneratorBlockEntity.DATA_MAX_WATER); }
    public int getOxygenBuffer() { return data.get(PoweredOxygenGeneratorBlockEntity.DATA_OXYGEN); }
    public int getOxygenBufferCapacity() { return data.get(PoweredOxygenGeneratorBlockEntity.DATA_MAX_OXYGEN); }

    /** The low half is masked because a half of 32768 or more arrives sign-extended. */
    private int joined(int low, int high) {
        return data.get(low) & 0xFFFF | data.get(high) << 16;
    }

    public int getEnergyStored() {
        return joined(PoweredOxygenGeneratorBlockEntity.DATA_ENERGY_LOW, PoweredOxygenGeneratorBlockEntity.DATA_ENERGY_HIGH);
    }

    public int getEnergyCapacity() {
        return joined(PoweredOxygenGeneratorBlockEntity.DATA_MAX_ENERGY_LOW, PoweredOxygenGeneratorBlockEntity.DATA_MAX_ENERGY_HIGH);
    }

    @Override
    public boolean stillValid(Player player) {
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
        } else {
            // Each machine slot is tried alone and only if it accepts the item, so nothing is ever
            // merged into the return slot.
            boolean moved = false;
            for (int i = 0; i < MACHINE_SLOT_COUNT && !moved; i++) {
                if (slots.get(i).mayPlace(stack)) moved = moveItemStackTo(stack, i, i + 1, false);
            }
            if (!moved) {
                moved = index < PLAYER_END
                        ? moveItemStackTo(stack, PLAYER_END, HOTBAR_END, false)
                        : moveItemStackTo(stack, MACHINE_SLOT_COUNT, PLAYER_END, false);
            }
            if (!moved) return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return original;
    }
}

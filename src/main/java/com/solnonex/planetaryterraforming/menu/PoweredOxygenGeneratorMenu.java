package com.solnonex.planetaryterraforming.menu;

import com.solnonex.planetaryterraforming.blockentity.PoweredOxygenGeneratorBlockEntity;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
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
public class PoweredOxygenGeneratorMenu extends AbstractMachineMenu {
    private static final int MACHINE_SLOT_COUNT = PoweredOxygenGeneratorBlockEntity.SLOT_COUNT;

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
        super(TerraformerMenuRegistry.POWERED_OXYGEN_GENERATOR_MENU.get(), containerId, MACHINE_SLOT_COUNT);
        checkContainerDataCount(data, PoweredOxygenGeneratorBlockEntity.GUI_DATA_COUNT);
        this.generator = generator;
        this.data = data;
        // Slots sit 1 px inside the screen's frames at x 45, 101, 157 and y 45.
        addSlot(new SlotItemHandler(items, PoweredOxygenGeneratorBlockEntity.SLOT_WATER_CONTAINER, 46, 46));
        addSlot(new SlotItemHandler(items, PoweredOxygenGeneratorBlockEntity.SLOT_CONTAINER_OUTPUT, 102, 46));
        addSlot(new SlotItemHandler(items, PoweredOxygenGeneratorBlockEntity.SLOT_OXYGEN_TANK, 158, 46));
        addPlayerInventory(inventory, 30, 149);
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
    protected boolean moveToMachine(ItemStack stack) {
        return moveToAcceptingSlot(stack);
    }
}

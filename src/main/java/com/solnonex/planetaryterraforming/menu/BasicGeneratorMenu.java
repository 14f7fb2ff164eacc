package com.solnonex.planetaryterraforming.menu;

import com.solnonex.planetaryterraforming.blockentity.BasicGeneratorBlockEntity;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Menu slot 0 is the fuel slot, 1 to 27 the player's main inventory and 28 to 36 the hotbar. Every
 * value fits a 16-bit data slot (the buffer holds 24,000 FE), so the data is synced unsplit.
 */
public class BasicGeneratorMenu extends AbstractMachineMenu {
    private static final int MACHINE_SLOT_COUNT = BasicGeneratorBlockEntity.SLOT_COUNT;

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
        super(TerraformerMenuRegistry.BASIC_GENERATOR_MENU.get(), containerId, MACHINE_SLOT_COUNT);
        checkContainerDataCount(data, BasicGeneratorBlockEntity.GUI_DATA_COUNT);
        this.generator = generator;
        this.data = data;
        // Slots sit 1 px inside the screen's 18 px frames (fuel frame at 29,49).
        addSlot(new SlotItemHandler(items, BasicGeneratorBlockEntity.SLOT_FUEL, 30, 50));
        addPlayerInventory(inventory, 30, 131);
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
    protected boolean moveToMachine(ItemStack stack) {
        return BasicGeneratorBlockEntity.isFuel(stack) && moveItemStackTo(stack, 0, MACHINE_SLOT_COUNT, false);
    }
}

/*
 * Connects a primitive oxygen generator's item slots and synced status values to its screen. The
 * public constructor that takes a generator uses that generator's own handler and data. The
 * constructor without one builds a blank handler and data array of matching sizes, and the menu's
 * synchronisation fills them with the generator's values. Both paths go through the private
 * constructor, which adds the four machine slots, then the player's slots, then the data slots.
 * The getters read the synced values by their index.
 */
package com.solnonex.planetaryterraforming.menu;

import com.solnonex.planetaryterraforming.blockentity.PrimitiveOxygenGeneratorBlockEntity;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Menu slots follow the screen's frames left to right: 0 fuel, 1 water container, 2 returned
 * container (handler slot 3), 3 oxygen tank (handler slot 2). Then 4 to 30 are the player's main
 * inventory and 31 to 39 the hotbar. All values fit a 16-bit data slot.
 */
public class PrimitiveOxygenGeneratorMenu extends AbstractMachineMenu {
    private static final int MACHINE_SLOT_COUNT = PrimitiveOxygenGeneratorBlockEntity.SLOT_COUNT;

    private final PrimitiveOxygenGeneratorBlockEntity generator;
    private final ContainerData data;

    public PrimitiveOxygenGeneratorMenu(int containerId, Inventory inventory) {
        // The blank handler is sized to the generator's slot count, so that each slot constant
        // used below is a valid index.
        this(containerId, inventory, null, new ItemStackHandler(MACHINE_SLOT_COUNT),
                new SimpleContainerData(PrimitiveOxygenGeneratorBlockEntity.GUI_DATA_COUNT));
    }

    public PrimitiveOxygenGeneratorMenu(int containerId, Inventory inventory, PrimitiveOxygenGeneratorBlockEntity generator) {
        this(containerId, inventory, generator, generator.getMenuItemHandler(), generator.getMenuData());
    }

    private PrimitiveOxygenGeneratorMenu(int containerId, Inventory inventory, PrimitiveOxygenGeneratorBlockEntity generator,
                                         IItemHandler items, ContainerData data) {
        super(TerraformerMenuRegistry.PRIMITIVE_OXYGEN_GENERATOR_MENU.get(), containerId, MACHINE_SLOT_COUNT);
        // This throws if the data array holds fewer values than the getters read, so a short array
        // fails when the menu is built rather than on a later read.
        checkContainerDataCount(data, PrimitiveOxygenGeneratorBlockEntity.GUI_DATA_COUNT);
        this.generator = generator;
        this.data = data;
        // Slots sit 1 px inside the screen's frames at x 20, 72, 124, 176 and y 45.
        addSlot(new SlotItemHandler(items, PrimitiveOxygenGeneratorBlockEntity.SLOT_FUEL, 21, 46));
        addSlot(new SlotItemHandler(items, PrimitiveOxygenGeneratorBlockEntity.SLOT_WATER_CONTAINER, 73, 46));
        addSlot(new SlotItemHandler(items, PrimitiveOxygenGeneratorBlockEntity.SLOT_CONTAINER_OUTPUT, 125, 46));
        addSlot(new SlotItemHandler(items, PrimitiveOxygenGeneratorBlockEntity.SLOT_OXYGEN_TANK, 177, 46));
        addPlayerInventory(inventory, 30, 149);
        // This registers every data value for syncing to the client copy; each getter below reads
        // one of these indices.
        addDataSlots(data);
    }

    public int getWaterAmount() { return data.get(PrimitiveOxygenGeneratorBlockEntity.DATA_WATER); }
    public int getWaterCapacity() { return data.get(PrimitiveOxygenGeneratorBlockEntity.DATA_MAX_WATER); }
    public int getOxygenBuffer() { return data.get(PrimitiveOxygenGeneratorBlockEntity.DATA_OXYGEN); }
    public int getOxygenBufferCapacity() { return data.get(PrimitiveOxygenGeneratorBlockEntity.DATA_MAX_OXYGEN); }
    public int getBurnTime() { return data.get(PrimitiveOxygenGeneratorBlockEntity.DATA_BURN_TIME); }
    public int getMaxBurnTime() { return data.get(PrimitiveOxygenGeneratorBlockEntity.DATA_MAX_BURN_TIME); }

    @Override
    public boolean stillValid(Player player) {
        // A menu built without a generator never closes on its own; otherwise the generator
        // decides.
        return generator == null || generator.stillValid(player);
    }

    @Override
    protected boolean moveToMachine(ItemStack stack) {
        return moveToAcceptingSlot(stack);
    }
}

package com.solnonex.planetaryterraforming.menu;

import com.solnonex.planetaryterraforming.blockentity.IndustrialGeneratorBlockEntity;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Menu slot 0 is the solid fuel slot, 1 to 27 the player's main inventory and 28 to 36 the hotbar.
 * The 256,000 FE buffer does not fit a 16-bit data slot, so the block entity already sends energy
 * and capacity as low and high halves, which the getters put back together.
 */
public class IndustrialGeneratorMenu extends AbstractMachineMenu {
    public static final int BUTTON_TOGGLE_HABITAT_LAVA = 3052;

    private static final int MACHINE_SLOT_COUNT = IndustrialGeneratorBlockEntity.SLOT_COUNT;

    private final IndustrialGeneratorBlockEntity generator;
    private final ContainerData data;

    public IndustrialGeneratorMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, null, new ItemStackHandler(MACHINE_SLOT_COUNT),
                new SimpleContainerData(IndustrialGeneratorBlockEntity.GUI_DATA_COUNT));
    }

    public IndustrialGeneratorMenu(int containerId, Inventory inventory, IndustrialGeneratorBlockEntity generator) {
        this(containerId, inventory, generator, generator.getItemHandler(), generator.getMenuData());
    }

    private IndustrialGeneratorMenu(int containerId, Inventory inventory, IndustrialGeneratorBlockEntity generator,
                                    IItemHandler items, ContainerData data) {
        super(TerraformerMenuRegistry.INDUSTRIAL_GENERATOR_MENU.get(), containerId, MACHINE_SLOT_COUNT);
        checkContainerDataCount(data, IndustrialGeneratorBlockEntity.GUI_DATA_COUNT);
        this.generator = generator;
        this.data = data;
        // Same layout as the basic generator: slots 1 px inside the screen's frames.
        addSlot(new SlotItemHandler(items, IndustrialGeneratorBlockEntity.SLOT_FUEL, 30, 50));
        addPlayerInventory(inventory, 30, 131);
        addDataSlots(data);
    }

    /** The low half is masked because a half of 32768 or more arrives sign-extended. */
    private int joined(int low, int high) {
        return data.get(low) & 0xFFFF | data.get(high) << 16;
    }

    public int getEnergyStored() {
        return joined(IndustrialGeneratorBlockEntity.DATA_ENERGY, IndustrialGeneratorBlockEntity.DATA_ENERGY_HIGH);
    }

    public int getEnergyCapacity() {
        return joined(IndustrialGeneratorBlockEntity.DATA_MAX_ENERGY, IndustrialGeneratorBlockEntity.DATA_MAX_ENERGY_HIGH);
    }

    public int getBurnTime() { return data.get(IndustrialGeneratorBlockEntity.DATA_BURN); }
    public int getMaxBurnTime() { return data.get(IndustrialGeneratorBlockEntity.DATA_MAX_BURN); }
    public int getLavaStored() { return data.get(IndustrialGeneratorBlockEntity.DATA_LAVA); }
    public int getLavaCapacity() { return data.get(IndustrialGeneratorBlockEntity.DATA_MAX_LAVA); }
    public boolean isNetworked() { return data.get(IndustrialGeneratorBlockEntity.DATA_HABITAT) != 0; }
    public boolean isHabitatAutoLava() { return data.get(IndustrialGeneratorBlockEntity.DATA_AUTO_LAVA) != 0; }
    public boolean isGenerating() { return data.get(IndustrialGeneratorBlockEntity.DATA_ACTIVE) != 0; }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // The screen only offers the toggle while the generator is on a habitat grid; the server
        // copy checks the same.
        if (id != BUTTON_TOGGLE_HABITAT_LAVA || generator == null || !stillValid(player) || !isNetworked()) {
            return false;
        }
        generator.toggleHabitatAutoLava();
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        return generator == null || generator.stillValid(player);
    }

    @Override
    protected boolean moveToMachine(ItemStack stack) {
        return IndustrialGeneratorBlockEntity.isFuel(stack) && moveItemStackTo(stack, 0, MACHINE_SLOT_COUNT, false);
    }
}

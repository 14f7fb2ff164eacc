package com.solnonex.planetaryterraforming.menu;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.HabitatLifeSupportPanelBlockEntity;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Read-only environment readouts of the controller plus its environment upgrade slot. Menu slot 0
 * is service slot 3 (the slot the oxygen processor leaves out), 1 to 27 the player's main
 * inventory and 28 to 36 the hotbar. Each of the 155 controller values is synced as two 16-bit
 * slots, as in HabitatOxygenProcessorMenu.
 */
public class HabitatEnvironmentControllerMenu extends AbstractMachineMenu {
    private static final int SERVICE_ENVIRONMENT_UPGRADE = 3;
    private static final int MACHINE_SLOT_COUNT = 1;

    private final ContainerData data;
    private final HabitatLifeSupportPanelBlockEntity panel;

    public HabitatEnvironmentControllerMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, null, new ItemStackHandler(6), new SimpleContainerData(155));
    }

    public HabitatEnvironmentControllerMenu(int containerId, Inventory playerInventory,
                                            HabitatLifeSupportPanelBlockEntity panel,
                                            HabitatControllerBlockEntity controller) {
        this(containerId, playerInventory, panel, controller.getServiceInventory(), controller.getMenuData());
    }

    private HabitatEnvironmentControllerMenu(int containerId, Inventory playerInventory,
                                             HabitatLifeSupportPanelBlockEntity panel,
                                             IItemHandler serviceInventory, ContainerData data) {
        super(TerraformerMenuRegistry.HABITAT_ENVIRONMENT_CONTROLLER_MENU.get(), containerId, MACHINE_SLOT_COUNT);
        checkContainerDataCount(data, 155);
        this.panel = panel;
        this.data = data;

        // Slots sit 1 px inside the screen's frames (upgrade frame at 32,53, inventory at 57,220).
        addSlot(new SlotItemHandler(serviceInventory, SERVICE_ENVIRONMENT_UPGRADE, 33, 54) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.is(PlanetaryTerraforming.HABITAT_ENVIRONMENT_UPGRADE.get());
            }
        });
        addPlayerInventory(playerInventory, 58, 221);

        // Even slot 2n carries the low 16 bits of value n, odd slot 2n+1 the high 16 bits.
        addDataSlots(new ContainerData() {
            @Override
            public int get(int index) {
                return data.get(index / 2) >>> (index % 2 * 16) & 0xFFFF;
            }

            @Override
            public void set(int index, int value) {
                int old = data.get(index / 2);
                data.set(index / 2, index % 2 == 0 ? old & ~0xFFFF | value & 0xFFFF : old & 0xFFFF | (value & 0xFFFF) << 16);
            }

            @Override
            public int getCount() {
                return data.getCount() * 2;
            }
        });
    }

    public int getEnergy() { return data.get(0); }
    public int getEnergyCapacity() { return data.get(1); }
    public int getOxygen() { return data.get(2); }
    public int getOxygenCapacity() { return data.get(3); }
    public int getPressure() { return data.get(4); }
    public boolean isSealed() { return data.get(5) != 0; }
    public int getVolume() { return data.get(10); }
    public int getTier() { return data.get(119); }
    public int getClimate() { return data.get(120); }
    /** Tenths of a percent per second; the screen divides by 10. */
    public int getPressureGain() { return data.get(126); }
    public int getEnergyPercent() { return data.get(127); }
    public int getClimateRecovery() { return data.get(128); }
    public int getClimateDecay() { return data.get(129); }
    public int getWaterReclaimPercent() { return data.get(131); }

    @Override
    public boolean stillValid(Player player) {
        // The client copy has no panel and stays open; the server copy needs the panel within 8
        // blocks.
        return panel == null
                || !panel.isRemoved()
                    && player.distanceToSqr(panel.getBlockPos().getX() + 0.5, panel.getBlockPos().getY() + 0.5,
                        panel.getBlockPos().getZ() + 0.5) <= 64.0;
    }

    @Override
    protected boolean moveToMachine(ItemStack stack) {
        return moveToAcceptingSlot(stack);
    }
}

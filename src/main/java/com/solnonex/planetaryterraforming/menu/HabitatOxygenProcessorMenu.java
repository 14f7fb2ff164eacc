/*
 * Menu for the habitat oxygen processor, opened from a life support panel but backed by a
 * controller's service inventory and menu data. Five filtered machine slots map to service
 * inventory indices 0, 1, 2, 4 and 5, followed by 36 player slots. Each of the controller's 155
 * integer values is synced as two 16-bit data slots and reassembled into the same data object,
 * which the getters read by index. Buttons 3010 to 3012 act on the controller found through the
 * panel. Shift-click routes items by type into their machine slot, or else between main inventory
 * and hotbar.
 */
package com.solnonex.planetaryterraforming.menu;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.HabitatLifeSupportPanelBlockEntity;
import com.solnonex.planetaryterraforming.item.OxygenTankItem;
import com.solnonex.planetaryterraforming.machine.WaterCanisterHelper;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

public class HabitatOxygenProcessorMenu extends AbstractContainerMenu {
    /**
     * Menu slot layout: machine 0 to 4, main inventory 5 to 31, hotbar 32 to 40; the END values
     * are exclusive.
     */
    private static final int MACHINE_SLOT_COUNT = 5;
    private static final int PLAYER_INVENTORY_START = MACHINE_SLOT_COUNT;
    private static final int PLAYER_INVENTORY_END = PLAYER_INVENTORY_START + 27;
    private static final int HOTBAR_START = PLAYER_INVENTORY_END;
    private static final int HOTBAR_END = HOTBAR_START + 9;

    private final ContainerData data;
    private final HabitatLifeSupportPanelBlockEntity panel;

    public HabitatOxygenProcessorMenu(int containerId, Inventory playerInventory) {
        // Client-side constructor: a blank 6-slot handler and 155 zeros are filled by syncing.
        // With a null panel, stillValid passes and the controller buttons return false.
        this(containerId, playerInventory, null, new ItemStackHandler(6), new SimpleContainerData(155));
    }

    public HabitatOxygenProcessorMenu(
            int containerId,
            Inventory playerInventory,
            HabitatLifeSupportPanelBlockEntity panel,
            HabitatControllerBlockEntity controller
    ) {
        this(
                containerId,
                playerInventory,
                panel,
                controller.getServiceInventory(),
                controller.getMenuData()
        );
    }

    private HabitatOxygenProcessorMenu(
            int containerId,
            Inventory playerInventory,
            HabitatLifeSupportPanelBlockEntity panel,
            IItemHandler serviceInventory,
            ContainerData data
    ) {
        super(TerraformerMenuRegistry.HABITAT_OXYGEN_PROCESSOR_MENU.get(), containerId);
        // Throws if the data holds fewer than 155 values, since the getters read indices up to
        // 134.
        checkContainerDataCount(data, 155);
        this.panel = panel;
        this.data = data;

        this.addSlot(new FilteredSlot(serviceInventory, 0, 23, 48, InputKind.WATER));
        this.addSlot(new FilteredSlot(serviceInventory, 1, 69, 48, InputKind.CARBON));
        this.addSlot(new FilteredSlot(serviceInventory, 2, 115, 48, InputKind.UPGRADE));
        // Menu slot 3 is backed by service index 4; handler index 3 gets no slot in this menu. The
        // OUTPUT kind refuses placement, so players can only take from it.
        this.addSlot(new FilteredSlot(serviceInventory, 4, 161, 48, InputKind.OUTPUT));
        // Menu slot 4 backed by service index 5; quickMoveStack sends oxygen tanks to the menu
        // range 4 to 5.
        this.addSlot(new FilteredSlot(serviceInventory, 5, 23, 76, InputKind.TANK));

        this.addPlayerInventory(playerInventory);
        this.addSplitData(data);
    }

    private void addPlayerInventory(Inventory playerInventory) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Main inventory indices 9 to 35 in three rows, then the hotbar below at y=140.
                this.addSlot(new Slot(
                        playerInventory,
                        column + row * 9 + 9,
                        221 + column * 18,
                        64 + row * 18
                ));
            }
        }

        for (int column = 0; column < 9; column++) {
            this.addSlot(new Slot(playerInventory, column, 221 + column * 18, 140));
        }
    }

    // Syncs each 32-bit value as two 16-bit data slots (even index = low half, odd index = high half).
    private void addSplitData(ContainerData source) {
        this.addDataSlots(new ContainerData() {
            @Override
            public int get(int index) {
                // Example: a stored 70000 gives 70000 & 65535 = 4464 at the even index and 70000
                // >>> 16 = 1 at the odd one.
                return source.get(index / 2) >>> (index % 2 * 16) & 65535;
            }

            @Override
            public void set(int index, int value) {
                // Merges one received half into the stored value and keeps the other, so the
                // getters read whole values from source. Starting at 0, a low half of 4464 gives
                // 4464, then a high half of 1 gives 4464 | 65536 = 70000. Masking value also drops
                // sign extension.
                int old = source.get(index / 2);
                source.set(
                        index / 2,
                        index % 2 == 0
                                ? old & ~65535 | value & 65535
                                : old & 65535 | (value & 65535) << 16
                );
            }

            @Override
            public int getCount() {
                // Twice the source count, so 155 values become 310 data slots.
                return source.getCount() * 2;
            }
        });
    }

    public boolean hasStorage() {
        return this.value(18) > 0;
    }

    public boolean isAutoInput() {
        return this.value(132) != 0;
    }

    public int getOxygenFuelFilter() {
        return this.value(134);
    }

    public boolean isAutoOutput() {
        return this.value(133) != 0;
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        // Other ids fall to the default handling, which returns false.
        if (buttonId == 3010 || buttonId == 3011 || buttonId == 3012) {
            if (this.panel != null && this.stillValid(player)) {
                // The controller is looked up through the panel on each click, and the action also
                // needs active habitat storage; otherwise the click returns false.
                HabitatControllerBlockEntity controller = this.panel.findController();
                if (controller != null && controller.hasActiveHabitatStorage()) {
                    if (buttonId == 3010) {
                        controller.toggleOxygenAutoInput();
                    } else if (buttonId == 3011) {
                        controller.toggleOxygenAutoOutput();
                    } else {
                        controller.cycleOxygenFuelFilter();
                    }
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return super.clickMenuButton(player, buttonId);
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // Same reach rule as the fluid tank menu: a squared distance of at most 64 from the
        // panel's block centre.
        return this.panel == null
                || !this.panel.isRemoved()
                    && player.distanceToSqr(
                        this.panel.getBlockPos().getX() + 0.5,
                        this.panel.getBlockPos().getY() + 0.5,
                        this.panel.getBlockPos().getZ() + 0.5
                    ) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= this.slots.size()) {
            return ItemStack.EMPTY;
        }

        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();
        // The copy keeps the pre-move count, used both to detect that nothing moved and as the
        // return value.
        ItemStack original = stack.copy();
        if (index < MACHINE_SLOT_COUNT) {
            // Machine slots empty into the player slots, filling from the hotbar end first.
            if (!this.moveItemStackTo(stack, PLAYER_INVENTORY_START, HOTBAR_END, true)) {
                return ItemStack.EMPTY;
            }
        } else {
            boolean moved = false;
            // Each item type tries only its matching machine slot, the same types the FilteredSlot
            // filters accept.
            if (WaterCanisterHelper.isWaterInputContainer(stack)) {
                moved = this.moveItemStackTo(stack, 0, 1, false);
            } else if (stack.is(Items.COAL) || stack.is(Items.CHARCOAL)) {
                moved = this.moveItemStackTo(stack, 1, 2, false);
            } else if (stack.getItem() instanceof OxygenTankItem) {
                moved = this.moveItemStackTo(stack, 4, MACHINE_SLOT_COUNT, false);
            } else if (stack.is(PlanetaryTerraforming.HABITAT_LIFE_SUPPORT_UPGRADE.get())) {
                moved = this.moveItemStackTo(stack, 2, 3, false);
            }

            // Fallback for unrouted or unplaceable items: main inventory items go to the hotbar
            // and hotbar items go to the main inventory; if that fails too, the move is abandoned.
            if (!moved) {
                if (index >= MACHINE_SLOT_COUNT && index < PLAYER_INVENTORY_END) {
                    if (!this.moveItemStackTo(stack, HOTBAR_START, HOTBAR_END, false)) {
                        return ItemStack.EMPTY;
                    }
                } else if (index >= HOTBAR_START
                        && index < HOTBAR_END
                        && !this.moveItemStackTo(stack, PLAYER_INVENTORY_START, HOTBAR_START, false)) {
                    return ItemStack.EMPTY;
                }
            }
        }

        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }

        // Returning EMPTY when the count is unchanged tells the caller nothing moved.
        if (stack.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }

        slot.onTake(player, stack);
        return original;
    }

    /**
     * Each getter returns one reassembled 32-bit value; the indices must match the order of values
     * in the controller's menu data.
     */
    public int getEnergy() {
        return this.value(0);
    }

    public int getEnergyCapacity() {
        return this.value(1);
    }

    public int getWater() {
        return this.value(115);
    }

    public int getWaterCapacity() {
        return this.value(116);
    }

    public int getCarbon() {
        return this.value(117);
    }

    public int getCarbonCapacity() {
        return this.value(121);
    }

    public int getOxygen() {
        return this.value(2);
    }

    public int getOxygenCapacity() {
        return this.value(3);
    }

    public int getFilter() {
        return this.value(122);
    }

    public int getFilterCapacity() {
        return this.value(123);
    }

    public int getProduction() {
        return this.value(124);
    }

    public int getProductionCapacity() {
        return this.value(125);
    }

    public int getTier() {
        return this.value(118);
    }

    public int getEmptyBuckets() {
        return this.value(130);
    }

    private int value(int index) {
        return this.data.get(index);
    }

    /**
     * Item-handler slot that limits what a player may place by its InputKind; OUTPUT accepts
     * nothing.
     */
    private static final class FilteredSlot extends SlotItemHandler {
        private final InputKind kind;

        private FilteredSlot(IItemHandler handler, int index, int x, int y, InputKind kind) {
            super(handler, index, x, y);
            this.kind = kind;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return switch (this.kind) {
                case WATER -> WaterCanisterHelper.isWaterInputContainer(stack);
                case CARBON -> stack.is(Items.COAL) || stack.is(Items.CHARCOAL);
                case UPGRADE -> stack.is(PlanetaryTerraforming.HABITAT_LIFE_SUPPORT_UPGRADE.get());
                case TANK -> stack.getItem() instanceof OxygenTankItem;
                case OUTPUT -> false;
            };
        }
    }

    private enum InputKind {
        WATER,
        CARBON,
        UPGRADE,
        OUTPUT,
        TANK
    }
}

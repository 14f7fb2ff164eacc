/*
 * Container menu for a workshop machine. It puts eight machine slots over the machine's item
 * handler, then 27 main-inventory slots and 9 hotbar slots. Each integer of the machine's GUI data
 * is sent as two 16-bit data slots and rebuilt on the receiving side. Button clicks go to
 * clickMenuButton, which calls the machine. Slot visibility, placement rules and shift-click
 * routing all read the machine kind from that synced data, so they change with the kind.
 */
package com.solnonex.planetaryterraforming.menu;

import com.solnonex.planetaryterraforming.blockentity.WorkshopMachineBlockEntity;
import com.solnonex.planetaryterraforming.machine.WaterCanisterHelper;
import com.solnonex.planetaryterraforming.machine.WorkshopMachineKind;
import com.solnonex.planetaryterraforming.machine.WorkshopMachineRecipes;
import com.solnonex.planetaryterraforming.upgrade.TerraformerUpgradeItem;
import com.solnonex.planetaryterraforming.upgrade.TerraformerUpgradeType;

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

public class WorkshopMachineMenu extends AbstractContainerMenu {
    /**
     * Button ids arrive through clickMenuButton. Only previous/next recipe, habitat auto output
     * and set/clear input filter are handled there; any other id makes it return false.
     */
    public static final int BUTTON_PREVIOUS_RECIPE = 3000, BUTTON_NEXT_RECIPE = 3001, BUTTON_TOGGLE_CONTINUOUS = 3002,
            BUTTON_TOGGLE_RUNNING = 3003, BUTTON_ADD_QUEUE = 3004, BUTTON_REMOVE_QUEUE = 3005,
            BUTTON_CLEAR_QUEUE = 3006, BUTTON_BATCH_SIZE = 3007, BUTTON_QUEUE_MODE = 3008,
            BUTTON_LOOP_QUEUE = 3009, BUTTON_SKIP_UNAVAILABLE = 3010, BUTTON_HABITAT_AUTO_INPUT = 3011,
            BUTTON_HABITAT_AUTO_OUTPUT = 3012, BUTTON_SET_INPUT_FILTER = 3013, BUTTON_CLEAR_INPUT_FILTER = 3014;

    /**
     * Slot index ranges are half-open and follow the order of the constructor's addSlot calls:
     * machine slots first, then 27 main-inventory slots, then 9 hotbar slots.
     */
    private static final int MACHINE_SLOT_COUNT = WorkshopMachineBlockEntity.SLOT_COUNT;
    private static final int PLAYER_START = MACHINE_SLOT_COUNT;
    private static final int PLAYER_END = PLAYER_START + 27;
    private static final int HOTBAR_START = PLAYER_END;
    private static final int HOTBAR_END = HOTBAR_START + 9;

    /**
     * Null when built by the two-argument constructor. Then stillValid always passes and every
     * button click is refused.
     */
    private final WorkshopMachineBlockEntity machine;
    /**
     * Holds full 32-bit logical values, which the value getters read by logical index.
     */
    private final ContainerData data;

    /**
     * With no block entity, the menu is backed by a blank handler and a blank data array, and
     * syncing fills them in.
     */
    public WorkshopMachineMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, null, new ItemStackHandler(MACHINE_SLOT_COUNT), new SimpleContainerData(WorkshopMachineBlockEntity.GUI_DATA_COUNT));
    }

    public WorkshopMachineMenu(int containerId, Inventory inventory, WorkshopMachineBlockEntity machine) {
        // Shares the machine's own handler and data, so slot and data changes act on the machine
        // directly.
        this(containerId, inventory, machine, machine.getMenuItemHandler(), machine.getMenuData());
    }

    private WorkshopMachineMenu(int containerId, Inventory inventory, WorkshopMachineBlockEntity machine,
                                IItemHandler itemHandler, ContainerData data) {
        super(TerraformerMenuRegistry.WORKSHOP_MACHINE_MENU.get(), containerId);
        // Rejects a data source with fewer than GUI_DATA_COUNT entries, because the getters below
        // index up to that count.
        checkContainerDataCount(data, WorkshopMachineBlockEntity.GUI_DATA_COUNT);
        this.machine = machine;
        this.data = data;

        // The order of these eight calls fixes the menu indices that quickMoveStack hard-codes: 0
        // input, 1 output, 2 fuel, 3 to 5 upgrades, 6 water canister, 7 canister output.
        addSlot(new InputSlot(itemHandler, WorkshopMachineBlockEntity.SLOT_INPUT, 25, 49));
        addSlot(new OutputSlot(itemHandler, WorkshopMachineBlockEntity.SLOT_OUTPUT, 73, 49));
        addSlot(new FuelSlot(itemHandler, WorkshopMachineBlockEntity.SLOT_FUEL, 25, 80));
        addSlot(new UpgradeSlot(itemHandler, WorkshopMachineBlockEntity.SLOT_UPGRADE_1, 25, 111));
        addSlot(new UpgradeSlot(itemHandler, WorkshopMachineBlockEntity.SLOT_UPGRADE_2, 49, 111));
        addSlot(new UpgradeSlot(itemHandler, WorkshopMachineBlockEntity.SLOT_UPGRADE_3, 73, 111));
        addSlot(new WaterCanisterSlot(itemHandler, WorkshopMachineBlockEntity.SLOT_WATER_CONTAINER, 49, 80));
        addSlot(new CanisterOutputSlot(itemHandler, WorkshopMachineBlockEntity.SLOT_CANISTER_OUTPUT, 73, 80));

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Player inventory indices 9 to 35 are the three main rows. For example, row 1,
                // column 2 maps to index 20, drawn at x 83, y 184.
                addSlot(new Slot(inventory, column + row * 9 + 9, 47 + column * 18, 166 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, 47 + column * 18, 224));
        }
        addSplitData(data);
    }

    /**
     * Vanilla menu data sync carries only 16 bits per slot. So each logical value i is exposed as
     * two slots: 2i holds the low half and 2i+1 the high half.
     */
    private void addSplitData(ContainerData source) {
        addDataSlots(new ContainerData() {
            // Example: the logical value 70000 (0x00011170) gives 4464 for the even slot and 1 for
            // the odd slot.
            @Override public int get(int i) { return source.get(i / 2) >>> ((i % 2) * 16) & 0xFFFF; }
            @Override public void set(int i, int v) {
                int logical = i / 2;
                int old = source.get(logical);
                // Only the received half is replaced, and the other half is kept. Receiving 4464
                // into the low half and then 1 into the high half rebuilds 70000. Negative values
                // survive too, since all 32 bits are carried.
                source.set(logical, i % 2 == 0 ? (old & 0xFFFF0000) | (v & 0xFFFF) : (old & 0xFFFF) | ((v & 0xFFFF) << 16));
            }
            // Twice the logical count, one slot per half.
            @Override public int getCount() { return source.getCount() * 2; }
        });
    }

    @Override
    public boolean stillValid(Player player) {
        return machine == null || machine.stillValid(player);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Without a block entity there is nothing to act on, so every button is refused.
        if (machine == null) return false;
        switch (id) {
            case BUTTON_PREVIOUS_RECIPE -> machine.previousRecipe();
            case BUTTON_NEXT_RECIPE -> machine.nextRecipe();
            case BUTTON_HABITAT_AUTO_OUTPUT -> machine.toggleHabitatAutoOutput();
            // A carried stack takes priority. If nothing is carried, the Input slot's contents are
            // used, even when that slot is empty.
            case BUTTON_SET_INPUT_FILTER -> {
                // Hold the item you want the Habitat to accept, or place it in the Input slot.
                ItemStack filter = getCarried().isEmpty() ? machine.getMenuItemHandler().getStackInSlot(WorkshopMachineBlockEntity.SLOT_INPUT) : getCarried();
                machine.setInputFilterFrom(filter);
            }
            case BUTTON_CLEAR_INPUT_FILTER -> machine.clearInputFilter();
            // Returning false tells the caller the id was not handled.
            default -> { return false; }
        }
        return true;
    }


    /**
     * Reads the rebuilt full-width value from the logical data, not from the split slots.
     */
    public int value(int index) { return data.get(index); }
    public int getProgress() { return value(WorkshopMachineBlockEntity.DATA_PROGRESS); }
    public int getMaxProgress() { return value(WorkshopMachineBlockEntity.DATA_MAX_PROGRESS); }
    public int getEnergy() { return value(WorkshopMachineBlockEntity.DATA_ENERGY); }
    public int getMaxEnergy() { return value(WorkshopMachineBlockEntity.DATA_MAX_ENERGY); }
    public int getWater() { return value(WorkshopMachineBlockEntity.DATA_WATER); }
    public int getMaxWater() { return value(WorkshopMachineBlockEntity.DATA_MAX_WATER); }
    public int getSelectedRecipe() { return value(WorkshopMachineBlockEntity.DATA_SELECTED_RECIPE); }
    public int getRecipeCount() { return value(WorkshopMachineBlockEntity.DATA_RECIPE_COUNT); }
    /**
     * Flags are stored as ints, and any nonzero value counts as true.
     */
    public boolean isContinuous() { return value(WorkshopMachineBlockEntity.DATA_CONTINUOUS) != 0; }
    public boolean isRunning() { return value(WorkshopMachineBlockEntity.DATA_RUNNING) != 0; }
    public boolean isQueueMode() { return value(WorkshopMachineBlockEntity.DATA_QUEUE_MODE) != 0; }
    public int getQueueLength() { return value(WorkshopMachineBlockEntity.DATA_QUEUE_LENGTH); }
    public int getQueueIndex() { return value(WorkshopMachineBlockEntity.DATA_QUEUE_INDEX); }
    public int getBatchSize() { return value(WorkshopMachineBlockEntity.DATA_BATCH_SIZE); }
    public boolean isLoopQueue() { return value(WorkshopMachineBlockEntity.DATA_LOOP) != 0; }
    public boolean isSkipUnavailable() { return value(WorkshopMachineBlockEntity.DATA_SKIP) != 0; }
    public int getStatus() { return value(WorkshopMachineBlockEntity.DATA_STATUS); }
    public boolean isNetworked() { return value(WorkshopMachineBlockEntity.DATA_NETWORK) != 0; }
    public boolean isHabitatAutoInput() { return value(WorkshopMachineBlockEntity.DATA_HABITAT_AUTO_INPUT) != 0; }
    public int getInputFilterItemId() { return value(WorkshopMachineBlockEntity.DATA_INPUT_FILTER_ITEM); }
    public boolean isHabitatAutoOutput() { return value(WorkshopMachineBlockEntity.DATA_HABITAT_AUTO_OUTPUT) != 0; }
    public int getBurnTime() { return value(WorkshopMachineBlockEntity.DATA_BURN); }
    public int getMaxBurnTime() { return value(WorkshopMachineBlockEntity.DATA_MAX_BURN); }
    public int getKindOrdinal() { return value(WorkshopMachineBlockEntity.DATA_KIND); }
    public boolean hasSchedulerUpgrade() { return value(WorkshopMachineBlockEntity.DATA_HAS_SCHEDULER) != 0; }
    public boolean hasSmartSchedulerUpgrade() { return value(WorkshopMachineBlockEntity.DATA_HAS_SMART_SCHEDULER) != 0; }
    /**
     * Queue recipes are stored offset by one, so 0 means an empty entry. A raw value of 0 or less
     * gives -1, and a raw 3 gives recipe 2.
     */
    public int getQueueRecipe(int index) { int raw = value(WorkshopMachineBlockEntity.DATA_QUEUE_RECIPE_BASE + index); return raw <= 0 ? -1 : raw - 1; }
    public int getQueueRemaining(int index) { return value(WorkshopMachineBlockEntity.DATA_QUEUE_REMAINING_BASE + index); }
    /**
     * Takes the highest level found for the type across the three upgrade slots. Levels are not
     * summed, and the result is 0 when no slot holds that type.
     */
    public int getSharedUpgradeLevel(TerraformerUpgradeType type) {
        int level = 0;
        for (int slot = WorkshopMachineBlockEntity.SLOT_UPGRADE_1; slot <= WorkshopMachineBlockEntity.SLOT_UPGRADE_3; slot++) level = Math.max(level, WorkshopMachineBlockEntity.getUpgradeLevelForStack(slots.get(slot).getItem(), type));
        return level;
    }

    /**
     * Returns a copy of the stack as it was before the move if anything moved. It returns EMPTY
     * when nothing moved, which ends the vanilla shift-click repeat.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (index < PLAYER_START) {
            // Stacks leaving the machine go to the player inventory, filling from the hotbar end
            // first because the reverse flag is true.
            if (!moveItemStackTo(stack, PLAYER_START, HOTBAR_END, true)) return ItemStack.EMPTY;
        } else {
            boolean moved = false;
            // Player stacks are tried in priority order: upgrades go to slots 3 to 5, then fuel to
            // slot 2, then full canisters to slot 6, then everything else to the input slot.
            if (WorkshopMachineBlockEntity.isMachineUpgrade(stack)) moved = moveItemStackTo(stack, 3, 6, false);
            // Only the fuel-burning kind takes fuel here. On the press, a fuel item that is also a
            // press recipe input skips this step and goes to the input slot instead.
            if (!moved && usesFuelMenu() && WorkshopMachineBlockEntity.isFuel(stack) && !(isPressMenu() && isPressIngredient(stack))) moved = moveItemStackTo(stack, 2, 3, false);
            if (!moved && !isMoistureExtractorMenu() && WaterCanisterHelper.isFullCanister(stack)) moved = moveItemStackTo(stack, 6, 7, false);
            // Upgrade items and full canisters never fall through to the input slot, matching
            // InputSlot's placement rule.
            if (!moved && !(stack.getItem() instanceof TerraformerUpgradeItem) && !WaterCanisterHelper.isFullCanister(stack)) moved = moveItemStackTo(stack, 0, 1, false);
            // If no machine slot took the stack, it is shuffled between the main inventory and the
            // hotbar.
            if (!moved) {
                if (index >= PLAYER_START && index < PLAYER_END) {
                    if (!moveItemStackTo(stack, HOTBAR_START, HOTBAR_END, false)) return ItemStack.EMPTY;
                } else if (index >= HOTBAR_START && index < HOTBAR_END) {
                    if (!moveItemStackTo(stack, PLAYER_START, PLAYER_END, false)) return ItemStack.EMPTY;
                }
            }
        }
        // An emptied slot is cleared through setByPlayer; a partly moved slot is only marked
        // changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        // An unchanged count means nothing moved, so onTake is skipped and EMPTY stops the repeat.
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return original;
    }

    /**
     * Non-static because it reads the machine kind from this menu's data. It rejects upgrades and
     * full canisters, and it rejects fuels unless the menu is a press and the fuel is a press
     * recipe input.
     */
    private class InputSlot extends SlotItemHandler {
        InputSlot(IItemHandler handler, int index, int x, int y) { super(handler, index, x, y); }
        @Override public boolean mayPlace(ItemStack stack) {
            return !(stack.getItem() instanceof TerraformerUpgradeItem)
                    && !WorkshopMachineBlockEntity.isMachineUpgrade(stack)
                    && (!WorkshopMachineBlockEntity.isFuel(stack) || (isPressMenu() && isPressIngredient(stack)))
                    && !WaterCanisterHelper.isFullCanister(stack);
        }
    }

    /**
     * Players can only take from this slot, never place into it.
     */
    private static class OutputSlot extends SlotItemHandler {
        OutputSlot(IItemHandler handler, int index, int x, int y) { super(handler, index, x, y); }
        @Override public boolean mayPlace(ItemStack stack) { return false; }
    }



    /**
     * The kind is compared by ordinal, taken from the synced DATA_KIND value.
     */
    private boolean isPressMenu() { return getKindOrdinal() == WorkshopMachineKind.SYNTHETIC_MATERIALS_PRESS.ordinal(); }

    /**
     * True when any of the press kind's recipes matches the stack.
     */
    private boolean isPressIngredient(ItemStack stack) {
        return WorkshopMachineRecipes.forKind(WorkshopMachineKind.SYNTHETIC_MATERIALS_PRESS).stream()
                .anyMatch(recipe -> recipe.matches(stack));
    }


    /**
     * Only the primitive moisture extractor shows and accepts the fuel slot.
     */
    private boolean usesFuelMenu() { return getKindOrdinal() == WorkshopMachineKind.PRIMITIVE_MOISTURE_EXTRACTOR.ordinal(); }
    /**
     * Moisture extractors of both kinds hide the water canister slot.
     */
    private boolean isMoistureExtractorMenu() {
        int kind = getKindOrdinal();
        return kind == WorkshopMachineKind.PRIMITIVE_MOISTURE_EXTRACTOR.ordinal()
                || kind == WorkshopMachineKind.POWERED_MOISTURE_EXTRACTOR.ordinal();
    }

    private boolean isPoweredMoistureExtractorMenu() { return getKindOrdinal() == WorkshopMachineKind.POWERED_MOISTURE_EXTRACTOR.ordinal(); }
    /**
     * Hidden on moisture extractors unless it still holds an item, so leftover items stay
     * reachable. Placement is refused on those kinds.
     */
    private class WaterCanisterSlot extends SlotItemHandler {
        WaterCanisterSlot(IItemHandler handler, int index, int x, int y) { super(handler, index, x, y); }
        @Override public boolean isActive() { return !isMoistureExtractorMenu() || hasItem(); }
        @Override public boolean mayPlace(ItemStack stack) { return !isMoistureExtractorMenu() && WaterCanisterHelper.isFullCanister(stack); }
    }

    /**
     * Shown only on the fuel-burning kind, or while the slot still holds an item, so leftover fuel
     * can be taken out.
     */
    private class FuelSlot extends SlotItemHandler {
        FuelSlot(IItemHandler handler, int index, int x, int y) { super(handler, index, x, y); }
        @Override public boolean isActive() { return usesFuelMenu() || hasItem(); }
        @Override public boolean mayPlace(ItemStack stack) { return usesFuelMenu() && WorkshopMachineBlockEntity.isFuel(stack); }
    }

    /**
     * Visible only on the powered moisture extractor or while occupied. It inherits OutputSlot's
     * take-only rule.
     */
    private class CanisterOutputSlot extends OutputSlot {
        CanisterOutputSlot(IItemHandler handler, int index, int x, int y) { super(handler, index, x, y); }
        @Override public boolean isActive() { return isPoweredMoistureExtractorMenu() || hasItem(); }
    }

    /**
     * Static because its rule does not depend on the kind: any machine upgrade may be placed.
     */
    private static class UpgradeSlot extends SlotItemHandler {
        UpgradeSlot(IItemHandler handler, int index, int x, int y) { super(handler, index, x, y); }
        @Override public boolean mayPlace(ItemStack stack) { return WorkshopMachineBlockEntity.isMachineUpgrade(stack); }

    }
}

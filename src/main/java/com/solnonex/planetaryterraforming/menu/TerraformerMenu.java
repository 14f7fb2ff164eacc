/*
 * Builds the container screen's slot model for the terraformer, on both the server and the client.
 * The server constructor wires slots to the block entity's item handler and its synced data, while
 * the client constructor uses an empty local handler and a blank data array that the menu system
 * fills from the server. Menu slots are added in a fixed order: fuel, catalyst, water, output,
 * upgrade, feedstock lanes, then 27 inventory slots and 9 hotbar slots. quickMoveStack and
 * clickMenuButton rely on those indices. The getters only read synced data indices for the screen
 * to draw.
 */
package com.solnonex.planetaryterraforming.menu;

import com.solnonex.planetaryterraforming.blockentity.TerraformerBlockEntity;
import com.solnonex.planetaryterraforming.machine.WaterCanisterHelper;
import com.solnonex.planetaryterraforming.restoration.TerraformerEpochMaterials;
import com.solnonex.planetaryterraforming.upgrade.TerraformerModuleType;
import com.solnonex.planetaryterraforming.upgrade.TerraformerUpgradeType;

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
import org.jetbrains.annotations.Nullable;

public class TerraformerMenu extends AbstractContainerMenu {
    /**
     * Screen-space pixel positions shared with the screen code; the 27 inventory slots start at
     * PLAYER_INVENTORY_Y and step 18 pixels per row.
     */
    public static final int PLAYER_SLOT_X = 279;
    public static final int PLAYER_INVENTORY_Y = 124;
    public static final int PLAYER_HOTBAR_Y = 182;

    /**
     * Ids sent through clickMenuButton; each remove id maps to exactly one upgrade or module type
     * in the switch there. Ids 8 and 9 are taken by the debug buttons, so these skip from 7 to 10.
     */
    public static final int BUTTON_REMOVE_RANGE = 0;
    public static final int BUTTON_REMOVE_SPEED = 1;
    public static final int BUTTON_REMOVE_EFFICIENCY = 2;
    public static final int BUTTON_REMOVE_RESTORATION = 3;
    public static final int BUTTON_REMOVE_ENERGY_CAPACITY = 4;
    public static final int BUTTON_REMOVE_RESERVOIR = 5;
    public static final int BUTTON_REMOVE_HYDRATION = 6;
    public static final int BUTTON_REMOVE_GROWTH = 7;
    public static final int BUTTON_REMOVE_THERMAL = 10;
    public static final int BUTTON_REMOVE_ATMOSPHERIC = 11;
    public static final int BUTTON_REMOVE_GENESIS = 12;

    public static final boolean ENABLE_HYDROLOGY_TEST_BUTTON = false;
    public static final int BUTTON_DEBUG_HYDROLOGY_TEST = 8;
    public static final int BUTTON_DEBUG_INSPECT_CHUNKS = 9;

    /**
     * An install request is encoded as this base plus the menu slot index of the source item, so
     * every id of 100 or more is treated as an install.
     */
    public static final int BUTTON_INSTALL_FROM_SLOT_BASE = 100;

    private static final int MACHINE_SLOT_COUNT = TerraformerBlockEntity.SLOT_COUNT;

    /**
     * Menu-slot index ranges are half-open [start, end). Inventory follows the machine slots, then
     * the hotbar, giving HOTBAR_END as the total slot count.
     */
    private static final int PLAYER_INVENTORY_START = MACHINE_SLOT_COUNT;

    private static final int PLAYER_INVENTORY_END = PLAYER_INVENTORY_START + 27;

    private static final int HOTBAR_START = PLAYER_INVENTORY_END;

    private static final int HOTBAR_END = HOTBAR_START + 9;

    /**
     * Null on the client, where the menu is built without a block entity; every server-only path
     * checks this first.
     */
    private final @Nullable TerraformerBlockEntity terraformer;

    private final ContainerData data;

    /**
     * Client-side constructor, reached through the MenuType factory. Slot contents and data values
     * start empty and are overwritten by server sync.
     */
    public TerraformerMenu(int containerId, Inventory playerInventory) {
        this(
                containerId,
                playerInventory,
                null,
                createClientInventory(),
                new SimpleContainerData(TerraformerBlockEntity.GUI_DATA_COUNT)
        );
    }

    public TerraformerMenu(
            int containerId,
            Inventory playerInventory,
            TerraformerBlockEntity terraformer
    ) {
        this(
                containerId,
                playerInventory,
                terraformer,
                terraformer.getMenuItemHandler(),
                terraformer.getMenuData()
        );
    }

    /**
     * The item handler must have exactly MACHINE_SLOT_COUNT slots, and data must hold
     * GUI_DATA_COUNT values, otherwise construction throws. This keeps the client and server slot
     * layouts identical.
     */
    private TerraformerMenu(
            int containerId,
            Inventory playerInventory,
            @Nullable TerraformerBlockEntity terraformer,
            IItemHandler machineInventory,
            ContainerData data
    ) {
        super(TerraformerMenuRegistry.TERRAFORMER_MENU.get(), containerId);

        if (machineInventory.getSlots() != MACHINE_SLOT_COUNT) {
            throw new IllegalArgumentException(
                    "Terraformer menu expected "
                            + MACHINE_SLOT_COUNT
                            + " machine slots but received "
                            + machineInventory.getSlots()
            );
        }

        checkContainerDataCount(data, TerraformerBlockEntity.GUI_DATA_COUNT);

        this.terraformer = terraformer;
        this.data = data;

        // Normal machine I/O row. Fuel + growth catalyst + water + output stay together;
        // upgrades get a separate top-right install slot.
        addSlot(new FuelSlot(
                machineInventory,
                TerraformerBlockEntity.SLOT_FUEL,
                279,
                62
        ));

        addSlot(new GrowthCatalystSlot(
                machineInventory,
                TerraformerBlockEntity.SLOT_GROWTH_CATALYST,
                311,
                62
        ));

        addSlot(new WaterContainerSlot(
                machineInventory,
                TerraformerBlockEntity.SLOT_WATER_CONTAINER,
                343,
                62
        ));

        addSlot(new OutputSlot(
                machineInventory,
                TerraformerBlockEntity.SLOT_OUTPUT,
                375,
                62
        ));

        // The upgrade slot becomes menu index 4 and the first feedstock slot index 5;
        // quickMoveStack targets these indices directly.
        addSlot(new UpgradeInputSlot(
                machineInventory,
                TerraformerBlockEntity.SLOT_UPGRADE,
                407,
                62
        ));

        // Feedstock lanes sit 32 pixels apart on one row, e.g. lane 2 is drawn at x = 295 + 64 =
        // 359.
        for (int slot = 0; slot < TerraformerBlockEntity.FEEDSTOCK_LANES; slot++) {
            addSlot(new FeedstockSlot(
                    machineInventory,
                    TerraformerBlockEntity.SLOT_FEEDSTOCK_START + slot,
                    295 + slot * 32,
                    91
            ));
        }

        // Player inventory.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Vanilla Inventory keeps the hotbar in indices 0 to 8, so the main grid starts at
                // 9. Row 1, column 0 maps to inventory index 18.
                addSlot(new Slot(
                        playerInventory,
                        column + row * 9 + 9,
                        PLAYER_SLOT_X + column * 18,
                        PLAYER_INVENTORY_Y + row * 18
                ));
            }
        }

        // Hotbar.
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(
                    playerInventory,
                    column,
                    PLAYER_SLOT_X + column * 18,
                    PLAYER_HOTBAR_Y
            ));
        }

        // Registers the values for syncing, so the client's SimpleContainerData receives the
        // server's numbers.
        addDataSlots(data);
    }

    private static IItemHandler createClientInventory() {
        return new ItemStackHandler(MACHINE_SLOT_COUNT);
    }

    @Override
    public boolean stillValid(Player player) {
        // Client menus have no block entity to check, so they stay open until the server closes
        // them.
        if (terraformer == null) {
            return true;
        }

        if (terraformer.isRemoved() || terraformer.getLevel() == null) {
            return false;
        }

        double centerX = terraformer.getBlockPos().getX() + 0.5D;
        double centerY = terraformer.getBlockPos().getY() + 0.5D;
        double centerZ = terraformer.getBlockPos().getZ() + 0.5D;

        // 64 is the squared distance, so the player must be within 8 blocks of the block centre.
        // At exactly 8 blocks away, 8 * 8 = 64 still passes.
        return player.distanceToSqr(centerX, centerY, centerZ) <= 64.0D;
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (terraformer == null) {
            return false;
        }

        // Example: a screen asking to install from menu slot HOTBAR_START sends 100 +
        // HOTBAR_START. Subtracting the base recovers that slot, which must fall in the player
        // range below.
        if (buttonId >= BUTTON_INSTALL_FROM_SLOT_BASE) {
            int sourceMenuSlot = buttonId - BUTTON_INSTALL_FROM_SLOT_BASE;

            // Only player inventory and hotbar slots may be used as install sources.
            if (sourceMenuSlot < PLAYER_INVENTORY_START || sourceMenuSlot >= HOTBAR_END) {
                return false;
            }

            Slot sourceSlot = slots.get(sourceMenuSlot);

            if (!sourceSlot.hasItem()) {
                return false;
            }

            ItemStack sourceStack = sourceSlot.getItem();

            if (!TerraformerBlockEntity.isInstallableUpgradeItem(sourceStack)) {
                return false;
            }

            // The live slot stack is passed in, so whatever count the install consumes leaves the
            // slot directly. The slot is then cleared or marked changed below, and the result is
            // broadcast to the client.
            boolean installed = terraformer.tryInstallUpgrade(sourceStack, player);

            if (!installed) {
                return false;
            }

            if (sourceStack.isEmpty()) {
                sourceSlot.setByPlayer(ItemStack.EMPTY);
            } else {
                sourceSlot.setChanged();
            }

            this.broadcastChanges();
            return true;
        }

        // Each remove case returns the block entity's own result. Ids with no case, including
        // unknown ones, return false.
        return switch (buttonId) {
            case BUTTON_REMOVE_RANGE -> terraformer.tryRemoveUpgrade(TerraformerUpgradeType.RANGE, player);
            case BUTTON_REMOVE_SPEED -> terraformer.tryRemoveUpgrade(TerraformerUpgradeType.SPEED, player);
            case BUTTON_REMOVE_EFFICIENCY -> terraformer.tryRemoveUpgrade(TerraformerUpgradeType.EFFICIENCY, player);
            case BUTTON_REMOVE_RESTORATION -> terraformer.tryRemoveUpgrade(TerraformerUpgradeType.RESTORATION, player);
            case BUTTON_REMOVE_ENERGY_CAPACITY -> terraformer.tryRemoveUpgrade(TerraformerUpgradeType.ENERGY_CAPACITY, player);
            case BUTTON_REMOVE_RESERVOIR -> terraformer.tryRemoveUpgrade(TerraformerUpgradeType.RESERVOIR, player);
            case BUTTON_REMOVE_HYDRATION -> terraformer.tryRemoveModule(TerraformerModuleType.HYDRATION, player);
            case BUTTON_REMOVE_GROWTH -> terraformer.tryRemoveModule(TerraformerModuleType.GROWTH, player);
            case BUTTON_DEBUG_HYDROLOGY_TEST -> runHydrologyDebugReset(player);
            case BUTTON_DEBUG_INSPECT_CHUNKS -> runHydrologyDebugInspect(player);
            case BUTTON_REMOVE_THERMAL -> terraformer.tryRemoveModule(TerraformerModuleType.THERMAL_RESTORATION, player);
            case BUTTON_REMOVE_ATMOSPHERIC -> terraformer.tryRemoveModule(TerraformerModuleType.ATMOSPHERIC_STABILIZATION, player);
            case BUTTON_REMOVE_GENESIS -> terraformer.tryRemoveModule(TerraformerModuleType.PLANETARY_GENESIS, player);
            default -> false;
        };
    }

    private boolean runHydrologyDebugReset(Player player) {
        return false;
    }

    private boolean runHydrologyDebugInspect(Player player) {
        return false;
    }

    /**
     * Shift-click handling. Machine slots empty into the player's inventory and hotbar, searched
     * from the end. A player item is routed by the first matching test, in this order: upgrade,
     * epoch material still needed, fuel, growth catalyst, water container, then plain
     * inventory/hotbar swapping. A matched item that cannot fit returns EMPTY without trying the
     * later cases.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);

        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();
        // The copy keeps the pre-move count, so the method can tell whether anything moved and
        // return the original stack.
        ItemStack original = stack.copy();

        if (index < MACHINE_SLOT_COUNT) {
            if (!moveItemStackTo(stack, PLAYER_INVENTORY_START, HOTBAR_END, true)) {
                return ItemStack.EMPTY;
            }
        } else if (TerraformerBlockEntity.isInstallableUpgradeItem(stack)) {
            // Menu index 4 is the upgrade slot, as added in the constructor.
            if (!moveItemStackTo(
                    stack,
                    4,
                    5,
                    false
            )) {
                return ItemStack.EMPTY;
            }
        } else if (isEpochInput(stack)) {
            // Indices 5 to 8 are the feedstock slots that follow the upgrade slot.
            if (!moveItemStackTo(
                    stack,
                    5,
                    9,
                    false
            )) {
                return ItemStack.EMPTY;
            }
        } else if (TerraformerBlockEntity.isFuel(stack)) {
            if (!moveItemStackTo(
                    stack,
                    0,
                    1,
                    false
            )) {
                return ItemStack.EMPTY;
            }
        } else if (isGrowthCatalyst(stack)) {
            if (!moveItemStackTo(
                    stack,
                    1,
                    2,
                    false
            )) {
                return ItemStack.EMPTY;
            }
        } else if (WaterCanisterHelper.isWaterInputContainer(stack)) {
            if (!moveItemStackTo(
                    stack,
                    2,
                    3,
                    false
            )) {
                return ItemStack.EMPTY;
            }
        } else if (index < PLAYER_INVENTORY_END) {
            if (!moveItemStackTo(
                    stack,
                    HOTBAR_START,
                    HOTBAR_END,
                    false
            )) {
                return ItemStack.EMPTY;
            }
        } else if (index < HOTBAR_END) {
            if (!moveItemStackTo(
                    stack,
                    PLAYER_INVENTORY_START,
                    PLAYER_INVENTORY_END,
                    false
            )) {
                return ItemStack.EMPTY;
            }
        }

        // A partial move leaves a smaller stack in the source slot. A fully moved stack is
        // replaced with EMPTY, so the slot does not hold a zero-count stack.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }

        // If nothing moved, EMPTY is returned, which stops the caller from repeating the
        // quick-move.
        if (stack.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }

        slot.onTake(player, stack);

        return original;
    }

    /**
     * Shared by GrowthCatalystSlot and quickMoveStack, so the placement rule and shift-click
     * routing accept the same two items.
     */
    private static boolean isGrowthCatalyst(ItemStack stack) {
        return stack.is(Items.GLOWSTONE_DUST) || stack.is(Items.GLOWSTONE);
    }

    public int getEnergyStored() {
        return data.get(TerraformerBlockEntity.DATA_ENERGY);
    }

    public int getMaxEnergyStored() {
        return data.get(TerraformerBlockEntity.DATA_MAX_ENERGY);
    }

    public int getWaterAmount() {
        return data.get(TerraformerBlockEntity.DATA_WATER);
    }

    public int getWaterCapacity() {
        return data.get(TerraformerBlockEntity.DATA_MAX_WATER);
    }

    public int getGrowthCharge() {
        return data.get(TerraformerBlockEntity.DATA_GROWTH);
    }

    public int getMaxGrowthCharge() {
        return data.get(TerraformerBlockEntity.DATA_MAX_GROWTH);
    }

    /**
     * The six upgrade levels occupy consecutive data indices in the order listed, starting at
     * DATA_UPGRADE_LEVELS. The switch covers every constant with no default, so adding an upgrade
     * type stops this from compiling until it is mapped.
     */
    public int getUpgradeLevel(TerraformerUpgradeType type) {
        return switch (type) {
            case RANGE -> data.get(TerraformerBlockEntity.DATA_UPGRADE_LEVELS);
            case SPEED -> data.get(TerraformerBlockEntity.DATA_UPGRADE_LEVELS + 1);
            case EFFICIENCY -> data.get(TerraformerBlockEntity.DATA_UPGRADE_LEVELS + 2);
            case RESTORATION -> data.get(TerraformerBlockEntity.DATA_UPGRADE_LEVELS + 3);
            case ENERGY_CAPACITY -> data.get(TerraformerBlockEntity.DATA_UPGRADE_LEVELS + 4);
            case RESERVOIR -> data.get(TerraformerBlockEntity.DATA_UPGRADE_LEVELS + 5);
        };
    }

    /**
     * Module flags count as installed only when positive, while the chunkloading flag below treats
     * any non-zero value as present.
     */
    public boolean hasHydrationModule() {
        return data.get(TerraformerBlockEntity.DATA_HYDRATION) > 0;
    }

    public boolean hasThermalRestorationModule() {
        return data.get(TerraformerBlockEntity.DATA_THERMAL) > 0;
    }

    public boolean hasAtmosphericStabilizationModule() {
        return data.get(TerraformerBlockEntity.DATA_ATMOSPHERIC) > 0;
    }

    public boolean hasPlanetaryGenesisModule() {
        return data.get(TerraformerBlockEntity.DATA_GENESIS) > 0;
    }

    public boolean hasChunkloadingUpgrade() {
        return data.get(TerraformerBlockEntity.DATA_CHUNKLOADING) != 0;
    }

    public boolean hasGrowthModule() {
        return data.get(TerraformerBlockEntity.DATA_GROWTH_MODULE) > 0;
    }

    public int getTerraformingRadius() {
        return data.get(TerraformerBlockEntity.DATA_RADIUS);
    }

    public int getWorkAttemptsPerSecond() {
        return data.get(TerraformerBlockEntity.DATA_WORK_RATE);
    }

    public int getCombinedEnergyCostPercent() {
        return data.get(TerraformerBlockEntity.DATA_ENERGY_COST_PERCENT);
    }

    public int getRestorationInfluencePercent() {
        return data.get(TerraformerBlockEntity.DATA_INFLUENCE_PERCENT);
    }

    public int getPlanetEpoch() {
        return data.get(TerraformerBlockEntity.DATA_PLANET_EPOCH);
    }

    public int getPlanetRestorationX10() {
        return data.get(TerraformerBlockEntity.DATA_RESTORATION_X10);
    }

    public boolean isPlanetFullyRestored() {
        return data.get(TerraformerBlockEntity.DATA_FULLY_RESTORED) != 0;
    }

    public int getBurnTime() {
        return data.get(TerraformerBlockEntity.DATA_BURN_TIME);
    }

    public int getMaxBurnTime() {
        return data.get(TerraformerBlockEntity.DATA_MAX_BURN_TIME);
    }

    public int getGeologyFeedstock() {
        return data.get(TerraformerBlockEntity.DATA_FEEDSTOCK);
    }

    public int getCarbonFeedstock() {
        return data.get(TerraformerBlockEntity.DATA_FEEDSTOCK + 1);
    }

    public int getIronFeedstock() {
        return data.get(TerraformerBlockEntity.DATA_FEEDSTOCK + 2);
    }

    public int getCopperFeedstock() {
        return data.get(TerraformerBlockEntity.DATA_FEEDSTOCK + 3);
    }

    public int getMaxFeedstockCapacity() {
        return data.get(TerraformerBlockEntity.DATA_MAX_FEEDSTOCK);
    }

    public int getRequiredFeedstockMask() {
        return data.get(TerraformerBlockEntity.DATA_REQUIRED_FEEDSTOCK_MASK);
    }

    /**
     * feedstockFlag is a bit tested against the synced mask. For example, a mask of 0b0101 with
     * flag 0b0100 gives true, and with flag 0b0010 gives false.
     */
    public boolean isFeedstockRequired(int feedstockFlag) {
        return (getRequiredFeedstockMask() & feedstockFlag) != 0;
    }


    public int getEpochTarget() {
        return data.get(TerraformerBlockEntity.DATA_EPOCH_TARGET);
    }

    public int getEpochMaterial(int requirementIndex) {
        return data.get(TerraformerBlockEntity.DATA_EPOCH_MATERIALS + requirementIndex);
    }

    public int getEpochMaterialTarget(int requirementIndex) {
        return data.get(TerraformerBlockEntity.DATA_EPOCH_MATERIAL_TARGETS + requirementIndex);
    }

    public int getEpochWater() {
        return data.get(TerraformerBlockEntity.DATA_EPOCH_WATER);
    }

    public int getEpochWaterTarget() {
        return data.get(TerraformerBlockEntity.DATA_EPOCH_WATER_TARGET);
    }

    /**
     * Passes only when every lane has reached its material target and the water target is met.
     * Lanes with a target of 0 pass immediately.
     */
    public boolean hasAllRequiredFeedstock() {
        for (int i = 0; i < TerraformerBlockEntity.FEEDSTOCK_LANES; i++) {
            if (getEpochMaterial(i) < getEpochMaterialTarget(i)) {
                return false;
            }
        }
        return getEpochWater() >= getEpochWaterTarget();
    }

    private static class FuelSlot extends SlotItemHandler {
        public FuelSlot(IItemHandler itemHandler, int index, int x, int y) {
            super(itemHandler, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return TerraformerBlockEntity.isFuel(stack);
        }
    }

    private static class GrowthCatalystSlot extends SlotItemHandler {
        public GrowthCatalystSlot(IItemHandler itemHandler, int index, int x, int y) {
            super(itemHandler, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return isGrowthCatalyst(stack);
        }
    }

    private static class WaterContainerSlot extends SlotItemHandler {
        public WaterContainerSlot(IItemHandler itemHandler, int index, int x, int y) {
            super(itemHandler, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return WaterCanisterHelper.isWaterInputContainer(stack);
        }
    }

    /**
     * Accepts no placement, so items only leave this slot; shift-click also never routes into
     * index 3.
     */
    private static class OutputSlot extends SlotItemHandler {
        public OutputSlot(IItemHandler itemHandler, int index, int x, int y) {
            super(itemHandler, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }
    }


    /**
     * Uses the synced epoch target as the epoch for material matching. Lanes already at their
     * target are skipped, so shift-click stops offering material once a lane is full.
     */
    private boolean isEpochInput(ItemStack stack) {
        int epoch = data.get(TerraformerBlockEntity.DATA_EPOCH_TARGET);
        for (int i = 0; i < TerraformerBlockEntity.FEEDSTOCK_LANES; i++) {
            if (getEpochMaterial(i) >= getEpochMaterialTarget(i)) {
                continue;
            }
            if (TerraformerEpochMaterials.matches(epoch, i, stack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * No mayPlace override, so placement falls back to the SlotItemHandler default check against
     * the item handler.
     */
    private static class FeedstockSlot extends SlotItemHandler {
        public FeedstockSlot(IItemHandler itemHandler, int index, int x, int y) {
            super(itemHandler, index, x, y);
        }
    }

    private static class UpgradeInputSlot extends SlotItemHandler {
        public UpgradeInputSlot(IItemHandler itemHandler, int index, int x, int y) {
            super(itemHandler, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return TerraformerBlockEntity.isInstallableUpgradeItem(stack);
        }
    }
}

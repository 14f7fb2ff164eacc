/*
 * Turns carbon fuel from a single slot into FE held in an internal buffer, pushes it to
 * neighbours, and offers what remains to a nearby habitat controller. Each server tick runs in a
 * fixed order: sync the lit state, refresh the cached habitat link at most every 20 ticks, start a
 * new burn if needed, burn one tick, push energy locally, then hand energy to the habitat. The
 * buffer refuses energy from outside, and the menu reads live values through menuData.
 */
package com.solnonex.planetaryterraforming.blockentity;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.block.BasicGeneratorBlock;
import com.solnonex.planetaryterraforming.habitat.HabitatLifeSupportRuntime;
import com.solnonex.planetaryterraforming.machine.CarbonFuel;
import com.solnonex.planetaryterraforming.machine.EnergyOutputHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

public class BasicGeneratorBlockEntity extends BlockEntity {
    public static final int SLOT_FUEL = 0;
    public static final int SLOT_COUNT = 1;
    /**
     * A full buffer holds 800 burn ticks' worth of energy (24,000 / 30).
     */
    public static final int ENERGY_CAPACITY = 24_000;
    /**
     * Per-tick output limit, shared between neighbour pushes and the habitat handoff.
     */
    public static final int MAX_EXTRACT = 80;
    public static final int FE_PER_BURN_TICK = 30;

    /**
     * Indices into menuData; DATA_AUTO_INPUT always reports 0.
     */
    public static final int DATA_ENERGY = 0;
    public static final int DATA_MAX_ENERGY = 1;
    public static final int DATA_BURN_TIME = 2;
    public static final int DATA_MAX_BURN_TIME = 3;
    public static final int DATA_HABITAT = 4;
    public static final int DATA_AUTO_INPUT = 5;
    public static final int GUI_DATA_COUNT = 6;

    private int burnTime = 0;
    private int maxBurnTime = 0;
    private boolean connectedToHabitat = false;
    private boolean habitatAutoInput = false;
    /**
     * Game time of the next controller lookup. It starts at 0 and is not saved, so the first tick
     * after loading always checks again.
     */
    private long nextHabitatCheck = 0L;

    private final ItemStackHandler itemHandler = new ItemStackHandler(SLOT_COUNT) {
        @Override public boolean isItemValid(int slot, ItemStack stack) {
            // Only slot 0 accepts items, and only items with a positive carbon burn time.
            return slot == SLOT_FUEL && isFuel(stack);
        }

        @Override protected void onContentsChanged(int slot) { setChanged(); }
    };

    /**
     * maxReceive of 0, together with canReceive returning false, stops outside sources from
     * filling the buffer; only addEnergy raises it.
     */
    private final GeneratorEnergyStorage energyStorage = new GeneratorEnergyStorage(
            ENERGY_CAPACITY, 0, MAX_EXTRACT);

    private final ContainerData menuData = new ContainerData() {
        @Override public int get(int index) {
            return switch (index) {
                case DATA_ENERGY -> getEnergyStored();
                case DATA_MAX_ENERGY -> ENERGY_CAPACITY;
                case DATA_BURN_TIME -> burnTime;
                case DATA_MAX_BURN_TIME -> maxBurnTime;
                case DATA_HABITAT -> connectedToHabitat ? 1 : 0;
                case DATA_AUTO_INPUT -> 0;
                default -> 0;
            };
        }

        // Menu values are computed from entity state, so writes from the menu are ignored.
        @Override public void set(int index, int value) {}

        @Override public int getCount() { return GUI_DATA_COUNT; }
    };

    public BasicGeneratorBlockEntity(BlockPos pos, BlockState state) {
        super(PlanetaryTerraforming.BASIC_GENERATOR_BLOCK_ENTITY.get(), pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, BasicGeneratorBlockEntity generator) {
        if (level.isClientSide) return;

        // Runs before this tick's burn, so the lit state follows the burnTime left by the previous
        // tick.
        syncVisualState(level, pos, state, generator.burnTime > 0);

        boolean changed = false;
        if (level instanceof ServerLevel serverLevel && level.getGameTime() >= generator.nextHabitatCheck) {
            generator.connectedToHabitat = HabitatLifeSupportRuntime.findControllerForWorkshopPosition(
                    serverLevel, pos) != null;
            generator.nextHabitatCheck = level.getGameTime() + 20L;
        }
        if (generator.connectedToHabitat && level instanceof ServerLevel serverLevel
                && level.getGameTime() % 20L == 0L) {
            // Habitat handoff happens below, after local FE output.
        }

        // A new fuel item is taken only after the current burn ends and while the buffer has room.
        if (generator.burnTime <= 0 && generator.canStartBurn()) {
            if (generator.tryConsumeFuel()) changed = true;
        }

        // Burning pauses while the buffer is full, so the remaining burn time is kept. Near the
        // cap, addEnergy clamps the total: at 23,990 FE only 10 of the 30 FE are kept.
        if (generator.burnTime > 0 && generator.energyStorage.getEnergyStored() < ENERGY_CAPACITY) {
            generator.burnTime--;
            generator.energyStorage.addEnergy(FE_PER_BURN_TICK);
            changed = true;
        }

        int sent = EnergyOutputHelper.pushStoredEnergy(level, pos, generator.energyStorage, MAX_EXTRACT);
        if (sent > 0) changed = true;
        // The habitat gets only what the neighbours left of this tick's 80 FE; for example, if 50
        // FE were sent, at most 30 FE are offered.
        if (generator.connectedToHabitat && level instanceof ServerLevel serverLevel
                && sent < MAX_EXTRACT && generator.energyStorage.getEnergyStored() > 0) {
            HabitatControllerBlockEntity controller = HabitatLifeSupportRuntime.findControllerForWorkshopPosition(
                    serverLevel, pos);
            if (controller != null) {
                // Simulates first on both sides so that only what the controller accepts is
                // extracted. Any shortfall in the real deposit goes back into the buffer through
                // addEnergy.
                int offered = generator.energyStorage.extractEnergy(
                        MAX_EXTRACT - sent, true);
                int accepted = controller.receiveGridEnergy(offered, true);
                if (accepted > 0) {
                    int extracted = generator.energyStorage.extractEnergy(accepted, false);
                    int deposited = controller.receiveGridEnergy(extracted, false);
                    if (deposited < extracted) generator.energyStorage.addEnergy(extracted - deposited);
                    if (deposited > 0) changed = true;
                }
            }
        }

        if (changed) generator.setChanged();
    }



    public void toggleHabitatAutoInput() {}

    private boolean canStartBurn() {
        // Fuel is worth starting only while stored energy is below capacity.
        return energyStorage.getEnergyStored() < ENERGY_CAPACITY;
    }

    private boolean tryConsumeFuel() {
        ItemStack fuel = itemHandler.getStackInSlot(SLOT_FUEL);
        if (!isFuel(fuel)) return false;

        // Each burn tick yields 30 FE, so a fuel item with 200 burn ticks produces 6,000 FE unless
        // the buffer fills first.
        int newBurnTime = CarbonFuel.burnTicks(fuel);
        if (newBurnTime <= 0) return false;

        itemHandler.extractItem(SLOT_FUEL, 1, false);
        burnTime = newBurnTime;
        // maxBurnTime keeps the full length of the current burn for the menu's progress display.
        maxBurnTime = newBurnTime;
        return true;
    }

    public static boolean isFuel(ItemStack stack) {
        return !stack.isEmpty() && CarbonFuel.burnTicks(stack) > 0;
    }

    public IItemHandler getItemHandler() { return itemHandler; }
    public IItemHandler getMenuItemHandler() { return itemHandler; }

    public IEnergyStorage getEnergyStorage() { return energyStorage; }
    public ContainerData getMenuData() { return menuData; }
    public int getEnergyStored() { return energyStorage.getEnergyStored(); }

    public boolean stillValid(Player player) {
        // The player must be within 8 blocks of the block centre (a squared distance of 64).
        return !isRemoved()
                && level != null
                && player.distanceToSqr(worldPosition.getX() + 0.5D,
                worldPosition.getY() + 0.5D,
                worldPosition.getZ() + 0.5D) <= 64.0D;
    }

    public void dropInventory(Level level, BlockPos pos) {
        for (int slot = 0; slot < itemHandler.getSlots(); slot++) {
            ItemStack stack = itemHandler.getStackInSlot(slot);
            if (!stack.isEmpty()) {
                // The stack is copied before the slot is cleared, so the dropped item does not
                // share the handler's stack.
                Block.popResource(level, pos, stack.copy());
                itemHandler.setStackInSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Items", itemHandler.serializeNBT(registries));
        tag.putInt("Energy", energyStorage.getEnergyStored());
        tag.putInt("BurnTime", burnTime);
        tag.putInt("MaxBurnTime", maxBurnTime);
        tag.putBoolean("HabitatAutoInput", habitatAutoInput);
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("Items")) itemHandler.deserializeNBT(registries, tag.getCompound("Items"));
        // setStoredEnergy clamps saved values into the range 0 to capacity.
        energyStorage.setStoredEnergy(tag.getInt("Energy"));
        burnTime = Math.max(0, tag.getInt("BurnTime"));
        maxBurnTime = Math.max(0, tag.getInt("MaxBurnTime"));
        // A save without this key loads with auto input switched on.
        habitatAutoInput = !tag.contains("HabitatAutoInput") || tag.getBoolean("HabitatAutoInput");
    }

    /**
     * Exposes direct writes to the protected energy field, which bypass the receive limits.
     */
    private final class GeneratorEnergyStorage extends EnergyStorage {
        private GeneratorEnergyStorage(int capacity, int maxReceive, int maxExtract) {
            super(capacity, maxReceive, maxExtract);
        }

        @Override public boolean canReceive() { return false; }

        public void addEnergy(int amount) {
            // Negative amounts add nothing, and the result never exceeds capacity.
            energy = Math.min(capacity, energy + Math.max(0, amount));
        }

        public void setStoredEnergy(int amount) {
            energy = Math.max(0, Math.min(capacity, amount));
        }
    }

    private static void syncVisualState(Level level, BlockPos pos, BlockState state, boolean lit) {
        if (state.getBlock() instanceof BasicGeneratorBlock && state.getValue(BasicGeneratorBlock.LIT) != lit) {
            level.setBlock(pos, state.setValue(BasicGeneratorBlock.LIT, lit), Block.UPDATE_ALL);
        }
    }
}

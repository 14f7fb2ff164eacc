/*
 * Turns stored energy and water into oxygen units on the server, one unit per tick at most, and
 * moves them into an oxygen tank item placed in the machine. Each tick handles three steps in
 * order. First it pours one water container from the input slot into the tank. Then it pushes
 * buffered oxygen into the tank item. Last it spends energy and water on a new unit when
 * canProduceOxygen allows. Energy enters only through receiveEnergy on the inner storage class and
 * leaves only through consumeInternal. The menu reads live values through menuData, and
 * saveAdditional and loadAdditional persist items, water, energy and the buffer.
 */
package com.solnonex.planetaryterraforming.blockentity;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.block.PoweredOxygenGeneratorBlock;
import com.solnonex.planetaryterraforming.item.OxygenTankItem;
import com.solnonex.planetaryterraforming.machine.WaterCanisterHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

public class PoweredOxygenGeneratorBlockEntity extends BlockEntity {
    public static final int SLOT_WATER_CONTAINER = 0;
    public static final int SLOT_OXYGEN_TANK = 1;
    public static final int SLOT_CONTAINER_OUTPUT = 2;
    public static final int SLOT_COUNT = 3;
    public static final int WATER_CAPACITY = 8_000;
    public static final int OXYGEN_BUFFER_CAPACITY = 1_000;
    public static final int ENERGY_CAPACITY = 100_000;
    public static final int MAX_ENERGY_RECEIVE = 5_000;
    /**
     * Each oxygen unit costs 2 mB of water and 40 FE, so a full 8,000 mB tank yields 4,000 units
     * and needs 160,000 FE, more than ENERGY_CAPACITY holds at once.
     */
    public static final int WATER_PER_OXYGEN = 2;
    public static final int FE_PER_OXYGEN = 40;
    private static final int WATER_BUCKET_AMOUNT = 1_000;

    /**
     * Indices into menuData; energy and its maximum each take two entries, a low and a high 16-bit
     * half, which the reading side must recombine.
     */
    public static final int DATA_ENERGY_LOW = 0;
    public static final int DATA_ENERGY_HIGH = 1;
    public static final int DATA_MAX_ENERGY_LOW = 2;
    public static final int DATA_MAX_ENERGY_HIGH = 3;
    public static final int DATA_WATER = 4;
    public static final int DATA_MAX_WATER = 5;
    public static final int DATA_OXYGEN = 6;
    public static final int DATA_MAX_OXYGEN = 7;
    public static final int GUI_DATA_COUNT = 8;

    /**
     * Oxygen units made but not yet moved into a tank item or taken by extractOxygen;
     * canProduceOxygen and loadAdditional keep it within 0 to OXYGEN_BUFFER_CAPACITY.
     */
    private int oxygenBuffer = 0;
    private final PoweredEnergyStorage energyStorage = new PoweredEnergyStorage();

    /**
     * Every change reported by the handler marks the block entity dirty. isItemValid rejects every
     * stack for the output slot, so inserts that check validity cannot put items there.
     */
    private final ItemStackHandler itemHandler = new ItemStackHandler(SLOT_COUNT) {
        @Override
        public boolean isItemValid(final int slot, final ItemStack stack) {
            return switch (slot) {
                case SLOT_WATER_CONTAINER -> WaterCanisterHelper.isWaterInputContainer(stack);
                case SLOT_OXYGEN_TANK -> stack.getItem() instanceof OxygenTankItem;
                case SLOT_CONTAINER_OUTPUT -> false;
                default -> false;
            };
        }

        @Override
        public int getSlotLimit(final int slot) {
            // The tank slot holds one item so fillOxygen always works on a single tank; the other
            // slots stack to 16.
            return slot == SLOT_OXYGEN_TANK ? 1 : 16;
        }

        @Override
        protected void onContentsChanged(final int slot) {
            setChanged();
        }
    };

    /**
     * The validator limits the tank to water, so fill with any other fluid accepts nothing.
     */
    private final FluidTank waterTank = new FluidTank(WATER_CAPACITY, fluidStack -> fluidStack.getFluid() == Fluids.WATER) {
        @Override
        protected void onContentsChanged() {
            setChanged();
        }
    };

    private final ContainerData menuData = new ContainerData() {
        @Override
        public int get(final int index) {
            // Menu data is synced as shorts, so energy values are split into 16-bit halves.
            return switch (index) {
                // Example: ENERGY_CAPACITY 100,000 is 65,536 + 34,464, so the low half is 34,464
                // and the high half is 1.
                case DATA_ENERGY_LOW -> PoweredOxygenGeneratorBlockEntity.this.getEnergyStored() & 0xFFFF;
                case DATA_ENERGY_HIGH -> (PoweredOxygenGeneratorBlockEntity.this.getEnergyStored() >>> 16) & 0xFFFF;
                case DATA_MAX_ENERGY_LOW -> ENERGY_CAPACITY & 0xFFFF;
                case DATA_MAX_ENERGY_HIGH -> (ENERGY_CAPACITY >>> 16) & 0xFFFF;
                case DATA_WATER -> PoweredOxygenGeneratorBlockEntity.this.getWaterAmount();
                case DATA_MAX_WATER -> WATER_CAPACITY;
                case DATA_OXYGEN -> PoweredOxygenGeneratorBlockEntity.this.oxygenBuffer;
                case DATA_MAX_OXYGEN -> OXYGEN_BUFFER_CAPACITY;
                default -> 0;
            };
        }

        // Values are derived from live state each time they are read, so writes from the menu are
        // ignored.
        @Override
        public void set(final int index, final int value) {
        }

        @Override
        public int getCount() {
            return GUI_DATA_COUNT;
        }
    };

    public PoweredOxygenGeneratorBlockEntity(final BlockPos pos, final BlockState state) {
        super(PlanetaryTerraforming.POWERED_OXYGEN_GENERATOR_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * Runs only on the server. The LIT state is set from canProduceOxygen before this tick's water
     * intake and energy use, so the visual state can trail the real state by one tick.
     */
    public static void tick(
            final Level level,
            final BlockPos pos,
            final BlockState state,
            final PoweredOxygenGeneratorBlockEntity generator
    ) {
        if (level.isClientSide()) {
            return;
        }

        syncVisualState(level, pos, state, generator.canProduceOxygen());

        boolean changed = false;
        if (generator.processWaterContainer()) {
            changed = true;
        }
        if (generator.transferBufferedOxygenToTank()) {
            changed = true;
        }

        // canProduceOxygen already requires at least FE_PER_OXYGEN stored, so consumeInternal
        // succeeds here, and water is drained only after energy is taken.
        if (generator.canProduceOxygen() && generator.energyStorage.consumeInternal(FE_PER_OXYGEN)) {
            generator.waterTank.drain(WATER_PER_OXYGEN, IFluidHandler.FluidAction.EXECUTE);
            generator.oxygenBuffer++;
            // The new unit is offered to the tank item in the same tick, so with a tank that has
            // room the buffer stays near zero.
            generator.transferBufferedOxygenToTank();
            changed = true;
        }

        if (changed) {
            generator.setChanged();
        }
    }

    /**
     * Production needs room in the buffer, at least 2 mB of water and at least 40 FE, all three at
     * once.
     */
    private boolean canProduceOxygen() {
        return this.oxygenBuffer < OXYGEN_BUFFER_CAPACITY
                && this.waterTank.getFluidAmount() >= WATER_PER_OXYGEN
                && this.energyStorage.getEnergyStored() >= FE_PER_OXYGEN;
    }

    /**
     * Adds exactly 1,000 mB per container or nothing at all. Every failure after the tank is
     * filled undoes its own earlier steps, so water and items never get out of step. It returns
     * true only when one container was used up.
     */
    private boolean processWaterContainer() {
        ItemStack container = this.itemHandler.getStackInSlot(SLOT_WATER_CONTAINER);
        if (!WaterCanisterHelper.isWaterInputContainer(container)) {
            return false;
        }

        boolean bucket = container.is(Items.WATER_BUCKET);
        ItemStack returned = bucket ? new ItemStack(Items.BUCKET) : ItemStack.EMPTY;
        // A water bucket must leave an empty bucket behind, so the method gives up before touching
        // the tank when the output slot has no room for one.
        if (bucket && !WaterCanisterHelper.canInsertOne(this.itemHandler, SLOT_CONTAINER_OUTPUT, returned)) {
            return false;
        }

        // A dry run first: with 7,500 mB stored, accepted is 500, which is below a full bucket, so
        // nothing is poured and the container stays.
        int accepted = this.waterTank.fill(
                new FluidStack(Fluids.WATER, WATER_BUCKET_AMOUNT),
                IFluidHandler.FluidAction.SIMULATE
        );
        if (accepted < WATER_BUCKET_AMOUNT) {
            return false;
        }

        int filled = this.waterTank.fill(
                new FluidStack(Fluids.WATER, WATER_BUCKET_AMOUNT),
                IFluidHandler.FluidAction.EXECUTE
        );
        // If the real fill falls short of the dry run, the partial amount is drained again.
        if (filled < WATER_BUCKET_AMOUNT) {
            if (filled > 0) {
                this.waterTank.drain(filled, IFluidHandler.FluidAction.EXECUTE);
            }
            return false;
        }

        // If no item could be taken from the slot, the water just added is drained again.
        ItemStack consumed = this.itemHandler.extractItem(SLOT_WATER_CONTAINER, 1, false);
        if (consumed.isEmpty()) {
            this.waterTank.drain(WATER_BUCKET_AMOUNT, IFluidHandler.FluidAction.EXECUTE);
            return false;
        }

        // When the empty bucket cannot be placed, the water is removed and the taken container is
        // put back in the input slot.
        if (bucket && !WaterCanisterHelper.insertOne(this.itemHandler, SLOT_CONTAINER_OUTPUT, returned)) {
            this.waterTank.drain(WATER_BUCKET_AMOUNT, IFluidHandler.FluidAction.EXECUTE);
            this.itemHandler.insertItem(SLOT_WATER_CONTAINER, consumed, false);
            return false;
        }

        return true;
    }

    /**
     * fillOxygen reports how many units the tank item took, and the buffer drops by that amount.
     * Putting the stack back through setStackInSlot runs onContentsChanged, so the changed tank
     * item is saved.
     */
    private boolean transferBufferedOxygenToTank() {
        if (this.oxygenBuffer <= 0) {
            return false;
        }

        ItemStack tankStack = this.itemHandler.getStackInSlot(SLOT_OXYGEN_TANK);
        if (tankStack.getItem() instanceof OxygenTankItem tankItem) {
            int accepted = tankItem.fillOxygen(tankStack, this.oxygenBuffer);
            if (accepted <= 0) {
                return false;
            }
            this.oxygenBuffer -= accepted;
            this.itemHandler.setStackInSlot(SLOT_OXYGEN_TANK, tankStack);
            return true;
        }

        return false;
    }

    /**
     * Negative requests count as zero, and the result is capped by the buffer: asking for 50 with
     * 30 buffered returns 30 and leaves 0.
     */
    public int extractOxygen(final int requestedAmount) {
        int requested = Math.max(0, requestedAmount);
        int extracted = Math.min(requested, this.oxygenBuffer);
        if (extracted > 0) {
            this.oxygenBuffer -= extracted;
            this.setChanged();
        }
        return extracted;
    }

    /**
     * The automation view and the menu view return the same handler, so both follow the same slot
     * rules.
     */
    public IItemHandler getItemHandler() {
        return this.itemHandler;
    }

    public IItemHandler getMenuItemHandler() {
        return this.itemHandler;
    }

    public IFluidHandler getFluidHandler() {
        return this.waterTank;
    }

    public IEnergyStorage getEnergyStorage() {
        return this.energyStorage;
    }

    public ContainerData getMenuData() {
        return this.menuData;
    }

    public int getEnergyStored() {
        return this.energyStorage.getEnergyStored();
    }

    public int getWaterAmount() {
        return this.waterTank.getFluidAmount();
    }

    public int getOxygenBuffer() {
        return this.oxygenBuffer;
    }

    /**
     * 64 is 8 squared, so the player must be within 8 blocks of the block's centre.
     */
    public boolean stillValid(final Player player) {
        return !this.isRemoved()
                && this.level != null
                && player.distanceToSqr(
                this.worldPosition.getX() + 0.5D,
                this.worldPosition.getY() + 0.5D,
                this.worldPosition.getZ() + 0.5D
        ) <= 64.0D;
    }

    /**
     * Each non-empty stack is dropped as a copy, then its slot is cleared.
     */
    public void dropInventory(final Level level, final BlockPos pos) {
        for (int slot = 0; slot < this.itemHandler.getSlots(); slot++) {
            ItemStack stack = this.itemHandler.getStackInSlot(slot);
            if (!stack.isEmpty()) {
                Block.popResource(level, pos, stack.copy());
                this.itemHandler.setStackInSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    @Override
    protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Items", this.itemHandler.serializeNBT(registries));
        tag.put("WaterTank", this.waterTank.writeToNBT(registries, new CompoundTag()));
        tag.putInt("Energy", this.energyStorage.getEnergyStored());
        tag.putInt("OxygenBuffer", this.oxygenBuffer);
    }

    @Override
    protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("Items")) {
            CompoundTag itemsTag = tag.getCompound("Items").copy();
            // Size is raised to at least SLOT_COUNT, so a saved inventory with fewer slots cannot
            // shrink the handler below the three slots this class indexes.
            itemsTag.putInt("Size", Math.max(SLOT_COUNT, itemsTag.getInt("Size")));
            this.itemHandler.deserializeNBT(registries, itemsTag);
        }
        if (tag.contains("WaterTank")) {
            this.waterTank.readFromNBT(registries, tag.getCompound("WaterTank"));
        }
        // A missing key reads as 0, and setStoredEnergy clamps any value into 0 to
        // ENERGY_CAPACITY.
        this.energyStorage.setStoredEnergy(tag.getInt("Energy"));
        this.oxygenBuffer = Math.max(0, Math.min(OXYGEN_BUFFER_CAPACITY, tag.getInt("OxygenBuffer")));
    }

    /**
     * The block is rewritten only when LIT differs, which avoids a block update every tick. The
     * type check skips states that belong to another block.
     */
    private static void syncVisualState(
            final Level level,
            final BlockPos pos,
            final BlockState state,
            final boolean lit
    ) {
        if (state.getBlock() instanceof PoweredOxygenGeneratorBlock
                && state.getValue(PoweredOxygenGeneratorBlock.LIT) != lit) {
            level.setBlock(pos, state.setValue(PoweredOxygenGeneratorBlock.LIT, lit), Block.UPDATE_ALL);
        }
    }

    /**
     * Accepts up to 5,000 FE per receive call and allows 0 FE out, so outside extraction returns
     * nothing. Internal use goes through consumeInternal, which changes the stored field directly.
     */
    private class PoweredEnergyStorage extends EnergyStorage {
        public PoweredEnergyStorage() {
            super(ENERGY_CAPACITY, MAX_ENERGY_RECEIVE, 0);
        }

        @Override
        public int receiveEnergy(final int amount, final boolean simulate) {
            int received = super.receiveEnergy(amount, simulate);
            // Only real, non-simulated gains mark the block entity for saving.
            if (received > 0 && !simulate) {
                PoweredOxygenGeneratorBlockEntity.this.setChanged();
            }
            return received;
        }

        /**
         * Zero or negative amounts succeed without spending anything. The call fails without
         * change when less than the amount is stored.
         */
        public boolean consumeInternal(final int amount) {
            if (amount <= 0) {
                return true;
            }
            if (this.energy < amount) {
                return false;
            }
            this.energy -= amount;
            PoweredOxygenGeneratorBlockEntity.this.setChanged();
            return true;
        }

        /**
         * Clamps into 0 to capacity so loaded data cannot overfill or go negative.
         */
        public void setStoredEnergy(final int amount) {
            this.energy = Math.max(0, Math.min(this.capacity, amount));
        }
    }
}

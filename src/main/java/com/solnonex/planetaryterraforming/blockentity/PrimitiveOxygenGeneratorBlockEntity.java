/*
 * Burns carbon fuel to turn water into oxygen on the server and moves the oxygen into a tank item
 * in the machine. Each tick it pours one water container into the tank and pushes buffered oxygen
 * into the tank item. It lights a new fuel item only when the previous burn has ended and
 * production is possible. While fuel burns and production is possible, burnTime counts down one
 * per tick and productionTickAccumulator counts up. Every BURN_TICKS_PER_OXYGEN ticks, 10 mB of
 * water becomes one oxygen unit. The menu reads live values through menuData, and the NBT methods
 * persist items, water, buffer and burn progress.
 */
package com.solnonex.planetaryterraforming.blockentity;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.block.PrimitiveOxygenGeneratorBlock;
import com.solnonex.planetaryterraforming.item.OxygenTankItem;
import com.solnonex.planetaryterraforming.machine.CarbonFuel;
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
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

public class PrimitiveOxygenGeneratorBlockEntity extends BlockEntity {
    public static final int SLOT_FUEL = 0;
    public static final int SLOT_WATER_CONTAINER = 1;
    public static final int SLOT_OXYGEN_TANK = 2;
    public static final int SLOT_CONTAINER_OUTPUT = 3;
    public static final int SLOT_COUNT = 4;
    /**
     * A full 4,000 mB tank gives 400 units at 10 mB each, which needs 400 × 16 = 6,400 burn ticks.
     */
    public static final int WATER_CAPACITY = 4_000;
    public static final int OXYGEN_BUFFER_CAPACITY = 100;
    public static final int WATER_PER_OXYGEN = 10;
    public static final int BURN_TICKS_PER_OXYGEN = 16;
    private static final int WATER_BUCKET_AMOUNT = 1_000;

    public static final int DATA_WATER = 0;
    public static final int DATA_MAX_WATER = 1;
    public static final int DATA_OXYGEN = 2;
    public static final int DATA_MAX_OXYGEN = 3;
    public static final int DATA_BURN_TIME = 4;
    public static final int DATA_MAX_BURN_TIME = 5;
    public static final int GUI_DATA_COUNT = 6;

    /**
     * Units made but not yet moved into a tank item; canProduceOxygen and loadAdditional keep it
     * within 0 to OXYGEN_BUFFER_CAPACITY.
     */
    private int oxygenBuffer = 0;
    private int burnTime = 0;
    /**
     * Burn length of the fuel item last lit, kept for the menu's progress display.
     */
    private int maxBurnTime = 0;
    /**
     * Burn ticks counted toward the next oxygen unit. It carries over between fuel items and
     * across saves, so a partial unit is not lost.
     */
    private int productionTickAccumulator = 0;

    private final ItemStackHandler itemHandler = new ItemStackHandler(SLOT_COUNT) {
        @Override
        public boolean isItemValid(final int slot, final ItemStack stack) {
            return switch (slot) {
                case SLOT_FUEL -> PrimitiveOxygenGeneratorBlockEntity.isFuel(stack);
                case SLOT_WATER_CONTAINER -> WaterCanisterHelper.isWaterInputContainer(stack);
                case SLOT_OXYGEN_TANK -> stack.getItem() instanceof OxygenTankItem;
                case SLOT_CONTAINER_OUTPUT -> false;
                default -> false;
            };
        }

        @Override
        public int getSlotLimit(final int slot) {
            // The tank slot holds one item, and the water and output slots stack to 16. The fuel
            // slot keeps the handler's default limit.
            if (slot == SLOT_OXYGEN_TANK) {
                return 1;
            }
            return slot == SLOT_WATER_CONTAINER || slot == SLOT_CONTAINER_OUTPUT
                    ? 16
                    : super.getSlotLimit(slot);
        }

        @Override
        protected void onContentsChanged(final int slot) {
            setChanged();
        }
    };

    private final FluidTank waterTank = new FluidTank(WATER_CAPACITY, fluidStack -> fluidStack.getFluid() == Fluids.WATER) {
        @Override
        protected void onContentsChanged() {
            setChanged();
        }
    };

    private final ContainerData menuData = new ContainerData() {
        @Override
        public int get(final int index) {
            // Unlike the powered generator's data, every value here is sent as a single entry,
            // with no splitting into halves.
            return switch (index) {
                case DATA_WATER -> PrimitiveOxygenGeneratorBlockEntity.this.getWaterAmount();
                case DATA_MAX_WATER -> WATER_CAPACITY;
                case DATA_OXYGEN -> PrimitiveOxygenGeneratorBlockEntity.this.oxygenBuffer;
                case DATA_MAX_OXYGEN -> OXYGEN_BUFFER_CAPACITY;
                case DATA_BURN_TIME -> PrimitiveOxygenGeneratorBlockEntity.this.burnTime;
                case DATA_MAX_BURN_TIME -> PrimitiveOxygenGeneratorBlockEntity.this.maxBurnTime;
                default -> 0;
            };
        }

        // Values come from live fields on each read, so writes from the menu are ignored.
        @Override
        public void set(final int index, final int value) {
        }

        @Override
        public int getCount() {
            return GUI_DATA_COUNT;
        }
    };

    public PrimitiveOxygenGeneratorBlockEntity(final BlockPos pos, final BlockState state) {
        super(PlanetaryTerraforming.PRIMITIVE_OXYGEN_GENERATOR_BLOCK_ENTITY.get(), pos, state);
    }

    public static void tick(
            final Level level,
            final BlockPos pos,
            final BlockState state,
            final PrimitiveOxygenGeneratorBlockEntity generator
    ) {
        if (level.isClientSide()) {
            return;
        }

        // LIT follows whether burnTime is positive. burnTime only counts down while production is
        // possible, so a blocked machine with fuel still burning stays lit.
        syncVisualState(level, pos, state, generator.burnTime > 0);

        boolean changed = false;
        if (generator.processWaterContainer()) {
            changed = true;
        }
        if (generator.transferBufferedOxygenToTank()) {
            changed = true;
        }

        boolean canProduce = generator.canProduceOxygen();
        // Fuel is lit only when nothing is burning and production is possible. A full buffer or
        // low water therefore never wastes fuel.
        if (generator.burnTime <= 0 && canProduce && generator.tryConsumeFuel()) {
            changed = true;
        }

        // canProduceOxygen is checked again here because the water and tank steps above may have
        // changed the state. Burning pauses whenever production is blocked.
        if (generator.burnTime > 0 && generator.canProduceOxygen()) {
            generator.burnTime--;
            generator.productionTickAccumulator++;
            changed = true;

            // Example: on the 16th burn tick the accumulator goes from 16 back to 0, 10 mB is
            // drained and one unit is buffered. Normally the loop runs at most once per tick. A
            // larger saved accumulator is worked off across several iterations while water and
            // buffer room last.
            while (generator.productionTickAccumulator >= BURN_TICKS_PER_OXYGEN && generator.canProduceOxygen()) {
                generator.productionTickAccumulator -= BURN_TICKS_PER_OXYGEN;
                generator.waterTank.drain(WATER_PER_OXYGEN, IFluidHandler.FluidAction.EXECUTE);
                generator.oxygenBuffer++;
                generator.transferBufferedOxygenToTank();
            }
        }

        if (changed) {
            generator.setChanged();
        }
    }

    /**
     * Production needs only room in the buffer and at least 10 mB of water; fuel is checked
     * separately through burnTime.
     */
    private boolean canProduceOxygen() {
        return this.oxygenBuffer < OXYGEN_BUFFER_CAPACITY && this.waterTank.getFluidAmount() >= WATER_PER_OXYGEN;
    }

    /**
     * CarbonFuel.burnTicks gives the burn length. The item is removed only after that length is
     * known to be positive, and burnTime and maxBurnTime both restart at that length.
     */
    private boolean tryConsumeFuel() {
        ItemStack fuel = this.itemHandler.getStackInSlot(SLOT_FUEL);
        if (!isFuel(fuel)) {
            return false;
        }

        int newBurnTime = CarbonFuel.burnTicks(fuel);
        if (newBurnTime <= 0) {
            return false;
        }

        this.itemHandler.extractItem(SLOT_FUEL, 1, false);
        this.burnTime = newBurnTime;
        this.maxBurnTime = newBurnTime;
        return true;
    }

    /**
     * Adds exactly 1,000 mB per container or nothing. It checks room for an empty bucket and does
     * a dry-run fill first, then undoes the fill or the extraction if a later step fails. It
     * returns true only when one container was used up.
     */
    private boolean processWaterContainer() {
        ItemStack container = this.itemHandler.getStackInSlot(SLOT_WATER_CONTAINER);
        if (!WaterCanisterHelper.isWaterInputContainer(container)) {
            return false;
        }

        boolean bucket = container.is(Items.WATER_BUCKET);
        ItemStack returned = bucket ? new ItemStack(Items.BUCKET) : ItemStack.EMPTY;
        if (bucket && !WaterCanisterHelper.canInsertOne(this.itemHandler, SLOT_CONTAINER_OUTPUT, returned)) {
            return false;
        }

        int accepted = this.waterTank.fill(
                new FluidStack(Fluids.WATER, WATER_BUCKET_AMOUNT),
                IFluidHandler.FluidAction.SIMULATE
        );
        // With 3,500 mB already stored, the dry run accepts 500, below a full bucket, so the
        // container is left in place.
        if (accepted < WATER_BUCKET_AMOUNT) {
            return false;
        }

        int filled = this.waterTank.fill(
                new FluidStack(Fluids.WATER, WATER_BUCKET_AMOUNT),
                IFluidHandler.FluidAction.EXECUTE
        );
        // If the real fill falls short of the dry run, whatever went in is drained again.
        if (filled < WATER_BUCKET_AMOUNT) {
            if (filled > 0) {
                this.waterTank.drain(filled, IFluidHandler.FluidAction.EXECUTE);
            }
            return false;
        }

        // If no item could be taken, the 1,000 mB just added is drained again.
        ItemStack consumed = this.itemHandler.extractItem(SLOT_WATER_CONTAINER, 1, false);
        if (consumed.isEmpty()) {
            this.waterTank.drain(WATER_BUCKET_AMOUNT, IFluidHandler.FluidAction.EXECUTE);
            return false;
        }

        // When the empty bucket has no room, the water is drained and the taken container goes
        // back into the input slot.
        if (bucket && !WaterCanisterHelper.insertOne(this.itemHandler, SLOT_CONTAINER_OUTPUT, returned)) {
            this.waterTank.drain(WATER_BUCKET_AMOUNT, IFluidHandler.FluidAction.EXECUTE);
            this.itemHandler.insertItem(SLOT_WATER_CONTAINER, consumed, false);
            return false;
        }

        return true;
    }

    /**
     * The buffer drops by the amount fillOxygen reports the tank took. setStackInSlot then runs
     * onContentsChanged, so the changed tank item is saved.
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
     * Used by both isItemValid and tryConsumeFuel, so only items CarbonFuel counts as carbon
     * supply enter the fuel slot or get burned.
     */
    public static boolean isFuel(final ItemStack stack) {
        return CarbonFuel.isCarbonSupply(stack);
    }

    public IItemHandler getItemHandler() {
        return this.itemHandler;
    }

    /**
     * Returns the same handler as getItemHandler, so menu and automation share the same slot
     * rules.
     */
    public IItemHandler getMenuItemHandler() {
        return this.itemHandler;
    }

    public IFluidHandler getFluidHandler() {
        return this.waterTank;
    }

    public ContainerData getMenuData() {
        return this.menuData;
    }

    public int getWaterAmount() {
        return this.waterTank.getFluidAmount();
    }

    public int getOxygenBuffer() {
        return this.oxygenBuffer;
    }

    public int getBurnTime() {
        return this.burnTime;
    }

    public int getMaxBurnTime() {
        return this.maxBurnTime;
    }

    /**
     * 64 is 8 squared, so the player must stay within 8 blocks of the block's centre.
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
     * Drops a copy of each non-empty stack, then clears its slot.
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
        tag.putInt("OxygenBuffer", this.oxygenBuffer);
        tag.putInt("BurnTime", this.burnTime);
        tag.putInt("MaxBurnTime", this.maxBurnTime);
        tag.putInt("ProductionTickAccumulator", this.productionTickAccumulator);
    }

    @Override
    protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("Items")) {
            CompoundTag itemsTag = tag.getCompound("Items").copy();
            // Size is raised to at least SLOT_COUNT so a saved inventory with fewer slots cannot
            // leave the handler below four slots.
            itemsTag.putInt("Size", Math.max(SLOT_COUNT, itemsTag.getInt("Size")));
            this.itemHandler.deserializeNBT(registries, itemsTag);
        }
        if (tag.contains("WaterTank")) {
            this.waterTank.readFromNBT(registries, tag.getCompound("WaterTank"));
        }
        this.oxygenBuffer = Math.max(0, Math.min(OXYGEN_BUFFER_CAPACITY, tag.getInt("OxygenBuffer")));
        // Burn values and the accumulator are clamped only from below, so missing keys read as 0
        // and negatives become 0.
        this.burnTime = Math.max(0, tag.getInt("BurnTime"));
        this.maxBurnTime = Math.max(0, tag.getInt("MaxBurnTime"));
        this.productionTickAccumulator = Math.max(0, tag.getInt("ProductionTickAccumulator"));
    }

    /**
     * The state is written only when LIT actually differs, and only for this generator's block
     * type, which avoids a block update every tick.
     */
    private static void syncVisualState(
            final Level level,
            final BlockPos pos,
            final BlockState state,
            final boolean lit
    ) {
        if (state.getBlock() instanceof PrimitiveOxygenGeneratorBlock
                && state.getValue(PrimitiveOxygenGeneratorBlock.LIT) != lit) {
            level.setBlock(pos, state.setValue(PrimitiveOxygenGeneratorBlock.LIT, lit), Block.UPDATE_ALL);
        }
    }
}

/*
 * Runs a generator that burns solid fuel or lava into an internal energy buffer and hands that
 * energy out each server tick. The tick first refreshes the lit block state and, every 20 ticks,
 * whether a habitat controller is in reach; while connected it can top up the lava tank from
 * habitat tanks. It then burns lava when there is lava or a lava burn in progress, otherwise solid
 * fuel. Stored energy goes first to adjacent blocks up to MAX_OUTPUT, and what is left of that
 * per-tick limit goes into the habitat grid. The fuel slot, a fill-only lava handler and an
 * extract-only energy storage are exposed for automation, and ContainerData feeds the menu.
 */
package com.solnonex.planetaryterraforming.blockentity;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.block.IndustrialGeneratorBlock;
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

public class IndustrialGeneratorBlockEntity extends BlockEntity {
    public static final int SLOT_FUEL = 0;
    public static final int SLOT_COUNT = 1;
    public static final int ENERGY_CAPACITY = 256_000;
    public static final int MAX_OUTPUT = 1_000;
    public static final int SOLID_FE_PER_TICK = 100;
    public static final int LAVA_FE_PER_TICK = 200;
    public static final int LAVA_CAPACITY = 16_000;
    public static final int LAVA_MB_PER_TICK = 1;
    public static final int LAVA_TICKS_PER_MB = 8;
    public static final int DATA_ENERGY = 0;
    public static final int DATA_MAX_ENERGY = 1;
    public static final int DATA_BURN = 2;
    public static final int DATA_MAX_BURN = 3;
    public static final int DATA_LAVA = 4;
    public static final int DATA_MAX_LAVA = 5;
    public static final int DATA_ENERGY_HIGH = 6;
    public static final int DATA_MAX_ENERGY_HIGH = 7;
    public static final int GUI_DATA_COUNT = 12;

    public static final int DATA_HABITAT = 8;
    public static final int DATA_AUTO_INPUT = 9; // always 0
    public static final int DATA_AUTO_LAVA = 10;
    public static final int DATA_ACTIVE = 11;

    /**
     * Auto-supply runs only while the tank holds less than this many mB, and it refills only up to
     * this level.
     */
    public static final int LAVA_AUTO_BUFFER = 4000;

    private int burnTime;
    private int maxBurnTime;
    private boolean habitatAutoInput = false;
    private boolean habitatAutoLava  = true;
    /**
     * Ticks left from the last drained millibucket of lava; a new mB is drained only after this
     * reaches zero.
     */
    private int lavaBurnTicksRemaining;
    private boolean connectedToHabitat = false;
    /**
     * Game time at which the habitat link is next looked up, which keeps that lookup to once every
     * 20 ticks.
     */
    private long nextHabitatCheck = 0;

    private final ItemStackHandler items = new ItemStackHandler(SLOT_COUNT) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Only slot 0 accepts items, and only stacks that isFuel allows.
            return slot == SLOT_FUEL && isFuel(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };
    private final GeneratorEnergyStorage energy = new GeneratorEnergyStorage();
    private final FluidTank lavaTank = new FluidTank(LAVA_CAPACITY, fluid -> fluid.getFluid() == Fluids.LAVA) {
        @Override
        protected void onContentsChanged() {
            setChanged();
        }
    };
    /**
     * Fill-only face of the lava tank for pipes and habitat supply: both drain methods return
     * empty, and the tank contents are reported as a copy.
     */
    private final IFluidHandler lavaInput = new IFluidHandler() {
        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            return tank == 0 ? lavaTank.getFluid().copy() : FluidStack.EMPTY;
        }

        @Override
        public int getTankCapacity(int tank) {
            return tank == 0 ? LAVA_CAPACITY : 0;
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return tank == 0 && lavaTank.isFluidValid(stack);
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            return lavaTank.fill(resource, action);
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            return FluidStack.EMPTY;
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            return FluidStack.EMPTY;
        }
    };

    private final ContainerData menuData = new ContainerData() {
        @Override
        public int get(int id) {
            return switch (id) {
                // Energy is split into low and high 16-bit halves, since menu data values are
                // synced as shorts. For example, 256000 gives a low half of 59392 and a high half
                // of 3 (3 × 65536 + 59392).
                case DATA_ENERGY -> energy.getEnergyStored() & 0xFFFF;
                case DATA_MAX_ENERGY -> ENERGY_CAPACITY & 0xFFFF;
                case DATA_BURN -> burnTime;
                case DATA_MAX_BURN -> maxBurnTime;
                case DATA_LAVA -> lavaTank.getFluidAmount();
                case DATA_MAX_LAVA -> LAVA_CAPACITY;
                case DATA_ENERGY_HIGH -> energy.getEnergyStored() >>> 16;
                case DATA_MAX_ENERGY_HIGH -> ENERGY_CAPACITY >>> 16;
                case DATA_HABITAT -> connectedToHabitat ? 1 : 0;
                case DATA_AUTO_INPUT -> 0;
                case DATA_AUTO_LAVA -> habitatAutoLava ? 1 : 0;
                // Active while a solid-fuel burn or a lava burn has ticks left; the same test
                // drives the lit block state.
                case DATA_ACTIVE -> (burnTime > 0 || lavaBurnTicksRemaining > 0) ? 1 : 0;
                default -> 0;
            };
        }

        // Menu data is read-only; values sent back to it are dropped.
        @Override
        public void set(int id, int data) {
        }

        @Override
        public int getCount() {
            return GUI_DATA_COUNT;
        }
    };

    public IndustrialGeneratorBlockEntity(BlockPos pos, BlockState state) {
        super(PlanetaryTerraforming.INDUSTRIAL_GENERATOR_BLOCK_ENTITY.get(), pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, IndustrialGeneratorBlockEntity gen) {
        if (level.isClientSide) return;

        // Uses the burn state left by the previous tick, and setBlock is only called when the lit
        // flag actually differs.
        syncVisualState(level, pos, state, gen.burnTime > 0 || gen.lavaBurnTicksRemaining > 0);

        boolean changed = false;

        if (level instanceof ServerLevel sl && level.getGameTime() >= gen.nextHabitatCheck) {
            // The cached result lets later steps in this and following ticks skip controller
            // lookups when no habitat is reachable.
            gen.connectedToHabitat = HabitatLifeSupportRuntime.findControllerForWorkshopPosition(sl, pos) != null;
            gen.nextHabitatCheck = level.getGameTime() + 20;
        }

        if (gen.connectedToHabitat && level instanceof ServerLevel sl
                && level.getGameTime() % 20 == 0) {
        }

        if (gen.connectedToHabitat && gen.habitatAutoLava && level instanceof ServerLevel sl
                && level.getGameTime() % 20 == 0
                && gen.lavaTank.getFluidAmount() < LAVA_AUTO_BUFFER) {
            HabitatControllerBlockEntity hab =
                    HabitatLifeSupportRuntime.findControllerForWorkshopPosition(sl, pos);
            if (hab != null) {
                // Amount needed to bring the tank back up to the buffer level; with 1500 mB stored
                // it asks for 2500 mB, and the capacity term keeps the request within the tank.
                int want = Math.min(LAVA_AUTO_BUFFER - gen.lavaTank.getFluidAmount(),
                        LAVA_CAPACITY - gen.lavaTank.getFluidAmount());
                // lavaInput is passed as the target, so habitat lava enters this tank through the
                // same fill path that pipes use.
                int got = HabitatFluidTankBlockEntity.supplyHabitatGenerator(
                        sl, pos, hab, gen.lavaInput, want);
                if (got > 0) changed = true;
            }
        }

        int freeSpace = ENERGY_CAPACITY - gen.energy.getEnergyStored();
        if (freeSpace > 0) {
            // Solid fuel is used only when no lava burn is in progress and the tank holds less
            // than one mB, so any lava takes precedence.
            if (gen.lavaBurnTicksRemaining <= 0 && gen.lavaTank.getFluidAmount() < LAVA_MB_PER_TICK) {
                // A new fuel item is taken only when the previous burn is over and there is room
                // for a full tick of output, so fuel is not spent into a full buffer.
                if (freeSpace >= SOLID_FE_PER_TICK && gen.burnTime <= 0 && gen.consumeFuel()) {
                    changed = true;
                }
                if (freeSpace >= SOLID_FE_PER_TICK && gen.burnTime > 0) {
                    gen.burnTime--;
                    gen.energy.addEnergy(Math.min(freeSpace, SOLID_FE_PER_TICK));
                    changed = true;
                }
            } else if (freeSpace >= LAVA_FE_PER_TICK) {
                if (gen.lavaBurnTicksRemaining == 0) {
                    gen.lavaTank.drain(LAVA_MB_PER_TICK, IFluidHandler.FluidAction.EXECUTE);
                    gen.lavaBurnTicksRemaining = LAVA_TICKS_PER_MB;
                }
                gen.energy.addEnergy(LAVA_FE_PER_TICK);
                gen.lavaBurnTicksRemaining--;
                changed = true;
            }
        }

        // Adjacent blocks get the first share of the 1000 FE per-tick output; the habitat grid
        // receives only the part they left.
        int adjacentSent = EnergyOutputHelper.pushStoredEnergy(level, pos, gen.energy, MAX_OUTPUT);
        if (adjacentSent > 0) changed = true;
        if (gen.connectedToHabitat && level instanceof ServerLevel sl
                && gen.energy.getEnergyStored() > 0 && adjacentSent < MAX_OUTPUT) {
            HabitatControllerBlockEntity hab =
                    HabitatLifeSupportRuntime.findControllerForWorkshopPosition(sl, pos);
            if (hab != null) {
                // Both sides are simulated first, then only what the grid accepted is extracted;
                // if adjacent blocks took 400 FE, up to 600 FE is offered.
                int offer = gen.energy.extractEnergy(MAX_OUTPUT - adjacentSent, true);
                int accepted = hab.receiveGridEnergy(offer, true);
                if (accepted > 0) {
                    int taken = gen.energy.extractEnergy(accepted, false);
                    hab.receiveGridEnergy(taken, false);
                    changed = true;
                }
            }
        }

        if (changed) gen.setChanged();
    }

    public boolean isHabitatAutoInput() { return false; }

    public void toggleHabitatAutoInput() { }

    public void toggleHabitatAutoLava() {
        habitatAutoLava = !habitatAutoLava;
        setChanged();
    }

    private boolean consumeFuel() {
        ItemStack stack = items.getStackInSlot(SLOT_FUEL);
        if (!isFuel(stack)) {
            return false;
        }
        int ticks = CarbonFuel.burnTicks(stack);
        if (ticks <= 0) return false;
        // The item is removed only after its burn time is known to be positive, and a single item
        // is used per burn.
        items.extractItem(SLOT_FUEL, 1, false);
        maxBurnTime = ticks;
        burnTime = ticks;
        return true;
    }

    public static boolean isFuel(ItemStack stack) {
        // Lava buckets are refused even if CarbonFuel gives them burn time, which leaves lava to
        // the tank.
        return !stack.isEmpty()
                && !stack.is(Items.LAVA_BUCKET)
                && CarbonFuel.burnTicks(stack) > 0;
    }

    public IItemHandler getItemHandler() {
        return items;
    }

    public IEnergyStorage getEnergyStorage() {
        return energy;
    }

    public IFluidHandler getFluidHandler() {
        return lavaInput;
    }

    public ContainerData getMenuData() {
        return menuData;
    }

    public boolean stillValid(Player player) {
        return !isRemoved()
                && level != null
                && player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) <= 64.0;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Items", items.serializeNBT(registries));
        tag.put("Lava", lavaTank.writeToNBT(registries, new CompoundTag()));
        tag.putInt("Energy", energy.getEnergyStored());
        tag.putInt("BurnTime", burnTime);
        tag.putInt("MaxBurnTime", maxBurnTime);
        tag.putInt("LavaBurnTicksRemaining", lavaBurnTicksRemaining);
        tag.putBoolean("HabitatAutoInput", habitatAutoInput);
        tag.putBoolean("HabitatAutoLava", habitatAutoLava);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("Items")) items.deserializeNBT(registries, tag.getCompound("Items"));
        if (tag.contains("Lava")) lavaTank.readFromNBT(registries, tag.getCompound("Lava"));
        // Loaded values are clamped: energy to 0 through ENERGY_CAPACITY, burn times to
        // non-negative values, and remaining lava ticks to 0 through 8.
        energy.setStoredEnergy(Math.max(0, Math.min(ENERGY_CAPACITY, tag.getInt("Energy"))));
        burnTime = Math.max(0, tag.getInt("BurnTime"));
        maxBurnTime = Math.max(0, tag.getInt("MaxBurnTime"));
        // A flag that is missing from the tag loads as true.
        habitatAutoInput = !tag.contains("HabitatAutoInput") || tag.getBoolean("HabitatAutoInput");
        habitatAutoLava  = !tag.contains("HabitatAutoLava")  || tag.getBoolean("HabitatAutoLava");
        lavaBurnTicksRemaining = Math.max(0, Math.min(LAVA_TICKS_PER_MB, tag.getInt("LavaBurnTicksRemaining")));
    }

    private final class GeneratorEnergyStorage extends EnergyStorage {
        GeneratorEnergyStorage() {
            // A maximum receive of 0, together with canReceive returning false, keeps other blocks
            // from inserting, so energy enters only through addEnergy; each extraction call is
            // capped at MAX_OUTPUT.
            super(ENERGY_CAPACITY, 0, MAX_OUTPUT);
        }

        @Override
        public boolean canReceive() {
            return false;
        }

        void addEnergy(int amount) {
            // Negative amounts add nothing, and the total never exceeds capacity.
            energy = Math.min(capacity, energy + Math.max(0, amount));
        }

        void setStoredEnergy(int amount) {
            // Applied without clamping; the caller clamps the value first.
            energy = amount;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            int extracted = super.extractEnergy(maxExtract, simulate);
            // Only a real, non-zero extraction marks the block entity for saving.
            if (extracted > 0 && !simulate) {
                setChanged();
            }
            return extracted;
        }
    }

    private static void syncVisualState(Level level, BlockPos pos, BlockState state, boolean active) {
        if (!(state.getBlock() instanceof IndustrialGeneratorBlock)
                || state.getValue(IndustrialGeneratorBlock.LIT) == active) {
            return;
        }
        level.setBlock(pos, state.setValue(IndustrialGeneratorBlock.LIT, active), Block.UPDATE_ALL);
    }
}

/*
 * Runs one Workshop processing machine as a server-ticked block entity. Each tick it resolves its
 * owning Habitat controller, moves finished output into Habitat storage, and handles water
 * canisters. It then starts, advances or finishes a recipe, drawing energy, fuel, water and items
 * from local buffers first and Habitat-shared ones second. A static per-level index of ticking
 * machine positions lets Habitat-wide queries summarize machines, find a producer for an item and
 * explain which machine kind is absent. Native crafting requests tie a one-shot recipe to a
 * Logistics Core job ticket, and upgrade slots scale capacities, speed, energy, water and yield
 * through per-level percentage tables.
 */
package com.solnonex.planetaryterraforming.blockentity;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.block.WorkshopMachineBlock;
import com.solnonex.planetaryterraforming.habitat.HabitatLifeSupportRuntime;
import com.solnonex.planetaryterraforming.habitat.HabitatLogisticsNetwork;
import com.solnonex.planetaryterraforming.habitat.HabitatMachineAutoInput;
import com.solnonex.planetaryterraforming.machine.CarbonFuel;
import com.solnonex.planetaryterraforming.machine.WorkshopMachineKind;
import com.solnonex.planetaryterraforming.machine.WorkshopMachineRecipe;
import com.solnonex.planetaryterraforming.machine.WorkshopMachineRecipes;
import com.solnonex.planetaryterraforming.upgrade.TerraformerUpgradeItem;
import com.solnonex.planetaryterraforming.upgrade.TerraformerUpgradeType;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.Item;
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

/**
 * Kind and recipe list are fixed when the entity is built. Every stored recipe index (selected,
 * active, requested and queued) points into that list. Static helpers read other machines' private
 * state directly through the shared position index.
 */
public class WorkshopMachineBlockEntity extends BlockEntity {
    /**
     * Indices into the internal item handler. SLOT_COUNT is the handler size, and loading grows
     * older saves to at least this many slots. The three upgrade slots are contiguous, so upgrade
     * scans loop from SLOT_UPGRADE_1 to SLOT_UPGRADE_3.
     */
    public static final int SLOT_INPUT = 0;
    public static final int SLOT_OUTPUT = 1;
    public static final int SLOT_FUEL = 2;
    public static final int SLOT_UPGRADE_1 = 3;
    public static final int SLOT_UPGRADE_2 = 4;
    public static final int SLOT_UPGRADE_3 = 5;
    public static final int SLOT_WATER_CONTAINER = 6;
    public static final int SLOT_CANISTER_OUTPUT = 7;
    public static final int SLOT_COUNT = 8;
    // Base per-machine buffers before capacity upgrades.
    public static final int ENERGY_CAPACITY = 30_000;
    /**
     * Base receive rate handed to the energy storage constructor; refreshLimits replaces it with
     * the upgrade-scaled rate on first use.
     */
    public static final int MAX_ENERGY_RECEIVE = 4_000;
    public static final int WATER_CAPACITY = 8_000;

    /**
     * Each table holds six entries for shared upgrade levels 0 through 5, and
     * getSharedUpgradeLevel clamps to that range before indexing. For example, a pressure upgrade
     * counts as energy capacity level 3, giving 300_000 capacity and a 32_000 receive rate.
     */
    private static final int[] MACHINE_ENERGY_CAPACITY_BY_LEVEL = {
            30_000, 75_000, 150_000, 300_000, 750_000, 1_500_000
    };
    private static final int[] MACHINE_ENERGY_RECEIVE_BY_LEVEL = {
            4_000, 8_000, 16_000, 32_000, 64_000, 128_000
    };
    private static final int[] MACHINE_WATER_CAPACITY_BY_LEVEL = {
            8_000, 16_000, 32_000, 64_000, 128_000, 256_000
    };
    /**
     * Process ticks are divided by this percentage. A 200-tick recipe at speed level 3 takes
     * ceil(200 * 100 / 200) = 100 ticks.
     */
    private static final int[] SPEED_PROCESS_PERCENT_BY_LEVEL = {100, 125, 150, 200, 300, 400};
    /**
     * Extra energy cost of speed upgrades. It is multiplied together with the restoration and
     * efficiency percentages in effectiveEnergyPerTick.
     */
    private static final int[] SPEED_ENERGY_PERCENT_BY_LEVEL = {100, 108, 115, 130, 150, 180};
    /**
     * Percentages below 100 shrink both per-tick energy cost and water input as efficiency rises.
     */
    private static final int[] EFFICIENCY_PERCENT_BY_LEVEL = {100, 92, 84, 75, 65, 55};
    /**
     * Recovery percentages scale water output, Atmospheric Processor item counts and Material
     * Separator success chance; the matching energy table makes restoration cost more power.
     */
    private static final int[] RESTORATION_RECOVERY_PERCENT_BY_LEVEL = {100, 110, 125, 150, 180, 225};
    private static final int[] RESTORATION_ENERGY_PERCENT_BY_LEVEL = {100, 110, 120, 135, 150, 170};

    /**
     * Sizes the three queue arrays and the two blocks of queue entries in the menu data. A basic
     * scheduler upgrade only lets three of these entries be filled.
     */
    private static final int QUEUE_MAX = 6;

    /**
     * Indices into menuData. The queue recipe block covers 23 to 28, the remaining-count block 29
     * to 34, then auto input is 35, auto output 36 and the filter item 37, for GUI_DATA_COUNT =
     * 38.
     */
    public static final int DATA_PROGRESS = 0;
    public static final int DATA_MAX_PROGRESS = 1;
    public static final int DATA_ENERGY = 2;
    public static final int DATA_MAX_ENERGY = 3;
    public static final int DATA_WATER = 4;
    public static final int DATA_MAX_WATER = 5;
    public static final int DATA_SELECTED_RECIPE = 6;
    public static final int DATA_RECIPE_COUNT = 7;
    public static final int DATA_CONTINUOUS = 8;
    public static final int DATA_RUNNING = 9;
    public static final int DATA_QUEUE_MODE = 10;
    public static final int DATA_QUEUE_LENGTH = 11;
    public static final int DATA_QUEUE_INDEX = 12;
    public static final int DATA_BATCH_SIZE = 13;
    public static final int DATA_LOOP = 14;
    public static final int DATA_SKIP = 15;
    public static final int DATA_STATUS = 16;
    public static final int DATA_NETWORK = 17;
    public static final int DATA_BURN = 18;
    public static final int DATA_MAX_BURN = 19;
    public static final int DATA_KIND = 20;
    public static final int DATA_HAS_SCHEDULER = 21;
    public static final int DATA_HAS_SMART_SCHEDULER = 22;
    public static final int DATA_QUEUE_RECIPE_BASE = 23;
    public static final int DATA_QUEUE_REMAINING_BASE = DATA_QUEUE_RECIPE_BASE + QUEUE_MAX;
    public static final int DATA_HABITAT_AUTO_INPUT = DATA_QUEUE_REMAINING_BASE + QUEUE_MAX;
    public static final int DATA_HABITAT_AUTO_OUTPUT = DATA_HABITAT_AUTO_INPUT + 1;
    public static final int DATA_INPUT_FILTER_ITEM = DATA_HABITAT_AUTO_OUTPUT + 1;
    public static final int GUI_DATA_COUNT = DATA_INPUT_FILTER_ITEM + 1;

    /**
     * Sent to the menu as its ordinal, so reordering the constants changes the numbers a client
     * receives for each state.
     */
    public enum MachineStatus {
        IDLE,
        RUNNING,
        WAITING_INPUT,
        WAITING_FUEL,
        WAITING_POWER,
        WAITING_WATER,
        OUTPUT_FULL,
        NEED_HIGH_CAPACITY_UPGRADE,
        NEED_FABRICATION_UPGRADE,
        QUEUE_COMPLETE
    }

    // Positions of Workshop machines that have ticked in each server level, refreshed every second.
    private static final java.util.Map<ServerLevel,
            java.util.Set<BlockPos>> ACTIVE =
            new java.util.WeakHashMap<>();

    /**
     * Bit flags OR-ed across all machines of a Habitat in dashboardSummary. Each status maps to at
     * most one bit, and fuel and power waits share a bit.
     */
    public static final int DASH_WAITING_INPUT = 1;
    public static final int DASH_WAITING_POWER_OR_FUEL = 1 << 1;
    public static final int DASH_WAITING_WATER = 1 << 2;
    public static final int DASH_OUTPUT_FULL = 1 << 3;
    public static final int DASH_UPGRADE_REQUIRED = 1 << 4;

    /**
     * Taken from the block at construction and never changed; recipes is the list for that kind.
     */
    private final WorkshopMachineKind kind;
    private final List<WorkshopMachineRecipe> recipes;

    /**
     * Counts of owned machines and of busy ones, plus the OR of their DASH_* waiting bits.
     */
    public record DashboardSummary(int total, int active, int flags) {}

    /**
     * Summarizes the machines in the per-level index that belong to the given Habitat. It returns
     * all zeros when nothing has registered in this level yet or the owner is null.
     */
    public static DashboardSummary dashboardSummary(ServerLevel level,
                                                    HabitatControllerBlockEntity owner) {
        var set = ACTIVE.get(level);
        if (set == null || owner == null) return new DashboardSummary(0, 0, 0);
        // Prunes positions whose chunk is unloaded or that no longer hold a Workshop machine. This
        // mutates the shared index, so other queries see the trimmed set.
        set.removeIf(pos -> !level.hasChunkAt(pos)
                || !(level.getBlockEntity(pos) instanceof WorkshopMachineBlockEntity));
        int total = 0, active = 0, flags = 0;
        for (BlockPos pos : set) {
            // Ownership needs two checks: the owner must list the position, and the runtime lookup
            // must resolve that same controller instance. A position claimed by more than one
            // Habitat therefore counts only for the resolved one.
            if (!(level.getBlockEntity(pos) instanceof WorkshopMachineBlockEntity machine)
                    || !owner.containsWorkshopPosition(pos)) {
                continue;
            }
            var machineOwner = HabitatLifeSupportRuntime.findControllerForWorkshopPosition(
                    level, pos);
            if (machineOwner != owner) continue;
            total++;
            // A machine counts as active while a recipe is processing, a native request is
            // pending, or direct-job output is still buffered in its own slot.
            if (machine.activeRecipe >= 0 || machine.nativeAutocraftRequest
                    || machine.directBuffered > 0) active++;
            // A machine waiting for water and another with full output give flags 4 | 8 = 12.
            flags |= switch (machine.status) {
                case WAITING_INPUT -> DASH_WAITING_INPUT;
                case WAITING_FUEL, WAITING_POWER -> DASH_WAITING_POWER_OR_FUEL;
                case WAITING_WATER -> DASH_WAITING_WATER;
                case OUTPUT_FULL -> DASH_OUTPUT_FULL;
                case NEED_HIGH_CAPACITY_UPGRADE, NEED_FABRICATION_UPGRADE ->
                        DASH_UPGRADE_REQUIRED;
                default -> 0;
            };
        }
        return new DashboardSummary(total, active, flags);
    }

    public record NativeProducer(WorkshopMachineBlockEntity machine, WorkshopMachineRecipe recipe) {}

    /**
     * Looks for a machine owned by this Habitat with a recipe whose output item equals the
     * product's item; components are not compared and Deep Core Extractors are excluded. It
     * returns the first free candidate with input available at once. Failing that it returns the
     * first free one lacking input, then the first busy one, and otherwise null.
     */
    public static NativeProducer findProducer(ServerLevel level,
                                              HabitatControllerBlockEntity owner,
                                              ItemStack product) {
        var set = ACTIVE.get(level);
        if (set == null || product.isEmpty()) return null;
        set.removeIf(pos -> !level.hasChunkAt(pos)
                || !(level.getBlockEntity(pos) instanceof WorkshopMachineBlockEntity));
        NativeProducer busy = null;
        // Prefer a truly ready machine, but remember one that is waiting only for input.
        NativeProducer idleButMissingInputs = null;
        for (BlockPos pos : set) {
            // Also drops the Deep Core Extractor here, which keeps its recipes out of native
            // crafting.
            if (!(level.getBlockEntity(pos) instanceof WorkshopMachineBlockEntity machine)
                    || !owner.containsWorkshopPosition(pos)
                    || HabitatLifeSupportRuntime.findControllerForWorkshopPosition(level, pos)
                    != owner || machine.kind == WorkshopMachineKind.DEEP_CORE_EXTRACTOR) continue;
            for (var recipe : machine.recipes) {
                if (recipe.outputCount() <= 0 || recipe.outputItem().isEmpty()
                        || recipe.outputItem().get() != product.getItem()) continue;
                NativeProducer candidate = new NativeProducer(machine, recipe);
                var local = machine.itemHandler.getStackInSlot(SLOT_INPUT);
                // Free means no recipe processing, no pending native request, and an input slot
                // that is either empty or already holds this recipe's input.
                boolean free = machine.activeRecipe < 0 && !machine.nativeAutocraftRequest
                        && (local.isEmpty() || recipe.matches(local));
                if (free) {
                    ItemStack required = recipe.inputItem().map(ItemStack::new).orElse(ItemStack.EMPTY);
                    // Input counts as available when the recipe takes no item, when the local slot
                    // is non-empty (it already matched above), or when the logistics network holds
                    // at least inputCount matching items.
                    boolean inputAvailable = required.isEmpty() || !local.isEmpty()
                            || HabitatLogisticsNetwork.countAvailableMatching(level, owner, required)
                            >= recipe.inputCount();
                    if (inputAvailable) return candidate;
                    if (idleButMissingInputs == null) idleButMissingInputs = candidate;
                } else if (busy == null) {
                    busy = candidate;
                }
            }
        }
        // A busy machine is returned only when no free one makes the product.
        return idleButMissingInputs != null ? idleButMissingInputs : busy;
    }

    /** Lists the guaranteed (100% chance) outputs of this Habitat's Workshop machines. */
    public static java.util.List<ItemStack> availableCraftableOutputs(ServerLevel level,
                                                                      HabitatControllerBlockEntity owner) {
        java.util.List<ItemStack> outputs = new java.util.ArrayList<>();
        var set = ACTIVE.get(level);
        if (set == null) return outputs;
        for (BlockPos pos : set) {
            if (!level.hasChunkAt(pos)
                    || !(level.getBlockEntity(pos) instanceof WorkshopMachineBlockEntity machine)
                    || !owner.containsWorkshopPosition(pos)
                    || HabitatLifeSupportRuntime.findControllerForWorkshopPosition(level, pos)
                    != owner || machine.kind == WorkshopMachineKind.DEEP_CORE_EXTRACTOR) continue;
            for (var recipe : machine.recipes) {
                if (recipe.outputCount() > 0 && !recipe.outputItem().isEmpty()
                        && recipe.successChancePercent() >= 100) {
                    outputs.add(new ItemStack(recipe.outputItem().get(), recipe.outputCount()));
                }
            }
        }
        return outputs;
    }

    /**
     * True exactly when findProducer finds any owned machine, busy or free, that makes the
     * product.
     */
    public static boolean hasProducer(ServerLevel level, HabitatControllerBlockEntity owner,
                                      ItemStack product) {
        return findProducer(level, owner, product) != null;
    }

    /**
     * Return an explanation when the product is made by a Workshop machine kind that is
     * not placed in this Habitat, or an empty string otherwise.
     */
    public static String missingProducer(ServerLevel level,
                                         HabitatControllerBlockEntity owner,
                                         ItemStack product) {
        // An empty product or an existing owned producer needs no explanation.
        if (product.isEmpty() || hasProducer(level, owner, product)) return "";
        for (WorkshopMachineKind kind : WorkshopMachineKind.values()) {
            if (kind == WorkshopMachineKind.DEEP_CORE_EXTRACTOR) continue;
            for (var recipe : WorkshopMachineRecipes.forKind(kind)) {
                if (recipe.outputCount() <= 0 || recipe.outputItem().isEmpty()
                        || recipe.outputItem().get() != product.getItem()) continue;
                boolean hasKind = false;
                var set = ACTIVE.get(level);
                if (set != null) {
                    for (BlockPos pos : set) {
                        if (level.hasChunkAt(pos)
                                && level.getBlockEntity(pos) instanceof WorkshopMachineBlockEntity machine
                                && machine.kind == kind
                                && owner.containsWorkshopPosition(pos)
                                && HabitatLifeSupportRuntime
                                .findControllerForWorkshopPosition(level, pos) == owner) {
                            hasKind = true;
                            break;
                        }
                    }
                }
                // Returning here means later kinds that also make the item are never examined.
                if (hasKind) return "";
                return "Missing " + kind.displayName() + " in a Workshop for "
                        + product.getHoverName().getString();
            }
        }
        return "";
    }

    /**
     * Request one native-crafting run of the given recipe. The machine still owns processing,
     * energy, upgrades, water, fuel, and output capacity.
     */
    public boolean requestNative(WorkshopMachineRecipe recipe) {
        if (!(level instanceof ServerLevel)
                || workshopController == null
                || !workshopController.containsWorkshopPosition(worldPosition)
                || !hasHabitatStorageNetwork()
                || !recipes.contains(recipe)) return false;
        // indexOf gives the first equal recipe in the list; the negative check is a second guard
        // after contains.
        int requested = recipes.indexOf(recipe);
        if (requested < 0) return false;
        // A second request for the same recipe reports success so the caller treats it as already
        // placed.
        if (nativeAutocraftRequest) return nativeRequestedRecipe == requested;
        if (directBuffered > 0 || activeRecipe >= 0) return false;
        ItemStack local = itemHandler.getStackInSlot(SLOT_INPUT);
        // A leftover input stack for another recipe would block this one, so the request is
        // refused rather than mixed.
        if (!local.isEmpty() && !recipe.matches(local)) return false;
        nativeRequestedRecipe = requested;
        nativeAutocraftRequest = true;
        // Native crafting output always goes back to Habitat storage.
        habitatAutoOutput = true;
        running = true;
        setChanged();
        return true;
    }

    /**
     * Index chosen by the user or by input matching; used when the input slot matches several
     * recipes.
     */
    private int selectedRecipe = 0;
    /**
     * -1 means no recipe is processing. Input and water were already consumed once it is set, so
     * the cycle runs to completion.
     */
    private int activeRecipe = -1;
    private int progress = 0;
    /**
     * Reset to 1 when idle and clamped to at least 1 on load; tick finishes a cycle once progress
     * reaches it.
     */
    private int maxProgress = 1;
    private boolean running = true;
    private boolean continuous = true;
    private boolean queueMode = false;
    private boolean loopQueue = false;
    private boolean skipUnavailable = false;
    private int batchSize = 8;
    private MachineStatus status = MachineStatus.IDLE;
    /**
     * Set by finishRecipe and read by completeCycle to decide whether a queue batch decrements and
     * whether a native job's batch is released.
     */
    private boolean lastCycleProducedOutput = true;
    /**
     * Parallel arrays of length QUEUE_MAX. An unused entry holds recipe -1 with zero target and
     * remaining; targets are copied back into remaining when a loop restarts.
     */
    private final int[] queueRecipes = new int[QUEUE_MAX];
    private final int[] queueTargets = new int[QUEUE_MAX];
    private final int[] queueRemaining = new int[QUEUE_MAX];
    private int queueLength = 0;
    private int queueIndex = 0;
    private int burnTime = 0;
    private int maxBurnTime = 0;
    /**
     * Game time after which tick looks up the controller again, one second after the last lookup.
     */
    private long nextNetworkCheck = 0L;
    // Server-only runtime cache, resolved at most once per second. Never persisted.
    private HabitatControllerBlockEntity workshopController = null;

    // Native crafting request state and the Logistics Core job ticket it belongs to.
    private boolean nativeAutocraftRequest = false;
    /**
     * Position of the Logistics Core that issued the direct job; stored as an immutable copy.
     */
    private net.minecraft.core.BlockPos directJobCore;
    private java.util.UUID directJobTicket;
    /**
     * Units of direct-job output that went into the local output slot instead of storage. Flushing
     * to storage credits and decrements it, and the ticket is kept until it reaches zero.
     */
    private int directBuffered;

    /**
     * A new direct job can only be taken when nothing is pending, processing or buffered.
     */
    public boolean canAcceptDirectJob() {
        return !nativeAutocraftRequest && activeRecipe < 0 && directBuffered == 0;
    }

    /**
     * True only when both arguments match the stored job and this machine still holds work for it
     * in some form.
     */
    public boolean hasDirectJobTicket(net.minecraft.core.BlockPos corePos, java.util.UUID ticket) {
        return corePos != null && ticket != null
                && ticket.equals(directJobTicket) && corePos.equals(directJobCore)
                && (nativeAutocraftRequest || activeRecipe >= 0 || directBuffered > 0);
    }

    /**
     * Attaches a ticket to an already-pending native request, so requestNative must have succeeded
     * first; without a pending request the call does nothing.
     */
    public void assignDirectJob(net.minecraft.core.BlockPos corePos, java.util.UUID ticket) {
        if (!nativeAutocraftRequest || corePos == null || ticket == null) return;
        directJobCore = corePos.immutable();
        directJobTicket = ticket;
        setChanged();
    }

    /**
     * Reports cancellation only when the core is loaded, still registered with this controller,
     * and refuses the ticket. An unloaded or unknown core is treated as not cancelled.
     */
    private boolean directJobCancelled() {
        return directJobTicket != null && directJobCore != null && level instanceof ServerLevel server
                && workshopController != null && server.hasChunkAt(directJobCore)
                && server.getBlockEntity(directJobCore) instanceof HabitatLogisticsCoreBlockEntity core
                && workshopController.getLogisticsCorePositions().contains(directJobCore)
                && !core.acceptsMachineTicket(directJobTicket, 2);
    }

    /** Drops a cancelled native request that has not started processing yet. */
    private void discardUnstartedCancelledRequest() {
        // Only an unstarted request is dropped, because once a cycle starts its input is already
        // spent. The ticket survives while buffered output remains, so later flushes can still be
        // credited to it.
        if (!nativeAutocraftRequest || activeRecipe >= 0 || !directJobCancelled()) return;
        nativeAutocraftRequest = false;
        nativeRequestedRecipe = -1;
        if (directBuffered == 0) {
            directJobCore = null;
            directJobTicket = null;
        }
        setChanged();
    }

    /**
     * With no ticket there is no core to wait for. Otherwise the core must be loaded, present and
     * registered with the controller; flushing and finishing both wait while it is not.
     */
    private boolean directCoreOnline() {
        if (directJobTicket == null) return true;
        return level instanceof ServerLevel server && workshopController != null
                && directJobCore != null && server.hasChunkAt(directJobCore)
                && server.getBlockEntity(directJobCore) instanceof HabitatLogisticsCoreBlockEntity
                && workshopController.getLogisticsCorePositions().contains(directJobCore);
    }

    /** Reports items delivered to storage against the direct job ticket at its Logistics Core. */
    private void reportDirectDelivery(ItemStack delivered) {
        // Does nothing unless the core is loaded, registered and the delivered stack is non-empty.
        if (level instanceof ServerLevel server && workshopController != null && directJobCore != null
                && directJobTicket != null && !delivered.isEmpty()
                && server.hasChunkAt(directJobCore)
                && server.getBlockEntity(directJobCore) instanceof HabitatLogisticsCoreBlockEntity core
                && workshopController.getLogisticsCorePositions().contains(directJobCore)) {
            core.recordMachineDelivery(directJobTicket, 2, delivered);
        }
    }

    /**
     * Unlike the other core lookups, this only requires the core to be loaded and present, not
     * registered with the controller.
     */
    private void releaseDirectBatch() {
        if (level instanceof ServerLevel server && directJobCore != null
                && directJobTicket != null && server.hasChunkAt(directJobCore)
                && server.getBlockEntity(directJobCore) instanceof HabitatLogisticsCoreBlockEntity core) {
            core.releaseMachineBatch(directJobTicket);
        }
    }

    /**
     * Forgets the job's core and ticket once no request is pending and nothing is buffered.
     */
    private void clearDirectIfFinished() {
        if (!nativeAutocraftRequest && directBuffered == 0) {
            directJobCore = null;
            directJobTicket = null;
            setChanged();
        }
    }

    /**
     * Index of the requested recipe, or -1 when no native request is pending; loading clears the
     * request if the index is out of range.
     */
    private int nativeRequestedRecipe = -1;

    /**
     * When false, produced items stay in the machine output slot and flush does nothing.
     */
    private boolean habitatAutoOutput = true;

    /** Optional input filter. Null accepts any recipe input. */
    private net.minecraft.resources.ResourceLocation inputFilterItem = null;

    /**
     * Ignored without a storage network or when the sample is empty or fits none of this machine's
     * recipes. Only the item's registry key is kept, so components do not matter.
     */
    public void setInputFilterFrom(net.minecraft.world.item.ItemStack sample) {
        if (!hasHabitatStorageNetwork()) return;
        if (sample.isEmpty() || recipes.stream().noneMatch(recipe -> recipe.matches(sample))) return;
        this.inputFilterItem = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(sample.getItem());
        setChanged();
    }

    public void clearInputFilter() {
        if (!hasHabitatStorageNetwork()) return;
        this.inputFilterItem = null;
        setChanged();
    }

    /**
     * With a filter set, only stacks of the filtered item pass and an empty stack is rejected.
     */
    private boolean allowsAutoInput(net.minecraft.world.item.ItemStack stack) {
        return inputFilterItem == null || (!stack.isEmpty() && net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(inputFilterItem));
    }

    /**
     * Compares the recipe's input id against the stored filter key.
     */
    private boolean allowsAutoInput(WorkshopMachineRecipe recipe) {
        return inputFilterItem == null || recipe.inputId().equals(inputFilterItem);
    }

    /**
     * Local energy buffer; its capacity and receive rate follow the shared energy capacity upgrade
     * level.
     */
    private final MachineEnergyStorage energyStorage = new MachineEnergyStorage();
    /**
     * Accepts only water. Its starting capacity is the base value and refreshUpgradeCapacities
     * resizes it for the reservoir level.
     */
    private final FluidTank waterTank = new FluidTank(WATER_CAPACITY, fluid -> fluid.getFluid() == Fluids.WATER) {
        @Override
        protected void onContentsChanged() {
            setChanged();
        }
    };
    /**
     * Internal inventory used by the menu and by the machine itself. Output slots are filled
     * through setStackInSlot, which ItemStackHandler does not check against isItemValid.
     */
    private final ItemStackHandler itemHandler = new ItemStackHandler(SLOT_COUNT) {
        @Override
        public int getSlotLimit(int slot) {
            return switch (slot) {
                case SLOT_UPGRADE_1, SLOT_UPGRADE_2, SLOT_UPGRADE_3 -> 1;
                case SLOT_WATER_CONTAINER, SLOT_CANISTER_OUTPUT -> 16;
                default -> super.getSlotLimit(slot);
            };
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Any change in an upgrade slot resizes the energy and water buffers at once, so
            // removing a capacity upgrade clamps stored energy straight away.
            if (slot >= SLOT_UPGRADE_1 && slot <= SLOT_UPGRADE_3) {
                refreshUpgradeCapacities();
            }
            setChanged();
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return switch (slot) {
                // The input slot refuses upgrades and water canisters. Fuel is refused too, except
                // in the Synthetic Materials Press when one of its recipes uses that stack as
                // input.
                case SLOT_INPUT -> !(stack.getItem() instanceof com.solnonex.planetaryterraforming.upgrade.TerraformerUpgradeItem)
                        && !WorkshopMachineBlockEntity.isMachineUpgrade(stack)
                        && (!WorkshopMachineBlockEntity.isFuel(stack)
                        || (kind == WorkshopMachineKind.SYNTHETIC_MATERIALS_PRESS
                        && recipes.stream().anyMatch(recipe -> recipe.matches(stack))))
                        && !com.solnonex.planetaryterraforming.machine.WaterCanisterHelper.isEmptyCanister(stack)
                        && !com.solnonex.planetaryterraforming.machine.WaterCanisterHelper.isFullCanister(stack);
                // Only kinds that burn fuel accept items in the fuel slot.
                case SLOT_FUEL -> kindNeedsFuel(kind)
                        && WorkshopMachineBlockEntity.isFuel(stack);
                // The Primitive Material Separator takes no upgrades at all.
                case SLOT_UPGRADE_1, SLOT_UPGRADE_2, SLOT_UPGRADE_3 -> kind != WorkshopMachineKind.PRIMITIVE_MATERIAL_SEPARATOR
                        && WorkshopMachineBlockEntity.isMachineUpgrade(stack);
                // Full canisters are accepted only by kinds that consume water; moisture
                // extractors and the Primitive Material Separator refuse them.
                case SLOT_WATER_CONTAINER -> !isMoistureExtractor(kind)
                        && kind != WorkshopMachineKind.PRIMITIVE_MATERIAL_SEPARATOR
                        && com.solnonex.planetaryterraforming.machine.WaterCanisterHelper.isFullCanister(stack);
                // Output slots refuse all insertion through validity checks; the machine fills
                // them directly.
                case SLOT_OUTPUT, SLOT_CANISTER_OUTPUT -> false;
                default -> false;
            };
        }

    };

    /**
     * Capability-facing view of the same slots. Outside code may insert into any non-output slot,
     * subject to the input filter on SLOT_INPUT, and may extract only from the two output slots.
     */
    private final IItemHandler externalItemHandler = new IItemHandler() {
        @Override public int getSlots() { return itemHandler.getSlots(); }
        @Override public ItemStack getStackInSlot(int slot) { return itemHandler.getStackInSlot(slot); }
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (slot == SLOT_OUTPUT || slot == SLOT_CANISTER_OUTPUT) return stack;
            if (slot == SLOT_INPUT && !allowsAutoInput(stack)) return stack;
            return itemHandler.insertItem(slot, stack, simulate);
        }
        // Extraction from input, fuel, upgrade or canister slots always yields an empty stack.
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return slot == SLOT_OUTPUT || slot == SLOT_CANISTER_OUTPUT
                    ? itemHandler.extractItem(slot, amount, simulate) : ItemStack.EMPTY;
        }
        @Override public int getSlotLimit(int slot) { return itemHandler.getSlotLimit(slot); }
        @Override public boolean isItemValid(int slot, ItemStack stack) {
            if (slot == SLOT_OUTPUT || slot == SLOT_CANISTER_OUTPUT) return false;
            return itemHandler.isItemValid(slot, stack);
        }
    };

    /**
     * Values are computed on each read rather than cached, and writes from the menu are ignored.
     */
    private final ContainerData menuData = new ContainerData() {
        @Override
        public int get(int index) {
            // Queue recipe indices are sent plus one, so 0 means an empty entry and recipe 0
            // arrives as 1.
            if (index >= DATA_QUEUE_RECIPE_BASE && index < DATA_QUEUE_REMAINING_BASE) {
                int q = index - DATA_QUEUE_RECIPE_BASE;
                return q < queueLength ? queueRecipes[q] + 1 : 0;
            }
            if (index >= DATA_QUEUE_REMAINING_BASE && index < DATA_HABITAT_AUTO_INPUT) {
                int q = index - DATA_QUEUE_REMAINING_BASE;
                return q < queueLength ? queueRemaining[q] : 0;
            }
            return switch (index) {
                case DATA_PROGRESS -> progress;
                case DATA_MAX_PROGRESS -> maxProgress;
                case DATA_ENERGY -> energyStorage.getEnergyStored();
                case DATA_MAX_ENERGY -> getEffectiveEnergyCapacity();
                case DATA_WATER -> waterTank.getFluidAmount();
                case DATA_MAX_WATER -> getEffectiveWaterCapacity();
                // Shows the processing recipe first, then the pending native one, else the recipe
                // matched by the input slot. That last value is -1 when the input matches nothing.
                case DATA_SELECTED_RECIPE -> activeRecipe >= 0 ? activeRecipe
                        : nativeAutocraftRequest && nativeRequestedRecipe >= 0 ? nativeRequestedRecipe
                        : inputMatchingRecipeIndex();
                case DATA_RECIPE_COUNT -> recipes.size();
                case DATA_CONTINUOUS -> continuous ? 1 : 0;
                // Reports whether a recipe is processing, not the always-true running flag.
                case DATA_RUNNING -> activeRecipe >= 0 ? 1 : 0;
                case DATA_QUEUE_MODE -> queueMode ? 1 : 0;
                case DATA_QUEUE_LENGTH -> queueLength;
                case DATA_QUEUE_INDEX -> queueIndex;
                case DATA_BATCH_SIZE -> batchSize;
                case DATA_LOOP -> loopQueue ? 1 : 0;
                case DATA_SKIP -> skipUnavailable ? 1 : 0;
                case DATA_STATUS -> status.ordinal();
                case DATA_NETWORK -> hasHabitatStorageNetwork() ? 1 : 0;
                case DATA_BURN -> burnTime;
                case DATA_MAX_BURN -> maxBurnTime;
                case DATA_KIND -> kind.ordinal();
                case DATA_HAS_SCHEDULER -> hasSchedulerUpgrade() ? 1 : 0;
                case DATA_HAS_SMART_SCHEDULER -> hasSmartSchedulerUpgrade() ? 1 : 0;
                // Carries whether a native request is pending, since auto input itself is not
                // configurable.
                case DATA_HABITAT_AUTO_INPUT -> nativeAutocraftRequest ? 1 : 0;
                case DATA_HABITAT_AUTO_OUTPUT -> habitatAutoOutput ? 1 : 0;
                // Sends the filter as its numeric item registry id plus one, with 0 meaning no
                // filter.
                case DATA_INPUT_FILTER_ITEM -> inputFilterItem == null ? 0 : net.minecraft.core.registries.BuiltInRegistries.ITEM.getId(net.minecraft.core.registries.BuiltInRegistries.ITEM.get(inputFilterItem)) + 1;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            // Menu data is read-only.
        }

        @Override
        public int getCount() {
            return GUI_DATA_COUNT;
        }
    };

    /**
     * A block that is not a WorkshopMachineBlock falls back to the Material Separator kind. The
     * queue arrays start empty, with -1 recipes.
     */
    public WorkshopMachineBlockEntity(BlockPos pos, BlockState state) {
        super(PlanetaryTerraforming.WORKSHOP_MACHINE_BLOCK_ENTITY.get(), pos, state);
        this.kind = state.getBlock() instanceof WorkshopMachineBlock machineBlock
                ? machineBlock.getKind()
                : WorkshopMachineKind.MATERIAL_SEPARATOR;
        this.recipes = WorkshopMachineRecipes.forKind(kind);
        Arrays.fill(queueRecipes, -1);
        Arrays.fill(queueTargets, 0);
        Arrays.fill(queueRemaining, 0);
    }

    /**
     * The server-side tick runs a fixed order: light sync, index registration, controller refresh,
     * request housekeeping, output flushing and canister handling, periodic restocking, then one
     * step of the recipe state machine.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, WorkshopMachineBlockEntity machine) {
        if (level.isClientSide) {
            return;
        }
        // The block is lit while the last tick left the machine running.
        syncVisualState(level, pos, state, machine.status == MachineStatus.RUNNING);

        // Register this machine in the per-level index once per second.
        if (level instanceof ServerLevel activeServer
                && activeServer.getGameTime() % 20L == 0L) {
            // Positions are only ever added here; the static queries drop stale ones when they
            // run.
            ACTIVE.computeIfAbsent(activeServer, ignored -> new java.util.HashSet<>())
                    .add(pos.immutable());
        }

        if (level instanceof ServerLevel serverLevel) {
            // The controller lookup runs at most once every 20 ticks and its result is reused
            // until then.
            if (level.getGameTime() >= machine.nextNetworkCheck) {
                // Resolve the Habitat responsible for this Workshop position.
                machine.workshopController = HabitatLifeSupportRuntime
                        .findControllerForWorkshopPosition(serverLevel, pos);
                machine.nextNetworkCheck = level.getGameTime() + 20L;
            }
        }
        // Flushing both before and after canister handling frees output space for packaged
        // canisters and then moves newly packaged ones out in the same tick.
        machine.discardUnstartedCancelledRequest();
        machine.flushBufferedOutputsToStorage();
        machine.processWaterCanister();
        machine.flushBufferedOutputsToStorage();
        // Restocking from storage runs once per second; processing canisters again lets a freshly
        // stocked canister fill the tank that same tick.
        if (level instanceof ServerLevel serverLevel && level.getGameTime() % 20L == 0L) {
            machine.stockInputSlots(serverLevel);
            machine.processWaterCanister();
        }
        // Scheduler and continuous settings are not user-controlled; force the defaults.
        machine.queueMode = false;
        machine.loopQueue = false;
        machine.skipUnavailable = false;
        machine.running = true;
        machine.continuous = true;
        // With no recipe, a pending native request reads as waiting for input and anything else as
        // idle.
        WorkshopMachineRecipe recipe = machine.currentRecipe();
        if (recipe == null) {
            machine.status = machine.nativeAutocraftRequest
                    ? MachineStatus.WAITING_INPUT : MachineStatus.IDLE;
            return;
        }

        // A failed start leaves the blocking reason as status and consumes nothing.
        if (machine.activeRecipe < 0) {
            MachineStatus blocked = machine.tryStart(recipe);
            if (blocked != MachineStatus.RUNNING) {
                machine.status = blocked;
                return;
            }
        }

        // Continues with the committed recipe by index, even if the input slot now matches
        // something else.
        recipe = machine.recipeByIndex(machine.activeRecipe);
        if (recipe == null) {
            machine.activeRecipe = -1;
            machine.progress = 0;
            return;
        }

        // When finishing fails, whether from full output or an offline job core, progress stays at
        // its maximum. The finish is then retried every tick and reported as output full.
        if (machine.progress >= machine.maxProgress) {
            if (!machine.finishRecipe(recipe)) {
                machine.status = MachineStatus.OUTPUT_FULL;
                return;
            }
            machine.completeCycle();
            machine.setChanged();
            return;
        }

        // Without energy or fuel, progress simply pauses; the input taken at start stays committed
        // to this cycle.
        if (!machine.consumePowerTick(recipe)) {
            machine.status = kindNeedsFuel(machine.kind) ? MachineStatus.WAITING_FUEL : MachineStatus.WAITING_POWER;
            return;
        }

        machine.progress++;
        machine.status = MachineStatus.RUNNING;
        machine.setChanged();
    }

    /**
     * Requires a cached controller that still contains this position and at least one Logistics
     * Core in its network.
     */
    private boolean hasHabitatStorageNetwork() {
        return workshopController != null
                && level instanceof ServerLevel serverLevel
                && workshopController.containsWorkshopPosition(worldPosition)
                && !com.solnonex.planetaryterraforming.habitat.HabitatLogisticsNetwork.getCores(serverLevel, workshopController).isEmpty();
    }

    /** Auto input cannot be toggled; kept as an inert hook. */
    public void toggleHabitatAutoInput() { /* intentionally inert */ }

    /**
     * Ignored without a storage network; requestNative later forces the setting back on.
     */
    public void toggleHabitatAutoOutput() {
        if (!hasHabitatStorageNetwork()) return;
        habitatAutoOutput = !habitatAutoOutput;
        setChanged();
    }

    /** Restock input, fuel and water canister slots from Habitat storage for a native request.
     * The direct job ticket may allow drawing on protected stock. */
    private void stockInputSlots(ServerLevel serverLevel) {
        if (!nativeAutocraftRequest || !hasHabitatStorageNetwork() || !directCoreOnline()) return;
        // Protected stock may be used only when the ticket's core is loaded and allows it for this
        // ticket.
        boolean useReserved = directJobCore != null && directJobTicket != null
                && serverLevel.getBlockEntity(directJobCore) instanceof HabitatLogisticsCoreBlockEntity core
                && core.allowsProtectedForTicket(directJobTicket, 2);
        WorkshopMachineRecipe recipe = currentRecipe();
        if (recipe != null) {
            ItemStack material = recipe.inputItem().map(ItemStack::new).orElse(ItemStack.EMPTY);
            if (!material.isEmpty()) {
                HabitatMachineAutoInput.stockForJob(serverLevel, workshopController, itemHandler,
                        SLOT_INPUT, recipe.inputCount(), useReserved, material);
            }
        }
        if (kindNeedsFuel(kind)) {
            HabitatMachineAutoInput.stock(serverLevel, workshopController, itemHandler,
                    SLOT_FUEL, 1, storageFuelCandidates());
        }
        // A canister is fetched only when a whole canister's water still fits below the effective
        // capacity, so filling never has to be refused for lack of room.
        if (!isMoistureExtractor(kind) && recipe != null && effectiveWaterInput(recipe) > 0
                && waterTank.getFluidAmount() <= getEffectiveWaterCapacity() - com.solnonex.planetaryterraforming.machine.WaterCanisterHelper.WATER_AMOUNT) {
            HabitatMachineAutoInput.stock(serverLevel, workshopController, itemHandler,
                    SLOT_WATER_CONTAINER, 1,
                    com.solnonex.planetaryterraforming.machine.WaterCanisterHelper.fullStack());
        }
    }

    /**
     * Only the Primitive Moisture Extractor burns fuel items; every other kind runs on FE.
     */
    private static boolean kindNeedsFuel(WorkshopMachineKind kind) {
        return kind == WorkshopMachineKind.PRIMITIVE_MOISTURE_EXTRACTOR;
    }

    private static boolean isMoistureExtractor(WorkshopMachineKind kind) {
        return kind == WorkshopMachineKind.PRIMITIVE_MOISTURE_EXTRACTOR
                || kind == WorkshopMachineKind.POWERED_MOISTURE_EXTRACTOR;
    }

    /** Moves finished outputs into the Habitat's item storage. A remainder that cannot be
     * put back into its slot is dropped in the world. */
    private void flushBufferedOutputsToStorage() {
        // Moves items only when auto output is on, a storage network exists, any job core is
        // online and the level is a server level.
        if (!habitatAutoOutput || !hasHabitatStorageNetwork() || !directCoreOnline() || !(level instanceof ServerLevel serverLevel)) return;
        // Moisture extractors also flush their canister-output slot.
        int[] outputSlots = isMoistureExtractor(kind)
                ? new int[] {SLOT_OUTPUT, SLOT_CANISTER_OUTPUT}
                : new int[] {SLOT_OUTPUT};
        for (int slot : outputSlots) {
            ItemStack pending = itemHandler.getStackInSlot(slot);
            if (pending.isEmpty()) continue;
            // A simulated insert first sizes the move, so only the part storage can take is pulled
            // out of the slot. A remainder from the real insert is merged back into the slot or
            // dropped at the machine.
            ItemStack previewRemainder = com.solnonex.planetaryterraforming.habitat.HabitatLogisticsNetwork
                    .insertAny(serverLevel, workshopController, pending.copy(), true);
            int canMove = pending.getCount() - previewRemainder.getCount();
            if (canMove <= 0) continue;
            ItemStack removed = itemHandler.extractItem(slot, canMove, false);
            if (removed.isEmpty()) continue;
            ItemStack remainder = com.solnonex.planetaryterraforming.habitat.HabitatLogisticsNetwork
                    .insertAny(serverLevel, workshopController, removed.copy(), false);
            int transferred = removed.getCount() - remainder.getCount();
            if (!remainder.isEmpty()) {
                ItemStack target = itemHandler.getStackInSlot(slot);
                if (target.isEmpty()) itemHandler.setStackInSlot(slot, remainder.copy());
                else if (ItemStack.isSameItemSameComponents(target, remainder)
                        && target.getCount() + remainder.getCount() <= itemHandler.getSlotLimit(slot)) {
                    ItemStack merged = target.copy();
                    merged.grow(remainder.getCount());
                    itemHandler.setStackInSlot(slot, merged);
                } else {
                    net.minecraft.world.level.block.Block.popResource(serverLevel,
                            worldPosition, remainder);
                }
            }
            // Only the item output slot is credited to the direct job, and never more than is
            // buffered. With 5 buffered and 8 transferred, 5 are reported and the buffer reaches
            // zero.
            if (transferred > 0 && slot == SLOT_OUTPUT && directBuffered > 0) {
                int credited = Math.min(directBuffered, transferred);
                reportDirectDelivery(removed.copyWithCount(credited));
                directBuffered -= credited;
                // Once nothing is buffered and no request is pending, the batch is released at the
                // core and the ticket cleared.
                if (directBuffered == 0 && !nativeAutocraftRequest) releaseDirectBatch();
                clearDirectIfFinished();
                setChanged();
            }
        }
    }

    /**
     * Returns true when water was moved or packaged this call.
     */
    private boolean processWaterCanister() {
        // The primitive material separator has no water handling.
        if (kind == WorkshopMachineKind.PRIMITIVE_MATERIAL_SEPARATOR) {
            return false;
        }

        // Moisture extractors produce water rather than consume it.
        if (isMoistureExtractor(kind)) {
            // With Habitat fluid tanks present, produced water goes straight into them.
            if (habitatAutoOutput && workshopController != null && level instanceof ServerLevel server
                    && com.solnonex.planetaryterraforming.blockentity.HabitatFluidTankBlockEntity
                    .getTotals(server, workshopController).tanks() > 0) {
                // Pushes the whole local tank toward Habitat fluid tanks and reports whether any
                // water was stored.
                return com.solnonex.planetaryterraforming.blockentity.HabitatFluidTankBlockEntity
                        .storeHabitatWater(server, workshopController, waterTank, waterTank.getFluidAmount()) > 0;
            }
            boolean packagedAny = false;
            var full = com.solnonex.planetaryterraforming.machine.WaterCanisterHelper.fullStack();
            // Otherwise package the tank into full canisters: the primitive extractor uses its
            // output slot, the powered one its canister-output slot.
            int packagedWaterSlot = kind == WorkshopMachineKind.PRIMITIVE_MOISTURE_EXTRACTOR
                    ? SLOT_OUTPUT : SLOT_CANISTER_OUTPUT;
            // Packages one canister per pass for as long as the tank holds a full canister's worth
            // and the target slot has room.
            while (waterTank.getFluidAmount() >= com.solnonex.planetaryterraforming.machine.WaterCanisterHelper.WATER_AMOUNT
                    && com.solnonex.planetaryterraforming.machine.WaterCanisterHelper
                    .canInsertOne(itemHandler, packagedWaterSlot, full)) {
                waterTank.drain(com.solnonex.planetaryterraforming.machine.WaterCanisterHelper.WATER_AMOUNT,
                        net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.EXECUTE);
                com.solnonex.planetaryterraforming.machine.WaterCanisterHelper
                        .insertOne(itemHandler, packagedWaterSlot, full);
                packagedAny = true;
            }
            if (packagedAny) setChanged();
            return packagedAny;
        }

        ItemStack input = itemHandler.getStackInSlot(SLOT_WATER_CONTAINER);
        if (!com.solnonex.planetaryterraforming.machine.WaterCanisterHelper.isFullCanister(input)) {
            return false;
        }
        // The fill is simulated first so a canister is spent only when its whole contents fit in
        // the tank.
        int accepted = waterTank.fill(
                new FluidStack(Fluids.WATER, com.solnonex.planetaryterraforming.machine.WaterCanisterHelper.WATER_AMOUNT),
                net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.SIMULATE);
        if (accepted < com.solnonex.planetaryterraforming.machine.WaterCanisterHelper.WATER_AMOUNT) {
            return false;
        }
        waterTank.fill(
                new FluidStack(Fluids.WATER, com.solnonex.planetaryterraforming.machine.WaterCanisterHelper.WATER_AMOUNT),
                net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.EXECUTE);
        itemHandler.extractItem(SLOT_WATER_CONTAINER, 1, false);
        setChanged();
        return true;
    }

    /**
     * Checks run in this order: upgrade requirements, output space, input, water, then energy or
     * fuel. Input and water are consumed only after every check passes, while energy is drawn per
     * tick during processing.
     */
    private MachineStatus tryStart(WorkshopMachineRecipe recipe) {
        // Energy capacity level 3 or higher is needed, which a pressure upgrade alone provides.
        if (recipe.requiresHighCapacityUpgrade()
                && getSharedUpgradeLevel(TerraformerUpgradeType.ENERGY_CAPACITY) < 3) {
            return MachineStatus.NEED_HIGH_CAPACITY_UPGRADE;
        }
        if (recipe.requiresFabricationUpgrade()
                && !hasUpgrade(PlanetaryTerraforming.WORKSHOP_FABRICATION_UPGRADE.get())) {
            return MachineStatus.NEED_FABRICATION_UPGRADE;
        }
        // Do not consume input until every declared output is known to fit.
        if (!canAcceptRecipeOutput(recipe)) {
            return MachineStatus.OUTPUT_FULL;
        }
        if (!hasInput(recipe)) {
            return MachineStatus.WAITING_INPUT;
        }
        int waterNeeded = effectiveWaterInput(recipe);
        if (waterNeeded > 0 && availableWater() < waterNeeded) {
            return MachineStatus.WAITING_WATER;
        }

        if (kindNeedsFuel(kind)) {
            int electricCost = effectiveEnergyPerTick(recipe);
            // A fuel-burning machine may still start on FE if enough is available locally and from
            // the Habitat. Otherwise it needs burn time left or a fuel item in the slot.
            boolean canRunOnFe = electricCost > 0 && availableEnergy() >= electricCost;
            boolean canRunOnFuel = burnTime > 0 || hasFuelAvailable();
            if (!canRunOnFe && !canRunOnFuel) return MachineStatus.WAITING_FUEL;
        } else {
            int requiredEnergy = effectiveEnergyPerTick(recipe);
            if (requiredEnergy > 0 && availableEnergy() < requiredEnergy) return MachineStatus.WAITING_POWER;
        }

        consumeInput(recipe);
        if (waterNeeded > 0) {
            consumeWater(waterNeeded);
        }
        // indexOf yields the first equal recipe; recipes comes from this kind, so the index is
        // valid.
        activeRecipe = recipes.indexOf(recipe);
        progress = 0;
        // Fixed at start from the speed upgrade, so changing upgrades mid-cycle does not alter the
        // current duration.
        maxProgress = effectiveProcessTicks(recipe);
        setChanged();
        return MachineStatus.RUNNING;
    }

    /**
     * Produces the water and item output of a finished cycle, or returns false without producing
     * anything.
     */
    private boolean finishRecipe(WorkshopMachineRecipe recipe) {
        if (!directCoreOnline()) return false;
        // Re-check that both water and item output still fit before producing either.
        if (!canAcceptRecipeOutput(recipe)) return false;
        // Starts true only for recipes with neither item nor water output; the branches below
        // overwrite it.
        lastCycleProducedOutput = recipe.outputId() == null && recipe.waterOutput() <= 0;
        int waterOut = effectiveWaterOutput(recipe);
        if (waterOut > 0) {
            // The check above already proved the water fits.
            insertProducedWater(waterOut, false);
            lastCycleProducedOutput = true;
        }
        if (recipe.outputId() != null && recipe.outputCount() > 0) {
            int chance = effectiveSuccessChance(recipe);
            // A chance of 100 or more always succeeds; otherwise nextInt(100) below the chance
            // wins, so 60 succeeds on 60 of 100 values.
            boolean recovered = chance >= 100 || (level != null
                    && level.random.nextInt(100) < chance);
            lastCycleProducedOutput = recovered;
            if (recovered) {
                ItemStack output = createOutput(recipe);
                // Material Separator yield is random between 1 and the full count.
                if (kind == WorkshopMachineKind.MATERIAL_SEPARATOR && !output.isEmpty() && level != null) {
                    // A count of 4 becomes 1 to 4 with equal odds.
                    output.setCount(1 + level.random.nextInt(output.getCount()));
                }
                if (!output.isEmpty()) insertProducedItem(output, false);
            }
        }
        return true;
    }

    /**
     * Resets the cycle, then ends any native request or advances the production queue.
     */
    private void completeCycle() {
        activeRecipe = -1;
        progress = 0;
        maxProgress = 1;
        if (nativeAutocraftRequest) {
            // Release the batch when nothing was produced or nothing remains buffered locally.
            if (!lastCycleProducedOutput || directBuffered == 0) releaseDirectBatch();
            nativeAutocraftRequest = false;
            nativeRequestedRecipe = -1;
            status = MachineStatus.IDLE;
            clearDirectIfFinished();
            return;
        }

        // Reached only when queueMode is set and a scheduler upgrade is installed; tick resets
        // queueMode to false before each step.
        if (queueMode && hasSchedulerUpgrade()) {
            if (queueLength <= 0 || queueIndex >= queueLength) {
                running = false;
                status = MachineStatus.QUEUE_COMPLETE;
                return;
            }
            // Only cycles that produced output count toward the batch.
            if (lastCycleProducedOutput) {
                // Cycles that produced nothing leave the batch count unchanged, so a failed roll
                // is retried.
                queueRemaining[queueIndex] = Math.max(0, queueRemaining[queueIndex] - 1);
            }
            if (queueRemaining[queueIndex] <= 0) {
                advanceToNextQueueEntry(true);
            }
            return;
        }

        if (!continuous) {
            running = false;
            nativeAutocraftRequest = false;
            status = MachineStatus.IDLE;
        }
    }

    /**
     * Moves to the next queue entry. Past the end, a looping Smart Scheduler restarts at entry 0
     * with every remaining count reset to its target; otherwise the index parks on the last entry
     * and the queue reports complete.
     */
    private void advanceToNextQueueEntry(boolean completed) {
        if (queueLength <= 0) {
            running = false;
            status = MachineStatus.QUEUE_COMPLETE;
            return;
        }
        queueIndex++;
        if (queueIndex >= queueLength) {
            if (loopQueue && hasSmartSchedulerUpgrade()) {
                queueIndex = 0;
                for (int i = 0; i < queueLength; i++) queueRemaining[i] = queueTargets[i];
            } else {
                queueIndex = Math.max(0, queueLength - 1);
                running = false;
                status = MachineStatus.QUEUE_COMPLETE;
            }
        }
        setChanged();
    }

    /**
     * Picks the recipe index the input slot implies, preferring selectedRecipe when it matches. It
     * returns -1 for an input no recipe accepts.
     */
    private int inputMatchingRecipeIndex() {
        ItemStack input = itemHandler.getStackInSlot(SLOT_INPUT);
        // With empty input the selected index is clamped into range; for an empty recipe list this
        // gives 0, which recipeByIndex turns into null.
        if (input.isEmpty()) return Math.max(0, Math.min(selectedRecipe, recipes.size() - 1));
        WorkshopMachineRecipe preferred = recipeByIndex(selectedRecipe);
        if (preferred != null && preferred.matches(input)) return selectedRecipe;
        for (int i = 0; i < recipes.size(); i++) {
            if (recipes.get(i).matches(input)) return i;
        }
        return -1;
    }

    /**
     * Priority is the processing recipe, then the pending native recipe, then whatever the input
     * slot matches.
     */
    private WorkshopMachineRecipe currentRecipe() {
        if (activeRecipe >= 0) return recipeByIndex(activeRecipe);
        if (nativeAutocraftRequest) return recipeByIndex(nativeRequestedRecipe);
        ItemStack input = itemHandler.getStackInSlot(SLOT_INPUT);
        // Only the Atmospheric Processor runs without an input item.
        if (input.isEmpty()) {
            return kind == WorkshopMachineKind.ATMOSPHERIC_PROCESSOR ? recipeByIndex(selectedRecipe) : null;
        }
        return recipeByIndex(inputMatchingRecipeIndex());
    }

    /**
     * Returns null for any index outside the list, including -1.
     */
    public WorkshopMachineRecipe recipeByIndex(int index) {
        return index >= 0 && index < recipes.size() ? recipes.get(index) : null;
    }

    /**
     * Only the local input slot counts; Habitat storage reaches it solely through restocking.
     */
    private boolean hasInput(WorkshopMachineRecipe recipe) {
        int local = 0;
        ItemStack stack = itemHandler.getStackInSlot(SLOT_INPUT);
        if (recipe.matches(stack)) {
            local = stack.getCount();
        }
        return local >= recipe.inputCount();
    }

    /**
     * Removes up to inputCount items from the input slot when they match the recipe.
     */
    private void consumeInput(WorkshopMachineRecipe recipe) {
        // The Deep Core Extractor consumes no input.
        if (kind == WorkshopMachineKind.DEEP_CORE_EXTRACTOR) return;
        int remaining = recipe.inputCount();
        ItemStack local = itemHandler.getStackInSlot(SLOT_INPUT);
        if (recipe.matches(local)) {
            int moved = Math.min(remaining, local.getCount());
            itemHandler.extractItem(SLOT_INPUT, moved, false);
            remaining -= moved;
        }
    }

    /**
     * Simulates both water and item output so a cycle neither starts nor finishes unless all of
     * its output has room. The full recipe count is checked, which covers the smaller random
     * Material Separator yield.
     */
    private boolean canAcceptRecipeOutput(WorkshopMachineRecipe recipe) {
        int waterOut = effectiveWaterOutput(recipe);
        if (waterOut > 0 && insertProducedWater(waterOut, true) < waterOut) {
            return false;
        }
        if (recipe.outputId() != null && recipe.outputCount() > 0) {
            ItemStack output = createOutput(recipe);
            if (!output.isEmpty() && !insertProducedItem(output, true).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The Atmospheric Processor scales its count by the recovery percentage and keeps at least
     * one. Four items at restoration level 3 (150 percent) become 6, and one item at 100 percent
     * stays 1.
     */
    private ItemStack createOutput(WorkshopMachineRecipe recipe) {
        if (recipe.outputId() == null) {
            return ItemStack.EMPTY;
        }
        int count = recipe.outputCount();
        if (kind == WorkshopMachineKind.ATMOSPHERIC_PROCESSOR) {
            int recoveryPercent = sharedRecoveryPercent();
            count = Math.max(1, (count * recoveryPercent) / 100);
        }
        int finalCount = count;
        return recipe.outputItem().map(item -> new ItemStack(item, finalCount)).orElse(ItemStack.EMPTY);
    }

    /**
     * Storage receives the stack first and the machine output slot takes the rest; the returned
     * stack is what fits nowhere.
     */
    private ItemStack insertProducedItem(ItemStack stack, boolean simulate) {
        ItemStack remaining = stack.copy();
        if (level instanceof net.minecraft.server.level.ServerLevel serverLevel
                && habitatAutoOutput
                && hasHabitatStorageNetwork()) {
            remaining = com.solnonex.planetaryterraforming.habitat.HabitatLogisticsNetwork.insertAny(
                    serverLevel, workshopController, remaining, simulate);
        }
        // The part that went to storage is reported against the ticket at once, while the part
        // that went to the local slot is added to directBuffered for crediting on a later flush.
        int inStorage = stack.getCount() - remaining.getCount();
        if (!simulate && nativeAutocraftRequest && inStorage > 0) reportDirectDelivery(stack.copyWithCount(inStorage));
        int toLocal = remaining.getCount();
        if (!remaining.isEmpty()) {
            remaining = insertIntoMachineOutput(remaining, simulate);
        }
        if (!simulate && nativeAutocraftRequest && directJobTicket != null) {
            directBuffered += toLocal - remaining.getCount();
            if (directBuffered > 0) setChanged();
        }
        return remaining;
    }

    /**
     * Merges into the output slot up to the lower of the slot limit and the item's max stack size.
     * A different item already in the slot rejects the whole stack.
     */
    private ItemStack insertIntoMachineOutput(ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack stored = itemHandler.getStackInSlot(SLOT_OUTPUT);
        int limit = Math.min(itemHandler.getSlotLimit(SLOT_OUTPUT), stack.getMaxStackSize());
        if (!stored.isEmpty()) {
            if (!ItemStack.isSameItemSameComponents(stored, stack)) {
                // A different item already occupies the output slot.
                return stack.copy();
            }
            limit = Math.min(limit, stored.getMaxStackSize());
            int space = Math.max(0, limit - stored.getCount());
            if (space <= 0) return stack.copy();
            int moved = Math.min(space, stack.getCount());
            if (!simulate) {
                ItemStack grown = stored.copy();
                grown.grow(moved);
                itemHandler.setStackInSlot(SLOT_OUTPUT, grown);
            }
            if (moved >= stack.getCount()) return ItemStack.EMPTY;
            ItemStack remainder = stack.copy();
            remainder.shrink(moved);
            return remainder;
        }
        int moved = Math.min(limit, stack.getCount());
        if (!simulate && moved > 0) {
            ItemStack inserted = stack.copy();
            inserted.setCount(moved);
            itemHandler.setStackInSlot(SLOT_OUTPUT, inserted);
        }
        if (moved >= stack.getCount()) return ItemStack.EMPTY;
        ItemStack remainder = stack.copy();
        remainder.shrink(moved);
        return remainder;
    }

    /**
     * Sums local tank water with water held in Habitat storage for this controller.
     */
    private int availableWater() {
        int amount = waterTank.getFluidAmount();
        if (workshopController != null && level instanceof ServerLevel serverLevel) {
            amount += com.solnonex.planetaryterraforming.habitat.HabitatStoredWater
                    .available(serverLevel, workshopController);
        }
        return amount;
    }

    /**
     * Drains the local tank first and draws any shortfall from Habitat storage, returning the
     * amount actually removed.
     */
    private int consumeWater(int amount) {
        int remaining = amount;
        int local = Math.min(remaining, waterTank.getFluidAmount());
        if (local > 0) {
            waterTank.drain(local, net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.EXECUTE);
            remaining -= local;
        }
        if (remaining > 0 && workshopController != null && level instanceof ServerLevel serverLevel) {
            remaining -= com.solnonex.planetaryterraforming.habitat.HabitatStoredWater.draw(
                    serverLevel, workshopController, remaining, false);
        }
        return amount - remaining;
    }

    /**
     * Moisture extractors fill their own tank first and send overflow to the controller. Every
     * other kind sends water to the controller first and keeps overflow locally. The result is the
     * amount accepted.
     */
    private int insertProducedWater(int amount, boolean simulate) {
        int remaining = amount;
        if (isMoistureExtractor(kind)) {
            int accepted = waterTank.fill(new FluidStack(Fluids.WATER, remaining),
                    simulate ? net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.SIMULATE
                            : net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.EXECUTE);
            remaining -= accepted;
            if (remaining > 0 && workshopController != null) {
                remaining -= workshopController.insertWorkshopWater(remaining, simulate);
            }
            return amount - remaining;
        }
        if (workshopController != null) {
            int accepted = workshopController.insertWorkshopWater(remaining, simulate);
            remaining -= accepted;
        }
        if (remaining > 0) {
            int accepted = waterTank.fill(new FluidStack(Fluids.WATER, remaining),
                    simulate ? net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.SIMULATE
                            : net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.EXECUTE);
            remaining -= accepted;
        }
        return amount - remaining;
    }

    /**
     * Local stored energy plus what the controller reports as available to its Workshop.
     */
    private int availableEnergy() {
        int energy = energyStorage.getEnergyStored();
        if (workshopController != null) {
            energy += workshopController.getWorkshopEnergyAvailable();
        }
        return energy;
    }

    /**
     * Fuel burners use FE whenever enough is available and otherwise spend one burn tick; other
     * kinds need FE for the full per-tick cost.
     */
    private boolean consumePowerTick(WorkshopMachineRecipe recipe) {
        int needed = effectiveEnergyPerTick(recipe);
        if (kindNeedsFuel(kind)) {
            if (needed > 0 && availableEnergy() >= needed) return consumeElectricEnergy(needed);
            if (burnTime <= 0) {
                // A new fuel item is burned only when the previous burn is exhausted. Its full
                // duration is set and then decremented once for this tick.
                if (!consumeFuelItem()) return false;
            }
            burnTime = Math.max(0, burnTime - 1);
            return true;
        }

        return consumeElectricEnergy(needed);
    }

    /**
     * Checks the combined total before drawing anything, then drains the local buffer and takes
     * the remainder from the controller. Zero cost always succeeds.
     */
    private boolean consumeElectricEnergy(int needed) {
        if (needed <= 0) return true;
        if (availableEnergy() < needed) return false;
        int local = Math.min(needed, energyStorage.getEnergyStored());
        if (local > 0) energyStorage.consumeInternal(local);
        int remaining = needed - local;
        return remaining <= 0
                || (workshopController != null
                && workshopController.extractWorkshopEnergy(remaining, false) == remaining);
    }

    /** Fuel items stocked from Habitat storage into the fuel slot. */
    private static ItemStack[] storageFuelCandidates() {
        return new ItemStack[] {
                new ItemStack(Items.COAL), new ItemStack(Items.CHARCOAL),
                new ItemStack(Items.COAL_BLOCK), new ItemStack(PlanetaryTerraforming.CARBON_CONCENTRATE.get())
        };
    }

    private boolean hasFuelAvailable() {
        return isFuel(itemHandler.getStackInSlot(SLOT_FUEL));
    }

    /**
     * Burns one item from the fuel slot and sets both current and maximum burn time to its
     * duration.
     */
    private boolean consumeFuelItem() {
        ItemStack fuel = itemHandler.getStackInSlot(SLOT_FUEL);
        if (isFuel(fuel)) {
            int duration = CarbonFuel.burnTicks(fuel);
            itemHandler.extractItem(SLOT_FUEL, 1, false);
            burnTime = duration;
            maxBurnTime = duration;
            return true;
        }
        return false;
    }

    /**
     * A 200-tick recipe at speed level 2 (150 percent) takes ceil(20000 / 150) = 134 ticks, and no
     * recipe ever runs shorter than 10 ticks.
     */
    private int effectiveProcessTicks(WorkshopMachineRecipe recipe) {
        int speedLevel = getSharedUpgradeLevel(TerraformerUpgradeType.SPEED);
        int speedPercent = SPEED_PROCESS_PERCENT_BY_LEVEL[speedLevel];
        return Math.max(10, (int) Math.ceil((recipe.processTicks() * 100.0) / speedPercent));
    }

    /**
     * The three percentages multiply together, and the division by one million rounds up. 20 FE at
     * speed level 2 (115), restoration 0 (100) and efficiency level 3 (75) gives 17,250,000, which
     * rounds to 18 FE. The long product keeps large tiers from overflowing int.
     */
    private int effectiveEnergyPerTick(WorkshopMachineRecipe recipe) {
        int energy = recipe.energyPerTick();
        if (energy <= 0) return 0;
        int speed = SPEED_ENERGY_PERCENT_BY_LEVEL[getSharedUpgradeLevel(TerraformerUpgradeType.SPEED)];
        int restoration = RESTORATION_ENERGY_PERCENT_BY_LEVEL[getSharedUpgradeLevel(TerraformerUpgradeType.RESTORATION)];
        int efficiency = EFFICIENCY_PERCENT_BY_LEVEL[getSharedUpgradeLevel(TerraformerUpgradeType.EFFICIENCY)];
        long numerator = (long) energy * speed * restoration * efficiency;
        return Math.max(1, (int) ((numerator + 999_999L) / 1_000_000L));
    }

    /**
     * 1000 water at efficiency level 2 (84 percent) becomes 840, and any positive input stays at
     * least 1.
     */
    private int effectiveWaterInput(WorkshopMachineRecipe recipe) {
        int water = recipe.waterInput();
        if (water <= 0) return 0;
        int efficiency = EFFICIENCY_PERCENT_BY_LEVEL[getSharedUpgradeLevel(TerraformerUpgradeType.EFFICIENCY)];
        water = Math.max(1, (int) Math.ceil((water * efficiency) / 100.0));
        return water;
    }

    /**
     * 500 water at restoration level 1 (110 percent) becomes 550.
     */
    private int effectiveWaterOutput(WorkshopMachineRecipe recipe) {
        int water = recipe.waterOutput();
        if (water <= 0) return 0;
        water = (int) Math.ceil((water * sharedRecoveryPercent()) / 100.0);
        return water;
    }

    /**
     * The base chance is clamped to 0 to 100. Only the Material Separator scales a partial chance,
     * keeping the result between 1 and 95: base 40 at level 5 (225 percent) gives 90, and base 50
     * would give 113, capped to 95.
     */
    private int effectiveSuccessChance(WorkshopMachineRecipe recipe) {
        int base = Math.max(0, Math.min(100, recipe.successChancePercent()));
        if (base >= 100) return base;
        if (kind == WorkshopMachineKind.MATERIAL_SEPARATOR) {
            int chance = (int) Math.ceil((base * sharedRecoveryPercent()) / 100.0);
            return Math.max(1, Math.min(95, chance));
        }
        return base;
    }

    /** Success chance of the recipe's item output after upgrades. */
    public int getEffectiveSuccessChance(WorkshopMachineRecipe recipe) {
        return effectiveSuccessChance(recipe);
    }

    private int sharedRecoveryPercent() {
        return RESTORATION_RECOVERY_PERCENT_BY_LEVEL[getSharedUpgradeLevel(TerraformerUpgradeType.RESTORATION)];
    }

    /**
     * Checks the three upgrade slots for the exact item; the Primitive Material Separator never
     * reports an upgrade.
     */
    public boolean hasUpgrade(Item item) {
        if (kind == WorkshopMachineKind.PRIMITIVE_MATERIAL_SEPARATOR) return false;
        for (int slot = SLOT_UPGRADE_1; slot <= SLOT_UPGRADE_3; slot++) {
            if (itemHandler.getStackInSlot(slot).is(item)) return true;
        }
        return false;
    }

    /**
     * Takes the highest level among the three slots rather than a sum, clamped to 0 to 5 so the
     * level tables can be indexed directly.
     */
    public int getSharedUpgradeLevel(TerraformerUpgradeType type) {
        if (kind == WorkshopMachineKind.PRIMITIVE_MATERIAL_SEPARATOR) return 0;
        int best = 0;
        for (int slot = SLOT_UPGRADE_1; slot <= SLOT_UPGRADE_3; slot++) {
            best = Math.max(best, getUpgradeLevelForStack(itemHandler.getStackInSlot(slot), type));
        }
        return Math.max(0, Math.min(5, best));
    }

    /**
     * Terraformer upgrades report their own level for their own type. Single-purpose machine
     * upgrades map to fixed levels, and the filtration upgrade counts as level 1 for both
     * efficiency and reservoir.
     */
    public static int getUpgradeLevelForStack(ItemStack stack, TerraformerUpgradeType type) {
        if (stack.isEmpty()) return 0;
        if (stack.getItem() instanceof TerraformerUpgradeItem upgradeItem && upgradeItem.getUpgradeType() == type) {
            return upgradeItem.getUpgradeLevel();
        }
        if (type == TerraformerUpgradeType.SPEED && stack.is(PlanetaryTerraforming.MACHINE_SPEED_UPGRADE.get())) return 1;
        if (type == TerraformerUpgradeType.EFFICIENCY && (stack.is(PlanetaryTerraforming.MACHINE_EFFICIENCY_UPGRADE.get())
                || stack.is(PlanetaryTerraforming.MACHINE_FILTRATION_UPGRADE.get()))) return 1;
        if (type == TerraformerUpgradeType.RESTORATION && stack.is(PlanetaryTerraforming.MACHINE_YIELD_UPGRADE.get())) return 1;
        // The pressure upgrade counts as energy capacity level 3.
        if (type == TerraformerUpgradeType.ENERGY_CAPACITY && stack.is(PlanetaryTerraforming.MACHINE_PRESSURE_UPGRADE.get())) return 3;
        if (type == TerraformerUpgradeType.RESERVOIR && stack.is(PlanetaryTerraforming.MACHINE_FILTRATION_UPGRADE.get())) return 1;
        return 0;
    }

    /**
     * Capacity follows the energy capacity level, and so does the receive rate below.
     */
    private int getEffectiveEnergyCapacity() {
        return MACHINE_ENERGY_CAPACITY_BY_LEVEL[getSharedUpgradeLevel(TerraformerUpgradeType.ENERGY_CAPACITY)];
    }

    private int getEffectiveEnergyReceive() {
        return MACHINE_ENERGY_RECEIVE_BY_LEVEL[getSharedUpgradeLevel(TerraformerUpgradeType.ENERGY_CAPACITY)];
    }

    /**
     * Water capacity follows the reservoir level.
     */
    private int getEffectiveWaterCapacity() {
        return MACHINE_WATER_CAPACITY_BY_LEVEL[getSharedUpgradeLevel(TerraformerUpgradeType.RESERVOIR)];
    }

    /**
     * Applies the current upgrade levels to the energy buffer and the tank size.
     */
    private void refreshUpgradeCapacities() {
        if (energyStorage != null) energyStorage.refreshLimits();
        if (waterTank != null) {
            waterTank.setCapacity(getEffectiveWaterCapacity());
        }
    }

    /**
     * Either scheduler upgrade enables queues; only the smart one enables six entries, looping and
     * skipping.
     */
    public boolean hasSchedulerUpgrade() {
        return hasUpgrade(PlanetaryTerraforming.PRODUCTION_SCHEDULER_UPGRADE.get()) || hasUpgrade(PlanetaryTerraforming.SMART_SCHEDULER_UPGRADE.get());
    }

    public boolean hasSmartSchedulerUpgrade() {
        return hasUpgrade(PlanetaryTerraforming.SMART_SCHEDULER_UPGRADE.get());
    }

    /**
     * Every Terraformer upgrade except the RANGE type counts, plus the listed machine upgrade
     * items.
     */
    public static boolean isMachineUpgrade(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (stack.getItem() instanceof TerraformerUpgradeItem upgradeItem) {
            return upgradeItem.getUpgradeType() != TerraformerUpgradeType.RANGE;
        }
        return stack.is(PlanetaryTerraforming.MACHINE_SPEED_UPGRADE.get())
                || stack.is(PlanetaryTerraforming.MACHINE_EFFICIENCY_UPGRADE.get())
                || stack.is(PlanetaryTerraforming.MACHINE_YIELD_UPGRADE.get())
                || stack.is(PlanetaryTerraforming.MACHINE_FILTRATION_UPGRADE.get())
                || stack.is(PlanetaryTerraforming.MACHINE_PRESSURE_UPGRADE.get())
                || stack.is(PlanetaryTerraforming.PRODUCTION_SCHEDULER_UPGRADE.get())
                || stack.is(PlanetaryTerraforming.SMART_SCHEDULER_UPGRADE.get())
                || stack.is(PlanetaryTerraforming.WORKSHOP_FABRICATION_UPGRADE.get());
    }

    /**
     * Any non-empty stack with a positive carbon burn time counts as fuel.
     */
    public static boolean isFuel(ItemStack stack) {
        return !stack.isEmpty() && CarbonFuel.burnTicks(stack) > 0;
    }

    public void previousRecipe() {
        cycleMatchingRecipe(-1);
    }

    public void nextRecipe() {
        cycleMatchingRecipe(1);
    }

    /**
     * Steps to the next recipe in the given direction that also matches the input, wrapping with
     * floorMod. With five recipes, current 0 and direction -1, it tries 4, 3, 2 and then 1. It
     * does nothing while processing, during a native request or with empty input.
     */
    private void cycleMatchingRecipe(int direction) {
        if (activeRecipe >= 0 || nativeAutocraftRequest) return;
        ItemStack input = itemHandler.getStackInSlot(SLOT_INPUT);
        if (input.isEmpty()) return;
        int current = inputMatchingRecipeIndex();
        if (current < 0) return;
        for (int offset = 1; offset < recipes.size(); offset++) {
            int index = Math.floorMod(current + direction * offset, recipes.size());
            if (recipes.get(index).matches(input)) {
                selectedRecipe = index;
                setChanged();
                return;
            }
        }
    }

    public void toggleContinuous() {
        // Inert; continuous mode is always forced on.
    }

    public void toggleRunning() {
        // Inert; machines always run.
    }

    /**
     * Needs a scheduler upgrade and is refused for moisture extractors. Tick resets queueMode to
     * false before each step.
     */
    public void toggleQueueMode() {
        if (hasSchedulerUpgrade() && !isMoistureExtractor(kind)) {
            queueMode = !queueMode;
            if (queueMode && queueLength > 0) {
                queueIndex = Math.min(queueIndex, queueLength - 1);
            }
            setChanged();
        }
    }

    /**
     * Appends the selected recipe with the current batch size as both target and remaining count,
     * up to 3 entries or 6 with the smart scheduler.
     */
    public void addQueueJob() {
        if (hasSchedulerUpgrade() && !isMoistureExtractor(kind)) {
            int capacity = hasSmartSchedulerUpgrade() ? QUEUE_MAX : 3;
            if (queueLength < capacity && selectedRecipe >= 0 && selectedRecipe < recipes.size()) {
                queueRecipes[queueLength] = selectedRecipe;
                queueTargets[queueLength] = batchSize;
                queueRemaining[queueLength] = batchSize;
                queueLength++;
                setChanged();
            }
        }
    }

    /**
     * Refused while a recipe is processing. Clears the last entry and keeps the index inside the
     * shortened queue.
     */
    public void removeLastQueueJob() {
        if (queueLength > 0 && activeRecipe < 0) {
            queueLength--;
            queueRecipes[queueLength] = -1;
            queueTargets[queueLength] = 0;
            queueRemaining[queueLength] = 0;
            queueIndex = Math.min(queueIndex, Math.max(0, queueLength - 1));
            setChanged();
        }
    }

    /**
     * Empties every entry and resets the index, but not while a recipe is processing.
     */
    public void clearQueue() {
        if (activeRecipe >= 0) return;
        Arrays.fill(queueRecipes, -1);
        Arrays.fill(queueTargets, 0);
        Arrays.fill(queueRemaining, 0);
        queueLength = 0;
        queueIndex = 0;
        setChanged();
    }

    /**
     * Cycles 1, 8, 16, 32, 64 and back to 1; any other stored value also returns to 1.
     */
    public void cycleBatchSize() {
        batchSize = switch (batchSize) {
            case 1 -> 8;
            case 8 -> 16;
            case 16 -> 32;
            case 32 -> 64;
            default -> 1;
        };
        setChanged();
    }

    /**
     * Both loop and skip toggles require the Smart Scheduler upgrade.
     */
    public void toggleLoopQueue() {
        if (hasSmartSchedulerUpgrade()) {
            loopQueue = !loopQueue;
            setChanged();
        }
    }

    public void toggleSkipUnavailable() {
        if (hasSmartSchedulerUpgrade()) {
            skipUnavailable = !skipUnavailable;
            setChanged();
        }
    }

    /**
     * Restricted view for capabilities; see the external handler for its slot rules.
     */
    public IItemHandler getItemHandler() {
        return externalItemHandler;
    }

    /**
     * Unrestricted internal handler, so menu slots can take from and place into any slot its
     * validity rules allow.
     */
    public IItemHandler getMenuItemHandler() {
        return itemHandler;
    }

    public IFluidHandler getFluidHandler() {
        return waterTank;
    }

    public IEnergyStorage getEnergyStorage() {
        return energyStorage;
    }

    public ContainerData getMenuData() {
        return menuData;
    }

    public WorkshopMachineKind getKind() {
        return kind;
    }

    public List<WorkshopMachineRecipe> getRecipes() {
        return recipes;
    }

    /**
     * Within 8 blocks of the block centre, since 64 is the squared distance.
     */
    public boolean stillValid(Player player) {
        return !isRemoved()
                && level != null
                && player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) <= 64.0;
    }

    /**
     * Drops a copy of each stack and then empties the slot so nothing can be dropped twice.
     */
    public void dropInventory(Level level, BlockPos pos) {
        for (int slot = 0; slot < itemHandler.getSlots(); slot++) {
            ItemStack stack = itemHandler.getStackInSlot(slot);
            if (!stack.isEmpty()) {
                Block.popResource(level, pos, stack.copy());
                itemHandler.setStackInSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    /**
     * Direct job fields are written only when both core and ticket exist, and loading needs both
     * to restore either.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Items", itemHandler.serializeNBT(registries));
        tag.put("WaterTank", waterTank.writeToNBT(registries, new CompoundTag()));
        tag.putInt("Energy", energyStorage.getEnergyStored());
        tag.putInt("SelectedRecipe", selectedRecipe);
        tag.putInt("ActiveRecipe", activeRecipe);
        tag.putInt("Progress", progress);
        tag.putInt("MaxProgress", maxProgress);
        // Always written as false; auto input is not configurable.
        tag.putBoolean("HabitatAutoInput", false);
        tag.putBoolean("NativeAutocraftRequest", nativeAutocraftRequest);
        tag.putInt("NativeRequestedRecipe", nativeRequestedRecipe);
        if (directJobCore != null && directJobTicket != null) {
            tag.putLong("DirectJobCore", directJobCore.asLong());
            tag.putUUID("DirectJobTicket", directJobTicket);
            tag.putInt("DirectBuffered", directBuffered);
        }
        tag.putBoolean("HabitatAutoOutput", habitatAutoOutput);
        if (inputFilterItem != null) tag.putString("HabitatInputFilterItem", inputFilterItem.toString());
        tag.putBoolean("Running", running);
        tag.putBoolean("Continuous", continuous);
        tag.putBoolean("QueueMode", queueMode);
        tag.putBoolean("LoopQueue", loopQueue);
        tag.putBoolean("SkipUnavailable", skipUnavailable);
        tag.putInt("BatchSize", batchSize);
        tag.putInt("QueueLength", queueLength);
        tag.putInt("QueueIndex", queueIndex);
        tag.putIntArray("QueueRecipes", queueRecipes);
        tag.putIntArray("QueueTargets", queueTargets);
        tag.putIntArray("QueueRemaining", queueRemaining);
        tag.putInt("BurnTime", burnTime);
        tag.putInt("MaxBurnTime", maxBurnTime);
    }

    /**
     * Items load first so that upgrade-scaled capacities are known before the tank and energy are
     * restored and clamped to them.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("Items")) {
            CompoundTag itemsTag = tag.getCompound("Items").copy();
            // Older saves with fewer slots are widened to SLOT_COUNT so later slot indices stay
            // valid.
            itemsTag.putInt("Size", Math.max(SLOT_COUNT, itemsTag.getInt("Size")));
            itemHandler.deserializeNBT(registries, itemsTag);
        }
        refreshUpgradeCapacities();
        if (tag.contains("WaterTank")) {
            waterTank.readFromNBT(registries, tag.getCompound("WaterTank"));
        }
        waterTank.setCapacity(getEffectiveWaterCapacity());
        // Stored energy is clamped to the capacity the loaded upgrades allow.
        energyStorage.setStoredEnergy(tag.getInt("Energy"));
        selectedRecipe = Math.max(0, Math.min(Math.max(0, recipes.size() - 1), tag.getInt("SelectedRecipe")));
        activeRecipe = tag.getInt("ActiveRecipe");
        if (activeRecipe < -1 || activeRecipe >= recipes.size()) {
            activeRecipe = -1;
        }
        progress = Math.max(0, tag.getInt("Progress"));
        maxProgress = Math.max(1, tag.getInt("MaxProgress"));
        nativeAutocraftRequest = tag.getBoolean("NativeAutocraftRequest");
        // A request saved without a recipe index falls back to selectedRecipe.
        nativeRequestedRecipe = nativeAutocraftRequest
                ? (tag.contains("NativeRequestedRecipe") ? tag.getInt("NativeRequestedRecipe")
                : selectedRecipe) : -1;
        directJobCore = tag.hasUUID("DirectJobTicket") && tag.contains("DirectJobCore")
                ? net.minecraft.core.BlockPos.of(tag.getLong("DirectJobCore")) : null;
        directJobTicket = directJobCore == null ? null : tag.getUUID("DirectJobTicket");
        directBuffered = directJobTicket == null ? 0
                : Math.max(0, tag.getInt("DirectBuffered"));
        // A request whose index no longer fits this kind's recipe list is dropped.
        if (nativeRequestedRecipe < 0 || nativeRequestedRecipe >= recipes.size()) {
            nativeAutocraftRequest = false;
            nativeRequestedRecipe = -1;
        }
        // Auto output defaults to on when the key is absent.
        habitatAutoOutput = !tag.contains("HabitatAutoOutput") || tag.getBoolean("HabitatAutoOutput");
        inputFilterItem = tag.contains("HabitatInputFilterItem") ? net.minecraft.resources.ResourceLocation.tryParse(tag.getString("HabitatInputFilterItem")) : null;
        // Running and continuous are forced on and queue mode off, while loop and skip keep their
        // saved values.
        running = true;
        continuous = true;
        queueMode = false;
        loopQueue = tag.getBoolean("LoopQueue");
        skipUnavailable = tag.getBoolean("SkipUnavailable");
        batchSize = Math.max(1, tag.getInt("BatchSize"));
        queueLength = Math.max(0, Math.min(QUEUE_MAX, tag.getInt("QueueLength")));
        // The index is clamped into the loaded queue length, or 0 for an empty queue.
        queueIndex = Math.max(0, Math.min(Math.max(0, queueLength - 1), tag.getInt("QueueIndex")));
        copyArray(tag.getIntArray("QueueRecipes"), queueRecipes, -1);
        copyArray(tag.getIntArray("QueueTargets"), queueTargets, 0);
        copyArray(tag.getIntArray("QueueRemaining"), queueRemaining, 0);
        burnTime = Math.max(0, tag.getInt("BurnTime"));
        maxBurnTime = Math.max(0, tag.getInt("MaxBurnTime"));
    }

    /**
     * Fills the target with the default and then copies as much of the source as fits, so a short
     * or missing saved array leaves defaults in the tail.
     */
    private static void copyArray(int[] source, int[] target, int fill) {
        Arrays.fill(target, fill);
        System.arraycopy(source, 0, target, 0, Math.min(source.length, target.length));
    }

    /**
     * The zero extract limit means outside callers cannot pull energy out; the machine drains it
     * only through consumeInternal.
     */
    private final class MachineEnergyStorage extends EnergyStorage {
        private MachineEnergyStorage() {
            super(ENERGY_CAPACITY, MAX_ENERGY_RECEIVE, 0);
        }

        /**
         * Called before every read or write, so limits track the current upgrades. Stored energy
         * is clamped when capacity drops, for instance from 300_000 to 30_000 after a pressure
         * upgrade is removed.
         */
        private void refreshLimits() {
            this.capacity = getEffectiveEnergyCapacity();
            this.maxReceive = getEffectiveEnergyReceive();
            this.energy = Math.min(this.energy, this.capacity);
        }

        /**
         * Limits are refreshed first so the receive rate matches the installed upgrades, and only
         * a real transfer marks the entity changed.
         */
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            refreshLimits();
            int received = super.receiveEnergy(maxReceive, simulate);
            if (received > 0 && !simulate) setChanged();
            return received;
        }

        @Override
        public int getMaxEnergyStored() {
            refreshLimits();
            return capacity;
        }

        private void consumeInternal(int amount) {
            refreshLimits();
            energy = Math.max(0, energy - Math.max(0, amount));
            setChanged();
        }

        private void setStoredEnergy(int amount) {
            refreshLimits();
            energy = Math.max(0, Math.min(capacity, amount));
        }
    }

    /**
     * Writes the block state only when the lit value differs, so an unchanged machine triggers no
     * block update.
     */
    private static void syncVisualState(Level level, BlockPos pos, BlockState state, boolean lit) {
        if (!(state.getBlock() instanceof WorkshopMachineBlock)) return;
        if (state.getValue(WorkshopMachineBlock.LIT) == lit) return;
        level.setBlock(pos, state.setValue(WorkshopMachineBlock.LIT, lit), Block.UPDATE_ALL);
    }

}

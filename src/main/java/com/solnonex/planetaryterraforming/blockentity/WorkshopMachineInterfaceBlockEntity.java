/*
 * Links a habitat controller's logistics storage to the machine in front of the interface, running
 * recipe patterns as counted batches. Each interface holds up to twelve patterns. A request
 * selects the pattern whose first output matches and sets a target count. The server tick runs
 * every tenth game tick. It records the interface in the per-level ACTIVE set, which the static
 * lookups and the dashboard scan. While a request is pending, it feeds the pattern's inputs into
 * the machine, then pulls outputs back into logistics until the batch counters reach zero. In
 * INPUT mode the outputs come from the machine of the paired OUTPUT interface. Direct-job tickets
 * tie a request to a logistics core, which can reserve its inputs or cancel it.
 */
package com.solnonex.planetaryterraforming.blockentity;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.block.WorkshopMachineInterfaceBlock;
import com.solnonex.planetaryterraforming.habitat.HabitatLifeSupportRuntime;
import com.solnonex.planetaryterraforming.habitat.HabitatLogisticsNetwork;
import com.solnonex.planetaryterraforming.habitat.HabitatStoredFluids;
import com.solnonex.planetaryterraforming.habitat.HabitatStoredWater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

public class WorkshopMachineInterfaceBlockEntity extends BlockEntity {
    /**
     * Caps enforced by the Pattern constructor, addPattern, addJeiPattern, appendSample and
     * loadAdditional, so no stored pattern list ever grows past them.
     */
    public static final int MAX_PATTERNS = 12, MAX_INPUTS = 9, MAX_OUTPUTS = 9;

    // Positions of interfaces that have ticked, per level
    private static final Map<ServerLevel, Set<BlockPos>> ACTIVE = new WeakHashMap<>();

    /**
     * Distinct bits, ORed together in dashboardSummary so one summary can carry several problems;
     * for example, a missing target and missing power give 4 | 1 = 5.
     */
    public static final int DASH_NEEDS_POWER = 1, DASH_CHANNEL_PAIRING = 2, DASH_TARGET_MISSING = 4,
            DASH_LOGISTICS_OFFLINE = 8;

    /**
     * total counts interfaces owned by the given controller, active counts those with a pending
     * request, and flags is the OR of every problem bit raised by any counted interface.
     */
    public record DashboardSummary(int total, int active, int flags) {
    }

    /**
     * Prunes the shared ACTIVE set of unloaded or replaced positions first, then counts only
     * interfaces that the controller contains and whose workshop lookup resolves back to this same
     * controller. A level where no interface has ticked yet has no set and yields an all-zero
     * summary.
     */
    public static DashboardSummary dashboardSummary(ServerLevel level, HabitatControllerBlockEntity controller) {
        Set<BlockPos> active = ACTIVE.get(level);
        if (active == null || controller == null) {
            return new DashboardSummary(0, 0, 0);
        }
        // removeIf mutates the shared static set, so the pruning also benefits the later lookups
        // that iterate it.
        active.removeIf(pos -> !level.hasChunkAt(pos)
                || !(level.getBlockEntity(pos) instanceof WorkshopMachineInterfaceBlockEntity));
        int total = 0;
        int runningCount = 0;
        int flags = 0;

        for (BlockPos pos : active) {
            BlockEntity blockEntity = level.getBlockEntity(pos);

            if (!(blockEntity instanceof WorkshopMachineInterfaceBlockEntity interfaceBlock)
                    || !controller.containsWorkshopPosition(pos)
                    || HabitatLifeSupportRuntime.findControllerForWorkshopPosition(level, pos) != controller) {
                continue;
            }

            total++;

            if (interfaceBlock.requested > 0) {
                runningCount++;
            }

            // controller() also requires the machine position inside the workshop and at least one
            // installed logistics module, so an interface that passed the checks above can still
            // fail here and raise LOGISTICS_OFFLINE.
            if (interfaceBlock.controller() != controller) {
                flags |= DASH_LOGISTICS_OFFLINE;
            }

            if (!interfaceBlock.hasTransferPower()) {
                flags |= DASH_NEEDS_POWER;
            }

            // Raised when the block in front is in an unloaded chunk or has no block entity, the
            // same conditions under which tick stops before transferring anything.
            if (!level.hasChunkAt(interfaceBlock.machinePos())
                    || level.getBlockEntity(interfaceBlock.machinePos()) == null) {
                flags |= DASH_TARGET_MISSING;
            }

            // Only INPUT interfaces need a partner; DIRECT and OUTPUT interfaces never raise the
            // pairing flag.
            if (interfaceBlock.interfaceMode == INPUT
                    && interfaceBlock.pairedOutput(level, controller) == null) {
                flags |= DASH_CHANNEL_PAIRING;
            }
        }

        return new DashboardSummary(total, runningCount, flags);
    }

    /**
     * The compact constructor routes every construction path through sanitize, so each Pattern
     * holds immutable lists of non-empty stacks with counts between 1 and 64, at most nine per
     * side.
     */
    public record Pattern(List<ItemStack> inputs, List<ItemStack> outputs) {
        public Pattern {
            inputs = sanitize(inputs, MAX_INPUTS);
            outputs = sanitize(outputs, MAX_OUTPUTS);
        }

        /**
         * An empty stack becomes an empty list rather than a one-element list, so Pattern(EMPTY,
         * EMPTY) is the blank pattern that syncSelected and clearPattern insert.
         */
        public Pattern(ItemStack input, ItemStack output) {
            this(input.isEmpty() ? List.of() : List.of(input),
                    output.isEmpty() ? List.of() : List.of(output));
        }

        /**
         * Returns a copy of the first entry, so callers that change the returned stack's count
         * cannot alter the stored pattern.
         */
        public ItemStack input() {
            return inputs.isEmpty() ? ItemStack.EMPTY : inputs.get(0).copy();
        }

        public ItemStack output() {
            return outputs.isEmpty() ? ItemStack.EMPTY : outputs.get(0).copy();
        }
    }

    /**
     * Drops null and empty stacks and keeps only the first limit survivors; for example, eleven
     * inputs keep the first nine. Each kept stack is copied with its count clamped into 1..64, so
     * a stack of 100 is stored as 64.
     */
    private static List<ItemStack> sanitize(List<ItemStack> original, int limit) {
        List<ItemStack> result = new ArrayList<>();
        if (original != null) {
            for (ItemStack stack : original) {
                if (stack != null && !stack.isEmpty() && result.size() < limit) {
                    result.add(stack.copyWithCount(Math.min(64, Math.max(1, stack.getCount()))));
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * After any call to syncSelected this list holds at least one pattern, and selectedPattern
     * indexes it.
     */
    private final List<Pattern> patterns = new ArrayList<>();
    /**
     * requested is the number of output items still wanted, with 0 meaning idle. While it is above
     * 0, the pattern, mode, channel and fluid setters all return without change.
     */
    private int selectedPattern, requested;
    /**
     * Parallel to the selected pattern's inputs and outputs: the counts still to feed into the
     * machine and still to collect from it. Both empty means no batch has started.
     */
    private int[] remainingInputs = new int[0], remainingOutputs = new int[0];
    /**
     * False while inputs are being fed; set true once every remainingInputs entry reaches 0, after
     * which tick only collects outputs.
     */
    private boolean waiting;
    /**
     * Set only through assignDirectJob, and cleared when the request finishes, is discarded, or
     * fails to load with both keys present.
     */
    private BlockPos directJobCore;
    private UUID directJobTicket;

    /**
     * True only while a request is pending and both the core position and the ticket match the
     * stored ones; a null argument is never a match.
     */
    public boolean hasDirectJobTicket(BlockPos core, UUID ticket) {
        return core != null
                && ticket != null
                && requested > 0
                && ticket.equals(directJobTicket)
                && core.equals(directJobCore);
    }

    /**
     * Ignored unless a request is already pending. The position is stored as an immutable copy so
     * that a mutable position passed in cannot change it later.
     */
    public void assignDirectJob(BlockPos core, UUID ticket) {
        if (requested <= 0 || ticket == null || core == null) return;
        directJobCore = core.immutable();
        directJobTicket = ticket;
        setChanged();
    }

    /**
     * Ordinary requests without a ticket always count as online. A ticketed request needs its core
     * loaded, still a logistics core block entity, and still listed by the controller. tick
     * returns early while this is false, so an unreachable core pauses the request rather than
     * cancelling it.
     */
    private boolean directCoreOnline(ServerLevel level, HabitatControllerBlockEntity controller) {
        return directJobTicket == null || (directJobCore != null && controller != null && level.hasChunkAt(directJobCore)
                && level.getBlockEntity(directJobCore) instanceof HabitatLogisticsCoreBlockEntity
                && controller.getLogisticsCorePositions().contains(directJobCore));
    }

    /**
     * Returns false when there is no ticket or the core is offline, so only a reachable core that
     * no longer accepts the ticket cancels the job.
     */
    private boolean directJobCancelled(ServerLevel level, HabitatControllerBlockEntity controller) {
        if (directJobTicket == null || !directCoreOnline(level, controller)) return false;
        return level.getBlockEntity(directJobCore) instanceof HabitatLogisticsCoreBlockEntity core
                && !core.acceptsMachineTicket(directJobTicket, 3);
    }

    /**
     * Chooses the confirmed-craft count and extract calls of HabitatLogisticsNetwork over the
     * general matching ones, and only when the ticket's core is online and allows protected stock
     * for it.
     */
    private boolean useReservedInput(ServerLevel level, HabitatControllerBlockEntity controller) {
        return directJobTicket != null
                && directCoreOnline(level, controller)
                && level.getBlockEntity(directJobCore) instanceof HabitatLogisticsCoreBlockEntity core
                && core.allowsProtectedForTicket(directJobTicket, 3);
    }

    /**
     * Resets the request, the batch counters and the ticket together. tick calls this only while
     * waiting is false, so a batch whose inputs were all fed is still collected.
     */
    private void discardCancelledInputRequest() {
        requested = 0;
        remainingInputs = new int[0];
        remainingOutputs = new int[0];
        waiting = false;
        directJobCore = null;
        directJobTicket = null;
        setChanged();
    }

    /**
     * Forwards delivered output to the ticket's core only while that core is loaded and still
     * registered with the controller; otherwise the delivery is not reported.
     */
    private void reportDirectDelivery(ServerLevel level, HabitatControllerBlockEntity controller,
                                      ItemStack delivered) {
        if (directJobCore == null || directJobTicket == null || controller == null
                || delivered.isEmpty() || !level.hasChunkAt(directJobCore)) return;

        if (level.getBlockEntity(directJobCore) instanceof HabitatLogisticsCoreBlockEntity core
                && controller.getLogisticsCorePositions().contains(directJobCore)) {
            core.recordMachineDelivery(
                    directJobTicket,
                    3,
                    delivered
            );
        }
    }

    /**
     * DIRECT feeds and collects from its own machine and also passes on energy and fluid. INPUT
     * feeds its machine and collects from the paired OUTPUT interface's machine on the same
     * channel. OUTPUT interfaces never accept requests and only serve as that collection point.
     */
    public static final int DIRECT = 0, INPUT = 1, OUTPUT = 2;
    private int interfaceMode = DIRECT;
    /**
     * Kept within 1..16 by changeProcessingChannel and loadAdditional; INPUT and OUTPUT interfaces
     * pair only when their channels are equal.
     */
    private int processingChannel = 1;

    public int interfaceMode() {
        return interfaceMode;
    }

    public int processingChannel() {
        return processingChannel;
    }

    /**
     * In this class the interface is never remote and reports -1 energy; these methods are public
     * and overridable.
     */
    public boolean isRemote() {
        return false;
    }

    public int remoteEnergy() {
        return -1;
    }

    /**
     * Every power check in this file goes through this method, so an override that returns false
     * blocks requests, lookups, pairing and tick transfers alike.
     */
    protected boolean hasTransferPower() {
        return true;
    }

    /**
     * Called by tick after each feeding or collection step, and on the paired OUTPUT interface as
     * well; does nothing in this class.
     */
    protected void chargeActiveOperation() {
    }

    /**
     * Out-of-range modes and changes during a pending request are ignored.
     */
    public void setInterfaceMode(int mode) {
        if (requested > 0 || mode < DIRECT || mode > OUTPUT) return;
        interfaceMode = mode;
        setChanged();
    }

    public void changeProcessingChannel(int delta) {
        if (requested > 0) return;
        // Shifts to 0-based, wraps modulo 16, then shifts back. At channel 16 with delta +1,
        // floorMod(16, 16) = 0 gives 1; at channel 1 with delta -1, floorMod(-1, 16) = 15 gives
        // 16.
        processingChannel = Math.floorMod(processingChannel - 1 + delta, 16) + 1;
        setChanged();
    }

    /**
     * 0 is off, 1 water and 2 lava, set by setFluidMode; 3 is any other fluid chosen through
     * assignFluid. selectedFluid holds an amount of 1 and serves only as a type sample.
     */
    private int fluidMode = 1;
    private FluidStack selectedFluid = new FluidStack(Fluids.WATER, 1);

    public WorkshopMachineInterfaceBlockEntity(BlockPos pos, BlockState state) {
        super(PlanetaryTerraforming.WORKSHOP_MACHINE_INTERFACE_BLOCK_ENTITY.get(), pos, state);
    }

    protected WorkshopMachineInterfaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * The machine is the block that FACING points at. Energy and fluid are queried from the
     * machine face that touches the interface, which is front().getOpposite().
     */
    private Direction front() {
        return getBlockState().getValue(WorkshopMachineInterfaceBlock.FACING);
    }

    private BlockPos machinePos() {
        return worldPosition.relative(front());
    }

    /**
     * Returns null off the server. Also null unless the workshop owning this position contains
     * both the interface and its machine and has at least one logistics module. The static lookups
     * compare this result to a controller, so an interface that fails here is skipped by them.
     */
    public HabitatControllerBlockEntity controller() {
        if (!(level instanceof ServerLevel serverLevel)) return null;
        HabitatControllerBlockEntity owner = HabitatLifeSupportRuntime.findControllerForWorkshopPosition(
                serverLevel,
                worldPosition
        );

        return owner != null
                && owner.containsWorkshopPosition(worldPosition)
                && owner.containsWorkshopPosition(machinePos())
                && owner.getInstalledLogisticsModuleCount() > 0
                ? owner
                : null;
    }

    public boolean isValidWorkshop() {
        return controller() != null;
    }

    /**
     * Inserts a blank pattern when the list is empty and clamps the index; removing the last of
     * three patterns while index 2 is selected leaves index 1. The getters call this, so a read
     * can add a pattern to the list.
     */
    private void syncSelected() {
        if (patterns.isEmpty()) patterns.add(new Pattern(ItemStack.EMPTY, ItemStack.EMPTY));
        selectedPattern = Math.max(0, Math.min(selectedPattern, patterns.size() - 1));
    }

    public Pattern selected() {
        syncSelected();
        return patterns.get(selectedPattern);
    }

    public int patternCount() {
        syncSelected();
        return patterns.size();
    }

    public int selectedPattern() {
        syncSelected();
        return selectedPattern;
    }

    public ItemStack input() {
        return selected().input();
    }

    public ItemStack output() {
        return selected().output();
    }

    public List<ItemStack> inputs() {
        return selected().inputs();
    }

    public List<ItemStack> outputs() {
        return selected().outputs();
    }

    /**
     * Matches only each pattern's first output, by item and components with the count ignored, and
     * returns the first valid pattern that matches; secondary outputs are never searched.
     */
    public Pattern patternForOutput(ItemStack output) {
        if (output.isEmpty()) return null;
        for (Pattern candidate : patterns) {
            if (valid(candidate) && ItemStack.isSameItemSameComponents(candidate.output(), output)) return candidate;
        }
        return null;
    }

    public int requested() {
        return requested;
    }

    public int fluidMode() {
        return fluidMode;
    }

    public FluidStack selectedFluid() {
        return selectedFluid.copy();
    }

    public String selectedFluidName() {
        return fluidMode == 0 ? "OFF" : selectedFluid.isEmpty() ? "UNASSIGNED" : selectedFluid.getHoverName().getString();
    }

    /**
     * Server-side only and refused while a request is pending. The fluid is stored with an amount
     * of 1, and the mode is derived from it: water gives 1, lava 2, and any other fluid 3.
     */
    public void assignFluid(FluidStack fluid) {
        if (requested > 0 || fluid == null || fluid.isEmpty() || level == null || level.isClientSide()) return;
        selectedFluid = fluid.copyWithAmount(1);
        fluidMode = selectedFluid.is(Fluids.WATER) ? 1 : selectedFluid.is(Fluids.LAVA) ? 2 : 3;
        setChanged();
    }

    public void selectPattern(int delta) {
        if (requested > 0) return;
        // Wraps in both directions; with three patterns, index 0 and delta -1 give 2.
        selectedPattern = Math.floorMod(selectedPattern + delta, patternCount());
        setChanged();
    }

    /**
     * A new blank pattern is appended and selected only when the current one has both inputs and
     * outputs, so this path never leaves two blank patterns side by side.
     */
    public void addPattern() {
        if (requested > 0 || patternCount() >= MAX_PATTERNS) return;
        if (selected().inputs().isEmpty() || selected().outputs().isEmpty()) return;
        patterns.add(new Pattern(ItemStack.EMPTY, ItemStack.EMPTY));
        selectedPattern = patterns.size() - 1;
        setChanged();
    }

    public void removePattern() {
        if (requested > 0) return;
        // Removing the only pattern empties the list, and syncSelected then puts a blank one back.
        patterns.remove(selectedPattern());
        syncSelected();
        setChanged();
    }

    /**
     * Clamped to 0..2, so mode 3 only comes from assignFluid or loading. Choosing a mode replaces
     * any assigned fluid with plain water or lava.
     */
    public void setFluidMode(int mode) {
        if (requested > 0) return;
        fluidMode = Math.max(0, Math.min(2, mode));
        selectedFluid = fluidMode == 0 ? FluidStack.EMPTY : new FluidStack(fluidMode == 1 ? Fluids.WATER : Fluids.LAVA, 1);
        setChanged();
    }

    /**
     * Adds the stack as a new input entry instead of replacing one; setOutput does the same for
     * outputs.
     */
    public void setInput(ItemStack stack) {
        appendSample(stack, true);
    }

    public void setOutput(ItemStack stack) {
        appendSample(stack, false);
    }

    /**
     * Patterns are immutable, so the list is copied, extended and wrapped in a new Pattern that
     * replaces the selected slot. A full list makes the call a no-op.
     */
    private void appendSample(ItemStack stack, boolean input) {
        if (requested > 0 || stack.isEmpty()) return;
        Pattern p = selected();
        List<ItemStack> list = new ArrayList<>(input ? p.inputs() : p.outputs());
        if (list.size() >= (input ? MAX_INPUTS : MAX_OUTPUTS)) return;
        list.add(stack.copyWithCount(Math.min(64, stack.getCount())));
        patterns.set(selectedPattern, input ? new Pattern(list, p.outputs()) : new Pattern(p.inputs(), list));
        setChanged();
    }

    public void removeInput(int index) {
        removeEntry(index, true);
    }

    public void removeOutput(int index) {
        removeEntry(index, false);
    }

    /**
     * An index outside the selected pattern's list is ignored without error.
     */
    private void removeEntry(int index, boolean input) {
        if (requested > 0) return;
        Pattern p = selected();
        List<ItemStack> list = new ArrayList<>(input ? p.inputs() : p.outputs());
        if (index < 0 || index >= list.size()) return;
        list.remove(index);
        patterns.set(selectedPattern, input ? new Pattern(list, p.outputs()) : new Pattern(p.inputs(), list));
        setChanged();
    }

    public void clearPattern() {
        if (requested > 0) return;
        patterns.set(selectedPattern(), new Pattern(ItemStack.EMPTY, ItemStack.EMPTY));
        setChanged();
    }

    /**
     * Lists longer than the caps are rejected outright rather than truncated. An identical
     * existing pattern, with the same entries and counts in the same order, is selected instead of
     * added. A blank selected pattern is overwritten in place; otherwise the new pattern is
     * appended, which fails once twelve are stored.
     */
    public boolean addJeiPattern(List<ItemStack> inputs, List<ItemStack> outputs) {
        if (requested > 0 || !isValidWorkshop() || inputs.isEmpty() || outputs.isEmpty()
                || inputs.size() > MAX_INPUTS || outputs.size() > MAX_OUTPUTS) return false;
        Pattern incoming = new Pattern(inputs, outputs);
        if (!valid(incoming)) return false;
        syncSelected();
        for (int i = 0; i < patterns.size(); i++) {
            Pattern existing = patterns.get(i);
            if (matches(existing.inputs(), incoming.inputs()) && matches(existing.outputs(), incoming.outputs())) {
                selectedPattern = i;
                setChanged();
                return true;
            }
        }
        if (selected().inputs().isEmpty() && selected().outputs().isEmpty()) {
            patterns.set(selectedPattern, incoming);
        } else {
            if (patterns.size() >= MAX_PATTERNS) return false;
            patterns.add(incoming);
            selectedPattern = patterns.size() - 1;
        }
        setChanged();
        return true;
    }

    public boolean addJeiCookingPattern(ItemStack input, ItemStack output) {
        return addJeiPattern(List.of(input), List.of(output));
    }

    /**
     * Order-sensitive and count-sensitive through ItemStack.matches, so [A x1, B x1] and [B x1, A
     * x1] are different patterns.
     */
    private static boolean matches(List<ItemStack> a, List<ItemStack> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!ItemStack.matches(a.get(i), b.get(i))) return false;
        }
        return true;
    }

    /**
     * Requires at least one input and one output, no input that HabitatStoredWater flags as a
     * water ingredient, no item used as both input and output, and no two outputs with the same
     * item and components. Repeated inputs are allowed; startBatch sums them.
     */
    private static boolean valid(Pattern pattern) {
        if (pattern.inputs().isEmpty() || pattern.outputs().isEmpty()) return false;
        for (ItemStack input : pattern.inputs()) {
            if (HabitatStoredWater.isWaterIngredient(input)) return false;
            for (ItemStack output : pattern.outputs()) {
                if (ItemStack.isSameItemSameComponents(input, output)) return false;
            }
        }
        for (int i = 0; i < pattern.outputs().size(); i++) {
            for (int j = i + 1; j < pattern.outputs().size(); j++) {
                if (ItemStack.isSameItemSameComponents(pattern.outputs().get(i), pattern.outputs().get(j))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The recipe number shown is 1-based. selected() runs first, so the size printed is at least
     * 1.
     */
    public String getStatus() {
        Pattern selected = selected();
        return (isValidWorkshop() ? "LOGISTICS CONNECTED" : "OFFLINE: CHECK LINK / WORKSHOP / POWER")
                + " | mode "
                + (interfaceMode == INPUT ? "INPUT" : interfaceMode == OUTPUT ? "OUTPUT" : "DIRECT")
                + " | channel " + processingChannel
                + " | recipe " + (selectedPattern + 1) + "/" + patterns.size()
                + " | inputs " + selected.inputs().size()
                + " outputs " + selected.outputs().size()
                + " | fluid " + selectedFluidName()
                + " | requested " + requested;
    }

    /**
     * Prunes ACTIVE, then returns the first idle interface that passes the checks, with a busy one
     * as fallback. Set iteration order is unspecified, so which candidate wins is not fixed. A
     * busy fallback makes requestFromWorkshop return false, because request refuses while
     * requested is above 0.
     */
    public static WorkshopMachineInterfaceBlockEntity findMatchingInterface(ServerLevel level,
                                                                            HabitatControllerBlockEntity controller,
                                                                            ItemStack output) {
        Set<BlockPos> active = ACTIVE.get(level);
        if (active == null || output.isEmpty()) return null;
        active.removeIf(pos -> !level.hasChunkAt(pos) || !(level.getBlockEntity(pos)
                instanceof WorkshopMachineInterfaceBlockEntity));
        WorkshopMachineInterfaceBlockEntity busyMatch = null;
        for (BlockPos pos : active) {
            if (!(level.getBlockEntity(pos) instanceof WorkshopMachineInterfaceBlockEntity be)) continue;
            if (be.controller() != controller || be.interfaceMode == OUTPUT
                    || !be.hasTransferPower()
                    || (be.interfaceMode == INPUT && be.pairedOutput(level, controller) == null)
                    || !be.accepts(output)) continue;
            if (be.requested == 0) return be;
            if (busyMatch == null) busyMatch = be;
        }
        return busyMatch;
    }

    /**
     * When no usable interface exists, falls back to any interface of this controller, outside
     * OUTPUT mode, that holds a matching pattern, regardless of power or pairing.
     */
    public static WorkshopMachineInterfaceBlockEntity findConfiguredInterface(ServerLevel level,
                                                                              HabitatControllerBlockEntity controller,
                                                                              ItemStack output) {
        WorkshopMachineInterfaceBlockEntity available = findMatchingInterface(level, controller, output);
        if (available != null) return available;
        Set<BlockPos> active = ACTIVE.get(level);
        if (active == null || output.isEmpty()) return null;
        for (BlockPos pos : active) {
            if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos)
                    instanceof WorkshopMachineInterfaceBlockEntity be)) continue;
            if (be.controller() == controller && be.interfaceMode != OUTPUT && be.patternForOutput(output) != null) {
                return be;
            }
        }
        return null;
    }

    /**
     * Reports the first reason found for the first accepting interface that lacks power or, in
     * INPUT mode, a partner; returns an empty string when no such interface is found.
     */
    public static String unavailableLine(ServerLevel level, HabitatControllerBlockEntity controller, ItemStack output) {
        Set<BlockPos> active = ACTIVE.get(level);
        if (active == null || output.isEmpty()) return "";
        for (BlockPos pos : active) {
            if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos)
                    instanceof WorkshopMachineInterfaceBlockEntity be)) continue;
            if (be.interfaceMode == OUTPUT || be.controller() != controller || !be.accepts(output)) continue;
            if (!be.hasTransferPower()) {
                return "Processing interface on channel " + be.processingChannel + " needs FE";
            }
            if (be.interfaceMode == INPUT && be.pairedOutput(level, controller) == null) {
                return "Channel " + be.processingChannel + " needs exactly one loaded, powered Output interface";
            }
        }
        return "";
    }

    /**
     * Collects the first output of every valid pattern on each non-OUTPUT interface of the
     * controller, without checking power or pairing. The same item can appear once per pattern
     * that yields it, and each entry is a copy.
     */
    public static List<ItemStack> availableCraftableOutputs(ServerLevel level, HabitatControllerBlockEntity controller) {
        List<ItemStack> outputs = new ArrayList<>();
        Set<BlockPos> active = ACTIVE.get(level);
        if (active == null) return outputs;
        for (BlockPos pos : active) {
            if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos)
                    instanceof WorkshopMachineInterfaceBlockEntity be)) continue;
            if (be.controller() != controller || be.interfaceMode == OUTPUT) continue;
            for (Pattern pattern : be.patterns) {
                if (valid(pattern) && !pattern.output().isEmpty()) outputs.add(pattern.output());
            }
        }
        return outputs;
    }

    public static boolean hasMatchingInterface(ServerLevel level, HabitatControllerBlockEntity controller, ItemStack output) {
        return findMatchingInterface(level, controller, output) != null;
    }

    /**
     * The stack's own count is the requested amount, so an empty stack or more than 64 is refused
     * by request.
     */
    public static boolean requestFromWorkshop(ServerLevel level, HabitatControllerBlockEntity controller, ItemStack output) {
        WorkshopMachineInterfaceBlockEntity be = findMatchingInterface(level, controller, output);
        return be != null && be.request(output, output.getCount());
    }

    private boolean accepts(ItemStack output) {
        return patternForOutput(output) != null;
    }

    /**
     * Checks run in order: count within 1..64, valid workshop, power, not OUTPUT mode, a partner
     * for INPUT mode, and no pending request. On success the matching pattern is selected and the
     * batch counters are reset, so the next tick starts a fresh batch.
     */
    public boolean request(ItemStack output, int count) {
        if (count <= 0 || count > 64 || !isValidWorkshop() || !hasTransferPower() || interfaceMode == OUTPUT) return false;
        if (interfaceMode == INPUT && (!(level instanceof ServerLevel serverLevel)
                || pairedOutput(serverLevel, controller()) == null)) return false;
        if (requested > 0) return false;
        for (int i = 0; i < patternCount(); i++) {
            Pattern p = patterns.get(i);
            if (valid(p) && ItemStack.isSameItemSameComponents(p.output(), output)) {
                selectedPattern = i;
                // Batches repeat until this reaches 0. For 10 requested with a first output of 4,
                // the counts go 10, 6, 2, 0 over three batches, producing 12 items.
                requested = count;
                waiting = false;
                remainingInputs = new int[0];
                remainingOutputs = new int[0];
                setChanged();
                return true;
            }
        }
        return false;
    }

    /**
     * Scans ACTIVE for interfaces with the same channel and controller. Any other INPUT interface
     * there makes pairing fail, and DIRECT ones are ignored. Exactly one OUTPUT interface must
     * exist, be powered, face a different machine than this one, and have a loaded block entity; a
     * second OUTPUT interface also returns null.
     */
    private WorkshopMachineInterfaceBlockEntity pairedOutput(ServerLevel level, HabitatControllerBlockEntity controller) {
        if (controller == null || interfaceMode != INPUT) return null;
        Set<BlockPos> active = ACTIVE.get(level);
        if (active == null) return null;
        WorkshopMachineInterfaceBlockEntity match = null;
        for (BlockPos pos : active) {
            if (pos.equals(worldPosition) || !level.hasChunkAt(pos)
                    || !(level.getBlockEntity(pos) instanceof WorkshopMachineInterfaceBlockEntity other)) continue;
            if (other.processingChannel != processingChannel || other.controller() != controller) continue;
            if (other.interfaceMode == INPUT) return null;
            if (other.interfaceMode != OUTPUT) continue;
            if (match != null || !other.hasTransferPower() || other.machinePos().equals(machinePos())
                    || !level.hasChunkAt(other.machinePos()) || level.getBlockEntity(other.machinePos()) == null) return null;
            match = other;
        }
        return match;
    }

    /**
     * Before an INPUT batch starts, no slot of the output machine, reached from any side, may
     * already hold an item listed among the selected pattern's outputs. Otherwise earlier
     * leftovers could be counted as this batch's products.
     */
    private boolean outputContainerClear(ServerLevel level, WorkshopMachineInterfaceBlockEntity output) {
        BlockPos target = output.machinePos();
        for (Direction side : Direction.values()) {
            IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, target, side);
            if (handler == null) continue;
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack existing = handler.getStackInSlot(slot);
                for (ItemStack product : selected().outputs()) {
                    if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, product)) return false;
                }
            }
        }
        return true;
    }

    /**
     * Nothing is extracted here; it only checks that logistics storage holds enough of every input
     * before the counters are armed. Failure leaves the counters empty, so tick retries on its
     * next run.
     */
    private boolean startBatch(ServerLevel level, HabitatControllerBlockEntity controller) {
        Pattern pattern = selected();
        if (!valid(pattern)) return false;
        if (interfaceMode == INPUT) {
            WorkshopMachineInterfaceBlockEntity output = pairedOutput(level, controller);
            if (output == null || !outputContainerClear(level, output)) return false;
        }
        // Keys are compared with isSameItemSameComponents instead of map equality, so repeated
        // inputs merge under the first key; for example, inputs [iron x2, stick x1, iron x3] total
        // iron 5 and stick 1.
        Map<ItemStack, Integer> total = new LinkedHashMap<>();
        for (ItemStack input : pattern.inputs()) {
            ItemStack key = input.copyWithCount(1);
            ItemStack matchKey = null;
            for (ItemStack existing : total.keySet()) {
                if (ItemStack.isSameItemSameComponents(existing, key)) {
                    matchKey = existing;
                    break;
                }
            }
            total.merge(matchKey == null ? key : matchKey, input.getCount(), Integer::sum);
        }
        // Decided once, so every ingredient is counted through the same confirmed-craft or general
        // path.
        boolean useReserved = useReservedInput(level, controller);
        for (var entry : total.entrySet()) {
            int available = useReserved
                    ? HabitatLogisticsNetwork.countForConfirmedCraft(level, controller, entry.getKey())
                    : HabitatLogisticsNetwork.countAvailableMatching(level, controller, entry.getKey());
            if (available < entry.getValue()) return false;
        }
        remainingInputs = pattern.inputs().stream().mapToInt(ItemStack::getCount).toArray();
        remainingOutputs = pattern.outputs().stream().mapToInt(ItemStack::getCount).toArray();
        waiting = false;
        setChanged();
        return true;
    }

    /**
     * Releases the ticket's held batch at its core when it is reachable, then subtracts the first
     * output's count from requested, never going below 0. The ticket is cleared only when the
     * request is done, so later batches keep it.
     */
    private void completeBatch() {
        if (directJobCore != null && directJobTicket != null && level instanceof ServerLevel server
                && server.hasChunkAt(directJobCore)
                && server.getBlockEntity(directJobCore) instanceof HabitatLogisticsCoreBlockEntity core) {
            core.releaseMachineBatch(directJobTicket);
        }
        int count = selected().output().getCount();
        requested = Math.max(0, requested - count);
        remainingInputs = new int[0];
        remainingOutputs = new int[0];
        waiting = false;
        if (requested == 0) {
            directJobCore = null;
            directJobTicket = null;
        }
        setChanged();
    }

    public static void tick(Level level, BlockPos pos, BlockState state, WorkshopMachineInterfaceBlockEntity be) {
        // Runs on the server only when (gameTime + packed position) is divisible by 10. That is
        // once per ten ticks, with the phase spread across positions so interfaces do not all act
        // on the same tick.
        if (!(level instanceof ServerLevel serverLevel) || (serverLevel.getGameTime() + pos.asLong()) % 10L != 0L) return;
        // Registration comes before the controller check, so interfaces that are offline or idle
        // still appear in ACTIVE for the dashboard and the lookups.
        syncVisualState(level, pos, state, be.requested > 0);
        ACTIVE.computeIfAbsent(serverLevel, ignored -> new HashSet<>()).add(pos.immutable());
        HabitatControllerBlockEntity controller = be.controller();
        if (controller == null || be.requested <= 0 || be.interfaceMode == OUTPUT
                || !be.directCoreOnline(serverLevel, controller)) return;
        // A cancellation is honoured only before every input is fed; once waiting is set, the
        // batch goes on to collection.
        if (be.directJobCancelled(serverLevel, controller) && !be.waiting) {
            be.discardCancelledInputRequest();
            return;
        }
        if (!be.hasTransferPower()) return;
        WorkshopMachineInterfaceBlockEntity paired = be.interfaceMode == INPUT ? be.pairedOutput(serverLevel, controller) : null;
        if (be.interfaceMode == INPUT && paired == null) return;
        BlockPos target = be.machinePos();
        if (!serverLevel.hasChunkAt(target) || serverLevel.getBlockEntity(target) == null) return;

        IEnergyStorage energy = serverLevel.getCapability(Capabilities.EnergyStorage.BLOCK, target, be.front().getOpposite());
        // DIRECT mode offers up to 400 FE per run. It simulates acceptance, extracts exactly the
        // accepted amount from the controller, and passes on only what was extracted.
        if (be.interfaceMode == DIRECT && energy != null && energy.canReceive()) {
            int offered = Math.min(400, controller.getWorkshopEnergyAvailable());
            int accepted = energy.receiveEnergy(offered, true);
            if (accepted > 0) energy.receiveEnergy(controller.extractWorkshopEnergy(accepted, false), false);
        }

        IFluidHandler fluidExternal = serverLevel.getCapability(Capabilities.FluidHandler.BLOCK, target, be.front().getOpposite());
        // Offers up to 1000 of the selected fluid per run, limited by what habitat storage holds.
        // The real fill happens only when the draw returns the full simulated amount.
        if (be.interfaceMode == DIRECT && fluidExternal != null && be.fluidMode != 0 && !be.selectedFluid.isEmpty()) {
            FluidStack offered = be.selectedFluid.copyWithAmount(Math.min(1000, HabitatStoredFluids.available(serverLevel, controller, be.selectedFluid)));
            if (!offered.isEmpty()) {
                int accepted = fluidExternal.fill(offered, IFluidHandler.FluidAction.SIMULATE);
                if (accepted > 0) {
                    FluidStack cost = offered.copyWithAmount(Math.min(accepted, offered.getAmount()));
                    if (HabitatStoredFluids.draw(serverLevel, controller, cost, false) == cost.getAmount()) {
                        fluidExternal.fill(cost, IFluidHandler.FluidAction.EXECUTE);
                    }
                }
            }
        }

        List<IItemHandler> handlers = new ArrayList<>();
        // Gathers the machine's item handlers from all six sides, dropping any duplicates that
        // equals() reports, so a handler shared by several faces is used once.
        for (Direction side : Direction.values()) {
            IItemHandler handler = serverLevel.getCapability(Capabilities.ItemHandler.BLOCK, target, side);
            if (handler != null && !handlers.contains(handler)) handlers.add(handler);
        }
        if (handlers.isEmpty()) return;

        // While a request runs, in any mode, an empty fuel slot (slot 1) of a furnace-type machine
        // gets one coal, or one charcoal when no coal is found.
        if (serverLevel.getBlockEntity(target) instanceof AbstractFurnaceBlockEntity furnace && furnace.getItem(1).isEmpty()) {
            ItemStack fuel = HabitatLogisticsNetwork.extractMatchingTotal(serverLevel, controller, new ItemStack(Items.COAL), 1, false);
            if (fuel.isEmpty()) fuel = HabitatLogisticsNetwork.extractMatchingTotal(serverLevel, controller, new ItemStack(Items.CHARCOAL), 1, false);
            if (!fuel.isEmpty()) furnace.setItem(1, fuel);
        }

        // Starts a batch only when both counters are empty; if the inputs are not all on hand, the
        // run ends here.
        if (be.remainingInputs.length == 0 && be.remainingOutputs.length == 0 && !be.startBatch(serverLevel, controller)) return;

        // Advances at most one input entry per run: the first one with a remaining count. A failed
        // feed returns without charging the operation.
        if (!be.waiting) {
            for (int i = 0; i < be.remainingInputs.length; i++) {
                if (be.remainingInputs[i] <= 0) continue;
                if (!be.feedIngredient(serverLevel, controller, handlers, i)) return;
                break;
            }
            // Once every input count is 0, collection starts on the next run, since this run
            // always returns here.
            if (Arrays.stream(be.remainingInputs).allMatch(value -> value == 0)) {
                be.waiting = true;
                be.setChanged();
            }
            be.chargeActiveOperation();
            return;
        }

        // In INPUT mode, outputs are collected from the partner's machine, and target is switched
        // so items that cannot be returned drop there.
        if (paired != null) {
            target = paired.machinePos();
            handlers.clear();
            for (Direction side : Direction.values()) {
                IItemHandler handler = serverLevel.getCapability(Capabilities.ItemHandler.BLOCK, target, side);
                if (handler != null && !handlers.contains(handler)) handlers.add(handler);
            }
            if (handlers.isEmpty()) return;
        }
        // For each output entry still owed, handlers are tried in turn until one yields items;
        // each successful call drains a single slot.
        for (int i = 0; i < be.remainingOutputs.length; i++) {
            if (be.remainingOutputs[i] <= 0) continue;
            for (IItemHandler handler : handlers) {
                if (be.collectOutput(serverLevel, controller, target, handler, i)) break;
            }
        }
        if (Arrays.stream(be.remainingOutputs).allMatch(value -> value == 0)) be.completeBatch();
        be.chargeActiveOperation();
        if (paired != null) paired.chargeActiveOperation();
    }

    /**
     * First merges the stack into non-empty matching slots of the controller's cores, then into
     * empty active slots. Whatever still does not fit is dropped in the world at the interface's
     * position.
     */
    private void restoreIngredient(ServerLevel level, HabitatControllerBlockEntity controller, ItemStack stack) {
        if (stack.isEmpty()) return;
        ItemStack remaining = stack.copy();
        List<HabitatLogisticsCoreBlockEntity> cores = HabitatLogisticsNetwork.getCores(level, controller);
        for (HabitatLogisticsCoreBlockEntity c : cores) {
            for (int s = 0; s < c.getActiveSlotCount() && !remaining.isEmpty(); s++) {
                ItemStack e = c.getStorage().getStackInSlot(s);
                if (!e.isEmpty() && ItemStack.isSameItemSameComponents(e, remaining)) {
                    remaining = c.getStorage().insertItem(s, remaining, false);
                }
            }
        }
        for (HabitatLogisticsCoreBlockEntity c : cores) {
            for (int s = 0; s < c.getActiveSlotCount() && !remaining.isEmpty(); s++) {
                if (c.getStorage().getStackInSlot(s).isEmpty()) {
                    remaining = c.getStorage().insertItem(s, remaining, false);
                }
            }
        }
        if (!remaining.isEmpty()) Block.popResource(level, worldPosition, remaining);
    }

    /**
     * Inserts into the first slot of any handler that accepts part of the stack, then returns, so
     * one call fills at most one slot. For example, with 20 still needed and a slot holding 58 of
     * 64, the simulation rejects 14, so 6 are extracted and inserted and 14 remain.
     */
    private boolean feedIngredient(ServerLevel level, HabitatControllerBlockEntity controller, List<IItemHandler> handlers, int index) {
        ItemStack sample = selected().inputs().get(index);
        int amount;
        amount = remainingInputs[index];
        for (IItemHandler handler : handlers) {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                int take = Math.min(amount, sample.getMaxStackSize());
                ItemStack simulatedInput = sample.copyWithCount(take);
                ItemStack simulatedRejected = handler.insertItem(slot, simulatedInput, true);
                // Skips slots whose simulated remainder is a different item or larger than what
                // was offered, since the accepted count cannot be derived from such a result.
                if (!simulatedRejected.isEmpty()
                        && (!ItemStack.isSameItemSameComponents(simulatedRejected, sample)
                        || simulatedRejected.getCount() > take)) continue;
                int fit = take - (simulatedRejected.isEmpty() ? 0 : simulatedRejected.getCount());
                if (fit <= 0) continue;
                ItemStack taken = useReservedInput(level, controller)
                        ? HabitatLogisticsNetwork.extractForConfirmedCraft(
                        level,
                        controller,
                        sample,
                        fit,
                        false
                )
                        : HabitatLogisticsNetwork.extractMatchingTotal(
                        level,
                        controller,
                        sample,
                        fit,
                        false
                );
                // A short extraction aborts the feed, and whatever was taken goes back to
                // logistics storage.
                if (taken.getCount() != fit) {
                    restoreIngredient(level, controller, taken);
                    return false;
                }
                ItemStack leftover = handler.insertItem(slot, taken, false);
                // Same guard for the real insertion: an unexpected remainder is sent back and the
                // feed counts as failed.
                if (!leftover.isEmpty() && (!ItemStack.isSameItemSameComponents(leftover, taken)
                        || leftover.getCount() > taken.getCount())) {
                    restoreIngredient(level, controller, leftover);
                    return false;
                }
                int accepted = taken.getCount() - (leftover.isEmpty() ? 0 : leftover.getCount());
                // Any partial remainder returns to storage; restoreIngredient ignores an empty
                // stack.
                restoreIngredient(level, controller, leftover);
                if (accepted <= 0) return false;
                remainingInputs[index] -= accepted;
                setChanged();
                return true;
            }
        }
        return false;
    }

    /**
     * Takes from the first slot holding the sample item. It simulates extracting up to the amount
     * still owed and requires logistics storage to accept all of it before extracting for real.
     * Returns true only when something was inserted.
     */
    private boolean collectOutput(ServerLevel level, HabitatControllerBlockEntity controller, BlockPos target, IItemHandler handler, int index) {
        ItemStack sample = selected().outputs().get(index);
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            if (stack.isEmpty() || !ItemStack.isSameItemSameComponents(stack, sample)) continue;
            int taken = Math.min(remainingOutputs[index], stack.getCount());
            ItemStack extracted = handler.extractItem(slot, taken, true);
            if (extracted.isEmpty() || !ItemStack.isSameItemSameComponents(extracted, sample)
                    || !HabitatLogisticsNetwork.insertAny(level, controller, extracted, true).isEmpty()) continue;
            ItemStack removed = handler.extractItem(slot, extracted.getCount(), false);
            if (removed.isEmpty()) continue;
            // When the real extraction differs from the simulation, the stack is put back, and
            // anything the slot refuses drops at the machine position.
            if (!ItemStack.isSameItemSameComponents(removed, sample) || removed.getCount() > extracted.getCount()) {
                ItemStack returned = handler.insertItem(slot, removed, false);
                if (!returned.isEmpty()) Block.popResource(level, target, returned);
                return false;
            }
            ItemStack leftover = HabitatLogisticsNetwork.insertAny(level, controller, removed, false);
            if (!leftover.isEmpty()) {
                ItemStack returned = handler.insertItem(slot, leftover, false);
                if (!returned.isEmpty()) Block.popResource(level, target, returned);
            }
            // For example, owing 4 with a slot holding 10 extracts 4; if storage takes all 4, the
            // remaining count drops to 0.
            int inserted = removed.getCount() - (leftover.isEmpty() ? 0 : leftover.getCount());

            // Only the first output entry is reported to a direct-job core; secondary outputs are
            // collected but never reported.
            if (inserted > 0 && index == 0) {
                reportDirectDelivery(
                        level,
                        controller,
                        removed.copyWithCount(inserted)
                );
            }

            remainingOutputs[index] = Math.max(0, remainingOutputs[index] - inserted);
            setChanged();
            return inserted > 0;
        }
        return false;
    }

    /**
     * Writes each pattern both as full lists and as single first-entry "In"/"Out" keys, plus
     * top-level "Input"/"Output" for the selected pattern. loadAdditional falls back to those
     * single keys when the list keys are absent.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        syncSelected();
        if (!input().isEmpty()) tag.put("Input", input().save(registries));
        if (!output().isEmpty()) tag.put("Output", output().save(registries));
        ListTag list = new ListTag();
        for (Pattern p : patterns) {
            CompoundTag entry = new CompoundTag();
            entry.put("Inputs", saveStacks(p.inputs(), registries));
            entry.put("Outputs", saveStacks(p.outputs(), registries));
            if (!p.input().isEmpty()) entry.put("In", p.input().save(registries));
            if (!p.output().isEmpty()) entry.put("Out", p.output().save(registries));
            list.add(entry);
        }
        tag.put("Patterns", list);
        tag.putInt("SelectedPattern", selectedPattern);
        tag.putInt("Requested", requested);
        tag.putBoolean("Waiting", waiting);
        tag.putIntArray("BatchInputs", remainingInputs);
        tag.putIntArray("BatchOutputs", remainingOutputs);
        tag.putInt("FluidMode", fluidMode);
        if (!selectedFluid.isEmpty()) tag.put("SelectedFluid", selectedFluid.save(registries));
        tag.putInt("InterfaceMode", interfaceMode);
        tag.putInt("ProcessingChannel", processingChannel);
        // A ticket is written only when both core and ticket are set, matching the both-or-neither
        // check on load.
        if (directJobCore != null && directJobTicket != null) {
            tag.putLong("DirectJobCore", directJobCore.asLong());
            tag.putUUID("DirectJobTicket", directJobTicket);
        }
    }

    private static ListTag saveStacks(List<ItemStack> stacks, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (ItemStack stack : stacks) list.add(stack.save(registries));
        return list;
    }

    /**
     * Reads at most limit entries and skips any that parse to an empty stack, so unknown items
     * shrink the list instead of leaving gaps.
     */
    private static List<ItemStack> loadStacks(CompoundTag root, String key, int limit, HolderLookup.Provider registries) {
        List<ItemStack> stacks = new ArrayList<>();
        ListTag list = root.getList(key, Tag.TAG_COMPOUND);
        for (int i = 0; i < Math.min(limit, list.size()); i++) {
            ItemStack stack = ItemStack.parseOptional(registries, list.getCompound(i));
            if (!stack.isEmpty()) stacks.add(stack);
        }
        return stacks;
    }

    /**
     * Rebuilds state with every value clamped: at most twelve patterns, requested within 0..64,
     * mode within DIRECT..OUTPUT, channel within 1..16, and fluid mode within 0..3. Missing keys
     * default to water mode and channel 1.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        patterns.clear();
        if (tag.contains("Patterns")) {
            ListTag list = tag.getList("Patterns", Tag.TAG_COMPOUND);
            for (int i = 0; i < Math.min(MAX_PATTERNS, list.size()); i++) {
                CompoundTag p = list.getCompound(i);
                patterns.add(new Pattern(
                        p.contains("Inputs") ? loadStacks(p, "Inputs", MAX_INPUTS, registries)
                                : List.of(ItemStack.parseOptional(registries, p.getCompound("In"))),
                        p.contains("Outputs") ? loadStacks(p, "Outputs", MAX_OUTPUTS, registries)
                                : List.of(ItemStack.parseOptional(registries, p.getCompound("Out")))));
            }
        }
        // Without any stored patterns, a single pattern is built from the top-level keys; when
        // those are absent as well it parses empty and becomes the blank pattern.
        if (patterns.isEmpty()) patterns.add(new Pattern(ItemStack.parseOptional(registries, tag.getCompound("Input")), ItemStack.parseOptional(registries, tag.getCompound("Output"))));
        // The stored index may exceed the loaded list, so syncSelected clamps it.
        selectedPattern = tag.getInt("SelectedPattern");
        syncSelected();
        requested = Math.max(0, Math.min(64, tag.getInt("Requested")));
        waiting = tag.getBoolean("Waiting");
        remainingInputs = tag.getIntArray("BatchInputs");
        remainingOutputs = tag.getIntArray("BatchOutputs");
        // A request survives loading only when both batch arrays are empty or have the selected
        // pattern's lengths. Otherwise the request and the batch state are cleared together, so
        // the arrays are never indexed past the pattern's lists.
        if (requested > 0 && (remainingInputs.length != 0 || remainingOutputs.length != 0)
                && (remainingInputs.length != inputs().size()
                || remainingOutputs.length != outputs().size())) {
            requested = 0;
            waiting = false;
            remainingInputs = new int[0];
            remainingOutputs = new int[0];
        }
        fluidMode = tag.contains("FluidMode") ? Math.max(0, Math.min(3, tag.getInt("FluidMode")))
                : 1;
        // Without a stored fluid, the fluid is derived from the mode: empty for 0, lava for 2,
        // water otherwise, including 3.
        selectedFluid = tag.contains("SelectedFluid") ? FluidStack.parseOptional(registries, tag.getCompound("SelectedFluid"))
                : fluidMode == 0 ? FluidStack.EMPTY : new FluidStack(fluidMode == 2 ? Fluids.LAVA : Fluids.WATER, 1);
        interfaceMode = Math.max(DIRECT, Math.min(OUTPUT, tag.getInt("InterfaceMode")));
        processingChannel = tag.contains("ProcessingChannel")
                ? Math.max(1, Math.min(16, tag.getInt("ProcessingChannel"))) : 1;
        // A ticket is restored only when a request survived loading and both keys exist; otherwise
        // both fields stay null.
        directJobCore = requested > 0
                && tag.hasUUID("DirectJobTicket")
                && tag.contains("DirectJobCore")
                ? BlockPos.of(tag.getLong("DirectJobCore"))
                : null;
        directJobTicket = directJobCore == null ? null : tag.getUUID("DirectJobTicket");
    }

    /**
     * Writes the block only when its LIT value differs from the wanted one, so idle ticks cause no
     * block updates; UPDATE_ALL notifies neighbours and clients.
     */
    private static void syncVisualState(Level level, BlockPos pos, BlockState state, boolean lit) {
        if (!(state.getBlock() instanceof WorkshopMachineInterfaceBlock) || state.getValue(WorkshopMachineInterfaceBlock.LIT) == lit) return;
        level.setBlock(pos, state.setValue(WorkshopMachineInterfaceBlock.LIT, lit), Block.UPDATE_ALL);
    }
}

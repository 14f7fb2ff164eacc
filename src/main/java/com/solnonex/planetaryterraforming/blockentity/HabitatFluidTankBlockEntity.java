/*
 * Keeps one assigned fluid in a block, capped at 32,000 mB for lava and 64,000 mB for any other
 * fluid, and pools every such tank tied to a habitat controller into one store. Static per-level
 * maps record when each loaded tank was last seen and cache, per controller, the positions of the
 * tanks linked to it. The static pool methods fill, drain, count and move fluid across that cached
 * list, holding back the controller's water and lava reserves unless asked not to. Every 20 ticks
 * a tank refreshes its registration, pushes surplus water to the controller and empties canisters
 * and buckets from the logistics network into itself. Assignment and contents are saved to NBT and
 * sent to clients.
 */
package com.solnonex.planetaryterraforming.blockentity;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.block.HabitatFluidTankBlock;
import com.solnonex.planetaryterraforming.habitat.HabitatLifeSupportRuntime;
import com.solnonex.planetaryterraforming.habitat.HabitatLogisticsNetwork;
import com.solnonex.planetaryterraforming.machine.WaterCanisterHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/**
 * Capacity follows the assignment rather than the FluidTank's constructor value, and an unassigned
 * tank accepts nothing until assignFluid or setAssignment picks a fluid.
 */
public class HabitatFluidTankBlockEntity extends BlockEntity {
    /**
     * Amounts here and throughout are in mB. OTHER fluids also get this capacity, because
     * assignedCapacity singles out only lava.
     */
    public static final int WATER_CAPACITY = 64_000;
    public static final int LAVA_CAPACITY = 32_000;

    /**
     * The ids are what saveAdditional writes under "FluidAssignment". fromId maps any unknown id
     * to UNASSIGNED, so a stored 7 loads as UNASSIGNED.
     */
    public enum FluidAssignment {
        UNASSIGNED(0), WATER(1), LAVA(2), OTHER(3);
        public final int id;
        FluidAssignment(int id) { this.id = id; }
        public static FluidAssignment fromId(int id) {
            return id == 1 ? WATER : id == 2 ? LAVA : id == 3 ? OTHER : UNASSIGNED;
        }
    }

    private FluidAssignment assignment = FluidAssignment.UNASSIGNED;
    /**
     * A 1 mB template of the accepted fluid, or EMPTY when unassigned. Fluid and components are
     * compared with it, and its amount is never used as a quantity.
     */
    private FluidStack assignedFluid = FluidStack.EMPTY;
    /**
     * The sentinels -1 and MIN_VALUE make the first unforced sync check send an update, since a
     * computed level is always between 0 and 8.
     */
    private int lastSyncedVisualLevel = -1;
    private int lastSyncedVisualFluid = Integer.MIN_VALUE;

    public FluidAssignment getAssignment() { return assignment; }
    /**
     * Returns a copy so callers cannot change the template the tank filters by.
     */
    public FluidStack getAssignedFluid() { return assignedFluid.copy(); }
    public String assignedFluidName() { return assignedFluid.isEmpty() ? "Unassigned" : assignedFluid.getHoverName().getString(); }

    /**
     * Works only on the server. The sample is cut to 1 mB and classed as WATER, LAVA or OTHER. If
     * the tank already holds a different fluid, or the same fluid with other components, it
     * returns false and nothing changes. For example, a lava sample is refused while 500 mB of
     * water remains. On success the tank is marked dirty, the block's display is updated and a
     * client update is always sent.
     */
    public boolean assignFluid(FluidStack sample) {
        if (level == null || level.isClientSide || sample == null || sample.isEmpty() || sample.getFluid() == Fluids.EMPTY) return false;
        FluidStack selected = sample.copyWithAmount(1);
        FluidStack contained = tank.getFluid();
        if (!contained.isEmpty() && !FluidStack.isSameFluidSameComponents(contained, selected)) return false;
        assignment = selected.is(Fluids.WATER) ? FluidAssignment.WATER : selected.is(Fluids.LAVA) ? FluidAssignment.LAVA : FluidAssignment.OTHER;
        assignedFluid = selected;
        setChanged();
        syncDisplay();
        syncClientVisualIfNeeded(true);
        return true;
    }

    /**
     * OTHER is refused because it names no concrete fluid. WATER and LAVA go through assignFluid
     * with a 1 mB stack, so they obey the same rule about existing contents.
     */
    public boolean setAssignment(FluidAssignment requested) {
        if (requested == null || requested == FluidAssignment.OTHER || level == null || level.isClientSide) return false;
        if (requested == FluidAssignment.UNASSIGNED) {
            // Clearing is allowed only on an empty tank. Otherwise the stored fluid would no
            // longer match the assignment.
            if (!tank.getFluid().isEmpty()) return false;
            assignment = requested;
            assignedFluid = FluidStack.EMPTY;
            setChanged();
            syncDisplay();
            syncClientVisualIfNeeded(true);
            return true;
        }
        return assignFluid(new FluidStack(requested == FluidAssignment.WATER ? Fluids.WATER : Fluids.LAVA, 1));
    }

    /**
     * Both FluidTank's validator and the fill override use this, so nothing is accepted while
     * assignedFluid is EMPTY.
     */
    private boolean accepts(FluidStack fluid) { return !fluid.isEmpty() && !assignedFluid.isEmpty() && FluidStack.isSameFluidSameComponents(assignedFluid, fluid); }
    /**
     * 0 when unassigned, 32,000 for lava, and 64,000 for water and OTHER alike.
     */
    private int assignedCapacity() { return assignedFluid.isEmpty() ? 0 : assignment == FluidAssignment.LAVA ? LAVA_CAPACITY : WATER_CAPACITY; }

    /**
     * Maps each server level to packed tank position and the game tick it was last seen. The
     * WeakHashMap key lets an unloaded level's entry be dropped.
     */
    private static final Map<ServerLevel, Map<Long, Long>> ACTIVE_TANKS = new WeakHashMap<>();
    /**
     * rebuildConnectedTankCache drops an entry after more than 60 ticks without a refresh. tick
     * refreshes every 20 ticks, so a ticking tank stays listed.
     */
    private static final long TANK_TIMEOUT_TICKS = 60L;

    /**
     * Holds the controller instance the list was built for, the packed positions of its tanks, and
     * the tick it was built. The instance is compared by identity.
     */
    private static final class ConnectedTankCacheEntry {
        private final HabitatControllerBlockEntity controller;
        private final List<Long> tankPositions;
        private final long builtAtTick;

        private ConnectedTankCacheEntry(HabitatControllerBlockEntity controller, List<Long> tankPositions, long builtAtTick) {
            this.controller = controller;
            this.tankPositions = tankPositions;
            this.builtAtTick = builtAtTick;
        }
    }

    private static final Map<ServerLevel, Map<Long, ConnectedTankCacheEntry>> CONNECTED_TANK_CACHE = new WeakHashMap<>();
    /**
     * A cached list is rebuilt once it is 100 ticks old, even without an explicit invalidation.
     */
    private static final long CONNECTED_TANK_CACHE_SAFETY_REFRESH_TICKS = 100L;

    /**
     * put returns null only for a position not yet in the map. A routine refresh of a known tank
     * therefore only updates its tick and keeps the cache, while a new tank clears the whole
     * level's cache.
     */
    private static void registerActiveTank(ServerLevel level, BlockPos pos) {
        Map<Long, Long> lastSeen = ACTIVE_TANKS.computeIfAbsent(level, ignored -> new HashMap<>());
        if (lastSeen.put(pos.asLong(), level.getGameTime()) == null) {
            invalidateConnectedTankCache(level);
        }
    }

    /**
     * The cache is cleared only if the position was really registered. The level's map is dropped
     * once it has no tanks left.
     */
    private static void unregisterActiveTank(ServerLevel level, BlockPos pos) {
        Map<Long, Long> lastSeen = ACTIVE_TANKS.get(level);
        if (lastSeen != null && lastSeen.remove(pos.asLong()) != null) {
            if (lastSeen.isEmpty()) ACTIVE_TANKS.remove(level);
            invalidateConnectedTankCache(level);
        }
    }

    /**
     * Drops the cached lists of every controller in the level. Client levels have no cache, so
     * they are ignored.
     */
    public static void invalidateConnectedTankCache(Level level) {
        if (level instanceof ServerLevel serverLevel) CONNECTED_TANK_CACHE.remove(serverLevel);
    }

    /**
     * The tank's own position wins. Failing that, the six neighbours are checked, and the first
     * controller found is used if all others agree. If two different controllers touch the tank,
     * the result is null: east in A and west in B gives null, while east and west both in A gives
     * A.
     */
    public static HabitatControllerBlockEntity findConnectedController(ServerLevel level, BlockPos tankPos) {
        HabitatControllerBlockEntity direct = HabitatLifeSupportRuntime.findControllerForWorkshopPosition(level, tankPos);
        if (direct != null) return direct;
        HabitatControllerBlockEntity found = null;
        for (Direction direction : Direction.values()) {
            HabitatControllerBlockEntity adjacent = HabitatLifeSupportRuntime.findControllerForWorkshopPosition(level, tankPos.relative(direction));
            if (adjacent == null) continue;
            if (found != null && found != adjacent) return null;
            found = adjacent;
        }
        return found;
    }

    /**
     * The fluid totals count only plain water and lava contents. The capacities count tanks by
     * assignment, and the tank count includes unassigned tanks.
     */
    public record Totals(int water, int waterCapacity, int lava, int lavaCapacity, int tanks) {}
    public record FluidSummary(FluidStack fluid, int amount, int capacity) {
        public FluidSummary {
            // Normalises the fluid to a 1 mB template, turning null into EMPTY, so the stack only
            // identifies the fluid and amount carries the quantity.
            fluid = fluid == null ? FluidStack.EMPTY : fluid.copyWithAmount(1);
        }
    }

    /**
     * Returns live block entities in the order the list was built, which follows ACTIVE_TANKS'
     * hash order rather than position. Unloaded positions are skipped but kept in the cache.
     * Positions whose block entity is no longer a tank are removed from both the cache and
     * ACTIVE_TANKS. A null controller yields an empty list, which lets the pool methods return 0.
     */
    private static List<HabitatFluidTankBlockEntity> connectedTanks(ServerLevel level, HabitatControllerBlockEntity controller) {
        List<HabitatFluidTankBlockEntity> result = new ArrayList<>();
        if (controller == null) return result;
        long now = level.getGameTime();
        long controllerKey = controller.getBlockPos().asLong();
        Map<Long, ConnectedTankCacheEntry> cache = CONNECTED_TANK_CACHE.computeIfAbsent(level, ignored -> new HashMap<>());
        ConnectedTankCacheEntry cached = cache.get(controllerKey);

        // Connectivity does not change every tick, so the cached tank list is
        // rebuilt only periodically or when the controller changes.
        if (cached == null || cached.controller != controller || now - cached.builtAtTick >= CONNECTED_TANK_CACHE_SAFETY_REFRESH_TICKS) {
            // An identity mismatch also covers a new controller block entity placed at the same
            // position.
            cached = rebuildConnectedTankCache(level, controller, now);
            cache.put(controllerKey, cached);
        }

        Map<Long, Long> activeTanks = ACTIVE_TANKS.get(level);
        for (Iterator<Long> iterator = cached.tankPositions.iterator(); iterator.hasNext();) {
            long packed = iterator.next();
            BlockPos pos = BlockPos.of(packed);
            if (!level.isLoaded(pos)) continue;
            if (level.getBlockEntity(pos) instanceof HabitatFluidTankBlockEntity tank) {
                result.add(tank);
            } else {
                iterator.remove();
                if (activeTanks != null) activeTanks.remove(packed);
            }
        }
        return result;
    }

    /**
     * Scans every active tank in the level and prunes stale or non-tank entries as it goes, so the
     * cost grows with the level's tank count. For example, at tick 500 an entry last seen at 430
     * is 70 ticks old, which exceeds 60, so it is removed. Unloaded positions are kept but not
     * listed. A tank is listed only when findConnectedController resolves to this exact
     * controller.
     */
    private static ConnectedTankCacheEntry rebuildConnectedTankCache(ServerLevel level, HabitatControllerBlockEntity controller, long now) {
        List<Long> tanks = new ArrayList<>();
        Map<Long, Long> positions = ACTIVE_TANKS.get(level);
        if (positions == null || positions.isEmpty()) return new ConnectedTankCacheEntry(controller, tanks, now);
        for (Iterator<Map.Entry<Long, Long>> iterator = positions.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<Long, Long> entry = iterator.next();
            if (now - entry.getValue() > TANK_TIMEOUT_TICKS) { iterator.remove(); continue; }
            BlockPos pos = BlockPos.of(entry.getKey());
            if (!level.isLoaded(pos)) continue;
            if (!(level.getBlockEntity(pos) instanceof HabitatFluidTankBlockEntity)) { iterator.remove(); continue; }
            if (findConnectedController(level, pos) == controller) tanks.add(entry.getKey());
        }
        return new ConnectedTankCacheEntry(controller, tanks, now);
    }

    /**
     * Groups tanks by assigned fluid and components and skips unassigned tanks. Capacity counts
     * even when contents do not match, but only matching contents add to the amount. Two water
     * tanks holding 10,000 and 5,000 give a single summary of 15,000 out of 128,000. The results
     * are sorted water first, then lava, then by fluid registry id, and returned as an
     * unmodifiable list.
     */
    public static List<FluidSummary> getFluidSummaries(ServerLevel level, HabitatControllerBlockEntity controller) {
        List<FluidSummary> result = new ArrayList<>();
        for (HabitatFluidTankBlockEntity tank : connectedTanks(level, controller)) {
            FluidStack assigned = tank.assignedFluid;
            if (assigned.isEmpty()) continue;
            int amount = 0;
            FluidStack contents = tank.tank.getFluid();
            if (!contents.isEmpty() && FluidStack.isSameFluidSameComponents(contents, assigned)) amount = contents.getAmount();
            int index = -1;
            for (int i = 0; i < result.size(); i++) if (FluidStack.isSameFluidSameComponents(result.get(i).fluid(), assigned)) { index = i; break; }
            if (index < 0) result.add(new FluidSummary(assigned, amount, tank.assignedCapacity()));
            else {
                FluidSummary old = result.get(index);
                result.set(index, new FluidSummary(old.fluid(), old.amount() + amount, old.capacity() + tank.assignedCapacity()));
            }
        }
        result.sort(Comparator.comparingInt((FluidSummary summary) -> summary.fluid().is(Fluids.WATER) ? 0 : summary.fluid().is(Fluids.LAVA) ? 1 : 2)
                .thenComparing(summary -> BuiltInRegistries.FLUID.getKey(summary.fluid().getFluid()).toString()));
        return List.copyOf(result);
    }

    /**
     * Compares fluids by type only, ignoring components, unlike getFluidSummaries.
     */
    public static Totals getTotals(ServerLevel level, HabitatControllerBlockEntity controller) {
        int water = 0, lava = 0, waterCap = 0, lavaCap = 0, tanks = 0;
        for (HabitatFluidTankBlockEntity tank : connectedTanks(level, controller)) {
            tanks++;
            FluidStack fluid = tank.tank.getFluid();
            if (fluid.getFluid() == Fluids.WATER) water += fluid.getAmount();
            if (fluid.getFluid() == Fluids.LAVA) lava += fluid.getAmount();
            if (tank.assignment == FluidAssignment.WATER) waterCap += WATER_CAPACITY;
            if (tank.assignment == FluidAssignment.LAVA) lavaCap += LAVA_CAPACITY;
        }
        return new Totals(water, waterCap, lava, lavaCap, tanks);
    }

    /**
     * Offers each tank, in list order, whatever amount is still left and returns the total
     * accepted. Going through the automated handler still enforces assignment and capacity. For
     * example, 100,000 water into an empty tank and one holding 40,000: the first takes 64,000,
     * the second takes 24,000, and 88,000 is returned. A simulated run gives the same figure
     * because each probe starts from the reduced remainder.
     */
    public static int fillConnectedTanks(ServerLevel level, HabitatControllerBlockEntity controller, FluidStack fluid, IFluidHandler.FluidAction action) {
        if (controller == null || fluid.isEmpty()) return 0;
        int remaining = fluid.getAmount();
        for (HabitatFluidTankBlockEntity tank : connectedTanks(level, controller)) {
            if (remaining <= 0) break;
            FluidStack request = fluid.copy();
            request.setAmount(remaining);
            remaining -= tank.getAutomatedFluidHandler().fill(request, action);
        }
        return fluid.getAmount() - remaining;
    }

    /**
     * The default drain keeps the controller's reserve.
     */
    public static FluidStack drainConnectedTanks(ServerLevel level, HabitatControllerBlockEntity controller, FluidStack fluid, IFluidHandler.FluidAction action) {
        return drainConnectedTanks(level, controller, fluid, action, false);
    }

    /**
     * Returns one stack of the requested fluid holding the summed amount, or EMPTY if nothing came
     * out. For example, asking for 5,000 water with 12,000 pooled and an 8,000 reserve caps the
     * drain at 4,000.
     */
    public static FluidStack drainConnectedTanks(ServerLevel level, HabitatControllerBlockEntity controller, FluidStack fluid, IFluidHandler.FluidAction action, boolean includeReserve) {
        if (controller == null || fluid.isEmpty()) return FluidStack.EMPTY;
        // The cap is computed once for the whole pool before any tank is touched. includeReserve
        // lifts this cap and drains each tank directly, bypassing the automated handler's allowance.
        int remaining = Math.min(fluid.getAmount(), includeReserve ? totalFluid(level, controller, fluid) : availableFluid(level, controller, fluid));
        int drained = 0;
        for (HabitatFluidTankBlockEntity tank : connectedTanks(level, controller)) {
            if (remaining <= 0) break;
            FluidStack request = fluid.copy();
            request.setAmount(remaining);
            // On the normal path, each tank's handler also clamps the drain to the pool's current
            // total minus the reserve. In execute mode that figure shrinks as earlier tanks are
            // drained.
            FluidStack result = includeReserve ? tank.tank.drain(request, action) : tank.getAutomatedFluidHandler().drain(request, action);
            int amount = result.getAmount();
            remaining -= amount;
            drained += amount;
        }
        return drained == 0 ? FluidStack.EMPTY : fluid.copyWithAmount(drained);
    }

    /**
     * Sums only contents whose fluid and components match the filter. A null controller gives 0
     * through the empty connected list.
     */
    public static int totalFluid(ServerLevel level, HabitatControllerBlockEntity controller, FluidStack filter) {
        if (filter == null || filter.isEmpty()) return 0;
        int amount = 0;
        for (HabitatFluidTankBlockEntity tank : connectedTanks(level, controller)) {
            FluidStack fluid = tank.tank.getFluid();
            if (!fluid.isEmpty() && FluidStack.isSameFluidSameComponents(fluid, filter)) amount += fluid.getAmount();
        }
        return amount;
    }

    /**
     * Only water and lava have reserves, so every other fluid is fully available. With 20,000
     * pooled and an 8,000 reserve, 12,000 is available. With 5,000 pooled, the result is 0 rather
     * than a negative value.
     */
    public static int availableFluid(ServerLevel level, HabitatControllerBlockEntity controller, FluidStack filter) {
        if (controller == null || filter == null || filter.isEmpty()) return 0;
        int reserve = filter.is(Fluids.WATER) ? controller.getHabitatWaterReserve()
                : filter.is(Fluids.LAVA) ? controller.getHabitatLavaReserve() : 0;
        return Math.max(0, totalFluid(level, controller, filter) - reserve);
    }

    /**
     * Counts assigned capacity whether the tanks are full or empty.
     */
    public static int fluidCapacity(ServerLevel level, HabitatControllerBlockEntity controller, FluidStack filter) {
        int capacity = 0;
        if (filter == null || filter.isEmpty()) return 0;
        for (HabitatFluidTankBlockEntity tank : connectedTanks(level, controller)) if (tank.accepts(filter)) capacity += tank.assignedCapacity();
        return capacity;
    }

    public static int availableHabitatWater(ServerLevel level, HabitatControllerBlockEntity controller) {
        if (controller == null) return 0;
        return availableFluid(level, controller, new FluidStack(Fluids.WATER, 1));
    }

    /**
     * Caps the request at water above the reserve. In simulate mode that cap is returned without
     * touching the tanks. In execute mode it drains water tanks directly in list order, bypassing
     * the automated handler. A zero or negative amount returns 0.
     */
    public static int drainHabitatWater(ServerLevel level, HabitatControllerBlockEntity controller, int amount, boolean simulate) {
        int available = Math.min(amount, availableHabitatWater(level, controller));
        if (available <= 0) return 0;
        if (simulate) return available;
        int remaining = available;
        for (HabitatFluidTankBlockEntity tank : connectedTanks(level, controller)) {
            if (remaining == 0) break;
            FluidStack stored = tank.tank.getFluid();
            if (stored.getFluid() != Fluids.WATER) continue;
            remaining -= tank.tank.drain(remaining, IFluidHandler.FluidAction.EXECUTE).getAmount();
        }
        return available - remaining;
    }

    /**
     * count and the result are numbers of canisters, each WaterCanisterHelper.WATER_AMOUNT mB.
     * Each tank is probed with up to 64 canisters' worth, and only whole canisters are stored, so
     * a tank with room for 2.5 canisters takes 2. A simulated run returns the same count without
     * filling anything.
     */
    public static int storeWaterCanisters(ServerLevel level, HabitatControllerBlockEntity controller, int count, boolean simulate) {
        if (controller == null || count <= 0) return 0;
        int remaining = count;
        for (HabitatFluidTankBlockEntity tank : connectedTanks(level, controller)) {
            if (remaining == 0) break;
            FluidStack probe = new FluidStack(Fluids.WATER, Math.min(remaining, 64) * WaterCanisterHelper.WATER_AMOUNT);
            int acceptedMb = tank.tank.fill(probe, IFluidHandler.FluidAction.SIMULATE);
            int containers = Math.min(remaining, acceptedMb / WaterCanisterHelper.WATER_AMOUNT);
            if (containers <= 0) continue;
            if (!simulate) tank.tank.fill(new FluidStack(Fluids.WATER, containers * WaterCanisterHelper.WATER_AMOUNT), IFluidHandler.FluidAction.EXECUTE);
            remaining -= containers;
        }
        return count - remaining;
    }

    /**
     * Moves water above the reserve into destination. For each tank it simulates the drain and the
     * destination fill, then drains only what the destination accepted and returns any amount the
     * real fill refused. For example, with a budget of 3,000, a tank holding 2,000 and a
     * destination accepting 1,500, 1,500 moves and the next tank is asked for 1,500.
     */
    public static int supplyHabitatWater(ServerLevel level, HabitatControllerBlockEntity controller, IFluidHandler destination, int maxAmount) {
        if (controller == null || maxAmount <= 0) return 0;
        int budget = Math.min(maxAmount, Math.max(0, getTotals(level, controller).water() - controller.getHabitatWaterReserve()));
        int supplied = 0;
        for (HabitatFluidTankBlockEntity tank : connectedTanks(level, controller)) {
            if (supplied >= budget) break;
            FluidStack simulated = tank.tank.drain(budget - supplied, IFluidHandler.FluidAction.SIMULATE);
            if (simulated.getFluid() != Fluids.WATER || simulated.isEmpty()) continue;
            int accepted = destination.fill(simulated, IFluidHandler.FluidAction.SIMULATE);
            if (accepted <= 0) continue;
            FluidStack extracted = tank.tank.drain(accepted, IFluidHandler.FluidAction.EXECUTE);
            int moved = destination.fill(extracted, IFluidHandler.FluidAction.EXECUTE);
            if (moved < extracted.getAmount()) {
                FluidStack rejected = extracted.copy(); rejected.setAmount(extracted.getAmount() - moved);
                tank.tank.fill(rejected, IFluidHandler.FluidAction.EXECUTE);
            }
            supplied += moved;
        }
        return supplied;
    }

    /**
     * Pulls water from source into the tanks with no reserve check. The loop stops as soon as the
     * source offers no water, and tanks with no room are skipped. Whatever a tank refuses after
     * the real drain is filled back into the source.
     */
    public static int storeHabitatWater(ServerLevel level, HabitatControllerBlockEntity controller, IFluidHandler source, int maxAmount) {
        if (controller == null || maxAmount <= 0) return 0;
        int stored = 0;
        for (HabitatFluidTankBlockEntity tank : connectedTanks(level, controller)) {
            if (stored >= maxAmount) break;
            FluidStack probe = source.drain(new FluidStack(Fluids.WATER, maxAmount - stored), IFluidHandler.FluidAction.SIMULATE);
            if (probe.isEmpty() || probe.getFluid() != Fluids.WATER) break;
            int accepted = tank.tank.fill(probe, IFluidHandler.FluidAction.SIMULATE);
            if (accepted <= 0) continue;
            FluidStack extracted = source.drain(new FluidStack(Fluids.WATER, accepted), IFluidHandler.FluidAction.EXECUTE);
            int moved = tank.tank.fill(extracted, IFluidHandler.FluidAction.EXECUTE);
            if (moved < extracted.getAmount()) {
                FluidStack rejected = extracted.copy(); rejected.setAmount(extracted.getAmount() - moved);
                source.fill(rejected, IFluidHandler.FluidAction.EXECUTE);
            }
            stored += moved;
        }
        return stored;
    }

    /**
     * Works like supplyHabitatWater but for lava above the lava reserve. A tank at generatorPos is
     * never used as a source. Once the budget is met, the remaining tanks are still iterated but
     * skipped.
     */
    public static int supplyHabitatGenerator(ServerLevel level, BlockPos generatorPos, HabitatControllerBlockEntity controller, IFluidHandler generatorInput, int maxAmount) {
        if (controller == null || maxAmount <= 0) return 0;
        int budget = Math.min(maxAmount, Math.max(0, totalFluid(level, controller, new FluidStack(Fluids.LAVA, 1)) - controller.getHabitatLavaReserve()));
        if (budget <= 0) return 0;
        int supplied = 0;
        for (HabitatFluidTankBlockEntity tank : connectedTanks(level, controller)) {
            if (supplied >= budget || tank.getBlockPos().equals(generatorPos)) continue;
            int request = budget - supplied;
            FluidStack simulated = tank.tank.drain(request, IFluidHandler.FluidAction.SIMULATE);
            if (simulated.isEmpty() || simulated.getFluid() != Fluids.LAVA) continue;
            int accepted = generatorInput.fill(simulated, IFluidHandler.FluidAction.SIMULATE);
            if (accepted <= 0) continue;
            // Drains no more than both the generator accepted and the tank actually held.
            FluidStack extracted = tank.tank.drain(Math.min(accepted, simulated.getAmount()), IFluidHandler.FluidAction.EXECUTE);
            if (extracted.isEmpty()) continue;
            int moved = generatorInput.fill(extracted, IFluidHandler.FluidAction.EXECUTE);
            supplied += moved;
            if (moved < extracted.getAmount()) {
                FluidStack rejected = extracted.copy(); rejected.setAmount(extracted.getAmount() - moved);
                tank.tank.fill(rejected, IFluidHandler.FluidAction.EXECUTE);
            }
        }
        return supplied;
    }

    /**
     * The underlying FluidTank is sized at 64,000, but fill first clamps to the assigned capacity.
     * A lava tank holding 30,000 offered 5,000 therefore takes 2,000. getTankCapacity reports the
     * same assigned figure.
     */
    private final FluidTank tank = new FluidTank(WATER_CAPACITY, this::accepts) {
        @Override
        public int fill(FluidStack resource, FluidAction action) {
            if (!accepts(resource)) return 0;
            int capacity = assignedCapacity();
            int available = Math.max(0, capacity - getFluidAmount());
            if (available <= 0) return 0;
            FluidStack clamped = resource.copy();
            clamped.setAmount(Math.min(resource.getAmount(), available));
            return super.fill(clamped, action);
        }
        @Override public int getTankCapacity(int tankIndex) { return assignedCapacity(); }
        // Client updates are sent only when the fill eighth or the fluid changes, not on every mB.
        @Override protected void onContentsChanged() { setChanged(); syncDisplay(); syncClientVisualIfNeeded(false); }
    };

    public HabitatFluidTankBlockEntity(BlockPos pos, BlockState state) { super(PlanetaryTerraforming.HABITAT_FLUID_TANK_BLOCK_ENTITY.get(), pos, state); }

    /**
     * First registration clears the level's cache, so controllers find this tank on their next
     * lookup.
     */
    @Override public void onLoad() { super.onLoad(); if (level instanceof ServerLevel serverLevel) registerActiveTank(serverLevel, worldPosition); }
    /**
     * Unregisters before super runs, which also clears the level's cache.
     */
    @Override public void setRemoved() { if (level instanceof ServerLevel serverLevel) unregisterActiveTank(serverLevel, worldPosition); super.setRemoved(); }

    /**
     * The raw tank has no reserve limit on draining, unlike getAutomatedFluidHandler.
     */
    public IFluidHandler getFluidHandler() { return tank; }

    /**
     * Without a server level or a controller, the whole contents may be drained. Otherwise the
     * allowance is this tank's amount capped by the pool's total minus the reserve. For example, a
     * 10,000 tank in a pool of 15,000 with an 8,000 reserve may give 7,000, and with a pool of
     * 6,000 it may give 0. It also refreshes this tank's registration.
     */
    private int automaticDrainAllowance() {
        if (!(level instanceof ServerLevel serverLevel)) return tank.getFluidAmount();
        HabitatControllerBlockEntity controller = findConnectedController(serverLevel, worldPosition);
        if (controller == null) return tank.getFluidAmount();
        registerActiveTank(serverLevel, worldPosition);
        FluidStack fluid = tank.getFluid();
        int total = totalFluid(serverLevel, controller, fluid);
        int reserve = fluid.is(Fluids.LAVA) ? controller.getHabitatLavaReserve() : fluid.is(Fluids.WATER) ? controller.getHabitatWaterReserve() : 0;
        return Math.max(0, Math.min(tank.getFluidAmount(), total - reserve));
    }

    /** Exposes only assigned fluid but never lets ordinary pipes consume the habitat reserve. */
    private final IFluidHandler automatedPipeHandler = new IFluidHandler() {
        @Override public int getTanks() { return 1; }
        @Override public FluidStack getFluidInTank(int tankIndex) { return tankIndex == 0 ? tank.getFluid().copy() : FluidStack.EMPTY; }
        @Override public int getTankCapacity(int tankIndex) { return tankIndex == 0 ? tank.getTankCapacity(0) : 0; }
        @Override public boolean isFluidValid(int tankIndex, FluidStack stack) { return tankIndex == 0 && tank.isFluidValid(stack); }
        // Filling needs no reserve handling, so it goes straight to the tank's assignment and
        // capacity checks.
        @Override public int fill(FluidStack resource, FluidAction action) { return tank.fill(resource, action); }
        @Override public FluidStack drain(FluidStack resource, FluidAction action) {
            // Draining by stack requires the stored fluid and components to match before the
            // allowance applies.
            if (resource.isEmpty() || !FluidStack.isSameFluidSameComponents(tank.getFluid(), resource)) return FluidStack.EMPTY;
            return tank.drain(Math.min(resource.getAmount(), automaticDrainAllowance()), action);
        }
        @Override public FluidStack drain(int maxDrain, FluidAction action) {
            return tank.drain(Math.min(maxDrain, automaticDrainAllowance()), action);
        }
    };

    public IFluidHandler getAutomatedFluidHandler() { return automatedPipeHandler; }

    /**
     * Produces the assigned name followed by amount/capacity, so an unassigned empty tank reads
     * "Unassigned 0/0 mB".
     */
    public String getDescription() {
        FluidStack fluid = tank.getFluid();
        String name = assignedFluidName();
        int capacity = tank.getTankCapacity(0);
        return name + " " + fluid.getAmount() + "/" + capacity + " mB";
    }

    public FluidStack getRenderedFluid() { return tank.getFluid().copy(); }
    public int getRenderedCapacity() { return tank.getTankCapacity(0); }

    /**
     * Fill level in eighths, rounded up and at least 1 whenever fluid is present. In a 64,000
     * tank, 1 mB gives 1, 32,000 gives 4 and 32,001 gives 5. At these capacities, amount * 8 stays
     * well within int range.
     */
    private int visualFillLevel() {
        int capacity = tank.getTankCapacity(0);
        int amount = tank.getFluidAmount();
        if (capacity <= 0 || amount <= 0) return 0;
        return Math.max(1, Math.min(8, (amount * 8 + capacity - 1) / capacity));
    }

    /**
     * Hashes the fluid at 1 mB so amount changes never alter the key. 0 stands for empty.
     */
    private int visualFluidKey() {
        FluidStack fluid = tank.getFluid();
        return fluid.isEmpty() ? 0 : FluidStack.hashFluidAndComponents(fluid.copyWithAmount(1));
    }

    /**
     * Sends a client block update only when forced, or when the eighth or the fluid key differs
     * from the last one sent. Going from 33,000 to 33,500 in a 64,000 tank stays at level 5 and
     * sends nothing.
     */
    private void syncClientVisualIfNeeded(boolean force) {
        if (level == null || level.isClientSide) return;
        int visualLevel = visualFillLevel();
        int fluidKey = visualFluidKey();
        if (!force && visualLevel == lastSyncedVisualLevel && fluidKey == lastSyncedVisualFluid) return;
        lastSyncedVisualLevel = visualLevel;
        lastSyncedVisualFluid = fluidKey;
        BlockState state = getBlockState();
        level.sendBlockUpdated(worldPosition, state, state, net.minecraft.world.level.block.Block.UPDATE_CLIENTS);
    }

    @Override public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    /**
     * The update tag is the full saved data, so clients receive the assignment as well as the
     * contents.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }

    /**
     * The block's DISPLAY property follows the actual contents, not the assignment. The block is
     * set only when the value changes, and nothing happens if the block is no longer a fluid tank
     * block.
     */
    private void syncDisplay() {
        if (level == null || level.isClientSide) return;
        BlockState state = getBlockState();
        if (!(state.getBlock() instanceof HabitatFluidTankBlock)) return;
        FluidStack fluid = tank.getFluid();
        var display = fluid.isEmpty() ? HabitatFluidTankBlock.Display.EMPTY : fluid.getFluid() == Fluids.LAVA ? HabitatFluidTankBlock.Display.LAVA : fluid.getFluid() == Fluids.WATER ? HabitatFluidTankBlock.Display.WATER : HabitatFluidTankBlock.Display.OTHER;
        if (state.getValue(HabitatFluidTankBlock.DISPLAY) != display) level.setBlock(worldPosition, state.setValue(HabitatFluidTankBlock.DISPLAY, display), net.minecraft.world.level.block.Block.UPDATE_ALL);
    }

    /**
     * Adding the packed position spreads tanks across ticks. Java's remainder can be negative, but
     * it is zero exactly once every 20 ticks either way. Registration is refreshed before the
     * controller lookup so the tank stays inside the 60-tick timeout.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, HabitatFluidTankBlockEntity tank) {
        if (!(level instanceof ServerLevel serverLevel) || (serverLevel.getGameTime() + pos.asLong()) % 20L != 0L) return;
        tank.syncDisplay();
        tank.syncClientVisualIfNeeded(false);
        registerActiveTank(serverLevel, pos);
        HabitatControllerBlockEntity controller = findConnectedController(serverLevel, pos);
        if (controller == null) return;
        // The surplus is pool-wide. The push is then capped by this tank's contents and 1,000 per
        // pass: with 20,000 pooled, a 19,500 reserve and 3,000 in this tank, 500 is offered.
        int waterAvailable = Math.max(0, totalFluid(serverLevel, controller, new FluidStack(Fluids.WATER, 1)) - controller.getHabitatWaterReserve());
        if (tank.tank.getFluid().getFluid() == Fluids.WATER && waterAvailable > 0) {
            // Only water above the habitat reserve is piped into the controller.
            int canAccept = controller.insertPipedWater(Math.min(1000, Math.min(tank.tank.getFluidAmount(), waterAvailable)), true);
            // The controller is asked first in simulate mode, so the tank is drained only by what
            // the controller will take.
            if (canAccept > 0) {
                FluidStack fromTank = tank.tank.drain(canAccept, IFluidHandler.FluidAction.EXECUTE);
                if (!fromTank.isEmpty()) controller.insertPipedWater(fromTank.getAmount(), false);
            }
        }
        // Everything below needs the controller's logistics network.
        if (controller.getLogisticsCorePositions().isEmpty()) return;
        FluidStack water = new FluidStack(Fluids.WATER, WaterCanisterHelper.WATER_AMOUNT);
        // At most one canister per pass, and only if the tank can take its whole contents.
        if (tank.tank.fill(water, IFluidHandler.FluidAction.SIMULATE) == WaterCanisterHelper.WATER_AMOUNT) {
            if (!HabitatLogisticsNetwork.peekMatching(serverLevel, controller, WaterCanisterHelper.fullStack(), 1).isEmpty()) {
                ItemStack extracted = HabitatLogisticsNetwork.extractMatching(serverLevel, controller, WaterCanisterHelper.fullStack(), 1, false);
                // The tank is filled only if exactly one canister actually came out.
                if (extracted.getCount() == 1) tank.tank.fill(water, IFluidHandler.FluidAction.EXECUTE);
            }
        }
        // Full buckets are emptied the same way; a tank takes only its assigned fluid.
        tank.emptyStoredBucket(serverLevel, controller, new ItemStack(Items.WATER_BUCKET), water);
        tank.emptyStoredBucket(serverLevel, controller, new ItemStack(Items.LAVA_BUCKET), new FluidStack(Fluids.LAVA, 1000));
        return;
    }

    /**
     * Proceeds only if a simulated fill of expected is accepted as exactly 1,000 mB and the
     * network could take an empty bucket. Checking first avoids removing a full bucket that cannot
     * be swapped. If the real insert of the empty bucket still fails, the full bucket goes back
     * into the network, or is dropped at the tank's centre, and the tank is not filled.
     */
    private void emptyStoredBucket(ServerLevel serverLevel, HabitatControllerBlockEntity controller, ItemStack fullBucket, FluidStack expected) {
        if (tank.fill(expected, IFluidHandler.FluidAction.SIMULATE) != 1000) return;
        if (!HabitatLogisticsNetwork.insertAny(serverLevel, controller, new ItemStack(Items.BUCKET), true).isEmpty()) return;
        if (HabitatLogisticsNetwork.peekMatching(serverLevel, controller, fullBucket, 1).getCount() != 1) return;
        ItemStack fullExtracted = HabitatLogisticsNetwork.extractMatching(serverLevel, controller, fullBucket, 1, false);
        if (fullExtracted.getCount() != 1) return;
        ItemStack bucketLeftover = HabitatLogisticsNetwork.insertAny(serverLevel, controller, new ItemStack(Items.BUCKET), false);
        if (!bucketLeftover.isEmpty()) {
            ItemStack notRestored = HabitatLogisticsNetwork.insertAny(serverLevel, controller, fullExtracted, false);
            if (!notRestored.isEmpty()) serverLevel.addFreshEntity(new ItemEntity(serverLevel, worldPosition.getX() + 0.5d, worldPosition.getY() + 0.5d, worldPosition.getZ() + 0.5d, notRestored));
            return;
        }
        tank.fill(expected, IFluidHandler.FluidAction.EXECUTE);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("FluidAssignment", assignment.id);
        // The template is written only when assigned, and loadAdditional treats its absence as
        // EMPTY.
        if (!assignedFluid.isEmpty()) tag.put("AssignedFluidStack", assignedFluid.save(registries));
        tag.put("Fluid", tank.writeToNBT(registries, new CompoundTag()));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key loads as UNASSIGNED, and unknown ids fall back through fromId.
        assignment = tag.contains("FluidAssignment") ? FluidAssignment.fromId(tag.getInt("FluidAssignment")) : FluidAssignment.UNASSIGNED;
        assignedFluid = tag.contains("AssignedFluidStack") ? FluidStack.parseOptional(registries, tag.getCompound("AssignedFluidStack")) : FluidStack.EMPTY;
        // Data with a water or lava id but no saved stack gets a plain template. An OTHER id
        // without one keeps an empty template and accepts nothing.
        if (assignedFluid.isEmpty() && assignment == FluidAssignment.WATER) assignedFluid = new FluidStack(Fluids.WATER, 1);
        if (assignedFluid.isEmpty() && assignment == FluidAssignment.LAVA) assignedFluid = new FluidStack(Fluids.LAVA, 1);
        if (tag.contains("Fluid")) tank.readFromNBT(registries, tag.getCompound("Fluid"));
        FluidStack stored = tank.getFluid();
        // Non-empty contents override the saved assignment, so the template and class always match
        // what the tank holds.
        if (!stored.isEmpty()) {
            assignedFluid = stored.copyWithAmount(1);
            assignment = stored.is(Fluids.WATER) ? FluidAssignment.WATER : stored.is(Fluids.LAVA) ? FluidAssignment.LAVA : FluidAssignment.OTHER;
        }
        // Resetting the sentinels makes the next sync check send an update after a load.
        lastSyncedVisualLevel = -1;
        lastSyncedVisualFluid = Integer.MIN_VALUE;
    }
}

/*
 * Presents the item storage of the loaded logistics cores linked to a habitat controller as one
 * network. It offers a flat slot index, inserts that fill matching stacks before empty slots, and
 * extraction paths that differ in whether the logistics reserve and the life-support hold may be
 * drawn on. Core lookup is memoised per controller for a single game tick. Per-item and
 * exact-stack totals are memoised until a core's storage revision or active slot count changes, so
 * counting stays cheap while mutating calls walk live storage. Both caches are static, weakly
 * keyed by controller, and shared by every method here.
 */
package com.solnonex.planetaryterraforming.habitat;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.HabitatFluidTankBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.HabitatLogisticsCoreBlockEntity;
import com.solnonex.planetaryterraforming.machine.WaterCanisterHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Static-only utility; the private constructor blocks instantiation.
 */
public final class HabitatLogisticsNetwork {
    private HabitatLogisticsNetwork() {
    }

    /**
     * Holds the cores resolved for each controller on a given tick. WeakHashMap keys let an entry
     * go once the controller object is no longer referenced elsewhere.
     */
    private static final Map<HabitatControllerBlockEntity, CoreCache> CORE_CACHE = new WeakHashMap<>();
    /**
     * Holds each controller's last inventory totals; inventorySnapshot replaces the entry whenever
     * snapshotMatches rejects it.
     */
    private static final Map<HabitatControllerBlockEntity, InventorySnapshot> INVENTORY_CACHE = new WeakHashMap<>();

    /**
     * Result of getCores together with the level, tick and exact topology list it was built from;
     * all four must match, and no core may be removed, for it to be reused.
     */
    private record CoreCache(ServerLevel level, long gameTime, List<BlockPos> topology,
                             List<HabitatLogisticsCoreBlockEntity> cores) {
    }

    /**
     * Per-core fingerprint taken when a snapshot is built. A different core object at the same
     * index, a changed storage revision or a changed active slot count invalidates the snapshot.
     */
    private record CoreRevision(HabitatLogisticsCoreBlockEntity core, long storageRevision, int activeSlots) {
    }

    /**
     * Hash key for exact stacks. Two keys are equal when item and data components match, whatever
     * the count, so identical stacks in different slots add up under one key.
     */
    private static final class StackKey {
        private final ItemStack sample;
        private final int hash;

        /**
         * The copy flag decides ownership. Stored keys hold a one-item copy, so later edits to the
         * live slot stack cannot alter a key already inside a map. Lookup keys wrap the caller's
         * stack without allocating and must not be kept.
         */
        private StackKey(ItemStack stack, boolean copy) {
            this.sample = copy ? stack.copyWithCount(1) : stack;
            // The hash covers item and components only, so it matches the one-item copy held in
            // sample.
            this.hash = ItemStack.hashItemAndComponents(stack);
        }

        static StackKey stored(ItemStack stack) {
            return new StackKey(stack, true);
        }

        static StackKey lookup(ItemStack stack) {
            return new StackKey(stack, false);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        /**
         * The cheap hash comparison runs first; isSameItemSameComponents then settles any
         * collision.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof StackKey key
                    && hash == key.hash
                    && ItemStack.isSameItemSameComponents(sample, key.sample);
        }
    }

    /**
     * totalsByItem counts by item alone across all component variants, while totalsByStack counts
     * exact stacks. usedSlots is the number of non-empty active slots across all cores.
     */
    private record InventorySnapshot(ServerLevel level, List<CoreRevision> revisions,
                                     Map<Item, Integer> totalsByItem,
                                     Map<StackKey, Integer> totalsByStack, int usedSlots) {
    }

    /**
     * Resolves the controller's core positions to core block entities in topology order. That
     * order fixes the flat slot index and the order in which inserts and extractions visit cores.
     */
    public static List<HabitatLogisticsCoreBlockEntity> getCores(ServerLevel level,
                                                                  HabitatControllerBlockEntity controller) {
        List<BlockPos> topology = controller.getLogisticsCorePositions();
        long gameTime = level.getGameTime();
        CoreCache cached = CORE_CACHE.get(controller);
        // Reuse needs the same level, the same tick, and the very same topology list instance,
        // compared by reference. A new list with equal contents therefore forces a rebuild, and so
        // does a cached core that has since been removed.
        if (cached != null && cached.level() == level
                && cached.gameTime() == gameTime
                && cached.topology() == topology
                && coresStillPresent(cached.cores())) {
            return cached.cores();
        }
        List<HabitatLogisticsCoreBlockEntity> result = new ArrayList<>();
        for (BlockPos pos : topology) {
            // Positions in unloaded chunks are skipped rather than loaded. Cores there drop out of
            // the network for this call, and the network slot indices after them shift down.
            if (!level.hasChunkAt(pos)) {
                continue;
            }
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof HabitatLogisticsCoreBlockEntity core) {
                result.add(core);
            }
        }
        // The unmodifiable list is shared with every caller on the same tick, so callers must not
        // try to change it.
        List<HabitatLogisticsCoreBlockEntity> immutable = List.copyOf(result);
        CORE_CACHE.put(controller, new CoreCache(level, gameTime, topology, immutable));
        return immutable;
    }

    /**
     * Returns false at the first removed core; an empty list passes.
     */
    private static boolean coresStillPresent(List<HabitatLogisticsCoreBlockEntity> cores) {
        for (HabitatLogisticsCoreBlockEntity core : cores) {
            if (core.isRemoved()) {
                return false;
            }
        }
        return true;
    }

    // Cached per controller; rebuilt only when a core's storage revision or
    // active slot count changes.
    private static InventorySnapshot inventorySnapshot(ServerLevel level,
                                                       HabitatControllerBlockEntity controller) {
        // Cores are resolved before the check so the snapshot is compared against this tick's
        // cores. An added, lost or reordered core changes the list and fails snapshotMatches.
        List<HabitatLogisticsCoreBlockEntity> cores = getCores(level, controller);
        InventorySnapshot cached = INVENTORY_CACHE.get(controller);
        if (cached != null && cached.level() == level && snapshotMatches(cached, cores)) {
            return cached;
        }

        // Items are registry singletons, so reference identity is enough as a key and no equals
        // calls are needed.
        Map<Item, Integer> totalsByItem = new IdentityHashMap<>();
        Map<StackKey, Integer> totalsByStack = new HashMap<>();
        List<CoreRevision> revisions = new ArrayList<>(cores.size());
        int usedSlots = 0;
        for (HabitatLogisticsCoreBlockEntity core : cores) {
            int activeSlots = core.getActiveSlotCount();
            revisions.add(new CoreRevision(core, core.getStorageRevision(), activeSlots));
            // Only the first activeSlots slots are read; the same bound limits the network slot
            // index.
            for (int slot = 0; slot < activeSlots; slot++) {
                ItemStack stack = core.getStorage().getStackInSlot(slot);
                if (stack.isEmpty()) {
                    continue;
                }
                usedSlots++;
                totalsByItem.merge(stack.getItem(), stack.getCount(), Integer::sum);
                // The key used for probing copies nothing; a copy is made only when a stack
                // introduces a new key. For example, slots holding 64, 64 and 10 of one exact
                // stack end as one key with 138 and a single allocation.
                StackKey lookup = StackKey.lookup(stack);
                Integer exactCount = totalsByStack.get(lookup);
                if (exactCount == null) {
                    totalsByStack.put(StackKey.stored(stack), stack.getCount());
                } else {
                    // HashMap keeps the existing key when a mapping is already present. Putting
                    // under the borrowed lookup key therefore only replaces the count, and the
                    // stored copy stays as the key.
                    totalsByStack.put(lookup, exactCount + stack.getCount());
                }
            }
        }
        InventorySnapshot rebuilt = new InventorySnapshot(level, List.copyOf(revisions),
                totalsByItem, totalsByStack, usedSlots);
        INVENTORY_CACHE.put(controller, rebuilt);
        return rebuilt;
    }

    /**
     * Pairs revisions and cores by index, so it depends on getCores returning cores in the same
     * order from tick to tick.
     */
    private static boolean snapshotMatches(InventorySnapshot snapshot,
                                           List<HabitatLogisticsCoreBlockEntity> cores) {
        List<CoreRevision> revisions = snapshot.revisions();
        if (revisions.size() != cores.size()) {
            return false;
        }
        // Returns false at the first mismatch. Equal storage revisions are taken to mean unchanged
        // contents, so every storage change must bump a core's revision for the totals to refresh.
        for (int i = 0; i < cores.size(); i++) {
            HabitatLogisticsCoreBlockEntity core = cores.get(i);
            CoreRevision revision = revisions.get(i);
            if (revision.core() != core
                    || core.isRemoved()
                    || revision.storageRevision() != core.getStorageRevision()
                    || revision.activeSlots() != core.getActiveSlotCount()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if any loaded core reports the crafting upgrade; cores in unloaded chunks are
     * not consulted.
     */
    public static boolean hasCraftingUpgrade(ServerLevel level, HabitatControllerBlockEntity controller) {
        for (HabitatLogisticsCoreBlockEntity core : getCores(level, controller)) {
            if (core.hasCraftingUpgrade()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Refuses when the network already has the upgrade. Otherwise the loop returns on its first
     * pass, so only the first core in getCores order is asked to install it. A network with no
     * loaded cores returns false.
     */
    public static boolean installCraftingUpgrade(ServerLevel level, HabitatControllerBlockEntity controller) {
        if (hasCraftingUpgrade(level, controller)) {
            return false;
        }
        for (HabitatLogisticsCoreBlockEntity core : getCores(level, controller)) {
            return core.installCraftingUpgrade();
        }
        return false;
    }

    /**
     * Sums the active slot counts of loaded cores live, without the snapshot. Together with
     * getUsedSlots it gives network capacity and fill.
     */
    public static int getTotalSlots(ServerLevel level, HabitatControllerBlockEntity controller) {
        int total = 0;
        for (HabitatLogisticsCoreBlockEntity core : getCores(level, controller)) {
            total += core.getActiveSlotCount();
        }
        return total;
    }

    /**
     * Served from the snapshot, so repeated calls do no slot walk until some core's revision
     * changes.
     */
    public static int getUsedSlots(ServerLevel level, HabitatControllerBlockEntity controller) {
        return inventorySnapshot(level, controller).usedSlots();
    }

    // Consolidates split stacks of the same item into full stacks per core,
    // deleting nothing; a core whose packed result would not fit is left untouched.
    public static boolean compactStorage(ServerLevel level, HabitatControllerBlockEntity controller) {
        // Each core is packed on its own, and items never move between cores. With a limit of 64,
        // slots [10 A, 5 B, 60 A, empty] pack to [64 A, 5 B, 6 A, empty]: the 60 first tops up the
        // earlier 10, and the 6 left over opens a new stack.
        boolean changed = false;
        for (HabitatLogisticsCoreBlockEntity core : getCores(level, controller)) {
            int count = core.getActiveSlotCount();
            List<ItemStack> packed = new ArrayList<>();
            for (int slot = 0; slot < count; slot++) {
                // Copied so packing works on scratch stacks, leaving real storage untouched until
                // the write-back loop.
                ItemStack remainder = core.getStorage().getStackInSlot(slot).copy();
                if (remainder.isEmpty()) {
                    continue;
                }

                for (ItemStack existing : packed) {
                    if (remainder.isEmpty()) {
                        break;
                    }
                    if (!ItemStack.isSameItemSameComponents(existing, remainder)) {
                        continue;
                    }
                    // Room uses the core's own per-item limit. Math.max holds it at zero if an
                    // existing stack is already above that limit.
                    int room = Math.max(0, core.getStackLimitFor(existing) - existing.getCount());
                    int taken = Math.min(room, remainder.getCount());
                    if (taken > 0) {
                        existing.grow(taken);
                        remainder.shrink(taken);
                    }
                }

                // Leftover is split into new stacks no larger than the limit; for example, 150
                // with a limit of 64 becomes 64, 64 and 22.
                while (!remainder.isEmpty()) {
                    int portion = Math.min(remainder.getCount(), core.getStackLimitFor(remainder));
                    packed.add(remainder.copyWithCount(portion));
                    remainder.shrink(portion);
                    // Stops as soon as the packed list needs more stacks than the core has active
                    // slots; the checks below then skip the core without writing anything.
                    if (packed.size() > count) {
                        break;
                    }
                }
                if (packed.size() > count) {
                    break;
                }
            }
            if (packed.size() > count) {
                continue;
            }

            // Slots past the packed list are emptied. Only slots whose content differs by
            // ItemStack.matches, which includes count, are written. A copy is stored so the packed
            // list never shares stacks with storage.
            for (int i = 0; i < count; i++) {
                ItemStack wanted = i < packed.size() ? packed.get(i) : ItemStack.EMPTY;
                if (!ItemStack.matches(core.getStorage().getStackInSlot(i), wanted)) {
                    core.getStorage().setStackInSlot(i, wanted.isEmpty() ? ItemStack.EMPTY : wanted.copy());
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Maps the network-wide index to a core slot through findSlot; an index outside the network
     * reads as empty.
     */
    public static ItemStack getStackInSlot(ServerLevel level, HabitatControllerBlockEntity controller, int networkSlot) {
        SlotRef ref = findSlot(level, controller, networkSlot);
        return ref == null ? ItemStack.EMPTY : ref.core().getStorage().getStackInSlot(ref.slot());
    }

    /**
     * An index outside the network is ignored without any signal to the caller.
     */
    public static void setStackInSlot(ServerLevel level, HabitatControllerBlockEntity controller, int networkSlot, ItemStack stack) {
        SlotRef ref = findSlot(level, controller, networkSlot);
        if (ref != null) {
            ref.core().getStorage().setStackInSlot(ref.slot(), stack);
        }
    }

    /**
     * When the index maps to no core, the whole stack comes back as the remainder.
     */
    public static ItemStack insertIntoSlot(ServerLevel level, HabitatControllerBlockEntity controller, int networkSlot, ItemStack stack, boolean simulate) {
        SlotRef ref = findSlot(level, controller, networkSlot);
        if (ref == null) {
            return stack;
        }
        return ref.core().getStorage().insertItem(ref.slot(), stack, simulate);
    }

    /**
     * An index outside the network yields an empty stack.
     */
    public static ItemStack extractFromSlot(ServerLevel level, HabitatControllerBlockEntity controller, int networkSlot, int amount, boolean simulate) {
        SlotRef ref = findSlot(level, controller, networkSlot);
        if (ref == null) {
            return ItemStack.EMPTY;
        }
        return ref.core().getStorage().extractItem(ref.slot(), amount, simulate);
    }

    /**
     * Returns whatever could not be placed. Only copies of the input are handed on, so the
     * caller's stack is not modified.
     */
    public static ItemStack insertAny(ServerLevel level, HabitatControllerBlockEntity controller, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // Water buckets are refused outright, and the full count comes back as remainder.
        if (stack.is(Items.WATER_BUCKET)) {
            return stack.copy();
        }
        ItemStack remaining = stack.copy();
        // Full water canisters go to the habitat fluid tanks first, and only what the tanks do not
        // accept continues into item storage. The simulate flag is passed through, so the tanks
        // are asked in the same mode.
        if (WaterCanisterHelper.isFullCanister(remaining)) {
            int accepted = HabitatFluidTankBlockEntity.storeWaterCanisters(
                    level, controller, remaining.getCount(), simulate);
            remaining.shrink(accepted);
            if (remaining.isEmpty()) {
                return ItemStack.EMPTY;
            }
        }
        // The first pass only tops up slots already holding the same exact stack, so items merge
        // into existing stacks anywhere in the network before claiming empty slots.
        List<HabitatLogisticsCoreBlockEntity> cores = getCores(level, controller);
        for (HabitatLogisticsCoreBlockEntity core : cores) {
            for (int slot = 0; slot < core.getActiveSlotCount() && !remaining.isEmpty(); slot++) {
                ItemStack stored = core.getStorage().getStackInSlot(slot);
                if (!stored.isEmpty() && ItemStack.isSameItemSameComponents(stored, remaining)) {
                    remaining = core.getStorage().insertItem(slot, remaining, simulate);
                }
            }
        }
        // The second pass fills empty slots in core order with whatever the merge pass left.
        for (HabitatLogisticsCoreBlockEntity core : cores) {
            for (int slot = 0; slot < core.getActiveSlotCount() && !remaining.isEmpty(); slot++) {
                if (core.getStorage().getStackInSlot(slot).isEmpty()) {
                    remaining = core.getStorage().insertItem(slot, remaining, simulate);
                }
            }
        }
        return remaining;
    }

    // Stock that may be taken automatically: the exact-stack count, limited by
    // the item total net of the logistics reserve and the life-support hold.
    public static int countAvailableMatching(ServerLevel level, HabitatControllerBlockEntity controller, ItemStack filter) {
        // Delegates with forLifeSupport false, so the life-support hold is subtracted.
        return countAvailableMatching(level, controller, filter, false);
    }

    private static int countAvailableMatching(ServerLevel level, HabitatControllerBlockEntity controller,
                                              ItemStack filter, boolean forLifeSupport) {
        if (filter.isEmpty()) {
            return 0;
        }
        InventorySnapshot snapshot = inventorySnapshot(level, controller);
        int matching = snapshot.totalsByStack().getOrDefault(StackKey.lookup(filter), 0);
        int totalItem = snapshot.totalsByItem().getOrDefault(filter.getItem(), 0);
        int protectedCount = controller.isLogisticsReserveEnabled()
                ? controller.getLogisticsReserveForItem(filter) : 0;
        int lifeSupportHold = forLifeSupport ? 0 : controller.getLifeSupportPriorityHold(filter);
        // Worked case: 40 of the exact stack, 50 of the item across all variants, a reserve of 20
        // and a hold of 5 give min(40, 50 - 20 - 5) = 25. Reserve and hold are taken from the item
        // total, so other variants help cover them. Math.max stops a negative result when they
        // exceed stock.
        return Math.min(matching, Math.max(0, totalItem - protectedCount - lifeSupportHold));
    }

    public static ItemStack extractAutomaticFromSlot(ServerLevel level, HabitatControllerBlockEntity controller,
                                                     int networkSlot, int amount, boolean simulate) {
        // Availability is judged for the stack now in that slot, so the cap is network-wide for
        // that exact stack rather than per slot.
        ItemStack stored = getStackInSlot(level, controller, networkSlot);
        if (stored.isEmpty() || amount <= 0) {
            return ItemStack.EMPTY;
        }
        int available = countAvailableMatching(level, controller, stored);
        int allowed = Math.min(amount, available);
        return extractFromSlot(level, controller, networkSlot, allowed, simulate);
    }

    // ---- Life-support reads: not limited by the life-support priority hold ----

    public static ItemStack peekMatchingForLifeSupport(ServerLevel level,
                                                       HabitatControllerBlockEntity controller,
                                                       ItemStack filter, int amount) {
        // A peek is a simulated extract. Life-support calls pass forLifeSupport true, so only the
        // logistics reserve limits them.
        return extractMatchingWithPriority(level, controller, filter, amount, true, true);
    }

    public static ItemStack extractMatchingForLifeSupport(ServerLevel level,
                                                          HabitatControllerBlockEntity controller,
                                                          ItemStack filter, int amount, boolean simulate) {
        return extractMatchingWithPriority(level, controller, filter, amount, simulate, true);
    }

    /**
     * A simulated extractMatching, bound by both the reserve and the life-support hold.
     */
    public static ItemStack peekMatching(ServerLevel level, HabitatControllerBlockEntity controller, ItemStack filter, int amount) {
        return extractMatching(level, controller, filter, amount, true);
    }

    // Total stock of an exact stack, including reserved and held items.
    public static int countMatching(ServerLevel level, HabitatControllerBlockEntity controller, ItemStack filter) {
        if (filter.isEmpty()) {
            return 0;
        }
        return inventorySnapshot(level, controller).totalsByStack().getOrDefault(StackKey.lookup(filter), 0);
    }

    // Extracts up to the requested amount across all cores, never more than the
    // available stock; returns only what was actually extracted.
    public static ItemStack extractMatchingTotal(ServerLevel level, HabitatControllerBlockEntity controller,
                                                 ItemStack filter, int amount, boolean simulate) {
        if (filter.isEmpty() || amount <= 0) {
            return ItemStack.EMPTY;
        }
        // countAvailableMatching already nets the reserve out.
        int available = countAvailableMatching(level, controller, filter);
        if (available <= 0) {
            return ItemStack.EMPTY;
        }
        // The cap comes from the snapshot's exact-stack total, so the walk below takes at most
        // this many across all slots and cores.
        int wanted = Math.min(amount, available);
        ItemStack result = filter.copyWithCount(wanted);
        // A dry run returns the capped amount without touching storage, so it reports what is
        // available rather than re-reading slots.
        if (simulate) {
            return result;
        }
        int remaining = wanted;
        for (HabitatLogisticsCoreBlockEntity core : getCores(level, controller)) {
            for (int slot = 0; slot < core.getActiveSlotCount() && remaining > 0; slot++) {
                ItemStack stored = core.getStorage().getStackInSlot(slot);
                if (!stored.isEmpty() && ItemStack.isSameItemSameComponents(stored, filter)) {
                    // Keeps extracting from one slot because extractItem may return fewer items
                    // than requested. The loop ends when the slot empties, nothing comes out, or
                    // the request is met.
                    while (remaining > 0 && !core.getStorage().getStackInSlot(slot).isEmpty()) {
                        ItemStack extracted = core.getStorage().extractItem(slot, remaining, false);
                        if (extracted.isEmpty()) {
                            break;
                        }
                        remaining -= extracted.getCount();
                    }
                }
            }
            if (remaining <= 0) {
                break;
            }
        }
        // If the slots yield less than the snapshot promised, the shortfall shows up as a smaller
        // count here.
        return result.copyWithCount(wanted - remaining);
    }

    // ---- Confirmed-craft reads: ignore the logistics reserve, respect the life-support hold ----

    public static int countForConfirmedCraft(ServerLevel level, HabitatControllerBlockEntity controller,
                                             ItemStack filter) {
        if (filter.isEmpty()) {
            return 0;
        }
        // Worked case: 40 of the exact stack, 50 of the item in total and a hold of 5 give min(40,
        // 45) = 40, whatever the logistics reserve is.
        InventorySnapshot snapshot = inventorySnapshot(level, controller);
        int matching = snapshot.totalsByStack().getOrDefault(StackKey.lookup(filter), 0);
        int total = snapshot.totalsByItem().getOrDefault(filter.getItem(), 0);
        // The craft may use reserved stock, but never the life-support hold.
        return Math.min(matching,
                Math.max(0, total - controller.getLifeSupportPriorityHold(filter)));
    }

    public static ItemStack extractForConfirmedCraft(ServerLevel level, HabitatControllerBlockEntity controller,
                                                     ItemStack filter, int amount, boolean simulate) {
        if (filter.isEmpty() || amount <= 0) {
            return ItemStack.EMPTY;
        }
        int wanted = Math.min(amount, countForConfirmedCraft(level, controller, filter));
        if (wanted <= 0) {
            return ItemStack.EMPTY;
        }
        if (simulate) {
            // No real extraction ran; report the quantity that is available.
            return filter.copyWithCount(wanted);
        }
        // Each matching slot is drained through repeated calls until the request is met or the
        // slot yields nothing; left ends as the part the walk could not find.
        int left = wanted;
        for (HabitatLogisticsCoreBlockEntity core : getCores(level, controller)) {
            for (int slot = 0; slot < core.getActiveSlotCount() && left > 0; slot++) {
                ItemStack stored = core.getStorage().getStackInSlot(slot);
                if (stored.isEmpty() || !ItemStack.isSameItemSameComponents(stored, filter)) {
                    continue;
                }
                while (left > 0) {
                    ItemStack actual = core.getStorage().extractItem(slot, left, false);
                    if (actual.isEmpty()) {
                        break;
                    }
                    left -= actual.getCount();
                }
            }
        }
        // Report only what was actually removed.
        return filter.copyWithCount(wanted - left);
    }

    /**
     * Extracts from the first slot matching {@code filter} (any non-empty slot when the filter is
     * empty) that has available stock, capped by that availability. Life-support requests are not
     * limited by the life-support priority hold.
     */
    private static ItemStack extractMatchingWithPriority(ServerLevel level, HabitatControllerBlockEntity controller,
                                                         ItemStack filter, int amount, boolean simulate,
                                                         boolean forLifeSupport) {
        // Availability is recomputed for each slot's own stack. With an empty filter, a later item
        // can therefore be served when an earlier one is fully reserved. Only one slot is used per
        // call, so the result can hold less than amount.
        if (amount <= 0) {
            return ItemStack.EMPTY;
        }
        for (HabitatLogisticsCoreBlockEntity core : getCores(level, controller)) {
            for (int slot = 0; slot < core.getActiveSlotCount(); slot++) {
                ItemStack stored = core.getStorage().getStackInSlot(slot);
                // The slot is skipped if it is empty, or if a filter is set and does not match;
                // with an empty filter every non-empty slot qualifies.
                if (stored.isEmpty() || !filter.isEmpty() && !ItemStack.isSameItemSameComponents(stored, filter)) {
                    continue;
                }
                int available = countAvailableMatching(level, controller, stored, forLifeSupport);
                if (available > 0) {
                    return core.getStorage().extractItem(slot, Math.min(amount, available), simulate);
                }
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Automation path: both the logistics reserve and the life-support hold limit what comes out.
     */
    public static ItemStack extractMatching(ServerLevel level, HabitatControllerBlockEntity controller, ItemStack filter, int amount, boolean simulate) {
        return extractMatchingWithPriority(level, controller, filter, amount, simulate, false);
    }

    /**
     * Moves every stack held by the cores at {@code roomCorePositions} into the rest of the
     * network. All-or-nothing: if the remaining cores cannot absorb everything, nothing moves and
     * false is returned. With {@code simulate} only the feasibility is checked. No source cores
     * means there is nothing to do.
     */
    public static boolean evacuateRoom(ServerLevel level, HabitatControllerBlockEntity controller,
                                       List<BlockPos> roomCorePositions, boolean simulate) {
        // Refuses if any of the controller's core positions is in an unloaded chunk, so a move is
        // planned only when all core chunks are loaded.
        for (BlockPos corePos : controller.getLogisticsCorePositions()) {
            if (!level.hasChunkAt(corePos)) {
                return false;
            }
        }

        // Positions are compared as packed longs. A room position with no loaded core contributes
        // no source.
        Set<Long> excluded = new HashSet<>();
        for (BlockPos pos : roomCorePositions) {
            excluded.add(pos.asLong());
        }
        List<HabitatLogisticsCoreBlockEntity> sources = new ArrayList<>();
        List<HabitatLogisticsCoreBlockEntity> destinations = new ArrayList<>();
        for (HabitatLogisticsCoreBlockEntity core : getCores(level, controller)) {
            if (excluded.contains(core.getBlockPos().asLong())) {
                sources.add(core);
            } else {
                destinations.add(core);
            }
        }
        // With no sources there is nothing to move, and true is returned in both modes.
        if (sources.isEmpty()) {
            return true;
        }
        // Any source with autoRemaining above zero blocks the whole evacuation before anything
        // changes.
        for (HabitatLogisticsCoreBlockEntity source : sources) {
            if (source.autoRemaining() > 0) {
                return false;
            }
        }

        // Saved patterns and the crafting upgrade follow to a surviving core;
        // upgrades that cannot be installed there are dropped as items.
        List<HabitatLogisticsCoreBlockEntity.SavedCraftingPattern> patternsToMove = new ArrayList<>();
        for (HabitatLogisticsCoreBlockEntity source : sources) {
            patternsToMove.addAll(source.getSavedCraftingPatterns());
        }
        long sourceCraftingUpgrades = sources.stream()
                .filter(HabitatLogisticsCoreBlockEntity::hasCraftingUpgrade)
                .count();
        boolean sourceHasUpgrade = sourceCraftingUpgrades > 0;
        boolean survivorHasUpgrade = destinations.stream()
                .anyMatch(HabitatLogisticsCoreBlockEntity::hasCraftingUpgrade);
        // Pattern target: the first survivor that already has the crafting upgrade; failing that,
        // the first survivor when some source had the upgrade; otherwise none. Patterns with no
        // target, or with a target that cannot import them all, abort before anything changes.
        HabitatLogisticsCoreBlockEntity craftingDestination = destinations.stream()
                .filter(HabitatLogisticsCoreBlockEntity::hasCraftingUpgrade)
                .findFirst()
                .orElse(sourceHasUpgrade && !destinations.isEmpty() ? destinations.get(0) : null);
        if (!patternsToMove.isEmpty() && (craftingDestination == null
                || !craftingDestination.canImportCraftingPatterns(patternsToMove))) {
            return false;
        }

        // Survivor free space, simulated first; a partial move would leave the
        // network in a half-drained state.
        List<ItemStack> destinationCopies = new ArrayList<>();
        // destinationOwners runs parallel to destinationCopies, one entry per active survivor slot
        // in core then slot order. The write-back below walks the same order with destIndex, so
        // both loops must stay in step.
        List<HabitatLogisticsCoreBlockEntity> destinationOwners = new ArrayList<>();
        for (HabitatLogisticsCoreBlockEntity core : destinations) {
            for (int i = 0; i < core.getActiveSlotCount(); i++) {
                destinationCopies.add(core.getStorage().getStackInSlot(i).copy());
                destinationOwners.add(core);
            }
        }
        List<ItemStack> toMove = new ArrayList<>();
        for (HabitatLogisticsCoreBlockEntity core : sources) {
            for (int i = 0; i < core.getActiveSlotCount(); i++) {
                ItemStack stack = core.getStorage().getStackInSlot(i);
                if (!stack.isEmpty()) {
                    toMove.add(stack.copy());
                }
            }
        }
        // Each source stack first merges into matching copies up to the owning core's limit, then
        // fills empty copies. Any leftover means the survivors cannot hold everything, and false
        // is returned with no change made.
        for (ItemStack stack : toMove) {
            ItemStack remaining = stack.copy();
            for (int i = 0; i < destinationCopies.size() && !remaining.isEmpty(); i++) {
                ItemStack dest = destinationCopies.get(i);
                if (!dest.isEmpty() && ItemStack.isSameItemSameComponents(dest, remaining)) {
                    // Room can come out negative when a copy is already above its limit; the room
                    // > 0 check then leaves that copy alone.
                    int room = Math.min(destinationOwners.get(i).getStackLimitFor(dest) - dest.getCount(), remaining.getCount());
                    if (room > 0) {
                        dest.grow(room);
                        remaining.shrink(room);
                    }
                }
            }
            for (int i = 0; i < destinationCopies.size() && !remaining.isEmpty(); i++) {
                ItemStack dest = destinationCopies.get(i);
                if (dest.isEmpty()) {
                    int moved = Math.min(destinationOwners.get(i).getStackLimitFor(remaining), remaining.getCount());
                    destinationCopies.set(i, remaining.copyWithCount(moved));
                    remaining.shrink(moved);
                }
            }
            if (!remaining.isEmpty()) {
                return false;
            }
        }
        // A dry run stops here once all feasibility checks pass; patterns, upgrades and items stay
        // as they are.
        if (simulate) {
            return true;
        }

        // The import was checked above; craftingDestination is non-null whenever
        // there are patterns to move.
        if (!patternsToMove.isEmpty()
                && !craftingDestination.importCraftingPatterns(patternsToMove)) {
            return false;
        }
        // Every source upgrade is refunded except one that installs on the pattern target. With
        // two sources holding the upgrade and no survivor holding one, the first survivor gets one
        // if installation succeeds, and one item drops at the controller. Had a survivor already
        // held one, both would drop.
        long craftingUpgradesToRefund = sourceCraftingUpgrades;
        if (craftingDestination != null && !survivorHasUpgrade
                && craftingDestination.installCraftingUpgrade()) {
            craftingUpgradesToRefund--;
        }
        for (long i = 0; i < craftingUpgradesToRefund; i++) {
            Block.popResource(level, controller.getBlockPos(),
                    new ItemStack(PlanetaryTerraforming.LOGISTICS_CRAFTING_UPGRADE.get()));
        }

        // Items move only after patterns and upgrades are settled. The survivors' slots are
        // overwritten with the planned copies, and every active source slot is emptied.
        int destIndex = 0;
        for (HabitatLogisticsCoreBlockEntity core : destinations) {
            for (int i = 0; i < core.getActiveSlotCount(); i++) {
                core.getStorage().setStackInSlot(i, destinationCopies.get(destIndex++));
            }
        }
        for (HabitatLogisticsCoreBlockEntity core : sources) {
            for (int i = 0; i < core.getActiveSlotCount(); i++) {
                core.getStorage().setStackInSlot(i, ItemStack.EMPTY);
            }
        }
        return true;
    }

    /**
     * Refund stacks for the upgrades installed in the cores at the given positions; unloaded
     * positions are skipped.
     */
    public static List<ItemStack> getInstalledStorageUpgrades(ServerLevel level, List<BlockPos> roomCorePositions) {
        // Looks cores up directly by position, without a controller and without the core cache.
        List<ItemStack> upgrades = new ArrayList<>();
        for (BlockPos pos : roomCorePositions) {
            if (!level.hasChunkAt(pos)) {
                continue;
            }
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof HabitatLogisticsCoreBlockEntity core) {
                upgrades.addAll(core.installedUpgradeRefunds());
            }
        }
        return upgrades;
    }

    // Drops the rack's crafting upgrade (once, if any core has it) and every
    // core's installed upgrade refunds.
    public static void dropAllRackUpgrades(ServerLevel level, HabitatControllerBlockEntity controller,
                                           BlockPos dropPos) {
        if (hasCraftingUpgrade(level, controller)) {
            Block.popResource(level, dropPos,
                    new ItemStack(PlanetaryTerraforming.LOGISTICS_CRAFTING_UPGRADE.get()));
        }
        for (HabitatLogisticsCoreBlockEntity core : getCores(level, controller)) {
            for (ItemStack upgrade : core.installedUpgradeRefunds()) {
                // Each refund is copied before dropping, so the stacks in the returned refund list
                // are not themselves placed in the world.
                Block.popResource(level, dropPos, upgrade.copy());
            }
        }
    }

    /**
     * Spills every active slot of every loaded core at dropPos and empties each slot after
     * dropping.
     */
    public static void dropAll(ServerLevel level, HabitatControllerBlockEntity controller, BlockPos dropPos) {
        for (HabitatLogisticsCoreBlockEntity core : getCores(level, controller)) {
            for (int i = 0; i < core.getActiveSlotCount(); i++) {
                ItemStack stack = core.getStorage().getStackInSlot(i);
                if (stack.isEmpty()) {
                    continue;
                }
                int remaining = stack.getCount();
                while (remaining > 0) {
                    // Split by the item's own max stack size, so a count above it still drops in
                    // valid stacks; for example, 150 of a 64-stack item drops as 64, 64 and 22.
                    int batch = Math.min(remaining, stack.getMaxStackSize());
                    Block.popResource(level, dropPos, stack.copyWithCount(batch));
                    remaining -= batch;
                }
                core.getStorage().setStackInSlot(i, ItemStack.EMPTY);
            }
        }
    }

    /**
     * Walks cores in getCores order, subtracting each core's active slot count. With cores of 9
     * and 18 slots, index 12 lands on slot 3 of the second core; an index of 27 or more, or any
     * negative index, gives null.
     */
    private static SlotRef findSlot(ServerLevel level, HabitatControllerBlockEntity controller, int networkSlot) {
        if (networkSlot < 0) {
            return null;
        }
        int cursor = networkSlot;
        for (HabitatLogisticsCoreBlockEntity core : getCores(level, controller)) {
            int slots = core.getActiveSlotCount();
            if (cursor < slots) {
                return new SlotRef(core, cursor);
            }
            cursor -= slots;
        }
        return null;
    }

    /**
     * Core and local slot index resolved by findSlot for one network slot.
     */
    private record SlotRef(HabitatLogisticsCoreBlockEntity core, int slot) {
    }
}

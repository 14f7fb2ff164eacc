/*
 * Tops up one machine inventory slot with items pulled from the habitat logistics network linked
 * to a controller. Candidates are tried in order. The first one that yields a withdrawal is
 * inserted, and its count is returned. Anything the slot refuses goes back to the network, or
 * drops at the controller. The reserved flag picks between stock confirmed for a craft and
 * ordinary available stock.
 */
package com.solnonex.planetaryterraforming.habitat;

import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

public final class HabitatMachineAutoInput {
    private HabitatMachineAutoInput() {
    }

    public static int stock(ServerLevel level, HabitatControllerBlockEntity controller,
            ItemStackHandler inventory, int slot, int targetCount, ItemStack... candidates) {
        // Uses ordinary available stock, not stock reserved for a confirmed craft.
        return stockForJob(level, controller, inventory, slot, targetCount, false,
                candidates);
    }

    public static int stockForJob(ServerLevel level, HabitatControllerBlockEntity controller,
            ItemStackHandler inventory, int slot, int targetCount, boolean useReserved,
            ItemStack... candidates) {
        if (controller == null || candidates.length == 0
                || HabitatLogisticsNetwork.getCores(level, controller).isEmpty()) {
            return 0;
        }
        ItemStack local = inventory.getStackInSlot(slot);
        // The fill target is capped by the slot limit and, when the slot already holds items, by
        // that item's stack size; with target 64 and 50 held, 14 are missing.
        int target = Math.min(inventory.getSlotLimit(slot), targetCount);
        if (!local.isEmpty()) {
            target = Math.min(target, local.getMaxStackSize());
        }
        int missing = target - local.getCount();
        if (missing <= 0) {
            return 0;
        }
        for (ItemStack candidate : candidates) {
            // Candidates are skipped when empty, rejected by the slot, or different from the item
            // already in it, since a slot holds one item type.
            if (candidate.isEmpty() || !inventory.isItemValid(slot, candidate)
                    || (!local.isEmpty()
                    && !ItemStack.isSameItemSameComponents(local, candidate))) {
                continue;
            }
            int available = useReserved
                    ? HabitatLogisticsNetwork.countForConfirmedCraft(level, controller,
                    candidate)
                    : HabitatLogisticsNetwork.countAvailableMatching(level, controller,
                    candidate);
            if (available <= 0) {
                continue;
            }
            // A request is capped by what is missing, what the network has and one stack; with 14
            // missing and 10 available, 10 are requested.
            int wanted = Math.min(missing, Math.min(available, candidate.getMaxStackSize()));
            ItemStack offered = candidate.copyWithCount(wanted);
            // A simulated insert measures how many the slot would take before anything leaves the
            // network.
            int space = wanted - inventory.insertItem(slot, offered, true).getCount();
            if (space <= 0) {
                continue;
            }
            ItemStack withdrawn = useReserved
                    ? HabitatLogisticsNetwork.extractForConfirmedCraft(level, controller,
                    candidate, space, false)
                    : HabitatLogisticsNetwork.extractMatchingTotal(level, controller,
                    candidate, space, false);
            if (!withdrawn.isEmpty()) {
                // The real insert can take fewer than the simulated one; the overflow goes back to
                // the network and, failing that, is dropped above the controller.
                ItemStack remainder = inventory.insertItem(slot, withdrawn, false);
                int inserted = withdrawn.getCount() - remainder.getCount();
                if (!remainder.isEmpty()) {
                    remainder = HabitatLogisticsNetwork.insertAny(level, controller,
                            remainder, false);
                    if (!remainder.isEmpty())
                        Containers.dropItemStack(level,
                                controller.getBlockPos().getX() + 0.5,
                                controller.getBlockPos().getY() + 1.0,
                                controller.getBlockPos().getZ() + 0.5, remainder);
                }
                // The call returns after the first candidate from which anything was withdrawn, so
                // at most one candidate is moved per call.
                return inserted;
            }
        }
        return 0;
    }
}

/*
 * Turns crafting-grid items into fluid costs, then checks or pays those costs from a habitat's
 * connected tanks. For water, the controller's workshop buffer is counted as well. ingredient
 * reads one stack, costs merges a grid into one entry per distinct fluid, and hasCosts checks that
 * list against available. draw repeats the availability check before it drains anything, so it
 * never drains part of a request when the sources cannot cover all of it. A null owner or an empty
 * sample gives 0 throughout.
 */
package com.solnonex.planetaryterraforming.habitat;

import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.HabitatFluidTankBlockEntity;
import com.solnonex.planetaryterraforming.machine.WaterCanisterHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public final class HabitatStoredFluids {

    private HabitatStoredFluids() {}

    /**
     * A full water canister counts as 1000 mB of water and is checked before the item's fluid
     * capability. Other items give a copy of their contained fluid, or EMPTY when they hold
     * nothing or a zero amount. The copy matters because costs later grows these stacks in place.
     */
    public static FluidStack ingredient(ItemStack stack) {
        if (stack.isEmpty()) return FluidStack.EMPTY;
        if (WaterCanisterHelper.isFullCanister(stack)) return new FluidStack(Fluids.WATER, 1_000);

        return FluidUtil.getFluidContained(stack)
                .filter(fluid -> !fluid.isEmpty() && fluid.getAmount() > 0)
                .map(FluidStack::copy)
                .orElse(FluidStack.EMPTY);
    }

    public static boolean isFluidIngredient(ItemStack stack) {
        return !ingredient(stack).isEmpty();
    }

    /**
     * Same as the four-argument form with allowProtectedReserve false, so tanks are counted
     * through availableFluid.
     */
    public static int available(ServerLevel level, HabitatControllerBlockEntity owner, FluidStack sample) {
        return available(level, owner, sample, false);
    }

    public static int available(ServerLevel level, HabitatControllerBlockEntity owner,
                                FluidStack sample, boolean allowProtectedReserve) {
        if (owner == null || sample.isEmpty()) return 0;
        // allowProtectedReserve decides which count the tank part uses: totalFluid when true,
        // availableFluid when false.
        int stored = allowProtectedReserve
                ? HabitatFluidTankBlockEntity.totalFluid(level, owner, sample)
                : HabitatFluidTankBlockEntity.availableFluid(level, owner, sample);
        // Only water adds the workshop buffer's available amount. For example, 3000 mB in tanks
        // plus 500 mB in the buffer gives 3500 for water, while any other fluid would give 3000.
        return sample.is(Fluids.WATER) ? stored + owner.getWorkshopWaterAvailable() : stored;
    }

    /**
     * Unlike available, tanks are always counted with totalFluid, and water adds
     * getLocalWaterStored rather than getWorkshopWaterAvailable.
     */
    public static int total(ServerLevel level, HabitatControllerBlockEntity owner, FluidStack sample) {
        if (owner == null || sample.isEmpty()) return 0;
        int stored = HabitatFluidTankBlockEntity.totalFluid(level, owner, sample);
        return sample.is(Fluids.WATER) ? stored + owner.getLocalWaterStored() : stored;
    }

    public static int draw(ServerLevel level, HabitatControllerBlockEntity owner,
                           FluidStack fluid, boolean simulate) {
        return draw(level, owner, fluid, simulate, false);
    }

    public static int draw(ServerLevel level, HabitatControllerBlockEntity owner,
                           FluidStack fluid, boolean simulate, boolean allowProtectedReserve) {
        if (owner == null || fluid.isEmpty()) return 0;
        // If the combined sources cannot cover the full amount, nothing is drained and 0 is
        // returned.
        if (available(level, owner, fluid, allowProtectedReserve) < fluid.getAmount()) return 0;
        // Once the check passes, a simulation reports the full amount without touching the tanks
        // or the buffer.
        if (simulate) return fluid.getAmount();

        FluidStack fromTanks = HabitatFluidTankBlockEntity.drainConnectedTanks(
                level, owner, fluid, IFluidHandler.FluidAction.EXECUTE, allowProtectedReserve);
        int extracted = fromTanks.getAmount();

        if (fluid.is(Fluids.WATER)) {
            // Tanks are drained first, and only the shortfall is asked of the workshop buffer. For
            // example, requesting 1500 mB after 1000 mB came from tanks asks the buffer for 500.
            extracted += owner.extractWorkshopWater(fluid.getAmount() - extracted, false);
        }

        return extracted;
    }

    /**
     * Two full canisters in the grid become one 2000 mB water entry. Stacks with the same fluid
     * but different components stay as separate entries. An empty grid gives an empty list.
     */
    public static List<FluidStack> costs(List<ItemStack> grid) {
        List<FluidStack> costs = new ArrayList<>();

        for (ItemStack slot : grid) {
            FluidStack fluid = ingredient(slot);
            if (fluid.isEmpty()) continue;

            boolean combined = false;
            for (FluidStack existing : costs) {
                if (FluidStack.isSameFluidSameComponents(existing, fluid)) {
                    // Grows the list entry in place. That entry is a fresh stack from ingredient,
                    // so the fluid held by the grid item is not changed.
                    existing.grow(fluid.getAmount());
                    combined = true;
                    break;
                }
            }

            if (!combined) {
                costs.add(fluid);
            }
        }

        return costs;
    }

    /**
     * Each merged cost is checked on its own against available, without the protected reserve. An
     * empty list returns true.
     */
    public static boolean hasCosts(ServerLevel level, HabitatControllerBlockEntity owner, List<FluidStack> costs) {
        for (FluidStack cost : costs) {
            if (available(level, owner, cost) < cost.getAmount()) {
                return false;
            }
        }

        return true;
    }
}

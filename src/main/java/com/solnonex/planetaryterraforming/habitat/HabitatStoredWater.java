/*
 * Water-only counterpart of the fluid helpers. It counts and drains water from a habitat's tanks
 * plus the controller's workshop buffer, and treats water buckets and full canisters as water
 * ingredients. A null controller gives 0 from every count and draw.
 */
package com.solnonex.planetaryterraforming.habitat;

import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.HabitatFluidTankBlockEntity;
import com.solnonex.planetaryterraforming.machine.WaterCanisterHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class HabitatStoredWater {

    private HabitatStoredWater() {}

    public static boolean isWaterIngredient(ItemStack stack) {
        return stack.is(Items.WATER_BUCKET) || WaterCanisterHelper.isFullCanister(stack);
    }

    public static int available(ServerLevel level, HabitatControllerBlockEntity controller) {
        if (controller == null) return 0;

        // Tanks are counted through availableHabitatWater here, while total uses the water field
        // of the tank totals plus getLocalWaterStored.
        return HabitatFluidTankBlockEntity.availableHabitatWater(level, controller)
                + controller.getWorkshopWaterAvailable();
    }

    public static int total(ServerLevel level, HabitatControllerBlockEntity controller) {
        if (controller == null) return 0;

        return HabitatFluidTankBlockEntity.getTotals(level, controller).water()
                + controller.getLocalWaterStored();
    }

    public static int draw(ServerLevel level, HabitatControllerBlockEntity controller,
                           int requestedMb, boolean simulate) {
        // A zero or negative request returns 0 before any lookup. A request larger than available
        // also returns 0 without draining anything.
        if (controller == null || requestedMb <= 0) return 0;
        if (available(level, controller) < requestedMb) return 0;
        if (simulate) return requestedMb;

        int fromTanks = HabitatFluidTankBlockEntity.drainHabitatWater(level, controller, requestedMb, false);
        // Whatever the tanks did not supply is taken from the buffer. For example, 800 of 1000 mB
        // from tanks leaves 200 for the buffer.
        int fromLifeSupportBuffer = controller.extractWorkshopWater(requestedMb - fromTanks, false);
        return fromTanks + fromLifeSupportBuffer;
    }
}

package com.solnonex.planetaryterraforming.blockentity;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.habitat.HabitatLifeSupportRuntime;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Service panel (oxygen processor or environment controller) on a habitat wall. It stores nothing:
 * its menus and capabilities act on the controller that owns the panel's position, and read as
 * empty while no controller is found.
 */
public class HabitatLifeSupportPanelBlockEntity extends BlockEntity {
    /** The controller's bucket and canister output; the only service slot automation may empty. */
    private static final int SERVICE_OUTPUT_SLOT = 4;

    private final IItemHandler itemView = new ServiceItemView();
    private final IFluidHandler fluidView = new WaterView();
    private final IEnergyStorage energyView = new GridEnergyView();

    public HabitatLifeSupportPanelBlockEntity(BlockPos pos, BlockState state) {
        super(PlanetaryTerraforming.HABITAT_SERVICE_PANEL_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * Returns null on the client, since the controller lookup needs a ServerLevel.
     */
    public HabitatControllerBlockEntity findController() {
        return level instanceof ServerLevel serverLevel
                ? HabitatLifeSupportRuntime.findControllerForNetworkPosition(serverLevel, worldPosition)
                : null;
    }

    public IItemHandler getItemHandler() { return itemView; }
    public IFluidHandler getFluidHandler() { return fluidView; }
    public IEnergyStorage getEnergyStorage() { return energyView; }

    /**
     * The controller's six service slots. Inserts follow the controller's own slot rules (water,
     * carbon, upgrades, oxygen tank); only the output slot can be extracted from, so pipes never
     * pull supplies back out.
     */
    private class ServiceItemView implements IItemHandler {
        private IItemHandler service() {
            HabitatControllerBlockEntity controller = findController();
            return controller == null ? null : controller.getServiceInventory();
        }

        @Override public int getSlots() {
            IItemHandler service = service();
            return service == null ? 0 : service.getSlots();
        }

        @Override public ItemStack getStackInSlot(int slot) {
            IItemHandler service = service();
            return service == null ? ItemStack.EMPTY : service.getStackInSlot(slot);
        }

        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            IItemHandler service = service();
            return service == null ? stack : service.insertItem(slot, stack, simulate);
        }

        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
            IItemHandler service = service();
            return service == null || slot != SERVICE_OUTPUT_SLOT ? ItemStack.EMPTY : service.extractItem(slot, amount, simulate);
        }

        @Override public int getSlotLimit(int slot) {
            IItemHandler service = service();
            return service == null ? 0 : service.getSlotLimit(slot);
        }

        @Override public boolean isItemValid(int slot, ItemStack stack) {
            IItemHandler service = service();
            return service != null && service.isItemValid(slot, stack);
        }
    }

    /**
     * The controller's life-support water buffer as one fill-only tank. Piped water goes in
     * through insertPipedWater; nothing can be drained, so the breathing supply stays put.
     */
    private class WaterView implements IFluidHandler {
        @Override public int getTanks() { return 1; }

        @Override public FluidStack getFluidInTank(int tank) {
            HabitatControllerBlockEntity controller = findController();
            int water = controller == null ? 0 : controller.getLocalWaterStored();
            return water <= 0 ? FluidStack.EMPTY : new FluidStack(Fluids.WATER, water);
        }

        @Override public int getTankCapacity(int tank) {
            // Stored plus the room a simulated fill of everything reports.
            HabitatControllerBlockEntity controller = findController();
            return controller == null ? 0
                    : controller.getLocalWaterStored() + controller.insertPipedWater(Integer.MAX_VALUE, true);
        }

        @Override public boolean isFluidValid(int tank, FluidStack stack) { return stack.is(Fluids.WATER); }

        @Override public int fill(FluidStack resource, FluidAction action) {
            HabitatControllerBlockEntity controller = findController();
            return controller == null || !resource.is(Fluids.WATER) ? 0
                    : controller.insertPipedWater(resource.getAmount(), !action.execute());
        }

        @Override public FluidStack drain(FluidStack resource, FluidAction action) { return FluidStack.EMPTY; }
        @Override public FluidStack drain(int maxDrain, FluidAction action) { return FluidStack.EMPTY; }
    }

    /** The habitat grid: receiving charges it, extracting only takes what lies above its life-support hold. */
    private class GridEnergyView implements IEnergyStorage {
        @Override public int receiveEnergy(int toReceive, boolean simulate) {
            HabitatControllerBlockEntity controller = findController();
            return controller == null ? 0 : controller.receiveGridEnergy(toReceive, simulate);
        }

        @Override public int extractEnergy(int toExtract, boolean simulate) {
            HabitatControllerBlockEntity controller = findController();
            return controller == null ? 0 : controller.extractGridEnergyForExternal(toExtract, simulate);
        }

        @Override public int getEnergyStored() {
            HabitatControllerBlockEntity controller = findController();
            return controller == null ? 0 : controller.getEnergyStored();
        }

        @Override public int getMaxEnergyStored() {
            HabitatControllerBlockEntity controller = findController();
            return controller == null ? 0 : controller.getEnergyCapacity();
        }

        @Override public boolean canExtract() { return findController() != null; }
        @Override public boolean canReceive() { return findController() != null; }
    }
}

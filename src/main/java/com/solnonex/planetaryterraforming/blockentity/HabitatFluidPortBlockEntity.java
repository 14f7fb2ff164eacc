package com.solnonex.planetaryterraforming.blockentity;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.block.HabitatFluidPortBlock;
import com.solnonex.planetaryterraforming.habitat.HabitatLifeSupportRuntime;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * Wall port that exposes one assigned fluid of the habitat's fluid pool (every tank connected to
 * the controller that owns the port) as a single tank. Filling spreads over the tanks assigned to
 * that fluid; draining respects the controller's water and lava reserves.
 */
public class HabitatFluidPortBlockEntity extends BlockEntity {
    /** Amount 1 only names the fluid and its components; the block's default FLUID state is WATER. */
    private FluidStack assigned = new FluidStack(Fluids.WATER, 1);

    private final IFluidHandler poolView = new IFluidHandler() {
        @Override public int getTanks() { return 1; }

        @Override public FluidStack getFluidInTank(int tank) {
            HabitatControllerBlockEntity controller = controller();
            int amount = controller == null ? 0 : HabitatFluidTankBlockEntity.totalFluid((ServerLevel) level, controller, assigned);
            return amount <= 0 ? FluidStack.EMPTY : assigned.copyWithAmount(amount);
        }

        @Override public int getTankCapacity(int tank) {
            HabitatControllerBlockEntity controller = controller();
            return controller == null ? 0 : HabitatFluidTankBlockEntity.fluidCapacity((ServerLevel) level, controller, assigned);
        }

        @Override public boolean isFluidValid(int tank, FluidStack stack) {
            return FluidStack.isSameFluidSameComponents(assigned, stack);
        }

        @Override public int fill(FluidStack resource, FluidAction action) {
            HabitatControllerBlockEntity controller = controller();
            return controller == null || !isFluidValid(0, resource) ? 0
                    : HabitatFluidTankBlockEntity.fillConnectedTanks((ServerLevel) level, controller, resource, action);
        }

        @Override public FluidStack drain(FluidStack resource, FluidAction action) {
            HabitatControllerBlockEntity controller = controller();
            return controller == null || !isFluidValid(0, resource) ? FluidStack.EMPTY
                    : HabitatFluidTankBlockEntity.drainConnectedTanks((ServerLevel) level, controller, resource, action);
        }

        @Override public FluidStack drain(int maxDrain, FluidAction action) {
            return drain(assigned.copyWithAmount(maxDrain), action);
        }
    };

    public HabitatFluidPortBlockEntity(BlockPos pos, BlockState state) {
        super(PlanetaryTerraforming.HABITAT_FLUID_PORT_BLOCK_ENTITY.get(), pos, state);
    }

    public IFluidHandler getFluidHandler() { return poolView; }

    public String fluidName() { return assigned.getHoverName().getString(); }

    /** Assigns the fluid held by a sampled container and shows WATER, LAVA or OTHER on the block. */
    public void assignFluid(FluidStack fluid) {
        assigned = fluid.copyWithAmount(1);
        setChanged();
        BlockState state = getBlockState();
        HabitatFluidPortBlock.FluidMode mode = assigned.is(Fluids.WATER) ? HabitatFluidPortBlock.FluidMode.WATER
                : assigned.is(Fluids.LAVA) ? HabitatFluidPortBlock.FluidMode.LAVA : HabitatFluidPortBlock.FluidMode.OTHER;
        if (level != null && state.getValue(HabitatFluidPortBlock.FLUID) != mode) {
            level.setBlock(worldPosition, state.setValue(HabitatFluidPortBlock.FLUID, mode), Block.UPDATE_ALL);
        }
    }

    /** Follows the block's water/lava toggle, which has already set the FLUID state. */
    public void selectBuiltIn(boolean water) {
        assigned = new FluidStack(water ? Fluids.WATER : Fluids.LAVA, 1);
        setChanged();
    }

    /** Null on the client and while no controller owns the port's position. */
    private HabitatControllerBlockEntity controller() {
        return level instanceof ServerLevel serverLevel
                ? HabitatLifeSupportRuntime.findControllerForNetworkPosition(serverLevel, worldPosition)
                : null;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Fluid", assigned.save(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        FluidStack loaded = tag.contains("Fluid") ? FluidStack.parseOptional(registries, tag.getCompound("Fluid")) : FluidStack.EMPTY;
        // A missing or unreadable fluid falls back to water, the block's default.
        assigned = loaded.isEmpty() ? new FluidStack(Fluids.WATER, 1) : loaded.copyWithAmount(1);
    }
}

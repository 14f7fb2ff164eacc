/*
 * Bridges Forge Energy between neighbouring blocks and the habitat grid, whose controller the
 * life-support runtime finds from this block's position. The block type decides the mode. An
 * intake accepts energy through the exposed storage view and passes it into the controller. An
 * outlet lets neighbours pull through that view and also, on each server tick, pushes grid energy
 * into adjacent receivers. The controller is looked up again on every call, so no grid reference
 * is kept between calls, and without a controller every energy operation returns zero.
 */
package com.solnonex.planetaryterraforming.blockentity;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.block.HabitatPowerConnectorBlock;
import com.solnonex.planetaryterraforming.habitat.HabitatLifeSupportRuntime;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

public class HabitatPowerConnectorBlockEntity extends BlockEntity {
    /**
     * A single view instance is handed out as the capability; its methods check the mode and look
     * up the controller on each call rather than caching either.
     */
    private final IEnergyStorage energyView = new ConnectorEnergyView();

    public HabitatPowerConnectorBlockEntity(BlockPos pos, BlockState state) {
        super(PlanetaryTerraforming.HABITAT_POWER_CONNECTOR_BLOCK_ENTITY.get(), pos, state);
    }

    public IEnergyStorage getEnergyStorage() {
        return energyView;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, HabitatPowerConnectorBlockEntity connector) {
        // Outlets push habitat grid power into neighbouring energy receivers.
        if (level.isClientSide || connector.getMode() != HabitatPowerConnectorBlock.Mode.OUTLET) {
            return;
        }

        HabitatControllerBlockEntity controller = connector.findController();
        if (controller == null) {
            return;
        }

        // Caps the total FE this outlet moves per tick across all six sides; each side's amount
        // pulled from the grid is subtracted, including any part later returned to it.
        int budget = 10000;
        Direction[] sides = Direction.values();
        // Rotates the first side with game time, so no side is always served first when the budget
        // runs out; at game time 13 with six directions the loop starts at index 1.
        int start = Math.floorMod(level.getGameTime(), sides.length);
        for (int i = 0; i < sides.length && budget > 0; i++) {
            Direction dir = sides[(start + i) % sides.length];
            BlockPos target = pos.relative(dir);
            // Neighbouring connectors are skipped, so outlets hand power only to other kinds of
            // blocks.
            if (level.getBlockEntity(target) instanceof HabitatPowerConnectorBlockEntity) {
                continue;
            }
            // Prefer the capability exposed on the touching side, falling back to the unsided one.
            IEnergyStorage receiver = level.getCapability(Capabilities.EnergyStorage.BLOCK, target, dir.getOpposite());
            if (receiver == null || !receiver.canReceive()) {
                receiver = level.getCapability(Capabilities.EnergyStorage.BLOCK, target, null);
            }
            if (receiver == null || !receiver.canReceive()) {
                continue;
            }

            // Simulated grid extraction; zero means the grid has nothing to give, so the remaining
            // sides are not tried this tick.
            int offered = controller.extractGridEnergyForExternal(budget, true);
            if (offered <= 0) {
                return;
            }
            int accepted = receiver.receiveEnergy(offered, true);
            if (accepted <= 0) {
                continue;
            }
            // Only the amount both the grid and the receiver agreed to in simulation is really
            // extracted.
            int extracted = controller.extractGridEnergyForExternal(Math.min(offered, accepted), false);
            if (extracted <= 0) {
                return;
            }
            int inserted = receiver.receiveEnergy(extracted, false);
            // Whatever the receiver refused despite its simulation is put back into the grid so no
            // energy is lost.
            if (inserted < extracted) {
                controller.receiveGridEnergy(extracted - inserted, false);
            }
            budget -= extracted;
        }
    }

    public String getStatusText() {
        HabitatControllerBlockEntity controller = findController();
        String kind = getMode() == HabitatPowerConnectorBlock.Mode.INTAKE ? "Grid Intake" : "Power Outlet";
        if (controller == null) {
            return kind + " | No habitat grid detected";
        }
        return kind + " | " + controller.getEnergyStored() + "/" + controller.getEnergyCapacity() + " FE";
    }

    private HabitatPowerConnectorBlock.Mode getMode() {
        // Only the intake block counts as intake; any other block state is treated as an outlet.
        return getBlockState().is(PlanetaryTerraforming.HABITAT_GRID_INTAKE.get())
            ? HabitatPowerConnectorBlock.Mode.INTAKE
            : HabitatPowerConnectorBlock.Mode.OUTLET;
    }

    private HabitatControllerBlockEntity findController() {
        // On the client there is no server level, so no controller is found and callers fall back
        // to their empty results.
        if (level instanceof ServerLevel serverLevel) {
            return HabitatLifeSupportRuntime.findControllerForNetworkPosition(serverLevel, worldPosition);
        }
        return null;
    }

    private class ConnectorEnergyView implements IEnergyStorage {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            if (getMode() != HabitatPowerConnectorBlock.Mode.INTAKE) {
                return 0;
            }
            HabitatControllerBlockEntity controller = findController();
            if (controller == null) {
                return 0;
            }
            return controller.receiveGridEnergy(maxReceive, simulate);
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            if (getMode() != HabitatPowerConnectorBlock.Mode.OUTLET) {
                return 0;
            }
            HabitatControllerBlockEntity controller = findController();
            if (controller == null) {
                return 0;
            }
            return controller.extractGridEnergyForExternal(maxExtract, simulate);
        }

        /**
         * Stored and capacity mirror the whole habitat grid held by the controller, not a buffer
         * inside this block.
         */
        @Override
        public int getEnergyStored() {
            HabitatControllerBlockEntity controller = findController();
            return controller == null ? 0 : controller.getEnergyStored();
        }

        @Override
        public int getMaxEnergyStored() {
            HabitatControllerBlockEntity controller = findController();
            return controller == null ? 0 : controller.getEnergyCapacity();
        }

        @Override
        public boolean canExtract() {
            return getMode() == HabitatPowerConnectorBlock.Mode.OUTLET;
        }

        @Override
        public boolean canReceive() {
            return getMode() == HabitatPowerConnectorBlock.Mode.INTAKE;
        }
    }
}

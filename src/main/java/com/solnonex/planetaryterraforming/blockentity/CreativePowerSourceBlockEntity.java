/*
 * Pushes energy as a block entity: on each server tick it hands its position and a fixed 10,000 FE
 * to EnergyOutputHelper.pushInfiniteEnergy. It keeps no stored energy or other state of its own.
 */
package com.solnonex.planetaryterraforming.blockentity;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.machine.EnergyOutputHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Server-side infinite Forge Energy source for creative/debug use. */
public class CreativePowerSourceBlockEntity extends BlockEntity {
    private static final int FE_PER_TICK = 10_000;

    public CreativePowerSourceBlockEntity(BlockPos pos, BlockState state) {
        super(PlanetaryTerraforming.CREATIVE_POWER_SOURCE_BLOCK_ENTITY.get(), pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state,
                            CreativePowerSourceBlockEntity source) {
        // Energy output happens only on the server, so client ticks end here.
        if (level.isClientSide) {
            return;
        }
        EnergyOutputHelper.pushInfiniteEnergy(level, pos, FE_PER_TICK);
    }
}

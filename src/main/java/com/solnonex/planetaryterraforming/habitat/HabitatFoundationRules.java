package com.solnonex.planetaryterraforming.habitat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Decides whether a deployer may overwrite a foundation cell, one of the ground layers under a
 * habitat floor. Terrain, air, fluids and loose blocks are simply built over, but a block with a
 * block entity (a machine, a chest, a deployer) is never destroyed: the player has to move it
 * first, and such cells show as amber markers.
 */
public final class HabitatFoundationRules {
    private HabitatFoundationRules() {
    }

    public static boolean canReplace(Level level, BlockPos pos) {
        return level.getBlockEntity(pos) == null;
    }
}

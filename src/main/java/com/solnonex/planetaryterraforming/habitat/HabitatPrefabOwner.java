package com.solnonex.planetaryterraforming.habitat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Owner of blocks generated as part of a habitat prefab.
 */
public interface HabitatPrefabOwner {
    boolean ownsGeneratedBlock(BlockPos worldPos);

    void releaseGeneratedBlock(BlockPos worldPos);

    /**
     * Acts on the whole generated structure, unlike release, which takes one position.
     */
    void removeGeneratedStructure(Level level);
}

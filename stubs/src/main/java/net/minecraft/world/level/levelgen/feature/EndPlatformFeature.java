// Stand-in for Minecraft's EndPlatformFeature: the real one cannot be had here.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class EndPlatformFeature {
    private EndPlatformFeature() {
    }

    /** A 5x5 obsidian floor just below pos, with three layers of air from pos up. */
    public static void createEndPlatform(Level level, BlockPos pos, boolean dropBlocks) {
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = -1; dy < 3; dy++) {
                    BlockPos target = pos.offset(dx, dy, dz);
                    BlockState state = (dy == -1 ? Blocks.OBSIDIAN : Blocks.AIR).defaultBlockState();
                    if (level.getBlockState(target) != state) {
                        if (dropBlocks) {
                            level.destroyBlock(target, true);
                        }
                        level.setBlock(target, state, 3);
                    }
                }
            }
        }
    }
}

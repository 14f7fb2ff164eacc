// Stand-in for Minecraft's FallingBlock: the real game cannot be had here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Sand and gravel; the stand-in has no falling-block entity, so they stay where they are. */
public class FallingBlock extends Block {
    public FallingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Whether a falling block could fall into this state: air, fluids and replaceable blocks. */
    public static boolean isFree(BlockState state) {
        return state.isAir() || state.canBeReplaced() || !state.getFluidState().isEmpty();
    }
}

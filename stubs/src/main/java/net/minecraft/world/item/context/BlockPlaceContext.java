// Stand-in for Minecraft's BlockPlaceContext: the real game cannot be had here.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

/** Where a block item would put its block: the clicked block if it can be replaced, else the block in front of the face. */
public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    private final boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
        replaceClicked = getLevel().getBlockState(context.getClickedPos()).canBeReplaced();
        relativePos = replaceClicked ? context.getClickedPos() : context.getClickedPos().relative(context.getClickedFace());
    }

    @Override public BlockPos getClickedPos() { return relativePos; }
    public boolean canPlace() { return replaceClicked || getLevel().getBlockState(relativePos).canBeReplaced(); }

}

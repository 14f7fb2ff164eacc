/*
 * A wall-panel port block whose mode, input or output, is fixed by its constructor rather than
 * stored in block state. Output ports set a filter from a held item and clear it on a sneaking
 * empty-handed click. Every other empty-handed click, on either mode, prints the block entity's
 * status text. All changes happen on the server.
 */
package com.solnonex.planetaryterraforming.block;

import com.solnonex.planetaryterraforming.blockentity.HabitatLogisticsPortBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class HabitatLogisticsPortBlock extends AbstractHabitatWallPanelBlock implements EntityBlock {
    public enum Mode {INPUT, OUTPUT}

    /**
     * The field is final, so every placed block of one registered instance shares the same mode.
     */
    private final Mode mode;

    public HabitatLogisticsPortBlock(Properties properties, Mode mode) {
        super(properties);
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HabitatLogisticsPortBlockEntity(pos, state);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hitResult) {
        // Output ports take a held item as their filter; an empty hand falls through to useWithoutItem.
        if (mode == Mode.OUTPUT && !stack.isEmpty()) {
            if (!level.isClientSide) {
                BlockEntity blockEntity = level.getBlockEntity(pos);
                if (blockEntity instanceof HabitatLogisticsPortBlockEntity port) {
                    // The held stack is not shrunk; setting the filter consumes nothing.
                    port.setFilter(stack);
                    player.displayClientMessage(Component.literal("Output filter: " + stack.getHoverName().getString()), false);
                }
            }
            return ItemInteractionResult.SUCCESS;
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hitResult) {
        if (!level.isClientSide) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof HabitatLogisticsPortBlockEntity port) {
                // Input ports ignore sneaking and always show their status.
                if (mode == Mode.OUTPUT && player.isShiftKeyDown()) {
                    port.clearFilter();
                    player.displayClientMessage(Component.literal("Output filter cleared"), false);
                } else {
                    player.displayClientMessage(Component.literal(port.getStatusText()), false);
                }
            }
        }
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}

package com.solnonex.planetaryterraforming.block;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Shared body of the habitat deployer blocks. All the work is in the block entity: the block makes
 * it, ticks it on the server and shows its status text when used. Breaking a deployer is handled
 * in HabitatBreakEvents.
 */
public abstract class AbstractHabitatDeployerBlock<E extends BlockEntity> extends Block implements EntityBlock {
    private final Supplier<BlockEntityType<E>> type;
    private final BlockEntityTicker<E> ticker;
    private final Function<E, String> statusText;

    protected AbstractHabitatDeployerBlock(BlockBehaviour.Properties properties, Supplier<BlockEntityType<E>> type,
                                           BlockEntityTicker<E> ticker, Function<E, String> statusText) {
        super(properties);
        this.type = type;
        this.ticker = ticker;
        this.statusText = statusText;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return type.get().create(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> blockEntityType) {
        // Deployment runs on the server only. The cast holds because only this deployer's own type
        // gets the ticker.
        return level.isClientSide || blockEntityType != type.get() ? null : (BlockEntityTicker<T>) ticker;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null || blockEntity.getType() != type.get()) return InteractionResult.PASS;
        // The status can be long (the waiting reason plus the marker legend), so it goes to chat.
        if (!level.isClientSide) player.displayClientMessage(Component.literal(statusText.apply((E) blockEntity)), false);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}

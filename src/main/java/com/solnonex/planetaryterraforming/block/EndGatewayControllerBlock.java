package com.solnonex.planetaryterraforming.block;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.blockentity.EndGatewayControllerBlockEntity;
import com.solnonex.planetaryterraforming.menu.EndGatewayMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Controller of a built End Gateway; the deployer subclasses it. Both hold the shared
 * EndGatewayControllerBlockEntity, and FACING is HORIZONTAL_FACING itself, which that entity
 * reads on either block. The gateway is built behind the block, away from the placing player.
 */
public class EndGatewayControllerBlock extends AbstractFacingBlock implements EntityBlock {
    public EndGatewayControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new EndGatewayControllerBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide || type != PlanetaryTerraforming.END_GATEWAY_CONTROLLER_BLOCK_ENTITY.get()
                ? null
                : (tickLevel, pos, tickState, be) -> {
                    if (be instanceof EndGatewayControllerBlockEntity gateway) {
                        EndGatewayControllerBlockEntity.tick(tickLevel, pos, tickState, gateway);
                    }
                };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hitResult) {
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof EndGatewayControllerBlockEntity gateway) {
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (containerId, inventory, user) -> new EndGatewayMenu(containerId, inventory, gateway),
                    Component.literal("End Gateway")));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A finished deployment swaps the deployer for the controller and carries the contents
        // over itself, so only leaving the gateway blocks closes the portal and drops the items.
        if (!(newState.getBlock() instanceof EndGatewayControllerBlock)
                && level.getBlockEntity(pos) instanceof EndGatewayControllerBlockEntity gateway) {
            gateway.onControllerRemoved();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}

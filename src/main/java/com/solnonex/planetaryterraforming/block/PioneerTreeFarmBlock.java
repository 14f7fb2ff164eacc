/*
 * Controls the tree farm through its block entity, which the block creates and ticks only on the
 * server. A click either repairs the frame or shows a status line. Removing the block takes down
 * everything the farm placed and registered. That teardown finds the frame from the old state's
 * FACING, so the facing set at placement has to stay with the block for the frame to be found
 * later.
 */
package com.solnonex.planetaryterraforming.block;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.blockentity.PioneerTreeFarmBlockEntity;
import com.solnonex.planetaryterraforming.restoration.HabitatRestorationProtection;
import com.solnonex.planetaryterraforming.restoration.PioneerTreeFarmAreas;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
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
 * Controller of the pioneer tree farm. FACING is the farm's outward side: it faces the placing
 * player, and the 9x9 farm is built behind it. Removing it takes down the frame and the farm's
 * registered areas.
 */
public class PioneerTreeFarmBlock extends AbstractFacingBlock implements EntityBlock {
    public PioneerTreeFarmBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PioneerTreeFarmBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client and any other block entity type get no ticker, so farm work happens only on
        // the server.
        return level.isClientSide || type != PlanetaryTerraforming.PIONEER_TREE_FARM_BLOCK_ENTITY.get()
                ? null
                : (tickLevel, pos, tickState, be) -> {
                    if (be instanceof PioneerTreeFarmBlockEntity farm) {
                        PioneerTreeFarmBlockEntity.tick(tickLevel, pos, farm);
                    }
                };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hitResult) {
        // Matching ServerLevel both limits the action to the server and gives isOperational and
        // repairFrame the level they need. On the client nothing is sent, and sidedSuccess still
        // returns success.
        if (level instanceof ServerLevel server && level.getBlockEntity(pos) instanceof PioneerTreeFarmBlockEntity farm) {
            // A finished farm with missing frame pieces is repaired; otherwise the status is shown.
            String message = farm.isComplete() && !farm.isOperational(server)
                    ? farm.repairFrame(server)
                    : farm.getStatusText();
            player.displayClientMessage(Component.literal(message), false);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A change within the same block, such as rotate turning FACING, keeps the farm. Any other
        // replacement, or a break, tears the frame down and drops both registrations for this
        // position.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel server) {
            // FACING is read from the old state because it tells removeFrame which side the
            // footprint lies on, and the new block may not have that property.
            PioneerTreeFarmBlockEntity.removeFrame(server, pos, state.getValue(FACING));
            PioneerTreeFarmAreas.unregister(server, pos);
            HabitatRestorationProtection.unregister(server, pos);
        }
        // Runs after the teardown in both branches, so the base class still removes the block
        // entity when the block changes.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}

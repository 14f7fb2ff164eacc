/*
 * A thin vertical portal block. When a server-side player is inside it, the block searches a fixed
 * set of nearby positions for an EndGatewayControllerBlockEntity that claims this cell, and asks
 * that controller to teleport the player. The first controller that matches wins.
 */
package com.solnonex.planetaryterraforming.block;

import com.solnonex.planetaryterraforming.blockentity.EndGatewayControllerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class EndGatewayPortalBlock extends Block {
    /**
     * Box coordinates are in pixels from 0 to 16. The shape is full width on x and full height,
     * but only 6 pixels thick, centred on z from 5 to 11.
     */
    private static final VoxelShape SHAPE = box(0.0, 0.0, 5.0, 16.0, 16.0, 11.0);

    public EndGatewayPortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Only players on the server are handled. Anyone on portal cooldown or riding another
        // entity is ignored, which stops the teleport from repeating on every tick.
        if (!(level instanceof ServerLevel serverLevel) || !(entity instanceof ServerPlayer player)
                || player.isOnPortalCooldown() || player.isPassenger()) return;
        // The search covers 4 facings × 7 depths (2 to 8 below) × 7 sideways offsets, which is 196
        // candidate anchors.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            Direction side = facing.getClockWise();
            for (int up = 2; up <= 8; up++)
                for (int across = -3; across <= 3; across++) {
                    // The anchor is 7 blocks ahead along facing, up blocks below, and shifted
                    // across steps against the clockwise side. For example, facing north with
                    // across 0 and up 2 gives pos + 7 north, 2 down.
                    BlockPos anchor = pos.relative(side, -across).relative(facing, 7).below(up);
                    // hasChunkAt is checked first, so block entities are read only at loaded
                    // positions.
                    if (serverLevel.hasChunkAt(anchor)
                            && serverLevel.getBlockEntity(anchor) instanceof EndGatewayControllerBlockEntity controller
                            && controller.isActivePortalCell(pos)) {
                        controller.teleport(player);
                        // The return stops the scan after the first controller that teleports the
                        // player.
                        return;
                    }
                }
        }
    }
}

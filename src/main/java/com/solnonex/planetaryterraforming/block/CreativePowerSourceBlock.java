/*
 * A block that owns a CreativePowerSourceBlockEntity and hands all of its ticking to that entity's
 * static tick method. No other behaviour is added to the plain Block.
 */
package com.solnonex.planetaryterraforming.block;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.blockentity.CreativePowerSourceBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class CreativePowerSourceBlock extends Block implements EntityBlock {
    public CreativePowerSourceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CreativePowerSourceBlockEntity(pos, state);
    }

    /**
     * There is no isClientSide check, so the same ticker is returned on both the client and the
     * server, and the entity's tick method has to handle both sides itself.
     */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                   BlockEntityType<T> type) {
        // The cast inside the lambda is valid only because of this equality check against the
        // registered type. For any other type the method returns null, which means the entity gets
        // no ticker.
        if (type == PlanetaryTerraforming.CREATIVE_POWER_SOURCE_BLOCK_ENTITY.get()) {
            return (tickLevel, tickPos, tickState, blockEntity) ->
                    CreativePowerSourceBlockEntity.tick(tickLevel, tickPos, tickState,
                            (CreativePowerSourceBlockEntity) blockEntity);
        }
        return null;
    }

}

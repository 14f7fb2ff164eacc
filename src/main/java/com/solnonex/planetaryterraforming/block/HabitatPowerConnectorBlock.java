/*
 * A connector block whose block entity does the energy work: the block creates that entity, gives
 * it a server ticker and prints its status in chat when used. The mode lives in a final field of
 * the block, not in the block state. So intake and outlet are separate block instances, and both
 * create the same block entity type.
 */
package com.solnonex.planetaryterraforming.block;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.blockentity.HabitatPowerConnectorBlockEntity;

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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Full-block connector between the habitat energy grid and outside energy blocks. INTAKE feeds
 * the grid, OUTLET pushes grid energy out; the mode is fixed per block instance.
 */
public class HabitatPowerConnectorBlock extends Block implements EntityBlock {
    public enum Mode {INTAKE, OUTLET}

    /**
     * Final and outside the block state, so neither rotation nor a state update can change it;
     * other code reads it through getMode.
     */
    private final Mode mode;

    public HabitatPowerConnectorBlock(Properties properties, Mode mode) {
        super(properties);
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HabitatPowerConnectorBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Server only: outlets push energy from the grid to their neighbours each tick.
        return level.isClientSide || type != PlanetaryTerraforming.HABITAT_POWER_CONNECTOR_BLOCK_ENTITY.get()
                ? null
                : (tickLevel, pos, tickState, be) -> {
                    // Checks the entity's class once more before calling the static tick; any
                    // other entity at this position is skipped.
                    if (be instanceof HabitatPowerConnectorBlockEntity connector) {
                        HabitatPowerConnectorBlockEntity.tick(tickLevel, pos, tickState, connector);
                    }
                };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hitResult) {
        // Only the server builds and sends the message. On the client sidedSuccess still reports
        // success, so the hand swings and the text is not sent twice.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof HabitatPowerConnectorBlockEntity connector) {
            // Passing false puts the text in chat rather than the action bar.
            player.displayClientMessage(Component.literal(connector.getStatusText()), false);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}

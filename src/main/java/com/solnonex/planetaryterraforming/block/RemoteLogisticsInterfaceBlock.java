package com.solnonex.planetaryterraforming.block;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.blockentity.RemoteLogisticsInterfaceBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.WorkshopMachineInterfaceBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A machine interface block whose block entity is a RemoteLogisticsInterfaceBlockEntity, and which
 * accepts a registered linking card to join a habitat logistics network. All other items are
 * handled by the parent WorkshopMachineInterfaceBlock.
 */
public final class RemoteLogisticsInterfaceBlock extends WorkshopMachineInterfaceBlock {
	public RemoteLogisticsInterfaceBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new RemoteLogisticsInterfaceBlockEntity(pos, state);
	}

	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
			BlockEntityType<T> type) {
		// A ticker is only returned on the server, and only for the remote interface type, so the
		// client never ticks this entity. The shared WorkshopMachineInterfaceBlockEntity.tick is
		// reused, and the cast relies on the remote entity being of that class.
		return !level.isClientSide
				&& type == PlanetaryTerraforming.REMOTE_LOGISTICS_INTERFACE_BLOCK_ENTITY.get()
				? (tickLevel, tickPos, tickState, blockEntity) -> WorkshopMachineInterfaceBlockEntity
						.tick(tickLevel, tickPos, tickState,
								(WorkshopMachineInterfaceBlockEntity) blockEntity)
				: null;
	}

	@Override
	protected ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level level,
			BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		if (held.is(PlanetaryTerraforming.LOGISTICS_NETWORK_LINK_CARD.get())) {
			if (level.isClientSide) {
				return ItemInteractionResult.SUCCESS;
			}
			// The card is only read by link and is never consumed. The chat message reflects the
			// boolean result, and a missing block entity yields no message but still returns
			// SUCCESS.
			if (level.getBlockEntity(pos) instanceof RemoteLogisticsInterfaceBlockEntity remote) {
				player.displayClientMessage(Component.literal(
						remote.link(held)
								? "Remote interface linked to habitat Logistics network."
								: "Unable to link: register card at an online habitat Logistics Terminal, then retry with both areas loaded."),
						false);
			}
			return ItemInteractionResult.SUCCESS;
		}
		// Items other than the linking card get the parent block's normal interface behaviour.
		return super.useItemOn(held, state, level, pos, player, hand, hit);
	}
}

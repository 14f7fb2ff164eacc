/*
 * A pressure door that opens and closes like an iron door, never reacts to neighbour updates, and
 * makes the nearest habitat controller drop its seal caches whenever its open state actually
 * changes.
 */
package com.solnonex.planetaryterraforming.block;

import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;
import com.solnonex.planetaryterraforming.habitat.HabitatLifeSupportRuntime;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;

public class HabitatPressureDoorBlock extends DoorBlock {
	public HabitatPressureDoorBlock(BlockBehaviour.Properties properties) {
		super(BlockSetType.IRON, properties);
	}

	@Override
	public void setOpen(Entity entity, Level level, BlockState state, BlockPos pos, boolean open) {
		// The change has to be measured before super.setOpen updates the block, because afterwards
		// the state would already equal open. Opening a door that is already open, or a state
		// without OPEN, therefore skips invalidation.
		boolean changed = state.hasProperty(OPEN) && state.getValue(OPEN) != open;
		super.setOpen(entity, level, state, pos, open);
		if (changed) {
			invalidateNearbyHabitat(level, pos);
		}
	}

	// Intentionally ignores neighbour updates so redstone does not toggle the door.
	@Override
	protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
	}

	private static void invalidateNearbyHabitat(Level level, BlockPos pos) {
		// Seal caches are only cleared server-side. If no controller is found, the door change has
		// no effect on any habitat.
		if (!(level instanceof ServerLevel serverLevel)) {
			return;
		}
		HabitatControllerBlockEntity controller = HabitatLifeSupportRuntime.findNearestController(serverLevel, pos, 36.0D);
		if (controller != null) {
			controller.invalidateSealCaches();
		}
	}
}

/*
 * Intercepts server-side block breaking on positions that StarterCrashShipRuntime reports as owned
 * by the starter wreck. Such blocks are removed directly without drops, and their ownership record
 * is cleared. The vanilla break is then cancelled, so it neither drops nor harvests the block
 * itself.
 */
package com.solnonex.planetaryterraforming.event;

import com.solnonex.planetaryterraforming.survival.StarterCrashShipRuntime;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

@EventBusSubscriber(modid = "planetaryterraforming")
public final class StarterCrashShipBreakEvents {
    private StarterCrashShipBreakEvents() {
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        BlockPos pos = event.getPos();
        if (!StarterCrashShipRuntime.isWreckOwned(level, pos)) {
            return;
        }
        removeWithoutDrop(level, pos, event.getState());
        StarterCrashShipRuntime.forgetOwnedBlock(level, pos);
        event.setCanceled(true);
    }

    /**
     * Clears any block entity before replacing the block, and emits level event 2001 with the
     * state's id for non-air states. It then sets air with only UPDATE_CLIENTS, so neighbours are
     * not sent block updates.
     */
    private static void removeWithoutDrop(ServerLevel level, BlockPos pos, BlockState state) {
        BlockEntity be = state.hasBlockEntity() ? level.getBlockEntity(pos) : null;
        if (be != null) {
            level.removeBlockEntity(pos);
        }
        if (!state.isAir()) {
            level.levelEvent(2001, pos, Block.getId(state));
        }
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
    }
}

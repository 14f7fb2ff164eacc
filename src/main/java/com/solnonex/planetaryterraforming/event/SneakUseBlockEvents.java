package com.solnonex.planetaryterraforming.event;

import com.solnonex.planetaryterraforming.block.HabitatFluidPortBlock;
import com.solnonex.planetaryterraforming.block.HabitatFluidTankBlock;
import com.solnonex.planetaryterraforming.block.TerraformerBlock;
import com.solnonex.planetaryterraforming.block.TransferPipeBlock;
import com.solnonex.planetaryterraforming.block.WorkshopMachineInterfaceBlock;

import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Sneaking with an item in hand normally skips the block, but these blocks act on sneak-use with an
 * item, so they are given that click: the Terraformer installs upgrades and modules and takes fuel,
 * fluid tanks and ports are assigned the fluid of a filled container (which stays full), transfer
 * pipes install a face's filter or set its sample, and the workshop interface sets its input.
 */
@EventBusSubscriber(modid = "planetaryterraforming")
public final class SneakUseBlockEvents {
    private SneakUseBlockEvents() {
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!event.getEntity().isShiftKeyDown() || event.getItemStack().isEmpty()) {
            return;
        }
        Block block = event.getLevel().getBlockState(event.getPos()).getBlock();
        if (block instanceof TerraformerBlock || block instanceof HabitatFluidPortBlock
                || block instanceof HabitatFluidTankBlock || block instanceof TransferPipeBlock
                || block instanceof WorkshopMachineInterfaceBlock) {
            event.setUseBlock(TriState.TRUE);
        }
    }
}

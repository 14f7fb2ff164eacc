package com.solnonex.planetaryterraforming.event;

import com.solnonex.planetaryterraforming.block.TerraformerBlock;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Sneaking with an item in hand normally skips the block, but the Terraformer installs upgrades and
 * modules and takes fuel on sneak-use, so it is given that click.
 */
@EventBusSubscriber(modid = "planetaryterraforming")
public final class TerraformerSneakUseEvents {
    private TerraformerSneakUseEvents() {
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity().isShiftKeyDown() && !event.getItemStack().isEmpty()
                && event.getLevel().getBlockState(event.getPos()).getBlock() instanceof TerraformerBlock) {
            event.setUseBlock(TriState.TRUE);
        }
    }
}

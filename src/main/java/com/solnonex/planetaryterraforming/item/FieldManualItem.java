package com.solnonex.planetaryterraforming.item;

import com.solnonex.planetaryterraforming.client.FieldManualClientState;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Field Manual. Using it opens the manual screen on the client; the server has nothing to do.
 */
public class FieldManualItem extends Item {
    public FieldManualItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Only a request is raised here; FieldManualClientEvents opens the screen on the next
        // client tick. FieldManualClientState touches no client-only class, so this is safe on a
        // dedicated server too.
        if (level.isClientSide) FieldManualClientState.requestOpen();
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }
}

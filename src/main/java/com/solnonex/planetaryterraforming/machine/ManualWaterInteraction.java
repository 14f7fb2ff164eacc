/*
 * Handles a player using a water bucket or a full water canister on a machine, filling the
 * machine's fluid handler. On the client it only plays the sound and reports success. On the
 * server it fills the handler, consumes or swaps the held item unless the player has instabuild,
 * and plays the sound. An item that is not a water container, a null handler, or water that would
 * not fit all pass the click on to the block's default interaction.
 */
package com.solnonex.planetaryterraforming.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidActionResult;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * Shared manual water insertion from water buckets and water canisters
 * into a machine's fluid handler.
 */
public final class ManualWaterInteraction {
    private ManualWaterInteraction() {
    }

    public static ItemInteractionResult tryInsertWater(ItemStack stack, Level level, BlockPos pos, Player player,
                                                       InteractionHand hand, IFluidHandler handler) {
        if (stack.isEmpty() || handler == null || !WaterCanisterHelper.isWaterInputContainer(stack)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The client answers SUCCESS for any water container without checking whether there is
        // room; the server decides whether water actually moves.
        if (level.isClientSide()) {
            playWaterSound(level, player, pos);
            return ItemInteractionResult.SUCCESS;
        }

        if (WaterCanisterHelper.isFullCanister(stack)) {
            FluidStack water = new FluidStack(Fluids.WATER, WaterCanisterHelper.WATER_AMOUNT);
            int accepted = handler.fill(water, IFluidHandler.FluidAction.SIMULATE);
            // The canister is all-or-nothing: if the handler can take only part of the 1,000 mB,
            // it is left untouched and the click passes on.
            if (accepted < WaterCanisterHelper.WATER_AMOUNT) {
                return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
            }
            handler.fill(water, IFluidHandler.FluidAction.EXECUTE);
            if (!player.getAbilities().instabuild) {
                // One canister is removed from the stack, and no empty canister is given back
                // here.
                stack.shrink(1);
            }
            playWaterSound(level, player, pos);
            return ItemInteractionResult.SUCCESS;
        }

        if (stack.is(Items.WATER_BUCKET)) {
            // With doDrain set to true, the bucket is drained into the handler and the emptied
            // container comes back in the result.
            FluidActionResult result = FluidUtil.tryEmptyContainer(stack, handler, Integer.MAX_VALUE, null, true);
            if (!result.isSuccess()) {
                return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
            }
            if (!player.getAbilities().instabuild) {
                // The held bucket is replaced by the result container; players with instabuild
                // keep their water bucket.
                player.setItemInHand(hand, result.getResult());
            }
            playWaterSound(level, player, pos);
            return ItemInteractionResult.SUCCESS;
        }

        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    private static void playWaterSound(Level level, Player player, BlockPos pos) {
        level.playSound(player, pos, SoundEvents.BUCKET_EMPTY, SoundSource.BLOCKS, 1.0F, 1.0F);
    }
}

// Stand-in for NeoForge's FluidUtil: the real one cannot be had here.
package net.neoforged.neoforge.fluids;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction;

/**
 * Item/handler fluid exchange. The fluid containers of this game are the buckets (NeoForge wraps them
 * as 1000 mB containers): an empty bucket, a water bucket and a lava bucket.
 */
public final class FluidUtil {
    private static final int BUCKET_VOLUME = 1000;

    private FluidUtil() {}

    /** The fluid a container holds (EMPTY for an empty bucket), or nothing when the item is no fluid container. */
    public static Optional<FluidStack> getFluidContained(ItemStack container) {
        if (container.is(Items.BUCKET)) return Optional.of(FluidStack.EMPTY);
        Fluid fluid = bucketFluid(container);
        return fluid == null ? Optional.empty() : Optional.of(new FluidStack(fluid, BUCKET_VOLUME));
    }

    /** Fills one of the container from the source; the result holds the filled container. */
    public static FluidActionResult tryFillContainer(ItemStack container, IFluidHandler source, int maxAmount, Player player, boolean doFill) {
        if (!container.is(Items.BUCKET) || maxAmount < BUCKET_VOLUME) return FluidActionResult.FAILURE;
        FluidStack simulated = source.drain(BUCKET_VOLUME, FluidAction.SIMULATE);
        Item filled = filledBucket(simulated.getFluid());
        if (simulated.getAmount() < BUCKET_VOLUME || filled == null) return FluidActionResult.FAILURE;
        if (doFill) source.drain(simulated, FluidAction.EXECUTE);
        return new FluidActionResult(new ItemStack(filled));
    }

    /** Empties one of the container into the destination; the result holds the emptied container. */
    public static FluidActionResult tryEmptyContainer(ItemStack container, IFluidHandler destination, int maxAmount, Player player, boolean doDrain) {
        Fluid fluid = bucketFluid(container);
        if (fluid == null || maxAmount < BUCKET_VOLUME) return FluidActionResult.FAILURE;
        FluidStack contents = new FluidStack(fluid, BUCKET_VOLUME);
        if (destination.fill(contents, FluidAction.SIMULATE) < BUCKET_VOLUME) return FluidActionResult.FAILURE;
        if (doDrain) destination.fill(contents, FluidAction.EXECUTE);
        return new FluidActionResult(new ItemStack(Items.BUCKET));
    }

    /** Uses the held container on the handler: fill it from the handler, else empty it into the handler. */
    public static boolean interactWithFluidHandler(Player player, InteractionHand hand, IFluidHandler handler) {
        ItemStack held = player.getItemInHand(hand);
        if (held.isEmpty()) return false;
        FluidActionResult result = tryFillContainer(held, handler, Integer.MAX_VALUE, player, true);
        if (!result.isSuccess()) result = tryEmptyContainer(held, handler, Integer.MAX_VALUE, player, true);
        if (!result.isSuccess()) return false;
        if (player.getAbilities().instabuild) return true;
        if (held.getCount() == 1) {
            player.setItemInHand(hand, result.getResult());
        } else {
            held.shrink(1);
            if (!player.getInventory().add(result.getResult())) player.drop(result.getResult(), false);
        }
        return true;
    }

    /** The same, on the fluid handler the block at pos exposes on that side. */
    public static boolean interactWithFluidHandler(Player player, InteractionHand hand, Level level, BlockPos pos, Direction side) {
        IFluidHandler handler = level.getCapability(Capabilities.FluidHandler.BLOCK, pos, side);
        return handler != null && interactWithFluidHandler(player, hand, handler);
    }

    private static Fluid bucketFluid(ItemStack container) {
        return container.is(Items.WATER_BUCKET) ? Fluids.WATER : container.is(Items.LAVA_BUCKET) ? Fluids.LAVA : null;
    }

    private static Item filledBucket(Fluid fluid) {
        return fluid == Fluids.WATER ? Items.WATER_BUCKET : fluid == Fluids.LAVA ? Items.LAVA_BUCKET : null;
    }
}

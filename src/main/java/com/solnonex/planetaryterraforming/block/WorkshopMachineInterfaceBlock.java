/*
 * Provides a facing block whose logic lives in WorkshopMachineInterfaceBlockEntity, which is
 * ticked only on the server. Clicking with an item programs that block entity on the server. A
 * filled fluid container assigns its fluid, an empty bucket sets fluid mode 0, and any other item
 * becomes the input when sneaking or the output otherwise, with the status then shown on the
 * action bar. These assignments need isValidWorkshop to pass. Empty-hand clicks open the menu, or
 * clear the pattern when sneaking, without that check.
 */
package com.solnonex.planetaryterraforming.block;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.blockentity.WorkshopMachineInterfaceBlockEntity;
import com.solnonex.planetaryterraforming.menu.WorkshopMachineInterfaceMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.fluids.FluidUtil;

public class WorkshopMachineInterfaceBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    /**
     * Only set false here; nothing in this block changes it.
     */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public WorkshopMachineInterfaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT);
    }

    /**
     * The block faces away from the clicked face, e.g. placing against the top of a block (clicked
     * face UP) gives FACING DOWN.
     */
    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getClickedFace().getOpposite());
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WorkshopMachineInterfaceBlockEntity(pos, state);
    }

    /**
     * Returns null on the client and for other block-entity types.
     */
    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide || type != PlanetaryTerraforming.WORKSHOP_MACHINE_INTERFACE_BLOCK_ENTITY.get()
                ? null : (l, p, s, be) -> WorkshopMachineInterfaceBlockEntity.tick(l, p, s, (WorkshopMachineInterfaceBlockEntity) be);
    }

    @Override protected ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The client just acknowledges; all assignment logic runs on the server.
        // An empty hand opens the menu (or, sneaking, clears the pattern) in useWithoutItem.
        if (held.isEmpty()) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (level.isClientSide) return ItemInteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof WorkshopMachineInterfaceBlockEntity be)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // The message depends on isRemote, and CONSUME ends the click without changing any
        // assignment.
        if (!be.isValidWorkshop()) {
            player.displayClientMessage(Component.literal(be.isRemote()
                    ? "Remote interface offline: check habitat link and FE power."
                    : "Interface and target must both be inside a deployed Workshop Module."), true);
            return ItemInteractionResult.CONSUME;
        }
        // The fluid test comes first, so a filled bucket assigns its fluid rather than becoming an
        // output item. An empty bucket holds no fluid and falls to the BUCKET branch.
        var fluid = FluidUtil.getFluidContained(held);
        if (fluid.isPresent() && !fluid.get().isEmpty()) be.assignFluid(fluid.get());
        else if (held.is(Items.BUCKET)) be.setFluidMode(0);
        else if (player.isShiftKeyDown()) be.setInput(held);
        else be.setOutput(held);
        player.displayClientMessage(Component.literal(be.getStatus()), true);
        return ItemInteractionResult.SUCCESS;
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (level.getBlockEntity(pos) instanceof WorkshopMachineInterfaceBlockEntity be) {
            if (player.isShiftKeyDown()) {
                // Clearing the pattern skips the workshop-validity check that item assignments
                // need.
                be.clearPattern();
                // This status goes to chat (false), unlike the action-bar messages in useItemOn.
                player.displayClientMessage(Component.literal(be.getStatus()), false);
            } else if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.openMenu(new SimpleMenuProvider(
                        (id, inventory, p) -> new WorkshopMachineInterfaceMenu(id, inventory, be),
                        Component.literal("Workshop Machine Interface")));
            }
        }
        // SUCCESS is returned even when no block entity is present, so the click never passes
        // through.
        return InteractionResult.SUCCESS;
    }
}

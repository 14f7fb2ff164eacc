/*
 * A wall panel block that can only exist as part of a habitat controller's network. On the server,
 * placement is refused unless a nearby controller is found and the clicked position lies within
 * that controller's range. Survival requires either that the network's controller owns the block
 * as generated, or that a habitat panel sits behind it. Held items are offered to the controller
 * on the server. Empty-handed clicks open a menu chosen by which registered block this instance is
 * (oxygen processor or environment controller), so one class backs several blocks.
 */
package com.solnonex.planetaryterraforming.block;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.HabitatLifeSupportPanelBlockEntity;
import com.solnonex.planetaryterraforming.habitat.CustomHabitatVolume;
import com.solnonex.planetaryterraforming.habitat.HabitatLifeSupportRuntime;
import com.solnonex.planetaryterraforming.menu.HabitatEnvironmentControllerMenu;
import com.solnonex.planetaryterraforming.menu.HabitatOxygenProcessorMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class HabitatLifeSupportPanelBlock extends AbstractHabitatWallPanelBlock implements EntityBlock {
    public HabitatLifeSupportPanelBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HabitatLifeSupportPanelBlockEntity(pos, state);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The parent decides orientation first; a null from it means placement is already
        // rejected.
        BlockState placement = super.getStateForPlacement(context);
        if (placement == null) {
            return null;
        }
        // The controller check runs only on a ServerLevel, because the lookup needs one; on the
        // client the parent's placement is returned. The nearest controller within a search radius
        // of 34.0 must exist and must also pass isWithinControllerRange, and failing either
        // returns null, which cancels placement.
        if (context.getLevel() instanceof ServerLevel level) {
            var controller = HabitatLifeSupportRuntime.findNearestController(
                    level, context.getClickedPos(), 34.0);
            if (controller == null
                    || !CustomHabitatVolume.isWithinControllerRange(controller.getBlockPos(), context.getClickedPos())) {
                return null;
            }
        }
        return placement;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Generated blocks owned by the network's controller survive with no support. Otherwise
        // the block behind the front must be a standard or reinforced habitat panel. For example,
        // a panel facing north needs one of these at pos.south(). Outside a ServerLevel, the
        // parent rule applies.
        if (level instanceof ServerLevel server) {
            var owner = HabitatLifeSupportRuntime.findControllerForNetworkPosition(server, pos);
            if (owner != null && owner.ownsGeneratedBlock(pos)) {
                return true;
            }
            Direction facing = state.getValue(FACING);
            BlockPos supportPos = pos.relative(facing.getOpposite());
            BlockState support = level.getBlockState(supportPos);
            return support.is(PlanetaryTerraforming.HABITAT_PANEL.get())
                    || support.is(PlanetaryTerraforming.HABITAT_REINFORCED_PANEL.get());
        }
        return super.canSurvive(state, level, pos);
    }

    /**
     * Resolves the owning controller by network position. It always yields null on the client, so
     * callers must run server-side.
     */
    private HabitatControllerBlockEntity controller(Level level, BlockPos pos) {
        return level instanceof ServerLevel server
                ? HabitatLifeSupportRuntime.findControllerForNetworkPosition(server, pos)
                : null;
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hitResult
    ) {
        // The client just reports SUCCESS; the server's controller decides whether the item is
        // used.
        if (level.isClientSide) {
            return ItemInteractionResult.SUCCESS;
        }
        HabitatControllerBlockEntity controller = controller(level, pos);
        // If no controller is found or it does not use the item, the click passes on to
        // useWithoutItem, which opens the menu.
        if (controller != null && controller.useLifeSupportItem(player, hand)) {
            return ItemInteractionResult.SUCCESS;
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            BlockHitResult hitResult
    ) {
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        // A null provider covers three cases: no panel entity, no controller found, or a block
        // that is neither of the two menu-bearing panels. All three report "No loaded habitat
        // controller."
        MenuProvider menu = getMenuProvider(state, level, pos);
        if (menu == null) {
            player.displayClientMessage(Component.literal("No loaded habitat controller."), false);
            return InteractionResult.CONSUME;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(menu);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof HabitatLifeSupportPanelBlockEntity panel)) {
            return null;
        }
        // Here the controller comes from the panel entity's own findController, not from the
        // network-position lookup used by controller() above.
        HabitatControllerBlockEntity controller = panel.findController();
        if (controller == null) {
            return null;
        }

        // The menu is chosen by comparing this state's block with the registered oxygen processor
        // and environment controller blocks. Both menus receive the panel and the controller found
        // above.
        if (state.is(PlanetaryTerraforming.HABITAT_OXYGEN_PROCESSOR.get())) {
            return new SimpleMenuProvider(
                    (containerId, inventory, player) -> new HabitatOxygenProcessorMenu(
                            containerId, inventory, panel, controller),
                    Component.literal("Habitat Oxygen Processor"));
        }
        if (state.is(PlanetaryTerraforming.HABITAT_ENVIRONMENT_CONTROLLER.get())) {
            return new SimpleMenuProvider(
                    (containerId, inventory, player) -> new HabitatEnvironmentControllerMenu(
                            containerId, inventory, panel, controller),
                    Component.literal("Environmental Controller"));
        }
        return null;
    }
}

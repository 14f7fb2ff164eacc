/*
 * A facing block backed by HabitatControllerBlockEntity that turns player actions into calls on
 * that entity. Using an item on it tries, in order: the chunkloading, repair-patch and
 * auto-harvester items, then life-support supplies, then oxygen tanks. Using it with an empty hand
 * either removes the chunkloading upgrade (when sneaking) or installs missing service panels and
 * opens the life-support menu. Placing it from a stack that has not yet claimed the kit gives
 * survival players two service panel items. Breaking it makes the entity drop its stored supplies.
 */
package com.solnonex.planetaryterraforming.block;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;
import com.solnonex.planetaryterraforming.item.HabitatControllerItemData;
import com.solnonex.planetaryterraforming.item.OxygenTankItem;
import com.solnonex.planetaryterraforming.menu.HabitatControllerMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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

public class HabitatControllerBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * LIT starts false, and nothing in this class changes it.
     */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public HabitatControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(LIT, false));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front is set opposite to the placer's horizontal look direction, so it faces the
        // player.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, or the setValue calls in the constructor would
        // fail.
        builder.add(FACING, LIT);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // This runs only on the server, only for player placers, and only once the block entity
        // exists.
        if (level.isClientSide || !(placer instanceof Player player)
                || !(level.getBlockEntity(pos) instanceof HabitatControllerBlockEntity controller)) return;
        // The claimed flag is read from the item stack before the controller's own flag is set.
        boolean alreadyClaimed = HabitatControllerItemData.hasClaimedServicePanelKit(stack);
        // The controller is marked as claimed in every case, even when the kit is not handed out
        // below.
        controller.setServicePanelKitClaimed(true);
        // Creative players and stacks that have already claimed the kit receive nothing.
        if (alreadyClaimed || player.isCreative()) return;
        giveOrDrop(player, new ItemStack(PlanetaryTerraforming.HABITAT_OXYGEN_PROCESSOR_ITEM.get()));
        giveOrDrop(player, new ItemStack(PlanetaryTerraforming.HABITAT_ENVIRONMENT_CONTROLLER_ITEM.get()));
        player.displayClientMessage(Component.literal("Habitat service panels supplied: mount them on Habitat Panels within controller range."), true);
    }

    private static void giveOrDrop(Player player, ItemStack stack) {
        // When add reports failure, the stack is dropped next to the player instead.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HabitatControllerBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> blockEntityType) {
        // Any other block entity type gets no ticker. The ticker is installed on both the client
        // and the server.
        if (blockEntityType != PlanetaryTerraforming.HABITAT_CONTROLLER_BLOCK_ENTITY.get()) return null;
        return (tickLevel, tickPos, tickState, blockEntity) ->
                HabitatControllerBlockEntity.tick(tickLevel, tickPos, tickState, (HabitatControllerBlockEntity) blockEntity);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hitResult) {
        // Each of the three special items returns SUCCESS on both sides, even when installation
        // fails, so the click never falls through to the later branches.
        if (stack.is(PlanetaryTerraforming.CHUNKLOADING_UPGRADE.get())) {
            if (!level.isClientSide && level.getBlockEntity(pos) instanceof HabitatControllerBlockEntity controller) {
                if (controller.installChunkloadingUpgrade()) {
                    // One item is consumed only when the install succeeds. A failed install just
                    // shows a message.
                    stack.consume(1, player);
                    player.displayClientMessage(Component.literal("Chunkloading Upgrade installed: the complete habitat will stay loaded."), true);
                } else {
                    player.displayClientMessage(Component.literal("This Habitat Controller already has a Chunkloading Upgrade."), true);
                }
            }
            return ItemInteractionResult.SUCCESS;
        }
        if (stack.is(PlanetaryTerraforming.HABITAT_REPAIR_PATCH.get())) {
            // Repair needs a ServerPlayer, because repairBlastDamage takes one.
            if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                    && level.getBlockEntity(pos) instanceof HabitatControllerBlockEntity controller)
                controller.repairBlastDamage(serverPlayer);
            return ItemInteractionResult.SUCCESS;
        }
        if (stack.is(PlanetaryTerraforming.GREENHOUSE_AUTO_HARVESTER_UPGRADE.get())) {
            if (!level.isClientSide && level.getBlockEntity(pos) instanceof HabitatControllerBlockEntity controller) {
                if (controller.installGreenhouseAutoHarvester()) {
                    stack.consume(1, player);
                    player.displayClientMessage(Component.literal("Greenhouse auto-harvester installed"), true);
                } else {
                    // The failure message tells apart an auto-harvester that is already present
                    // from a missing greenhouse and logistics module.
                    player.displayClientMessage(Component.literal(controller.hasGreenhouseAutoHarvester()
                            ? "Auto-harvester already installed"
                            : "Build a greenhouse and logistics module first"), true);
                }
            }
            return ItemInteractionResult.SUCCESS;
        }
        // useLifeSupportItem runs only on the server, so the client answers SUCCESS in advance for
        // any supply item.
        if (level.isClientSide && HabitatControllerBlockEntity.isLifeSupportSupply(stack))
            return ItemInteractionResult.SUCCESS;
        // If the entity accepts the item, handling stops here. Otherwise the method goes on to the
        // oxygen tank check.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof HabitatControllerBlockEntity controller
                && controller.useLifeSupportItem(player, hand)) return ItemInteractionResult.SUCCESS;
        // Items that are not tanks pass to the default interaction, which is useWithoutItem.
        if (!(stack.getItem() instanceof OxygenTankItem)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (level.isClientSide) return ItemInteractionResult.SUCCESS;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof HabitatControllerBlockEntity controller) {
            // pullOxygenFromTank returns the amount moved. A result of 0 means the buffer is full
            // or the tank is empty, and the message reports that.
            int transferred = controller.pullOxygenFromTank(stack);
            player.displayClientMessage(Component.literal(transferred > 0
                    ? "Habitat oxygen +" + transferred + " O2"
                    : "Habitat oxygen buffer is full or tank is empty"), true);
            return ItemInteractionResult.SUCCESS;
        }
        // This point is reached only when there is no controller entity at pos.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        if (level.getBlockEntity(pos) instanceof HabitatControllerBlockEntity controller) {
            // Sneaking with the upgrade installed removes the upgrade, and the menu is skipped.
            if (player.isShiftKeyDown() && controller.hasChunkloadingUpgrade()) {
                if (!level.isClientSide && controller.removeChunkloadingUpgrade(player)) {
                    player.displayClientMessage(Component.literal("Chunkloading Upgrade removed; habitat chunks may unload normally."), true);
                }
                // SUCCESS is returned even if the removal fails; only the message depends on the
                // result.
                return InteractionResult.sidedSuccess(level.isClientSide);
            }
            // Every normal open first installs any missing service panels on the server, and only
            // then opens the menu.
            if (!level.isClientSide) controller.installMissingServicePanels();
        }
        MenuProvider menuProvider = getMenuProvider(state, level, pos);
        // Without a controller entity there is no menu, so the interaction passes.
        if (menuProvider == null) return InteractionResult.PASS;
        // Only the server opens the menu. sidedSuccess gives SUCCESS on the client and CONSUME on
        // the server.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) serverPlayer.openMenu(menuProvider);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof HabitatControllerBlockEntity controller) {
            // The menu holds a direct reference to this controller entity.
            return new SimpleMenuProvider(
                    (containerId, playerInventory, player) ->
                            new HabitatControllerMenu(containerId, playerInventory, controller),
                    Component.literal("Habitat Life Support")
            );
        }
        return null;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Supplies are dropped only when the block is replaced by a different block, not on a
        // change of FACING or LIT. The drop happens before super, which removes the block entity.
        if (!state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof HabitatControllerBlockEntity controller)
            controller.dropLifeSupportSupplies(level, pos);
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}

package com.solnonex.planetaryterraforming.block;

import com.solnonex.planetaryterraforming.machine.MachineItemPersistence;
import com.solnonex.planetaryterraforming.machine.ManualWaterInteraction;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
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
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidUtil;

/**
 * Shared block of the generators and workshop machines: faces the placing player, shows LIT while
 * its block entity runs, ticks that entity on the server, takes fluid containers into the
 * machine's tank and otherwise opens the machine's menu. Drops carry the machine's stored state.
 */
public abstract class AbstractMachineBlock<E extends BlockEntity> extends AbstractFacingBlock implements EntityBlock {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    /** The server-side menu constructor (containerId, player inventory, machine). */
    protected interface MenuFactory<E> {
        AbstractContainerMenu create(int containerId, Inventory inventory, E machine);
    }

    private final String title;
    private final Class<E> machineClass;
    private final BlockEntityTicker<E> ticker;
    private final MenuFactory<E> menuFactory;

    protected AbstractMachineBlock(BlockBehaviour.Properties properties, String title, Class<E> machineClass,
            BlockEntityTicker<E> ticker, MenuFactory<E> menuFactory) {
        super(properties);
        this.title = title;
        this.machineClass = machineClass;
        this.ticker = ticker;
        this.menuFactory = menuFactory;
        this.registerDefaultState(this.defaultBlockState().setValue(LIT, false));
    }

    /** Empties the machine's slots into the world when the block is removed; no-op by default. */
    protected void dropContents(E machine, Level level, BlockPos pos) {
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The block entities only work on the server, so the client gets no ticker.
        return level.isClientSide ? null : (tickLevel, pos, tickState, be) -> {
            if (machineClass.isInstance(be)) {
                ticker.tick(tickLevel, pos, tickState, machineClass.cast(be));
            }
        };
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hitResult) {
        if (stack.isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Water buckets and canisters go into the machine's tank first, then any other fluid
        // container the machine's fluid handler accepts. Machines without one pass.
        Direction side = hitResult.getDirection();
        ItemInteractionResult water = ManualWaterInteraction.tryInsertWater(stack, level, pos, player, hand,
                level.getCapability(Capabilities.FluidHandler.BLOCK, pos, side));
        if (water != ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
            return water;
        }
        if (FluidUtil.interactWithFluidHandler(player, hand, level, pos, side)) {
            return ItemInteractionResult.SUCCESS;
        }
        // Any other item opens the menu, as an empty hand does.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hitResult) {
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            MenuProvider provider = this.getMenuProvider(state, level, pos);
            if (provider != null) {
                serverPlayer.openMenu(provider);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        if (!machineClass.isInstance(be)) {
            return null;
        }
        E machine = machineClass.cast(be);
        return new SimpleMenuProvider(
                (containerId, inventory, player) -> menuFactory.create(containerId, inventory, machine),
                Component.literal(title));
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        return MachineItemPersistence.packMachineDrop(this, params, super.getDrops(state, params));
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Only a real block change empties the machine; LIT and FACING updates keep its contents.
        // Slots are emptied before the drop is packed, so the dropped item carries no items.
        if (!state.is(newState.getBlock()) && machineClass.isInstance(level.getBlockEntity(pos))) {
            dropContents(machineClass.cast(level.getBlockEntity(pos)), level, pos);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}

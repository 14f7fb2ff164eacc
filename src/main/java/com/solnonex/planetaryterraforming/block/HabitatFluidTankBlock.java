/*
 * A horizontally facing tank block that stores fluid in its block entity, whose tick logic runs
 * only on the server. A click with an item is checked in a fixed order. Sneaking with a filled
 * fluid container assigns that fluid to the tank. A full water canister pours in a fixed amount
 * only if all of it fits. Any other item goes to NeoForge's generic container interaction. An
 * empty-handed click either draws one water canister out, when sneaking over enough stored water,
 * or opens the tank menu on the server.
 */
package com.solnonex.planetaryterraforming.block;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.blockentity.HabitatFluidTankBlockEntity;
import com.solnonex.planetaryterraforming.machine.WaterCanisterHelper;
import com.solnonex.planetaryterraforming.menu.HabitatFluidTankMenu;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public class HabitatFluidTankBlock extends Block implements EntityBlock {
    /**
     * Values of the block-state property that selects how the tank's contents are shown. The
     * serialized names are the property values that appear in block state strings, so renaming one
     * changes which states exist by name.
     */
    public enum Display implements StringRepresentable {
        EMPTY("empty"),
        WATER("water"),
        LAVA("lava"),
        OTHER("other");

        private final String name;

        Display(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * The property is named "fluid" in state strings, not "display". The constructor defaults it
     * to EMPTY, and nothing in this class changes it after placement.
     */
    public static final EnumProperty<Display> DISPLAY = EnumProperty.create("fluid", Display.class);

    public HabitatFluidTankBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(DISPLAY, Display.EMPTY));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, DISPLAY);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing is the opposite of the player's horizontal look direction, so the front points
        // back at the placer. For example, a player looking north places a tank facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HabitatFluidTankBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is returned on the client, or when the requested type is not the tank's
        // registered type, so ticking is server-only. The instanceof check in the lambda guards
        // the hand-off to the static tick method.
        return level.isClientSide || type != PlanetaryTerraforming.HABITAT_FLUID_TANK_BLOCK_ENTITY.get()
                ? null
                : (lvl, pos, s, be) -> {
                    if (be instanceof HabitatFluidTankBlockEntity tank) {
                        HabitatFluidTankBlockEntity.tick(lvl, pos, s, tank);
                    }
                };
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit
    ) {
        BlockEntity be = level.getBlockEntity(pos);
        if (!(be instanceof HabitatFluidTankBlockEntity tank)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        // Sneaking with a container that holds a non-empty fluid only assigns the tank's fluid; no
        // fluid is moved. If the held item is empty or is not a fluid container, control falls
        // through to the canister and generic handlers below.
        if (player.isShiftKeyDown()) {
            Optional<FluidStack> contained = FluidUtil.getFluidContained(stack);
            if (contained.isPresent() && !contained.get().isEmpty()) {
                if (!level.isClientSide) {
                    // assignFluid returns false when the tank cannot switch fluids, and the player
                    // is then told to empty it first.
                    boolean assigned = tank.assignFluid(contained.get());
                    player.displayClientMessage(Component.literal(assigned
                            ? "Tank assigned: " + tank.assignedFluidName()
                            : "Empty this tank before changing its fluid."), true);
                }
                return ItemInteractionResult.SUCCESS;
            }
        }

        if (WaterCanisterHelper.isFullCanister(stack)) {
            if (!level.isClientSide) {
                // The fill is simulated first, so a canister is consumed only when the whole
                // WATER_AMOUNT fits. For example, if the tank has room for less than one canister,
                // the simulation returns less than WATER_AMOUNT and the player gets the refusal
                // message instead of a partial fill.
                int accepted = tank.getFluidHandler().fill(
                        new FluidStack(Fluids.WATER, WaterCanisterHelper.WATER_AMOUNT),
                        IFluidHandler.FluidAction.SIMULATE);
                if (accepted == WaterCanisterHelper.WATER_AMOUNT) {
                    tank.getFluidHandler().fill(
                            new FluidStack(Fluids.WATER, WaterCanisterHelper.WATER_AMOUNT),
                            IFluidHandler.FluidAction.EXECUTE);
                    // Players with instabuild (creative) keep the canister.
                    if (!player.getAbilities().instabuild) {
                        stack.shrink(1);
                    }
                } else {
                    player.displayClientMessage(
                            Component.literal("Tank cannot accept another water canister."), true);
                }
            }
            // SUCCESS is returned on both sides even when the tank refused the water, so a full
            // canister never reaches the generic fluid interaction below.
            return ItemInteractionResult.SUCCESS;
        }

        // Other items go to NeoForge's generic transfer between the held container and the tank's
        // handler. If that transfer does nothing, the click passes on to useWithoutItem.
        if (FluidUtil.interactWithFluidHandler(player, hand, tank.getFluidHandler())) {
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
            BlockHitResult hit
    ) {
        BlockEntity be = level.getBlockEntity(pos);
        if (!(be instanceof HabitatFluidTankBlockEntity tank)) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide) {
            // The canister path runs only when the sneaking player finds water in slot 0 of the
            // handler, at least one canister's worth. Sneaking with too little water, or with
            // another fluid, opens the menu just like a normal click.
            if (player.isShiftKeyDown()
                    && tank.getFluidHandler().getFluidInTank(0).getFluid() == Fluids.WATER
                    && tank.getFluidHandler().getFluidInTank(0).getAmount() >= WaterCanisterHelper.WATER_AMOUNT) {
                ItemStack canister = WaterCanisterHelper.fullStack();
                // The canister is added to the inventory before draining. A full inventory
                // therefore leaves the water in the tank, and the drain runs only after add
                // returns true.
                if (player.getInventory().add(canister)) {
                    tank.getFluidHandler().drain(WaterCanisterHelper.WATER_AMOUNT,
                            IFluidHandler.FluidAction.EXECUTE);
                } else {
                    player.displayClientMessage(
                            Component.literal("No inventory space for the water canister."), true);
                }
            } else if (player instanceof ServerPlayer serverPlayer) {
                // The menu factory receives the tank block entity directly, and the title is a
                // fixed literal rather than a translation key.
                serverPlayer.openMenu(new SimpleMenuProvider((id, inventory, user) ->
                        new HabitatFluidTankMenu(id, inventory, tank),
                        Component.literal("Habitat Fluid Tank")));
            }
        }

        // SUCCESS is returned on both sides, including the client where nothing was done.
        return InteractionResult.SUCCESS;
    }
}

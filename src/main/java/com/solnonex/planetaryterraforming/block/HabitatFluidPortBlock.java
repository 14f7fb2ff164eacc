/*
 * A habitat wall panel with a FLUID state property and a HabitatFluidPortBlockEntity that holds
 * the port's fluid. Sneak-using it with a filled container assigns that container's fluid to the
 * entity. Sneaking with an empty hand toggles between water and lava, updating both the block
 * state and the entity. Any empty-hand use on the server reports the current fluid in a status
 * message.
 */
package com.solnonex.planetaryterraforming.block;

import com.solnonex.planetaryterraforming.blockentity.HabitatFluidPortBlockEntity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;

public class HabitatFluidPortBlock extends AbstractHabitatWallPanelBlock implements EntityBlock {
    public enum FluidMode implements StringRepresentable {
        /**
         * The lowercase serialized names are the values of the "fluid" state property. OTHER is
         * never chosen by any method in this class.
         */
        WATER("water"), LAVA("lava"), OTHER("other");
        private final String name;

        FluidMode(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    public static final EnumProperty<FluidMode> FLUID = EnumProperty.create("fluid", FluidMode.class);

    public HabitatFluidPortBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // defaultBlockState already carries the parent's properties, and water is then set as the
        // starting fluid.
        this.registerDefaultState(this.defaultBlockState().setValue(FLUID, FluidMode.WATER));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Calling super first keeps the parent's properties, and FLUID is added on top of them.
        super.createBlockStateDefinition(builder);
        builder.add(FLUID);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HabitatFluidPortBlockEntity(pos, state);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Without sneaking, the interaction passes on to the default handling, which is the status
        // path in useWithoutItem.
        if (!player.isShiftKeyDown()) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // An empty Optional or an empty FluidStack means the item is not a filled fluid container.
        Optional<FluidStack> contained = FluidUtil.getFluidContained(stack);
        if (contained.isEmpty() || contained.get().isEmpty()) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof HabitatFluidPortBlockEntity port) {
            // The container's fluid is copied to the port. The held stack is not changed here.
            port.assignFluid(contained.get());
            player.displayClientMessage(Component.literal("Fluid port assigned: " + port.fluidName()), true);
        }
        return ItemInteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide) {
            if (player.isShiftKeyDown()) {
                // The toggle maps WATER to LAVA and any other value, including OTHER, to WATER.
                // For example, OTHER followed by a sneak becomes WATER.
                FluidMode next = state.getValue(FLUID) == FluidMode.WATER ? FluidMode.LAVA : FluidMode.WATER;
                level.setBlock(pos, state.setValue(FLUID, next), UPDATE_ALL);
                if (level.getBlockEntity(pos) instanceof HabitatFluidPortBlockEntity port)
                    port.selectBuiltIn(next == FluidMode.WATER);
                // The state is re-read because the local state is stale after setBlock. The
                // fallback message below uses it.
                state = level.getBlockState(pos);
            }
            // The message prefers the entity's fluidName. It falls back to the enum constant name,
            // such as "WATER", only when the entity is absent.
            player.displayClientMessage(Component.literal("Sealed habitat fluid port: "
                    + (level.getBlockEntity(pos) instanceof HabitatFluidPortBlockEntity port
                    ? port.fluidName() : state.getValue(FLUID).name())
                    + " (sneak with a filled container to assign; sneak empty-hand to cycle water/lava)"), true);
        }
        // Returns SUCCESS on the client and CONSUME on the server, whether or not the mode
        // changed.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}

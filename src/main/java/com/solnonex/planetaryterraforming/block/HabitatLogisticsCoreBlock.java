/*
 * A storage core block with a LIT state and a block entity that is ticked only on the server.
 * Clicking with an upgrade item installs either a stack-size tier or a cargo-rack storage tier on
 * the block entity. A successful install consumes the item unless the player is in creative, then
 * reports the slot count and stack multiplier. A failed install tells the player which material to
 * install next. Empty-handed clicks print the current slot count and stack tier.
 */
package com.solnonex.planetaryterraforming.block;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.blockentity.HabitatLogisticsCoreBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

public class HabitatLogisticsCoreBlock extends Block implements EntityBlock {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public HabitatLogisticsCoreBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HabitatLogisticsCoreBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is returned on the client or for other types. The unchecked cast is reached
        // only after the type matched the core's registered block entity type.
        return level.isClientSide || type != PlanetaryTerraforming.HABITAT_LOGISTICS_CORE_BLOCK_ENTITY.get()
                ? null
                : (lvl, pos, s, be) -> HabitatLogisticsCoreBlockEntity.tick(lvl, pos, s,
                        (HabitatLogisticsCoreBlockEntity) be);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hitResult) {
        // An item counts as an upgrade when a tier helper returns a positive tier, or when it is
        // the CARGO_RACK_UPGRADE item, which uses the no-argument upgradeStorage. Any other item
        // passes through to default interaction.
        int rackTier = PlanetaryTerraforming.cargoRackTier(stack);
        int stackTier = PlanetaryTerraforming.stackTier(stack);
        boolean legacyRack = stack.is(PlanetaryTerraforming.CARGO_RACK_UPGRADE.get());
        if (!legacyRack && rackTier == 0 && stackTier == 0) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof HabitatLogisticsCoreBlockEntity core) {
            if (level.isClientSide) {
                return ItemInteractionResult.SUCCESS;
            }
            // Stack upgrades take precedence: if an item reports both a stack tier and a rack
            // tier, only the stack tier is tried.
            boolean installed = stackTier > 0
                    ? core.upgradeStack(stackTier)
                    : legacyRack ? core.upgradeStorage() : core.upgradeStorage(rackTier);
            if (!installed) {
                // A failed install returns SUCCESS without consuming the item. The hint indexes
                // nextMaterial by the current stack tier, or by storage tier minus one for racks.
                // For example, stack tier 2 prints "Gold" with 64 << 2 = 256 items per slot, and
                // storage tier 1 prints "Copper".
                player.displayClientMessage(Component.literal(stackTier > 0
                        ? "Stack upgrade: install " + nextMaterial(core.getStackTier())
                            + " next (current " + (64 << core.getStackTier()) + " items per ordinary 64-stack slot)."
                        : "Cargo Rack: install " + nextMaterial(core.getStorageTier() - 1)
                            + " next (" + core.getActiveSlotCount() + " slots)."), false);
                return ItemInteractionResult.SUCCESS;
            }
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
            // The multiplier is 1 << stack tier, so tier 3 gives x8. This matches the 64 << tier
            // figure above as 64 times the multiplier.
            player.displayClientMessage(
                    Component.literal("Logistics storage: " + core.getActiveSlotCount()
                            + " slots; stack capacity x" + (1 << core.getStackTier())
                            + " (non-stackable items remain x1)."), false);
            return ItemInteractionResult.SUCCESS;
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    /**
     * Maps an installed tier count to the name of the next material, for example 0 to Copper and 4
     * to Netherite. Any other value, including negatives, returns the maximum-reached text.
     */
    private static String nextMaterial(int installed) {
        return switch (installed) {
            case 0 -> "Copper";
            case 1 -> "Iron";
            case 2 -> "Gold";
            case 3 -> "Diamond";
            case 4 -> "Netherite";
            default -> "no more upgrades (maximum reached)";
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hitResult) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof HabitatLogisticsCoreBlockEntity core) {
            if (!level.isClientSide) {
                // Informational only; the client returns SUCCESS without showing the message.
                player.displayClientMessage(Component.literal("Cargo Rack: " + core.getActiveSlotCount()
                        + " slots • Stack tier " + core.getStackTier() + " (x" + (1 << core.getStackTier()) + ")"), false);
            }
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }
}

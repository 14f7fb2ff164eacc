/*
 * Defines the terraformer machine block, whose state holds a horizontal facing and a lit flag, and
 * whose block entity does the work while this class handles placement, interaction, drops and
 * removal. Right-clicks with an item are tried in a fixed order: manual water insertion, generic
 * fluid transfer, sneak-installing an upgrade, sneak-inserting fuel, then opening the menu.
 * Sneaking with an empty hand removes an installed chunkloading upgrade or, if none is installed,
 * prints a status report built from planet-wide restoration and per-chunk data. Drops are packed
 * through MachineItemPersistence, and removing the block releases the block entity's chunkloading
 * ticket.
 */
package com.solnonex.planetaryterraforming.block;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.blockentity.TerraformerBlockEntity;
import com.solnonex.planetaryterraforming.machine.MachineItemPersistence;
import com.solnonex.planetaryterraforming.machine.ManualWaterInteraction;
import com.solnonex.planetaryterraforming.menu.TerraformerMenu;
import com.solnonex.planetaryterraforming.restoration.PlanetRestorationChunkData;
import com.solnonex.planetaryterraforming.restoration.PlanetRestorationData;
import com.solnonex.planetaryterraforming.restoration.PlanetRestorationWaveRuntime;

import java.util.List;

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
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.fluids.FluidUtil;

public class TerraformerBlock extends Block implements EntityBlock {
    /**
     * Limited to the four horizontal directions, so rotation and mirroring never produce UP or
     * DOWN.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Part of the state definition so each placed block can carry its own value; placement leaves
     * it at the default false because getStateForPlacement only changes FACING.
     */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public TerraformerBlock(BlockBehaviour.Properties properties) {
        super(properties);

        // The default state can only set properties declared in createBlockStateDefinition, so
        // both properties must stay registered there.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(LIT, false));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Uses the opposite of the placer's horizontal look so the front faces them: a player
        // looking north places a block facing south.
        return this.defaultBlockState()
                .setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // setValue throws for a property this builder never added, so removing either property
        // here would break the constructor and placement.
        builder.add(FACING, LIT);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING changes; for example CLOCKWISE_90 turns NORTH into EAST.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is reduced to the rotation that Mirror.getRotation picks for the current
        // facing, so LIT is untouched.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed block gets its own block entity, which owns the fluid handler, fuel and
        // upgrades used below.
        return new TerraformerBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level,
            BlockState state,
            BlockEntityType<T> blockEntityType
    ) {
        // The same ticker is returned for client and server levels; only the block entity type
        // decides whether one exists.
        return createTickerHelper(
                blockEntityType,
                PlanetaryTerraforming.TERRAFORMER_BLOCK_ENTITY.get(),
                (tickLevel, pos, tickState, blockEntity) ->
                        TerraformerBlockEntity.tick(tickLevel, pos, tickState, blockEntity)
        );
    }

    private static <E extends BlockEntity, A extends BlockEntity> BlockEntityTicker<A> createTickerHelper(
            BlockEntityType<A> givenType,
            BlockEntityType<E> expectedType,
            BlockEntityTicker<? super E> ticker
    ) {
        // The unchecked cast holds because the types are compared by reference, so a match means A
        // and E are the same type; any other type gets null and therefore no ticker.
        return givenType == expectedType ? (BlockEntityTicker<A>) ticker : null;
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
        // An empty hand is passed on so useWithoutItem handles it.
        if (stack.isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        // May be null or another type; the instanceof checks below cover both, and the later
        // branches re-check it.
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof TerraformerBlockEntity terraformer) {
            // Manual water handling runs first, and any result other than PASS ends the
            // interaction, so it wins over the generic fluid transfer below.
            ItemInteractionResult manualWaterResult = ManualWaterInteraction.tryInsertWater(
                    stack,
                    level,
                    pos,
                    player,
                    hand,
                    terraformer.getFluidHandler()
            );
            if (manualWaterResult != ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
                return manualWaterResult;
            }
        }

        // Tries a fill or drain between the held container and the block's fluid capability on the
        // clicked face; true means something moved.
        if (FluidUtil.interactWithFluidHandler(
                player,
                hand,
                level,
                pos,
                hitResult.getDirection()
        )) {
            return ItemInteractionResult.SUCCESS;
        }

        // Sneaking is required so an ordinary right-click with an upgrade or fuel still opens the
        // menu, and because this check comes first, an item that is both an upgrade and fuel is
        // treated as an upgrade.
        if (player.isShiftKeyDown()
                && TerraformerBlockEntity.isInstallableUpgradeItem(stack)
                && blockEntity instanceof TerraformerBlockEntity upgradeTerraformer) {
            // The client only reports success; the install runs on the server, and SUCCESS is
            // returned whether or not it took effect.
            if (level.isClientSide) {
                return ItemInteractionResult.SUCCESS;
            }

            upgradeTerraformer.tryInstallUpgrade(stack, player);
            return ItemInteractionResult.SUCCESS;
        }

        if (player.isShiftKeyDown()
                && blockEntity instanceof TerraformerBlockEntity fuelTerraformer
                && TerraformerBlockEntity.isFuel(stack)) {
            // Same split as the upgrade branch: the client returns early and the server inserts
            // the fuel.
            if (level.isClientSide) {
                return ItemInteractionResult.SUCCESS;
            }

            fuelTerraformer.insertFuel(stack, player);
            return ItemInteractionResult.SUCCESS;
        }

        // Skipping the default interaction keeps useWithoutItem from running, so sneaking with any
        // other item neither removes the upgrade nor prints status.
        if (player.isShiftKeyDown()) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }

        // Reached even when no terraformer block entity exists; then no menu opens but SUCCESS is
        // still returned.
        this.openTerraformerMenu(state, level, pos, player);
        return ItemInteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            BlockHitResult hitResult
    ) {
        BlockEntity blockEntity = level.getBlockEntity(pos);

        if (blockEntity instanceof TerraformerBlockEntity terraformer) {
            if (player.isShiftKeyDown()) {
                // Removal takes priority over the status report: while the upgrade is installed, a
                // sneak-click with an empty hand never shows status, and the message is sent only
                // if removal succeeded.
                if (!level.isClientSide && terraformer.hasChunkloadingUpgrade()) {
                    if (terraformer.tryRemoveChunkloadingUpgrade(player)) {
                        player.displayClientMessage(
                                Component.literal(
                                        "Chunkloading Upgrade removed; Terraformer chunk may unload normally."
                                ),
                                true
                        );
                    }

                    // This branch runs only on the server, so false matches level.isClientSide and
                    // gives CONSUME.
                    return InteractionResult.sidedSuccess(false);
                }

                // The status report needs the server-side level and player types because it reads
                // saved restoration data and sends chat messages.
                if (!level.isClientSide
                        && level instanceof ServerLevel serverLevel
                        && player instanceof ServerPlayer serverPlayer) {
                    this.sendTerraformerStatus(serverPlayer, serverLevel, terraformer);
                }

                // The client gets SUCCESS so the arm swings, while the server gets CONSUME.
                return InteractionResult.sidedSuccess(level.isClientSide);
            }

            this.openTerraformerMenu(state, level, pos, player);
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        return InteractionResult.PASS;
    }

    @Override
    public MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof TerraformerBlockEntity terraformer) {
            return new SimpleMenuProvider(
                    (containerId, playerInventory, player) ->
                            new TerraformerMenu(containerId, playerInventory, terraformer),
                    Component.literal("Terraformer")
            );
        }

        return null;
    }

    private void openTerraformerMenu(BlockState state, Level level, BlockPos pos, Player player) {
        // Menus are opened only on the server; openMenu there tells the client to show the screen.
        if (level.isClientSide || !(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        MenuProvider provider = this.getMenuProvider(state, level, pos);
        if (provider != null) {
            serverPlayer.openMenu(provider);
        }
    }

    private void sendTerraformerStatus(ServerPlayer player, ServerLevel level, TerraformerBlockEntity terraformer) {
        PlanetRestorationData restoration = PlanetRestorationData.get(level);
        PlanetRestorationChunkData chunkData = PlanetRestorationChunkData.get(level);
        // Converts the block position to its chunk so the per-chunk lines below describe the
        // machine's own chunk.
        ChunkPos machineChunk = new ChunkPos(terraformer.getBlockPos());

        // Planetary mode needs both modules; when both are missing, the locked message below names
        // only the Hydration Module.
        boolean planetaryUnlocked = terraformer.hasHydrationModule() && terraformer.hasGrowthModule();

        String operatingMode = planetaryUnlocked
                ? "Planetary Restoration"
                : "Local Terraforming Only";

        player.sendSystemMessage(Component.literal("===== Terraformer Advanced Status ====="));
        player.sendSystemMessage(Component.literal("Mode: " + operatingMode));

        if (!planetaryUnlocked) {
            player.sendSystemMessage(
                    Component.literal(
                            "Planetary restoration locked: "
                                    + (!terraformer.hasHydrationModule()
                                    ? "Hydration Module missing"
                                    : "Growth Module missing")
                    )
            );
        }

        player.sendSystemMessage(
                Component.literal(
                        "Planet Stage: " + getOperationalStageName(
                                chunkData.getActivePlanetEpoch(),
                                restoration.isFullyRestored()
                        )
                )
        );

        player.sendSystemMessage(
                Component.literal(
                        "Epochs: Unlocked "
                                + chunkData.getUnlockedPlanetEpoch()
                                + " | Active "
                                + chunkData.getActivePlanetEpoch()
                                + " | Completed "
                                + chunkData.getCompletedPlanetEpoch()
                )
        );

        int knownChunks = chunkData.getKnownChunkCount();
        int pendingChunks = chunkData.getPendingChunkCount();
        // For example, 40 known and 6 pending chunks print "34 / 40 caught up | Pending 6".
        int caughtUpChunks = knownChunks - pendingChunks;

        player.sendSystemMessage(
                Component.literal(
                        "Chunk Catch-Up: "
                                + caughtUpChunks
                                + " / "
                                + knownChunks
                                + " caught up | Pending "
                                + pendingChunks
                )
        );

        player.sendSystemMessage(
                Component.literal(
                        "Active Planetary Terraformers: "
                                + PlanetRestorationWaveRuntime.getActiveTerraformerCount(level)
                )
        );

        player.sendSystemMessage(
                Component.literal(
                        "This Chunk: Applied Epoch "
                                + chunkData.getAppliedEpoch(machineChunk)
                                + " / Target "
                                + chunkData.getTargetEpoch(machineChunk)
                )
        );

        player.sendSystemMessage(
                Component.literal(
                        "Generation Provenance: "
                                + chunkData.getGenerationProvenance(machineChunk).name()
                                + " | Generation Epoch "
                                + chunkData.getGenerationEpoch(machineChunk)
                )
        );

        // Shown against the same knownChunks total as the catch-up line, so both ratios share one
        // denominator.
        int hydrologyRestoredChunks = chunkData.getHydrologyRestoredChunkCount();

        player.sendSystemMessage(
                Component.literal(
                        "Hydrology: "
                                + hydrologyRestoredChunks
                                + " / "
                                + knownChunks
                                + " chunks restored | This Chunk "
                                + chunkData.getHydrologyState(machineChunk).name()
                )
        );

        player.sendSystemMessage(
                Component.literal(
                        "Subsystem RP: Geology "
                                + restoration.getGeologyPoints()
                                + " | Hydrology "
                                + restoration.getHydrologyPoints()
                )
        );

        player.sendSystemMessage(
                Component.literal(
                        "Subsystem RP: Biosphere "
                                + restoration.getBiospherePoints()
                                + " | Atmosphere "
                                + restoration.getAtmospherePoints()
                                + " | Thermal "
                                + restoration.getThermalPoints()
                )
        );

        // Full restoration always wins; ACTIVE also needs the final-convergence flag and an active
        // epoch of at least 7, so the flag set with epoch 6 still prints "Not Yet Unlocked".
        if (restoration.isFullyRestored()) {
            player.sendSystemMessage(Component.literal("Final Convergence: COMPLETE"));
        } else if (!restoration.isFinalConvergence() || chunkData.getActivePlanetEpoch() < 7) {
            player.sendSystemMessage(Component.literal("Final Convergence: Not Yet Unlocked"));
        } else {
            player.sendSystemMessage(Component.literal("Final Convergence: ACTIVE"));
        }

        player.sendSystemMessage(Component.literal("======================================"));
    }

    private static String getOperationalStageName(int activeEpoch, boolean fullyRestored) {
        if (fullyRestored) {
            return "Fully Restored";
        }

        // Clamps the epoch to 0 through 7 so out-of-range values still get a name: -2 becomes 0,
        // "Dormant", and 9 becomes 7, which falls to the default "Final Convergence". Full
        // restoration overrides any epoch.
        return switch (Math.max(0, Math.min(7, activeEpoch))) {
            case 0 -> "Dormant";
            case 1 -> "Initial Recovery";
            case 2 -> "Regional Recovery";
            case 3 -> "Geological Recovery";
            case 4 -> "Hydrological Recovery";
            case 5 -> "Biosphere Expansion";
            case 6 -> "Late Restoration";
            default -> "Final Convergence";
        };
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // Starts from the normal loot-table drops and lets MachineItemPersistence pack the
        // machine's data into them, using stripTerraformerLocationState as the stripping step.
        return MachineItemPersistence.packMachineDrop(
                this,
                params,
                super.getDrops(state, params),
                MachineItemPersistence::stripTerraformerLocationState
        );
    }

    @Override
    protected void onRemove(
            BlockState state,
            Level level,
            BlockPos pos,
            BlockState newState,
            boolean movedByPiston
    ) {
        // Only a change to a different block counts as removal, so state-only changes such as
        // toggling LIT or FACING keep the ticket. The ticket is released before super.onRemove,
        // because that call removes the block entity when the block changes, after which
        // getBlockEntity would find nothing.
        if (!state.is(newState.getBlock())
                && level instanceof ServerLevel serverLevel
                && level.getBlockEntity(pos) instanceof TerraformerBlockEntity terraformer) {
            terraformer.releaseChunkloadingTicket(serverLevel);
        }

        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}

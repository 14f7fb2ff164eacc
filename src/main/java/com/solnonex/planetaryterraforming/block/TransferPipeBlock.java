/*
 * Implements a pipe block that keeps a port mode for each of its six faces in block-state
 * properties, while per-face filters and the actual transfer live in TransferPipeBlockEntity,
 * whose tick runs on the server through getTicker. On placement the pipe opens faces toward
 * same-kind neighbours, and onPlace opens the matching face on those neighbours. updateShape
 * closes a BOTH face once its neighbour turns to air. The outline and collision shape are a
 * central cube plus an arm for each face that is not OFF. Clicks are routed by hand and sneaking,
 * and clickedPort turns the hit point into the face that is acted on.
 */
package com.solnonex.planetaryterraforming.block;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.blockentity.TransferPipeBlockEntity;
import com.solnonex.planetaryterraforming.menu.TransferPipeMenu;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Item/fluid/energy pipe. A plain click opens the configuration menu; sneak-clicking a face with an
 * empty hand cycles its port mode. On item and fluid pipes, sneak-clicking a face with the matching
 * filter upgrade installs or removes a filter, and sneak-clicking a filtered face with a sample
 * item/container programs it.
 */
public class TransferPipeBlock extends Block implements EntityBlock {

    /**
     * Only pipes of equal kind auto-connect, and ENERGY pipes skip all filter handling in
     * useItemOn.
     */
    public enum Kind { ITEM, FLUID, ENERGY }

    /**
     * getSerializedName supplies the lowercase id that names each value of the per-face state
     * properties.
     */
    public enum PortMode implements StringRepresentable {
        OFF("off"), BOTH("both"), EXTRACT("extract"), INSERT("insert");

        private final String id;

        PortMode(String id) {
            this.id = id;
        }

        @Override
        public String getSerializedName() {
            return id;
        }

        /**
         * Sneak-clicks cycle OFF, EXTRACT, INSERT, BOTH and back to OFF, so four clicks return a
         * face to its starting mode.
         */
        public PortMode next() {
            return switch (this) {
                case OFF -> EXTRACT;
                case BOTH -> OFF;
                case EXTRACT -> INSERT;
                case INSERT -> BOTH;
            };
        }
    }

    /**
     * One property per face, giving 4^6 = 4096 possible states for each pipe block.
     */
    public static final EnumProperty<PortMode>
            NORTH = EnumProperty.create("north", PortMode.class),
            SOUTH = EnumProperty.create("south", PortMode.class),
            EAST = EnumProperty.create("east", PortMode.class),
            WEST = EnumProperty.create("west", PortMode.class),
            UP = EnumProperty.create("up", PortMode.class),
            DOWN = EnumProperty.create("down", PortMode.class);

    /**
     * Filled for all six directions in the static block below; port and withPort look properties
     * up here instead of switching on the direction.
     */
    private static final Map<Direction, EnumProperty<PortMode>> SIDES = new EnumMap<>(Direction.class);

    static {
        SIDES.put(Direction.NORTH, NORTH); SIDES.put(Direction.SOUTH, SOUTH);
        SIDES.put(Direction.EAST, EAST); SIDES.put(Direction.WEST, WEST);
        SIDES.put(Direction.UP, UP); SIDES.put(Direction.DOWN, DOWN);
    }

    /**
     * Box coordinates are in sixteenths of a block, so the core spans 4..12 on every axis.
     */
    private static final VoxelShape CORE = Block.box(4, 4, 4, 12, 12, 12);
    /**
     * Each arm is a 4x4 bar from the core's face out to the block edge, e.g. NORTH covers z 0..4
     * and meets the core at z 4.
     */
    private static final Map<Direction, VoxelShape> ARMS = new EnumMap<>(Direction.class);

    static {
        ARMS.put(Direction.NORTH, Block.box(6, 6, 0, 10, 10, 4));
        ARMS.put(Direction.SOUTH, Block.box(6, 6, 12, 10, 10, 16));
        ARMS.put(Direction.WEST, Block.box(0, 6, 6, 4, 10, 10));
        ARMS.put(Direction.EAST, Block.box(12, 6, 6, 16, 10, 10));
        ARMS.put(Direction.DOWN, Block.box(6, 0, 6, 10, 4, 10));
        ARMS.put(Direction.UP, Block.box(6, 12, 6, 10, 16, 10));
    }

    private final Kind kind;

    public TransferPipeBlock(BlockBehaviour.Properties properties, Kind kind) {
        super(properties);
        this.kind = kind;
        // Every face starts OFF, so a pipe with no neighbours shows only the core.
        BlockState state = stateDefinition.any();
        for (Direction side : Direction.values()) {
            state = state.setValue(SIDES.get(side), PortMode.OFF);
        }
        registerDefaultState(state);
    }

    public Kind getKind() {
        return kind;
    }

    public static PortMode port(BlockState state, Direction side) {
        return state.getValue(SIDES.get(side));
    }

    public static BlockState withPort(BlockState state, Direction side, PortMode port) {
        return state.setValue(SIDES.get(side), port);
    }

    private boolean sameKind(BlockState state) {
        return state.getBlock() instanceof TransferPipeBlock pipe && pipe.kind == kind;
    }

    /**
     * Checks all six neighbours and sets BOTH on each face that touches a pipe of the same kind;
     * faces toward anything else stay OFF until cycled by hand.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = defaultBlockState();
        for (Direction side : Direction.values()) {
            BlockPos neighbor = context.getClickedPos().relative(side);
            if (sameKind(context.getLevel().getBlockState(neighbor))) {
                state = withPort(state, side, PortMode.BOTH);
            }
        }
        return state;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
        super.onPlace(state, level, pos, oldState, moved);
        // Returning when the old state is this same block skips mode changes made by setBlock,
        // such as cycling or the neighbour update below, so connections are pushed out only when a
        // pipe first appears.
        if (level.isClientSide || oldState.is(this)) {
            return;
        }
        for (Direction side : Direction.values()) {
            if (port(state, side) != PortMode.BOTH) {
                continue;
            }
            BlockPos neighbor = pos.relative(side);
            BlockState neighborState = level.getBlockState(neighbor);
            // A neighbour face in OFF, EXTRACT or INSERT is forced to BOTH. The neighbour's own
            // onPlace then returns early because its old state is the same block, so the update
            // does not bounce back.
            if (sameKind(neighborState) && port(neighborState, side.getOpposite()) != PortMode.BOTH) {
                level.setBlock(neighbor, withPort(neighborState, side.getOpposite(), PortMode.BOTH), UPDATE_ALL);
            }
        }
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction side, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only BOTH faces disconnect, and only when the neighbour becomes air; EXTRACT and INSERT
        // faces keep their mode after the neighbour is removed.
        if (port(state, side) == PortMode.BOTH && neighbor.isAir()) {
            return withPort(state, side, PortMode.OFF);
        }
        return state;
    }

    /**
     * Any face that is not OFF adds its arm, e.g. a pipe with only NORTH set gets the core plus
     * the z 0..4 bar.
     */
    private static VoxelShape shape(BlockState state) {
        VoxelShape shape = CORE;
        for (Direction side : Direction.values()) {
            if (port(state, side) != PortMode.OFF) {
                shape = Shapes.or(shape, ARMS.get(side));
            }
        }
        return shape;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape(state);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape(state);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NORTH, SOUTH, EAST, WEST, UP, DOWN);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TransferPipeBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Null on the client and for other block-entity types, so the transfer tick runs only on
        // the server.
        return level.isClientSide || type != PlanetaryTerraforming.TRANSFER_PIPE_BLOCK_ENTITY.get()
                ? null
                : (tickLevel, pos, tickState, blockEntity) -> TransferPipeBlockEntity.tick(tickLevel, pos, tickState, (TransferPipeBlockEntity) blockEntity);
    }

    /**
     * Offsets are measured from the block centre in block units, from -0.5 to 0.5. If every offset
     * is under 0.33, the hit is near the core and the struck face is used. Otherwise the dominant
     * axis wins, with ties going to x before y. Example: offsets (0.1, 0.05, -0.45) give NORTH
     * even when the east side of the north arm was hit.
     */
    private static Direction clickedPort(BlockPos pos, BlockHitResult hit) {
        double ox = hit.getLocation().x - pos.getX() - 0.5;
        double oy = hit.getLocation().y - pos.getY() - 0.5;
        double oz = hit.getLocation().z - pos.getZ() - 0.5;
        double ax = Math.abs(ox);
        double ay = Math.abs(oy);
        double az = Math.abs(oz);
        if (Math.max(ax, Math.max(ay, az)) < 0.33) {
            return hit.getDirection();
        }
        return ax >= ay && ax >= az ? (ox > 0 ? Direction.EAST : Direction.WEST)
                : ay >= az ? (oy > 0 ? Direction.UP : Direction.DOWN)
                : (oz > 0 ? Direction.SOUTH : Direction.NORTH);
    }

    /**
     * Does nothing on the client, for non-server players or without a pipe block entity; the title
     * uses the enum name, e.g. "ITEM Pipe Configuration".
     */
    private void openConfiguration(Level level, BlockPos pos, Player player) {
        if (level.isClientSide || !(player instanceof ServerPlayer serverPlayer)
                || !(level.getBlockEntity(pos) instanceof TransferPipeBlockEntity pipe)) {
            return;
        }
        serverPlayer.openMenu(new SimpleMenuProvider(
                (id, inventory, another) -> new TransferPipeMenu(id, inventory, pipe),
                Component.literal(kind.name() + " Pipe Configuration")));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // A non-sneaking main-hand click opens the menu whatever the held item, and SUCCESS is
        // returned on both sides.
        if (hand == InteractionHand.MAIN_HAND && !player.isShiftKeyDown()) {
            openConfiguration(level, pos, player);
            return ItemInteractionResult.SUCCESS;
        }
        // Energy pipes and off-hand clicks hand the interaction to the default block interaction
        // unchanged.
        if (kind == Kind.ENERGY || hand != InteractionHand.MAIN_HAND) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        Direction side = clickedPort(pos, hit);
        if (!(level.getBlockEntity(pos) instanceof TransferPipeBlockEntity pipe)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Only the upgrade that matches this pipe's kind counts; the other kind's upgrade reaches
        // the sample-programming branch below.
        boolean filterUpgrade = kind == Kind.ITEM
                ? stack.is(PlanetaryTerraforming.ITEM_PIPE_FILTER_UPGRADE.get())
                : stack.is(PlanetaryTerraforming.FLUID_PIPE_FILTER_UPGRADE.get());
        if (filterUpgrade) {
            if (!level.isClientSide) {
                // The upgrade toggles: a filtered face gives its upgrade back, and an unfiltered
                // face takes one.
                if (pipe.hasFilter(side)) {
                    pipe.removeFilter(side);
                    // The refund goes to the inventory and is dropped at the pipe when the
                    // inventory cannot take it.
                    if (!player.getInventory().add(new ItemStack(kind == Kind.ITEM
                            ? PlanetaryTerraforming.ITEM_PIPE_FILTER_UPGRADE.get()
                            : PlanetaryTerraforming.FLUID_PIPE_FILTER_UPGRADE.get()))) {
                        Block.popResource(level, pos, new ItemStack(kind == Kind.ITEM
                                ? PlanetaryTerraforming.ITEM_PIPE_FILTER_UPGRADE.get()
                                : PlanetaryTerraforming.FLUID_PIPE_FILTER_UPGRADE.get()));
                    }
                    player.displayClientMessage(Component.literal(kind + " " + side.getName() + ": filter removed"), true);
                } else if (pipe.installFilter(side)) {
                    // Creative players keep the upgrade item.
                    if (!player.getAbilities().instabuild) {
                        stack.shrink(1);
                    }
                    player.displayClientMessage(Component.literal(kind + " " + side.getName()
                            + ": filter installed; sneak-click this face with a sample item/container"), true);
                } else {
                    // This message is shown when installFilter refuses the face.
                    player.displayClientMessage(Component.literal("Set this face to Extract, Insert, or Both first"), true);
                }
            }
            // SUCCESS on both sides, even when nothing changed, so the click is not passed on.
            return ItemInteractionResult.SUCCESS;
        }
        // An empty hand or a face without a filter leaves the click to the default interaction.
        if (stack.isEmpty() || !pipe.hasFilter(side)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!level.isClientSide) {
            // The held stack is the sample; on success the message shows the new filterStatus,
            // otherwise which kind of sample is needed.
            boolean programmed = pipe.programFilter(side, stack);
            player.displayClientMessage(Component.literal(kind + " " + side.getName() + ": "
                    + (programmed ? pipe.filterStatus(side)
                    : "need a compatible " + (kind == Kind.ITEM ? "item" : "filled fluid container"))), true);
        }
        return ItemInteractionResult.SUCCESS;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Filter upgrades drop only when the block is replaced by a different block, not on mode
        // changes within this block. They are dropped before the super call, while the block
        // entity can still be read.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel serverLevel
                && level.getBlockEntity(pos) instanceof TransferPipeBlockEntity pipe) {
            pipe.dropFilterUpgrades(serverLevel);
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // A plain empty-hand click opens the same menu as a plain item click.
        if (!player.isShiftKeyDown()) {
            openConfiguration(level, pos, player);
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        Direction side = clickedPort(pos, hit);
        if (!level.isClientSide) {
            if (player.isShiftKeyDown()) {
                // Writing the next mode with UPDATE_ALL notifies neighbours and clients so the new
                // arm shape appears; the local state is reassigned so the message reports the new
                // mode.
                state = withPort(state, side, port(state, side).next());
                level.setBlock(pos, state, UPDATE_ALL);
            }
            // Reports the upper-case mode name and the face's filter status, e.g. "ITEM north:
            // EXTRACT | …", followed by a usage hint.
            player.displayClientMessage(Component.literal(kind.name() + " " + side.getName() + ": " + port(state, side).name()
                    + " | " + (level.getBlockEntity(pos) instanceof TransferPipeBlockEntity pipe ? pipe.filterStatus(side) : "")
                    + " (sneak + empty-hand click: mode; sneak + filter upgrade: install/remove)"), true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}

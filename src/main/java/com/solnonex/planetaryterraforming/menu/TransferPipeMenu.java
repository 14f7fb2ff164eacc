package com.solnonex.planetaryterraforming.menu;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.block.TransferPipeBlock;
import com.solnonex.planetaryterraforming.blockentity.TransferPipeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Slotless pipe configuration. Faces are numbered as the screen lists them (TOP, BOTTOM, NORTH,
 * SOUTH, EAST, WEST), not in Direction order. Data values: 0-5 port mode ordinals, 6-11 filter
 * installed, 12-17 filter sample programmed, 18 pipe kind ordinal.
 * Buttons: face * 4 + PortMode ordinal sets a mode (0-23), 24 + face installs or removes a filter,
 * 30 + face programs the filter sample from the held item.
 */
public class TransferPipeMenu extends AbstractContainerMenu {
    private static final Direction[] FACES = {
            Direction.UP, Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST
    };
    private static final int FILTER = 6;
    private static final int SAMPLE = 12;
    private static final int KIND = 18;
    private static final int COUNT = 19;
    private static final int BUTTON_FILTER = 24;
    private static final int BUTTON_SAMPLE = 30;

    private final TransferPipeBlockEntity pipe;
    private final ContainerData data;

    public TransferPipeMenu(int containerId, Inventory inventory) {
        this(containerId, null, new SimpleContainerData(COUNT));
    }

    public TransferPipeMenu(int containerId, Inventory inventory, TransferPipeBlockEntity pipe) {
        this(containerId, pipe, new ContainerData() {
            @Override
            public int get(int index) {
                Direction side = FACES[index % 6];
                BlockState state = pipe.getBlockState();
                if (index < FILTER) return TransferPipeBlock.port(state, side).ordinal();
                if (index < SAMPLE) return pipe.hasFilter(side) ? 1 : 0;
                if (index < KIND) return pipe.hasFilterSample(side) ? 1 : 0;
                return ((TransferPipeBlock) state.getBlock()).getKind().ordinal();
            }

            // Every value is read live from the pipe, so writes are ignored.
            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                return COUNT;
            }
        });
    }

    private TransferPipeMenu(int containerId, TransferPipeBlockEntity pipe, ContainerData data) {
        super(TerraformerMenuRegistry.TRANSFER_PIPE_MENU.get(), containerId);
        checkContainerDataCount(data, COUNT);
        this.pipe = pipe;
        this.data = data;
        addDataSlots(data);
    }

    public TransferPipeBlock.PortMode mode(int face) {
        return TransferPipeBlock.PortMode.values()[data.get(face)];
    }

    public TransferPipeBlock.Kind kind() {
        return TransferPipeBlock.Kind.values()[data.get(KIND)];
    }

    public boolean hasFilter(int face) {
        return data.get(FILTER + face) != 0;
    }

    public boolean hasSample(int face) {
        return data.get(SAMPLE + face) != 0;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (pipe == null || id < 0 || id >= BUTTON_SAMPLE + 6 || !stillValid(player)) return false;
        BlockPos pos = pipe.getBlockPos();
        if (id < BUTTON_FILTER) {
            BlockState state = pipe.getLevel().getBlockState(pos);
            TransferPipeBlock.PortMode mode = TransferPipeBlock.PortMode.values()[id % 4];
            Direction side = FACES[id / 4];
            if (TransferPipeBlock.port(state, side) == mode) return false;
            pipe.getLevel().setBlock(pos, TransferPipeBlock.withPort(state, side, mode), Block.UPDATE_ALL);
            return true;
        }
        // Filters and samples exist only on item and fluid pipes. The screen has no slots, so the
        // held item is the one in the main hand.
        TransferPipeBlock.Kind kind = kind();
        if (kind == TransferPipeBlock.Kind.ENERGY) return false;
        ItemStack held = player.getMainHandItem();
        if (id >= BUTTON_SAMPLE) return pipe.programFilter(FACES[id - BUTTON_SAMPLE], held);
        Direction side = FACES[id - BUTTON_FILTER];
        ItemStack upgrade = new ItemStack(kind == TransferPipeBlock.Kind.ITEM
                ? PlanetaryTerraforming.ITEM_PIPE_FILTER_UPGRADE.get()
                : PlanetaryTerraforming.FLUID_PIPE_FILTER_UPGRADE.get());
        if (pipe.hasFilter(side)) {
            // The removed upgrade goes back to the player, or drops at the pipe when the
            // inventory is full.
            pipe.removeFilter(side);
            if (!player.getInventory().add(upgrade)) Block.popResource(pipe.getLevel(), pos, upgrade);
            return true;
        }
        // installFilter refuses OFF faces; creative players keep the upgrade.
        if (!ItemStack.isSameItem(held, upgrade) || !pipe.installFilter(side)) return false;
        if (!player.getAbilities().instabuild) held.shrink(1);
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        // The client copy has no pipe and stays open; the server copy needs the pipe within 8
        // blocks.
        return pipe == null
                || !pipe.isRemoved()
                    && player.distanceToSqr(pipe.getBlockPos().getX() + 0.5, pipe.getBlockPos().getY() + 0.5,
                        pipe.getBlockPos().getZ() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // There are no slots to move between.
        return ItemStack.EMPTY;
    }
}

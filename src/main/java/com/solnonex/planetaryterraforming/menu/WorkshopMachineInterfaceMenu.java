package com.solnonex.planetaryterraforming.menu;

import com.solnonex.planetaryterraforming.blockentity.WorkshopMachineInterfaceBlockEntity;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;

/**
 * Pattern editor of a workshop machine interface (or a remote logistics interface). Menu slots 0
 * to 8 show the selected pattern's inputs and 9 to 17 its outputs; they only display and refuse
 * taking and placing. Slots 18 to 44 are the player's main inventory and 45 to 53 the hotbar.
 * The selected fluid travels as its numeric registry id, like HabitatFluidTankMenu's.
 */
public class WorkshopMachineInterfaceMenu extends AbstractContainerMenu {
    public static final int BUTTON_ADD_INPUT = 1, BUTTON_ADD_OUTPUT = 2, BUTTON_CLEAR = 3,
            BUTTON_FLUID_OFF = 4, BUTTON_FLUID_LAVA = 6, BUTTON_PREVIOUS = 7, BUTTON_NEXT = 8,
            BUTTON_ADD_PATTERN = 9, BUTTON_REMOVE_PATTERN = 10, BUTTON_REMOVE_INPUT = 20,
            BUTTON_REMOVE_OUTPUT = 40, BUTTON_MODE_DIRECT = 60, BUTTON_MODE_OUTPUT = 62,
            BUTTON_CHANNEL_DOWN = 63, BUTTON_CHANNEL_UP = 64, BUTTON_SET_FLUID = 65;

    private static final int DISPLAY_SLOTS = WorkshopMachineInterfaceBlockEntity.MAX_INPUTS
            + WorkshopMachineInterfaceBlockEntity.MAX_OUTPUTS;
    private static final int FLUID_MODE = 0, INTERFACE_MODE = 1, REMOTE = 2, REMOTE_ENERGY = 3, ACTIVE = 4,
            SELECTED = 5, PATTERNS = 6, CHANNEL = 7, QUEUED = 8, FLUID_ID = 9, COUNT = 10;

    private final WorkshopMachineInterfaceBlockEntity machineInterface;
    private final ContainerData data;

    public WorkshopMachineInterfaceMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, null, new SimpleContainerData(COUNT));
    }

    public WorkshopMachineInterfaceMenu(int containerId, Inventory inventory, WorkshopMachineInterfaceBlockEntity be) {
        this(containerId, inventory, be, new ContainerData() {
            @Override
            public int get(int index) {
                return switch (index) {
                    case FLUID_MODE -> be.fluidMode();
                    case INTERFACE_MODE -> be.interfaceMode();
                    case REMOTE -> be.isRemote() ? 1 : 0;
                    // At most 20,000 FE, or -1 for a local interface: both fit a 16-bit slot.
                    case REMOTE_ENERGY -> be.remoteEnergy();
                    case ACTIVE -> be.isValidWorkshop() ? 1 : 0;
                    case SELECTED -> be.selectedPattern();
                    case PATTERNS -> be.patternCount();
                    case CHANNEL -> be.processingChannel();
                    // Only compared with 0 by the client, so it is capped to stay positive.
                    case QUEUED -> Math.min(Short.MAX_VALUE, be.requested());
                    case FLUID_ID -> BuiltInRegistries.FLUID.getId(be.selectedFluid().getFluid());
                    default -> 0;
                };
            }

            // Every value is read live from the interface, so writes are ignored.
            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                return COUNT;
            }
        });
    }

    private WorkshopMachineInterfaceMenu(int containerId, Inventory inventory, WorkshopMachineInterfaceBlockEntity be,
                                         ContainerData data) {
        super(TerraformerMenuRegistry.WORKSHOP_MACHINE_INTERFACE_MENU.get(), containerId);
        checkContainerDataCount(data, COUNT);
        this.machineInterface = be;
        this.data = data;
        // The client copy's container receives the displayed stacks through slot sync.
        SimpleContainer display = new SimpleContainer(DISPLAY_SLOTS);
        for (int i = 0; i < DISPLAY_SLOTS; i++) {
            int n = i % 9;
            addSlot(new PatternSlot(display, i, (i < WorkshopMachineInterfaceBlockEntity.MAX_INPUTS ? 9 : 168) + n % 3 * 18, 35 + n / 3 * 18));
        }
        // Slots sit 1 px inside the screen's inventory frames at 35,201 and hotbar row 259.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, column + row * 9 + 9, 36 + column * 18, 202 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, 36 + column * 18, 260));
        }
        addDataSlots(data);
    }

    public int fluidMode() { return data.get(FLUID_MODE); }
    public int interfaceMode() { return data.get(INTERFACE_MODE); }
    public boolean isRemote() { return data.get(REMOTE) != 0; }
    public int remoteEnergy() { return data.get(REMOTE_ENERGY); }
    public boolean isActive() { return data.get(ACTIVE) != 0; }
    public int selectedPattern() { return data.get(SELECTED); }
    public int patternCount() { return data.get(PATTERNS); }
    public int processingChannel() { return data.get(CHANNEL); }
    public int getQueued() { return data.get(QUEUED); }

    public FluidStack selectedFluid() {
        // Mode 0 has no fluid whatever id was synced; an amount of 1 only names the fluid.
        Fluid fluid = BuiltInRegistries.FLUID.byId(data.get(FLUID_ID));
        return fluidMode() == 0 || fluid == null || fluid == Fluids.EMPTY ? FluidStack.EMPTY : new FluidStack(fluid, 1);
    }

    public String selectedFluidName() {
        FluidStack fluid = selectedFluid();
        return fluidMode() == 0 ? "OFF" : fluid.isEmpty() ? "UNASSIGNED" : fluid.getHoverName().getString();
    }

    /** Saves a JEI recipe as a pattern; sent by WorkshopInterfaceUniversalTransferHandler. */
    public boolean fillFromJei(ServerPlayer player, List<ItemStack> inputs, List<ItemStack> outputs) {
        return machineInterface != null && stillValid(player) && machineInterface.addJeiPattern(inputs, outputs);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (machineInterface == null || !stillValid(player)) return false;
        WorkshopMachineInterfaceBlockEntity be = machineInterface;
        ItemStack carried = getCarried();
        if (id >= BUTTON_REMOVE_INPUT && id < BUTTON_REMOVE_INPUT + WorkshopMachineInterfaceBlockEntity.MAX_INPUTS) {
            be.removeInput(id - BUTTON_REMOVE_INPUT);
        } else if (id >= BUTTON_REMOVE_OUTPUT && id < BUTTON_REMOVE_OUTPUT + WorkshopMachineInterfaceBlockEntity.MAX_OUTPUTS) {
            be.removeOutput(id - BUTTON_REMOVE_OUTPUT);
        } else if (id >= BUTTON_FLUID_OFF && id <= BUTTON_FLUID_LAVA) {
            be.setFluidMode(id - BUTTON_FLUID_OFF);
        } else if (id >= BUTTON_MODE_DIRECT && id <= BUTTON_MODE_OUTPUT) {
            be.setInterfaceMode(id - BUTTON_MODE_DIRECT);
        } else {
            switch (id) {
                case BUTTON_ADD_INPUT -> be.setInput(carried);
                case BUTTON_ADD_OUTPUT -> be.setOutput(carried);
                case BUTTON_CLEAR -> be.clearPattern();
                case BUTTON_PREVIOUS -> be.selectPattern(-1);
                case BUTTON_NEXT -> be.selectPattern(1);
                case BUTTON_ADD_PATTERN -> be.addPattern();
                case BUTTON_REMOVE_PATTERN -> be.removePattern();
                case BUTTON_CHANNEL_DOWN -> be.changeProcessingChannel(-1);
                case BUTTON_CHANNEL_UP -> be.changeProcessingChannel(1);
                // Samples the fluid of the container on the cursor.
                case BUTTON_SET_FLUID -> FluidUtil.getFluidContained(carried).ifPresent(be::assignFluid);
                default -> {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        return machineInterface == null
                || !machineInterface.isRemoved()
                    && player.distanceToSqr(machineInterface.getBlockPos().getX() + 0.5,
                        machineInterface.getBlockPos().getY() + 0.5, machineInterface.getBlockPos().getZ() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < DISPLAY_SLOTS) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        // Only moves between the main inventory and the hotbar; the pattern cells take nothing.
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        int hotbarStart = DISPLAY_SLOTS + 27;
        boolean moved = index < hotbarStart
                ? moveItemStackTo(stack, hotbarStart, hotbarStart + 9, false)
                : moveItemStackTo(stack, DISPLAY_SLOTS, hotbarStart, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return stack.getCount() == original.getCount() ? ItemStack.EMPTY : original;
    }

    /**
     * One cell of the selected pattern. The server copy reads the interface directly, so slot sync
     * sends the pattern's stacks; the client copy shows what was synced into its container.
     */
    private final class PatternSlot extends Slot {
        private final int cell;

        private PatternSlot(SimpleContainer display, int cell, int x, int y) {
            super(display, cell, x, y);
            this.cell = cell;
        }

        @Override
        public ItemStack getItem() {
            if (machineInterface == null) return super.getItem();
            List<ItemStack> list = cell < WorkshopMachineInterfaceBlockEntity.MAX_INPUTS ? machineInterface.inputs() : machineInterface.outputs();
            int n = cell % 9;
            return n < list.size() ? list.get(n) : ItemStack.EMPTY;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }

        @Override
        public boolean mayPickup(Player player) {
            return false;
        }
    }
}

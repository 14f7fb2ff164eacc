/*
 * Menu for a habitat fluid tank. On the server, a live ContainerData reads the tank's fluid
 * handler, its assignment and any connected habitat controller each time a value is polled. The
 * client rebuilds those values from synced data slots through the getters. Amount and capacity
 * travel as two 16-bit halves, while reserves and network totals travel in whole buckets, so the
 * client only sees multiples of 1000. Button ids sent to clickMenuButton do one of three things:
 * change the tank's assignment, drain one bucket of water into a canister, or step the
 * controller's water or lava reserve by 1000. The menu holds only player inventory slots, and
 * shift-click moves nothing.
 */
package com.solnonex.planetaryterraforming.menu;

import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.HabitatFluidTankBlockEntity;
import com.solnonex.planetaryterraforming.machine.WaterCanisterHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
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
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public class HabitatFluidTankMenu extends AbstractContainerMenu {
    /**
     * Indices into the synced data; COUNT must equal the number of entries both the live
     * ContainerData and the client's SimpleContainerData report.
     */
    private static final int AMOUNT_LO = 0;
    private static final int AMOUNT_HI = 1;
    private static final int CAP_LO = 2;
    private static final int CAP_HI = 3;
    private static final int KIND = 4;
    private static final int CONNECTED = 5;
    private static final int WATER_RESERVE = 6;
    private static final int LAVA_RESERVE = 7;
    private static final int FLUID_REGISTRY_ID = 8;
    private static final int NETWORK_WATER = 9;
    private static final int NETWORK_WATER_CAP = 10;
    private static final int NETWORK_LAVA = 11;
    private static final int NETWORK_LAVA_CAP = 12;
    private static final int COUNT = 13;
    /**
     * Ids the screen sends through clickMenuButton: 15 to 17 change the tank's assignment, 10 acts
     * on the tank's fluid, and 11 to 14 act on the connected controller.
     */
    public static final int BUTTON_CANISTER = 10;
    public static final int BUTTON_WATER_MINUS = 11;
    public static final int BUTTON_WATER_PLUS = 12;
    public static final int BUTTON_LAVA_MINUS = 13;
    public static final int BUTTON_LAVA_PLUS = 14;
    public static final int BUTTON_UNASSIGN = 15;
    public static final int BUTTON_ASSIGN_WATER = 16;
    public static final int BUTTON_ASSIGN_LAVA = 17;
    private final HabitatFluidTankBlockEntity tank;
    private final BlockPos tankPos;
    private final ContainerData data;

    /**
     * Client-side constructor: with a null tank the data starts as COUNT zeros that synced values
     * overwrite, and stillValid always passes.
     */
    public HabitatFluidTankMenu(int id, Inventory inventory) {
        this(id, inventory, null, BlockPos.ZERO);
    }

    public HabitatFluidTankMenu(int id, Inventory inventory, HabitatFluidTankBlockEntity tank) {
        this(id, inventory, tank, tank.getBlockPos());
    }

    private HabitatFluidTankMenu(int id, Inventory inventory, HabitatFluidTankBlockEntity tank, BlockPos tankPos) {
        super(TerraformerMenuRegistry.HABITAT_FLUID_TANK_MENU.get(), id);
        this.tank = tank;
        this.tankPos = tankPos;
        // Amount and capacity are split into 16-bit halves; reserves and network totals are sent in buckets.
        this.data = tank == null ? new SimpleContainerData(COUNT) : new ContainerData() {
            // Every call recomputes the fluid reading and searches for the connected controller,
            // whatever the index. When the tank's level is not a ServerLevel, the controller stays
            // null and every controller-based entry reads 0.
            public int get(int index) {
                IFluidHandler handler = tank.getFluidHandler();
                FluidStack fluid = handler.getFluidInTank(0);
                int amount = fluid.getAmount();
                int capacity = handler.getTankCapacity(0);
                HabitatControllerBlockEntity controller = tank.getLevel() instanceof ServerLevel serverLevel
                        ? HabitatFluidTankBlockEntity.findConnectedController(serverLevel, HabitatFluidTankMenu.this.tankPos)
                        : null;
                return switch (index) {
                    // Example: 70000 mB gives a low half of 70000 & 65535 = 4464 and a high half
                    // of 70000 >>> 16 = 1; joined rebuilds 4464 | 1 << 16 = 70000.
                    case AMOUNT_LO -> amount & 65535;
                    case AMOUNT_HI -> amount >>> 16;
                    case CAP_LO -> capacity & 65535;
                    case CAP_HI -> capacity >>> 16;
                    case KIND -> tank.getAssignment().id;
                    case CONNECTED -> controller == null ? 0 : 1;
                    // Integer division drops part-buckets, so a 2500 mB reserve is sent as 2 and
                    // getWaterReserve reads it back as 2000.
                    case WATER_RESERVE -> controller == null ? 0 : controller.getHabitatWaterReserve() / 1000;
                    case LAVA_RESERVE -> controller == null ? 0 : controller.getHabitatLavaReserve() / 1000;
                    // Sent as a numeric registry id; getAssignedFluidStack maps it back with byId
                    // on the client.
                    case FLUID_REGISTRY_ID -> BuiltInRegistries.FLUID.getId(tank.getAssignedFluid().getFluid());
                    // The cast holds because the controller is non-null only when the level
                    // matched ServerLevel; each of the four network entries calls getTotals
                    // separately.
                    case NETWORK_WATER -> controller == null ? 0 : HabitatFluidTankBlockEntity.getTotals((ServerLevel) tank.getLevel(), controller).water() / 1000;
                    case NETWORK_WATER_CAP -> controller == null ? 0 : HabitatFluidTankBlockEntity.getTotals((ServerLevel) tank.getLevel(), controller).waterCapacity() / 1000;
                    case NETWORK_LAVA -> controller == null ? 0 : HabitatFluidTankBlockEntity.getTotals((ServerLevel) tank.getLevel(), controller).lava() / 1000;
                    case NETWORK_LAVA_CAP -> controller == null ? 0 : HabitatFluidTankBlockEntity.getTotals((ServerLevel) tank.getLevel(), controller).lavaCapacity() / 1000;
                    default -> 0;
                };
            }

            // Writes are ignored because every value here is recomputed on read.
            public void set(int index, int value) {
            }

            public int getCount() {
                return COUNT;
            }
        };

        // Main inventory indices 9 to 35 fill three rows at 18-pixel spacing, so menu slots 0 to
        // 26 are the main inventory and 27 to 35 the hotbar.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, 9 + col + row * 9, 39 + col * 18, 202 + row * 18));
            }
        }

        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, 39 + col * 18, 260));
        }

        // Registers all COUNT values for syncing; they are polled whenever changes are broadcast.
        addDataSlots(data);
    }

    // Rebuilds a 32-bit value from its two synced 16-bit halves.
    private int joined(int low, int high) {
        // Masking the low half undoes sign extension from short-sized syncing: a low half of 40000
        // can arrive as -25536, and & 65535 restores 40000.
        return data.get(low) & 65535 | data.get(high) << 16;
    }

    public int getAmount() {
        return this.joined(AMOUNT_LO, AMOUNT_HI);
    }

    public int getCapacity() {
        return this.joined(CAP_LO, CAP_HI);
    }

    public int getKind() {
        return this.data.get(KIND);
    }

    /**
     * Kind 0 means unassigned whatever the registry id says; an id resolving to no fluid or the
     * empty fluid also yields EMPTY. The amount of 1 only carries the fluid type.
     */
    public FluidStack getAssignedFluidStack() {
        if (this.getKind() == 0) {
            return FluidStack.EMPTY;
        } else {
            Fluid fluid = BuiltInRegistries.FLUID.byId(this.data.get(FLUID_REGISTRY_ID));
            return fluid == null || fluid == Fluids.EMPTY ? FluidStack.EMPTY : new FluidStack(fluid, 1);
        }
    }

    public String getAssignedFluidName() {
        var fluid = this.getAssignedFluidStack();
        return fluid.isEmpty() ? "Unassigned" : fluid.getHoverName().getString();
    }

    public boolean isConnected() {
        return this.data.get(CONNECTED) != 0;
    }

    /**
     * Reserves are synced in buckets, so these values are always multiples of 1000.
     */
    public int getWaterReserve() {
        return this.data.get(WATER_RESERVE) * 1000;
    }

    public int getLavaReserve() {
        return this.data.get(LAVA_RESERVE) * 1000;
    }

    public int getNetworkWater() {
        return this.data.get(NETWORK_WATER) * 1000;
    }

    public int getNetworkWaterCapacity() {
        return this.data.get(NETWORK_WATER_CAP) * 1000;
    }

    public int getNetworkLava() {
        return this.data.get(NETWORK_LAVA) * 1000;
    }

    public int getNetworkLavaCapacity() {
        return this.data.get(NETWORK_LAVA_CAP) * 1000;
    }

    @Override
    public boolean stillValid(Player player) {
        // A null tank is always valid; otherwise the tank must not be removed, and the player must
        // be within a squared distance of 64 (8 blocks) of the block centre.
        return this.tank == null || !this.tank.isRemoved() && player.distanceToSqr((double) this.tankPos.getX() + 0.5, (double) this.tankPos.getY() + 0.5, (double) this.tankPos.getZ() + 0.5) <= 64.0;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Acts only on the server, with a tank the player can still reach; any other click returns
        // false.
        if (this.tank != null && this.stillValid(player) && this.tank.getLevel() instanceof ServerLevel level) {
            if (id != BUTTON_UNASSIGN && id != BUTTON_ASSIGN_WATER && id != BUTTON_ASSIGN_LAVA) {
                var controller = HabitatFluidTankBlockEntity.findConnectedController(level, this.tankPos);
                if (id == BUTTON_CANISTER) {
                    // Simulating first confirms a full 1000 mB of water without removing any. The
                    // real drain below then runs only after the canister fits in the inventory, so
                    // a full inventory leaves the tank untouched.
                    var stored = this.tank.getFluidHandler().drain(1000, IFluidHandler.FluidAction.SIMULATE);
                    if (stored.getFluid() != Fluids.WATER || stored.getAmount() != 1000) {
                        return false;
                    }

                    var canister = WaterCanisterHelper.fullStack();
                    if (!player.getInventory().add(canister)) {
                        return false;
                    }

                    this.tank.getFluidHandler().drain(1000, IFluidHandler.FluidAction.EXECUTE);
                    return true;
                } else if (controller == null) {
                    return false;
                } else {
                    switch (id) {
                        // Each press moves the reserve by 1000 mB, matching the bucket step the
                        // screen displays; the boolean is true for the lava buttons and false for
                        // the water buttons.
                        case BUTTON_WATER_MINUS -> controller.changeHabitatFluidReserve(false, -1000);
                        case BUTTON_WATER_PLUS -> controller.changeHabitatFluidReserve(false, 1000);
                        case BUTTON_LAVA_MINUS -> controller.changeHabitatFluidReserve(true, -1000);
                        case BUTTON_LAVA_PLUS -> controller.changeHabitatFluidReserve(true, 1000);
                        default -> {
                            return false;
                        }
                    }

                    // Pushes the changed reserve values to the client right away.
                    this.broadcastChanges();
                    return true;
                }
            } else {
                // Only ids 15, 16 and 17 reach this branch, so BUTTON_UNASSIGN falls through to
                // UNASSIGNED.
                HabitatFluidTankBlockEntity.FluidAssignment assignment = id == BUTTON_ASSIGN_WATER
                        ? HabitatFluidTankBlockEntity.FluidAssignment.WATER
                        : (id == BUTTON_ASSIGN_LAVA ? HabitatFluidTankBlockEntity.FluidAssignment.LAVA : HabitatFluidTankBlockEntity.FluidAssignment.UNASSIGNED);
                boolean changed = this.tank.setAssignment(assignment);
                if (changed) {
                    this.broadcastChanges();
                }

                // Reports the click as handled only when setAssignment returned true.
                return changed;
            }
        } else {
            return false;
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // No tank slots exist, so there is nothing to transfer.
        return ItemStack.EMPTY;
    }
}

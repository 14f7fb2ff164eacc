/*
 * Builds a slotless menu for the habitat controller that only synchronises 155 int values and
 * handles button clicks. The backing data reaches addDataSlots through a view of 310 entries, each
 * the low or high 16 bits of one backing int. Each full int therefore crosses as two halves and is
 * rebuilt on the receiving side before the getters read it. The getters read fixed indexes: 0 to
 * 18 hold scalar readings, 19 to 114 hold 24 room records of four fields each, and 115 to 154 hold
 * water, tier, repair and dashboard values.
 */
package com.solnonex.planetaryterraforming.menu;

import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public class HabitatControllerMenu extends AbstractContainerMenu {
    private final ContainerData data;
    private final HabitatControllerBlockEntity controller;

    public HabitatControllerMenu(int containerId, Inventory playerInventory) {
        // Client-side constructor: a blank 155-entry array that fills in as the halves arrive, and
        // no controller.
        this(containerId, playerInventory, null, new SimpleContainerData(155));
    }

    public HabitatControllerMenu(int containerId, Inventory playerInventory, HabitatControllerBlockEntity controller) {
        // Server-side constructor; the controller must be non-null because its menu data is read
        // here.
        this(containerId, playerInventory, controller, controller.getMenuData());
    }

    private HabitatControllerMenu(int containerId, Inventory playerInventory, HabitatControllerBlockEntity controller, ContainerData data) {
        super(TerraformerMenuRegistry.HABITAT_CONTROLLER_MENU.get(), containerId);
        // Rejects data with fewer than 155 entries, which every fixed index below relies on.
        checkContainerDataCount(data, 155);
        this.controller = controller;
        this.data = data;

        addDataSlots(new ContainerData() {
            @Override
            public int get(int index) {
                // View index i maps to backing int i / 2; the even index gives bits 0 to 15 and
                // the odd index bits 16 to 31. The unsigned shift keeps the high half from
                // sign-extending. For example, index 5 reads the top 16 bits of data entry 2.
                return (data.get(index / 2) >>> ((index % 2) * 16)) & 0xFFFF;
            }

            @Override
            public void set(int index, int value) {
                // A write merges one half into the existing int and keeps the other, so the full
                // value is right only after both halves of an entry arrive. With old 0x00010000
                // and value 0x1170 at an even index, the result is 0x00011170.
                int old = data.get(index / 2);
                data.set(index / 2, (index % 2) == 0
                        ? (old & ~0xFFFF) | (value & 0xFFFF)
                        : (old & 0xFFFF) | ((value & 0xFFFF) << 16));
            }

            @Override
            public int getCount() { return data.getCount() * 2; }
        });
    }

    public boolean stillValid(Player player) {
        // With no controller, on the client side, the menu never closes itself. Otherwise the
        // block must still exist and the player must be within 8 blocks of its centre, since 64 is
        // 8 squared.
        if (controller == null) return true;
        return !controller.isRemoved() && player.distanceToSqr(controller.getBlockPos().getX() + 0.5, controller.getBlockPos().getY() + 0.5, controller.getBlockPos().getZ() + 0.5) <= 64.0;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (controller == null) return false;
        // Id 2000 requests blast repair. From a non-server player it falls through to the range
        // check below and returns false.
        if (id == 2000 && player instanceof ServerPlayer serverPlayer) {
            return controller.repairBlastDamage(serverPlayer);
        }
        // Ids 1000 to 1023 request removal of rooms 0 to 23, matching the 24 room records.
        if (id >= 1000 && id < 1024) {
            if (!(player instanceof ServerPlayer serverPlayer)) return false;
            return controller.handleRoomRemovalButton(id - 1000, serverPlayer);
        }
        return false;
    }

    /**
     * The menu has no slots, so shift-clicking never moves anything.
     */
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    public int getPendingBlastRepairCount() { return data.get(135); }

    public int getRepairMaterialCount(int index) {
        // Six repair material counts sit at indexes 136 to 141; an index outside 0 to 5 yields 0.
        return index >= 0 && index < 6 ? data.get(136 + index) : 0;
    }

    public int getEnergyStored() { return data.get(0); }
    public int getEnergyCapacity() { return data.get(1); }
    public int getOxygenStored() { return data.get(2); }
    public int getWaterStored() { return data.get(115); }
    public int getWaterCapacity() { return data.get(116); }
    public int getCarbonStored() { return data.get(117); }
    public int getLifeSupportTier() { return data.get(118); }
    public int getEnvironmentTier() { return data.get(119); }
    public int getClimatePercent() { return data.get(120); }
    public int getOxygenCapacity() { return data.get(3); }
    public int getPressurePercent() { return data.get(4); }
    public boolean isSealIntact() { return data.get(5) != 0; }
    public int getAirlockPressurePercent() { return data.get(6); }
    public int getAirlockState() { return data.get(7); }
    public boolean isAirlockShellIntact() { return data.get(8) != 0; }
    public int getInstalledExpansionCount() { return data.get(9); }
    public int getHabitatVolume() { return data.get(10); }
    public int getInstalledPowerModuleCount() { return data.get(11); }
    public int getGridInputPerSecond() { return data.get(12); }
    public int getGridOutputPerSecond() { return data.get(13); }
    public int getInstalledLogisticsModuleCount() { return data.get(16); }
    public int getLogisticsUsedSlots() { return data.get(17); }
    public int getLogisticsCapacitySlots() { return data.get(18); }
    public int getDashboardLoadedLogisticsCores() { return data.get(142); }
    public int getDashboardExpectedLogisticsCores() { return data.get(143); }
    public int getDashboardMachineTotal() { return data.get(144); }
    public int getDashboardMachineActive() { return data.get(145); }
    public int getDashboardMachineFlags() { return data.get(146); }
    public int getDashboardInterfaceTotal() { return data.get(147); }
    public int getDashboardInterfaceActive() { return data.get(148); }
    public int getDashboardInterfaceFlags() { return data.get(149); }
    public int getDashboardActiveAutocraftJobs() { return data.get(150); }
    public int getDashboardBlockedAutocraftJobs() { return data.get(151); }
    public int getDashboardAutocraftDiagnostic() { return data.get(152); }
    public boolean hasChunkloadingUpgrade() { return data.get(153) != 0; }
    public int getChunkloadedChunkCount() { return data.get(154); }
    public int getRoomCount() { return data.get(14); }
    /**
     * The stored value is one-based, so 0 means no pending removal and comes back as -1.
     */
    public int getPendingRemovalIndex() { return data.get(15) - 1; }
    public int getRoomType(int index) { return roomData(index, 0); }
    public int getRoomDepth(int index) { return roomData(index, 1); }
    public int getRoomAttachmentCode(int index) { return roomData(index, 2); }
    public int getRoomFlags(int index) { return roomData(index, 3); }

    private int roomData(int index, int field) {
        // Each of the 24 rooms owns four consecutive entries starting at 19, so room 2, field 3
        // reads entry 19 + 8 + 3 = 30. Rooms outside 0 to 23 read as 0.
        if (index < 0 || index >= 24) return 0;
        return data.get(19 + index * 4 + field);
    }

    public String getRoomTypeText(int index) {
        // Code 0 and any unlisted code show as General Expansion.
        return switch (getRoomType(index)) {
            case 1 -> "Greenhouse";
            case 2 -> "Power Module";
            case 3 -> "Workshop";
            case 4 -> "Logistics Module";
            case 5 -> "Airlock Module";
            default -> "General Expansion";
        };
    }

    public String getRoomAttachmentText(int index) {
        // Codes 0 to 3 name a side; any other code shows as PORT.
        return switch (getRoomAttachmentCode(index)) {
            case 0 -> "LEFT";
            case 1 -> "RIGHT";
            case 2 -> "BACK";
            case 3 -> "FORWARD";
            default -> "PORT";
        };
    }

    public boolean roomHasChildren(int index) {
        // Bit 0 of the flags marks a room with children; no other bit is read here.
        return (getRoomFlags(index) & 1) != 0;
    }

    public String getAirlockStateText() {
        // States 6, 8 and 9 share one label, and any code outside 0 to 10 shows Unknown.
        return switch (getAirlockState()) {
            case 0 -> "Ready outside";
            case 1 -> "Outer door open";
            case 2 -> "Pressurizing";
            case 3 -> "Enter habitat";
            case 4 -> "Ready inside";
            case 5 -> "Enter airlock";
            case 6, 8, 9 -> "Depressurizing";
            case 7 -> "Exit habitat";
            case 10 -> "AIRLOCK FAULT";
            default -> "Unknown";
        };
    }
}

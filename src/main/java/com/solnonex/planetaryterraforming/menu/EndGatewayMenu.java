/*
 * Builds the container menu for the end gateway controller. Nine construction-material slots sit
 * at menu indexes 0 to 8, the 27 main player-inventory slots at 9 to 35 and the nine hotbar slots
 * at 36 to 44, alongside the controller's synced data values. On the client-side constructor the
 * gateway is null, so a local nine-slot handler and empty data are used and every gateway check is
 * skipped. Getters decode the synced data for the screen, and button ids are forwarded to the
 * gateway only on the server.
 */
package com.solnonex.planetaryterraforming.menu;

import com.solnonex.planetaryterraforming.blockentity.EndGatewayControllerBlockEntity;
import com.solnonex.planetaryterraforming.gateway.EndGatewayBlueprint;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

public final class EndGatewayMenu extends AbstractContainerMenu {
    private final EndGatewayControllerBlockEntity gateway;
    private final ContainerData data;

    public EndGatewayMenu(int id, Inventory playerInventory) { this(id, playerInventory, null); }
    public EndGatewayMenu(int id, Inventory playerInventory, EndGatewayControllerBlockEntity gateway) {
        super(TerraformerMenuRegistry.END_GATEWAY_MENU.get(), id);
        this.gateway = gateway;
        ItemStackHandler items = gateway == null ? new ItemStackHandler(9) : gateway.getInventory();
        this.data = gateway == null ? new SimpleContainerData(EndGatewayControllerBlockEntity.DATA_SIZE) : gateway.getMenuData();
        for (int i = 0; i < 9; i++) addSlot(new SlotItemHandler(items, i, 17 + i * 18, 74) {
            // Only blueprint materials may be placed. With a gateway present, both placing and
            // taking are blocked while it refuses construction materials.
            @Override public boolean mayPlace(ItemStack stack) { return EndGatewayBlueprint.isMaterial(stack) && (gateway == null || gateway.canAcceptConstructionMaterials()); }
            @Override public boolean mayPickup(Player player) { return gateway == null || gateway.canAcceptConstructionMaterials(); }
        });
        for (int y = 0; y < 3; y++) for (int x = 0; x < 9; x++) addSlot(new Slot(playerInventory, 9 + x + y * 9, 17 + x * 18, 130 + y * 18));
        for (int x = 0; x < 9; x++) addSlot(new Slot(playerInventory, x, 17 + x * 18, 188));
        addDataSlots(data);
    }

    /**
     * Rebuilds a 32-bit value stored as two 16-bit halves: the low entry is masked to 16 bits and
     * the high entry is shifted up. For example, 70000 arrives as low 4464 and high 1, giving 4464
     * | 65536 = 70000.
     */
    private int combined(int low, int high) { return (data.get(low) & 0xffff) | (data.get(high) << 16); }
    public int getEnergy() { return combined(0, 1); }
    public int getCapacity() { return combined(2, 3); }
    public int getStage() { return data.get(4); }
    public int getBuildIndex() { return data.get(5); }
    public int getConstructionMaterialCount(Item item) {
        int total = 0;
        // Sums matching stacks across the nine material slots only, so a material split over
        // several slots still counts in full.
        for (int i = 0; i < 9; i++) { ItemStack stack = getSlot(i).getItem(); if (stack.is(item)) total += stack.getCount(); }
        return total;
    }
    public boolean hasAllConstructionMaterials() {
        // Once the stage is above zero, the check passes without looking at the slots.
        if (getStage() > 0) return true;
        // Fails as soon as any blueprint material has fewer items than its required count.
        for (EndGatewayBlueprint.Material material : EndGatewayBlueprint.materials()) if (getConstructionMaterialCount(material.item()) < material.count()) return false;
        return true;
    }

    @Override public boolean stillValid(Player player) { return gateway == null || gateway.stillValid(player); }
    @Override public boolean clickMenuButton(Player player, int id) {
        // Buttons act only for a server player with a gateway still in range; on the client the
        // gateway is null and this returns false.
        if (!(player instanceof ServerPlayer serverPlayer) || gateway == null || !stillValid(player)) return false;
        return switch (id) {
            case EndGatewayControllerBlockEntity.BUTTON_DEPLOY -> gateway.requestDeploy(serverPlayer);
            case EndGatewayControllerBlockEntity.BUTTON_ACTIVATE -> gateway.requestActivate(serverPlayer);
            case EndGatewayControllerBlockEntity.BUTTON_DEACTIVATE -> gateway.requestDeactivate(serverPlayer);
            default -> false;
        };
    }
    @Override public ItemStack quickMoveStack(Player player, int slotId) {
        if (slotId < 0 || slotId >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(slotId);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (slotId < 9) {
            // Material slots empty into the player range 9 to 44, filling from the end so the
            // hotbar is tried first.
            if (!moveItemStackTo(stack, 9, 45, true)) return ItemStack.EMPTY;
        } else {
            // Player stacks go to the material slots only if they are blueprint materials the
            // gateway currently accepts; otherwise nothing moves and EMPTY is returned.
            if (!EndGatewayBlueprint.isMaterial(stack) || (gateway != null && !gateway.canAcceptConstructionMaterials()) || !moveItemStackTo(stack, 0, 9, false)) return ItemStack.EMPTY;
        }
        // An emptied source slot is cleared; otherwise it is marked changed so the partial move is
        // saved.
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        return original;
    }
}

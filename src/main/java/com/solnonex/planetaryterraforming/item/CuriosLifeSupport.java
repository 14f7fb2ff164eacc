/*
 * Looks up a wearer's Curios equipment: the mask and tank getters read slot 0 of the named Curios
 * slot type and return the stack only if it is the expected item kind, otherwise EMPTY, while
 * syncTank writes a changed tank stack back into that same slot.
 */
package com.solnonex.planetaryterraforming.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;

public final class CuriosLifeSupport {
    public static final String MASK_SLOT = "head";
    public static final String TANK_SLOT = "oxygen_tank";

    private CuriosLifeSupport() {
    }

    public static ItemStack getEquippedMask(LivingEntity wearer) {
        ItemStack stack = getEquippedStack(wearer, MASK_SLOT);

        return AtmosphereEquipment.isRespiratorItem(stack) ? stack : ItemStack.EMPTY;
    }

    public static ItemStack getEquippedTank(LivingEntity wearer) {
        ItemStack stack = getEquippedStack(wearer, TANK_SLOT);

        return stack.getItem() instanceof OxygenTankItem ? stack : ItemStack.EMPTY;
    }

    /**
     * Returns EMPTY when the entity has no Curios inventory, the slot type is absent or it has
     * zero slots; only the first slot is ever read.
     */
    private static ItemStack getEquippedStack(LivingEntity wearer, String slotId) {
        return CuriosApi.getCuriosInventory(wearer)
                .flatMap(inventory -> inventory.getStacksHandler(slotId))
                .map(handler ->
                        handler.getStacks().getSlots() > 0
                                ? handler.getStacks().getStackInSlot(0)
                                : ItemStack.EMPTY
                )
                .orElse(ItemStack.EMPTY);
    }

    public static void syncTank(LivingEntity wearer, ItemStack modifiedStack) {
        CuriosApi.getCuriosInventory(wearer)
                .flatMap(inventory -> inventory.getStacksHandler(TANK_SLOT))
                .ifPresent(handler -> {
                    // The write-back happens only when slot 0 still holds this exact object
                    // (reference equality), so a stack that has since been replaced is not written
                    // over.
                    if (handler.getStacks().getSlots() > 0
                            && handler.getStacks().getStackInSlot(0) == modifiedStack) {
                        handler.getStacks().setStackInSlot(0, modifiedStack);
                    }
                });
    }
}

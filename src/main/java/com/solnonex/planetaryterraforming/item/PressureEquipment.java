/*
 * Marks armor as pressure-sealed with a boolean flag in its custom data and counts the sealed
 * pieces a player wears. Only stacks in the vanilla head, chest, leg or foot armor tags can carry
 * the seal; installPressureSeal produces a sealed copy, and the per-player methods check the four
 * armor slots to derive a 0..4 count, a coverage fraction and a full-suit test.
 */
package com.solnonex.planetaryterraforming.item;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class PressureEquipment {
    private static final String NBT_PRESSURE_SEAL = "PlanetaryTerraformingPressureSeal";

    private PressureEquipment() {
    }

    public static boolean isPressureSealItem(ItemStack stack) {
        return !stack.isEmpty() && stack.is(PlanetaryTerraforming.PRESSURE_SEAL.get());
    }

    public static boolean isCompatibleArmor(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }

        return stack.is(ItemTags.HEAD_ARMOR)
                || stack.is(ItemTags.CHEST_ARMOR)
                || stack.is(ItemTags.LEG_ARMOR)
                || stack.is(ItemTags.FOOT_ARMOR);
    }

    public static boolean hasPressureSeal(ItemStack stack) {
        if (!isCompatibleArmor(stack)) {
            return false;
        }

        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);

        // A flag that is present but false counts as unsealed, and a flag on a non-armor stack is
        // ignored.
        return customData != null
                && customData.contains(NBT_PRESSURE_SEAL)
                && customData.copyTag().getBoolean(NBT_PRESSURE_SEAL);
    }

    public static ItemStack installPressureSeal(ItemStack armor) {
        // EMPTY signals refusal: the input is not armor, or the armor is already sealed.
        if (!isCompatibleArmor(armor) || hasPressureSeal(armor)) {
            return ItemStack.EMPTY;
        }

        // Seals a one-item copy, leaving the given stack as it was.
        ItemStack result = armor.copy();
        result.setCount(1);

        CustomData.update(
                DataComponents.CUSTOM_DATA,
                result,
                tag -> tag.putBoolean(NBT_PRESSURE_SEAL, true)
        );

        result.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);

        return result;
    }

    public static double getPlayerSealCoverage(ServerPlayer player) {
        // Each sealed piece adds a quarter: three sealed pieces give 0.75.
        return getSealedPieceCount(player) / 4.0D;
    }

    public static int getSealedPieceCount(ServerPlayer player) {
        int count = 0;

        if (hasPressureSeal(player.getItemBySlot(EquipmentSlot.HEAD))) {
            count++;
        }

        if (hasPressureSeal(player.getItemBySlot(EquipmentSlot.CHEST))) {
            count++;
        }

        if (hasPressureSeal(player.getItemBySlot(EquipmentSlot.LEGS))) {
            count++;
        }

        if (hasPressureSeal(player.getItemBySlot(EquipmentSlot.FEET))) {
            count++;
        }

        return count;
    }

    public static boolean hasFullySealedSuit(ServerPlayer player) {
        return getSealedPieceCount(player) == 4;
    }

    public static int getPieceSealPercent(ItemStack armor) {
        // Each sealed piece is worth 25 percent, so four give 100, matching getPlayerSealCoverage.
        return hasPressureSeal(armor) ? 25 : 0;
    }
}

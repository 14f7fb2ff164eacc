package com.solnonex.planetaryterraforming.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Stateless helpers for respirators. A respirator is either its own item or a tier level written
 * into a helmet's custom data under a single key.
 */
public final class AtmosphereEquipment {
    private static final String NBT_RESPIRATOR_TIER = "PlanetaryTerraformingRespiratorTier";

    private AtmosphereEquipment() {
    }

    public static boolean isRespiratorItem(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof RespiratorItem;
    }

    /**
     * Returns this item's own respirator tier (NONE if it isn't a respirator item).
     * Do NOT use this to answer "is a mask/helmet installed" — use
     * {@link #getInstalledRespiratorTier}, which also reads NBT.
     */
    public static RespiratorTier getRespiratorItemTier(ItemStack stack) {
        return stack.getItem() instanceof RespiratorItem respiratorItem
                ? respiratorItem.getRespiratorTier()
                : RespiratorTier.NONE;
    }

    public static boolean isCompatibleHelmet(ItemStack stack) {
        // Respirator items are excluded, so a respirator can never be installed into another
        // respirator.
        return !stack.isEmpty() && !isRespiratorItem(stack) && stack.is(ItemTags.HEAD_ARMOR);
    }

    /**
     * Returns the tier of the respirator currently installed in the given helmet-like
     * item: checks for a dedicated respirator item first, then falls back to the NBT
     * tag written by {@link #installRespirator}. This is the correct function to call
     * for "is a mask installed?" checks — keep {@link #getRespiratorItemTier} separate
     * for asking "what tier is this item."
     */
    public static RespiratorTier getInstalledRespiratorTier(ItemStack stack) {
        if (stack.isEmpty()) {
            return RespiratorTier.NONE;
        }

        if (stack.getItem() instanceof RespiratorItem respiratorItem) {
            return respiratorItem.getRespiratorTier();
        }

        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData != null && customData.contains(NBT_RESPIRATOR_TIER)) {
            CompoundTag tag = customData.copyTag();
            // The tier is stored as its numeric level, and an unknown level reads back as NONE.
            return RespiratorTier.fromLevel(tag.getInt(NBT_RESPIRATOR_TIER));
        }

        return RespiratorTier.NONE;
    }

    public static boolean hasRespirator(ItemStack stack) {
        return getInstalledRespiratorTier(stack).isInstalledTier();
    }

    /**
     * Returns a new single-count helmet carrying the tier. Returns EMPTY for an unsuitable helmet
     * or for a null or NONE tier; the passed stack is left unchanged.
     */
    public static ItemStack installRespirator(ItemStack helmet, RespiratorTier respiratorTier) {
        if (!isCompatibleHelmet(helmet) || respiratorTier == null || !respiratorTier.isInstalledTier()) {
            return ItemStack.EMPTY;
        }

        RespiratorTier currentTier = getInstalledRespiratorTier(helmet);
        // Equal or lower tiers are rejected. For example, an Advanced helmet cannot take a Sealed
        // or another Advanced respirator.
        if (currentTier.isInstalledTier() && !respiratorTier.isHigherThan(currentTier)) {
            return ItemStack.EMPTY;
        }

        ItemStack result = helmet.copy();
        result.setCount(1);
        CustomData.update(
                DataComponents.CUSTOM_DATA,
                result,
                tag -> tag.putInt(NBT_RESPIRATOR_TIER, respiratorTier.getLevel())
        );
        result.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        return result;
    }
}

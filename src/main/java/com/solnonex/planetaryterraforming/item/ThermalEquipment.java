/*
 * Works out the temperature bias and the cold and heat protection that a player's worn armor
 * gives, and writes thermal linings onto armor copies. Each piece gets a coverage weight from its
 * slot tag. It also gets a base profile from its vanilla material, scaled by that weight. If the
 * stack's custom data holds a lining id, that lining's per-coverage values are added, scaled by
 * the same weight. getPlayerThermalProfile adds the four worn pieces' clamped profiles and clamps
 * the total again. installLining writes the lining id that getInstalledLiningType later reads
 * back.
 */
package com.solnonex.planetaryterraforming.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

public final class ThermalEquipment {
    /**
     * Custom-data key holding the lining's integer id. Renaming it makes linings already stored on
     * armor read back as NONE.
     */
    private static final String NBT_THERMAL_LINING = "PlanetaryTerraformingThermalLining";
    /**
     * Upper bound for both cold and heat protection in clamped; the lower bound is 0.
     */
    private static final double MAX_PROTECTION = 0.70D;

    private ThermalEquipment() {
    }

    public static boolean isThermalLiningItem(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof ThermalLiningItem;
    }

    /**
     * Has no empty check, but an empty stack's item is air, not a ThermalLiningItem, so it still
     * yields NONE.
     */
    public static ThermalLiningType getThermalLiningItemType(ItemStack stack) {
        if (stack.getItem() instanceof ThermalLiningItem liningItem) {
            return liningItem.getLiningType();
        }

        return ThermalLiningType.NONE;
    }

    /**
     * Depends only on the four armor slot tags, so other items in those tags qualify even though
     * getBaseArmorProfile gives them no base values.
     */
    public static boolean isCompatibleArmor(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }

        return stack.is(ItemTags.HEAD_ARMOR)
                || stack.is(ItemTags.CHEST_ARMOR)
                || stack.is(ItemTags.LEG_ARMOR)
                || stack.is(ItemTags.FOOT_ARMOR);
    }

    /**
     * Gives NONE for an empty stack or a missing key. A stored id that matches no constant also
     * becomes NONE through fromId.
     */
    public static ThermalLiningType getInstalledLiningType(ItemStack stack) {
        if (stack.isEmpty()) {
            return ThermalLiningType.NONE;
        }

        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);

        if (customData == null || !customData.contains(NBT_THERMAL_LINING)) {
            return ThermalLiningType.NONE;
        }

        return ThermalLiningType.fromId(customData.copyTag().getInt(NBT_THERMAL_LINING));
    }

    /**
     * Returns ItemStack.EMPTY as a no-result marker in three cases: the armor has no armor tag,
     * the lining is null or NONE, or that same lining is already installed. A different existing
     * lining is overwritten, not combined.
     */
    public static ItemStack installLining(ItemStack armor, ThermalLiningType liningType) {
        if (!isCompatibleArmor(armor) || liningType == null || !liningType.isInstalledType()) {
            return ItemStack.EMPTY;
        }

        ThermalLiningType currentLining = getInstalledLiningType(armor);

        if (currentLining == liningType) {
            return ItemStack.EMPTY;
        }

        // Works on a copy so the caller's stack is left untouched. The count is forced to 1 so one
        // lining upgrades exactly one piece, even when taken from a stack.
        ItemStack upgradedArmor = armor.copy();
        upgradedArmor.setCount(1);

        CustomData.update(
                DataComponents.CUSTOM_DATA,
                upgradedArmor,
                tag -> tag.putInt(NBT_THERMAL_LINING, liningType.getId())
        );

        // Forces the enchantment glint so lined armor stands apart from plain armor.
        upgradedArmor.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);

        return upgradedArmor;
    }

    /**
     * Full leather with insulated linings has coverage 0.75+1.5+1.2+0.75=4.2. With cold
     * 0.04+0.10=0.14 per coverage, that gives cold 0.588 and bias (0.25+0.22)*4.2=1.974.
     */
    public static ThermalProfile getPlayerThermalProfile(ServerPlayer player) {
        ThermalProfile total = ThermalProfile.NONE;

        total = total.plus(getArmorThermalProfile(player.getItemBySlot(EquipmentSlot.HEAD)));
        total = total.plus(getArmorThermalProfile(player.getItemBySlot(EquipmentSlot.CHEST)));
        total = total.plus(getArmorThermalProfile(player.getItemBySlot(EquipmentSlot.LEGS)));
        total = total.plus(getArmorThermalProfile(player.getItemBySlot(EquipmentSlot.FEET)));

        return total.clamped();
    }

    public static ThermalProfile getArmorThermalProfile(ItemStack armor) {
        if (!isCompatibleArmor(armor)) {
            return ThermalProfile.NONE;
        }

        // Coverage scales both the base and the lining values, so a chestplate (1.5) counts twice
        // as much as a helmet (0.75).
        double coverage = getArmorCoverage(armor);
        ThermalProfile baseProfile = getBaseArmorProfile(armor, coverage);
        ThermalLiningType liningType = getInstalledLiningType(armor);

        if (!liningType.isInstalledType()) {
            return baseProfile.clamped();
        }

        // Example with an iron chestplate and insulated lining, coverage 1.5. The base gives bias
        // -0.15, cold 0 and heat 0.03. The lining gives bias 0.33, cold 0.15 and heat 0. The sum
        // is bias 0.18, cold 0.15 and heat 0.03.
        ThermalProfile liningProfile = new ThermalProfile(
                liningType.getTemperatureBiasCPerCoverage() * coverage,
                liningType.getColdProtectionPerCoverage() * coverage,
                liningType.getHeatProtectionPerCoverage() * coverage
        );

        return baseProfile.plus(liningProfile).clamped();
    }

    /**
     * Matches vanilla armor item by item. Any other tagged armor gets NONE, so only an installed
     * lining counts for it. Arguments are given per unit of coverage, in the order bias, cold,
     * heat.
     */
    private static ThermalProfile getBaseArmorProfile(ItemStack armor, double coverage) {
        if (armor.is(Items.LEATHER_HELMET)
                || armor.is(Items.LEATHER_CHESTPLATE)
                || armor.is(Items.LEATHER_LEGGINGS)
                || armor.is(Items.LEATHER_BOOTS)) {
            return scaledProfile(coverage, 0.25D, 0.04D, 0.00D);
        }

        if (armor.is(Items.CHAINMAIL_HELMET)
                || armor.is(Items.CHAINMAIL_CHESTPLATE)
                || armor.is(Items.CHAINMAIL_LEGGINGS)
                || armor.is(Items.CHAINMAIL_BOOTS)) {
            return scaledProfile(coverage, -0.18D, 0.00D, 0.035D);
        }

        if (armor.is(Items.IRON_HELMET)
                || armor.is(Items.IRON_CHESTPLATE)
                || armor.is(Items.IRON_LEGGINGS)
                || armor.is(Items.IRON_BOOTS)) {
            return scaledProfile(coverage, -0.10D, 0.00D, 0.02D);
        }

        if (armor.is(Items.GOLDEN_HELMET)
                || armor.is(Items.GOLDEN_CHESTPLATE)
                || armor.is(Items.GOLDEN_LEGGINGS)
                || armor.is(Items.GOLDEN_BOOTS)) {
            return scaledProfile(coverage, 0.08D, 0.02D, 0.00D);
        }

        if (armor.is(Items.DIAMOND_HELMET)
                || armor.is(Items.DIAMOND_CHESTPLATE)
                || armor.is(Items.DIAMOND_LEGGINGS)
                || armor.is(Items.DIAMOND_BOOTS)) {
            return scaledProfile(coverage, 0.00D, 0.03D, 0.03D);
        }

        if (armor.is(Items.NETHERITE_HELMET)
                || armor.is(Items.NETHERITE_CHESTPLATE)
                || armor.is(Items.NETHERITE_LEGGINGS)
                || armor.is(Items.NETHERITE_BOOTS)) {
            return scaledProfile(coverage, 0.05D, 0.04D, 0.07D);
        }

        if (armor.is(Items.TURTLE_HELMET)) {
            return scaledProfile(coverage, -0.10D, 0.00D, 0.04D);
        }

        return ThermalProfile.NONE;
    }

    private static ThermalProfile scaledProfile(
            double coverage,
            double biasPerCoverage,
            double coldProtectionPerCoverage,
            double heatProtectionPerCoverage
    ) {
        return new ThermalProfile(
                biasPerCoverage * coverage,
                coldProtectionPerCoverage * coverage,
                heatProtectionPerCoverage * coverage
        );
    }

    /**
     * Chest is tested first, so an item with several armor tags takes the first match in the order
     * chest, legs, head, feet. The 0 fallback is not reached from getArmorThermalProfile, which
     * already requires one of these tags.
     */
    private static double getArmorCoverage(ItemStack armor) {
        if (armor.is(ItemTags.CHEST_ARMOR)) {
            return 1.50D;
        }

        if (armor.is(ItemTags.LEG_ARMOR)) {
            return 1.20D;
        }

        if (armor.is(ItemTags.HEAD_ARMOR)) {
            return 0.75D;
        }

        if (armor.is(ItemTags.FOOT_ARMOR)) {
            return 0.75D;
        }

        return 0.0D;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Each operation returns a new instance, so NONE can be shared safely as a starting sum.
     */
    public record ThermalProfile(
            double temperatureBiasC,
            double coldProtection,
            double heatProtection
    ) {
        public static final ThermalProfile NONE = new ThermalProfile(0.0D, 0.0D, 0.0D);

        /**
         * A null argument counts as no contribution.
         */
        public ThermalProfile plus(ThermalProfile other) {
            if (other == null) {
                return this;
            }

            return new ThermalProfile(
                    this.temperatureBiasC + other.temperatureBiasC,
                    this.coldProtection + other.coldProtection,
                    this.heatProtection + other.heatProtection
            );
        }

        /**
         * Bias is limited to -3..3 and both protections to 0..MAX_PROTECTION, so negative
         * protection never comes out.
         */
        public ThermalProfile clamped() {
            return new ThermalProfile(
                    ThermalEquipment.clamp(this.temperatureBiasC, -3.0D, 3.0D),
                    ThermalEquipment.clamp(this.coldProtection, 0.0D, MAX_PROTECTION),
                    ThermalEquipment.clamp(this.heatProtection, 0.0D, MAX_PROTECTION)
            );
        }
    }
}

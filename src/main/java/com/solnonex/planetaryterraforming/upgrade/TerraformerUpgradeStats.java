/*
 * Turns the levels held by a TerraformerUpgradeManager into Terraformer values using fixed
 * six-entry tables indexed by the clamped level. Radius, capacities and receive rate come straight
 * from a table. Work rate scales a base value by a percent. Energy cost multiplies four percent
 * tables together and rounds up. Every method is static and only reads the manager.
 */
package com.solnonex.planetaryterraforming.upgrade;

/**
 * Central calculator for Terraformer upgrade values.
 *
 * Each table is indexed by upgrade level, 0 (no upgrade) to 5 (Netherite).
 */
public final class TerraformerUpgradeStats {
    /**
     * These match entry 0 of the tables below. Of the getters, only getWorkAttemptsPerSecond reads
     * a base constant; the rest read the tables.
     */
    public static final int BASE_RADIUS = 16;
    public static final int BASE_WORK_ATTEMPTS_PER_SECOND = 4;
    public static final int BASE_ENERGY_CAPACITY = 100_000;
    public static final int BASE_MAX_ENERGY_RECEIVE = 10_000;
    public static final int BASE_WATER_CAPACITY = 16_000;
    public static final int BASE_GROWTH_CHARGE_CAPACITY = 10_000;
    public static final int BASE_FEEDSTOCK_CAPACITY = 10_000;

    /**
     * Doubles with each level, from 16 with no upgrade to 512 at Netherite.
     */
    private static final int[] RANGE_RADIUS = {16, 32, 64, 128, 256, 512};

    // Percentages are stored as 100 = base value, 70 = 30% reduced, 50 = 50% reduced.
    private static final int[] RANGE_ENERGY_PERCENT = {100, 110, 125, 150, 185, 225};
    private static final int[] SPEED_WORK_PERCENT = {100, 125, 150, 200, 300, 400};
    private static final int[] SPEED_ENERGY_PERCENT = {100, 108, 115, 130, 150, 180};
    /**
     * The only table below 100, so Efficiency is the one family that lowers the combined cost.
     */
    private static final int[] EFFICIENCY_ENERGY_PERCENT = {100, 92, 84, 75, 65, 55};
    private static final int[] RESTORATION_INFLUENCE_PERCENT = {100, 110, 125, 150, 180, 225};
    private static final int[] RESTORATION_ENERGY_PERCENT = {100, 110, 120, 135, 150, 170};

    /**
     * The Energy Capacity level also indexes ENERGY_RECEIVE, so one upgrade raises both the buffer
     * and the input rate.
     */
    private static final int[] ENERGY_CAPACITY = {100_000, 250_000, 500_000, 1_000_000, 2_500_000, 5_000_000};
    private static final int[] ENERGY_RECEIVE = {10_000, 20_000, 40_000, 80_000, 160_000, 320_000};
    /**
     * The Reservoir level indexes this table and the growth charge and feedstock tables alike.
     */
    private static final int[] WATER_CAPACITY = {16_000, 32_000, 64_000, 128_000, 256_000, 512_000};
    private static final int[] GROWTH_CHARGE_CAPACITY = {10_000, 20_000, 40_000, 80_000, 160_000, 320_000};
    private static final int[] FEEDSTOCK_CAPACITY = {10_000, 20_000, 40_000, 80_000, 160_000, 320_000};

    private TerraformerUpgradeStats() {
    }

    public static int getTerraformingRadius(TerraformerUpgradeManager upgrades) {
        return RANGE_RADIUS[level(upgrades, TerraformerUpgradeType.RANGE)];
    }

    public static int getWorkAttemptsPerSecond(TerraformerUpgradeManager upgrades) {
        int speedLevel = level(upgrades, TerraformerUpgradeType.SPEED);
        // Integer division truncates: levels 0 to 5 give 4, 5, 6, 8, 12 and 16 attempts, e.g. 4 *
        // 125 / 100 = 5.
        return BASE_WORK_ATTEMPTS_PER_SECOND * SPEED_WORK_PERCENT[speedLevel] / 100;
    }

    public static int getEnergyCapacity(TerraformerUpgradeManager upgrades) {
        return ENERGY_CAPACITY[level(upgrades, TerraformerUpgradeType.ENERGY_CAPACITY)];
    }

    public static int getMaxEnergyReceive(TerraformerUpgradeManager upgrades) {
        return ENERGY_RECEIVE[level(upgrades, TerraformerUpgradeType.ENERGY_CAPACITY)];
    }

    public static int getWaterCapacity(TerraformerUpgradeManager upgrades) {
        return WATER_CAPACITY[level(upgrades, TerraformerUpgradeType.RESERVOIR)];
    }

    public static int getGrowthChargeCapacity(TerraformerUpgradeManager upgrades) {
        return GROWTH_CHARGE_CAPACITY[level(upgrades, TerraformerUpgradeType.RESERVOIR)];
    }

    public static int getFeedstockCapacity(TerraformerUpgradeManager upgrades) {
        return FEEDSTOCK_CAPACITY[level(upgrades, TerraformerUpgradeType.RESERVOIR)];
    }

    /**
     * Applies the four upgrade families that multiply together, rounding up.
     * Example: Iron Range + Iron Speed + Iron Restoration + Iron Efficiency
     * = 1.25 * 1.15 * 1.20 * 0.84 = about 1.449x energy per work tick.
     */
    public static int getModifiedEnergyCost(TerraformerUpgradeManager upgrades, int baseCost) {
        // A zero or negative base cost stays free, while any positive cost comes out as at least
        // 1.
        if (baseCost <= 0) {
            return 0;
        }

        // Long arithmetic keeps large base costs from overflowing. Adding 99 rounds up, so a base
        // of 10 at 145 percent gives (1450 + 99) / 100 = 15.
        long numerator = (long) baseCost * (long) getCombinedEnergyCostPercent(upgrades);
        return (int) Math.max(1L, (numerator + 99L) / 100L);
    }

    public static int getCombinedEnergyCostPercent(TerraformerUpgradeManager upgrades) {
        int rangePercent = getRangeEnergyPercent(upgrades);
        int speedPercent = getSpeedEnergyPercent(upgrades);
        int restorationPercent = getRestorationEnergyPercent(upgrades);
        int efficiencyPercent = getEfficiencyEnergyPercent(upgrades);

        // The product is scaled by 100^4, and adding 999,999 before dividing by 1,000,000 rounds
        // it up to a percent. All Iron gives 125 * 115 * 120 * 84 = 144,900,000, which becomes
        // 145.
        long numerator = (long) rangePercent
                * (long) speedPercent
                * (long) restorationPercent
                * (long) efficiencyPercent;
        return (int) Math.max(1L, (numerator + 999_999L) / 1_000_000L);
    }

    /**
     * Restoration raises this influence value and also the cost, through
     * RESTORATION_ENERGY_PERCENT.
     */
    public static int getRestorationInfluencePercent(TerraformerUpgradeManager upgrades) {
        return RESTORATION_INFLUENCE_PERCENT[level(upgrades, TerraformerUpgradeType.RESTORATION)];
    }

    public static int getRangeEnergyPercent(TerraformerUpgradeManager upgrades) {
        return RANGE_ENERGY_PERCENT[level(upgrades, TerraformerUpgradeType.RANGE)];
    }

    public static int getSpeedEnergyPercent(TerraformerUpgradeManager upgrades) {
        return SPEED_ENERGY_PERCENT[level(upgrades, TerraformerUpgradeType.SPEED)];
    }

    public static int getEfficiencyEnergyPercent(TerraformerUpgradeManager upgrades) {
        return EFFICIENCY_ENERGY_PERCENT[level(upgrades, TerraformerUpgradeType.EFFICIENCY)];
    }

    public static int getRestorationEnergyPercent(TerraformerUpgradeManager upgrades) {
        return RESTORATION_ENERGY_PERCENT[level(upgrades, TerraformerUpgradeType.RESTORATION)];
    }

    private static int level(TerraformerUpgradeManager upgrades, TerraformerUpgradeType type) {
        // Clamping to 0..5 keeps every lookup within the six table entries, whatever level the
        // manager reports.
        return Math.max(0, Math.min(5, upgrades.getLevel(type)));
    }
}

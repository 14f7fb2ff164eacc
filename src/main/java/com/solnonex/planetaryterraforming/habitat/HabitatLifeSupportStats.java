/*
 * Per-tier tuning values for habitat life support, with helpers that cap transfers and upgrades.
 * forTiers indexes four-entry tables by the clamped tier minus one. The oxygen tier sets the first
 * seven fields, with waterPerOxygen fixed at 2, and the environment tier sets the last four.
 */
package com.solnonex.planetaryterraforming.habitat;

public record HabitatLifeSupportStats(int oxygenCapacity, int waterCapacity, int carbonCapacity,
        int oxygenPerSecond, int waterPerOxygen, int energyPerOxygen, int oxygenPerCarbon,
        int pressureGain, int environmentEnergyPercent, int climateRecovery, int climateDecay) {
    public static int clampTier(int tier) {
        // Forces any tier into 1..4, so 0 becomes 1 and 7 becomes 4.
        return Math.max(1, Math.min(4, tier));
    }

    public static int acceptedAmount(int requested, int stored, int capacity) {
        if (requested <= 0) {
            return 0;
        }
        // The long arithmetic avoids overflow, and a negative stored amount counts as 0; with
        // capacity 100, stored 80 and 50 requested, 20 is accepted.
        long room = Math.max(0L, (long) capacity - Math.max(0, stored));
        return (int) Math.min(requested, room);
    }

    public static int acceptedWholeWaterBuckets(int requested, int waterStored, int waterCapacity,
            int emptyBuckets, int emptyBucketCapacity) {
        // Free water room is counted in whole units of 1000: capacity 8000 with 6500 stored leaves
        // 1500, which is 1 bucket.
        int waterRoom = acceptedAmount(Integer.MAX_VALUE, waterStored, waterCapacity) / 1000;
        int outputRoom = acceptedAmount(Integer.MAX_VALUE, emptyBuckets, emptyBucketCapacity);
        return Math.max(0, Math.min(requested, Math.min(waterRoom, outputRoom)));
    }

    public static int acceptedUpgrades(int requested, int currentTier) {
        // At tier 3 at most one upgrade is accepted, and at tier 4 none.
        return Math.max(0, Math.min(requested, 4 - clampTier(currentTier)));
    }

    public int availableProduction(int storedOxygen, int water, int energy) {
        // With tier 1 rates, 30 water and 400 energy give min(20, 30 / 2 = 15, 400 / 40 = 10) = 10
        // oxygen.
        int amount = Math.min(oxygenPerSecond, Math.max(0, oxygenCapacity - storedOxygen));
        amount = Math.min(amount, Math.max(0, water) / waterPerOxygen);
        return Math.min(amount, Math.max(0, energy) / energyPerOxygen);
    }

    public static HabitatLifeSupportStats forTiers(int oxygenTier, int environmentTier) {
        int o = clampTier(oxygenTier) - 1;
        int e = clampTier(environmentTier) - 1;
        return new HabitatLifeSupportStats((new int[]{20000, 40000, 80000, 160000})[o],
                (new int[]{8000, 16000, 32000, 64000})[o], (new int[]{16, 32, 48, 64})[o],
                (new int[]{20, 40, 80, 160})[o], 2, (new int[]{40, 36, 32, 28})[o],
                (new int[]{1000, 1500, 2250, 3000})[o], (new int[]{50, 75, 100, 150})[e],
                (new int[]{100, 90, 80, 70})[e], (new int[]{20, 30, 45, 60})[e],
                (new int[]{8, 6, 4, 2})[e]);
    }
}

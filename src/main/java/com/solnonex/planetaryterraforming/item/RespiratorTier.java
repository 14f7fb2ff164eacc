/*
 * Ranks respirator tiers by an integer level from 0 to 3, each with a serialized id, display name,
 * oxygen consumption multiplier and anvil level cost; NONE is the level-0 marker for no
 * respirator.
 */
package com.solnonex.planetaryterraforming.item;

public enum RespiratorTier {
    NONE(0, "none", "None", 1.0D, 0),
    BASIC(1, "oxygen_mask", "Oxygen Mask", 1.0D, 5),
    SEALED(2, "sealed_respirator", "Sealed Respirator", 0.70D, 8),
    ADVANCED(3, "advanced_respirator", "Advanced Respirator", 0.50D, 12);

    private final int level;
    private final String serializedName;
    private final String displayName;
    private final double oxygenConsumptionMultiplier;
    private final int anvilLevelCost;

    RespiratorTier(
            int level,
            String serializedName,
            String displayName,
            double oxygenConsumptionMultiplier,
            int anvilLevelCost
    ) {
        this.level = level;
        this.serializedName = serializedName;
        this.displayName = displayName;
        this.oxygenConsumptionMultiplier = oxygenConsumptionMultiplier;
        this.anvilLevelCost = anvilLevelCost;
    }

    public int getLevel() {
        return level;
    }

    public String getSerializedName() {
        return serializedName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public double getOxygenConsumptionMultiplier() {
        return oxygenConsumptionMultiplier;
    }

    public int getOxygenEfficiencyPercent() {
        // Converts the multiplier to a whole percent: SEALED's 0.70 gives 70, ADVANCED's 0.50
        // gives 50.
        return (int) Math.round(oxygenConsumptionMultiplier * 100.0D);
    }

    public int getAnvilLevelCost() {
        return anvilLevelCost;
    }

    public boolean isInstalledTier() {
        return this != NONE;
    }

    public boolean isHigherThan(RespiratorTier other) {
        // Strict comparison: equal tiers are not higher, so installRespirator refuses to install
        // the same tier twice.
        return level > other.level;
    }

    public static RespiratorTier fromLevel(int level) {
        for (RespiratorTier tier : values()) {
            if (tier.level == level) {
                return tier;
            }
        }

        // Any level that matches no tier, such as 7 or -1, maps to NONE.
        return NONE;
    }
}

/*
 * Orders upgrade tiers by an integer level, from 0 for NONE to 5 for NETHERITE. That level is what
 * gets saved, compared when installing and used to index the stats tables.
 */
package com.solnonex.planetaryterraforming.upgrade;

public enum TerraformerUpgradeTier {
    NONE(0, "none", "None"),
    COPPER(1, "copper", "Copper"),
    IRON(2, "iron", "Iron"),
    GOLD(3, "gold", "Gold"),
    DIAMOND(4, "diamond", "Diamond"),
    NETHERITE(5, "netherite", "Netherite");

    private final int level;
    private final String serializedName;
    private final String displayName;

    TerraformerUpgradeTier(int level, String serializedName, String displayName) {
        this.level = level;
        this.serializedName = serializedName;
        this.displayName = displayName;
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

    /**
     * This check keeps NONE out of item registration and the creative tab.
     */
    public boolean isInstallable() {
        return this != NONE;
    }

    public boolean isHigherThan(TerraformerUpgradeTier other) {
        return this.level > other.level;
    }

    /**
     * A linear search over the constants. Any level with no match, such as a negative or one above
     * 5, falls back to NONE, so a bad saved value loads as no upgrade.
     */
    public static TerraformerUpgradeTier fromLevel(int level) {
        for (TerraformerUpgradeTier tier : values()) {
            if (tier.level == level) {
                return tier;
            }
        }

        return NONE;
    }
}

/*
 * Lists the six upgrade families. The serialized name is the NBT key for a saved level and the
 * second part of each item's registry name, and a display name is kept alongside it.
 */
package com.solnonex.planetaryterraforming.upgrade;

public enum TerraformerUpgradeType {
    /**
     * Declaration order sets the order of saving, registration and creative tab listing.
     */
    RANGE("range", "Range"),
    SPEED("speed", "Speed"),
    EFFICIENCY("efficiency", "Efficiency"),
    RESTORATION("restoration", "Restoration Amplifier"),
    ENERGY_CAPACITY("energy_capacity", "Energy Capacity"),
    RESERVOIR("reservoir", "Reservoir");

    private final String serializedName;
    private final String displayName;

    TerraformerUpgradeType(String serializedName, String displayName) {
        this.serializedName = serializedName;
        this.displayName = displayName;
    }

    public String getSerializedName() {
        return serializedName;
    }

    public String getDisplayName() {
        return displayName;
    }
}

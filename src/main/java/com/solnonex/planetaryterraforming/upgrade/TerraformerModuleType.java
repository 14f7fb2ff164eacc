/*
 * Lists the single-level Terraformer modules, each pairing a serialized name, used as its boolean
 * key in the upgrade manager's saved NBT, with a display name.
 */
package com.solnonex.planetaryterraforming.upgrade;

/**
 * Single-level Terraformer modules.
 *
 * <p>Modules are not upgrade items. The upgrade manager stores them as
 * installed flags.
 */
public enum TerraformerModuleType {
    HYDRATION("hydration", "Hydration Module"),
    GROWTH("growth", "Growth Module"),
    THERMAL_RESTORATION("thermal_restoration", "Thermal Restoration Module"),
    ATMOSPHERIC_STABILIZATION("atmospheric_stabilization", "Atmospheric Stabilization Module"),
    PLANETARY_GENESIS("planetary_genesis", "Planetary Genesis Module");

    private final String serializedName;
    private final String displayName;

    TerraformerModuleType(String serializedName, String displayName) {
        this.serializedName = serializedName;
        this.displayName = displayName;
    }

    public String getSerializedName() {
        return serializedName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Always 1, since a module is either installed or not; the manager reports it as level 1 or 0.
     */
    public int getMaxLevel() {
        return 1;
    }
}

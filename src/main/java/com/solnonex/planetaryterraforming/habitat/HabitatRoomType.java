/*
 * Kinds of habitat module, each carrying a fixed label that displayName returns.
 */
package com.solnonex.planetaryterraforming.habitat;

public enum HabitatRoomType {
    GENERAL("General Expansion"),
    GREENHOUSE("Greenhouse"),
    POWER("Power Module"),
    WORKSHOP("Workshop"),
    LOGISTICS("Logistics Module"),
    AIRLOCK("Airlock Module");

    private final String displayName;

    HabitatRoomType(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}

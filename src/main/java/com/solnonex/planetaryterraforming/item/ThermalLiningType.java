/*
 * Fixed set of lining kinds, with NONE meaning no lining. Each kind has an integer id stored on
 * armor, names, per-coverage cold protection, heat protection and temperature bias, and an anvil
 * level cost. ThermalEquipment scales these values by each armor piece's coverage.
 */
package com.solnonex.planetaryterraforming.item;

public enum ThermalLiningType {
    NONE(
            0,
            "none",
            "None",
            0.0D,
            0.0D,
            0.0D,
            0
    ),
    /**
     * The constructor order is cold, heat, bias. Insulated gives 0.10 cold protection and +0.22
     * bias per coverage. Cooling mirrors it with 0.10 heat protection and -0.22 bias.
     */
    INSULATED(
            1,
            "insulated_lining",
            "Insulated Lining",
            0.10D,
            0.00D,
            0.22D,
            4
    ),
    COOLING(
            2,
            "cooling_lining",
            "Cooling Lining",
            0.00D,
            0.10D,
            -0.22D,
            4
    ),
    ADAPTIVE(
            3,
            "adaptive_thermal_lining",
            "Adaptive Thermal Lining",
            0.075D,
            0.075D,
            0.00D,
            10
    );

    /**
     * Persisted in armor custom data, so changing or reusing an id changes what existing armor
     * reads back.
     */
    private final int id;
    private final String serializedName;
    private final String displayName;
    private final double coldProtectionPerCoverage;
    private final double heatProtectionPerCoverage;
    private final double temperatureBiasCPerCoverage;
    private final int anvilLevelCost;

    ThermalLiningType(
            int id,
            String serializedName,
            String displayName,
            double coldProtectionPerCoverage,
            double heatProtectionPerCoverage,
            double temperatureBiasCPerCoverage,
            int anvilLevelCost
    ) {
        this.id = id;
        this.serializedName = serializedName;
        this.displayName = displayName;
        this.coldProtectionPerCoverage = coldProtectionPerCoverage;
        this.heatProtectionPerCoverage = heatProtectionPerCoverage;
        this.temperatureBiasCPerCoverage = temperatureBiasCPerCoverage;
        this.anvilLevelCost = anvilLevelCost;
    }

    public int getId() {
        return this.id;
    }

    public String getSerializedName() {
        return this.serializedName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public double getColdProtectionPerCoverage() {
        return this.coldProtectionPerCoverage;
    }

    public double getHeatProtectionPerCoverage() {
        return this.heatProtectionPerCoverage;
    }

    public double getTemperatureBiasCPerCoverage() {
        return this.temperatureBiasCPerCoverage;
    }

    public int getAnvilLevelCost() {
        return this.anvilLevelCost;
    }

    /**
     * ThermalEquipment and ThermalLiningItem use this to reject NONE as something to install.
     */
    public boolean isInstalledType() {
        return this != NONE;
    }

    /**
     * Scans the constants in declaration order, so the first match wins. Unknown ids fall back to
     * NONE rather than failing.
     */
    public static ThermalLiningType fromId(int id) {
        for (ThermalLiningType liningType : values()) {
            if (liningType.id == id) {
                return liningType;
            }
        }

        return NONE;
    }
}

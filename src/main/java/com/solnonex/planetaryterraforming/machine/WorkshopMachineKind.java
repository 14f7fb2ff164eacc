/*
 * Lists the workshop machine types. Each has the id that recipe JSON names in its "machine" field,
 * a display name and a powered flag. fromId maps a JSON id back to its kind.
 */
package com.solnonex.planetaryterraforming.machine;

/** The Workshop processor kinds. */
public enum WorkshopMachineKind {
    PRIMITIVE_MOISTURE_EXTRACTOR("primitive_moisture_extractor", "Primitive Moisture Extractor", false),
    POWERED_MOISTURE_EXTRACTOR("powered_moisture_extractor", "Powered Moisture Extractor", true),
    MATERIAL_SEPARATOR("material_separator", "Material Separator", true),
    ATMOSPHERIC_PROCESSOR("atmospheric_processor", "Atmospheric Processor", true),
    SYNTHETIC_MATERIALS_PRESS("synthetic_materials_press", "Synthetic Materials Press", true),
    DEEP_CORE_EXTRACTOR("deep_core_extractor", "Deep Core Extractor", true),
    PRIMITIVE_MATERIAL_SEPARATOR("primitive_material_separator", "Primitive Material Separator", false);

    /**
     * The key matched by fromId and written in the reload listener's log.
     */
    private final String id;
    private final String displayName;
    private final boolean powered;

    WorkshopMachineKind(String id, String displayName, boolean powered) {
        this.id = id;
        this.displayName = displayName;
        this.powered = powered;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public boolean powered() {
        return powered;
    }

    /**
     * Exact, case-sensitive match against the ids. A null or unknown id returns null, which the
     * reload listener treats as an unknown machine and skips.
     */
    public static WorkshopMachineKind fromId(String id) {
        if (id == null) {
            return null;
        }
        for (WorkshopMachineKind kind : values()) {
            if (kind.id.equals(id)) {
                return kind;
            }
        }
        return null;
    }
}

/*
 * Supplies the recipe list for each workshop machine kind, using a published loaded set when one
 * exists and hard-coded defaults otherwise. replaceLoaded snapshots a caller's per-kind map into
 * immutable copies and swaps it into a single volatile field. forKind reads that field on every
 * call, so readers never see a half-built map. Until replaceLoaded runs, and for any kind absent
 * from the last snapshot, forKind returns defaultsForKind, which builds new immutable lists from a
 * switch over the kind.
 */
package com.solnonex.planetaryterraforming.machine;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** Provides built-in workshop recipe defaults, which loaded recipes can replace per machine kind. */
public final class WorkshopMachineRecipes {
    /**
     * Starts as an empty immutable map, so every kind resolves to its defaults until the first
     * replaceLoaded call. The field is only reassigned, never mutated in place, and volatile makes
     * each new snapshot visible to threads that call forKind afterwards.
     */
    private static volatile Map<WorkshopMachineKind, List<WorkshopMachineRecipe>> loaded = Map.of();

    private WorkshopMachineRecipes() {
    }

    /**
     * A loaded list is returned whenever the kind has one, even an empty one. So a loaded empty
     * list leaves the kind with no recipes rather than restoring the defaults.
     */
    public static List<WorkshopMachineRecipe> forKind(WorkshopMachineKind kind) {
        // A null kind throws NullPointerException here, because the immutable maps built by Map.of
        // and Map.copyOf reject null lookups.
        List<WorkshopMachineRecipe> recipes = WorkshopMachineRecipes.loaded.get(kind);
        return recipes != null ? recipes : WorkshopMachineRecipes.defaultsForKind(kind);
    }

    /**
     * The switch expression has no default branch, so it must cover every WorkshopMachineKind;
     * adding a kind without a case here stops compilation. Each call builds new List.of lists,
     * which callers cannot modify. Constructor arguments are positional, and their meaning is
     * fixed by WorkshopMachineRecipe.
     */
    public static List<WorkshopMachineRecipe> defaultsForKind(WorkshopMachineKind kind) {
        return switch (kind) {
            // Every entry for this kind passes null with a count of zero as its second item id,
            // unlike the separator, processor and press entries, which name an item there.
            case PRIMITIVE_MOISTURE_EXTRACTOR -> List.of(
                new WorkshopMachineRecipe("Gravel Moisture", WorkshopMachineRecipe.id("minecraft:gravel"), 1,
                    null, 0, 160, 0, 0, 25, 100, false, false),
                new WorkshopMachineRecipe("Sand Moisture", WorkshopMachineRecipe.id("minecraft:sand"), 1,
                    null, 0, 140, 0, 0, 40, 100, false, false),
                new WorkshopMachineRecipe("Dust Moisture", WorkshopMachineRecipe.id("exdeorum:dust"), 1,
                    null, 0, 120, 0, 0, 60, 100, false, false)
            );
            case POWERED_MOISTURE_EXTRACTOR -> List.of(
                new WorkshopMachineRecipe("Gravel Moisture", WorkshopMachineRecipe.id("minecraft:gravel"), 1,
                    null, 0, 90, 18, 0, 40, 100, false, false),
                new WorkshopMachineRecipe("Sand Moisture", WorkshopMachineRecipe.id("minecraft:sand"), 1,
                    null, 0, 80, 18, 0, 65, 100, false, false),
                new WorkshopMachineRecipe("Dust Moisture", WorkshopMachineRecipe.id("exdeorum:dust"), 1,
                    null, 0, 70, 20, 0, 100, 100, false, false)
            );
            case PRIMITIVE_MATERIAL_SEPARATOR -> List.of(
                new WorkshopMachineRecipe("Cobblestone Carbon Recovery", WorkshopMachineRecipe.id("minecraft:cobblestone"), 1,
                    WorkshopMachineRecipe.id("planetaryterraforming:carbon_concentrate"), 1,
                    80, 0, 0, 0, 30, false, false),
                new WorkshopMachineRecipe("Gravel Mineral Recovery", WorkshopMachineRecipe.id("minecraft:gravel"), 1,
                    WorkshopMachineRecipe.id("planetaryterraforming:mineral_concentrate"), 1,
                    60, 0, 0, 0, 75, false, false),
                new WorkshopMachineRecipe("Sand Silicate Recovery", WorkshopMachineRecipe.id("minecraft:sand"), 1,
                    WorkshopMachineRecipe.id("planetaryterraforming:silicate_concentrate"), 1,
                    60, 0, 0, 0, 65, false, false)
            );
            // No built-in recipes, so forKind returns an empty list for this kind unless loaded
            // recipes supply some.
            case MATERIAL_SEPARATOR -> List.of();
            // Both entries name minecraft:air with a count of zero as their first item and differ
            // only in the first two numeric arguments, 240 and 90 against 160 and 160.
            case ATMOSPHERIC_PROCESSOR -> List.of(
                new WorkshopMachineRecipe("Atmospheric Carbon Capture", WorkshopMachineRecipe.id("minecraft:air"), 0,
                    WorkshopMachineRecipe.id("planetaryterraforming:carbon_concentrate"), 1,
                    240, 90, 0, 0, 100, false, true),
                new WorkshopMachineRecipe("High-Flow Carbon Capture", WorkshopMachineRecipe.id("minecraft:air"), 0,
                    WorkshopMachineRecipe.id("planetaryterraforming:carbon_concentrate"), 1,
                    160, 160, 0, 0, 100, false, true)
            );
            // Seven press recipes. Only Synthetic Diamond sets the first boolean, and the last
            // four entries set the second.
            case SYNTHETIC_MATERIALS_PRESS -> List.of(
                new WorkshopMachineRecipe("Synthetic Quartz", WorkshopMachineRecipe.id("planetaryterraforming:silicate_concentrate"), 8,
                    WorkshopMachineRecipe.id("minecraft:quartz"), 2,
                    320, 160, 150, 0, 100, false, false),
                new WorkshopMachineRecipe("Ceramic Plate", WorkshopMachineRecipe.id("planetaryterraforming:silicate_concentrate_block"), 1,
                    WorkshopMachineRecipe.id("planetaryterraforming:ceramic_plate"), 2,
                    220, 120, 250, 0, 100, false, false),
                new WorkshopMachineRecipe("Graphite Plate", WorkshopMachineRecipe.id("planetaryterraforming:carbon_concentrate_block"), 1,
                    WorkshopMachineRecipe.id("planetaryterraforming:graphite_plate"), 2,
                    240, 140, 100, 0, 100, false, false),
                new WorkshopMachineRecipe("Ceramic Composite", WorkshopMachineRecipe.id("planetaryterraforming:ceramic_composite_blend"), 1,
                    WorkshopMachineRecipe.id("planetaryterraforming:ceramic_composite"), 1,
                    300, 180, 300, 0, 100, false, true),
                new WorkshopMachineRecipe("Hardened Alloy Plate", WorkshopMachineRecipe.id("planetaryterraforming:hardened_alloy_blend"), 1,
                    WorkshopMachineRecipe.id("planetaryterraforming:hardened_alloy_plate"), 1,
                    320, 200, 150, 0, 100, false, true),
                new WorkshopMachineRecipe("Circuit Substrate", WorkshopMachineRecipe.id("planetaryterraforming:circuit_substrate_blend"), 1,
                    WorkshopMachineRecipe.id("planetaryterraforming:circuit_substrate"), 2,
                    280, 170, 250, 0, 100, false, true),
                new WorkshopMachineRecipe("Synthetic Diamond", WorkshopMachineRecipe.id("planetaryterraforming:carbon_concentrate"), 16,
                    WorkshopMachineRecipe.id("minecraft:diamond"), 1,
                    200, 320, 500, 0, 100, true, true)
            );
            // Each deep-core entry uses the same item id as both first and second item and pairs a
            // count of one with a larger count, for example 1 iron concentrate with 16. All of
            // them set the first boolean, and only the gold entry also sets the second.
            case DEEP_CORE_EXTRACTOR -> List.of(
                new WorkshopMachineRecipe("Iron Deep-Seam Extraction", WorkshopMachineRecipe.id("planetaryterraforming:iron_concentrate"), 1,
                    WorkshopMachineRecipe.id("planetaryterraforming:iron_concentrate"), 16,
                    160, 800, 2000, 0, 100, true, false),
                new WorkshopMachineRecipe("Copper Deep-Seam Extraction", WorkshopMachineRecipe.id("planetaryterraforming:copper_concentrate"), 1,
                    WorkshopMachineRecipe.id("planetaryterraforming:copper_concentrate"), 16,
                    150, 720, 1800, 0, 100, true, false),
                new WorkshopMachineRecipe("Gold Deep-Seam Extraction", WorkshopMachineRecipe.id("planetaryterraforming:gold_concentrate"), 1,
                    WorkshopMachineRecipe.id("planetaryterraforming:gold_concentrate"), 8,
                    200, 1200, 3000, 0, 100, true, true),
                new WorkshopMachineRecipe("Carbon Deep-Seam Extraction", WorkshopMachineRecipe.id("planetaryterraforming:carbon_concentrate"), 1,
                    WorkshopMachineRecipe.id("planetaryterraforming:carbon_concentrate"), 16,
                    120, 600, 1500, 0, 100, true, false),
                new WorkshopMachineRecipe("Silicate Deep-Seam Extraction", WorkshopMachineRecipe.id("planetaryterraforming:silicate_concentrate"), 1,
                    WorkshopMachineRecipe.id("planetaryterraforming:silicate_concentrate"), 16,
                    120, 600, 1500, 0, 100, true, false),
                new WorkshopMachineRecipe("Mineral Deep-Seam Extraction", WorkshopMachineRecipe.id("planetaryterraforming:mineral_concentrate"), 1,
                    WorkshopMachineRecipe.id("planetaryterraforming:mineral_concentrate"), 12,
                    140, 700, 2000, 0, 100, true, false)
            );
        };
    }

    /** Replaces the loaded recipes with immutable copies; kinds missing from the map fall back to defaults. */
    static void replaceLoaded(Map<WorkshopMachineKind, List<WorkshopMachineRecipe>> recipes) {
        // A scratch map keyed in enum order; it is never published directly, only through the
        // immutable copy below.
        EnumMap<WorkshopMachineKind, List<WorkshopMachineRecipe>> copy = new EnumMap<>(WorkshopMachineKind.class);
        // Walking the enum values rather than the argument's entries reads the caller's map only
        // through get. Only real kinds end up in the copy.
        for (WorkshopMachineKind kind : WorkshopMachineKind.values()) {
            List<WorkshopMachineRecipe> values = recipes.get(kind);
            // A kind mapped to null is treated like a missing one and left out.
            if (values != null) {
                // List.copyOf gives an immutable list that later changes to the caller's list
                // cannot reach. A null recipe inside the list throws NullPointerException, which
                // aborts the whole replacement before the field changes.
                copy.put(kind, List.copyOf(values));
            }
        }
        // Publishing the finished map in one volatile write means readers see either the old
        // snapshot or the complete new one, never a mix.
        loaded = Map.copyOf(copy);
    }
}

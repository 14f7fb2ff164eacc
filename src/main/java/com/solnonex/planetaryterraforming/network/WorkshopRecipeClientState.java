/*
 * Keeps, for each workshop machine kind, the recipe list most recently received from the server so
 * client code can look it up by kind. Each accept replaces that kind's list, and clear empties
 * every kind at once.
 */
package com.solnonex.planetaryterraforming.network;

import com.solnonex.planetaryterraforming.compat.jei.PlanetaryTerraformingJeiPlugin;
import com.solnonex.planetaryterraforming.machine.WorkshopMachineKind;
import com.solnonex.planetaryterraforming.machine.WorkshopMachineRecipe;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.ModList;

/**
 * Client-side cache of server workshop recipes.
 * JEI is notified when a machine kind's recipes change.
 */
public final class WorkshopRecipeClientState {
    private static final Map<WorkshopMachineKind, List<WorkshopMachineRecipe>> RECIPES =
            new EnumMap<>(WorkshopMachineKind.class);

    private WorkshopRecipeClientState() {}

    public static void accept(WorkshopRecipeSyncPayload payload) {
        // List.copyOf stores an unmodifiable copy and throws if any recipe in the payload is null.
        RECIPES.put(payload.kind(), List.copyOf(payload.recipes()));
        // The plugin class is called only when the jei mod is loaded.
        if (ModList.get().isLoaded("jei")) {
            PlanetaryTerraformingJeiPlugin.recipesChanged(payload.kind());
        }
    }

    public static List<WorkshopMachineRecipe> forKind(WorkshopMachineKind kind) {
        // A kind that has not been received yet reads as an empty list, never null.
        return RECIPES.getOrDefault(kind, List.of());
    }

    public static void clear() {
        RECIPES.clear();
    }
}

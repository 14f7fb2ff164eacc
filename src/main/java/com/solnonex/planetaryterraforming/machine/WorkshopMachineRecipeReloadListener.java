/*
 * On every data reload, reads the JSON files in the workshop_recipes directory and turns each into
 * a WorkshopMachineRecipe with its values clamped. The recipes are grouped by machine kind, each
 * group is sorted, and the whole set is handed to WorkshopMachineRecipes in one call. The static
 * AddReloadListenerEvent handler registers a fresh listener each time that event fires. A file
 * that fails to parse is logged and skipped, so the other files still load. Disabled files and
 * unknown machines are dropped as well, and every kind ends up with a list, empty if no file
 * targets it.
 */
package com.solnonex.planetaryterraforming.machine;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solnonex.planetaryterraforming.PlanetaryTerraforming;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

/**
 * Reads and sanitizes the workshop_recipes JSON directory on each data reload.
 */
@EventBusSubscriber(modid = "planetaryterraforming")
public final class WorkshopMachineRecipeReloadListener extends SimpleJsonResourceReloadListener {
    private static final Gson GSON = new GsonBuilder().create();
    private static final String DIRECTORY = "workshop_recipes";

    /**
     * Pairs a recipe with its "order" value and file id; both are used only for sorting and then
     * discarded.
     */
    private record OrderedRecipe(int order, ResourceLocation id, WorkshopMachineRecipe recipe) {
    }

    public WorkshopMachineRecipeReloadListener() {
        super(GSON, DIRECTORY);
    }

    @SubscribeEvent
    public static void addReloadListener(AddReloadListenerEvent event) {
        event.addListener(new WorkshopMachineRecipeReloadListener());
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> objects, ResourceManager resourceManager, ProfilerFiller profiler) {
        EnumMap<WorkshopMachineKind, List<OrderedRecipe>> parsed = new EnumMap<>(WorkshopMachineKind.class);
        for (Map.Entry<ResourceLocation, JsonElement> entry : objects.entrySet()) {
            ResourceLocation id = entry.getKey();
            try {
                JsonObject json = GsonHelper.convertToJsonObject(entry.getValue(), "workshop recipe");
                // "enabled" defaults to true, so only an explicit false skips the file.
                if (!GsonHelper.getAsBoolean(json, "enabled", true)) {
                    continue;
                }
                // "machine" has no default, so a missing value makes getAsString throw, and the
                // file is caught and logged below.
                WorkshopMachineKind kind = WorkshopMachineKind.fromId(GsonHelper.getAsString(json, "machine"));
                if (kind == null) {
                    PlanetaryTerraforming.LOGGER.warn("Ignoring Workshop recipe {} with unknown machine '{}'", id, GsonHelper.getAsString(json, "machine"));
                    continue;
                }
                // Without "name", the file path is humanized; for example, "powered/ice_melt"
                // becomes "Powered Ice Melt".
                String name = GsonHelper.getAsString(json, "name", humanize(id.getPath()));
                ResourceLocation input = WorkshopMachineRecipe.id(GsonHelper.getAsString(json, "input", "minecraft:air"));
                // A missing input falls back to minecraft:air, and a negative input_count such as
                // -3 is clamped to 0.
                int inputCount = Math.max(0, GsonHelper.getAsInt(json, "input_count", 1));
                ResourceLocation output = null;
                // output may be absent, JSON null or blank, and all three leave output null.
                if (json.has("output") && !json.get("output").isJsonNull()) {
                    String outputText = GsonHelper.getAsString(json, "output", "").trim();
                    if (!outputText.isEmpty()) {
                        output = WorkshopMachineRecipe.id(outputText);
                    }
                }
                // Without an output the count is forced to 0, whatever output_count says.
                int outputCount = output == null ? 0 : Math.max(0, GsonHelper.getAsInt(json, "output_count", 1));
                // process_ticks is at least 1 (default 100), energy and water are never negative,
                // and success chance is held to 0..100, so 150 becomes 100 and -5 becomes 0.
                WorkshopMachineRecipe recipe = new WorkshopMachineRecipe(
                        name,
                        input,
                        inputCount,
                        output,
                        outputCount,
                        Math.max(1, GsonHelper.getAsInt(json, "process_ticks", 100)),
                        Math.max(0, GsonHelper.getAsInt(json, "energy_per_tick", 0)),
                        Math.max(0, GsonHelper.getAsInt(json, "water_input", 0)),
                        Math.max(0, GsonHelper.getAsInt(json, "water_output", 0)),
                        Math.max(0, Math.min(100, GsonHelper.getAsInt(json, "success_chance_percent", 100))),
                        GsonHelper.getAsBoolean(json, "requires_high_capacity_upgrade", false),
                        GsonHelper.getAsBoolean(json, "requires_fabrication_upgrade", false));
                parsed.computeIfAbsent(kind, ignored -> new ArrayList<>())
                        .add(new OrderedRecipe(GsonHelper.getAsInt(json, "order", 0), id, recipe));
            } catch (RuntimeException exception) {
                PlanetaryTerraforming.LOGGER.error("Could not parse Workshop recipe {}", id, exception);
            }
        }

        EnumMap<WorkshopMachineKind, List<WorkshopMachineRecipe>> finished = new EnumMap<>(WorkshopMachineKind.class);
        // Sorts by "order" ascending, with ties broken by the file id string, so the result does
        // not depend on map iteration order. Orders 0, 0 and -1 give the -1 recipe first, then the
        // two 0 recipes by id.
        Comparator<OrderedRecipe> order = Comparator.comparingInt(OrderedRecipe::order)
                .thenComparing(ordered -> ordered.id().toString());
        for (WorkshopMachineKind kind : WorkshopMachineKind.values()) {
            List<OrderedRecipe> entries = parsed.getOrDefault(kind, List.of());
            List<WorkshopMachineRecipe> recipes = entries.stream()
                    .sorted(order)
                    .map(OrderedRecipe::recipe)
                    .toList();
            // Every kind gets an entry, even with no recipes; the list from toList is
            // unmodifiable.
            finished.put(kind, recipes);
            PlanetaryTerraforming.LOGGER.info("Loaded {} Workshop recipe(s) for {}", recipes.size(), kind.id());
        }
        WorkshopMachineRecipes.replaceLoaded(finished);
    }

    private static String humanize(String path) {
        // Slashes count as underscores, and empty pieces from doubled separators are skipped, so
        // "a__b" gives "A B". Only the first letter of each piece is uppercased; the rest keeps
        // its case.
        String[] parts = path.replace('/', '_').split("_");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                out.append(part.substring(1));
            }
        }
        return out.toString();
    }
}

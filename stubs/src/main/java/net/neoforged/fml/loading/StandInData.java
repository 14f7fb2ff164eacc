// Stand-in for the game's data pack and resource loading (reloadable server resources, language): the real game cannot be had here.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.MapCodec;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkGenerator;
import top.theillusivec4.curios.api.CuriosApi;

/** Reads the mod's data/ and assets/ from the classpath root that holds META-INF/neoforge.mods.toml. */
public final class StandInData {
    /** Curios' own slot presets (its jar ships them; the mod binds "head"): slot id -> size. */
    private static final Map<String, Integer> CURIOS_PRESETS = Map.of("head", 1);
    private static Path root;
    private static boolean globalLoaded;

    private StandInData() {
    }

    /** The launcher calls this on each boot once the server exists, before AddReloadListenerEvent: the first call loads what is
     * global (language, biomes, tags, loot tables, Curios slots), every call fills this server's recipes and advancements. */
    public static synchronized void loadAll(MinecraftServer server) {
        // Language, biomes, tags, loot tables and Curios slots are read once per JVM in this stub,
        // so a later boot keeps them; the game reads its data again for each server it starts.
        if (!globalLoaded) {
            globalLoaded = true;
            loadLanguage();
            loadBiomes(server.registryAccess());
            loadTags(server.registryAccess());
            loadLootTables();
            loadCurios();
        }
        loadRecipes(server.getRecipeManager());
        loadAdvancements(server.getAdvancements());
    }

    /** The launcher hands this to each reload listener from AddReloadListenerEvent: the data/ folder. */
    public static ResourceManager resourceManager() { return new ResourceManager(root().resolve("data")); }

    /** The launcher calls this (after loadAll) to make the overworld: data/minecraft/dimension/overworld.json's generator,
     * decoded by the codec registered under its type in BuiltInRegistries.CHUNK_GENERATOR. */
    public static ChunkGenerator overworldGenerator() {
        JsonObject generator = read(root().resolve("data/minecraft/dimension/overworld.json")).getAsJsonObject().getAsJsonObject("generator");
        ResourceLocation type = ResourceLocation.parse(generator.get("type").getAsString());
        MapCodec<? extends ChunkGenerator> codec = BuiltInRegistries.CHUNK_GENERATOR.get(type);
        if (codec == null) throw new IllegalStateException("overworld.json: unknown chunk generator type " + type);
        return codec.decode(generator);
    }

    private static void loadLanguage() {
        try (Stream<Path> namespaces = Files.list(root().resolve("assets"))) {
            // Only en_us is read in this stub; the game loads the selected language on top of
            // en_us.
            for (Path lang : namespaces.map(ns -> ns.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList())
                read(lang).getAsJsonObject().entrySet().forEach(e -> Language.put(e.getKey(), e.getValue().getAsString()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** data/<ns>/worldgen/biome/*.json: the climate the stand-in's Biome keeps. */
    private static void loadBiomes(RegistryAccess access) {
        Registry<Biome> biomes = access.registryOrThrow(Registries.BIOME);
        files("worldgen/biome").forEach((id, json) -> {
            JsonObject biome = json.getAsJsonObject();
            if (!biomes.containsKey(id)) biomes.register(id, new Biome(biome.get("has_precipitation").getAsBoolean(), biome.get("temperature").getAsFloat()));
        });
    }

    /** data/<ns>/tags/<registry path>/**.json into each registry, "#tag" entries expanded; a tag naming a missing required
     * entry is left out, as the game does (it logs the error). */
    private static void loadTags(RegistryAccess access) {
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) bindTags(registry);
        bindTags(access.registryOrThrow(Registries.BIOME));
    }

    private static <T> void bindTags(Registry<T> registry) {
        Map<ResourceLocation, JsonElement> files = files("tags/" + registry.key().location().getPath());
        Map<ResourceLocation, Set<T>> resolved = new HashMap<>();
        for (ResourceLocation id : files.keySet()) {
            try {
                for (T value : members(registry, id, files, resolved)) registry.bind(TagKey.create(registry.key(), id), value);
            } catch (IllegalArgumentException e) {
                System.err.println("data: tag " + id + " not loaded: " + e.getMessage());
            }
        }
    }

    private static <T> Set<T> members(Registry<T> registry, ResourceLocation id, Map<ResourceLocation, JsonElement> files, Map<ResourceLocation, Set<T>> resolved) {
        Set<T> members = resolved.get(id);
        if (members != null) return members;
        TagKey<T> tag = TagKey.create(registry.key(), id);
        members = new LinkedHashSet<>();
        resolved.put(id, members);
        for (T value : registry) if (registry.isIn(tag, value)) members.add(value); // what the vanilla stand-in already put in it
        if (!files.containsKey(id)) return members;
        // The file's "replace" flag is not read in this stub: its values always add to what the
        // registry already holds, where the game's replace true drops entries that earlier packs
        // gave the tag.
        for (JsonElement entry : files.get(id).getAsJsonObject().getAsJsonArray("values")) {
            JsonObject object = entry.isJsonObject() ? entry.getAsJsonObject() : null;
            String ref = object != null ? object.get("id").getAsString() : entry.getAsString();
            if (ref.startsWith("#")) members.addAll(members(registry, ResourceLocation.parse(ref.substring(1)), files, resolved));
            else if (registry.containsKey(ResourceLocation.parse(ref))) members.add(registry.get(ResourceLocation.parse(ref)));
            else if (object == null || !object.has("required") || object.get("required").getAsBoolean()) {
                members.clear();
                throw new IllegalArgumentException("unknown " + ref);
            }
        }
        return members;
    }

    /** data/<ns>/loot_table/**.json (id <ns>:blocks/<block>): for each pool whose conditions hold, rolls times its first item entry,
     * with set_count applied. The condition read is block_state_property; the others (survives_explosion...) hold for a player's break. */
    private static void loadLootTables() {
        files("loot_table").forEach((id, json) -> {
            List<JsonObject> pools = json.getAsJsonObject().has("pools")
                ? json.getAsJsonObject().getAsJsonArray("pools").asList().stream().map(JsonElement::getAsJsonObject).toList() : List.of();
            BlockBehaviour.LOOT_TABLES.put(id, state -> {
                List<ItemStack> drops = new ArrayList<>();
                for (JsonObject pool : pools) {
                    if (!holds(pool, state)) continue;
                    // A rolls value that is not a plain number counts as 1 in this stub; the game
                    // takes number providers, such as a uniform range, and rolls a random count
                    // from them.
                    int rolls = pool.get("rolls").isJsonPrimitive() ? pool.get("rolls").getAsInt() : 1;
                    pool.getAsJsonArray("entries").asList().stream().map(JsonElement::getAsJsonObject)
                        .filter(entry -> entry.get("type").getAsString().equals("minecraft:item") && holds(entry, state)).findFirst().ifPresent(entry -> {
                            for (int i = 0; i < rolls; i++) {
                                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.get("name").getAsString())));
                                if (entry.has("functions")) for (JsonElement element : entry.getAsJsonArray("functions")) {
                                    JsonObject function = element.getAsJsonObject();
                                    if (function.get("function").getAsString().equals("minecraft:set_count") && holds(function, state))
                                        stack.setCount((function.has("add") && function.get("add").getAsBoolean() ? stack.getCount() : 0) + function.get("count").getAsInt());
                                }
                                if (!stack.isEmpty()) drops.add(stack);
                            }
                        });
                }
                return drops;
            });
        });
    }

    private static boolean holds(JsonObject element, BlockState state) {
        if (element.has("conditions")) for (JsonElement c : element.getAsJsonArray("conditions")) {
            JsonObject condition = c.getAsJsonObject();
            if (condition.get("condition").getAsString().equals("minecraft:block_state_property"))
                for (Map.Entry<String, JsonElement> wanted : condition.getAsJsonObject("properties").entrySet()) {
                    Property<?> property = state.getBlock().getStateDefinition().getProperty(wanted.getKey());
                    if (property == null || !state.hasProperty(property) || !valueName(state, property).equals(wanted.getValue().getAsString())) return false;
                }
        }
        return true;
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) { return property.getName(state.getValue(property)); }

    /** data/<ns>/curios/slots/<slot>.json (size) and curios/entities/*.json (entities + slots): the player's curio slots. */
    private static void loadCurios() {
        Map<String, Integer> sizes = new HashMap<>(CURIOS_PRESETS);
        files("curios/slots").forEach((id, json) ->
            sizes.put(id.getPath(), json.getAsJsonObject().has("size") ? json.getAsJsonObject().get("size").getAsInt() : 1));
        files("curios/entities").forEach((id, json) -> {
            JsonObject binding = json.getAsJsonObject();
            if (binding.getAsJsonArray("entities").asList().stream().anyMatch(e -> ResourceLocation.parse(e.getAsString()).equals(ResourceLocation.withDefaultNamespace("player"))))
                for (JsonElement slot : binding.getAsJsonArray("slots")) CuriosApi.PLAYER_SLOTS.put(slot.getAsString(), sizes.getOrDefault(slot.getAsString(), 1));
        });
    }

    /** data/<ns>/recipe/**.json through the RecipeSerializer registered under its "type"; an unknown type is skipped, as the game does. */
    private static void loadRecipes(RecipeManager manager) {
        List<RecipeHolder<?>> recipes = new ArrayList<>();
        files("recipe").forEach((id, json) -> {
            ResourceLocation type = ResourceLocation.parse(json.getAsJsonObject().get("type").getAsString());
            RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(type);
            if (serializer == null) System.err.println("data: recipe " + id + " not loaded: unknown type " + type);
            else recipes.add(new RecipeHolder<>(id, serializer.codec().decode(json.getAsJsonObject())));
        });
        manager.replaceRecipes(recipes);
    }

    /** data/<ns>/advancement/**.json: the id and the criteria names. */
    private static void loadAdvancements(ServerAdvancementManager advancements) {
        files("advancement").forEach((id, json) ->
            advancements.add(new AdvancementHolder(id, List.copyOf(json.getAsJsonObject().getAsJsonObject("criteria").keySet()))));
    }

    /** Every data/<ns>/<directory>/**.json, keyed <ns>:<path under directory without .json>. */
    private static Map<ResourceLocation, JsonElement> files(String directory) {
        // Only this mod's data folder is searched in this stub; the game's resource manager also
        // spans the vanilla pack and every other mod's data.
        Map<ResourceLocation, JsonElement> files = new LinkedHashMap<>();
        resourceManager().listResources(directory, id -> id.getPath().endsWith(".json")).forEach((id, file) -> files.put(
            ResourceLocation.fromNamespaceAndPath(id.getNamespace(), id.getPath().substring(directory.length() + 1, id.getPath().length() - 5)), read(file)));
        return files;
    }

    private static JsonElement read(Path file) {
        try (Reader reader = Files.newBufferedReader(file)) {
            return JsonParser.parseReader(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The classpath root (folder or jar) holding META-INF/neoforge.mods.toml, where data/ and assets/ sit. */
    private static synchronized Path root() {
        if (root != null) return root;
        URL toml = StandInData.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        if (toml == null) throw new IllegalStateException("META-INF/neoforge.mods.toml is not on the classpath");
        try {
            URI uri = toml.toURI();
            if (uri.getScheme().equals("jar")) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException e) {
                    // already open
                }
            }
            root = Path.of(uri).getParent().getParent();
            return root;
        } catch (URISyntaxException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

// Stand-in for Minecraft's Biomes (the vanilla biome keys): the real one cannot be had here.
package net.minecraft.world.level.biome;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.common.Tags;

public final class Biomes {
    public static final ResourceKey<Biome> PLAINS = register("plains");
    public static final ResourceKey<Biome> FOREST = register("forest");
    public static final ResourceKey<Biome> SNOWY_PLAINS = register("snowy_plains");
    public static final ResourceKey<Biome> DESERT = register("desert");
    public static final ResourceKey<Biome> SWAMP = register("swamp");
    public static final ResourceKey<Biome> BADLANDS = register("badlands");
    public static final ResourceKey<Biome> ERODED_BADLANDS = register("eroded_badlands");
    public static final ResourceKey<Biome> STONY_PEAKS = register("stony_peaks");
    public static final ResourceKey<Biome> BEACH = register("beach");
    public static final ResourceKey<Biome> RIVER = register("river");
    public static final ResourceKey<Biome> OCEAN = register("ocean");
    public static final ResourceKey<Biome> MUSHROOM_FIELDS = register("mushroom_fields");
    public static final ResourceKey<Biome> THE_END = register("the_end");

    private Biomes() {
    }

    /** What the vanilla data pack (and NeoForge's common biome tags) give these biomes: climate and tags. */
    public static void bootstrap(Registry<Biome> registry) {
        // No vanilla biome tags are bound here, while Minecraft's data pack puts ocean in
        // minecraft:is_ocean and forest in minecraft:is_forest, for example.
        add(registry, PLAINS, true, 0.8F);
        add(registry, FOREST, true, 0.7F);
        add(registry, SNOWY_PLAINS, true, 0.0F);
        add(registry, DESERT, false, 2.0F, Tags.Biomes.IS_DESERT);
        add(registry, SWAMP, true, 0.8F);
        add(registry, BADLANDS, false, 2.0F, Tags.Biomes.IS_BADLANDS);
        add(registry, ERODED_BADLANDS, false, 2.0F, Tags.Biomes.IS_BADLANDS);
        add(registry, STONY_PEAKS, true, 1.0F, Tags.Biomes.IS_MOUNTAIN);
        add(registry, BEACH, true, 0.8F, Tags.Biomes.IS_BEACH);
        add(registry, RIVER, true, 0.5F, Tags.Biomes.IS_RIVER);
        add(registry, OCEAN, true, 0.5F, Tags.Biomes.IS_OCEAN);
        add(registry, MUSHROOM_FIELDS, true, 0.9F);
        add(registry, THE_END, false, 0.5F);
    }

    @SafeVarargs
    private static void add(Registry<Biome> registry, ResourceKey<Biome> key, boolean precipitation, float temperature, TagKey<Biome>... tags) {
        Biome biome = registry.register(key.location(), new Biome(precipitation, temperature));
        for (TagKey<Biome> tag : tags) {
            registry.bind(tag, biome);
        }
    }

    private static ResourceKey<Biome> register(String name) {
        return ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(name));
    }
}

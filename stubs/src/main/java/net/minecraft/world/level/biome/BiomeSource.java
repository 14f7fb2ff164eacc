// Stand-in for Minecraft's BiomeSource: the real one cannot be had here.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public abstract class BiomeSource implements BiomeResolver {
    /** Decodes {"type": "minecraft:fixed", "biome": id} and {"type": "minecraft:checkerboard", "biomes": [ids], "scale": n}. */
    public static final Codec<BiomeSource> CODEC = json -> {
        JsonObject object = json.getAsJsonObject();
        String type = object.get("type").getAsString();
        return switch (type) {
            // A fixed source becomes a one-biome checkerboard, which gives that biome everywhere,
            // as Minecraft's FixedBiomeSource does.
            case "minecraft:fixed" -> new CheckerboardColumnBiomeSource(List.of(biome(object.get("biome"))), 0);
            case "minecraft:checkerboard" -> {
                List<Holder<Biome>> biomes = new ArrayList<>();
                JsonElement ids = object.get("biomes");
                if (ids.isJsonArray()) {
                    ids.getAsJsonArray().forEach(id -> biomes.add(biome(id)));
                } else {
                    biomes.add(biome(ids));
                }
                yield new CheckerboardColumnBiomeSource(biomes, object.has("scale") ? object.get("scale").getAsInt() : 2);
            }
            // Only these two types decode here; Minecraft also has others, such as
            // minecraft:multi_noise and minecraft:the_end.
            default -> throw new IllegalArgumentException("Unsupported biome source " + type);
        };
    };

    private static Holder<Biome> biome(JsonElement id) {
        return new RegistryAccess().registryOrThrow(Registries.BIOME)
            .getHolder(ResourceKey.create(Registries.BIOME, ResourceLocation.parse(id.getAsString())))
            .orElseThrow(() -> new IllegalArgumentException("Unknown biome " + id));
    }

    @Override
    public abstract Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler);
}

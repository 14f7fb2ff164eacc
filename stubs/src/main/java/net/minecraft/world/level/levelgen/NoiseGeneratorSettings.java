// Stand-in for Minecraft's NoiseGeneratorSettings: the real one cannot be had here.
package net.minecraft.world.level.levelgen;

import java.util.List;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public record NoiseGeneratorSettings(
    NoiseSettings noiseSettings,
    BlockState defaultBlock,
    BlockState defaultFluid,
    NoiseRouter noiseRouter,
    SurfaceRules.RuleSource surfaceRule,
    List<Climate.ParameterPoint> spawnTarget,
    int seaLevel,
    boolean disableMobGeneration,
    boolean aquifersEnabled,
    boolean oreVeinsEnabled,
    boolean useLegacyRandomSource
) {
    public static final ResourceKey<NoiseGeneratorSettings> OVERWORLD =
        ResourceKey.create(Registries.NOISE_SETTINGS, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<NoiseGeneratorSettings> END =
        ResourceKey.create(Registries.NOISE_SETTINGS, ResourceLocation.withDefaultNamespace("end"));

    /** Settings named by id, e.g. "minecraft:overworld", from the noise settings registry. */
    public static final Codec<Holder<NoiseGeneratorSettings>> CODEC = json -> new RegistryAccess().registryOrThrow(Registries.NOISE_SETTINGS)
        .getHolder(ResourceKey.create(Registries.NOISE_SETTINGS, ResourceLocation.parse(json.getAsString())))
        .orElseThrow(() -> new IllegalArgumentException("Unknown noise settings " + json));

    /** The vanilla data pack's overworld settings: stone, water, sea level 63, Y -64 to 320. */
    public static void bootstrap(Registry<NoiseGeneratorSettings> registry) {
        registry.register(OVERWORLD.location(), new NoiseGeneratorSettings(new NoiseSettings(-64, 384), Blocks.STONE.defaultBlockState(),
            Blocks.WATER.defaultBlockState(), new NoiseRouter(), null, List.of(), 63, false, true, true, false));
        // The End: the stand-in has no End islands, only the void around the spawn platform (Y 0 to 256, no fluid).
        registry.register(END.location(), new NoiseGeneratorSettings(new NoiseSettings(0, 256), Blocks.AIR.defaultBlockState(),
            Blocks.AIR.defaultBlockState(), new NoiseRouter(), null, List.of(), 0, true, false, false, true));
    }
}

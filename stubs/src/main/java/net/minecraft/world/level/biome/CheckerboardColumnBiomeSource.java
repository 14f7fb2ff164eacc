// Stand-in for Minecraft's CheckerboardColumnBiomeSource (columns of biomes in a checkerboard): the real one cannot be had here.
package net.minecraft.world.level.biome;

import java.util.List;

import net.minecraft.core.Holder;

public class CheckerboardColumnBiomeSource extends BiomeSource {
    private final List<Holder<Biome>> allowedBiomes;
    private final int bitShift;

    /** size: each square is 2^(size+2) blocks wide. */
    public CheckerboardColumnBiomeSource(List<Holder<Biome>> allowedBiomes, int size) {
        this.allowedBiomes = List.copyOf(allowedBiomes);
        this.bitShift = size + 2;
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return allowedBiomes.get(Math.floorMod((quartX >> bitShift) + (quartZ >> bitShift), allowedBiomes.size()));
    }
}

// Stand-in for Minecraft's Climate: the real one cannot be had here (biome sources here need no climate noise).
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {
    }

    public static final class Sampler {
    }

    public record ParameterPoint() {
    }
}

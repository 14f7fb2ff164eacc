// Stand-in for Minecraft's NoiseSettings (the height range of the generated world): the real one cannot be had here.
package net.minecraft.world.level.levelgen;

public record NoiseSettings(int minY, int height) {
}

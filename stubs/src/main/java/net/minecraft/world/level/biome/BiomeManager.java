// Stand-in for Minecraft's BiomeManager: the real one cannot be had here (nothing reads biomes through it).
package net.minecraft.world.level.biome;

public class BiomeManager {
}

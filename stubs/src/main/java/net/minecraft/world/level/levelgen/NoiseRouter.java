// Stand-in for Minecraft's NoiseRouter: the real one cannot be had here (the stand-in terrain uses no noise).
package net.minecraft.world.level.levelgen;

public record NoiseRouter() {
}

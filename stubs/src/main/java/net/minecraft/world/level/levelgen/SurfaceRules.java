// Stand-in for Minecraft's SurfaceRules: the real one cannot be had here (the stand-in surface is a fixed rule).
package net.minecraft.world.level.levelgen;

public final class SurfaceRules {
    private SurfaceRules() {
    }

    public interface RuleSource {
    }
}

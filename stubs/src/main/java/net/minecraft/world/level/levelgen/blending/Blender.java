// Stand-in for Minecraft's Blender: the real one cannot be had here (there is no old terrain to blend with).
package net.minecraft.world.level.levelgen.blending;

public final class Blender {
    private static final Blender EMPTY = new Blender();

    private Blender() {
    }

    public static Blender empty() {
        return EMPTY;
    }
}

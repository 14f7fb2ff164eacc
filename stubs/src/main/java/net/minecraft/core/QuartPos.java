// Stand-in for Minecraft's QuartPos: the real game cannot be had here.
package net.minecraft.core;

/** Biome coordinates: one quart is 4 blocks. */
public final class QuartPos {
    private QuartPos() {
    }

    public static int fromBlock(int block) { return block >> 2; }
}

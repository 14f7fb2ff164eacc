// Stand-in for Minecraft's DoubleBlockHalf: the real game cannot be had here.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER,LOWER
}

// Stand-in for Minecraft's StringRepresentable: the real game cannot be had here.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}

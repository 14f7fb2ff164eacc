// Stand-in for Minecraft's DataFixTypes: the real one cannot be had here (no data is ever upgraded; SavedData.Factory takes null).
package net.minecraft.util.datafix;

public enum DataFixTypes {
}

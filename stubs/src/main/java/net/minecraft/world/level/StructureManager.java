// Stand-in for Minecraft's StructureManager: the real one cannot be had here (no structures are generated).
package net.minecraft.world.level;

public class StructureManager {
}

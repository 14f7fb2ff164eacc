// Stand-in for Minecraft's ChunkGeneratorStructureState: the real one cannot be had here (no structures are generated).
package net.minecraft.world.level.chunk;

public class ChunkGeneratorStructureState {
}

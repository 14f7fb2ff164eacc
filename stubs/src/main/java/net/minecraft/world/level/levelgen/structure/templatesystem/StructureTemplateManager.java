// Stand-in for Minecraft's StructureTemplateManager: the real one cannot be had here (no structures are generated).
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplateManager {
}

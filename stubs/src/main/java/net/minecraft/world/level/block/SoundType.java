// Stand-in for Minecraft's SoundType: the real game cannot be had here.
package net.minecraft.world.level.block;

/** A block's sound set; the stand-in plays no sounds, so it is only a name. */
public record SoundType(String name) {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType METAL = new SoundType("metal");
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType GRAVEL = new SoundType("gravel");
}

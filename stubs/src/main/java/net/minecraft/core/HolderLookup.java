// Stand-in for Minecraft's HolderLookup: the real game cannot be had here.
package net.minecraft.core;

public interface HolderLookup {
    /** What save/load and recipe code is handed; the stand-in's registries are global, so it carries nothing. */
    interface Provider {
    }
}

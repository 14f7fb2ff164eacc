// Stand-in for Minecraft's ProfilerFiller: the real game cannot be had here.
package net.minecraft.util.profiling;

/** Handed to reload listeners; the stand-in profiles nothing. */
public interface ProfilerFiller {
    ProfilerFiller INACTIVE = new ProfilerFiller() { };
}

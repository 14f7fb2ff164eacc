// Stand-in for Minecraft's ParticleOptions: the real game cannot be had here.
package net.minecraft.core.particles;

/** What a particle looks like; the stand-in shows no particles. */
public interface ParticleOptions {
}

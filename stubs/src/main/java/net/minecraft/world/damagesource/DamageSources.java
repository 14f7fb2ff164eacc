// Stand-in for Minecraft's DamageSources: the real game cannot be had here.
package net.minecraft.world.damagesource;

import net.minecraft.core.RegistryAccess;

/** The level's damage sources, one per damage type used. */
public class DamageSources {
    private final DamageSource generic = new DamageSource("generic");
    private final DamageSource drown = new DamageSource("drown");

    public DamageSources(RegistryAccess registryAccess) { }

    public DamageSource generic() { return generic; }
    public DamageSource drown() { return drown; }
}

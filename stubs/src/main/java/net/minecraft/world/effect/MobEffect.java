// Stand-in for Minecraft's MobEffect: the real game cannot be had here.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;

/** A kind of status effect; what it does to movement or mining is not modelled. */
public class MobEffect {
    @Override public String toString() { return String.valueOf(BuiltInRegistries.MOB_EFFECT.getKey(this)); }
}

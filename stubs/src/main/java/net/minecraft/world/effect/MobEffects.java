// Stand-in for Minecraft's MobEffects: the real game cannot be had here.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class MobEffects {
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = register("slowness");
    public static final Holder<MobEffect> DIG_SLOWDOWN = register("mining_fatigue");
    public static final Holder<MobEffect> WEAKNESS = register("weakness");

    private MobEffects() { }

    /**
     * Bare effects, without the category, colour or attribute modifiers Minecraft's effects have.
     */
    private static Holder<MobEffect> register(String id) {
        return BuiltInRegistries.MOB_EFFECT.registerForHolder(ResourceLocation.withDefaultNamespace(id), new MobEffect());
    }
}

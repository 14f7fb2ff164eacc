// Stand-in for Minecraft's FeatureFlags: the real game cannot be had here.
package net.minecraft.world.flag;

public final class FeatureFlags {
    public static final FeatureFlagSet DEFAULT_FLAGS = new FeatureFlagSet();

    private FeatureFlags() { }
}

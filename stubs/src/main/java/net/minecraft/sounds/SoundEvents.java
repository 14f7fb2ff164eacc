// Stand-in for Minecraft's SoundEvents: the real game cannot be had here.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent BUCKET_EMPTY = new SoundEvent(ResourceLocation.withDefaultNamespace("item.bucket.empty"));

    private SoundEvents() {
    }
}

// Stand-in for Minecraft's TextureAtlasSprite: the real game cannot be had here. Each sprite
// spans the whole 0..1 UV square of a 16x16 texture.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public record TextureAtlasSprite(ResourceLocation name) {
    public float getU0() {
        return 0.0F;
    }

    public float getU1() {
        return 1.0F;
    }

    public float getV0() {
        return 0.0F;
    }

    public float getV1() {
        return 1.0F;
    }

    /** The V coordinate at this fraction (0..1) of the sprite's height. */
    public float getV(float fraction) {
        return getV0() + (getV1() - getV0()) * fraction;
    }
}

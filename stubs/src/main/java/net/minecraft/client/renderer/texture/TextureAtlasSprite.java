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

    public float getV(float pixels) {
        return pixels / 16.0F;
    }
}

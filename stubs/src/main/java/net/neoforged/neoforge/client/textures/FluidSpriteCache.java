// Stand-in for NeoForge's FluidSpriteCache: the real one cannot be had here.
package net.neoforged.neoforge.client.textures;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

public class FluidSpriteCache {
    public static TextureAtlasSprite getSprite(ResourceLocation texture) {
        return new TextureAtlasSprite(texture);
    }
}

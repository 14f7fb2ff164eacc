// Stand-in for Minecraft's PreparableReloadListener: the real game cannot be had here.
package net.minecraft.server.packs.resources;

/** Something rebuilt from the data files on each (re)load; the stand-in reloads synchronously. */
public interface PreparableReloadListener {
    void reload(ResourceManager resourceManager);
}

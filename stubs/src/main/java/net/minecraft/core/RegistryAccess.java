// Stand-in for Minecraft's RegistryAccess: the real game cannot be had here.
package net.minecraft.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** The built-in registries plus data-driven ones (biomes...), which start empty and are filled by whoever loads them.
 * Registries are global in the stand-in, so every RegistryAccess sees the same ones. */
public class RegistryAccess implements HolderLookup.Provider {
    private static final Map<ResourceKey<?>, Registry<?>> DATA_REGISTRIES = new ConcurrentHashMap<>();

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<?> builtIn = BuiltInRegistries.REGISTRY.get(key.location());
        return (Registry<E>) (builtIn != null ? builtIn : DATA_REGISTRIES.computeIfAbsent(key, k -> new Registry((ResourceKey) k)));
    }
}

// Stand-in for Minecraft's Registry: the real game cannot be had here.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A plain mapped registry: ids in registration order, numeric ids by order, and tag membership. */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this(key, null); }

    /** A defaulted registry: unknown ids and values answer with the default entry, as the game's item/block/fluid registries do. */
    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public <V extends T> V register(ResourceLocation id, V value) {
        registerForHolder(id, value);
        return value;
    }

    /**
     * This registry never freezes, so registration is allowed at any time, where the game's
     * registry throws once frozen.
     */
    public Holder.Reference<T> registerForHolder(ResourceLocation id, T value) {
        if (byLocation.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byLocation.put(id, holder);
        byValue.put(value, holder);
        byId.add(value);
        return holder;
    }

    public T get(ResourceLocation id) {
        Holder.Reference<T> holder = byLocation.get(id);
        if (holder != null) return holder.value();
        return defaultId == null ? null : byLocation.containsKey(defaultId) ? byLocation.get(defaultId).value() : null;
    }

    public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(byLocation.get(id)).map(Holder.Reference::value); }
    public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }

    public ResourceLocation getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder.key().location() : defaultId;
    }

    public int getId(T value) {
        // Finds the value with equals in registration order, where the game's registry looks ids
        // up by identity.
        int id = byId.indexOf(value);
        return id >= 0 || defaultId == null ? id : byId.indexOf(get(defaultId));
    }

    public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id) : defaultId == null ? null : get(defaultId); }

    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) { return Optional.ofNullable(byLocation.get(key.location())); }

    public Set<ResourceLocation> keySet() { return byLocation.keySet(); }
    public Stream<T> stream() { return byId.stream(); }
    @Override public Iterator<T> iterator() { return byId.iterator(); }

    /** Puts value in tag (what data packs' tag files do in the game). */
    public void bind(TagKey<T> tag, T value) { tags.computeIfAbsent(tag, t -> new HashSet<>()).add(value); }
    public boolean isIn(TagKey<T> tag, T value) { return tags.getOrDefault(tag, Set.of()).contains(value); }
}

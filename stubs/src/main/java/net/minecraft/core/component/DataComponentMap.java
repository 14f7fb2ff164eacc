// Stand-in for Minecraft's DataComponentMap: the real game cannot be had here.
package net.minecraft.core.component;

import java.util.Map;
import java.util.Set;

/** A fixed set of component values. */
public final class DataComponentMap {
    public static final DataComponentMap EMPTY = new DataComponentMap(Map.of());
    private final Map<DataComponentType<?>, Object> values;

    public DataComponentMap(Map<DataComponentType<?>, Object> values) { this.values = Map.copyOf(values); }

    public Set<DataComponentType<?>> keySet() { return values.keySet(); }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) values.get(type); }
}

// Stand-in for Minecraft's DataComponentType: the real game cannot be had here.
package net.minecraft.core.component;

import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;

/** A component kind: its id, and how its value is written into / read from a stack's "components" tag under that id. */
public final class DataComponentType<T> {
    private final String id;
    private final BiConsumer<CompoundTag, T> writer;
    private final Function<CompoundTag, T> reader;

    public DataComponentType(String id, BiConsumer<CompoundTag, T> writer, Function<CompoundTag, T> reader) {
        this.id = id;
        this.writer = writer;
        this.reader = reader;
    }

    public String id() { return id; }
    public void write(CompoundTag components, T value) { writer.accept(components, value); }
    public T read(CompoundTag components) { return reader.apply(components); }

    @Override public String toString() { return id; }
}

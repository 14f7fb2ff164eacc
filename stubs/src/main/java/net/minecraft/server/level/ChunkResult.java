// Stand-in for Minecraft's ChunkResult: the real one cannot be had here.
package net.minecraft.server.level;

public record ChunkResult<T>(T value) {
    public static <T> ChunkResult<T> of(T value) {
        return new ChunkResult<>(value);
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }
}

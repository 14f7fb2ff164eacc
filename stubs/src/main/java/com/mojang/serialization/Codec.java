// Stand-in for Mojang's Codec (DataFixerUpper): the real library cannot be had here.
package com.mojang.serialization;

import com.google.gson.JsonElement;

/** Reads a value from JSON (the stand-in only decodes, and only from JSON). */
@FunctionalInterface
public interface Codec<A> {
    A decode(JsonElement json);

    default MapCodec<A> fieldOf(String name) {
        return json -> {
            if (!json.has(name)) throw new IllegalArgumentException("No key " + name + " in " + json);
            return decode(json.get(name));
        };
    }
}

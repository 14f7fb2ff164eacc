// Stand-in for Mojang's Products (DataFixerUpper): the real library cannot be had here.
package com.mojang.datafixers;

import com.mojang.datafixers.util.Function3;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public final class Products {
    private Products() {
    }

    /** Three fields grouped for a record O; apply gives the record's builder. */
    public record P3<O, T1, T2, T3>(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3) {
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function3<T1, T2, T3, O> factory) {
            return new RecordCodecBuilder<>(json -> factory.apply(t1.decoder().decode(json), t2.decoder().decode(json), t3.decoder().decode(json)));
        }
    }
}

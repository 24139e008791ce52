// Stand-in for DataFixerUpper's Codec: decodes and encodes values, and maps them both ways.
package com.mojang.serialization;

import java.util.function.Function;

public interface Codec<A> {
    A decode(Object input);

    Object encode(A value);

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public S decode(Object input) {
                return to.apply(self.decode(input));
            }

            public Object encode(S value) {
                return self.encode(from.apply(value));
            }
        };
    }
}

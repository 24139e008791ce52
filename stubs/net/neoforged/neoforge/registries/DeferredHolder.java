// Stand-in for NeoForge's DeferredHolder: hands out its registered value.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final T value;

    public DeferredHolder(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        return value;
    }
}

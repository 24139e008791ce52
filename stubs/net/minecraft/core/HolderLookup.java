// Stand-in for Minecraft's HolderLookup.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup {
    interface RegistryLookup<T> {
        Stream<Holder.Reference<T>> listElements();

        Optional<Holder.Reference<T>> get(ResourceKey<T> key);
    }
}

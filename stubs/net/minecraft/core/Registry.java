// Stand-in for Minecraft's registries: holds what is registered and maps ids and values both ways.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements HolderLookup.RegistryLookup<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    /**
     * Registration is allowed at any time with no freeze check, unlike Minecraft, whose frozen
     * registries reject new entries.
     */
    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        if (registry.byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration of " + id);
        }
        Holder.Reference<V> holder = new Holder.Reference<>(ResourceKey.create(registry.key, id), value);
        registry.byId.put(id, holder);
        registry.byValue.put(value, holder);
        return value;
    }

    public T get(ResourceLocation id) {
        Holder.Reference<T> holder = byId.get(id);
        if (holder == null && defaultId != null) {
            holder = byId.get(defaultId);
        }
        return holder == null ? null : holder.value();
    }

    public Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id)).map(Holder.Reference::value);
    }

    public ResourceLocation getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder.key().location() : defaultId;
    }

    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        if (holder == null) {
            throw new IllegalStateException("Unregistered value " + value);
        }
        return holder;
    }

    @Override
    public Stream<Holder.Reference<T>> listElements() {
        return byId.values().stream();
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        return Optional.ofNullable(byId.get(key.location()));
    }
}

// Stand-in for Tensura's data components: the skill bound to a tome or manual.
package io.github.manasmods.tensura.registry.item.misc;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class TensuraDataComponents {
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ResourceLocation>> SKILL =
            new DeferredHolder<>(new DataComponentType<>("tensura:skill"));

    private TensuraDataComponents() {}
}

// Stand-in for Minecraft's vanilla items that the mod names.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item AIR = register("air");
    public static final Item WHEAT = register("wheat");
    public static final Item WHEAT_SEEDS = register("wheat_seeds");

    private Items() {}

    private static Item register(String id) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.parse(id), new Item());
    }
}

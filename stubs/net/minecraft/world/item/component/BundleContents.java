// Stand-in for Minecraft's BundleContents: the stacks held in a bundle-like item.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class BundleContents {
    public static final BundleContents EMPTY = new BundleContents(List.of());

    private final List<ItemStack> items;

    public BundleContents(List<ItemStack> items) {
        this.items = List.copyOf(items);
    }

    public Iterable<ItemStack> items() {
        return items;
    }

    public int size() {
        return items.size();
    }
}

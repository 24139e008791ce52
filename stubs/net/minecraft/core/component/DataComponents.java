// Stand-in for Minecraft's item stack component types that the mod reads.
package net.minecraft.core.component;

import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    public static final DataComponentType<Integer> DAMAGE = new DataComponentType<>("minecraft:damage");
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = new DataComponentType<>("minecraft:enchantments");
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = new DataComponentType<>("minecraft:stored_enchantments");
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = new DataComponentType<>("minecraft:bundle_contents");

    private DataComponents() {}
}

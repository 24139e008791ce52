/*
 * Reads enchantment data from an item stack, covering both the applied ENCHANTMENTS component and
 * the STORED_ENCHANTMENTS component that enchanted books carry. One method gathers every registry
 * id from both, and the other reports the higher level of a single enchantment across the two.
 */
package dev.gartetec.apothicnightmares.compat.tensura;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class EnchantIdExtractor {

    private EnchantIdExtractor() {}

    /**
     * The LinkedHashSet lists applied enchantments before stored ones and keeps an id only once
     * when it appears in both.
     */
    public static Set<ResourceLocation> allEnchantmentIds(ItemStack stack) {
        Set<ResourceLocation> ids = new LinkedHashSet<>();

        ItemEnchantments direct = stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        collect(direct, ids);

        ItemEnchantments stored = stack.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY);
        collect(stored, ids);

        return ids;
    }

    /**
     * Returns 0 when the enchantment is in neither component. For example, level 2 applied and
     * level 3 stored gives 3.
     */
    public static int explicitLevel(ItemStack stack, Holder<Enchantment> enchantment) {
        ItemEnchantments direct = stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        ItemEnchantments stored = stack.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY);
        return Math.max(direct.getLevel(enchantment), stored.getLevel(enchantment));
    }

    private static void collect(ItemEnchantments ench, Set<ResourceLocation> out) {
        for (Object2IntMap.Entry<Holder<Enchantment>> e : ench.entrySet()) {
            Holder<Enchantment> holder = e.getKey();
            // Holders with no registry key are skipped, so their ids are never collected.
            holder.unwrapKey().ifPresent(k -> out.add(k.location()));
        }
    }
}

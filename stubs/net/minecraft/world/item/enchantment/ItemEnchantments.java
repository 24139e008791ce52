// Stand-in for Minecraft's ItemEnchantments: enchantments with their levels.
package net.minecraft.world.item.enchantment;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.Holder;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>());

    private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments;

    /**
     * Unlike Minecraft, this constructor does no range check; levels come only from EMPTY or
     * Mutable.set, which keeps them within 1 to 255.
     */
    private ItemEnchantments(Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments) {
        this.enchantments = enchantments;
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        return enchantments.getInt(enchantment);
    }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return enchantments.object2IntEntrySet();
    }

    public static class Mutable {
        private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments;

        public Mutable(ItemEnchantments from) {
            this.enchantments = new Object2IntLinkedOpenHashMap<>(from.enchantments);
        }

        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) {
                enchantments.removeInt(enchantment);
            } else {
                enchantments.put(enchantment, Math.min(level, 255));
            }
        }

        public void upgrade(Holder<Enchantment> enchantment, int level) {
            set(enchantment, Math.max(level, enchantments.getInt(enchantment)));
        }

        public int getLevel(Holder<Enchantment> enchantment) {
            return enchantments.getInt(enchantment);
        }

        public Set<Holder<Enchantment>> keySet() {
            return enchantments.keySet();
        }

        public void removeIf(Predicate<Holder<Enchantment>> predicate) {
            enchantments.keySet().removeIf(predicate);
        }

        public ItemEnchantments toImmutable() {
            return new ItemEnchantments(new Object2IntLinkedOpenHashMap<>(enchantments));
        }
    }
}

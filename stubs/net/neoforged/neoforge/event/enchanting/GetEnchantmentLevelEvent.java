// Stand-in for NeoForge's GetEnchantmentLevelEvent: the levels of a stack's enchantments, which listeners may change.
package net.neoforged.neoforge.event.enchanting;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.bus.api.Event;

public class GetEnchantmentLevelEvent extends Event {
    private final ItemStack stack;
    private final ItemEnchantments.Mutable enchantments;
    private final Holder<Enchantment> targetEnchant;

    public GetEnchantmentLevelEvent(ItemStack stack, ItemEnchantments.Mutable enchantments, Holder<Enchantment> targetEnchant) {
        this.stack = stack;
        this.enchantments = enchantments;
        this.targetEnchant = targetEnchant;
    }

    public ItemStack getStack() {
        return stack;
    }

    public ItemEnchantments.Mutable getEnchantments() {
        return enchantments;
    }

    public Holder<Enchantment> getTargetEnchant() {
        return targetEnchant;
    }
}

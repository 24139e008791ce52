/*
 * When an enchantment level is queried for an item that has the Endersurge gem socketed, resets
 * each enchantment that EndersurgeCompat excludes to the level stored directly on the stack. The
 * socket check calls Apotheosis through reflection. Its method handles are resolved once, on first
 * use, and cached in static fields. If resolution fails, every later check reports no gem. A query
 * for one target enchantment touches only that enchantment; otherwise every enchantment in the
 * event's map is checked.
 */
package dev.gartetec.apothicnightmares.event;

import dev.gartetec.apothicnightmares.compat.EndersurgeCompat;
import dev.gartetec.apothicnightmares.compat.tensura.EnchantIdExtractor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.neoforged.neoforge.event.enchanting.GetEnchantmentLevelEvent;

/**
 * On items socketed with the Endersurge gem, resets compat-excluded enchantments to the level
 * explicitly stored on the stack.
 */
public final class EndersurgeGuardEvents {
    /**
     * Compared with the value returned by the reflective Gem.getId call for each socketed gem.
     */
    private static final ResourceLocation ENDERSURGE_GEM =
            ResourceLocation.fromNamespaceAndPath("apotheosis", "the_end/endersurge");

    /**
     * Cached reflective handles; they are static and volatile so that every thread sees the same
     * handles once prepareReflection has set them.
     */
    private static volatile Method socketHelperGetGems;
    private static volatile Method gemInstanceGetGem;
    private static volatile Method gemGetId;
    private static volatile boolean reflectionReady;
    private static volatile boolean reflectionFailed;

    private EndersurgeGuardEvents() {
    }

    public static void onGetEnchantmentLevel(GetEnchantmentLevelEvent event) {
        ItemStack stack = event.getStack();
        if (stack == null || stack.isEmpty()) return;
        if (!hasEndersurgeGem(stack)) return;

        // A non-null target means the query is for a single enchantment, so only that one needs
        // its level forced.
        Holder<Enchantment> target = event.getTargetEnchant();
        if (target != null) {
            forceBaseLevelIfExcluded(event, stack, target);
            return;
        }

        Set<Holder<Enchantment>> keys = event.getEnchantments().keySet();
        // The key set is copied before looping because set() writes back into the same map during
        // the loop.
        List<Holder<Enchantment>> copy = new ArrayList<>(keys);
        for (Holder<Enchantment> ench : copy) {
            forceBaseLevelIfExcluded(event, stack, ench);
        }
    }

    private static void forceBaseLevelIfExcluded(GetEnchantmentLevelEvent event, ItemStack stack, Holder<Enchantment> enchantment) {
        // Holders with no registry key cannot be matched against the exclusion list and are left
        // unchanged.
        ResourceLocation id = enchantment.unwrapKey().map(k -> k.location()).orElse(null);
        if (id == null || !EndersurgeCompat.isEndersurgeExcluded(id)) {
            return;
        }
        // The stored level replaces whatever value earlier listeners wrote for this enchantment in
        // the event.
        int baseLevel = EnchantIdExtractor.explicitLevel(stack, enchantment);
        event.getEnchantments().set(enchantment, baseLevel);
    }

    private static boolean hasEndersurgeGem(ItemStack stack) {
        if (!prepareReflection()) return false;
        try {
            // getGems is static, so it is invoked with a null receiver.
            Object gems = socketHelperGetGems.invoke(null, stack);
            if (!(gems instanceof Iterable<?> iterable)) return false;
            for (Object gemInstance : iterable) {
                if (gemInstance == null) continue;
                Object gem = gemInstanceGetGem.invoke(gemInstance);
                if (gem == null) continue;
                Object id = gemGetId.invoke(gem);
                if (ENDERSURGE_GEM.equals(id)) return true;
            }
        } catch (Throwable ignored) {
            reflectionFailed = true;
        }
        return false;
    }

    private static boolean prepareReflection() {
        // A successful setup is checked first and a recorded failure second, so class lookup runs
        // at most until one of the two flags is set.
        if (reflectionReady) return true;
        if (reflectionFailed) return false;
        try {
            Class<?> socketHelperCls = Class.forName("dev.shadowsoffire.apotheosis.socket.SocketHelper");
            Class<?> gemInstanceCls = Class.forName("dev.shadowsoffire.apotheosis.socket.gem.GemInstance");
            Class<?> gemCls = Class.forName("dev.shadowsoffire.apotheosis.socket.gem.Gem");
            socketHelperGetGems = socketHelperCls.getMethod("getGems", ItemStack.class);
            gemInstanceGetGem = gemInstanceCls.getMethod("getGem");
            gemGetId = gemCls.getMethod("getId");
            reflectionReady = true;
            return true;
        } catch (Throwable ignored) {
            reflectionFailed = true;
            return false;
        }
    }
}

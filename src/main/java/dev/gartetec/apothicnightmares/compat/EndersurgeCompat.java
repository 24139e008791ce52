/*
 * Builds the engravement exclusion config when the server starts and answers exclusion queries
 * from it. onServerStarting scans every enchantment in the server registry, keeps the ids the name
 * heuristic flags, and passes them to EngravementExclusionConfig.loadOrCreate. The result is
 * published through a volatile field. isEndersurgeExcluded reads that field once, and before the
 * first server start it falls back to the same heuristic.
 */
package dev.gartetec.apothicnightmares.compat;

import dev.gartetec.apothicnightmares.ApothicNightmaresMod;
import dev.gartetec.apothicnightmares.config.EngravementExclusionConfig;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.Enchantment;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

public final class EndersurgeCompat {
    /**
     * Null until onServerStarting has run; volatile so threads querying exclusions see the config
     * once the server-start thread writes it.
     */
    private static volatile EngravementExclusionConfig config;

    private EndersurgeCompat() {}

    public static void onServerStarting(ServerStartingEvent event) {
        Set<ResourceLocation> discovered = discoverEngravements(event);
        config = EngravementExclusionConfig.loadOrCreate(discovered);
        ApothicNightmaresMod.LOGGER.info("Loaded Endersurge engravement exclusions (detected={})", discovered.size());
    }

    public static boolean isEndersurgeExcluded(ResourceLocation enchantmentId) {
        // Read once into a local so the null check and the lookup use the same instance, even if a
        // later server start replaces it.
        EngravementExclusionConfig loaded = config;
        if (loaded == null) {
            // Config not loaded yet: fall back to the name heuristic.
            return EngravementExclusionConfig.looksLikeEngravement(enchantmentId);
        }

        return loaded.isExcluded(enchantmentId);
    }

    private static Set<ResourceLocation> discoverEngravements(ServerStartingEvent event) {
        // LinkedHashSet keeps registry iteration order and drops duplicate ids.
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        // lookupOrThrow throws if the enchantment registry is absent; config then stays
        // unassigned.
        HolderLookup.RegistryLookup<Enchantment> enchantLookup = event.getServer().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);

        enchantLookup.listElements().forEach(holder -> {
            ResourceLocation id = holder.key().location();
            if (EngravementExclusionConfig.looksLikeEngravement(id)) {
                ids.add(id);
            }
        });

        return ids;
    }
}

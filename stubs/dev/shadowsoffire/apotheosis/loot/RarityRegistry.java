// Stand-in for Apotheosis' rarity registry: ids of the rarities.
package dev.shadowsoffire.apotheosis.loot;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class RarityRegistry {
    public static final RarityRegistry INSTANCE = new RarityRegistry();

    private final Map<Object, ResourceLocation> keys = new IdentityHashMap<>();

    public void register(ResourceLocation id, LootRarity rarity) {
        keys.put(rarity, id);
    }

    public ResourceLocation getKey(Object rarity) {
        return keys.get(rarity);
    }
}

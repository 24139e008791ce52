// Stand-in for Apotheosis' world tiers: each player's chosen tier.
package dev.shadowsoffire.apotheosis.tiers;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.player.Player;

public enum WorldTier {
    HAVEN,
    FRONTIER,
    ASCENT,
    SUMMIT,
    MAGICULE_RICH,
    PRIMORDIAL_REAWAKENING;

    private static final Map<Player, WorldTier> TIERS = new WeakHashMap<>();

    public static WorldTier getTier(Player player) {
        return TIERS.getOrDefault(player, HAVEN);
    }

    public static void setTier(Player player, WorldTier tier) {
        TIERS.put(player, tier);
    }
}

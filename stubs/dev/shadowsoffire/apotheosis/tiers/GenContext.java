// Stand-in for Apotheosis' GenContext: the player, tier and random source that generation uses.
package dev.shadowsoffire.apotheosis.tiers;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

public record GenContext(RandomSource rand, WorldTier tier, Player player) {
    public static GenContext forPlayer(Player player) {
        return new GenContext(player.getRandom(), WorldTier.getTier(player), player);
    }
}

// Stand-in for Apotheosis' LootRarity.
package dev.shadowsoffire.apotheosis.loot;

public class LootRarity {
}

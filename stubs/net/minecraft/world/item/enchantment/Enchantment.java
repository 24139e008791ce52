// Stand-in for Minecraft's data-driven Enchantment, loaded from data/<namespace>/enchantment/*.json.
package net.minecraft.world.item.enchantment;

public class Enchantment {
}

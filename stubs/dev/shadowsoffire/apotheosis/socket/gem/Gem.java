// Stand-in for Apotheosis' Gem.
package dev.shadowsoffire.apotheosis.socket.gem;

import net.minecraft.resources.ResourceLocation;

public record Gem(ResourceLocation getId) {
}

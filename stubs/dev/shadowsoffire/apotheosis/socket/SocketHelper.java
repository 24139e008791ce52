// Stand-in for Apotheosis' SocketHelper: the gems socketed into a stack, kept as a stack component.
package dev.shadowsoffire.apotheosis.socket;

import dev.shadowsoffire.apotheosis.socket.gem.GemInstance;

import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

public final class SocketHelper {
    private static final DataComponentType<List<GemInstance>> SOCKETED_GEMS = new DataComponentType<>("apotheosis:socketed_gems");

    private SocketHelper() {}

    public static List<GemInstance> getGems(ItemStack stack) {
        return stack.getOrDefault(SOCKETED_GEMS, List.of());
    }

    public static void setGems(ItemStack stack, List<GemInstance> gems) {
        stack.set(SOCKETED_GEMS, List.copyOf(gems));
    }
}

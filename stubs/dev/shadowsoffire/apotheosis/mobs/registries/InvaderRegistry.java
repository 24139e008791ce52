// Stand-in for Apotheosis' invader registry.
package dev.shadowsoffire.apotheosis.mobs.registries;

import dev.shadowsoffire.apotheosis.mobs.types.Invader;
import dev.shadowsoffire.apotheosis.tiers.GenContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class InvaderRegistry {
    public static final InvaderRegistry INSTANCE = new InvaderRegistry();

    private final Map<ResourceLocation, Invader> invaders = new LinkedHashMap<>();

    public void register(ResourceLocation id, Invader invader) {
        invaders.put(id, invader);
    }

    public Set<ResourceLocation> getKeys() {
        return invaders.keySet();
    }

    public Invader getValue(ResourceLocation id) {
        return invaders.get(id);
    }

    public Invader getRandomItem(GenContext ctx) {
        List<Invader> all = new ArrayList<>(invaders.values());
        // Picks uniformly among all invaders, where Apotheosis weighs each one by tier and luck.
        return all.isEmpty() ? null : all.get(ctx.rand().nextInt(all.size()));
    }
}

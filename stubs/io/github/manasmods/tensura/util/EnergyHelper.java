// Stand-in for Tensura's EnergyHelper: an entity's max EP, else the one set for its entity type.
package io.github.manasmods.tensura.util;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public final class EnergyHelper {
    private static final Map<LivingEntity, Double> BY_ENTITY = new WeakHashMap<>();
    private static final Map<EntityType<?>, Double> BY_TYPE = new HashMap<>();

    private EnergyHelper() {}

    public static double getMaxEP(LivingEntity entity) {
        Double own = BY_ENTITY.get(entity);
        return own != null ? own : BY_TYPE.getOrDefault(entity.getType(), 0.0D);
    }

    public static void setMaxEP(LivingEntity entity, double ep) {
        BY_ENTITY.put(entity, ep);
    }

    public static void setMaxEP(EntityType<?> type, double ep) {
        BY_TYPE.put(type, ep);
    }
}

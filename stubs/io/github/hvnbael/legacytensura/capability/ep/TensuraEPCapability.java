// Stand-in for Legacy Tensura's EP capability: each living entity's EP.
package io.github.hvnbael.legacytensura.capability.ep;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

public final class TensuraEPCapability {
    private static final Map<LivingEntity, Double> EP = new WeakHashMap<>();

    private TensuraEPCapability() {}

    public static double getEP(LivingEntity entity) {
        return EP.getOrDefault(entity, 0.0D);
    }

    public static void setEP(LivingEntity entity, double ep) {
        EP.put(entity, ep);
    }
}

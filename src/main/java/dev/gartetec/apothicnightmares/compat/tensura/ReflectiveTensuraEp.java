/*
 * Reads a living entity's EP through two reflectively located static methods, one from each
 * Tensura variant's class. A failed lookup, an exception or a non-numeric result yields 0.
 */
package dev.gartetec.apothicnightmares.compat.tensura;

import java.lang.reflect.Method;

import net.minecraft.world.entity.LivingEntity;

public final class ReflectiveTensuraEp {

    private ReflectiveTensuraEp() {}

    /**
     * The class and method are resolved on every call, with no caching.
     */
    public static double getEp(LivingEntity entity) {
        try {
            Class<?> cap = Class.forName("io.github.hvnbael.legacytensura.capability.ep.TensuraEPCapability");
            Method method = cap.getMethod("getEP", LivingEntity.class);
            Object value = method.invoke(null, entity);
            if (!(value instanceof Number n)) {
                return 0.0D;
            }
            return n.doubleValue();
        } catch (Exception e) {
            return 0.0D;
        }
    }

    public static double getMaxEp(LivingEntity entity) {
        try {
            Class<?> helper = Class.forName("io.github.manasmods.tensura.util.EnergyHelper");
            Method method = helper.getMethod("getMaxEP", LivingEntity.class);
            Object value = method.invoke(null, entity);
            if (!(value instanceof Number n)) {
                return 0.0D;
            }
            return n.doubleValue();
        } catch (Exception e) {
            return 0.0D;
        }
    }

    /**
     * Takes the larger of the two readings. For example, EP 120 and max EP 300 give 300, and when
     * only one class is present the other reading contributes 0.
     */
    public static double effectiveEp(LivingEntity entity) {
        return Math.max(getEp(entity), getMaxEp(entity));
    }
}

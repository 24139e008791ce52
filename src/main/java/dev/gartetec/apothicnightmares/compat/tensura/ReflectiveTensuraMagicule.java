/*
 * Reads and spends an entity's magicule value through a Tensura storage object found by
 * reflection. Both public methods first resolve that object with getExistence, then call its
 * getMagicule, plus setMagicule when spending. Reflective lookups are repeated on every call.
 */
package dev.gartetec.apothicnightmares.compat.tensura;

import java.lang.reflect.Method;

import net.minecraft.world.entity.LivingEntity;

public final class ReflectiveTensuraMagicule {

    private ReflectiveTensuraMagicule() {}

    /**
     * Returns 0 when there is no storage object, the value is not a Number, or reflection fails.
     */
    public static double getMagicule(LivingEntity entity) {
        try {
            Object existence = getExistence(entity);
            if (existence == null) {
                return 0.0D;
            }
            Method getMagicule = existence.getClass().getMethod("getMagicule");
            Object out = getMagicule.invoke(existence);
            if (!(out instanceof Number n)) {
                return 0.0D;
            }
            return n.doubleValue();
        } catch (Exception e) {
            return 0.0D;
        }
    }

    /**
     * An amount of zero or less succeeds without touching storage. Otherwise the amount is spent
     * only when fully covered: with 50 available, spending 20 leaves 30, while spending 60 returns
     * false and changes nothing.
     */
    public static boolean consumeMagicule(LivingEntity entity, double amount) {
        if (amount <= 0.0D) {
            return true;
        }
        try {
            Object existence = getExistence(entity);
            if (existence == null) {
                return false;
            }
            Method getMagicule = existence.getClass().getMethod("getMagicule");
            Method setMagicule = existence.getClass().getMethod("setMagicule", double.class);

            Object out = getMagicule.invoke(existence);
            if (!(out instanceof Number n)) {
                return false;
            }

            double current = n.doubleValue();
            if (current < amount) {
                return false;
            }

            setMagicule.invoke(existence, Math.max(0.0D, current - amount));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns null on any reflective failure, and both callers treat null as having no magicule.
     */
    private static Object getExistence(LivingEntity entity) {
        try {
            Class<?> storages = Class.forName("io.github.manasmods.tensura.storage.TensuraStorages");
            Method method = storages.getMethod("getExistenceFrom", LivingEntity.class);
            return method.invoke(null, entity);
        } catch (Exception ignored) {
            return null;
        }
    }
}

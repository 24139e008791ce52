/*
 * Wraps a map keyed by rarity so that god_grade and genesis_grade, when the map has no entry for
 * them, get a value derived from the mythic entry. Rarity ids come from Apotheosis's
 * RarityRegistry.INSTANCE.getKey through reflection. Placebo's StepFunction turns the mythic value
 * into a constant. These handles are resolved once and kept in volatile fields. If reflection
 * fails, rarityId returns null for every key, no mythic entry is found, and the original map is
 * returned.
 */
package dev.gartetec.apothicnightmares.compat.apotheosis;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class RarityValueFallbackBridge {
    private static final ResourceLocation MYTHIC_ID = ResourceLocation.fromNamespaceAndPath("apotheosis", "mythic");
    private static final ResourceLocation GOD_ID = ResourceLocation.fromNamespaceAndPath("apothicnightmares", "god_grade");
    private static final ResourceLocation GENESIS_ID = ResourceLocation.fromNamespaceAndPath("apothicnightmares", "genesis_grade");

    /**
     * prepareReflection sets reflectionReady only after all handles are assigned. Because it is
     * volatile, a thread that reads true also sees the handles.
     */
    private static volatile boolean reflectionReady;
    private static volatile boolean reflectionFailed;
    private static volatile Object rarityRegistryInstance;
    private static volatile Method rarityGetKeyMethod;
    private static volatile Class<?> stepFunctionClass;
    private static volatile Method stepFunctionGetMethod;
    private static volatile Method stepFunctionConstantMethod;

    private RarityValueFallbackBridge() {}

    public static Map<?, ?> withMythicUpperFallback(Map<?, ?> map) {
        // Null and empty maps are returned as they are.
        if (map == null || map.isEmpty()) {
            return map;
        }

        Object mythicValue = findValueById(map, MYTHIC_ID);
        if (mythicValue == null) {
            return map;
        }

        Object fallback = deriveUpperValue(mythicValue);
        // The wrapper reads through to the original map, so later changes to that map show through
        // it.
        return new MythicFallbackMap(map, fallback);
    }

    // Turns a mythic step function into a constant at its top value; otherwise reuses the mythic value.
    private static Object deriveUpperValue(Object mythicValue) {
        if (!prepareReflection()) {
            return mythicValue;
        }

        try {
            if (stepFunctionClass == null || !stepFunctionClass.isInstance(mythicValue)) {
                return mythicValue;
            }

            // If get(1.0F) returns 5.0, the fallback becomes StepFunction.constant(5.0).
            float max = ((Number) stepFunctionGetMethod.invoke(mythicValue, 1.0F)).floatValue();
            return stepFunctionConstantMethod.invoke(null, max);
        } catch (Exception e) {
            return mythicValue;
        }
    }

    private static Object findValueById(Map<?, ?> map, ResourceLocation id) {
        // Linear scan that resolves each key through the registry. The first key that maps to the
        // id wins.
        for (Map.Entry<?, ?> e : map.entrySet()) {
            if (id.equals(rarityId(e.getKey()))) {
                return e.getValue();
            }
        }
        return null;
    }

    private static ResourceLocation rarityId(Object rarity) {
        if (!prepareReflection() || rarity == null) {
            return null;
        }

        try {
            Object key = rarityGetKeyMethod.invoke(rarityRegistryInstance, rarity);
            if (key instanceof ResourceLocation rl) {
                return rl;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean prepareReflection() {
        if (reflectionReady) {
            return true;
        }
        // After one exception reflection is never retried, so classes that become available later
        // are not picked up.
        if (reflectionFailed) {
            return false;
        }

        try {
            // ClassNotFoundException here, when Apotheosis is absent, lands in the catch and marks
            // reflection as failed.
            Class<?> registryClass = Class.forName("dev.shadowsoffire.apotheosis.loot.RarityRegistry");
            Field instanceField = registryClass.getField("INSTANCE");
            rarityRegistryInstance = instanceField.get(null);
            rarityGetKeyMethod = registryClass.getMethod("getKey", Object.class);

            stepFunctionClass = Class.forName("dev.shadowsoffire.placebo.util.StepFunction");
            stepFunctionGetMethod = stepFunctionClass.getMethod("get", float.class);
            stepFunctionConstantMethod = stepFunctionClass.getMethod("constant", float.class);

            reflectionReady = true;
            return true;
        } catch (Exception ignored) {
            reflectionFailed = true;
            return false;
        }
    }

    // Map view that answers the god and genesis rarities with the fallback when the delegate has no entry for them.
    private static final class MythicFallbackMap extends AbstractMap<Object, Object> {
        private final Map<?, ?> delegate;
        private final Object fallback;

        private MythicFallbackMap(Map<?, ?> delegate, Object fallback) {
            this.delegate = Objects.requireNonNull(delegate);
            this.fallback = fallback;
        }

        @Override
        public Object get(Object key) {
            Object val = delegate.get(key);
            // A key that the delegate maps explicitly to null returns null, not the fallback.
            if (val != null || delegate.containsKey(key)) {
                return val;
            }

            // The registry lookup runs only for keys the delegate lacks.
            ResourceLocation id = rarityId(key);
            if (GOD_ID.equals(id) || GENESIS_ID.equals(id)) {
                return fallback;
            }

            return null;
        }

        @Override
        public boolean containsKey(Object key) {
            if (delegate.containsKey(key)) {
                return true;
            }

            ResourceLocation id = rarityId(key);
            return GOD_ID.equals(id) || GENESIS_ID.equals(id);
        }

        @Override
        public Set<Entry<Object, Object>> entrySet() {
            // Only delegate entries are exposed, so size, isEmpty, iteration and equals leave out
            // the god and genesis fallbacks. Only get and containsKey report them.
            return (Set<Entry<Object, Object>>) (Set<?>) delegate.entrySet();
        }
    }
}

/*
 * Classifies enchantment ids by namespace and path. One check recognizes ids from four namespaces,
 * and the other flags five specific tensura curse paths.
 */
package dev.gartetec.apothicnightmares.compat.tensura;

import net.minecraft.resources.ResourceLocation;

public final class TensuraEngravementRules {

    private TensuraEngravementRules() {}

    /**
     * Only the namespace is checked, so any path under those four namespaces counts.
     */
    public static boolean isKnownEngravement(ResourceLocation id) {
        String ns = id.getNamespace();
        return "tensura".equals(ns)
                || "trnightmare".equals(ns)
                || "vampirism".equals(ns)
                || "apothicnightmares".equals(ns);
    }

    /**
     * Curses from other namespaces are never protected, even when their paths match these names.
     */
    public static boolean isProtectedCurse(ResourceLocation id) {
        if (!"tensura".equals(id.getNamespace())) {
            return false;
        }
        String path = id.getPath();
        return "enervation".equals(path)
                || "lethargy".equals(path)
                || "sealing".equals(path)
                || "stagnation".equals(path)
                || "ruination".equals(path);
    }
}

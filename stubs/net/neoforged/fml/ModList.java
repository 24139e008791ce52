// Stand-in for FML's ModList: the ids of the loaded mods.
package net.neoforged.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    public static ModList get() {
        return INSTANCE;
    }

    /**
     * FML fills this list itself and has no setLoaded.
     */
    public void setLoaded(String modId) {
        loaded.add(modId);
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }
}

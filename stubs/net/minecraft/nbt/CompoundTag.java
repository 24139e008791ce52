// Stand-in for Minecraft's CompoundTag: keeps named values.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

public class CompoundTag {
    private final Map<String, Object> values = new HashMap<>();

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public boolean getBoolean(String key) {
        return values.get(key) instanceof Boolean b && b;
    }

    public long getLong(String key) {
        // A stored boolean gives 0 here; Minecraft keeps it as a byte, giving 0 or 1.
        return values.get(key) instanceof Long l ? l : 0L;
    }

    public String getString(String key) {
        return values.get(key) instanceof String s ? s : "";
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public void remove(String key) {
        values.remove(key);
    }
}

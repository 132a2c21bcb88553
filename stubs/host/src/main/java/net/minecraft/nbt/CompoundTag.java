// Stand-in for Minecraft's CompoundTag: named strings, ints and nested tags.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stores only string, int and nested compound values, unlike the game's tag, which holds every NBT
 * type.
 */
public class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void put(String key, CompoundTag tag) {
        values.put(key, tag);
    }

    public String getStringOr(String key, String defaultValue) {
        return values.get(key) instanceof String s ? s : defaultValue;
    }

    public int getIntOr(String key, int defaultValue) {
        return values.get(key) instanceof Integer i ? i : defaultValue;
    }

    /** The nested tag, or a new empty one. */
    public CompoundTag getCompoundOrEmpty(String key) {
        return values.get(key) instanceof CompoundTag t ? t : new CompoundTag();
    }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            copy.values.put(e.getKey(), e.getValue() instanceof CompoundTag t ? t.copy() : e.getValue());
        }
        return copy;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag t && t.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(e.getKey()).append(':');
            // Escapes only double quotes, not backslashes, and never quotes keys, so the text can
            // differ from the game's SNBT.
            sb.append(e.getValue() instanceof String s ? "\"" + s.replace("\"", "\\\"") + "\"" : e.getValue());
        }
        return sb.append('}').toString();
    }
}

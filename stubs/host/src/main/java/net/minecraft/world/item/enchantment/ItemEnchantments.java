// Stand-in for Minecraft's ItemEnchantments: enchantment id to level.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;

public class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    /**
     * Keyed by plain id strings, whereas Minecraft keys enchantments by registry holders.
     */
    private final Map<String, Integer> levels;

    public ItemEnchantments(Map<String, Integer> levels) {
        this.levels = new LinkedHashMap<>(levels);
    }

    public boolean isEmpty() {
        return levels.isEmpty();
    }

    public int size() {
        return levels.size();
    }

    public int getLevel(String id) {
        return levels.getOrDefault(id, 0);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemEnchantments e && e.levels.equals(levels);
    }

    @Override
    public int hashCode() {
        return levels.hashCode();
    }

    @Override
    public String toString() {
        return levels.toString();
    }
}

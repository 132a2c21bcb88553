// Stand-in for Minecraft's Item: a kind of item, known by its id (e.g. "diamond_sword").
package net.minecraft.world.item;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public class Item {
    private final String id;

    public Item(String id) {
        this.id = id;
    }

    /** Host-side: the id without namespace. */
    public String getId() {
        return id;
    }

    public String getDescriptionId() {
        return "item.minecraft." + id;
    }

    /** A name made from the id: "diamond_sword" gives "Diamond Sword". */
    public Component getName() {
        StringBuilder sb = new StringBuilder();
        for (String word : id.split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return Component.literal(sb.toString());
    }

    @Override
    public String toString() {
        return "minecraft:" + id;
    }
}

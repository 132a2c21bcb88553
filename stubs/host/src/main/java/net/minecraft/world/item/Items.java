// Stand-in for Minecraft's Items: a few common items; byId makes any other id on demand.
package net.minecraft.world.item;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Items {
    private static final Map<String, Item> BY_ID = new ConcurrentHashMap<>();

    public static final Item AIR = register(new Item("air"));
    /**
     * Plain Item here, whereas Minecraft makes block items such as stone and chest BlockItem and
     * player_head a PlayerHeadItem.
     */
    public static final Item STONE = register(new Item("stone"));
    public static final Item GLOWSTONE = register(new Item("glowstone"));
    public static final Item CLOCK = register(new Item("clock"));
    public static final Item FISHING_ROD = register(new FishingRodItem("fishing_rod"));
    public static final Item DIAMOND = register(new Item("diamond"));
    public static final Item DIAMOND_SWORD = register(new Item("diamond_sword"));
    public static final Item PAPER = register(new Item("paper"));
    public static final Item BOOK = register(new Item("book"));
    public static final Item ENCHANTED_BOOK = register(new Item("enchanted_book"));
    public static final Item CHEST = register(new Item("chest"));
    public static final Item BARRIER = register(new Item("barrier"));
    public static final Item ARROW = register(new Item("arrow"));
    public static final Item GOLD_NUGGET = register(new Item("gold_nugget"));
    public static final Item EMERALD = register(new Item("emerald"));
    public static final Item PLAYER_HEAD = register(new Item("player_head"));
    public static final Item BLACK_STAINED_GLASS_PANE = register(new Item("black_stained_glass_pane"));
    public static final Item GRAY_STAINED_GLASS_PANE = register(new Item("gray_stained_glass_pane"));
    public static final Item WHEAT = register(new Item("wheat"));
    public static final Item CARROT = register(new Item("carrot"));
    public static final Item POTATO = register(new Item("potato"));
    public static final Item SUGAR_CANE = register(new Item("sugar_cane"));

    private static Item register(Item item) {
        BY_ID.put(item.getId(), item);
        return item;
    }

    /** Host-side: the item with this id ("diamond" or "minecraft:diamond"), made on first use if unknown. */
    public static Item byId(String id) {
        String path = id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id;
        // Unknown ids make a new Item here; Minecraft's item registry gives air for them.
        return BY_ID.computeIfAbsent(path, Item::new);
    }
}

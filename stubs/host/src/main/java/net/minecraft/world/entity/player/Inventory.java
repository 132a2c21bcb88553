// Stand-in for Minecraft's Inventory: 36 slots (0-8 hotbar) and the selected hotbar slot.
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class Inventory extends SimpleContainer {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;

    public final Player player;
    private volatile int selected;

    public Inventory(Player player) {
        // Only 36 slots, with none of the armor or offhand slots the game's inventory adds.
        super(INVENTORY_SIZE);
        this.player = player;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        if (slot < 0 || slot >= SELECTION_SIZE) {
            throw new IllegalArgumentException("Invalid selected slot " + slot);
        }
        selected = slot;
    }

    public ItemStack getSelectedItem() {
        return getItem(selected);
    }
}

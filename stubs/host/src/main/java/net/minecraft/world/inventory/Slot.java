// Stand-in for Minecraft's Slot: one place of a menu, backed by a container. set() tells the menu's listeners.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    private final int slot;
    /** This slot's number in its menu. */
    public int index;
    public final int x;
    public final int y;
    AbstractContainerMenu menu;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    /** Stores the stack and calls slotChanged on every listener of the menu. */
    public void set(ItemStack stack) {
        ItemStack s = stack == null ? ItemStack.EMPTY : stack;
        container.setItem(slot, s);
        if (menu != null) {
            menu.notifySlotChanged(index, s);
        }
    }

    public int getContainerSlot() {
        return slot;
    }
}

// Stand-in for Minecraft's AbstractContainerMenu: slots, carried stack, state id and listeners.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private final List<ContainerListener> listeners = new CopyOnWriteArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slot.menu = this;
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack == null ? ItemStack.EMPTY : stack;
    }

    public int getStateId() {
        return stateId;
    }

    public int incrementStateId() {
        stateId = (stateId + 1) & 32767;
        return stateId;
    }

    public void addSlotListener(ContainerListener listener) {
        if (!listeners.contains(listener)) {
            // Minecraft also calls broadcastChanges here, so a new listener hears the current
            // slots; this stub sends nothing on adding.
            listeners.add(listener);
        }
    }

    public void removeSlotListener(ContainerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Run at once from Slot.set; Minecraft tells listeners only from broadcastChanges, on slot
     * differences.
     */
    void notifySlotChanged(int index, ItemStack stack) {
        for (ContainerListener l : listeners) {
            l.slotChanged(this, index, stack);
        }
    }
}

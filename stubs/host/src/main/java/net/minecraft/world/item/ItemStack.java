// Stand-in for Minecraft's ItemStack: an item, a count and a map of data components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    /**
     * Starts with no components, unlike Minecraft, where a stack also reads its item's default
     * components (stack size, lore, enchantments and so on), so get gives null here for anything
     * not set on the stack.
     */
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    /** The custom name if set, else the item's name. */
    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        // Falls back to a name built from the item's id, not Minecraft's translated item name.
        return name != null ? name : getItem().getName();
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    /** Host-side: sets a data component (null removes it); returns the previous value. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) {
            return null;
        }
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    public synchronized ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    /** The glint override if set, else whether it is enchanted. */
    public boolean hasFoil() {
        Boolean glint = get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        return glint != null ? glint : isEnchanted();
    }

    public boolean isEnchanted() {
        ItemEnchantments enchantments = get(DataComponents.ENCHANTMENTS);
        return enchantments != null && !enchantments.isEmpty();
    }

    /** Same item, count and components. */
    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) {
            return true;
        }
        if (a.getCount() != b.getCount()) {
            return false;
        }
        return isSameItemSameComponents(a, b);
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.getItem() != b.getItem()) {
            return false;
        }
        if (a.isEmpty() && b.isEmpty()) {
            return true;
        }
        Map<DataComponentType<?>, Object> ca;
        Map<DataComponentType<?>, Object> cb;
        synchronized (a) {
            ca = new HashMap<>(a.components);
        }
        synchronized (b) {
            cb = new HashMap<>(b.components);
        }
        return Objects.equals(ca, cb);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}

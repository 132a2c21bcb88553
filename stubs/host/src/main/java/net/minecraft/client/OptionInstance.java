// Stand-in for Minecraft's net.minecraft.client.OptionInstance: one option value with get/set.
package net.minecraft.client;

public class OptionInstance<T> {
    private final String caption;
    private volatile T value;

    public OptionInstance(String caption, T initialValue) {
        this.caption = caption;
        this.value = initialValue;
    }

    public T get() {
        return value;
    }

    /**
     * Stores any non-null value unchecked, while the game's version validates it and runs an
     * update callback.
     */
    public void set(T value) {
        if (value == null) {
            throw new NullPointerException(caption);
        }
        this.value = value;
    }

    @Override
    public String toString() {
        return caption + "=" + value;
    }
}

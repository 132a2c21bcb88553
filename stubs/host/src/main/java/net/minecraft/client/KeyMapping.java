// Stand-in for Minecraft's net.minecraft.client.KeyMapping: a named binding that counts clicks and
// keeps its down state. All mappings are kept by name; an index from key to mappings serves
// click/set and is rebuilt by resetMapping(), as in the game (setKey alone does not rebuild it).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new LinkedHashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        this.category = category;
        register(this);
    }

    /** Host-side: put a mapping into the table of all mappings (a mapping of the same name is replaced). */
    public static void register(KeyMapping mapping) {
        synchronized (ALL) {
            ALL.put(mapping.name, mapping);
            resetMapping();
        }
    }

    /** Queues one click on every mapping bound to this key. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : bound(key)) {
            synchronized (m) {
                m.clickCount++;
            }
        }
    }

    /** Sets the down state of every mapping bound to this key. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping m : bound(key)) {
            m.setDown(down);
        }
    }

    public static void releaseAll() {
        for (KeyMapping m : all()) {
            m.release();
        }
    }

    /** Rebuilds the key-to-mappings index from every mapping's current key. */
    public static void resetMapping() {
        synchronized (ALL) {
            MAP.clear();
            for (KeyMapping m : ALL.values()) {
                MAP.computeIfAbsent(m.key, k -> new ArrayList<>()).add(m);
            }
        }
    }

    /** Host-side: every mapping, in creation order. */
    public static List<KeyMapping> all() {
        synchronized (ALL) {
            return new ArrayList<>(ALL.values());
        }
    }

    private static List<KeyMapping> bound(InputConstants.Key key) {
        synchronized (ALL) {
            List<KeyMapping> list = MAP.get(key);
            return list == null ? List.of() : new ArrayList<>(list);
        }
    }

    public synchronized boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public synchronized boolean isDown() {
        return isDown;
    }

    public synchronized void setDown(boolean down) {
        this.isDown = down;
    }

    private synchronized void release() {
        clickCount = 0;
        isDown = false;
    }

    public boolean matches(KeyEvent event) {
        InputConstants.Key k = key;
        return k.getType() == InputConstants.Type.KEYSYM && k.getValue() == event.key() && event.key() != -1;
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public String getName() {
        return name;
    }

    public Category getCategory() {
        return category;
    }

    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    /** Binds this mapping to another key; call resetMapping() afterwards so clicks follow it. */
    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    /** Host-side: the key this mapping is bound to now. */
    public InputConstants.Key getKey() {
        return key;
    }

    public boolean isDefault() {
        return key.equals(defaultKey);
    }

    /** The bound key's display name, e.g. "K". */
    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    /** The bound key's saved name, e.g. "key.keyboard.k". */
    public String saveString() {
        return key.getName();
    }

    @Override
    public String toString() {
        return name + "=" + key.getName();
    }

    /** A heading in the controls screen. */
    public record Category(Identifier id) {
        private static final List<Category> SORT_ORDER = new ArrayList<>();

        public static final Category MOVEMENT = register(Identifier.withDefaultNamespace("movement"));
        public static final Category GAMEPLAY = register(Identifier.withDefaultNamespace("gameplay"));
        public static final Category INVENTORY = register(Identifier.withDefaultNamespace("inventory"));

        public static Category register(Identifier id) {
            Category category = new Category(id);
            synchronized (SORT_ORDER) {
                if (!SORT_ORDER.contains(category)) {
                    SORT_ORDER.add(category);
                }
            }
            return category;
        }

        public Component label() {
            return Component.translatable("key.category." + id.getNamespace() + "." + id.getPath());
        }
    }
}

// Stand-in for Minecraft's com.mojang.blaze3d.platform.InputConstants: GLFW key codes, key
// objects with names, and the keys the host currently holds down.
package com.mojang.blaze3d.platform;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class InputConstants {
    public static final int KEY_SPACE = 32;
    public static final int KEY_0 = 48;
    public static final int KEY_1 = 49;
    public static final int KEY_SEMICOLON = 59;
    public static final int KEY_A = 65;
    public static final int KEY_B = 66;
    public static final int KEY_D = 68;
    public static final int KEY_E = 69;
    public static final int KEY_J = 74;
    public static final int KEY_K = 75;
    public static final int KEY_M = 77;
    public static final int KEY_O = 79;
    public static final int KEY_P = 80;
    public static final int KEY_S = 83;
    public static final int KEY_W = 87;
    public static final int KEY_LBRACKET = 91;
    public static final int KEY_RBRACKET = 93;
    public static final int KEY_GRAVE = 96;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final int KEY_TAB = 258;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_RSHIFT = 344;
    public static final int MOUSE_BUTTON_LEFT = 0;
    public static final int MOUSE_BUTTON_RIGHT = 1;

    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();

    public static Key getKey(KeyEvent event) {
        return Type.KEYSYM.getOrCreate(event.key());
    }

    /** Parses a key name such as {@code key.keyboard.k} or {@code key.mouse.left}; unknown names give UNKNOWN. */
    public static Key getKey(String name) {
        // Unknown or null names fall back to UNKNOWN here, while Minecraft's getKey throws
        // IllegalArgumentException for a name it cannot parse.
        if (name == null) {
            return UNKNOWN;
        }
        for (Type type : Type.values()) {
            Key key = type.byName.get(name);
            if (key != null) {
                return key;
            }
        }
        for (Type type : Type.values()) {
            Integer code = type.parseName(name);
            if (code != null) {
                return type.getOrCreate(code);
            }
        }
        return UNKNOWN;
    }

    /** Whether the host currently holds this key down (e.g. shift during "key shift+..."). */
    public static boolean isKeyDown(Window window, int key) {
        // Reads the set filled by setKeyDown and ignores the window argument, while Minecraft asks
        // GLFW for the key state of that window.
        return HELD.contains(key);
    }

    /** Host-side: press or release a key for isKeyDown. */
    public static void setKeyDown(int key, boolean down) {
        if (down) {
            HELD.add(key);
        } else {
            HELD.remove(key);
        }
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> byCode = new ConcurrentHashMap<>();
        private final Map<String, Key> byName = new ConcurrentHashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key getOrCreate(int value) {
            return byCode.computeIfAbsent(value, v -> {
                Key key = new Key(this, v, prefix + "." + KeyNames.suffix(this, v));
                byName.put(key.getName(), key);
                return key;
            });
        }

        private Integer parseName(String name) {
            if (!name.startsWith(prefix + ".")) {
                return null;
            }
            String suffix = name.substring(prefix.length() + 1);
            Integer code = KeyNames.code(this, suffix);
            if (code != null) {
                return code;
            }
            if (suffix.startsWith("code.")) {
                try {
                    return Integer.parseInt(suffix.substring(5));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return null;
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;
        private final String name;

        private Key(Type type, int value, String name) {
            this.type = type;
            this.value = value;
            this.name = name;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /** The saved name, e.g. {@code key.keyboard.k} or {@code key.mouse.left}. */
        public String getName() {
            return name;
        }

        /** What the controls screen shows, e.g. "K", "Left Button", "Escape". */
        public Component getDisplayName() {
            // Always a fixed English literal from KeyNames; Minecraft builds this text from a
            // translation key or the GLFW key name, so it follows the game language and keyboard
            // layout.
            return Component.literal(KeyNames.display(type, value));
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.type == type && k.value == value;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, value);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** Names and labels of the GLFW keys and mouse buttons. */
    private static final class KeyNames {
        private static final Map<Integer, String[]> KEYS = new ConcurrentHashMap<>();

        static {
            put(-1, "unknown", "Not Bound");
            put(32, "space", "Space");
            put(39, "apostrophe", "'");
            put(44, "comma", ",");
            put(45, "minus", "-");
            put(46, "period", ".");
            put(47, "slash", "/");
            put(59, "semicolon", ";");
            put(61, "equal", "=");
            put(91, "left.bracket", "[");
            put(92, "backslash", "\\");
            put(93, "right.bracket", "]");
            put(96, "grave.accent", "`");
            put(256, "escape", "Escape");
            put(257, "enter", "Enter");
            put(258, "tab", "Tab");
            put(259, "backspace", "Backspace");
            put(260, "insert", "Insert");
            put(261, "delete", "Delete");
            put(262, "right", "Right Arrow");
            put(263, "left", "Left Arrow");
            put(264, "down", "Down Arrow");
            put(265, "up", "Up Arrow");
            put(266, "page.up", "Page Up");
            put(267, "page.down", "Page Down");
            put(268, "home", "Home");
            put(269, "end", "End");
            put(280, "caps.lock", "Caps Lock");
            put(335, "keypad.enter", "Keypad Enter");
            put(340, "left.shift", "Left Shift");
            put(341, "left.control", "Left Control");
            put(342, "left.alt", "Left Alt");
            put(343, "left.win", "Left Win");
            put(344, "right.shift", "Right Shift");
            put(345, "right.control", "Right Control");
            put(346, "right.alt", "Right Alt");
            put(347, "right.win", "Right Win");
            for (int c = 'A'; c <= 'Z'; c++) {
                put(c, String.valueOf((char) Character.toLowerCase(c)), String.valueOf((char) c));
            }
            for (int c = '0'; c <= '9'; c++) {
                put(c, String.valueOf((char) c), String.valueOf((char) c));
            }
            for (int i = 1; i <= 25; i++) {
                put(289 + i, "f" + i, "F" + i);
            }
            for (int i = 0; i <= 9; i++) {
                put(320 + i, "keypad." + i, "Keypad " + i);
            }
        }

        private static void put(int code, String suffix, String display) {
            KEYS.put(code, new String[] {suffix, display});
        }

        static String suffix(Type type, int value) {
            if (type == Type.MOUSE) {
                return switch (value) {
                    case 0 -> "left";
                    case 1 -> "right";
                    case 2 -> "middle";
                    default -> String.valueOf(value + 1);
                };
            }
            String[] entry = KEYS.get(value);
            return entry != null ? entry[0] : "code." + value;
        }

        static Integer code(Type type, String suffix) {
            if (type == Type.MOUSE) {
                switch (suffix) {
                    case "left":
                        return 0;
                    case "right":
                        return 1;
                    case "middle":
                        return 2;
                    default:
                        try {
                            return Integer.parseInt(suffix) - 1;
                        } catch (NumberFormatException e) {
                            return null;
                        }
                }
            }
            for (Map.Entry<Integer, String[]> e : KEYS.entrySet()) {
                if (e.getValue()[0].equals(suffix.toLowerCase(Locale.ROOT))) {
                    return e.getKey();
                }
            }
            return null;
        }

        static String display(Type type, int value) {
            if (type == Type.MOUSE) {
                return switch (value) {
                    case 0 -> "Left Button";
                    case 1 -> "Right Button";
                    case 2 -> "Middle Button";
                    default -> "Button " + (value + 1);
                };
            }
            String[] entry = KEYS.get(value);
            return entry != null ? entry[1] : "Key " + value;
        }
    }
}

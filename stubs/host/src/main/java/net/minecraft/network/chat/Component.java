// Stand-in for Minecraft's net.minecraft.network.chat.Component: plain text (with its § codes),
// no styles or hover data.
package net.minecraft.network.chat;

public interface Component {
    /** The whole text: this component's own text followed by its siblings'. */
    String getString();

    default MutableComponent copy() {
        return Component.empty().append(this);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent empty() {
        return literal("");
    }

    /** getString() gives the en_us translation when a lang file on the class path has the key, else the key. */
    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }
}

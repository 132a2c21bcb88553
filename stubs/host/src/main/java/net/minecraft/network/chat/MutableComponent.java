// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: text or a translation key,
// plus appended siblings. Styles are remembered but do not change getString().
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private final List<ChatFormatting> styles = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withStyle(ChatFormatting format) {
        styles.add(format);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        Collections.addAll(styles, formats);
        return this;
    }

    public List<Component> getSiblings() {
        return Collections.unmodifiableList(siblings);
    }

    public List<ChatFormatting> getStyles() {
        return Collections.unmodifiableList(styles);
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(ownText());
        for (Component sibling : siblings) {
            sb.append(sibling.getString());
        }
        return sb.toString();
    }

    private String ownText() {
        if (key == null) {
            return text;
        }
        String pattern = Language.getInstance().getOrDefault(key);
        if (args.length == 0) {
            return pattern;
        }
        Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            plain[i] = args[i] instanceof Component c ? c.getString() : args[i];
        }
        try {
            // Uses String.format, so %d and other specifiers are filled here, while the game's
            // translations accept only %s and %1$s forms.
            return String.format(pattern, plain);
        } catch (RuntimeException e) {
            return pattern;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the rendered text, so components that differ in style, key or siblings but
        // read the same are equal, unlike the game.
        return o instanceof Component c && c.getString().equals(getString());
    }

    @Override
    public int hashCode() {
        return getString().hashCode();
    }

    @Override
    public String toString() {
        return getString();
    }
}

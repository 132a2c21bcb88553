// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: a one-line text box with
// max length, focus, hint and a responder called on every change. The cursor is always at the end.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean editable = true;
    private int textColor = 0xFFE0E0E0;
    private int textColorUneditable = 0xFF707070;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setValue(String text) {
        String v = text == null ? "" : text;
        value = v.length() > maxLength ? v.substring(0, maxLength) : v;
        if (responder != null) {
            responder.accept(value);
        }
    }

    public String getValue() {
        return value;
    }

    /** Adds text at the end (the cursor), up to the max length. */
    public void insertText(String text) {
        // Appends without dropping disallowed characters and ignores any selection, both of which
        // the game's EditBox handles.
        setValue(value + text);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            setValue(value.substring(0, maxLength));
        }
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    /** Host-side: the grey text shown while the box is empty. */
    public Component getHint() {
        return hint;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextColorUneditable(int color) {
        this.textColorUneditable = color;
    }

    /** Backspace removes the last character while focused and editable. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!visible || !isFocused() || !editable) {
            return false;
        }
        // Only Backspace (259) is handled; the game's box also handles Delete, the arrow keys,
        // Home and End, and the copy and paste shortcuts.
        if (event.key() == 259) {
            if (!value.isEmpty()) {
                setValue(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
            }
            return true;
        }
        return false;
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float delta) {
        if (bordered) {
            extractor.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, 0xFFA0A0A0);
            extractor.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        }
        int tx = bordered ? getX() + 4 : getX();
        int ty = bordered ? getY() + (height - 8) / 2 : getY();
        if (value.isEmpty() && hint != null && !isFocused()) {
            extractor.text(font, hint, tx, ty, textColorUneditable);
        } else {
            extractor.text(font, value, tx, ty, editable ? textColor : textColorUneditable);
        }
    }
}

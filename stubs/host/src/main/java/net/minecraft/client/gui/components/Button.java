// Stand-in for Minecraft's net.minecraft.client.gui.components.Button: runs its OnPress while active
// (printing "[button] <label>"); subclasses draw it in extractContents.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public abstract class Button extends AbstractButton {
    public static final CreateNarration DEFAULT_NARRATION = Supplier::get;

    protected final OnPress onPress;
    protected final CreateNarration createNarration;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration createNarration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
        this.createNarration = createNarration;
    }

    @Override
    public void onPress() {
        if (!active) {
            return;
        }
        Component message = getMessage();
        String label = message == null ? "" : ChatFormatting.stripFormatting(message.getString()).trim();
        // Printing the label happens only in this stub; the game's button just runs OnPress.
        Main.out("[button] " + label);
        onPress.onPress(this);
    }

    @Override
    protected abstract void extractContents(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float delta);

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    @FunctionalInterface
    public interface CreateNarration {
        MutableComponent createNarrationMessage(Supplier<MutableComponent> defaultMessage);
    }
}

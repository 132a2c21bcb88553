// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor: draws nothing, but
// records every text drawn (with § codes stripped) so the host can print what is shown.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    private final List<String> texts = new ArrayList<>();

    /**
     * Fill, gradient, scissor and blur calls draw nothing here, unlike the game's extractor.
     */
    public void fill(int x1, int y1, int x2, int y2, int argb) {
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
    }

    public void text(Font font, String text, int x, int y, int argb) {
        record(text);
    }

    public void text(Font font, Component text, int x, int y, int argb) {
        record(text == null ? null : text.getString());
    }

    public void centeredText(Font font, String text, int centerX, int y, int argb) {
        record(text);
    }

    public void centeredText(Font font, Component text, int centerX, int y, int argb) {
        record(text == null ? null : text.getString());
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
    }

    public void disableScissor() {
    }

    public void blurBeforeThisStratum() {
    }

    /** Tooltip lines are recorded with a "tooltip: " prefix. */
    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int mouseX, int mouseY) {
        for (Component line : lines) {
            String text = line == null ? null : ChatFormatting.stripFormatting(line.getString()).trim();
            if (text != null && !text.isEmpty()) {
                texts.add("tooltip: " + text);
            }
        }
    }

    /** Host-side: the texts drawn so far, in order. */
    public List<String> recordedText() {
        return new ArrayList<>(texts);
    }

    private void record(String text) {
        if (text == null) {
            return;
        }
        String plain = ChatFormatting.stripFormatting(text).trim();
        if (!plain.isEmpty()) {
            texts.add(plain);
        }
    }
}

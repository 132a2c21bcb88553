// Stand-in for Minecraft's net.minecraft.client.gui.Font: measures text with the usual glyph
// widths of the default font (most characters 6 pixels with spacing), draws nothing.
package net.minecraft.client.gui;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public class Font {
    public final int lineHeight = 9;

    /** Width in GUI pixels; § codes are not counted. */
    public int width(String text) {
        if (text == null) {
            return 0;
        }
        String plain = ChatFormatting.stripFormatting(text);
        int width = 0;
        for (int i = 0; i < plain.length(); ) {
            int cp = plain.codePointAt(i);
            width += glyphWidth(cp);
            i += Character.charCount(cp);
        }
        return width;
    }

    public int width(Component text) {
        return text == null ? 0 : width(text.getString());
    }

    private static int glyphWidth(int cp) {
        if (cp > 0xFF) {
            return 8;
        }
        if (cp == ' ') {
            return 4;
        }
        if ("i!.,:;|'".indexOf(cp) >= 0) {
            return 2;
        }
        if ("l`".indexOf(cp) >= 0) {
            return 3;
        }
        if ("tI[]".indexOf(cp) >= 0) {
            return 4;
        }
        if ("fk(){}<>\"*".indexOf(cp) >= 0) {
            return 5;
        }
        if ("@~".indexOf(cp) >= 0) {
            return 7;
        }
        return 6;
    }
}

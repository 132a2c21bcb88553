/*
 * Static drawing routines that paint the mobile GUI's frames, cards, inputs and label pills from a
 * SkyFlipsTheme, using only filled rectangles and vertical gradients. The higher-level shapes
 * reuse drawBorder, drawCornerTicks and withAlpha. Every routine returns early on a too-small size
 * or a null theme or font rather than draw part of a shape.
 */
package com.alberio.sniper.client.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class UiDrawHelper {

    private UiDrawHelper() {}

    /**
     * Keeps the RGB and sets the alpha to the given value clamped to 0..255, so an alpha of 300
     * becomes 255 and a negative one gives full transparency.
     */
    public static int withAlpha(int argb, int alpha) {
        int clampedAlpha = Math.max(0, Math.min(255, alpha));
        return (clampedAlpha << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * Fills are half-open, so the top and bottom rows span the full width and the side columns
     * cover only the rows between them. The w > 1 check keeps a one-pixel-wide box from painting
     * its single column twice.
     */
    public static void drawBorder(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0) return;
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y + 1, x + 1, y + h - 1, color);
        if (w > 1) g.fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /**
     * Each corner gets a horizontal arm, a vertical arm and one pixel set diagonally inward. The
     * arm length is capped at half the shorter side so that opposite ticks cannot cross: w = 20, h
     * = 10, len = 8 gives min(8, 5) = 5.
     */
    public static void drawCornerTicks(GuiGraphicsExtractor g, int x, int y, int w, int h, int len, int color) {
        if (w < 6 || h < 6 || len <= 0) return;
        int clampedLen = Math.min(len, Math.min(w, h) / 2);

        // Top-left
        g.fill(x, y, x + clampedLen, y + 1, color);
        g.fill(x, y, x + 1, y + clampedLen, color);
        g.fill(x + 1, y + 1, x + 2, y + 2, color);

        // Top-right
        g.fill(x + w - clampedLen, y, x + w, y + 1, color);
        g.fill(x + w - 1, y, x + w, y + clampedLen, color);
        g.fill(x + w - 2, y + 1, x + w - 1, y + 2, color);

        // Bottom-left
        g.fill(x, y + h - 1, x + clampedLen, y + h, color);
        g.fill(x, y + h - clampedLen, x + 1, y + h, color);
        g.fill(x + 1, y + h - 2, x + 2, y + h - 1, color);

        // Bottom-right
        g.fill(x + w - clampedLen, y + h - 1, x + w, y + h, color);
        g.fill(x + w - 1, y + h - clampedLen, x + w, y + h, color);
        g.fill(x + w - 2, y + h - 2, x + w - 1, y + h - 1, color);
    }

    public static void drawShell(GuiGraphicsExtractor g, int x, int y, int w, int h, SkyFlipsTheme t, boolean animated) {
        if (w <= 4 || h <= 4 || t == null) return;

        // Drop shadow behind the shell.
        g.fill(x - 2, y - 1, x + w + 2, y + h + 3, 0x48000000);
        g.fillGradient(x, y, x + w, y + h, t.shellBgTop, t.shellBgBottom);

        // These are painted after the gradient so they sit on top of it, and the accent bar
        // overwrites the top border rows.
        if (t.isVipOnly()) {
            drawBorder(g, x, y, w, h, withAlpha(t.borderStrong, 185));
            drawBorder(g, x + 2, y + 2, w - 4, h - 4, withAlpha(t.borderSubtle, 200));
            g.fill(x, y, x + w, y + 2, withAlpha(t.accentPrimary, 230));
            g.fill(x + 2, y + 2, x + w - 2, y + 3, withAlpha(t.accentHighlight, 80));

            if (animated && w > 40) {
                // The sweep follows the wall clock, so it only moves if the shell is redrawn every
                // frame. In each 5600 ms cycle it crosses left to right during the first 1800 ms
                // and is absent for the rest. With w = 200, sweepW is 40, and at 900 ms a frac of
                // 0.5 puts it at x + 80.
                long phaseMs = System.currentTimeMillis() % 5600L;
                if (phaseMs < 1800L) {
                    double frac = phaseMs / 1800.0;
                    int sweepW = Math.max(28, w / 5);
                    int sweepX = x + (int) Math.round((w - sweepW) * frac);
                    g.fill(sweepX, y, Math.min(x + w, sweepX + sweepW), y + 2, withAlpha(t.accentHighlight, 255));
                }
            }

            drawCornerTicks(g, x, y, w, h, 8, t.accentHighlight);
        } else {
            drawBorder(g, x, y, w, h, t.borderSubtle);
            g.fill(x, y, x + w, y + 2, t.accentPrimary);
        }
    }

    public static void drawSectionCard(GuiGraphicsExtractor g, int x, int y, int w, int h, SkyFlipsTheme t, int leftAccentColor, boolean raised) {
        if (w <= 2 || h <= 2 || t == null) return;

        int bgTop = raised ? t.surfaceRaisedBg : t.surfaceBg;
        // Same RGB with alpha raised to at least 0xB4. A top alpha of 0x20 becomes 0xB4, while
        // 0xE0 stays unchanged and makes the gradient flat.
        int bgBot = withAlpha(bgTop, Math.max(0xB4, (bgTop >>> 24) & 0xFF));

        g.fillGradient(x, y, x + w, y + h, bgTop, bgBot);
        drawBorder(g, x, y, w, h, t.borderSubtle);

        if (leftAccentColor != 0 && h > 2) {
            g.fill(x, y + 1, x + 2, y + h - 1, leftAccentColor);
        }
    }

    public static void drawInputFrame(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean focused, SkyFlipsTheme t) {
        if (w <= 4 || h <= 4 || t == null) return;

        // Fixed colours, not theme fields, so the input background looks the same in every theme.
        int base = 0xE607090E;
        int lower = 0xEC0B0E16;
        g.fillGradient(x, y, x + w, y + h, base, lower);

        int border = focused ? t.accentPrimary : t.borderSubtle;
        drawBorder(g, x, y, w, h, border);

        if (focused) {
            g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, t.accentHighlight);
            if (t.isVipOnly()) {
                drawCornerTicks(g, x, y, w, h, 4, t.accentHighlight);
            }
        }
    }

    /**
     * Text sits 5 px in from the left and 3 px down in a 13 px box. The returned width lets
     * callers place the next pill: text width + 10, so 40 for 30 px of text, or 0 when nothing is
     * drawn.
     */
    public static int drawPill(GuiGraphicsExtractor g, Font font, int x, int y, String text, int bgColor, int borderColor, int textColor) {
        if (font == null || text == null || text.isEmpty()) return 0;
        int w = font.width(text) + 10;
        int h = 13;
        g.fill(x, y, x + w, y + h, bgColor);
        drawBorder(g, x, y, w, h, borderColor);
        g.text(font, text, x + 5, y + 3, textColor);
        return w;
    }

    public static String truncatePlain(Font font, String text, int maxWidth) {
        // Null text gives an empty string. A null font or a maxWidth of 6 or less returns the text
        // unchanged, even if it is too wide.
        if (font == null || text == null || text.isEmpty() || maxWidth <= 6) return text != null ? text : "";
        if (font.width(text) <= maxWidth) return text;

        String cur = text;
        // Drops characters until the text plus ".." fits. With 6 px glyphs, 17 characters and
        // maxWidth 60, it stops at 8 characters (48 + 12 = 60). At least one character is always
        // kept, so the result can still exceed maxWidth.
        while (cur.length() > 1 && font.width(cur + "..") > maxWidth) {
            cur = cur.substring(0, cur.length() - 1);
        }
        // Removes a trailing section sign whose following character was cut off, then trims so the
        // dots never follow a space.
        if (cur.endsWith("§")) cur = cur.substring(0, cur.length() - 1);
        return cur.trim() + "..";
    }
}

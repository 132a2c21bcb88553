/*
 * Draws a themed GUI button whose colors come from a SkyFlipsTheme that is fetched through a
 * supplier on every frame, so a theme change shows without rebuilding buttons. extractContents
 * branches on the Variant. SWATCH buttons preview their own palette through renderSwatch, DISCORD
 * buttons use fixed colors and a pixel icon through renderDiscordButton, and every other variant
 * takes gradient, border, label and optional rail colors from the active theme. Swatch buttons can
 * only be made through the swatch factory, which fills the swatch fields that the public
 * constructor leaves null and false. The font is looked up through getFontSafe, and all text is
 * skipped when it cannot be obtained.
 */
package com.alberio.sniper.client.gui;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Themed dashboard button with several visual variants.
 */
public class SkyFlipsButton extends Button {
    /**
     * Picks the color scheme in extractContents. SECONDARY has no case of its own, and neither
     * does SWATCH when swatchTheme is null, so both fall to the default branch of the switch.
     */
    public enum Variant {
        /** Primary call-to-action (accent border + highlight). */
        PRIMARY,
        /** Neutral action / utility. */
        SECONDARY,
        /** Enabled feature toggle. */
        TOGGLE_ON,
        /** Disabled feature toggle. */
        TOGGLE_OFF,
        /** Active dashboard tab. */
        TAB_ACTIVE,
        /** Inactive dashboard tab. */
        TAB_INACTIVE,
        /** VIP-only section. */
        VIP_LOCKED,
        /** Destructive action. */
        DANGER,
        /** Theme swatch preview. */
        SWATCH,
        /** Discord-style call-to-action with a pixel icon. */
        DISCORD
    }

    /**
     * Never null after construction, because a null argument becomes SECONDARY.
     */
    private final Variant variant;
    /**
     * Read on every draw rather than cached, so the button follows whichever theme is active at
     * that moment; a null argument becomes a supplier of IMPERIAL_OBSIDIAN.
     */
    private final Supplier<SkyFlipsTheme> themeSupplier;
    /**
     * Palette previewed by a SWATCH button; null for buttons from the public constructor, which
     * then draw through the shared path instead of renderSwatch.
     */
    private final SkyFlipsTheme swatchTheme;
    /**
     * Swatch state flags; wherever both are tested, selected is checked first, so it wins over
     * locked for the badge, border and subtitle.
     */
    private final boolean swatchSelected;
    private final boolean swatchLocked;

    /**
     * Builds a non-swatch button, leaving swatchTheme null and both swatch flags false.
     */
    public SkyFlipsButton(int x, int y, int w, int h, Component message, OnPress onPress, Variant variant, Supplier<SkyFlipsTheme> themeSupplier) {
        this(x, y, w, h, message, onPress, variant, themeSupplier, null, false, false);
    }

    /**
     * Private, so the swatch fields can only be set through the swatch factory.
     */
    private SkyFlipsButton(int x, int y, int w, int h, Component message, OnPress onPress, Variant variant, Supplier<SkyFlipsTheme> themeSupplier,
                           SkyFlipsTheme swatchTheme, boolean swatchSelected, boolean swatchLocked) {
        // Position, size, label and press handler are held by the base Button.
        super(x, y, w, h, message, onPress, DEFAULT_NARRATION);
        this.variant = variant != null ? variant : Variant.SECONDARY;
        this.themeSupplier = themeSupplier != null ? themeSupplier : () -> SkyFlipsTheme.IMPERIAL_OBSIDIAN;
        this.swatchTheme = swatchTheme;
        this.swatchSelected = swatchSelected;
        this.swatchLocked = swatchLocked;
    }

    /**
     * swatchTheme must be non-null because its shortLabel is read here; the star badge is tested
     * before the lock, so selected=true with locked=true still shows the star. renderSwatch draws
     * its own title from the fields rather than from this label, and activeThemeSupplier is used
     * there only for the Active subtitle color.
     */
    public static SkyFlipsButton swatch(int x, int y, int w, int h, SkyFlipsTheme swatchTheme, boolean selected, boolean locked,
                                        OnPress onPress, Supplier<SkyFlipsTheme> activeThemeSupplier) {
        String badge = selected ? "★ " : (locked ? "🔒 " : "");
        Component label = Component.literal(badge + swatchTheme.shortLabel);
        return new SkyFlipsButton(x, y, w, h, label, onPress, Variant.SWATCH, activeThemeSupplier, swatchTheme, selected, locked);
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float delta) {
        // A supplier that returns null falls back to IMPERIAL_OBSIDIAN, so the switch below always
        // has a palette.
        SkyFlipsTheme t = themeSupplier.get();
        if (t == null) {
            t = SkyFlipsTheme.IMPERIAL_OBSIDIAN;
        }
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        // Hover styling needs the button to be active, so a disabled button keeps its resting
        // colors under the mouse or with focus.
        boolean hovered = isHoveredOrFocused() && active;

        // The swatch and DISCORD variants draw everything in their own methods and return before
        // the shared gradient, border and label path.
        if (variant == Variant.SWATCH && swatchTheme != null) {
            renderSwatch(extractor, t, x, y, w, h, hovered);
            return;
        }

        if (variant == Variant.DISCORD) {
            renderDiscordButton(extractor, x, y, w, h, hovered);
            return;
        }

        int bgTop;
        int bgBot;
        int borderCol;
        int labelCol;
        // Zero means no side rail; only TOGGLE_ON, TOGGLE_OFF and VIP_LOCKED assign it.
        int railColor = 0;

        switch (variant) {
            case PRIMARY -> {
                // The hovered call passes a larger alpha argument to withAlpha (0x48 rather than
                // 0x2C), and the bottom of the gradient moves to surfaceRaisedBg.
                bgTop = hovered ? UiDrawHelper.withAlpha(t.accentPrimary, 0x48) : UiDrawHelper.withAlpha(t.accentPrimary, 0x2C);
                bgBot = hovered ? t.surfaceRaisedBg : t.surfaceBg;
                borderCol = hovered ? t.accentHighlight : t.accentPrimary;
                labelCol = t.accentHighlight;
            }
            case TOGGLE_ON -> {
                bgTop = hovered ? t.surfaceRaisedBg : UiDrawHelper.withAlpha(t.positive, 0x22);
                bgBot = t.surfaceBg;
                borderCol = hovered ? t.positive : UiDrawHelper.withAlpha(t.positive, 0xAF);
                labelCol = t.textPrimary;
                railColor = t.positive;
            }
            case TOGGLE_OFF -> {
                bgTop = hovered ? t.surfaceRaisedBg : t.cardBg;
                bgBot = t.shellBgBottom;
                borderCol = hovered ? t.borderStrong : t.borderSubtle;
                labelCol = hovered ? t.textPrimary : t.textSecondary;
                railColor = t.textMuted;
            }
            case TAB_ACTIVE -> {
                bgTop = t.surfaceRaisedBg;
                bgBot = t.headerBgBottom;
                borderCol = t.isVipOnly() ? t.accentHighlight : t.accentPrimary;
                // VIP-only palettes label the active tab with accentHighlight; the others use
                // textPrimary.
                labelCol = t.isVipOnly() ? t.accentHighlight : t.textPrimary;
            }
            case TAB_INACTIVE -> {
                bgTop = hovered ? t.surfaceBg : UiDrawHelper.withAlpha(t.cardBg, 0xB4);
                bgBot = t.headerBgBottom;
                borderCol = hovered ? t.borderStrong : t.borderSubtle;
                labelCol = hovered ? t.textPrimary : t.textSecondary;
            }
            case VIP_LOCKED -> {
                // VIP_LOCKED and DANGER use fixed ARGB backgrounds that do not depend on the
                // theme; only their border, label and rail colors come from it.
                bgTop = hovered ? 0xE2221730 : 0xCC171122;
                bgBot = 0xD8110D18;
                borderCol = hovered ? t.accentSecondary : UiDrawHelper.withAlpha(t.accentSecondary, 0x82);
                labelCol = hovered ? t.accentHighlight : t.textSecondary;
                railColor = t.accentSecondary;
            }
            case DANGER -> {
                bgTop = hovered ? 0xE63B1620 : 0xCC281118;
                bgBot = 0xD81A0C10;
                borderCol = hovered ? t.danger : UiDrawHelper.withAlpha(t.danger, 0x96);
                labelCol = hovered ? 0xFFFFD6DC : 0xFFFCA5A5;
            }
            // Covers SECONDARY, and SWATCH when it has no swatchTheme.
            default -> {
                bgTop = hovered ? t.surfaceRaisedBg : t.surfaceBg;
                bgBot = t.cardBg;
                borderCol = hovered ? t.accentPrimary : t.borderSubtle;
                labelCol = hovered ? t.textPrimary : t.textSecondary;
            }
        }

        // Runs after the switch, so it overrides every variant: the border goes through withAlpha
        // with 0x5F and the label always becomes textMuted.
        if (!active) {
            borderCol = UiDrawHelper.withAlpha(borderCol, 0x5F);
            labelCol = t.textMuted;
        }

        // Background first, then the border, rail and decorations, and the label last so nothing
        // is painted over the text.
        extractor.fillGradient(x, y, x + w, y + h, bgTop, bgBot);
        UiDrawHelper.drawBorder(extractor, x, y, w, h, borderCol);

        // The rail is a 2px strip just inside the left border, inset 2px at top and bottom. The h
        // > 4 check keeps y+2 above y+h-2; for example, h=20 covers rows y+2 to y+18.
        if (railColor != 0 && h > 4) {
            extractor.fill(x + 1, y + 2, x + 3, y + h - 2, railColor);
        }
        // Active tabs get a 2px underline along the bottom, inset 2px on each side, which needs w
        // > 8. On VIP-only palettes the underline is accentHighlight and corner ticks are added.
        if (variant == Variant.TAB_ACTIVE && w > 8) {
            extractor.fill(x + 2, y + h - 2, x + w - 2, y + h, t.isVipOnly() ? t.accentHighlight : t.accentPrimary);
            if (t.isVipOnly()) {
                UiDrawHelper.drawCornerTicks(extractor, x, y, w, h, 4, t.accentHighlight);
            }
        } else if (t.isVipOnly() && (variant == Variant.PRIMARY || hovered) && active) {
            // Reached by every variant except a TAB_ACTIVE wider than 8px. On VIP-only palettes it
            // adds corner ticks to PRIMARY or hovered buttons, and only while active.
            UiDrawHelper.drawCornerTicks(extractor, x, y, w, h, 4, t.accentHighlight);
        }

        // With no font the button still draws its background and border, just without a label.
        Font font = getFontSafe();
        if (font != null) {

            String raw = getMessage().getString();
            // The label width is the button width minus 8px of padding, floored at 8; for example,
            // w=100 allows 92px.
            String fitted = UiDrawHelper.truncatePlain(font, raw, Math.max(8, w - 8));
            // Centers an 8px-tall line of text; for example, h=20 puts the text at y+6.
            int textY = y + (h - 8) / 2;
            extractor.centeredText(font, fitted, x + w / 2, textY, labelCol);
        }
    }

    /**
     * Uses only swatchTheme's colors: a header-to-shell gradient, a two-color strip along the top
     * and a border that is accentHighlight when selected, accentPrimary on hover and borderSubtle
     * otherwise. The hovered flag it receives already requires the button to be active.
     */
    private void renderSwatch(GuiGraphicsExtractor extractor, SkyFlipsTheme activeTheme, int x, int y, int w, int h, boolean hovered) {
        SkyFlipsTheme swatchColors = swatchTheme;
        extractor.fillGradient(x, y, x + w, y + h, swatchColors.headerBgTop, swatchColors.shellBgBottom);
        // The strip covers rows y+1 to y+4 and is split at halfW; for example, w=60 gives
        // x+1..x+30 for the left half and x+30..x+59 for the right, staying inside the 1px border.
        int halfW = w / 2;
        extractor.fill(x + 1, y + 1, x + halfW, y + 4, swatchColors.accentPrimary);
        extractor.fill(x + halfW, y + 1, x + w - 1, y + 4, swatchColors.accentSecondary);

        int borderCol = swatchSelected ? swatchColors.accentHighlight : (hovered ? swatchColors.accentPrimary : swatchColors.borderSubtle);
        UiDrawHelper.drawBorder(extractor, x, y, w, h, borderCol);
        if (swatchSelected) {
            UiDrawHelper.drawCornerTicks(extractor, x, y, w, h, 5, swatchColors.accentHighlight);
        }

        Font font = getFontSafe();
        if (font != null) {
            // Rebuilds the badge from the fields with the same selected-before-locked order as the
            // swatch factory.
            String badge = swatchSelected ? "★ " : (swatchLocked ? "🔒 " : "");
            // The floor of 12 keeps a positive width argument even for very narrow swatches.
            String title = UiDrawHelper.truncatePlain(font, badge + swatchColors.shortLabel, Math.max(12, w - 8));
            int nameColor = swatchSelected ? swatchColors.accentHighlight : (hovered ? swatchColors.textPrimary : swatchColors.textSecondary);
            extractor.centeredText(font, title, x + w / 2, y + 8, nameColor);
            // The subtitle is drawn only when h is at least 28. The title sits at y+8 and the
            // subtitle at y+h-11, so h=28 puts them at y+8 and y+17 and the two 8px lines do not
            // overlap.
            if (h >= 28) {
                String sub = UiDrawHelper.truncatePlain(font, swatchSelected ? "Active" : (swatchLocked ? "VIP Tier" : "Apply"), Math.max(12, w - 8));
                extractor.centeredText(font, sub, x + w / 2, y + h - 11, swatchSelected ? activeTheme.positive : swatchColors.textMuted);
            }
        }
    }

    /**
     * Discord-style button: blurple gradient with a pixel Clyde icon beside the label.
     */
    private void renderDiscordButton(GuiGraphicsExtractor extractor, int x, int y, int w, int h, boolean hovered) {
        // Fixed ARGB colors, not taken from the theme. The disabled state beats hover for
        // background, border and text, while the eye color checks only hover.
        int bgTop = !active ? 0xAA3A4185 : (hovered ? 0xFF7280FF : 0xFF5865F2);
        int bgBot = !active ? 0xAA2D3366 : (hovered ? 0xFF5865F2 : 0xFF4752C4);
        int borderCol = !active ? 0x886B74B8 : (hovered ? 0xFFFFFFFF : 0xFFA5B0FF);
        int textCol = !active ? 0xFFD0D5F5 : 0xFFFFFFFF;
        int eyeCol = hovered ? 0xFF4752C4 : 0xFF3942A8;

        extractor.fillGradient(x, y, x + w, y + h, bgTop, bgBot);
        UiDrawHelper.drawBorder(extractor, x, y, w, h, borderCol);

        // A 1px highlight row under the top border and a 1px shadow row above the bottom border,
        // drawn only when there is room inside the border.
        if (h > 4 && w > 4) {
            extractor.fill(x + 1, y + 1, x + w - 1, y + 2, hovered ? 0x77FFFFFF : 0x40FFFFFF);
            extractor.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, 0x551A1F5C);
        }

        // A null message gives an empty label, which sends drawing to the icon-only branch.
        String label = getMessage() != null ? getMessage().getString().trim() : "";
        Font font = getFontSafe();
        int iconW = 12;
        int iconH = 9;
        // Centers the icon by its 9px height; for example, h=20 gives iconY = y+5.
        int iconY = y + (h - iconH) / 2;

        // Icon and text together need a font, a non-blank label and a width of at least 42px;
        // otherwise only the centered icon is drawn.
        if (font != null && !label.isEmpty() && w >= 42) {
            // Text space is the width minus the 12px icon and 12px of padding, floored at 8; for
            // example, w=100 allows 76px.
            String fitted = UiDrawHelper.truncatePlain(font, label, Math.max(8, w - iconW - 12));
            int gap = 4;
            int groupW = iconW + gap + font.width(fitted);
            // Centers the icon, gap and text as one group, but never starts closer than 4px to the
            // left edge. For example, w=100 with 40px of text gives groupW=56 and a start at x+22.
            int startX = x + Math.max(4, (w - groupW) / 2);
            drawDiscordClydeIcon(extractor, startX, iconY, textCol, eyeCol, 0x66161B52);
            extractor.text(font, fitted, startX + iconW + gap, y + (h - 8) / 2, textCol);
        } else {
            int iconX = x + (w - iconW) / 2;
            drawDiscordClydeIcon(extractor, iconX, iconY, textCol, eyeCol, 0x66161B52);
        }
    }

    /**
     * Paints the glyph as filled rectangles relative to (ix, iy). The shadow goes first so the
     * body rows painted afterwards cover it where they overlap, and the eyes go last on top of the
     * body.
     */
    private static void drawDiscordClydeIcon(GuiGraphicsExtractor extractor, int ix, int iy, int bodyCol, int eyeCol, int shadowCol) {
        // Simplified 12x9 pixel Discord glyph with a drop shadow underneath.
        extractor.fill(ix + 1, iy + 7, ix + 11, iy + 8, shadowCol);
        extractor.fill(ix + 2, iy + 9, ix + 4, iy + 10, shadowCol);
        extractor.fill(ix + 8, iy + 9, ix + 10, iy + 10, shadowCol);

        extractor.fill(ix + 2, iy + 0, ix + 5, iy + 1, bodyCol);
        extractor.fill(ix + 7, iy + 0, ix + 10, iy + 1, bodyCol);
        extractor.fill(ix + 1, iy + 1, ix + 11, iy + 3, bodyCol);
        extractor.fill(ix + 0, iy + 3, ix + 12, iy + 6, bodyCol);
        extractor.fill(ix + 1, iy + 6, ix + 11, iy + 7, bodyCol);
        extractor.fill(ix + 1, iy + 7, ix + 4, iy + 8, bodyCol);
        extractor.fill(ix + 8, iy + 7, ix + 11, iy + 8, bodyCol);
        extractor.fill(ix + 2, iy + 8, ix + 4, iy + 9, bodyCol);
        extractor.fill(ix + 8, iy + 8, ix + 10, iy + 9, bodyCol);

        extractor.fill(ix + 3, iy + 4, ix + 5, iy + 6, eyeCol);
        extractor.fill(ix + 7, iy + 4, ix + 9, iy + 6, eyeCol);
    }

    /**
     * Returns the client font, or null when the client instance or its font is missing. Any
     * Throwable from the lookup is swallowed, so drawing carries on without text.
     */
    private static Font getFontSafe() {
        try {
            Minecraft mc = Minecraft.getInstance();
            return mc != null ? mc.font : null;
        } catch (Throwable ignored) {
            return null;
        }
    }
}

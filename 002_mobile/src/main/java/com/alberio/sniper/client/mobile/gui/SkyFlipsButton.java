/*
 * Button subclass that paints itself from a SkyFlipsTheme fetched through a supplier on every
 * frame, so a theme change shows up without rebuilding the button. extractContents first sends
 * SWATCH buttons that have a swatch theme to renderSwatch and DISCORD buttons to
 * renderDiscordButton. Every other variant goes through a switch that picks background gradient,
 * border, text and optional rail colours. Shared steps then dim inactive buttons, draw the chrome
 * and accent marks, and center a truncated label. Text is skipped whenever getFontSafe returns
 * null.
 */
package com.alberio.sniper.client.mobile.gui;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Themed Skyblock Flips button with semantic variants and gradient chrome.
 */
public class SkyFlipsButton extends Button {
    /**
     * Chooses the colour scheme in extractContents; SWATCH and DISCORD use their own drawing
     * methods instead of the shared switch.
     */
    public enum Variant {
        PRIMARY,
        SECONDARY,
        TOGGLE_ON,
        TOGGLE_OFF,
        TAB_ACTIVE,
        TAB_INACTIVE,
        VIP_LOCKED,
        DANGER,
        SWATCH,
        DISCORD
    }

    private final Variant variant;
    private final Supplier<SkyFlipsTheme> themeSupplier;
    /**
     * The three swatch fields are set only through swatch(); the public constructor leaves
     * swatchTheme null and both flags false.
     */
    private final SkyFlipsTheme swatchTheme;
    private final boolean swatchSelected;
    private final boolean swatchLocked;

    public SkyFlipsButton(
            int x,
            int y,
            int w,
            int h,
            Component message,
            OnPress onPress,
            Variant variant,
            Supplier<SkyFlipsTheme> themeSupplier) {
        // Passes no swatch data, so a SWATCH button built here has no swatchTheme and is drawn by
        // the switch's default branch.
        this(x, y, w, h, message, onPress, variant, themeSupplier, null, false, false);
    }

    private SkyFlipsButton(
            int x,
            int y,
            int w,
            int h,
            Component message,
            OnPress onPress,
            Variant variant,
            Supplier<SkyFlipsTheme> themeSupplier,
            SkyFlipsTheme swatchTheme,
            boolean swatchSelected,
            boolean swatchLocked) {
        super(x, y, w, h, message, onPress, DEFAULT_NARRATION);
        // A null variant falls back to SECONDARY and a null supplier to IMPERIAL_OBSIDIAN, so
        // extractContents never has to check these fields.
        this.variant = variant != null ? variant : Variant.SECONDARY;
        this.themeSupplier = themeSupplier != null ? themeSupplier : () -> SkyFlipsTheme.IMPERIAL_OBSIDIAN;
        this.swatchTheme = swatchTheme;
        this.swatchSelected = swatchSelected;
        this.swatchLocked = swatchLocked;
    }

    public static SkyFlipsButton swatch(
            int x,
            int y,
            int w,
            int h,
            SkyFlipsTheme swatchTheme,
            boolean selected,
            boolean locked,
            OnPress onPress,
            Supplier<SkyFlipsTheme> activeThemeSupplier) {
        // A selected swatch shows the star even if it is also locked; an unselected, unlocked
        // swatch gets no badge.
        String badge = selected ? "★ " : locked ? "🔒 " : "";
        Component label = Component.literal(badge + swatchTheme.shortLabel);
        return new SkyFlipsButton(
                x,
                y,
                w,
                h,
                label,
                onPress,
                Variant.SWATCH,
                activeThemeSupplier,
                swatchTheme,
                selected,
                locked);
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // Calls the supplier on every draw and falls back to IMPERIAL_OBSIDIAN if it returns null.
        SkyFlipsTheme theme = themeSupplier.get();
        if (theme == null) {
            theme = SkyFlipsTheme.IMPERIAL_OBSIDIAN;
        }

        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        // An inactive button never counts as hovered, so hover colours only apply to clickable
        // buttons.
        boolean hovered = isHoveredOrFocused() && active;

        int bgTop;
        int bgBot;
        int borderCol;
        int textCol;
        // Zero means no rail; only the toggle and VIP_LOCKED branches set one.
        int railColor = 0;

        if (variant == Variant.SWATCH && swatchTheme != null) {
            renderSwatch(context, theme, x, y, w, h, hovered);
            return;
        }
        if (variant == Variant.DISCORD) {
            renderDiscordButton(context, x, y, w, h, hovered);
            return;
        }

        switch (variant) {
            case PRIMARY -> {
                bgTop = hovered
                        ? UiDrawHelper.withAlpha(theme.accentPrimary, 72)
                        : UiDrawHelper.withAlpha(theme.accentPrimary, 44);
                bgBot = hovered ? theme.surfaceRaisedBg : theme.surfaceBg;
                borderCol = hovered ? theme.accentHighlight : theme.accentPrimary;
                textCol = theme.accentHighlight;
            }
            case TOGGLE_ON -> {
                bgTop = hovered
                        ? theme.surfaceRaisedBg
                        : UiDrawHelper.withAlpha(theme.positive, 34);
                bgBot = theme.surfaceBg;
                borderCol = hovered ? theme.positive : UiDrawHelper.withAlpha(theme.positive, 175);
                textCol = theme.textPrimary;
                railColor = theme.positive;
            }
            case TOGGLE_OFF -> {
                bgTop = hovered ? theme.surfaceRaisedBg : theme.cardBg;
                bgBot = theme.shellBgBottom;
                borderCol = hovered ? theme.borderStrong : theme.borderSubtle;
                textCol = hovered ? theme.textPrimary : theme.textSecondary;
                railColor = theme.textMuted;
            }
            case TAB_ACTIVE -> {
                bgTop = theme.surfaceRaisedBg;
                bgBot = theme.headerBgBottom;
                borderCol = theme.accentPrimary;
                textCol = theme.isVipOnly() ? theme.accentHighlight : theme.textPrimary;
            }
            case TAB_INACTIVE -> {
                bgTop = hovered ? theme.surfaceBg : UiDrawHelper.withAlpha(theme.cardBg, 180);
                bgBot = theme.headerBgBottom;
                borderCol = hovered ? theme.borderStrong : theme.borderSubtle;
                textCol = hovered ? theme.textPrimary : theme.textSecondary;
            }
            case VIP_LOCKED -> {
                // VIP_LOCKED and DANGER use fixed background colours that do not follow the theme;
                // their border and text still come from the theme's accentSecondary,
                // accentHighlight or danger fields, apart from DANGER's fixed text colours.
                bgTop = hovered ? 0xE2221730 : 0xCC171122;
                bgBot = 0xD8110D18;
                borderCol = hovered ? theme.accentSecondary : UiDrawHelper.withAlpha(theme.accentSecondary, 130);
                textCol = hovered ? theme.accentHighlight : theme.textSecondary;
                railColor = theme.accentSecondary;
            }
            case DANGER -> {
                bgTop = hovered ? 0xE63B1620 : 0xCC281118;
                bgBot = 0xD81A0C10;
                borderCol = hovered ? theme.danger : UiDrawHelper.withAlpha(theme.danger, 150);
                textCol = hovered ? 0xFFFFD6DC : 0xFFFCA5A5;
            }
            case SECONDARY -> {
                bgTop = hovered ? theme.surfaceRaisedBg : theme.surfaceBg;
                bgBot = theme.cardBg;
                borderCol = hovered ? theme.accentPrimary : theme.borderSubtle;
                textCol = hovered ? theme.textPrimary : theme.textSecondary;
            }
            // Reached only by a SWATCH button without a swatchTheme, since DISCORD returned above;
            // it draws the same way as SECONDARY.
            default -> {
                bgTop = hovered ? theme.surfaceRaisedBg : theme.surfaceBg;
                bgBot = theme.cardBg;
                borderCol = hovered ? theme.accentPrimary : theme.borderSubtle;
                textCol = hovered ? theme.textPrimary : theme.textSecondary;
            }
        }

        // Runs after the switch, so a disabled button of any variant gets a faded border at alpha
        // 95 and muted text.
        if (!active) {
            borderCol = UiDrawHelper.withAlpha(borderCol, 95);
            textCol = theme.textMuted;
        }

        context.fillGradient(x, y, x + w, y + h, bgTop, bgBot);
        UiDrawHelper.drawBorder(context, x, y, w, h, borderCol);

        // Draws a 2-pixel-wide vertical strip inset 2 pixels from the top and bottom; the h > 4
        // check keeps that strip's height positive.
        if (railColor != 0 && h > 4) {
            context.fill(x + 1, y + 2, x + 3, y + h - 2, railColor);
        }

        // The active tab gets a 2-pixel underline inset 2 pixels from each side; w > 8 keeps its
        // width positive.
        if (variant == Variant.TAB_ACTIVE && w > 8) {
            context.fill(x + 2, y + h - 2, x + w - 2, y + h,
                    theme.isVipOnly() ? theme.accentHighlight : theme.accentPrimary);
            if (theme.isVipOnly()) {
                UiDrawHelper.drawCornerTicks(context, x, y, w, h, 4, theme.accentHighlight);
            }
        } else if (theme.isVipOnly() && (variant == Variant.PRIMARY || hovered) && active) {
            UiDrawHelper.drawCornerTicks(context, x, y, w, h, 4, theme.accentHighlight);
        }

        Font font = getFontSafe();
        if (font != null) {
            String raw = getMessage().getString();
            // Leaves 4 pixels of padding per side with a minimum width of 8; e.g. a 60-wide button
            // allows 52 pixels of text.
            String fitted = UiDrawHelper.truncatePlain(font, raw, Math.max(8, w - 8));
            // Centers an 8-pixel text row vertically; e.g. h = 20 puts the text at y + 6.
            int textY = y + (h - 8) / 2;
            context.centeredText(font, fitted, x + w / 2, textY, textCol);
        }
    }

    private void renderSwatch(
            GuiGraphicsExtractor context,
            SkyFlipsTheme activeTheme,
            int x,
            int y,
            int w,
            int h,
            boolean hovered) {
        SkyFlipsTheme swatchColors = swatchTheme;
        // Draws the preview entirely in the swatch's own colours, not the active theme's; the only
        // exception is the "Active" subtitle, which uses activeTheme.positive.
        context.fillGradient(x, y, x + w, y + h, swatchColors.headerBgTop, swatchColors.shellBgBottom);

        int halfW = w / 2;
        // A 3-pixel strip across the top, split at the middle, shows the swatch's primary accent
        // on the left and its secondary accent on the right.
        context.fill(x + 1, y + 1, x + halfW, y + 4, swatchColors.accentPrimary);
        context.fill(x + halfW, y + 1, x + w - 1, y + 4, swatchColors.accentSecondary);

        // Border priority is selected, then hovered, then the subtle default.
        int borderCol = swatchSelected
                ? swatchColors.accentHighlight
                : hovered
                        ? swatchColors.accentPrimary
                        : swatchColors.borderSubtle;
        UiDrawHelper.drawBorder(context, x, y, w, h, borderCol);

        if (swatchSelected) {
            UiDrawHelper.drawCornerTicks(context, x, y, w, h, 5, swatchColors.accentHighlight);
        }

        Font font = getFontSafe();
        if (font != null) {
            // Rebuilds the badge with the same rule as swatch() instead of reading the button
            // message.
            String badge = swatchSelected ? "★ " : swatchLocked ? "🔒 " : "";
            String title = UiDrawHelper.truncatePlain(font, badge + swatchColors.shortLabel, Math.max(12, w - 8));
            int nameColor = swatchSelected
                    ? swatchColors.accentHighlight
                    : hovered ? swatchColors.textPrimary : swatchColors.textSecondary;
            context.centeredText(font, title, x + w / 2, y + 8, nameColor);

            // The subtitle line appears only on buttons at least 28 pixels high, 11 pixels above
            // the bottom, below the title at y + 8.
            if (h >= 28) {
                String sub = UiDrawHelper.truncatePlain(
                        font,
                        swatchSelected ? "Active" : swatchLocked ? "VIP Tier" : "Apply",
                        Math.max(12, w - 8));
                context.centeredText(font, sub, x + w / 2, y + h - 11,
                        swatchSelected ? activeTheme.positive : swatchColors.textMuted);
            }
        }
    }

    private void renderDiscordButton(GuiGraphicsExtractor context, int x, int y, int w, int h, boolean hovered) {
        // Inactive colours are chosen before hover colours; hovered is already false when inactive
        // because of how extractContents computes it.
        int bgTop = !active ? 0xAA3A4185 : (hovered ? 0xFF7280FF : 0xFF5865F2);
        int bgBot = !active ? 0xAA2D3366 : (hovered ? 0xFF5865F2 : 0xFF4752C4);
        int borderCol = !active ? 0x886B74B8 : (hovered ? 0xFFFFFFFF : 0xFFA5B0FF);
        int textCol = !active ? 0xFFD0D5F5 : 0xFFFFFFFF;
        int eyeCol = hovered ? 0xFF4752C4 : 0xFF3942A8;

        context.fillGradient(x, y, x + w, y + h, bgTop, bgBot);
        UiDrawHelper.drawBorder(context, x, y, w, h, borderCol);

        // Adds a light line just inside the top edge and a darker line just inside the bottom
        // edge, only when the button is larger than 4 pixels in both directions.
        if (h > 4 && w > 4) {
            context.fill(x + 1, y + 1, x + w - 1, y + 2,
                    hovered ? 0x77FFFFFF : 0x40FFFFFF);
            context.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, 0x551A1F5C);
        }

        String label = getMessage() != null ? getMessage().getString().trim() : "";
        Font font = getFontSafe();
        int iconW = 12;
        int iconH = 9;
        int iconY = y + (h - iconH) / 2;

        // The icon and label are centered together as one group. Example: w = 80 and a text width
        // of 40 give groupW = 12 + 4 + 40 = 56 and startX = x + 12. The group starts at least 4
        // pixels from the left. Narrow buttons or empty labels fall through to the icon alone.
        if (font != null && !label.isEmpty() && w >= 42) {
            // Reserves room for the 12-pixel icon plus padding, with a minimum text width of 8.
            String fitted = UiDrawHelper.truncatePlain(font, label, Math.max(8, w - iconW - 12));
            int gap = 4;
            int groupW = iconW + gap + font.width(fitted);
            int startX = x + Math.max(4, (w - groupW) / 2);
            drawDiscordClydeIcon(context, startX, iconY, textCol, eyeCol, 0x66161B52);
            context.text(font, fitted, startX + iconW + gap, y + (h - 8) / 2, textCol);
        } else {
            int iconX = x + (w - iconW) / 2;
            drawDiscordClydeIcon(context, iconX, iconY, textCol, eyeCol, 0x66161B52);
        }
    }

    /** Discord Clyde mascot drawn as a small pixel-art head. */
    private static void drawDiscordClydeIcon(GuiGraphicsExtractor context, int ix, int iy, int bodyCol, int eyeCol, int shadowCol) {
        // drop shadow
        context.fill(ix + 1, iy + 7, ix + 11, iy + 8, shadowCol);
        context.fill(ix + 2, iy + 9, ix + 4, iy + 10, shadowCol);
        context.fill(ix + 8, iy + 9, ix + 10, iy + 10, shadowCol);
        // skull dome antennae
        context.fill(ix + 2, iy, ix + 5, iy + 1, bodyCol);
        context.fill(ix + 7, iy, ix + 10, iy + 1, bodyCol);
        // main head block
        context.fill(ix + 1, iy + 1, ix + 11, iy + 3, bodyCol);
        context.fill(ix, iy + 3, ix + 12, iy + 6, bodyCol);
        context.fill(ix + 1, iy + 6, ix + 11, iy + 7, bodyCol);
        // jaw
        context.fill(ix + 1, iy + 7, ix + 4, iy + 8, bodyCol);
        context.fill(ix + 8, iy + 7, ix + 11, iy + 8, bodyCol);
        context.fill(ix + 2, iy + 8, ix + 4, iy + 9, bodyCol);
        context.fill(ix + 8, iy + 8, ix + 10, iy + 9, bodyCol);
        // eyes
        context.fill(ix + 3, iy + 4, ix + 5, iy + 6, eyeCol);
        context.fill(ix + 7, iy + 4, ix + 9, iy + 6, eyeCol);
    }

    /**
     * Any failure while reaching the client yields null, and callers then skip their text drawing.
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

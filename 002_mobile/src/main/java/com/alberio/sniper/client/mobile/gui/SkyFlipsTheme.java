/*
 * Defines the fixed set of colour palettes the mobile GUI can be drawn with. Each constant bundles
 * a VIP flag, three labels, twenty-one packed ARGB colours and a chat prefix string, and
 * UiDrawHelper reads these directly through the public final fields. fromId turns a stored id into
 * a theme. resolveActive then limits non-VIP users to SLATE_TERMINAL and VIP users to the VIP
 * list, and nextVipTheme cycles through that list in its declared order.
 */
package com.alberio.sniper.client.mobile.gui;

import java.util.List;
import java.util.Locale;

public enum SkyFlipsTheme {
    /**
     * The only constant with vipOnly false, so resolveActive returns it for every non-VIP user,
     * and nextVipTheme, finding it outside the cycle, moves on to the first VIP theme.
     */
    SLATE_TERMINAL(
            false,
            "Slate",
            "Slate Terminal",
            "Precision Brokerage Workspace",
            -351399141, // shell top
            -267776491, // shell bottom
            -267051733, // header top
            -334424028, // header bottom
            -669638866, // surface
            -467719362, // surface raised
            -938206167, // card
            -433967033, // card hover
            -669505736, // card top
            -2012015076, // card vanished
            -14142136, // border subtle
            -12692882, // border strong
            -13058568, // accent primary
            -8530948, // accent highlight
            -10262799, // accent secondary
            -13315175, // positive
            -278748, // warning
            -495247, // danger
            -1906448, // text primary
            -7035976, // text secondary
            -10193781, // text muted
            "\u00A7b"
    ),

    /**
     * Default for VIP users: fromId returns it for a null, blank or unknown id, and resolveActive
     * returns it when the id names SLATE_TERMINAL. Like the other VIP entries, its border strong
     * and accent primary share one value.
     */
    IMPERIAL_OBSIDIAN(
            true,
            "Imperial",
            "Imperial Obsidian",
            "Lacquer Obsidian & 18k Champagne",
            -267843570, // shell top
            -200932086, // shell bottom
            -233500385, // header top
            -301003753, // header bottom
            -568978911, // surface
            -400483536, // surface raised
            -837611491, // card
            -366666188, // card hover
            -601744622, // card top
            -2011950568, // card vanished
            -12898270, // border subtle
            -2838729, // border strong
            -2838729, // accent primary
            -729190, // accent highlight
            -7643914, // accent secondary
            -13315175, // positive
            -680437, // warning
            -298619, // danger
            -461592, // text primary
            -3884901, // text secondary
            -8489886, // text muted
            "\u00A76"
    ),

    ROYAL_VELVET(
            true,
            "Velvet",
            "Royal Velvet",
            "Burgundy Velvet & Rose Gold",
            -267319283, // shell top
            -200669944, // shell bottom
            -232910824, // header top
            -300545262, // header bottom
            -568520680, // surface
            -399828957, // surface raised
            -837218795, // card
            -366077658, // card hover
            -601221604, // card top
            -2011819756, // card vanished
            -12114637, // border subtle
            -1923693, // border strong
            -1923693, // accent primary
            -469818, // accent highlight
            -4310434, // accent secondary
            -13315175, // positive
            -680437, // warning
            -298619, // danger
            -265484, // text primary
            -3034180, // text secondary
            -7574667, // text muted
            "\u00A7d"
    ),

    SOVEREIGN_EMERALD(
            true,
            "Emerald",
            "Sovereign Emerald",
            "British Racing Emerald & Brass",
            -267972338, // shell top
            -201061880, // shell bottom
            -233889509, // header top
            -301262828, // header bottom
            -569499622, // surface
            -401199065, // surface raised
            -838067434, // card
            -367512277, // card hover
            -602201067, // card top
            -2012211692, // card vanished
            -14597578, // border subtle
            -3168169, // border strong
            -3168169, // accent primary
            -993654, // accent highlight
            -15681151, // accent secondary
            -11870592, // positive
            -278748, // warning
            -298619, // danger
            -1247246, // text primary
            -5781574, // text secondary
            -10057862, // text muted
            "\u00A7a"
    ),

    MIDNIGHT_SAPPHIRE(
            true,
            "Sapphire",
            "Midnight Sapphire",
            "Geneva Sapphire & Brushed Platinum",
            -267973610, // shell top
            -201062642, // shell bottom
            -233825490, // header top
            -301263836, // header bottom
            -569370068, // surface
            -400938683, // surface raised
            -837937369, // card
            -367186355, // card hover
            -602462656, // card top
            -2012146403, // card vanished
            -14337442, // border subtle
            -3615514, // border strong
            -3615514, // accent primary
            -985601, // accent highlight
            -12877066, // accent secondary
            -13315175, // positive
            -278748, // warning
            -298619, // danger
            -920069, // text primary
            -5192997, // text secondary
            -9731935, // text muted
            "\u00A7b"
    ),

    /**
     * Last entry of VIP_THEMES, so nextVipTheme wraps from here back to IMPERIAL_OBSIDIAN.
     */
    BRONZE_NOIR(
            true,
            "Bronze",
            "Bronze Noir",
            "Smoked Onyx & Cognac Bronze",
            -267580920, // shell top
            -200800763, // shell bottom
            -233040623, // header top
            -300609523, // header bottom
            -568716272, // surface
            -399958248, // surface raised
            -837348850, // card
            -366140902, // card hover
            -601219822, // card top
            -2011819247, // card vanished
            -12307931, // border subtle
            -2520498, // border strong
            -2520498, // accent primary
            -669804, // accent highlight
            -5743310, // accent secondary
            -13315175, // positive
            -278748, // warning
            -298619, // danger
            -462357, // text primary
            -3426135, // text secondary
            -8031901, // text muted
            "\u00A76"
    );

    /**
     * Sets the cycle order for nextVipTheme, and index 0 is its fallback. A new VIP constant is
     * never cycled to until it is added here. List.of makes the list unmodifiable.
     */
    private static final List<SkyFlipsTheme> VIP_THEMES = List.of(
            IMPERIAL_OBSIDIAN,
            ROYAL_VELVET,
            SOVEREIGN_EMERALD,
            MIDNIGHT_SAPPHIRE,
            BRONZE_NOIR
    );

    /**
     * Selects the richer branch in drawShell and the corner ticks in drawInputFrame, and
     * resolveActive checks it before letting a VIP user keep a configured theme.
     */
    public final boolean vipOnly;
    /**
     * fromId also accepts this as an id, ignoring case. If two themes shared a label, or a label
     * equalled another constant's name, the first in declaration order would always win.
     */
    public final String shortLabel;
    public final String displayName;
    public final String subtitle;
    /**
     * All colour fields are packed ARGB ints with alpha in the top byte, so any alpha of 0x80 or
     * more makes the int negative; withAlpha keeps the low 24 bits and replaces that byte.
     */
    public final int shellBgTop;
    public final int shellBgBottom;
    public final int headerBgTop;
    public final int headerBgBottom;
    public final int surfaceBg;
    public final int surfaceRaisedBg;
    public final int cardBg;
    public final int cardHoverBg;
    public final int cardTopBg;
    public final int cardVanishedBg;
    public final int borderSubtle;
    public final int borderStrong;
    public final int accentPrimary;
    public final int accentHighlight;
    public final int accentSecondary;
    public final int positive;
    public final int warning;
    public final int danger;
    public final int textPrimary;
    public final int textSecondary;
    public final int textMuted;
    /**
     * Prefix string for chat text, beginning with the section sign; several themes share the same
     * value.
     */
    public final String chatAccent;

    /**
     * Every colour is an int passed by position, so the argument order in each constant must match
     * this list exactly. A swap still compiles and silently exchanges two colours.
     */
    SkyFlipsTheme(
            boolean vipOnly,
            String shortLabel,
            String displayName,
            String subtitle,
            int shellBgTop,
            int shellBgBottom,
            int headerBgTop,
            int headerBgBottom,
            int surfaceBg,
            int surfaceRaisedBg,
            int cardBg,
            int cardHoverBg,
            int cardTopBg,
            int cardVanishedBg,
            int borderSubtle,
            int borderStrong,
            int accentPrimary,
            int accentHighlight,
            int accentSecondary,
            int positive,
            int warning,
            int danger,
            int textPrimary,
            int textSecondary,
            int textMuted,
            String chatAccent
    ) {
        this.vipOnly = vipOnly;
        this.shortLabel = shortLabel;
        this.displayName = displayName;
        this.subtitle = subtitle;
        this.shellBgTop = shellBgTop;
        this.shellBgBottom = shellBgBottom;
        this.headerBgTop = headerBgTop;
        this.headerBgBottom = headerBgBottom;
        this.surfaceBg = surfaceBg;
        this.surfaceRaisedBg = surfaceRaisedBg;
        this.cardBg = cardBg;
        this.cardHoverBg = cardHoverBg;
        this.cardTopBg = cardTopBg;
        this.cardVanishedBg = cardVanishedBg;
        this.borderSubtle = borderSubtle;
        this.borderStrong = borderStrong;
        this.accentPrimary = accentPrimary;
        this.accentHighlight = accentHighlight;
        this.accentSecondary = accentSecondary;
        this.positive = positive;
        this.warning = warning;
        this.danger = danger;
        this.textPrimary = textPrimary;
        this.textSecondary = textSecondary;
        this.textMuted = textMuted;
        this.chatAccent = chatAccent;
    }

    public boolean isVipOnly() {
        return vipOnly;
    }

    /**
     * Returns the shared list itself; adding or removing through it throws
     * UnsupportedOperationException.
     */
    public static List<SkyFlipsTheme> vipThemes() {
        return VIP_THEMES;
    }

    /**
     * Trims the id and upper-cases it with Locale.ROOT, so the mapping does not depend on the
     * default locale. It then matches a constant name exactly or a shortLabel ignoring case: "
     * velvet " matches ROYAL_VELVET by label, and "royal_velvet" matches it by name. Null, blank
     * and unmatched ids all give IMPERIAL_OBSIDIAN, so this never returns null.
     */
    public static SkyFlipsTheme fromId(String id) {
        if (id == null || id.trim().isEmpty()) return IMPERIAL_OBSIDIAN;
        String norm = id.trim().toUpperCase(Locale.ROOT);
        for (SkyFlipsTheme theme : values()) {
            if (theme.name().equals(norm) || theme.shortLabel.equalsIgnoreCase(norm)) {
                return theme;
            }
        }
        return IMPERIAL_OBSIDIAN;
    }

    /**
     * Non-VIP users always get SLATE_TERMINAL, whatever is configured. VIP users keep the
     * configured theme only if it is VIP-only, so a VIP whose id is "slate" gets
     * IMPERIAL_OBSIDIAN.
     */
    public static SkyFlipsTheme resolveActive(boolean isVip, String configuredId) {
        if (!isVip) return SLATE_TERMINAL;
        SkyFlipsTheme candidate = fromId(configuredId);
        return candidate.vipOnly ? candidate : IMPERIAL_OBSIDIAN;
    }

    /**
     * Steps to the next VIP theme and wraps around: from BRONZE_NOIR (index 4) it takes (4 + 1) %
     * 5 = 0, which is IMPERIAL_OBSIDIAN. A theme not in the list, such as SLATE_TERMINAL, gives
     * index -1 and jumps to the first entry.
     */
    public static SkyFlipsTheme nextVipTheme(SkyFlipsTheme current) {
        int idx = VIP_THEMES.indexOf(current);
        if (idx < 0) return VIP_THEMES.get(0);
        return VIP_THEMES.get((idx + 1) % VIP_THEMES.size());
    }
}

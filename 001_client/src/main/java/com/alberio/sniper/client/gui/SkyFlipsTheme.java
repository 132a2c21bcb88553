/*
 * Defines fixed color palettes as enum constants. Each holds a VIP flag, three labels, 21 ARGB
 * colors (backgrounds, borders, accents, status and text) and a chat accent string. GUI code reads
 * the colors straight from the public final fields. The static helpers turn a stored id into a
 * palette and decide which palettes a user may have: fromId parses leniently with
 * IMPERIAL_OBSIDIAN as its fallback, resolveActive gives non-VIP users SLATE_TERMINAL and VIP
 * users only vipOnly palettes, and nextVipTheme cycles through the VIP list.
 */
package com.alberio.sniper.client.gui;

import java.util.List;
import java.util.Locale;

/**
 * Color palettes for the SkyFlips trading dashboard.
 * VIP members may choose among the VIP-only palettes below.
 */
public enum SkyFlipsTheme {
    /**
     * Arguments follow the constructor order: vipOnly, shortLabel, displayName, subtitle, the 21
     * colors from shellBgTop to textMuted, then chatAccent. This is the only palette with vipOnly
     * false, and resolveActive returns it for every non-VIP user.
     */
    SLATE_TERMINAL(
            false, "Slate", "Slate Terminal",
            "Precision Brokerage Workspace",
            0xEB0E131B, 0xF00A0E15,
            0xF0151D2B, 0xEC111824,
            0xD8161F2E, 0xE41F2B3E,
            0xC8141C29, 0xE6223047,
            0xD8182738, 0x8813161C,
            0xFF283548, 0xFF3E526E,
            0xFF38BDF8, 0xFF7DD3FC,
            0xFF6366F1, 0xFF34D399,
            0xFFFBBF24, 0xFFF87171,
            0xFFE2E8F0, 0xFF94A3B8,
            0xFF64748B, "§b"
    ),
    /**
     * The fallback palette for fromId, resolveActive and SkyFlipsButton, and the first entry in
     * VIP_THEMES.
     */
    IMPERIAL_OBSIDIAN(
            true, "Imperial", "Imperial Obsidian",
            "Lacquer Obsidian & 18k Champagne",
            0xF009080E, 0xF406050A,
            0xF215111F, 0xEE0F0C17,
            0xDE161221, 0xE8211B30,
            0xCE13101D, 0xEA251E34,
            0xDC221B12, 0x88141218,
            0xFF3B3022, 0xFFD4AF37,
            0xFFD4AF37, 0xFFF4DF9A,
            0xFF8B5CF6, 0xFF34D399,
            0xFFF59E0B, 0xFFFB7185,
            0xFFF8F4E8, 0xFFC4B89B,
            0xFF7E7462, "§6"
    ),
    ROYAL_VELVET(
            true, "Velvet", "Royal Velvet",
            "Burgundy Velvet & Rose Gold",
            0xF011080D, 0xF40A0508,
            0xF21E1018, 0xEE160B12,
            0xDE1D1018, 0xE82B1823,
            0xCE190E15, 0xEA2E1926,
            0xDC2A161C, 0x88161114,
            0xFF472533, 0xFFE2A593,
            0xFFE2A593, 0xFFF8D4C6,
            0xFFBE3A5E, 0xFF34D399,
            0xFFF59E0B, 0xFFFB7185,
            0xFFFBF2F4, 0xFFD1B3BC,
            0xFF8C6B75, "§d"
    ),
    SOVEREIGN_EMERALD(
            true, "Emerald", "Sovereign Emerald",
            "British Racing Emerald & Brass",
            0xF007110E, 0xF4040A08,
            0xF20F211B, 0xEE0B1814,
            0xDE0E201A, 0xE8163027,
            0xCE0C1B16, 0xEA18352B,
            0xDC1B2415, 0x88101614,
            0xFF214236, 0xFFCFA857,
            0xFFCFA857, 0xFFF0D68A,
            0xFF10B981, 0xFF4ADE80,
            0xFFFBBF24, 0xFFFB7185,
            0xFFECF7F2, 0xFFA7C7BA,
            0xFF66877A, "§a"
    ),
    MIDNIGHT_SAPPHIRE(
            true, "Sapphire", "Midnight Sapphire",
            "Geneva Sapphire & Brushed Platinum",
            0xF0070C16, 0xF404070E,
            0xF2101B2E, 0xEE0B1424,
            0xDE101A2C, 0xE81A2945,
            0xCE0E1727, 0xEA1D2E4D,
            0xDC172640, 0x8811151D,
            0xFF253A5E, 0xFFC8D4E6,
            0xFFC8D4E6, 0xFFF0F5FF,
            0xFF3B82F6, 0xFF34D399,
            0xFFFBBF24, 0xFFFB7185,
            0xFFF1F5FB, 0xFFB0C2DB,
            0xFF6B80A1, "§b"
    ),
    BRONZE_NOIR(
            true, "Bronze", "Bronze Noir",
            "Smoked Onyx & Cognac Bronze",
            0xF00D0A08, 0xF4080605,
            0xF21C1511, 0xEE15100D,
            0xDE1A1410, 0xE8291F18,
            0xCE17120E, 0xEA2D221A,
            0xDC2A1D12, 0x88161311,
            0xFF443225, 0xFFD98A4E,
            0xFFD98A4E, 0xFFF5C794,
            0xFFA85D32, 0xFF34D399,
            0xFFFBBF24, 0xFFFB7185,
            0xFFF8F1EB, 0xFFCBB8A9,
            0xFF857163, "§6"
    );

    /**
     * Fixes the cycle order for nextVipTheme. It should contain exactly the vipOnly constants,
     * because resolveActive checks the flag while cycling walks this list, and a non-VIP entry
     * here would be replaced by IMPERIAL_OBSIDIAN when resolved. List.of gives an immutable list,
     * so it can be handed out as it is.
     */
    private static final List<SkyFlipsTheme> VIP_THEMES = List.of(
            IMPERIAL_OBSIDIAN, ROYAL_VELVET, SOVEREIGN_EMERALD, MIDNIGHT_SAPPHIRE, BRONZE_NOIR
    );

    /**
     * Checked directly by resolveActive, and through isVipOnly by SkyFlipsButton, which adds
     * VIP-only decorations.
     */
    public final boolean vipOnly;
    /**
     * Shown on swatch buttons and accepted by fromId as an alternative id, ignoring case.
     */
    public final String shortLabel;
    public final String displayName;
    public final String subtitle;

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
     * A Minecraft section-sign formatting code string; some palettes share the same code.
     */
    public final String chatAccent;

    SkyFlipsTheme(boolean vipOnly, String shortLabel, String displayName, String subtitle,
                  int shellBgTop, int shellBgBottom, int headerBgTop, int headerBgBottom,
                  int surfaceBg, int surfaceRaisedBg, int cardBg, int cardHoverBg,
                  int cardTopBg, int cardVanishedBg, int borderSubtle, int borderStrong,
                  int accentPrimary, int accentHighlight, int accentSecondary,
                  int positive, int warning, int danger, int textPrimary, int textSecondary,
                  int textMuted, String chatAccent) {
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

    public static List<SkyFlipsTheme> vipThemes() {
        return VIP_THEMES;
    }

    /**
     * Trims the id and upper-cases it with Locale.ROOT, so the result does not depend on the
     * default locale, then matches either the enum name exactly or shortLabel ignoring case. For
     * example, " velvet " becomes "VELVET" and matches ROYAL_VELVET by its shortLabel. Null, blank
     * or unknown ids give IMPERIAL_OBSIDIAN, so the result is never null.
     */
    public static SkyFlipsTheme fromId(String id) {
        if (id == null || id.trim().isEmpty()) {
            return IMPERIAL_OBSIDIAN;
        }
        String norm = id.trim().toUpperCase(Locale.ROOT);
        for (SkyFlipsTheme theme : values()) {
            if (theme.name().equals(norm) || theme.shortLabel.equalsIgnoreCase(norm)) {
                return theme;
            }
        }
        return IMPERIAL_OBSIDIAN;
    }

    /**
     * The VIP check comes first, so a non-VIP user always gets SLATE_TERMINAL whatever is
     * configured. For a VIP user, "slate" resolves to SLATE_TERMINAL, which is not vipOnly, so
     * IMPERIAL_OBSIDIAN is returned.
     */
    public static SkyFlipsTheme resolveActive(boolean isVip, String configuredId) {
        if (!isVip) {
            return SLATE_TERMINAL;
        }
        SkyFlipsTheme candidate = fromId(configuredId);
        return candidate.vipOnly ? candidate : IMPERIAL_OBSIDIAN;
    }

    /**
     * Wraps from the last entry to the first through the modulo; for example, BRONZE_NOIR at index
     * 4 of 5 leads to index 0, IMPERIAL_OBSIDIAN. A palette that is not in the list, such as
     * SLATE_TERMINAL, restarts the cycle at the first entry.
     */
    public static SkyFlipsTheme nextVipTheme(SkyFlipsTheme current) {
        int idx = VIP_THEMES.indexOf(current);
        if (idx < 0) {
            return VIP_THEMES.get(0);
        }
        return VIP_THEMES.get((idx + 1) % VIP_THEMES.size());
    }
}

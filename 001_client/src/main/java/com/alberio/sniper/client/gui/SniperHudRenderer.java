/*
 * Draws a small two-line status box over the game view as a HUD layer, redrawn every frame. render
 * reads shared client state: the connection flag, the auto-inspect and auto-buy switches, the
 * first sorted flip and the session counters. It builds the text, sizes the box to fit and places
 * it in the configured corner using the active theme's colors. Nothing is drawn when the HUD
 * setting is off, the client or window is unavailable, or any screen is open.
 */
package com.alberio.sniper.client.gui;

import com.google.gson.JsonObject;
import com.alberio.sniper.client.AhSniperClient;
import com.alberio.sniper.client.AutoInspectManager;
import com.alberio.sniper.client.JsonUtil;
import com.alberio.sniper.client.SessionStatsTracker;
import com.alberio.sniper.client.SniperConfigManager;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * Optional in-world HUD overlay showing top flip profit, session throughput,
 * and live connection state when {@link SniperConfigManager#isEffectiveVipHudEnabled()}.
 */
public final class SniperHudRenderer {

    /**
     * Holds only static members and is never instantiated.
     */
    private SniperHudRenderer() {
    }

    /**
     * Adds the element after the existing HUD layers under the ah_sniper:vip_hud id. The delta
     * tracker is ignored because the drawing has no animation.
     */
    public static void register() {
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("ah_sniper", "vip_hud"),
                (extractor, deltaTracker) -> render(extractor));
    }

    public static void render(GuiGraphicsExtractor extractor) {
        if (!SniperConfigManager.isEffectiveVipHudEnabled()) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.font == null || client.getWindow() == null) {
            return;
        }
        // Hide overlay while any screen is open.
        if (client.screen != null) {
            return;
        }

        int guiW = client.getWindow().getGuiScaledWidth();
        int guiH = client.getWindow().getGuiScaledHeight();
        if (guiW <= 0 || guiH <= 0) {
            return;
        }

        SkyFlipsTheme theme = SniperConfigManager.getActiveTheme();
        Font font = client.font;

        boolean connected = AhSniperClient.IS_CONNECTED.get();
        boolean inspectOn = AutoInspectManager.isEnabled();
        boolean buyOn = AutoInspectManager.isAutoBuyEnabled();
        // Auto-buy outranks inspect, so with both on the tag reads Auto-Buy; with neither on it
        // reads Alerts.
        String stateTag = buyOn ? "Auto-Buy" : (inspectOn ? "Inspect" : "Alerts");

        String topStr = "Standby";
        List<JsonObject> flips = AhSniperClient.getSortedFlips();
        if (!flips.isEmpty()) {
            JsonObject top = flips.get(0);
            // Uses net_profit, falling back to profit and then to 0 when neither key is present. A
            // zero or negative profit leaves the text at Standby.
            long profit = JsonUtil.getLong(top, "net_profit", JsonUtil.getLong(top, "profit", 0L));
            if (profit > 0) {
                topStr = "+" + SniperConfigManager.formatCompact(profit);
            }
        }

        String line1 = "✦ SkyFlips · " + stateTag + " · " + (connected ? "Live" : "Offline");
        // The estimated-profit suffix is shown only when the value is positive.
        String line2 = "Top: " + topStr
                + "  |  Seen: " + SessionStatsTracker.getFlipsSeen()
                + (SessionStatsTracker.getEstimatedProfitInspected() > 0
                ? " (+" + SniperConfigManager.formatCompact(SessionStatsTracker.getEstimatedProfitInspected()) + ")"
                : "");

        // The width fits the wider line plus 16px of padding, capped at the screen width minus 12
        // and floored at 128, and the floor wins on screens narrower than 140. For example, a
        // 150px line on a 400px screen gives 166.
        int boxW = Math.max(128, Math.min(guiW - 12, Math.max(font.width(line1), font.width(line2)) + 16));
        int boxH = 26;
        int pad = 6;

        int x;
        int y;
        String corner = SniperConfigManager.getVipHudCorner();
        // Unrecognized corner values fall to TOP_RIGHT. The bottom corners keep 8px from the
        // bottom edge and never place the box above y=6.
        switch (corner) {
            case "TOP_LEFT" -> {
                x = pad;
                y = pad;
            }
            case "BOTTOM_LEFT" -> {
                x = pad;
                y = Math.max(6, guiH - boxH - 8);
            }
            case "BOTTOM_RIGHT" -> {
                x = Math.max(6, guiW - boxW - pad);
                y = Math.max(6, guiH - boxH - 8);
            }
            default -> { // TOP_RIGHT
                x = Math.max(6, guiW - boxW - pad);
                y = pad;
            }
        }

        extractor.fillGradient(x, y, x + boxW, y + boxH, theme.headerBgTop, theme.shellBgBottom);
        // While offline, the border switches to the warning color.
        UiDrawHelper.drawBorder(extractor, x, y, boxW, boxH, connected ? theme.accentPrimary : theme.warning);
        UiDrawHelper.drawCornerTicks(extractor, x, y, boxW, boxH, 4, theme.accentHighlight);

        extractor.text(font, line1, x + 7, y + 4, theme.accentHighlight);
        // The second line turns to the positive color as soon as any flip is listed, even when the
        // top one still reads Standby.
        extractor.text(font, line2, x + 7, y + 14, flips.isEmpty() ? theme.textSecondary : theme.positive);
    }
}

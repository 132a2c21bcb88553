/*
 * Draws a small floating status button on the gameplay HUD and turns taps on it into opening
 * MobileFlipScreen. register hooks render into the HUD element registry. render and
 * handleGameplayTouch both get the rectangle from computeButtonWidth and computeButtonBounds, so
 * the drawn button and the tap area always match the current config. Both do nothing while any
 * screen is open. The width follows the effective VIP expanded setting and the position follows
 * the configured corner.
 */
package com.alberio.sniper.client.mobile.gui;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.Window;
import com.alberio.sniper.client.mobile.AhSniperMobileClient;
import com.alberio.sniper.client.mobile.AutoInspectManager;
import com.alberio.sniper.client.mobile.JsonUtil;
import com.alberio.sniper.client.mobile.MobileConfigManager;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class MobileHudRenderer {
    public static final int BUTTON_WIDTH = 76;
    public static final int VIP_EXPANDED_WIDTH = 114;
    public static final int BUTTON_HEIGHT = 24;

    public static void register() {
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("ah_sniper_mobile", "hud_overlay"),
                (context, tickDelta) -> render(context));
    }

    /**
     * Expanded mode draws a second line with the top flip's profit, so it uses the wider 114 size
     * instead of 76.
     */
    public static int computeButtonWidth() {
        return MobileConfigManager.isEffectiveVipHudExpanded() ? VIP_EXPANDED_WIDTH : BUTTON_WIDTH;
    }

    /**
     * Returns only the top-left {x, y}; callers add the width from computeButtonWidth and
     * BUTTON_HEIGHT themselves. Any unrecognised corner falls to the top-right default. Example: a
     * 480x270 GUI with width 76 puts BOTTOM_RIGHT at {398, 218}, from 480-76-6 and 270-24-28.
     * Math.max keeps at least 6 pixels from the left and top edges when the window is too small
     * for the subtraction.
     */
    public static int[] computeButtonBounds(int guiWidth, int guiHeight) {
        int btnW = computeButtonWidth();
        return switch (MobileConfigManager.getHudCorner()) {
            case "TOP_LEFT" -> new int[] { 6, 6 };
            case "BOTTOM_LEFT" -> new int[] { 6, Math.max(6, guiHeight - BUTTON_HEIGHT - 28) };
            case "BOTTOM_RIGHT" -> new int[] { Math.max(6, guiWidth - btnW - 6), Math.max(6, guiHeight - BUTTON_HEIGHT - 28) };
            default -> new int[] { Math.max(6, guiWidth - btnW - 6), 6 };
        };
    }

    /**
     * Handles a tap event on the gameplay screen if the floating HUD button is active.
     * 
     * @return true if the tap was consumed (prevents native minecraft screen interaction), false otherwise.
     */
    public static boolean handleGameplayTouch(Minecraft client, double rawXpos, double rawYpos) {
        if (!MobileConfigManager.isHudButtonEnabled() || client == null || client.player == null || client.screen != null) {
            return false;
        }

        // While the cursor is grabbed the touch is left to the game and the button never reacts.
        if (client.mouseHandler != null && client.mouseHandler.isMouseGrabbed()) {
            return false;
        }

        Window window = client.getWindow();
        if (window == null) return false;

        int screenWidth = window.getScreenWidth();
        int screenHeight = window.getScreenHeight();
        int guiWidth = window.getGuiScaledWidth();
        int guiHeight = window.getGuiScaledHeight();

        // Guards the divisions in the scaling below against zero-sized windows.
        if (screenWidth <= 0 || screenHeight <= 0 || guiWidth <= 0 || guiHeight <= 0) return false;

        // Scale raw window coordinates down to GUI scaled layout coordinates
        double mouseX = rawXpos * guiWidth / screenWidth;
        // Example: a raw x of 1800 on a 1920-wide window with a GUI width of 480 maps to
        // 1800*480/1920 = 450.
        double mouseY = rawYpos * guiHeight / screenHeight;

        int btnW = computeButtonWidth();
        int[] pos = computeButtonBounds(guiWidth, guiHeight);
        int btnX = pos[0];
        int btnY = pos[1];

        // The edges are inclusive, so a tap exactly on the right or bottom border still counts.
        if (mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY <= btnY + BUTTON_HEIGHT) {
            // Returning true afterwards tells the caller the touch was used.
            client.setScreen(new MobileFlipScreen());
            return true;
        }

        return false;
    }

    public static void render(GuiGraphicsExtractor context) {
        if (!MobileConfigManager.isHudButtonEnabled()) {
            return;
        }

        Minecraft client = Minecraft.getInstance();
        if (client == null || client.font == null || client.getWindow() == null) {
            return;
        }

        // Nothing is drawn while a screen is open, which matches the client.screen check in
        // handleGameplayTouch.
        if (client.screen != null) {
            return;
        }

        Window window = client.getWindow();
        int guiWidth = window.getGuiScaledWidth();
        int guiHeight = window.getGuiScaledHeight();
        if (guiWidth <= 0 || guiHeight <= 0) {
            return;
        }

        Font font = client.font;
        SkyFlipsTheme theme = MobileConfigManager.getActiveTheme();
        boolean vipTheme = theme.isVipOnly();
        boolean expanded = MobileConfigManager.isEffectiveVipHudExpanded();
        int btnW = computeButtonWidth();
        int[] pos = computeButtonBounds(guiWidth, guiHeight);
        int btnX = pos[0];
        int btnY = pos[1];

        boolean connected = AhSniperMobileClient.IS_CONNECTED.get();
        boolean auto = AutoInspectManager.isEnabled();

        context.fillGradient(btnX, btnY, btnX + btnW, btnY + BUTTON_HEIGHT,
                theme.headerBgTop, theme.shellBgBottom);
        // The border switches to the accent colour only while IS_CONNECTED is set.
        int borderColor = connected ? theme.accentPrimary : theme.borderSubtle;
        UiDrawHelper.drawBorder(context, btnX, btnY, btnW, BUTTON_HEIGHT, borderColor);
        if (vipTheme) {
            UiDrawHelper.drawCornerTicks(context, btnX, btnY, btnW, BUTTON_HEIGHT, 4, theme.accentHighlight);
        }

        // The § codes colour the dot green when connected and red when not.
        String dot = connected ? "§a●" : "§c●";
        String crest = vipTheme ? theme.chatAccent + "✦ " : "§b◆ ";
        String modeTag = auto ? "§eAUTO" : "§fAH";

        if (expanded) {
            List<JsonObject> flips = AhSniperMobileClient.getSortedFlips();
            String sub = "Standby";
            if (!flips.isEmpty()) {
                JsonObject top = flips.get(0);
                // Reads net_profit first, then profit, then 0 when neither key is present.
                long profit = JsonUtil.getLong(top, "net_profit", JsonUtil.getLong(top, "profit", 0L));
                // A top profit of zero or less shows the flip count instead, e.g. "3 Flips".
                sub = profit > 0 ? "+" + MobileConfigManager.formatCompact(profit) : (flips.size() + " Flips");
            }
            // In the 24-pixel-high button the expanded layout uses two rows at offsets 3 and 13,
            // while the collapsed layout uses one row at 8.
            context.centeredText(font, Component.literal(crest + modeTag + " " + dot), btnX + btnW / 2, btnY + 3, 0xFFFFFFFF);
            context.centeredText(font, sub, btnX + btnW / 2, btnY + 13,
                    flips.isEmpty() ? theme.textSecondary : theme.positive);
        } else {
            context.centeredText(font, Component.literal(crest + modeTag + " " + dot), btnX + btnW / 2, btnY + 8, 0xFFFFFFFF);
        }
    }
}

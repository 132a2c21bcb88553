/*
 * Draws a valuation panel beside the auction inspect and purchase-confirm containers, and a
 * highlight badge on slot 11 of the confirm screen, using flip records held as JSON. Each frame a
 * flip is chosen from the last inspected snapshot, from the sniper session's current UUID, or by
 * matching the item in slot 13, and the item in slot 31 decides whether the banner shows ended,
 * unaffordable, grace countdown or purchasable. Formatted text for a flip is built once into
 * CachedOverlayModel and reused until the flip UUID or panel size changes. Static fields shared
 * across frames hold the snapshot, the slot 13 lookup cache and the UUIDs that already had each
 * countdown sound, so clearLastInspectedFlip resets them together. register must be called once to
 * hook every container screen.
 */
package com.alberio.sniper.client.mobile.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.alberio.sniper.client.mobile.AhSniperMobileClient;
import com.alberio.sniper.client.mobile.AutoInspectManager;
import com.alberio.sniper.client.mobile.JsonUtil;
import com.alberio.sniper.client.mobile.MobileConfigManager;
import com.alberio.sniper.client.mobile.ScoreboardHelper;
import com.alberio.sniper.client.mobile.SessionStatsTracker;
import com.alberio.sniper.client.mobile.SoundHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

/**
 * Draws the flip valuation panel next to auction inspect and confirm containers,
 * plus a highlight badge over the confirm button on the purchase confirmation screen.
 */
public class MobileAuctionOverlayRenderer {

    /**
     * Snapshots older than this many milliseconds (two minutes) are ignored by
     * getLastInspectedFlip, though they stay stored until they are cleared or replaced.
     */
    private static final long EXPIRY_MS = 120000L;

    /**
     * Stores the flip with the current wall-clock time, or clears it on null, and drops
     * cachedModel so the next frame rebuilds the text for the new flip. Every non-null call also
     * records an inspection in the session stats, including repeat calls for the same flip, using
     * net_profit with profit as fallback and 0 when both are absent.
     */
    public static void setLastInspectedFlip(JsonObject flip) {
        lastSnapshot = flip != null ? new OverlayFlipSnapshot(flip, System.currentTimeMillis()) : null;
        cachedModel = null; // Invalidate model on flip update
        // Record flip inspected in session stats
        if (flip != null) {
            // A missing uuid is passed on as an empty string rather than null.
            String uuid = JsonUtil.getString(flip, "uuid", "");
            String name = JsonUtil.getString(flip, "item_name", JsonUtil.getString(flip, "name", "Item"));
            long profit = JsonUtil.getLong(flip, "net_profit", JsonUtil.getLong(flip, "profit", 0L));
            SessionStatsTracker.recordFlipInspected(uuid, name, profit);
        }
    }

    /**
     * Reads the volatile field once into a local, so the null check and the age check see the same
     * snapshot even if another thread replaces it. Example: stored at t=1,000,000 ms and read at
     * t=1,120,000 gives an age of exactly 120,000 and still returns the flip; one millisecond
     * later it returns null.
     */
    public static JsonObject getLastInspectedFlip() {
        OverlayFlipSnapshot snap = lastSnapshot;
        if (snap != null && (System.currentTimeMillis() - snap.timestampMs()) <= EXPIRY_MS) {
            return snap.flip();
        }
        return null;
    }

    /**
     * Resets every piece of shared overlay state at once: the snapshot, the three sound UUIDs so
     * the chime and beats can play again for the same flip, the slot 13 lookup cache, and the
     * built text model.
     */
    public static void clearLastInspectedFlip() {
        lastSnapshot = null;
        lastBeat100Uuid = null;
        lastBeat50Uuid = null;
        lastChimedUuid = null;
        lastSlot13Stack = null;
        cachedSlot13Flip = null;
        lastSlot13CheckMs = 0L;
        cachedModel = null;
    }

    /**
     * Alias that performs the same full reset.
     */
    public static void clearCache() {
        clearLastInspectedFlip();
    }

    /**
     * Plays the ready chime and the two countdown beats once per flip for ultra snipes.
     */
    public static void evaluateCountdownAudio(String flipUuid, boolean isUltraSnipe, boolean isBed, boolean isPurchasable, double remainingSec) {
        // Each sound is gated by storing the UUID it last played for, so calling this every frame
        // plays it once per flip. The comparison ignores case, and a null stored UUID never
        // matches, so the first call always plays.
        if (!isUltraSnipe || flipUuid == null || flipUuid.isEmpty()) {
            return;
        }

        // Purchasable takes precedence over the countdown: in a frame where the flip is
        // purchasable, no beat is considered.
        if (isPurchasable) {
            if (!flipUuid.equalsIgnoreCase(lastChimedUuid)) {
                lastChimedUuid = flipUuid;
                SoundHelper.playSnipeReadyChime();
            }
        } else if (isBed) {
            // 2-Beep Metronome structure
            if (remainingSec <= 1.0 && remainingSec > 0.5) {
                // The first beat fires in the window (0.5, 1.0] seconds and the second in (0.0,
                // 0.5]; a frame gap that jumps over a window skips that beat, and at exactly 0
                // neither plays. Example: remainingSec 0.73 plays the 0.8 pitch beat once, and a
                // later frame at 0.31 plays the 1.2 pitch beat once.
                if (!flipUuid.equalsIgnoreCase(lastBeat100Uuid)) {
                    lastBeat100Uuid = flipUuid;
                    SoundHelper.playCountdownBeat(0.8f); // Lower pitch (approaching 1s)
                }
            } else if (remainingSec <= 0.5 && remainingSec > 0.0) {
                if (!flipUuid.equalsIgnoreCase(lastBeat50Uuid)) {
                    lastBeat50Uuid = flipUuid;
                    SoundHelper.playCountdownBeat(1.2f); // Higher pitch (approaching 0s)
                }
            }
        }
    }

    /**
     * Immutable text and layout values for one flip at one panel size, built once with the font so
     * per-frame drawing only emits ready components. renderAuctionOverlayInternal rebuilds it
     * whenever the flip UUID, panel width or available height differs from the stored one.
     */
    public static class CachedOverlayModel {
        public final String flipUuid;
        public final int panelWidth;
        public final int maxAvailableHeight;
        
        public final String displayNameFormatted;
        public final String buyPriceFormatted;
        public final String targetSellFormatted;
        public final String profitFormatted;
        public final String confFormatted;

        public final Component displayNameComp;
        public final Component buyPriceComp;
        public final Component targetSellComp;
        public final Component profitComp;
        public final Component confComp;
        public final int confColor;

        public final String secondaryMetaFormatted;
        public final Component secondaryMetaComp;
        public final boolean showSecondaryMeta;

        public final boolean craftCapped;
        public final int ultraTier;
        public final boolean isStableAcc;

        public final List<String> renderedUpgradeLines;
        public final List<Component> renderedUpgradeComps;
        /**
         * Row height of each upgrade line: 8 pixels when the available height is under 170, else
         * 10.
         */
        public final int lineHeight;

        /**
         * Each flip field is read with fallbacks: item_name then name, target_resell_price then
         * target_resell, net_profit then profit. Confidence defaults to MEDIUM with score 50, and
         * -1 marks an unknown time-to-sell or retention.
         */
        public CachedOverlayModel(JsonObject flip, Font font, int panelWidth, int maxAvailableHeight) {
            this.flipUuid = JsonUtil.getString(flip, "uuid", "");
            this.panelWidth = panelWidth;
            this.maxAvailableHeight = maxAvailableHeight;

            String name = JsonUtil.getString(flip, "item_name", JsonUtil.getString(flip, "name", "Auction Item"));
            String tier = JsonUtil.getString(flip, "tier", "COMMON");
            long buyPrice = JsonUtil.getLong(flip, "buy_price", 0L);
            long targetSell = JsonUtil.getLong(flip, "target_resell_price", JsonUtil.getLong(flip, "target_resell", 0L));
            long profit = JsonUtil.getLong(flip, "net_profit", JsonUtil.getLong(flip, "profit", 0L));
            double margin = JsonUtil.getDouble(flip, "margin_pct", 0.0);
            String confidence = JsonUtil.getString(flip, "confidence_label", "MEDIUM");
            double confScore = JsonUtil.getDouble(flip, "confidence_score", 50.0);
            double ttsHours = JsonUtil.getDouble(flip, "expected_tts_hours", -1.0);
            double retentionPct = JsonUtil.getDouble(flip, "retention_rate_pct", -1.0);
            
            this.craftCapped = JsonUtil.getBoolean(flip, "is_craft_capped", false);
            // Ultra tier and stable-accessory status come from AutoInspectManager and are stored
            // here so the banner choice does not evaluate them again each frame.
            this.ultraTier = AutoInspectManager.evaluateUltraTier(flip, profit, confidence, confScore);
            this.isStableAcc = AutoInspectManager.isStableAccessoryItem(flip);
            this.lineHeight = maxAvailableHeight < 170 ? 8 : 10;
            // The extra stats row needs at least 195 pixels of height and at least one positive
            // value. Example: height 180 hides it even with a 2.5 hour time-to-sell.
            this.showSecondaryMeta = maxAvailableHeight >= 195 && (ttsHours > 0.0 || retentionPct > 0.0);

            String rarityColor = getRarityColor(tier);
            String boldPrefix = rarityColor + "§l";
            // The name is trimmed with the bold rarity prefix counted in its width, leaving 6
            // pixels of margin on each side of the panel.
            String dName = truncateStyled(font, boldPrefix, name, panelWidth - 12);
            this.displayNameFormatted = boldPrefix + dName;
            this.displayNameComp = Component.literal(this.displayNameFormatted);

            this.buyPriceFormatted = "§7Buy Price: §6" + formatCompact(buyPrice);
            this.buyPriceComp = Component.literal(this.buyPriceFormatted);

            this.targetSellFormatted = "§7Target Sell: §6" + formatCompact(targetSell);
            this.targetSellComp = Component.literal(this.targetSellFormatted);

            // Locale.US keeps the decimal separator a dot whatever the system locale, and %%
            // prints a literal percent sign. Example: profit 2,340,000 and margin 18.44 give "Net
            // Profit: +2.3M (18.4%)" after the colour codes.
            this.profitFormatted = String.format(Locale.US, "§7Net Profit: §a+%s §7(%.1f%%)", formatCompact(profit), margin);
            this.profitComp = Component.literal(this.profitFormatted);

            String confColorCode = "HIGH".equalsIgnoreCase(confidence) ? "§a" : ("MEDIUM".equalsIgnoreCase(confidence) ? "§e" : "§c");
            // The numeric colour follows the same three-way choice as the code prefix above: HIGH,
            // MEDIUM, and anything else, including unknown labels.
            this.confColor = "HIGH".equalsIgnoreCase(confidence) ? 0xFF55FF55 : ("MEDIUM".equalsIgnoreCase(confidence) ? 0xFFFFAA00 : 0xFFFF5555);
            this.confFormatted = String.format(Locale.US, "§7Confidence: %s%s §8(%.0f%%)", confColorCode, confidence, confScore);
            this.confComp = Component.literal(this.confFormatted);

            if (this.showSecondaryMeta) {
                String ttsStr = ttsHours > 0.0 ? String.format(Locale.US, "§7TTS: §b~%.1fh", ttsHours) : "";
                String retStr = retentionPct > 0.0 ? String.format(Locale.US, "§7Ret: §e%.0f%%", retentionPct) : "";
                // The separator is added only when both parts exist; otherwise the concatenation
                // yields whichever one is set, or an empty string.
                this.secondaryMetaFormatted = !ttsStr.isEmpty() && !retStr.isEmpty() ? ttsStr + " §8| " + retStr : ttsStr + retStr;
            } else {
                this.secondaryMetaFormatted = "";
            }
            // An empty string maps to Component.empty, so drawing it shows nothing.
            this.secondaryMetaComp = this.secondaryMetaFormatted.isEmpty() ? Component.empty() : Component.literal(this.secondaryMetaFormatted);

            List<UpgradeEntry> rawUpgrades = new ArrayList<>();
            // calculations takes precedence, and value_lines is read only when calculations is
            // missing, null or not an array. Object entries in calculations carry a label and a
            // value, while string entries and all value_lines entries become raw text lines.
            if (JsonUtil.hasNonNull(flip, "calculations") && flip.get("calculations").isJsonArray()) {
                JsonArray arr = flip.getAsJsonArray("calculations");
                for (JsonElement el : arr) {
                    if (el == null || el.isJsonNull()) continue;
                    if (el.isJsonObject()) {
                        JsonObject obj = el.getAsJsonObject();
                        String label = JsonUtil.getString(obj, "label", "Upgrade");
                        long val = JsonUtil.getLong(obj, "value", 0L);
                        rawUpgrades.add(new UpgradeEntry(label, val));
                    } else if (el.isJsonPrimitive()) {
                        // Non-string primitives such as numbers are turned into their text form by
                        // getAsString.
                        rawUpgrades.add(new UpgradeEntry(el.getAsString()));
                    }
                }
            } else if (JsonUtil.hasNonNull(flip, "value_lines") && flip.get("value_lines").isJsonArray()) {
                JsonArray arr = flip.getAsJsonArray("value_lines");
                for (JsonElement el : arr) {
                    if (el == null || el.isJsonNull()) continue;
                    if (el.isJsonObject()) {
                        JsonObject obj = el.getAsJsonObject();
                        rawUpgrades.add(new UpgradeEntry(JsonUtil.getString(obj, "text", "")));
                    } else if (el.isJsonPrimitive()) {
                        rawUpgrades.add(new UpgradeEntry(el.getAsString()));
                    }
                }
            }

            // Limit list
            List<UpgradeEntry> clamped = new ArrayList<>();
            // At most six entries are kept, plus one summary row. Example: nine entries whose last
            // three values are 400k, 0 and 100k become six rows plus "+3 minor upgrades: +500k";
            // if those three sum to 0 or less, a raw "+3 more upgrades" line is shown instead.
            if (rawUpgrades.size() <= 6) {
                clamped.addAll(rawUpgrades);
            } else {
                for (int i = 0; i < 6; i++) clamped.add(rawUpgrades.get(i));
                int remainingCount = rawUpgrades.size() - 6;
                long remainingVal = 0;
                // Raw text entries carry value 0, so they add nothing to this sum.
                for (int i = 6; i < rawUpgrades.size(); i++) remainingVal += rawUpgrades.get(i).value;
                if (remainingVal > 0) {
                    clamped.add(new UpgradeEntry("+" + remainingCount + " minor upgrades", remainingVal));
                } else {
                    clamped.add(new UpgradeEntry("§8  • §7+" + remainingCount + " more upgrades"));
                }
            }

            // Fit lines to the panel width
            List<String> renderedLines = new ArrayList<>();
            // Rows use the same 6 pixel side margins as the name line.
            int maxRowWidth = panelWidth - 12;
            for (UpgradeEntry u : clamped) {
                if (!u.isRawText) {
                    String rightStr = ": §e+" + formatCompact(u.value);
                    int rightW = font.width(rightStr);
                    String prefix = "§8  • §7";
                    int prefixW = font.width(prefix);
                    // Label width left after the bullet prefix and the value suffix. Trimming
                    // happens only if more than 10 pixels remain, so on very narrow panels an
                    // overlong label is drawn whole. Example: a 144 wide panel gives 132 for the
                    // row; with a 10 pixel prefix and a 30 pixel value, a label wider than 92
                    // pixels loses one character at a time until it fits with ".." added.
                    int availLabelW = maxRowWidth - prefixW - rightW;
                    String label = u.label;
                    if (availLabelW > 10 && font.width(label) > availLabelW) {
                        // The loop never shortens the label below two characters, and trim removes
                        // a space left in front of the added dots.
                        while (label.length() > 2 && font.width(label + "..") > availLabelW) {
                            label = label.substring(0, label.length() - 1);
                        }
                        label = label.trim() + "..";
                    }
                    renderedLines.add(prefix + label + rightStr);
                } else {
                    String line = u.label;
                    // Raw lines with a colon that is not the last character are split at the last
                    // colon, so the value part on the right stays whole and only the left part is
                    // shortened. Example: "Enchant bonus: +4.1M" keeps ": +4.1M" and trims
                    // "Enchant bonus".
                    if (line.contains(":") && !line.endsWith(":")) {
                        int colonIdx = line.lastIndexOf(':');
                        String left = line.substring(0, colonIdx);
                        String right = line.substring(colonIdx);
                        int rightW = font.width(right);
                        int availLeftW = maxRowWidth - rightW;
                        if (availLeftW > 10 && font.width(left) > availLeftW) {
                            while (left.length() > 2 && font.width(left + "..") > availLeftW) {
                                left = left.substring(0, left.length() - 1);
                            }
                            left = left.trim() + "..";
                        }
                        renderedLines.add(left + right);
                    } else {
                        // Lines without a usable colon are trimmed as a whole, down to a minimum
                        // of three characters before the dots.
                        if (font.width(line) > maxRowWidth) {
                            while (line.length() > 3 && font.width(line + "..") > maxRowWidth) {
                                line = line.substring(0, line.length() - 1);
                            }
                            line = line.trim() + "..";
                        }
                        renderedLines.add(line);
                    }
                }
            }
            // List.copyOf returns unmodifiable lists, so drawing code cannot alter the shared
            // model.
            this.renderedUpgradeLines = List.copyOf(renderedLines);

            List<Component> upgradeComps = new ArrayList<>(renderedLines.size());
            for (String line : this.renderedUpgradeLines) {
                upgradeComps.add(Component.literal(line));
            }
            this.renderedUpgradeComps = List.copyOf(upgradeComps);
        }
    }

    /**
     * Single-entry cache of the last built model, volatile so a reset made on another thread is
     * seen by the render thread. It is rebuilt in renderAuctionOverlayInternal and set to null by
     * setLastInspectedFlip and clearLastInspectedFlip.
     */
    private static volatile CachedOverlayModel cachedModel = null;

    /**
     * Hooks every container screen after it initialises: the panel is drawn on the
     * after-background event and the confirm badge on the after-extract event. Adding the screen
     * to HOOKED_SCREENS first means a screen that is initialised again, such as after a resize,
     * does not get a second pair of listeners that would draw everything twice.
     */
    public static void register() {
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (screen instanceof AbstractContainerScreen<?>) {
                if (HOOKED_SCREENS.add(screen)) {
                    ScreenEvents.afterBackground(screen).register((backgroundScreen, extractor, mouseX, mouseY, tickDelta) -> {
                        // Any throwable from drawing is dropped, so a bad flip record cannot break
                        // the screen's own rendering.
                        try {
                            renderAuctionOverlay(backgroundScreen, extractor);
                        } catch (Throwable ignored) {
                        }
                    });
                    ScreenEvents.afterExtract(screen).register((extractedScreen, extractor, mouseX, mouseY, tickDelta) -> {
                        try {
                            renderConfirmPurchaseBadge(extractedScreen, extractor);
                        } catch (Throwable ignored) {
                        }
                    });
                }
            }
        });
    }

    /**
     * Shortens text until prefix + text + ".." fits maxWidth. The width is measured with the style
     * prefix, but the text is returned without it. Null (returned as empty), empty text, a
     * maxWidth of 8 or less, or text that already fits is returned unchanged. The loop keeps at
     * least two characters before the dots.
     */
    private static String truncateStyled(Font font, String stylePrefix, String text, int maxWidth) {
        if (text == null || text.isEmpty() || maxWidth <= 8) {
            return text != null ? text : "";
        }
        String prefix = stylePrefix != null ? stylePrefix : "";
        if (font.width(prefix + text) <= maxWidth) {
            return text;
        }
        String cur = text;
        while (cur.length() > 2 && font.width(prefix + cur + "..") > maxWidth) {
            cur = cur.substring(0, cur.length() - 1);
        }
        // Cutting can leave a lone § at the end, the start of a formatting code whose code letter
        // was removed; dropping it stops the dots from being read as that code.
        if (cur.endsWith("§")) {
            cur = cur.substring(0, cur.length() - 1);
        }
        return cur.trim() + "..";
    }

    /**
     * Formats a coin amount with at most one decimal and a k, M or B suffix, dropping a trailing
     * .0. The thresholds sit at the rounding points so a value never prints as 1000k: 999,500
     * rounds to 1.0 and prints "1M", while 999,499 prints "999k". Other examples: 850 prints
     * "850", 12,340 prints "12.3k", 150,000 prints "150k" because values of 100k and above use no
     * decimal, and -2,500 prints "-2.5k".
     */
    public static String formatCompact(long n) {
        long absValue = Math.abs(n);
        String sign = n < 0 ? "-" : "";
        if (absValue < 1000L) {
            return sign + absValue;
        }
        // Example: 999,950,000 gives 0.99995, which rounds to "1.0" and prints "1B"; 999,949,999
        // stays in the M branch as "999.9M".
        if (absValue >= 999_950_000L) {
            double v = absValue / 1_000_000_000.0;
            String s = String.format(java.util.Locale.US, "%.1f", v);
            if (s.endsWith(".0")) {
                s = s.substring(0, s.length() - 2);
            }
            return sign + s + "B";
        }
        if (absValue >= 999_500L) {
            double v = absValue / 1_000_000.0;
            String s = String.format(java.util.Locale.US, "%.1f", v);
            if (s.endsWith(".0")) {
                s = s.substring(0, s.length() - 2);
            }
            return sign + s + "M";
        }
        double v = absValue / 1_000.0;
        String s = v >= 100.0 ? String.format(java.util.Locale.US, "%.0f", v) : String.format(java.util.Locale.US, "%.1f", v);
        if (s.endsWith(".0")) {
            s = s.substring(0, s.length() - 2);
        }
        return sign + s + "k";
    }

    /**
     * Maps a tier name to a formatting code, ignoring case; null and unrecognised tiers fall back
     * to the same code as COMMON.
     */
    private static String getRarityColor(String tier) {
        if (tier == null) return "§f";
        return switch (tier.toUpperCase(Locale.US)) {
            case "COMMON" -> "§f";
            case "UNCOMMON" -> "§a";
            case "RARE" -> "§9";
            case "EPIC" -> "§5";
            case "LEGENDARY" -> "§6";
            case "MYTHIC" -> "§d";
            case "DIVINE" -> "§b";
            case "SPECIAL", "VERY_SPECIAL" -> "§c";
            default -> "§f";
        };
    }

    /**
     * Uses the first lore line that contains "buy it now:" or "price:" after formatting is
     * stripped and the text lowercased, and keeps only its digits. Example: "Buy it now: 1,250,000
     * coins" gives 1250000. A null or empty stack, no matching line, or a line with no digits
     * gives -1; a digit string too long for a long throws, is caught, and also gives -1.
     */
    private static long parseBuyItNowPrice(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return -1L;
        }
        try {
            ItemLore lore = stack.get(DataComponents.LORE);
            if (lore != null) {
                for (Component line : lore.lines()) {
                    String lineStr = ChatFormatting.stripFormatting(line.getString()).toLowerCase(Locale.ROOT);
                    if (lineStr.contains("buy it now:") || lineStr.contains("price:")) {
                        String digits = lineStr.replaceAll("[^0-9]", "");
                        if (!digits.isEmpty()) {
                            return Long.parseLong(digits);
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        return -1L;
    }

    /**
     * Public entry point that also swallows every throwable, so a direct caller gets the same
     * protection as the registered listener.
     */
    public static void renderAuctionOverlay(Screen screen, GuiGraphicsExtractor ctx) {
        try {
            renderAuctionOverlayInternal(screen, ctx);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Picks a flip for the open screen, checks it against the live items, then lays out and draws
     * the panel. Flips are resolved in order: the stored snapshot if not expired, the sniper
     * session's current UUID, a cross-check against slot 13 that may discard the snapshot, then a
     * slot 13 lookup by item UUID and finally by name and price. If none of these yields a flip,
     * nothing is drawn.
     */
    private static void renderAuctionOverlayInternal(Screen screen, GuiGraphicsExtractor ctx) {
        if (!(screen instanceof AbstractContainerScreen<?>)) return;

        AbstractContainerScreen<?> containerScreen = (AbstractContainerScreen<?>) screen;
        String rawTitle = screen.getTitle() != null ? screen.getTitle().getString() : "";
        String title = ChatFormatting.stripFormatting(rawTitle).toLowerCase(Locale.ROOT).trim();
        
        // The confirm screen is detected here by its exact stripped title, separately from the
        // broader check below, because several branches treat it differently.
        boolean isConfirmScreen = title.equals("confirm purchase");
        boolean isAuctionScreen = AutoInspectManager.isAuctionInspectOrConfirmTitle(rawTitle);

        // Moving to another screen whose title mentions auction or bids resets all shared state,
        // so a stale flip is not shown on the next inspect screen; screens with unrelated titles
        // keep the state.
        if (!isAuctionScreen) {
            // Clear cache when on another auction menu
            if (title.contains("auction") || title.contains("bids")) {
                clearLastInspectedFlip();
            }
            return;
        }

        // Always resolve slot 13 and 31 stacks to validate against spoofed/cached data
        ItemStack s13Stack = ItemStack.EMPTY;
        ItemStack s31Stack = ItemStack.EMPTY;
        try {
            if (containerScreen.getMenu() != null) {
                // The size checks keep getSlot(13) and getSlot(31) in range on smaller containers;
                // an empty or missing slot leaves the stack as ItemStack.EMPTY, never null.
                if (containerScreen.getMenu().slots.size() > 13) {
                    Slot s13 = containerScreen.getMenu().getSlot(13);
                    if (s13 != null && s13.hasItem()) s13Stack = s13.getItem();
                }
                if (containerScreen.getMenu().slots.size() > 31) {
                    Slot s31 = containerScreen.getMenu().getSlot(31);
                    if (s31 != null && s31.hasItem()) s31Stack = s31.getItem();
                }
            }
        } catch (Exception ignored) {}

        JsonObject flip = getLastInspectedFlip();
        boolean sniperSession = AutoInspectManager.isSniperSessionActive();

        // In a sniper session, the flip for the UUID being inspected replaces the snapshot and is
        // stored again, which refreshes its timestamp. The slot 13 name and price cross-check
        // below does not run in this branch.
        if (sniperSession) {
            String currentUuid = AutoInspectManager.getCurrentInspectedUuid();
            if (currentUuid != null) {
                JsonObject f = AhSniperMobileClient.findFlipByUuid(currentUuid);
                if (f != null) {
                    flip = f;
                    setLastInspectedFlip(f);
                }
            }
        } else {
            // For non-sniper sessions (manual inspections of other players), ALWAYS cross-verify with live item on screen.
            // If it doesn't match by name and price, discard completely!
            if (!isConfirmScreen && flip != null && !s13Stack.isEmpty()) {
                String slotName = ChatFormatting.stripFormatting(s13Stack.getHoverName().getString()).trim().toLowerCase(Locale.ROOT);
                String flipName = JsonUtil.getString(flip, "item_name", JsonUtil.getString(flip, "name", ""));
                flipName = ChatFormatting.stripFormatting(flipName).trim().toLowerCase(Locale.ROOT);

                // Names count as a mismatch only when they differ and neither contains the other,
                // so "sword" still matches "sharp sword". An empty slot name is never a mismatch,
                // and neither is a flip without a name, because every string contains the empty
                // string.
                boolean nameMismatch = !slotName.isEmpty() && !slotName.equals(flipName) && !slotName.contains(flipName) && !flipName.contains(slotName);

                long flipBuyPrice = JsonUtil.getLong(flip, "buy_price", -1L);
                // The price is read from slot 31 first, and from the item's own lore when slot 31
                // yields none.
                long slotPrice = parseBuyItNowPrice(s31Stack);
                if (slotPrice <= 0L) {
                    slotPrice = parseBuyItNowPrice(s13Stack);
                }

                // Only two known positive prices can disagree; a missing price on either side
                // passes.
                boolean priceMismatch = flipBuyPrice > 0L && slotPrice > 0L && slotPrice != flipBuyPrice;

                if (nameMismatch || priceMismatch) {
                    flip = null;
                }
            }
        }

        // If still null, check slot 13 custom data and slot 13 name+price fallback
        if (flip == null && !s13Stack.isEmpty()) {
            // The lookup below is throttled: the same slot 13 stack seen within 500 ms reuses the
            // last result, including a null one, so a failed search is not repeated every frame.
            long now = System.currentTimeMillis();
            if (lastSlot13Stack != null && ItemStack.matches(s13Stack, lastSlot13Stack) && (now - lastSlot13CheckMs) < 500L) {
                flip = cachedSlot13Flip;
            } else {
                // The stack is copied so later changes to the slot's stack do not alter the saved
                // one used by the comparison above.
                lastSlot13Stack = s13Stack.copy();
                lastSlot13CheckMs = now;
                cachedSlot13Flip = null;

                try {
                    // Matches the UUID in the item's ExtraAttributes custom data against each
                    // active flip's item_instance_uuid, ignoring case; the first match wins and
                    // becomes the stored snapshot.
                    CustomData customData = s13Stack.get(DataComponents.CUSTOM_DATA);
                    if (customData != null) {
                        CompoundTag tag = customData.copyTag();
                        CompoundTag extraAttrs = tag.getCompoundOrEmpty("ExtraAttributes");
                        String itemUuid = extraAttrs.getStringOr("uuid", "").trim();
                        if (!itemUuid.isEmpty()) {
                            for (JsonObject f : AhSniperMobileClient.ACTIVE_FLIPS) {
                                String targetUuid = JsonUtil.getString(f, "item_instance_uuid", "").trim();
                                if (!targetUuid.isEmpty() && itemUuid.equalsIgnoreCase(targetUuid)) {
                                    cachedSlot13Flip = f;
                                    setLastInspectedFlip(f);
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {}

                // Fallback when no UUID match was found: the first active flip whose stripped name
                // equals the slot name and whose buy_price equals the lore price. When the lore
                // has no price (-1), any name match is accepted; the -2 default for a missing
                // buy_price can never equal a parsed price, which is -1 or non-negative.
                if (cachedSlot13Flip == null) {
                    try {
                        String slotName = ChatFormatting.stripFormatting(s13Stack.getHoverName().getString()).trim().toLowerCase();
                        long parsedBuyPrice = parseBuyItNowPrice(s13Stack);
                        if (!slotName.isEmpty()) {
                            for (JsonObject f : AhSniperMobileClient.ACTIVE_FLIPS) {
                                String flipName = JsonUtil.getString(f, "item_name", JsonUtil.getString(f, "name", ""));
                                flipName = ChatFormatting.stripFormatting(flipName).trim().toLowerCase();
                                long flipBuyPrice = JsonUtil.getLong(f, "buy_price", -2L);

                                if (slotName.equalsIgnoreCase(flipName) && (parsedBuyPrice == -1L || parsedBuyPrice == flipBuyPrice)) {
                                    cachedSlot13Flip = f;
                                    setLastInspectedFlip(f);
                                    break;
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                }

                flip = cachedSlot13Flip;
            }
        }

        if (flip == null) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        Font font = mc.font;
        if (font == null) return;

        // Layout positioning with left/right dynamic clamp
        int containerLeft = (screen.width - 176) / 2;
        int containerRight = containerLeft + 176;
        int spaceRight = screen.width - containerRight;
        int spaceLeft = containerLeft;
        int maxPanelWidth = 205;
        int panelWidth;
        int panelX;
        if (spaceRight >= 110) {
            panelWidth = Math.min(maxPanelWidth, spaceRight - 8);
            panelX = containerRight + 4;
        } else if (spaceLeft >= 110) {
            panelWidth = Math.min(maxPanelWidth, spaceLeft - 8);
            panelX = containerLeft - panelWidth - 4;
        } else if (spaceRight >= spaceLeft) {
            panelWidth = Math.max(90, spaceRight - 4);
            panelX = containerRight + 2;
        } else {
            panelWidth = Math.max(90, spaceLeft - 4);
            panelX = Math.max(2, containerLeft - panelWidth - 2);
        }
        // The final clamps keep the panel at least 60 wide and no wider than the screen minus 4,
        // with its left edge between 2 and the screen width minus panel width minus 2; in the 480
        // example, 144 and 332 pass through unchanged.
        panelWidth = Math.max(60, Math.min(panelWidth, Math.max(60, screen.width - 4)));
        panelX = Math.max(2, Math.min(panelX, Math.max(2, screen.width - panelWidth - 2)));

        // The inner minimum always picks height - 24, so the result is height - 24 bounded to the
        // range 96 to 220. Example: height 270 gives 220, and height 180 gives 156, which also
        // selects the smaller 8 pixel line height in the model.
        int maxAvailableHeight = Math.min(220, Math.max(96, Math.min(screen.height - 8, screen.height - 24)));

        // Verify or rebuild CachedOverlayModel
        String flipUuid = JsonUtil.getString(flip, "uuid", "");
        // The model is rebuilt when the flip UUID, panel width or available height differs, such
        // as after a resize; otherwise the formatted text from an earlier frame is reused.
        if (cachedModel == null || !cachedModel.flipUuid.equals(flipUuid) || cachedModel.panelWidth != panelWidth || cachedModel.maxAvailableHeight != maxAvailableHeight) {
            cachedModel = new CachedOverlayModel(flip, font, panelWidth, maxAvailableHeight);
        }
        CachedOverlayModel model = cachedModel;

        // Compute dynamic elapsed/remaining grace seconds
        long auctionStartMs = JsonUtil.getLong(flip, "auction_start_ms", 0L);
        long current = AutoInspectManager.estimatedServerNowMs();
        // The grace period is 20 seconds from auction_start_ms on the estimated server clock.
        // Without a start time, elapsed is taken as 25 s, so remainingSec is 0. Example: an
        // auction that started 14,500 ms ago leaves (20000 - 14500) / 1000 = 5.5 s.
        long elapsedMs = auctionStartMs > 0L ? (current - auctionStartMs) : 25_000L;
        double remainingSec = Math.max(0.0, (20000.0 - elapsedMs) / 1000.0);

        String s31ItemId = "";
        String s31NameLower = "";
        if (!s31Stack.isEmpty()) {
            try {
                // The registry path such as gold_nugget is preferred; the description id is used
                // if that lookup throws.
                s31ItemId = BuiltInRegistries.ITEM.getKey(s31Stack.getItem()).getPath().toLowerCase(Locale.ROOT);
            } catch (Throwable t) {
                s31ItemId = s31Stack.getItem().getDescriptionId().toLowerCase(Locale.ROOT);
            }
            s31NameLower = ChatFormatting.stripFormatting(s31Stack.getHoverName().getString()).toLowerCase(Locale.ROOT).trim();
        }

        // Robust dynamic state detection
        boolean isCannotAfford = !isConfirmScreen && s31ItemId.contains("poisonous_potato");
        // Slot 31 decides the state. A poisonous potato means unaffordable, a barrier named close
        // is a navigation button and is excluded from every state, and any other barrier, any
        // other potato, or a flip marked vanished means ended. The confirm screen is never ended
        // or unaffordable.
        boolean isNavClose = s31ItemId.contains("barrier") && s31NameLower.equals("close");
        boolean isEnded = !isConfirmScreen && !isCannotAfford && !isNavClose && (s31ItemId.contains("barrier") || (s31ItemId.contains("potato") && !s31ItemId.contains("poisonous_potato")) || JsonUtil.getBoolean(flip, "vanished", false));

        boolean isBed = false;
        if (!isConfirmScreen && !isEnded && !isCannotAfford && !isNavClose && !s31Stack.isEmpty()) {
            // A bed item, or anything except a gold nugget while grace time remains, counts as the
            // countdown state. Example: slot 31 holds a gold nugget with 3 s remaining, so isBed
            // is false and isPurchasable is true below.
            isBed = s31ItemId.endsWith("_bed") || (!s31ItemId.contains("gold_nugget") && remainingSec > 0.0);
        }

        // Purchasable on the confirm screen, when slot 31 is a gold nugget, or when the grace time
        // has run out and slot 31 is not a bed; a bed with 0 s left stays non-purchasable.
        boolean isPurchasable = false;
        if (isConfirmScreen) {
            isPurchasable = true;
        } else if (!s31Stack.isEmpty() && !isEnded && !isCannotAfford && !isNavClose) {
            if (s31ItemId.contains("gold_nugget")) {
                isPurchasable = true;
            } else if (!isBed && remainingSec <= 0.0) {
                isPurchasable = true;
            }
        }

        int ultraTier = model.ultraTier;
        boolean isStableAcc = model.isStableAcc;
        // Any positive tier counts as ultra, which enables the sounds and the positive-colour
        // border and top strip.
        boolean isUltraSnipe = ultraTier > 0;

        // Trigger sounds ticking
        evaluateCountdownAudio(flipUuid, isUltraSnipe, isBed, isPurchasable, remainingSec);

        // Theme resolution
        SkyFlipsTheme theme = MobileConfigManager.getActiveTheme();
        boolean vipTheme = theme.isVipOnly();
        boolean minimalMode = MobileConfigManager.isUiMinimalOverlay();

        // Compute exact layout heights
        int topHeaderHeight = 65;
        // The purse row and the extra stats row each add 9 pixels to the 65 pixel header, matching
        // the 9 pixel step used when they are drawn; a negative purse means unknown and adds
        // nothing.
        long currentPurse = ScoreboardHelper.getPurseCoins();
        if (currentPurse >= 0L) {
            topHeaderHeight += 9;
        }

        boolean showSecondary = !minimalMode && model.showSecondaryMeta;
        if (showSecondary) {
            topHeaderHeight += 9;
        }

        int bannerHeight = (isBed && remainingSec > 0.0) ? 17 : 14;
        int sectionHeaderHeight = (!minimalMode && !model.renderedUpgradeLines.isEmpty()) ? 12 : 0;
        int upgradeLinesHeight = minimalMode ? 0 : (model.renderedUpgradeLines.size() * model.lineHeight);
        int craftCappedHeight = (!minimalMode && model.craftCapped) ? 10 : 0;
        int padding = minimalMode ? 8 : 10;
        // Example: normal mode with the purse known, no stats row, a bed countdown (banner 17),
        // four upgrade lines at 10 px and no craft cap gives 65 + 9 + 17 + 12 + 0 + 10 + 40 = 153.
        int totalHeight = topHeaderHeight + bannerHeight + sectionHeaderHeight + craftCappedHeight + padding + upgradeLinesHeight;

        // Clamp to available height
        if (totalHeight > maxAvailableHeight) {
            totalHeight = maxAvailableHeight;
        }
        // The height never exceeds maxAvailableHeight and is further capped at the screen height
        // minus 8, with a floor of 60; the upgrade-line loop below stops drawing at the clamped
        // bottom.
        totalHeight = Math.min(totalHeight, Math.max(60, screen.height - 8));

        // Centres the panel vertically, at least 4 pixels from the top and, when there is room,
        // from the bottom. Example: screen height 270 and panel height 153 give min(58, 113) = 58.
        int startY = Math.max(4, Math.min((screen.height - totalHeight) / 2, Math.max(4, screen.height - totalHeight - 4)));

        int borderColor = isUltraSnipe ? theme.positive : theme.accentPrimary;

        // Background and borders
        ctx.fillGradient(panelX, startY, panelX + panelWidth, startY + totalHeight, theme.headerBgTop, theme.shellBgBottom);
        // The fill goes first so the borders and the accent strip draw over it.
        UiDrawHelper.drawBorder(ctx, panelX, startY, panelWidth, totalHeight, borderColor);

        // Themes flagged VIP-only get an inner border and corner ticks; both kinds of theme get
        // the 2 pixel top strip.
        if (vipTheme) {
            UiDrawHelper.drawBorder(ctx, panelX + 2, startY + 2, panelWidth - 4, totalHeight - 4, UiDrawHelper.withAlpha(theme.borderSubtle, 200));
            ctx.fill(panelX, startY, panelX + panelWidth, startY + 2, isUltraSnipe ? theme.positive : theme.accentPrimary);
            UiDrawHelper.drawCornerTicks(ctx, panelX, startY, panelWidth, totalHeight, 6,
                    isUltraSnipe ? theme.positive : theme.accentHighlight);
        } else {
            ctx.fill(panelX, startY, panelX + panelWidth, startY + 2, isUltraSnipe ? theme.positive : theme.accentPrimary);
        }

        int curY = startY + 5;

        // Title header exact color logic
        ctx.centeredText(font, vipTheme ? TITLE_VIP_COMPONENT : TITLE_FREE_COMPONENT, panelX + panelWidth / 2, curY, vipTheme ? theme.accentHighlight : theme.accentPrimary);
        curY += 12;

        // Banner block
        String bannerText;
        int bannerBgColor;
        int bannerTextColor;
        boolean showProgressBar = false;
        float progress = 0.0f;
        // Banner cases are checked in priority order: ended, unaffordable, grace countdown above 1
        // s, final second, confirm screen, then the auto-buy setting, ultra tier and profit. Only
        // the two countdown cases show a progress bar.
        if (isEnded) {
            bannerText = "§c✖ AUCTION ENDED / SOLD";
            bannerBgColor = 0xAA441111;
            bannerTextColor = 0xFFFF5555;
        } else if (isCannotAfford) {
            bannerText = "§c✖ INSUFFICIENT FUNDS";
            bannerBgColor = 0xAA441111;
            bannerTextColor = 0xFFFF5555;
        } else if (isBed && remainingSec > 1.0) {
            bannerText = String.format(java.util.Locale.US, "§e⏳ Grace Period: §f%.2fs", remainingSec);
            bannerBgColor = 0xAA443311;
            bannerTextColor = 0xFFFFAA00;
            showProgressBar = true;
            // Progress is elapsed time over 20 s, clamped to 0..1. Example: 14.5 s elapsed fills
            // 0.725 of the bar.
            progress = (float) Math.min(1.0, Math.max(0.0, elapsedMs / 20000.0));
        } else if (isBed && remainingSec <= 1.0) {
            bannerText = String.format(java.util.Locale.US, "§a⚡ CLICK READY IN: §f%.2fs", remainingSec);
            bannerBgColor = 0xAA114422;
            bannerTextColor = 0xFF55FF55;
            showProgressBar = true;
            progress = (float) Math.min(1.0, Math.max(0.0, elapsedMs / 20000.0));
        } else if (isConfirmScreen) {
            bannerText = "§a§l[⚡ CONFIRM BUY] §f- CLICK SLOT 11";
            bannerBgColor = 0xEE005522;
            bannerTextColor = 0xFF55FF55;
        } else if (!AutoInspectManager.isAutoBuyEnabled()) {
            bannerText = "§6👁 [MANUAL REVIEW] §f- CLICK";
            bannerBgColor = 0xEE443311;
            bannerTextColor = 0xFFFFAA00;
        } else if (AutoInspectManager.getAutoBuyMode() == AutoInspectManager.AutoBuyMode.SEMI_ULTRA && !isUltraSnipe) {
            bannerText = "§e👁 [SEMI-ULTRA] §f- CLICK SLOT 31";
            bannerBgColor = 0xEE443311;
            bannerTextColor = 0xFFFFAA00;
        } else if (ultraTier == 1) {
            bannerText = "§a⚡ ULTRA T1 §f- CLICK NOW";
            bannerBgColor = 0xEE005522;
            bannerTextColor = 0xFF55FF55;
        } else if (ultraTier == 2) {
            bannerText = "§a⚡ ULTRA T2 §f- CLICK NOW";
            bannerBgColor = 0xEE005522;
            bannerTextColor = 0xFF55FF55;
        } else {
            long netProfit = JsonUtil.getLong(flip, "net_profit", 0L);
            // Tier 3 or a net_profit of 10,000,000 or more gets the ultra banner even when the
            // earlier tier checks did not match; this reads net_profit without the profit fallback
            // used in the model.
            if (ultraTier == 3 || netProfit >= 10_000_000L) {
                bannerText = "§a⚡ ULTRA SNIPE §f- CLICK NOW";
                bannerBgColor = 0xEE005522;
                bannerTextColor = 0xFF55FF55;
            } else if (isStableAcc) {
                bannerText = "§a⚡ ACCESSORY §f- CLICK NOW";
                bannerBgColor = 0xEE005522;
                bannerTextColor = 0xFF55FF55;
            } else {
                bannerText = "§a✔ PURCHASABLE NOW";
                bannerBgColor = 0xAA114422;
                bannerTextColor = 0xFF55FF55;
            }
        }

        // The banner text keeps 4 pixels of margin on each side, and no style prefix is counted in
        // its width.
        String fittedBanner = truncateStyled(font, "", bannerText, panelWidth - 8);
        ctx.fill(panelX + 4, curY, panelX + panelWidth - 4, curY + bannerHeight, bannerBgColor);
        ctx.centeredText(font, Component.literal(fittedBanner), panelX + panelWidth / 2, curY + 2, bannerTextColor);
        if (showProgressBar) {
            // The bar sits 12 pixels below the banner top, inside the 17 pixel banner used for
            // countdown states, and changes colour in the last second. Example: a 144 wide panel
            // has a 132 pixel bar, so progress 0.725 fills 95 pixels.
            int barY = curY + 12;
            int barWidth = panelWidth - 12;
            ctx.fill(panelX + 6, barY, panelX + panelWidth - 6, barY + 2, 0xFF333333);
            ctx.fill(panelX + 6, barY, panelX + 6 + (int) (barWidth * progress), barY + 2, remainingSec <= 1.0 ? 0xFF55FF55 : 0xFFFFAA00);
        }
        // Leaves a 4 pixel gap after the banner before the item name.
        curY += bannerHeight + 4;

        // Item name
        ctx.text(font, model.displayNameComp, panelX + 6, curY, 0xFFFFFFFF);
        curY += 10;

        // Buy/target Sell/Profit/Conf/Purse
        ctx.text(font, model.buyPriceComp, panelX + 6, curY, 0xFFFFAA00);
        curY += 9;

        ctx.text(font, model.targetSellComp, panelX + 6, curY, 0xFFFFAA00);
        curY += 9;

        ctx.text(font, model.profitComp, panelX + 6, curY, 0xFF55FF55);
        curY += 9;

        ctx.text(font, model.confComp, panelX + 6, curY, model.confColor);
        curY += 9;

        // Example: a purse of 1,200,000 against a 1,500,000 buy price shows "Need +300k"; equal
        // amounts count as affordable.
        if (currentPurse >= 0L) {
            long buyPrice = JsonUtil.getLong(flip, "buy_price", 0L);
            String purseFormatted = formatCompact(currentPurse);
            String affText = currentPurse >= buyPrice
                    ? " §a(Affordable)"
                    : " §c(Need +" + formatCompact(buyPrice - currentPurse) + ")";
            ctx.text(font, Component.literal("§7Purse: §e" + purseFormatted + affText), panelX + 6, curY, 0xFFFFAA00);
            curY += 9;
        }

        // Minimal mode ends the panel after the price rows, matching the zero heights given to
        // these sections when the height was computed.
        if (!minimalMode) {
            // secondary metrics row
            if (model.showSecondaryMeta && !model.secondaryMetaFormatted.isEmpty()) {
                ctx.text(font, model.secondaryMetaComp, panelX + 6, curY, 0xFFFFFFFF);
                curY += 9;
            }

            // Separator
            ctx.fill(panelX + 4, curY, panelX + panelWidth - 4, curY + 1, UiDrawHelper.withAlpha(theme.accentPrimary, 90));
            curY += 3;

            // Calculations upgrades clamped overlay lines
            if (!model.renderedUpgradeComps.isEmpty()) {
                ctx.text(font, CALCS_HEADER_COMPONENT, panelX + 6, curY, 0xFF55FF55);
                curY += 10;

                for (Component lineComp : model.renderedUpgradeComps) {
                    // Stops before a line would come within 2 pixels of the clamped panel bottom,
                    // so lines that did not fit under the height cap are dropped rather than drawn
                    // outside the panel.
                    if (curY + model.lineHeight > startY + totalHeight - 2) {
                        break;
                    }
                    ctx.text(font, lineComp, panelX + 6, curY, 0xFFFFFFFF);
                    curY += model.lineHeight;
                }
            }

            // Craft capped
            if (model.craftCapped && curY + 9 <= startY + totalHeight) {
                // Drawn only when its 9 pixel row still fits inside the panel.
                ctx.text(font, CRAFT_CAPPED_COMPONENT, panelX + 6, curY, 0xFFFF5555);
            }
        }
    }

    /**
     * Outlines slot 11 and draws a label above it, only on screens whose title is exactly "confirm
     * purchase" once formatting is stripped and case ignored. The slot position comes from the
     * slot itself when available, and otherwise is estimated from the standard chest layout.
     */
    private static void renderConfirmPurchaseBadge(Screen screen, GuiGraphicsExtractor ctx) {
        if (!(screen instanceof AbstractContainerScreen<?>)) return;
        AbstractContainerScreen<?> containerScreen = (AbstractContainerScreen<?>) screen;
        String rawTitle = screen.getTitle() != null ? screen.getTitle().getString() : "";
        String title = ChatFormatting.stripFormatting(rawTitle).toLowerCase(Locale.ROOT).trim();
        if (!title.equals("confirm purchase")) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.font == null) return;
        Font font = mc.font;
        int totalSlots = containerScreen.getMenu() != null ? containerScreen.getMenu().slots.size() : 63;
        // Container rows are the slot count minus the 36 player inventory slots, divided by 9,
        // with a minimum of 1. Example: the fallback of 63 slots gives 3 rows and an image height
        // of 114 + 54 = 168.
        int containerRows = Math.max(1, (totalSlots - 36) / 9);
        int imageHeight = 114 + containerRows * 18;
        int guiLeft = (screen.width - 176) / 2;
        int guiTop = (screen.height - imageHeight) / 2;
        // Fallback position of slot 11 in a chest grid: column 2 and row 1 give x = 8 + 2 * 18 =
        // 44 and y = 18 + 18 = 36.
        int slot11X = guiLeft + 44;
        int slot11Y = guiTop + 36;
        try {
            if (containerScreen.getMenu() != null && containerScreen.getMenu().slots.size() > 11) {
                Slot s11 = containerScreen.getMenu().getSlot(11);
                if (s11 != null) {
                    slot11X = guiLeft + s11.x;
                    slot11Y = guiTop + s11.y;
                }
            }
        } catch (Exception ignored) {}
        // Four 2 pixel bars frame the 16 pixel slot: top, bottom, left and right edges.
        ctx.fill(slot11X - 2, slot11Y - 2, slot11X + 18, slot11Y, 0xFF00FF66);
        ctx.fill(slot11X - 2, slot11Y + 16, slot11X + 18, slot11Y + 18, 0xFF00FF66);
        ctx.fill(slot11X - 2, slot11Y - 2, slot11X, slot11Y + 18, 0xFF00FF66);
        ctx.fill(slot11X + 16, slot11Y - 2, slot11X + 18, slot11Y + 18, 0xFF00FF66);
        int badgeW = font.width(CONFIRM_BADGE_COMPONENT) + 6;
        // The badge is centred on the slot centre at slot11X + 8, then kept at least 2 pixels
        // inside both screen edges; it sits 13 pixels above the slot, but never above y = 2.
        int badgeX = Math.max(2, Math.min(slot11X + 8 - badgeW / 2, Math.max(2, screen.width - badgeW - 2)));
        int badgeY = Math.max(2, slot11Y - 13);
        ctx.fill(badgeX, badgeY, badgeX + badgeW, badgeY + 10, 0xEE002211);
        ctx.centeredText(font, CONFIRM_BADGE_COMPONENT, badgeX + badgeW / 2, badgeY + 1, 0xFF55FF55);
    }

    /**
     * Fixed text components are created once and reused every frame.
     */
    private static final Component TITLE_VIP_COMPONENT = Component.literal("✦ SOVEREIGN VALUATION ✦");
    private static final Component TITLE_FREE_COMPONENT = Component.literal("◆ SKYFLIPS VALUATION");
    private static final Component CALCS_HEADER_COMPONENT = Component.literal("§aCalculations:");
    private static final Component CRAFT_CAPPED_COMPONENT = Component.literal("§c[Craft Cost Capped]");
    private static final Component CONFIRM_BADGE_COMPONENT = Component.literal("§a§l[⚡ CONFIRM BUY]");

    /**
     * One row of the calculations list: either a label with a coin value that is formatted and
     * aligned when rendered, or a raw text line drawn as given apart from width trimming.
     */
    public static class UpgradeEntry {
        final String label;
        final long value;
        final boolean isRawText;

        public UpgradeEntry(String label, long value) {
            this.label = label;
            this.value = value;
            this.isRawText = false;
        }

        public UpgradeEntry(String text) {
            this.label = text;
            this.value = 0;
            this.isRawText = true;
        }
    }

    // Inspected flip snapshot, hooked screens and countdown sound state
    private record OverlayFlipSnapshot(JsonObject flip, long timestampMs) {}
    /**
     * Screens that already have draw listeners; weak keys let closed screens be garbage collected
     * without explicit removal.
     */
    private static final Set<Screen> HOOKED_SCREENS =
        Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Volatile so that changes from any thread are seen by the render thread; each sound UUID
     * remembers the flip that last played that sound.
     */
    private static volatile OverlayFlipSnapshot lastSnapshot = null;
    private static volatile String lastBeat100Uuid = null;
    private static volatile String lastBeat50Uuid = null;
    private static volatile String lastChimedUuid = null;

    // Slot 13 caching state
    private static ItemStack lastSlot13Stack = null;
    /**
     * May hold null for a remembered miss; together with the saved stack and check time it forms
     * the 500 ms lookup cache, which only the render path reads.
     */
    private static JsonObject cachedSlot13Flip = null;
    private static long lastSlot13CheckMs = 0L;
}

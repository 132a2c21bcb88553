/*
 * Draws a valuation side panel beside auction inspect and confirm screens, and a highlight box
 * over the confirm button. register hooks each container screen once, so renderAuctionOverlay runs
 * after the screen background is drawn. Each frame it works out the flip JSON to show. The flip
 * comes from the sniper session's current UUID, or from the last inspected flip checked against
 * the slot 13 item. Failing both, it matches the slot 13 item against AhSniperClient.ACTIVE_FLIPS.
 * It reads the auction state from the slot 31 item, plays countdown sounds, and draws text that
 * CachedOverlayModel has already laid out. Every piece of state is a static field, shared between
 * frames and reset together by clearLastInspectedFlip.
 */
package com.alberio.sniper.client.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.alberio.sniper.client.AhSniperClient;
import com.alberio.sniper.client.AutoInspectManager;
import com.alberio.sniper.client.JsonUtil;
import com.alberio.sniper.client.ScoreboardHelper;
import com.alberio.sniper.client.SessionStatsTracker;
import com.alberio.sniper.client.SniperConfigManager;
import com.alberio.sniper.client.SoundHelper;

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
 * Every member is static, so there is one overlay state for the whole client and no instance is
 * ever created.
 */
public class AuctionOverlayRenderer {

    /**
     * The flip most recently chosen for display, stamped with the time it was set, so
     * getLastInspectedFlip can let it expire.
     */
    private static volatile JsonObject lastInspectedFlip = null;
    private static volatile long lastInspectedTimestampMs = 0;

    /**
     * Per-sound guards holding the UUID of the flip that last triggered each sound, so each sound
     * plays at most once per flip. Comparisons against them ignore case.
     */
    private static volatile String lastBeat100Uuid = null;
    private static volatile String lastBeat50Uuid = null;
    private static volatile String lastChimedUuid = null;
    /**
     * Lifetime of the last inspected flip in milliseconds, which is two minutes.
     */
    private static final long EXPIRY_MS = 120000;

    /**
     * Slot 13 lookup cache: a copy of the last stack examined, the flip it resolved to (possibly
     * null), and when it was examined. The result is reused for up to 500 ms while the slot holds
     * a matching stack.
     */
    private static ItemStack lastSlot13Stack = null;
    private static JsonObject cachedSlot13Flip = null;
    private static long lastSlot13CheckMs = 0;

    /**
     * The model is rebuilt only when the flip UUID, the panel width or the available height
     * changes, or when setLastInspectedFlip drops it.
     */
    private static CachedOverlayModel cachedModel = null;

    /**
     * Dropping the cached model forces the next render to rebuild for the new flip. A non-null flip
     * is also recorded as inspected in the session stats.
     */
    public static void setLastInspectedFlip(JsonObject flip) {
        lastInspectedFlip = flip;
        lastInspectedTimestampMs = System.currentTimeMillis();
        cachedModel = null;
        if (flip != null) {
            // The name falls back from item_name to name to "Item", and the profit from net_profit
            // to profit to 0, the same order the panel rows use.
            SessionStatsTracker.recordFlipInspected(getStringOrDefault(flip, "uuid", ""),
                    getStringOrDefault(flip, "item_name", getStringOrDefault(flip, "name", "Item")),
                    getLongOrDefault(flip, "net_profit", getLongOrDefault(flip, "profit", 0L)));
        }
    }

    public static JsonObject getLastInspectedFlip() {
        // The boundary is inclusive: a flip set at time t is still returned at t + 120000 ms and
        // is hidden one millisecond later. An expired flip is hidden but not cleared, so it stays
        // stored until it is replaced or cleared.
        if (lastInspectedFlip != null && (System.currentTimeMillis() - lastInspectedTimestampMs) <= EXPIRY_MS) {
            return lastInspectedFlip;
        }
        return null;
    }

    /**
     * Resets the sound guards and the slot 13 cache as well as the flip. A flip seen again after a
     * reset will therefore chime and beat again, and slot 13 is looked up afresh.
     */
    public static void clearLastInspectedFlip() {
        lastInspectedFlip = null;
        lastInspectedTimestampMs = 0;
        lastBeat100Uuid = null;
        lastBeat50Uuid = null;
        lastChimedUuid = null;
        lastSlot13Stack = null;
        cachedSlot13Flip = null;
        lastSlot13CheckMs = 0;
        cachedModel = null;
    }

    public static void clearCache() {
        clearLastInspectedFlip();
    }

    /**
     * Sounds play only for ultra snipes (ultraTier above 0) that have a non-empty UUID. A
     * purchasable flip gets one chime. A flip still in its bed grace period gets a low beat (pitch
     * 0.8) in the window where 0.5 s < remaining ≤ 1.0 s, then a higher beat (pitch 1.2) where 0 <
     * remaining ≤ 0.5 s. For example, frames at 0.73 s and 0.31 s remaining play one beat each,
     * and later frames in the same windows play nothing.
     */
    public static void evaluateCountdownAudio(String flipUuid, boolean isUltraSnipe, boolean isBed, boolean isPurchasable, double remainingSec) {
        if (!isUltraSnipe || flipUuid == null || flipUuid.isEmpty()) {
            return;
        }

        if (isPurchasable) {
            // equalsIgnoreCase returns false for a null guard, so the first call for any flip
            // plays. A different flip overwrites the guard, so returning to an earlier flip plays
            // its sound again.
            if (!flipUuid.equalsIgnoreCase(lastChimedUuid)) {
                lastChimedUuid = flipUuid;
                SoundHelper.playSnipeReadyChime();
            }
        } else if (isBed) {
            if (remainingSec <= 1.00 && remainingSec > 0.50) {
                if (!flipUuid.equalsIgnoreCase(lastBeat100Uuid)) {
                    lastBeat100Uuid = flipUuid;
                    SoundHelper.playCountdownBeat(0.8f);
                }
            } else if (remainingSec <= 0.50 && remainingSec > 0.00) {
                if (!flipUuid.equalsIgnoreCase(lastBeat50Uuid)) {
                    lastBeat50Uuid = flipUuid;
                    SoundHelper.playCountdownBeat(1.2f);
                }
            }
        }
    }

    /**
     * Thin delegates to JsonUtil. How a missing, null or wrongly typed key maps to the default is
     * up to JsonUtil.
     */
    public static boolean hasNonNull(JsonObject obj, String key) {
        return JsonUtil.hasNonNull(obj, key);
    }
    public static String getStringOrDefault(JsonObject obj, String key, String def) {
        return JsonUtil.getString(obj, key, def);
    }
    public static long getLongOrDefault(JsonObject obj, String key, long def) {
        return JsonUtil.getLong(obj, key, def);
    }
    public static double getDoubleOrDefault(JsonObject obj, String key, double def) {
        return JsonUtil.getDouble(obj, key, def);
    }
    public static boolean getBooleanOrDefault(JsonObject obj, String key, boolean def) {
        return JsonUtil.getBoolean(obj, key, def);
    }

    /**
     * A weak-keyed set, so entries vanish once a screen is garbage collected. If the same screen
     * instance is initialised again, add returns false and no second background listener is
     * stacked on it.
     */
    private static final Set<Screen> HOOKED_SCREENS = Collections.newSetFromMap(new WeakHashMap<>());

    public static void register() {
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (screen instanceof AbstractContainerScreen) {
                // Prevent double registration stacking up heaps of callbacks (WeakHashMap prevents leaks)
                if (HOOKED_SCREENS.add(screen)) {
                    // Any Throwable from rendering is logged and swallowed, so an overlay failure
                    // does not escape into the screen's own drawing.
                    ScreenEvents.afterBackground(screen).register((backgroundScreen, extractor, mouseX, mouseY, tickDelta) -> {
                        try {
                            renderAuctionOverlay(backgroundScreen, extractor);
                        } catch (Throwable t) {
                            AhSniperClient.LOGGER.error("[AH Sniper] Error rendering auction overlay: {}", t.getMessage(), t);
                        }
                    });
                }
            }
        });
    }

    /**
     * One row of the upgrades list. It is either a label with a coin value, shown as "label:
     * +value", or a pre-formatted raw text line. Raw lines carry value 0, so they add nothing when
     * overflow rows are summed.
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

    /**
     * Layout computed once per flip, panel width and available height. Every string is already
     * coloured and truncated to fit the panel in the given font, so each frame only draws them.
     */
    public static class CachedOverlayModel {
        public final String flipUuid;
        public final int panelWidth;
        public final int maxAvailableHeight;

        // Pre-formatted display strings (colored)
        public final String displayNameFormatted;
        public final String buyPriceFormatted;
        public final String targetSellFormatted;
        public final String profitFormatted;
        public final String confFormatted;
        public final int confColor;
        public final String secondaryMetaFormatted;
        public final boolean showSecondaryMeta;
        public final boolean craftCapped;
        public final int ultraTier;
        public final boolean isStableAcc;

        // Pre-formatted and pre-scaled upgrades rows
        public final List<String> renderedUpgradeLines;

        public final int lineHeight;

        public CachedOverlayModel(JsonObject flip, Font font, int panelWidth, int maxAvailableHeight) {
            this.flipUuid = getStringOrDefault(flip, "uuid", "");
            this.panelWidth = panelWidth;
            this.maxAvailableHeight = maxAvailableHeight;

            // Extract flip fields
            String name = getStringOrDefault(flip, "item_name", getStringOrDefault(flip, "name", "Auction Item"));
            String tier = getStringOrDefault(flip, "tier", "COMMON");
            long buyPrice = getLongOrDefault(flip, "buy_price", 0);
            long targetSell = getLongOrDefault(flip, "target_resell_price", getLongOrDefault(flip, "target_resell", 0));
            long profit = getLongOrDefault(flip, "net_profit", getLongOrDefault(flip, "profit", 0));
            double margin = getDoubleOrDefault(flip, "margin_pct", 0.0);
            String confidence = getStringOrDefault(flip, "confidence_label", "MEDIUM");
            double confScore = getDoubleOrDefault(flip, "confidence_score", 50.0);
            double ttsHours = getDoubleOrDefault(flip, "expected_tts_hours", -1.0);
            double retentionPct = getDoubleOrDefault(flip, "retention_rate_pct", -1.0);
            this.craftCapped = getBooleanOrDefault(flip, "is_craft_capped", false);
            // An ultraTier above 0 is what the renderer treats as an ultra snipe. It drives the
            // border colour, the banner and the countdown sounds.
            this.ultraTier = AutoInspectManager.evaluateUltraTier(flip, profit, confidence, confScore);
            this.isStableAcc = AutoInspectManager.isStableAccessoryItem(flip);

            // Adaptive line spacing
            this.lineHeight = maxAvailableHeight < 170 ? 8 : 10;

            // Adaptive secondary metadata row
            // Show TTS and Retention combined row ONLY if there is plenty of screen space and there is a value to show
            this.showSecondaryMeta = (maxAvailableHeight >= 195) && (ttsHours > 0 || retentionPct > 0);

            // Pre-format all strings!
            String dName = name;
            // The 12 px allowance matches the 6 px text inset on each side. Characters are dropped
            // from the end until name plus ".." fits, but at least three characters are kept, so a
            // very narrow panel can still overflow.
            int maxNameWidth = panelWidth - 12;
            if (font.width(dName) > maxNameWidth) {
                while (dName.length() > 3 && font.width(dName + "..") > maxNameWidth) {
                    dName = dName.substring(0, dName.length() - 1);
                }
                dName = dName.trim() + "..";
            }
            this.displayNameFormatted = getRarityColor(tier) + "§l" + dName;
            this.buyPriceFormatted = "§7Buy Price: §6" + formatCompact(buyPrice);
            this.targetSellFormatted = "§7Target Sell: §6" + formatCompact(targetSell);
            // The margin is printed with one decimal and the %% produces a literal percent sign.
            // For example, profit 1,240,000 at margin 12.34 gives "+1.2M (12.3%)".
            this.profitFormatted = String.format(Locale.US, "§7Net Profit: §a+%s §7(%.1f%%)", formatCompact(profit), margin);

            // HIGH is green and MEDIUM is amber, ignoring case. Any other label, such as LOW, is
            // red. The text colour code and the ARGB row colour are picked by the same rule.
            String confColorCode = "HIGH".equalsIgnoreCase(confidence) ? "§a" : ("MEDIUM".equalsIgnoreCase(confidence) ? "§e" : "§c");
            this.confColor = "HIGH".equalsIgnoreCase(confidence) ? 0xFF55FF55 : ("MEDIUM".equalsIgnoreCase(confidence) ? 0xFFFFAA00 : 0xFFFF5555);
            this.confFormatted = String.format(Locale.US, "§7Confidence: %s%s §8(%.0f%%)", confColorCode, confidence, confScore);

            if (showSecondaryMeta) {
                String ttsStr = ttsHours > 0 ? String.format(Locale.US, "§7TTS: §b~%.1fh", ttsHours) : "";
                String retStr = retentionPct > 0 ? String.format(Locale.US, "§7Ret: §e%.0f%%", retentionPct) : "";
                // The separator appears only when both parts exist. Otherwise one of the two
                // strings is empty and the other is shown alone.
                if (!ttsStr.isEmpty() && !retStr.isEmpty()) {
                    this.secondaryMetaFormatted = ttsStr + " §8| " + retStr;
                } else {
                    this.secondaryMetaFormatted = ttsStr + retStr;
                }
            } else {
                this.secondaryMetaFormatted = "";
            }

            // Prepare and clamp lines
            List<UpgradeEntry> rawUpgrades = new ArrayList<>();
            // calculations takes priority. value_lines is read only when calculations is missing,
            // null or not an array. Null elements are skipped, and elements that are neither
            // objects nor primitives, such as nested arrays, are ignored without error.
            if (hasNonNull(flip, "calculations") && flip.get("calculations").isJsonArray()) {
                JsonArray arr = flip.getAsJsonArray("calculations");
                for (JsonElement el : arr) {
                    if (el == null || el.isJsonNull()) continue;
                    if (el.isJsonObject()) {
                        JsonObject obj = el.getAsJsonObject();
                        String label = getStringOrDefault(obj, "label", "Upgrade");
                        long val = getLongOrDefault(obj, "value", 0);
                        rawUpgrades.add(new UpgradeEntry(label, val));
                    } else if (el.isJsonPrimitive()) {
                        rawUpgrades.add(new UpgradeEntry(el.getAsString()));
                    }
                }
            } else if (hasNonNull(flip, "value_lines") && flip.get("value_lines").isJsonArray()) {
                JsonArray arr = flip.getAsJsonArray("value_lines");
                for (JsonElement el : arr) {
                    if (el == null || el.isJsonNull()) continue;
                    if (el.isJsonObject()) {
                        JsonObject obj = el.getAsJsonObject();
                        rawUpgrades.add(new UpgradeEntry(getStringOrDefault(obj, "text", "")));
                    } else if (el.isJsonPrimitive()) {
                        rawUpgrades.add(new UpgradeEntry(el.getAsString()));
                    }
                }
            }

            List<UpgradeEntry> clamped = new ArrayList<>();
            // Caps the list at six entries plus one summary row, so at most seven rows. For
            // example, nine entries whose last three are worth 200k, 50k and 0 become six rows
            // plus "+3 minor upgrades: +250k". Overflow worth 0 or less, such as raw text only,
            // gives a grey "+3 more upgrades" line instead.
            if (rawUpgrades.size() <= 6) {
                clamped.addAll(rawUpgrades);
            } else {
                for (int i = 0; i < 6; i++) {
                    clamped.add(rawUpgrades.get(i));
                }
                int remainingCount = rawUpgrades.size() - 6;
                long remainingVal = 0;
                for (int i = 6; i < rawUpgrades.size(); i++) {
                    remainingVal += rawUpgrades.get(i).value;
                }
                if (remainingVal > 0) {
                    clamped.add(new UpgradeEntry("+" + remainingCount + " minor upgrades", remainingVal));
                } else {
                    clamped.add(new UpgradeEntry("§8  • §7+" + remainingCount + " more upgrades"));
                }
            }

            // Compile rows, truncating text that does not fit the panel width
            List<String> renderedLines = new ArrayList<>();
            // The label is shortened while the ": +value" tail is kept whole. Shortening happens
            // only when more than 10 px remain for the label, so with a very narrow panel the row
            // is left as it is.
            int maxRowWidth = panelWidth - 12;
            for (UpgradeEntry u : clamped) {
                if (!u.isRawText) {
                    String rightStr = ": §e+" + formatCompact(u.value);
                    int rightW = font.width(rightStr);
                    String prefix = "§8  • §7";
                    int prefixW = font.width(prefix);
                    int availLabelW = maxRowWidth - prefixW - rightW;
                    String label = u.label;
                    if (availLabelW > 10 && font.width(label) > availLabelW) {
                        while (label.length() > 2 && font.width(label + "..") > availLabelW) {
                            label = label.substring(0, label.length() - 1);
                        }
                        label = label.trim() + "..";
                    }
                    renderedLines.add(prefix + label + rightStr);
                } else {
                    String line = u.label;
                    // Raw text with a colon that is not at the end is split at the last colon. The
                    // left part is truncated and the value part kept intact, so "Hot Potato Books:
                    // +1.2M" loses letters from "Hot Potato Books" only.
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
                        // Text with no usable colon is cut as a whole, keeping at least three
                        // characters before the "..".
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
            // Kept as an unmodifiable list, so the renderer cannot change a model that is reused
            // across frames.
            this.renderedUpgradeLines = List.copyOf(renderedLines);
        }
    }

    // Formats a numeric value using clean compact metric-style suffixes.
    public static String formatCompact(long n) {
        // Values under 1000 are printed as is. The k and M branches switch up early, so rounding
        // never produces "1000k" or "1000M": 999,600 becomes 0.9996 and prints "1M". Examples:
        // 12,345 gives "12.3k", 123,456 gives "123k" (no decimal from 100k up), 5,000 gives "5k"
        // with the ".0" stripped, 1,500,000,000 gives "1.5B", and -1,500 gives "-1.5k".
        long absValue = Math.abs(n);
        String sign = n < 0 ? "-" : "";

        if (absValue < 1000L) {
            return sign + absValue;
        } else if (absValue >= 999_950_000L) {
            double v = absValue / 1_000_000_000.0;
            String s = String.format(Locale.US, "%.1f", v);
            if (s.endsWith(".0")) s = s.substring(0, s.length() - 2);
            return sign + s + "B";
        } else if (absValue >= 999_500L) {
            double v = absValue / 1_000_000.0;
            String s = String.format(Locale.US, "%.1f", v);
            if (s.endsWith(".0")) s = s.substring(0, s.length() - 2);
            return sign + s + "M";
        } else {
            double v = absValue / 1_000.0;
            String s;
            if (v >= 100.0) {
                s = String.format(Locale.US, "%.0f", v);
            } else {
                s = String.format(Locale.US, "%.1f", v);
            }
            if (s.endsWith(".0")) s = s.substring(0, s.length() - 2);
            return sign + s + "k";
        }
    }

    /**
     * Maps a rarity name, ignoring case, to a Minecraft colour code. Null and unknown tiers fall
     * back to white.
     */
    private static String getRarityColor(String tier) {
        if (tier == null) return "§f";
        return switch (tier.toUpperCase(java.util.Locale.US)) {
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
     * Returns the price from the first lore line, with formatting stripped, that mentions "buy it
     * now:" or "price:". Every digit on that line is joined, so "Buy it now: 1,250,000 coins"
     * gives 1250000. It returns -1 when there is no stack, no lore or no matching line, and also
     * when parsing throws, for example when there are too many digits for a long.
     */
    private static long parseBuyItNowPrice(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return -1;
        try {
            ItemLore lore = stack.get(DataComponents.LORE);
            if (lore == null) return -1;
            for (Component line : lore.lines()) {
                String lineStr = ChatFormatting.stripFormatting(line.getString()).toLowerCase(Locale.ROOT);
                if (lineStr.contains("buy it now:") || lineStr.contains("price:")) {
                    String digits = lineStr.replaceAll("[^0-9]", "");
                    if (!digits.isEmpty()) {
                        return Long.parseLong(digits);
                    }
                }
            }
        } catch (Exception e) {}
        return -1;
    }

    public static void renderAuctionOverlay(Screen screen, GuiGraphicsExtractor extractor) {
        // Verify current screen is a container screen
        if (!(screen instanceof AbstractContainerScreen<?> containerScreen)) {
            return;
        }

        // Clean title strings and check for an auction screen
        String rawTitle = screen.getTitle() != null ? screen.getTitle().getString() : "";
        // Formatting is stripped, the text lowercased and trimmed before comparing. Only a title
        // exactly "confirm purchase" counts as the confirm screen. Auction detection is passed the
        // raw title instead.
        String title = ChatFormatting.stripFormatting(rawTitle).toLowerCase(Locale.ROOT).trim();
        boolean isConfirmScreen = title.equals("confirm purchase");
        boolean isAuctionScreen = AutoInspectManager.isAuctionInspectOrConfirmTitle(rawTitle);
        // Other containers whose title mentions auctions or bids reset all state. Unrelated
        // containers return and leave the stored flip alone.
        if (!isAuctionScreen) {
            if (title.contains("auction") || title.contains("bids")) {
                clearLastInspectedFlip();
            }
            return;
        }

        // Find references to slots 13 and 31 in a crash-safe way
        ItemStack s13Stack = ItemStack.EMPTY;
        ItemStack s31Stack = ItemStack.EMPTY;
        try {
            if (containerScreen.getMenu() != null) {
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

        // Resolve target flip for overlay
        JsonObject flip = getLastInspectedFlip();
        boolean sniperSession = AutoInspectManager.isSniperSessionActive();
        if (sniperSession) {
            String currentUuid = AutoInspectManager.getCurrentInspectedUuid();
            if (currentUuid != null) {
                JsonObject f = AhSniperClient.findFlipByUuid(currentUuid);
                if (f != null) {
                    flip = f;
                    // Restarts the expiry window and drops the cached model. If the UUID is not
                    // found, the last inspected flip is used without the slot check below.
                    setLastInspectedFlip(f);
                }
            }
        } else if (!isConfirmScreen && flip != null && !s13Stack.isEmpty()) {
            // STALE FLIP REVERSE VALIDATION:
            // Verify the inspected slot 13 item matches the cached flip's name and buy-it-now price
            String slotName = ChatFormatting.stripFormatting(s13Stack.getHoverName().getString()).trim().toLowerCase(Locale.ROOT);
            String flipName = getStringOrDefault(flip, "item_name", getStringOrDefault(flip, "name", ""));
            flipName = ChatFormatting.stripFormatting(flipName).trim().toLowerCase(Locale.ROOT);
            // Names disagree only when neither contains the other. "hyperion" against "heroic
            // hyperion" therefore still matches. An empty slot name never mismatches, and neither
            // does an empty flip name, because every string contains "".
            boolean nameMismatch = !slotName.isEmpty() && !slotName.equals(flipName) && !slotName.contains(flipName) && !flipName.contains(slotName);

            long flipBuyPrice = getLongOrDefault(flip, "buy_price", -1L);
            // The price from the slot 31 lore is preferred. Slot 13's lore is tried only when slot
            // 31 gives none.
            long slotPrice = parseBuyItNowPrice(s31Stack);
            if (slotPrice <= 0) {
                slotPrice = parseBuyItNowPrice(s13Stack);
            }
            // A price difference counts only when both prices are known and positive.
            boolean priceMismatch = (flipBuyPrice > 0 && slotPrice > 0 && slotPrice != flipBuyPrice);

            if (nameMismatch || priceMismatch) {
                // Only the local variable is cleared, so the stored flip remains. Control falls
                // through to the slot 13 lookup, which may replace it.
                flip = null; // Discard stale flip
            }
        }

        if (flip == null) {
            // Try to parse active flip by item properties in slot 13 if available
            if (!s13Stack.isEmpty()) {
                long now = System.currentTimeMillis();
                // ItemStack.matches compares item, count and components. A cached miss (null) is
                // reused as well, so an unmatched item is looked up at most every 500 ms.
                if (lastSlot13Stack != null && ItemStack.matches(s13Stack, lastSlot13Stack) && (now - lastSlot13CheckMs) < 500) {
                    // Use cache directly
                    flip = cachedSlot13Flip;
                } else {
                    // Refresh cache! Never clear ACTIVE_FLIPS here; only mutate the GUI cache.
                    lastSlot13Stack = s13Stack.copy();
                    lastSlot13CheckMs = now;
                    cachedSlot13Flip = null;

                    // Priority 1: Match by unique Item UUID attribute (most robust)
                    try {
                        CustomData customData = s13Stack.get(DataComponents.CUSTOM_DATA);
                        if (customData != null) {
                            CompoundTag tag = customData.copyTag();
                            // The item's ExtraAttributes uuid is compared, ignoring case, with
                            // each flip's item_instance_uuid, and the first hit wins. Items
                            // without the attribute go straight to the name match.
                            String itemUuid = tag.getCompoundOrEmpty("ExtraAttributes").getStringOr("uuid", "").trim();
                            if (!itemUuid.isEmpty()) {
                                for (JsonObject f : AhSniperClient.ACTIVE_FLIPS) {
                                    String targetUuid = getStringOrDefault(f, "item_instance_uuid", "").trim();
                                    if (!targetUuid.isEmpty() && itemUuid.equalsIgnoreCase(targetUuid)) {
                                        cachedSlot13Flip = f;
                                        setLastInspectedFlip(f);
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {}

                    // Priority 2: Fuzzy match (item name and buy price lore comparison)
                    if (cachedSlot13Flip == null) {
                        try {
                            String slotName = ChatFormatting.stripFormatting(s13Stack.getHoverName().getString()).trim().toLowerCase();
                            long parsedBuyPrice = parseBuyItNowPrice(s13Stack);
                            if (!slotName.isEmpty()) {
                                for (JsonObject f : AhSniperClient.ACTIVE_FLIPS) {
                                    String flipName = getStringOrDefault(f, "item_name", getStringOrDefault(f, "name", ""));
                                    flipName = ChatFormatting.stripFormatting(flipName).trim().toLowerCase();
                                    long flipBuyPrice = getLongOrDefault(f, "buy_price", -2L);

                                    if (slotName.equalsIgnoreCase(flipName)) {
                                        // The names must be equal. The price must either be
                                        // unreadable from lore (-1) or equal buy_price. The -2
                                        // default means a flip without buy_price only matches
                                        // items whose lore shows no price.
                                        if (parsedBuyPrice == -1 || parsedBuyPrice == flipBuyPrice) {
                                            cachedSlot13Flip = f;
                                            setLastInspectedFlip(f);
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (Exception ignored) {}
                    }
                    flip = cachedSlot13Flip;
                }
            }
        }

        // Nothing is drawn when no flip can be matched.
        if (flip == null) {
            return; // no active flip found, cannot render overlay
        }

        // Get safe client reference
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        Font font = mc.font;
        if (font == null) return;

        // Calculate bounding space on screen beside the GUI window
        int containerLeft = (screen.width - 176) / 2;
        int containerRight = containerLeft + 176;
        int spaceRight = screen.width - containerRight;
        int spaceLeft = containerLeft;

        int maxPanelWidth = 205;
        int panelWidth;
        int panelX;

        if (spaceRight >= 110) {
            // Calculate the maximum width so the panel edge stays 4px from the screen edge.
            // Cap panel width at maxPanelWidth.
            panelWidth = Math.min(maxPanelWidth, spaceRight - 8);
            panelX = containerRight + 4;
        } else if (spaceLeft >= 110) {
            panelWidth = Math.min(maxPanelWidth, spaceLeft - 8);
            panelX = containerLeft - panelWidth - 4;
        } else {
            // Fail-safe: align against whichever side has more breathing room
            if (spaceRight >= spaceLeft) {
                panelWidth = Math.max(90, spaceRight - 4);
                panelX = containerRight + 2;
            } else {
                panelWidth = Math.max(90, spaceLeft - 4);
                panelX = Math.max(2, containerLeft - panelWidth - 2);
            }
        }
        // Clamp the panel height to the available screen height
        int maxAvailableHeight = Math.min(220, Math.max(120, screen.height - 24));

        // Compile/Retrieve cached model
        String flipUuid = getStringOrDefault(flip, "uuid", "");
        // A flip without a UUID keys as "", so two such flips share a model while the panel size
        // stays the same.
        if (cachedModel == null || !cachedModel.flipUuid.equals(flipUuid) || cachedModel.panelWidth != panelWidth || cachedModel.maxAvailableHeight != maxAvailableHeight) {
            cachedModel = new CachedOverlayModel(flip, font, panelWidth, maxAvailableHeight);
        }
        CachedOverlayModel model = cachedModel;

        long auctionStartMs = getLongOrDefault(flip, "auction_start_ms", 0);
        long current = AutoInspectManager.estimatedServerNowMs();
        // Assumes a 20-second grace window from auction start. A start 7,500 ms ago leaves 12.5 s.
        // A missing start time counts as 25 s elapsed, so the remaining time is 0.
        long elapsedMs = auctionStartMs > 0 ? (current - auctionStartMs) : 25000;
        double remainingSec = Math.max(0.0, (20000.0 - elapsedMs) / 1000.0);

        // Scan slot 31 item id and name once
        String s31ItemId = "";
        String s31NameLower = "";
        if (!s31Stack.isEmpty()) {
            try {
                // Uses the registry path, such as "red_bed" or "gold_nugget". If the lookup
                // throws, it falls back to the description id, which the substring checks below
                // can still match.
                s31ItemId = BuiltInRegistries.ITEM.getKey(s31Stack.getItem()).getPath().toLowerCase(java.util.Locale.ROOT);
            } catch (Throwable t) {
                s31ItemId = s31Stack.getItem().getDescriptionId().toLowerCase(java.util.Locale.ROOT);
            }
            s31NameLower = ChatFormatting.stripFormatting(s31Stack.getHoverName().getString()).toLowerCase(java.util.Locale.ROOT).trim();
        }

        // Slot 31 decides the state. A poisonous potato means the purse is short, and a barrier
        // named "close" is plain navigation. Any other barrier or potato, or the flip's vanished
        // flag, means the auction ended. None of these applies on the confirm screen except the
        // close barrier.
        boolean isCannotAfford = !isConfirmScreen && s31ItemId.contains("poisonous_potato");
        boolean isNavClose = s31ItemId.contains("barrier") && s31NameLower.equals("close");
        boolean isEnded = !isConfirmScreen && !isCannotAfford && !isNavClose && (s31ItemId.contains("barrier") || (s31ItemId.contains("potato") && !s31ItemId.contains("poisonous_potato")) || getBooleanOrDefault(flip, "vanished", false));

        // Resolve bed presence from the slot 31 item and the remaining grace time
        boolean isBed = !isConfirmScreen && !isEnded && !isCannotAfford && !isNavClose && !s31Stack.isEmpty() && (s31ItemId.endsWith("_bed") || (!s31ItemId.contains("gold_nugget") && remainingSec > 0));
        // The confirm screen is always purchasable. Otherwise a gold nugget, or a non-bed item
        // once the grace time has run out, makes the flip purchasable.
        boolean isPurchasable = isConfirmScreen || (!s31Stack.isEmpty() && !isEnded && !isCannotAfford && !isNavClose && (s31ItemId.contains("gold_nugget") || (!isBed && remainingSec <= 0)));

        // Read model flags
        int ultraTier = model.ultraTier;
        boolean isStableAcc = model.isStableAcc;
        boolean isUltraSnipe = ultraTier > 0;

        // Evaluate auto-review sounds
        evaluateCountdownAudio(flipUuid, isUltraSnipe, isBed, isPurchasable, remainingSec);

        // Render confirmed buy highlighting overlays on confirm screen
        if (isConfirmScreen) {
            // The player inventory takes 36 slots, so the rest divided by 9 gives the chest rows.
            // The image height then follows the standard chest layout of 114 + 18 per row. The
            // 63-slot default gives 3 rows and 168 px.
            int totalSlots = containerScreen.getMenu() != null ? containerScreen.getMenu().slots.size() : 63;
            int containerRows = Math.max(1, (totalSlots - 36) / 9);
            int imageHeight = 114 + containerRows * 18;

            int guiLeft = (screen.width - 176) / 2;
            int guiTop = (screen.height - imageHeight) / 2;

            // Default position of slot 11 when the menu slot is unavailable.
            int slot11X = guiLeft + 44;
            // The default is row 1, column 2 of the standard grid: 8 + 2×18 = 44 across and 18 +
            // 18 = 36 down.
            int slot11Y = guiTop + 36;

            // Attempt to fetch the exact slot coordinates directly if slots are populated.
            try {
                if (containerScreen.getMenu() != null && containerScreen.getMenu().slots.size() > 11) {
                    Slot s11 = containerScreen.getMenu().getSlot(11);
                    if (s11 != null) {
                        // Slot coordinates are relative to the GUI origin, so the origin is added
                        // back.
                        slot11X = guiLeft + s11.x;
                        slot11Y = guiTop + s11.y;
                    }
                }
            } catch (Exception ignored) {}

            // Draw a glowing green semi-transparent box at slot 11 location
            extractor.fill(slot11X - 2, slot11Y - 2, slot11X + 18, slot11Y + 18, 0x6600FF44); // Green tint (40% alpha)
            // Add a bold green outline border
            extractor.fill(slot11X - 2, slot11Y - 2, slot11X + 18, slot11Y, 0xFF00FF66); // Top
            extractor.fill(slot11X - 2, slot11Y + 16, slot11X + 18, slot11Y + 18, 0xFF00FF66); // Bottom
            extractor.fill(slot11X - 2, slot11Y - 2, slot11X, slot11Y + 18, 0xFF00FF66); // Left
            extractor.fill(slot11X + 16, slot11Y - 2, slot11X + 18, slot11Y + 18, 0xFF00FF66); // Right

            // Add a small high-contrast pointing label text in translucent dark background
            String badge = "§a§l[⚡ CONFIRM BUY]";
            int badgeW = font.width(badge) + 6;
            // Centres the badge on the slot's middle (x + 8) and floats it 13 px above the slot.
            int badgeX = slot11X + 8 - (badgeW / 2);
            int badgeY = slot11Y - 13;
            extractor.fill(badgeX, badgeY, badgeX + badgeW, badgeY + 10, 0xEE002211);
            extractor.centeredText(font, Component.literal(badge), slot11X + 8, badgeY + 1, 0xFF55FF55);
        }

        // Adaptively calculate variable height based on dynamic optional lines
        // The compact overlay (Atelier "Auction Overlay: Compact") ends the panel after the price rows.
        boolean minimalMode = SniperConfigManager.isUiMinimalOverlay();
        // The height is estimated from the parts that will be drawn, so any change to the rows
        // below needs a matching change here. For example, full mode with a purse, no secondary
        // row, no grace bar and four 10 px upgrade rows gives 74 + 14 + 12 + 10 + 40 = 150.
        int topHeaderHeight = 65; // Base height
        long currentPurse = ScoreboardHelper.getPurseCoins();
        // A negative purse means the scoreboard gave no value, and the purse row is omitted both
        // here and when drawing.
        if (currentPurse >= 0) {
            topHeaderHeight += 9; // Space for purse balance line
        }
        if (!minimalMode && model.showSecondaryMeta) {
            topHeaderHeight += 9; // Space for secondary metadata row
        }
        int bannerHeight = (isBed && remainingSec > 0) ? 17 : 14; // Extra room for the countdown progress bar
        int sectionHeaderHeight = (minimalMode || model.renderedUpgradeLines.isEmpty()) ? 0 : 12;
        int craftCappedHeight = (!minimalMode && model.craftCapped) ? 10 : 0;
        int padding = minimalMode ? 8 : 10; // Space for separator lines and bottom padding

        int totalHeight = topHeaderHeight + bannerHeight + sectionHeaderHeight + craftCappedHeight + padding +
                          (minimalMode ? 0 : model.renderedUpgradeLines.size() * model.lineHeight);
        // When the estimate is clamped, the upgrade loop and the craft warning below stop before
        // crossing the bottom border.
        if (totalHeight > maxAvailableHeight) {
            totalHeight = maxAvailableHeight;
        }

        // Safely center the panel vertically to maximize screen balance
        int startY = Math.max(8, (screen.height - totalHeight) / 2);

        // Render container panels
        int borderColor = isUltraSnipe ? 0xFF00FF66 : 0xFFFFAA00;
        extractor.fill(panelX, startY, panelX + panelWidth, startY + totalHeight, 0xEE101018); // Dark translucent background
        extractor.fill(panelX, startY, panelX + panelWidth, startY + 1, borderColor); // Top border
        extractor.fill(panelX, startY + totalHeight - 1, panelX + panelWidth, startY + totalHeight, borderColor); // Bottom border
        extractor.fill(panelX, startY, panelX + 1, startY + totalHeight, borderColor); // Left border
        extractor.fill(panelX + panelWidth - 1, startY, panelX + panelWidth, startY + totalHeight, borderColor); // Right border

        // Build content strings and bounding boxes dynamically
        int curY = startY + 4; // Outer margin within border

        // Valuation Header Title
        extractor.centeredText(font, Component.literal("§6§l✦ SKYBLOCK VALUATION ✦"), panelX + panelWidth / 2, curY, 0xFFFFAA00);
        curY += 12; // Space below header

        // Draw Banner with precise layout
        int bannerBgColor;
        int bannerTextColor;
        String bannerText;
        boolean showProgressBar = false;
        float progress = 0.0f;

        // The first matching case wins: ended, cannot afford, grace over 1 s, final second,
        // confirm screen, auto-buy off, semi-ultra for non-ultra flips, ultra tiers, then stable
        // accessory. A net_profit of 10,000,000 or more alone gives the ULTRA SNIPE banner, even
        // at tier 0.
        if (isEnded) {
            bannerText = "§c✖ AUCTION ENDED / SOLD";
            bannerBgColor = 0xAA441111; // Dark maroon
            bannerTextColor = 0xFFFF5555;
        } else if (isCannotAfford) {
            bannerText = "§c✖ INSUFFICIENT FUNDS";
            bannerBgColor = 0xAA441111; // Dark maroon
            bannerTextColor = 0xFFFF5555;
        } else if (isBed && remainingSec > 1.0) {
            bannerText = String.format(Locale.US, "§e⏳ Grace Period: §f%.2fs", remainingSec);
            bannerBgColor = 0xAA443311; // Gold/Brown
            bannerTextColor = 0xFFFFAA00;
            showProgressBar = true;
            // The bar fills with elapsed time over the 20 s window, clamped to 0–1, so 15,000 ms
            // elapsed fills three quarters of it.
            progress = (float) Math.min(1.0, Math.max(0.0, elapsedMs / 20000.0));
        } else if (isBed && remainingSec <= 1.0) {
            bannerText = String.format(Locale.US, "§a⚡ CLICK READY IN: §f%.2fs", remainingSec);
            bannerBgColor = 0xAA114422; // Dark green
            bannerTextColor = 0xFF55FF55;
            showProgressBar = true;
            progress = (float) Math.min(1.0, Math.max(0.0, elapsedMs / 20000.0));
        } else if (isConfirmScreen) {
            bannerText = "§a§l[⚡ CONFIRM BUY] §f- CLICK SLOT 11";
            bannerBgColor = 0xEE005522; // Green
            bannerTextColor = 0xFF55FF55;
        } else if (!AutoInspectManager.isAutoBuyEnabled()) {
            bannerText = "§6👁 [MANUAL REVIEW] §f- CLICK";
            bannerBgColor = 0xEE443311; // Gold / Amber
            bannerTextColor = 0xFFFFAA00;
        } else if (AutoInspectManager.getAutoBuyMode() == AutoInspectManager.AutoBuyMode.SEMI_ULTRA && !isUltraSnipe) {
            bannerText = "§e👁 [SEMI-ULTRA] §f- CLICK SLOT 31";
            bannerBgColor = 0xEE443311; // Gold / Amber
            bannerTextColor = 0xFFFFAA00;
        } else if (ultraTier == 1) {
            bannerText = "§a⚡ ULTRA T1 §f- CLICK NOW";
            bannerBgColor = 0xEE005522; // Green
            bannerTextColor = 0xFF55FF55;
        } else if (ultraTier == 2) {
            bannerText = "§a⚡ ULTRA T2 §f- CLICK NOW";
            bannerBgColor = 0xEE005522; // Green
            bannerTextColor = 0xFF55FF55;
        } else if (ultraTier == 3 || getLongOrDefault(flip, "net_profit", 0) >= 10_000_000) {
            bannerText = "§a⚡ ULTRA SNIPE §f- CLICK NOW";
            bannerBgColor = 0xEE005522; // Green
            bannerTextColor = 0xFF55FF55;
        } else if (isStableAcc) {
            // Non-Ultra stable accessory items show the accessory-specific banner
            bannerText = "§a⚡ ACCESSORY §f- CLICK NOW";
            bannerBgColor = 0xEE005522; // Green
            bannerTextColor = 0xFF55FF55;
        } else {
            bannerText = "§a✔ PURCHASABLE NOW";
            bannerBgColor = 0xAA114422; // Dark green
            bannerTextColor = 0xFF55FF55;
        }

        // Fit banner text safely into panel boundaries to prevent overflow
        String fittedBanner = bannerText;
        // The banner background is inset 4 px on each side, hence the 8 px allowance. Truncation
        // works the same way as for the item name.
        int maxBannerW = panelWidth - 8;
        if (font.width(fittedBanner) > maxBannerW) {
            while (fittedBanner.length() > 3 && font.width(fittedBanner + "..") > maxBannerW) {
                fittedBanner = fittedBanner.substring(0, fittedBanner.length() - 1);
            }
            fittedBanner = fittedBanner.trim() + "..";
        }

        extractor.fill(panelX + 4, curY, panelX + panelWidth - 4, curY + bannerHeight, bannerBgColor);
        extractor.centeredText(font, Component.literal(fittedBanner), panelX + panelWidth / 2, curY + 2, bannerTextColor);

        // Optional Countdown Progress Bar
        if (showProgressBar) {
            // Drawn 12–14 px below the banner top. This fits the 17 px banner used during grace
            // and stays inside the 14 px one when a bed shows with no time left.
            int barY = curY + 12;
            int barWidth = panelWidth - 12;
            extractor.fill(panelX + 6, barY, panelX + panelWidth - 6, barY + 2, 0xFF333333); // Empty bar
            // The bar turns from amber to green in the final second, matching the banner colour
            // switch.
            extractor.fill(panelX + 6, barY, panelX + 6 + (int)(barWidth * progress), barY + 2, remainingSec <= 1.0 ? 0xFF55FF55 : 0xFFFFAA00);
        }

        curY += bannerHeight + 4;

        // Render pre-formatted values
        extractor.text(font, net.minecraft.network.chat.Component.literal(model.displayNameFormatted), panelX + 6, curY, 0xFFFFFFFF);
        curY += 10;

        extractor.text(font, net.minecraft.network.chat.Component.literal(model.buyPriceFormatted), panelX + 6, curY, 0xFFFFAA00);
        curY += 9;

        extractor.text(font, net.minecraft.network.chat.Component.literal(model.targetSellFormatted), panelX + 6, curY, 0xFFFFAA00);
        curY += 9;

        extractor.text(font, net.minecraft.network.chat.Component.literal(model.profitFormatted), panelX + 6, curY, 0xFF55FF55);
        curY += 9;

        extractor.text(font, net.minecraft.network.chat.Component.literal(model.confFormatted), panelX + 6, curY, model.confColor);
        curY += 9;

        // Compares the purse with the buy price. For example, a purse of 3.2M against a 5M buy
        // price shows "Need +1.8M".
        if (currentPurse >= 0) {
            long buyPrice = getLongOrDefault(flip, "buy_price", 0L);
            String purseFormatted = formatCompact(currentPurse);
            String affText = currentPurse >= buyPrice ? " §a(Affordable)" : " §c(Need +" + formatCompact(buyPrice - currentPurse) + ")";
            extractor.text(font, net.minecraft.network.chat.Component.literal("§7Purse: §e" + purseFormatted + affText), panelX + 6, curY, 0xFFFFAA00);
            curY += 9;
        }

        // Compact mode ends after the price and purse rows. This matches the height estimate,
        // which left out the later sections in that mode.
        if (minimalMode) {
            return;
        }

        if (model.showSecondaryMeta && !model.secondaryMetaFormatted.isEmpty()) {
            extractor.text(font, net.minecraft.network.chat.Component.literal(model.secondaryMetaFormatted), panelX + 6, curY, 0xFFFFFFFF);
            curY += 9;
        }

        // Separator line
        extractor.fill(panelX + 4, curY, panelX + panelWidth - 4, curY + 1, 0x55FFAA00);
        curY += 3;

        // Section title
        if (!model.renderedUpgradeLines.isEmpty()) {
            extractor.text(font, net.minecraft.network.chat.Component.literal("§aCalculations:"), panelX + 6, curY, 0xFF55FF55);
            curY += 10;

            // Pre-formatted pre-clamped pre-fitted upgrade lines!
            for (String line : model.renderedUpgradeLines) {
                // Safe boundary checking
                if (curY + model.lineHeight > startY + totalHeight - 2) {
                    break;
                }
                extractor.text(font, net.minecraft.network.chat.Component.literal(line), panelX + 6, curY, 0xFFFFFFFF);
                curY += model.lineHeight;
            }
        }

        // Render craft capped warning
        if (model.craftCapped) {
            // The warning is drawn only if it fits inside the panel, so a clamped panel may omit
            // it.
            if (curY + 9 <= startY + totalHeight) {
                extractor.text(font, net.minecraft.network.chat.Component.literal("§c[Craft Cost Capped]"), panelX + 6, curY, 0xFFFF5555);
            }
        }
    }

}

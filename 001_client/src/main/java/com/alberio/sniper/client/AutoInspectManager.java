/*
 * Queues incoming auction flip alerts, opens each one with a viewauction command, reads the
 * auction or confirm container that appears, and, when the flip qualifies for the selected
 * auto-buy mode, clicks slot 31 and then slot 11. Flips enter through processFlip or
 * processFlipJson and are filtered by the tuxedo, hard and manual blacklists and by the ultra tier
 * rules. They are then held in a sorted, size-capped queue guarded by queueLock. tryDrainQueue
 * pops the best eligible entry and dispatches it, while tick and tickInternal react to the open
 * screen on each client tick or slot update. Chat messages about purchases, vanished auctions or
 * rate limits end the current session and start draining again. Session fields such as
 * pendingUuid, lastInspectedUuid, the click container IDs and the confirm wait are shared static
 * state that endSniperSession and resetDefaults clear, and every outside effect goes through
 * replaceable function fields backed by MinecraftBridge.
 */
package com.alberio.sniper.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;
import com.alberio.sniper.client.gui.AuctionOverlayRenderer;
import com.alberio.sniper.client.gui.FlipScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

/**
 * Flip queue, auto-inspect and auto-buy execution logic.
 */
public class AutoInspectManager {

    /**
     * Upper bound on queued alerts. enqueueAlert sorts after each insert and then removes entries
     * from the tail, so when a 51st alert arrives the lowest-ranked one is discarded.
     */
    public static final int MAX_QUEUE_SIZE = 50;

    /**
     * Matches every character that is not a hex digit. sanitizeUuid removes dashes first and then
     * applies this, so a dashed auction ID collapses to plain lowercase hex.
     */
    private static final Pattern UUID_SANITIZE_PATTERN = Pattern.compile("[^a-fA-F0-9]");
    /**
     * Matches a leading bracketed clock stamp such as [12:34], [12:34:56.789] or [1:05 PM]
     * together with the spaces after it. onChatMessage removes it before testing for player chat,
     * so timestamped lines are judged by their content.
     */
    private static final Pattern CHAT_TIMESTAMP_PATTERN = Pattern.compile(
        "^\\[\\d{1,2}:\\d{2}(?::\\d{2})?(?:[.,]\\d{1,3})?(?:\\s*[AaPp][Mm])?\\]\\s*");
    /**
     * Recognizes a player-written chat line. It accepts either the <name> form, or an optional
     * channel prefix (Party, Guild, Officer, Co-op, From, To), any bracketed tags or symbol runs,
     * a 1-16 character name, optional trailing tags, a colon and at least one space or
     * non-breaking space. onChatMessage drops lines that match unless they start with an auction
     * prefix, so words typed by players are not read as purchase or vanish notices.
     */
    private static final Pattern PLAYER_CHAT_PATTERN = Pattern.compile(
        "^(?:<[A-Za-z0-9_]{1,16}>|(?:(?:Party|Guild|Officer|Co-op)\\s*>\\s*|(?:From|To)\\s+)?"
            + "(?:\\[[^\\]]+\\]\\s*)*(?:[^\\w\\s:\\[\\]]+\\s*)*(?:\\[[^\\]]+\\]\\s*)*[A-Za-z0-9_]{1,16}(?:\\s*\\[[^\\]]+\\])*:)"
            + "[\\s\\u00A0]+.*",
        Pattern.CASE_INSENSITIVE);
    /**
     * Captures the comma-grouped number after price, cost or buy it now and before coins. It is
     * the fallback when no buy it now line is found. Lore is lowercased before matching, so
     * lowercase literals are enough.
     */
    private static final Pattern PRICE_LORE_PATTERN = Pattern.compile("(?:price|cost|buy it now):\\s*([\\d,]+)\\s*coins");
    /**
     * Captures only the buy it now amount. extractPriceFromLore tries this pattern before the
     * general price pattern.
     */
    private static final Pattern BIN_PRICE_LORE_PATTERN = Pattern.compile("buy it now:\\s*([\\d,]+)\\s*coins");
    /**
     * Matches whole words in a lowercased name. For example, talisman matches, but talismans and
     * ringmaster do not, because \b needs a non-word character on both sides.
     */
    private static final Pattern ACCESSORY_WORD_PATTERN = Pattern.compile("\\b(?:talisman|ring|artifact|relic)\\b");

    /**
     * Master switch for auto-inspect. isEnabled also requires the AUTO_INSPECT license feature, so
     * this flag alone does not turn inspection on. It is volatile because processFlip may run off
     * the client thread.
     */
    private static volatile boolean enabled = true;
    /**
     * Second switch, for clicking. isAutoBuyEnabled combines it with enabled and the VIP license
     * feature.
     */
    private static volatile boolean autoBuyEnabled = true;

    /**
     * Chooses which inspected flips get clicked. SEMI_ULTRA and ULTRA_ONLY both click only when
     * evaluateUltraTier returns more than zero. ULTRA_ONLY also refuses non-ultra flips in
     * processFlip and discards them while draining. ALL_FLIPS clicks any flip with positive
     * profit.
     */
    public enum AutoBuyMode {
        /** Inspects every flip; auto-buys Ultra tier only */
        SEMI_ULTRA("Semi-Ultra", "SEMI-ULTRA (Review All, Buy Ultra)", ChatFormatting.AQUA),
        /** Queues and auto-buys Ultra tier only */
        ULTRA_ONLY("Ultra Only", "ULTRA ONLY (>10M & Stable)", ChatFormatting.LIGHT_PURPLE),
        /** Attempts auto-purchase on all queued flips regardless of ultra tier */
        ALL_FLIPS("All Flips", "ALL FLIPS (Auto-Buy Everything)", ChatFormatting.YELLOW);

        private final String displayName;
        private final String description;
        private final ChatFormatting color;

        AutoBuyMode(String displayName, String description, ChatFormatting color) {
            this.displayName = displayName;
            this.description = description;
            this.color = color;
        }

        public String getDisplayName() { return displayName; }
        public String getDescription() { return description; }
        public ChatFormatting getColor() { return color; }

        /**
         * Cycles SEMI_ULTRA to ULTRA_ONLY to ALL_FLIPS and back to SEMI_ULTRA. cycleAutoBuyMode
         * relies on this order.
         */
        public AutoBuyMode next() {
            switch (this) {
                case SEMI_ULTRA: return ULTRA_ONLY;
                case ULTRA_ONLY: return ALL_FLIPS;
                case ALL_FLIPS: return SEMI_ULTRA;
            }
            throw new MatchException(null, null);
        }
    }

    /**
     * Current mode. setAutoBuyMode turns null into SEMI_ULTRA.
     */
    private static volatile AutoBuyMode autoBuyMode = AutoBuyMode.SEMI_ULTRA;
    /**
     * setAutoBuyMode keeps this in step with autoBuyMode, true only for ULTRA_ONLY. isAutoBuyOnly
     * reads the mode directly rather than this field.
     */
    private static volatile boolean autoBuyOnly = false;
    /**
     * Lower bound on profit for new flips. Zero turns the filter off. setMinProfit clamps negative
     * values to zero and prunes queued alerts below the bound.
     */
    private static volatile long minProfit = 0;
    /**
     * Time of the last dispatch, used by tryDrainQueue for the cooldown. Paths that want the next
     * drain to run at once set it to 0. The rate-limit path sets it 400 ms into the future, so
     * current minus this value stays negative and blocks every drain, ultras included, until that
     * time passes.
     */
    private static volatile long lastExecutionTimeMs = 0;
    /**
     * Alert whose viewauction command is in flight. The rate-limit handler puts it back at the
     * head of the queue. It is cleared once the auction screen opens and by endSniperSession.
     */
    private static volatile QueuedAlert lastDispatchedAlert = null;
    /**
     * Used only as a ceiling. tryDrainQueue waits min(20, COOLDOWN_MS) ms between non-ultra
     * dispatches, so with 50 the effective wait is 20 ms.
     */
    public static final long COOLDOWN_MS = 50;
    /** Alert queue / pending auction TTL. */
    public static final long TTL_MS = 45_000;
    public static final long ESC_CHAIN_TTL_MS = 15_000;

    /**
     * Result of classifying the screen. READY_FOR_INSPECT lets tryDrainQueue dispatch,
     * IN_AUCTION_SCREEN sends tickInternal into the click logic, and BLOCKED_USER_SCREEN holds all
     * dispatching.
     */
    public enum ScreenState {
        READY_FOR_INSPECT, IN_AUCTION_SCREEN, BLOCKED_USER_SCREEN
    }

    /**
     * One queued flip with the fields its ordering needs. ultraTier and isUltra are computed once
     * in the constructor from the flip JSON, so later changes to that JSON or to the tier rules do
     * not change an alert that is already queued.
     */
    public static class QueuedAlert implements Comparable<QueuedAlert> {
        public final String rawUuid;
        public final String sanitizedUuid;
        public final double profit;
        public final String confidence;
        public final double confidenceScore;
        public final long auctionStartMs;
        public final long receivedAtMs;
        /**
         * Every constructor sets this equal to receivedAtMs: the client time at which the alert
         * was built.
         */
        public final long timestampMs;
        public final JsonObject flip;
        public final boolean isStableAccessory;
        public final int ultraTier;
        public final boolean isUltra;

        /**
         * Derives isStableAccessory from the flip and then delegates to the full constructor.
         */
        public QueuedAlert(String rawUuid, String sanitizedUuid, double profit,
                            String confidence, double confidenceScore, long auctionStartMs,
                            long receivedAtMs, JsonObject flip) {
            this(rawUuid, sanitizedUuid, profit, confidence, confidenceScore, auctionStartMs,
                receivedAtMs, flip, isStableAccessoryItem(flip));
        }

        /**
         * A null confidence becomes MEDIUM before the tier is evaluated. evaluateUltraTier
         * therefore sees that label and never falls back to the flip's confidence_label for this
         * alert.
         */
        public QueuedAlert(String rawUuid, String sanitizedUuid, double profit,
                            String confidence, double confidenceScore, long auctionStartMs,
                            long receivedAtMs, JsonObject flip, boolean isStableAccessory) {
            this.rawUuid = rawUuid;
            this.sanitizedUuid = sanitizedUuid;
            this.profit = profit;
            this.confidence = confidence != null ? confidence : "MEDIUM";
            this.confidenceScore = confidenceScore;
            this.auctionStartMs = auctionStartMs;
            this.receivedAtMs = receivedAtMs;
            this.timestampMs = receivedAtMs;
            this.flip = flip;
            this.isStableAccessory = isStableAccessory;
            int computedTier = evaluateUltraTier(flip, profit, this.confidence, confidenceScore);
            this.ultraTier = computedTier;
            this.isUltra = computedTier > 0;
        }

        /**
         * Reads confidence_score and auction_start_ms from the flip, defaulting to 50 and 0, and
         * uses the given timestamp as the receipt time.
         */
        public QueuedAlert(String rawUuid, String sanitizedUuid, double profit,
                            String confidence, long timestampMs, JsonObject flip) {
            this(rawUuid, sanitizedUuid, profit, confidence,
                extractConfidenceScore(flip), extractAuctionStartMs(flip), timestampMs, flip);
        }

        /**
         * Builds an alert with no flip JSON. When such an alert is dispatched, tryDrainQueue looks
         * the flip up by UUID for the overlay.
         */
        public QueuedAlert(String rawUuid, String sanitizedUuid, double profit,
                            String confidence, long timestampMs) {
            this(rawUuid, sanitizedUuid, profit, confidence, timestampMs, null);
        }

        private static double extractConfidenceScore(JsonObject flip) {
            return JsonUtil.getDouble(flip, "confidence_score", 50.0);
        }

        private static long extractAuctionStartMs(JsonObject flip) {
            return JsonUtil.getLong(flip, "auction_start_ms", 0L);
        }

        /**
         * Maps HIGH, MEDIUM and LOW to 3, 2 and 1, ignoring case, and any other label to 0.
         * compareTo uses it as a tie-breaker.
         */
        public int getConfidenceRank() {
            if ("HIGH".equalsIgnoreCase(confidence)) return 3;
            if ("MEDIUM".equalsIgnoreCase(confidence)) return 2;
            if ("LOW".equalsIgnoreCase(confidence)) return 1;
            return 0;
        }

        /**
         * Orders best first: ultra before non-ultra, then higher profit, higher confidence score,
         * higher confidence rank, later auction start and finally later receipt. Example: two
         * non-ultra alerts with profits 3M and 5M sort 5M first, because Double.compare(other,
         * this) reverses the natural order. tryDrainQueue depends on ultras sorting first when it
         * stops its ultra scan at the first non-ultra entry.
         */
        @Override
        public int compareTo(QueuedAlert other) {
            if (this.isUltra != other.isUltra) {
                return this.isUltra ? -1 : 1;
            }

            int profitComp = Double.compare(other.profit, this.profit);
            if (profitComp != 0) return profitComp;

            int scoreComp = Double.compare(other.confidenceScore, this.confidenceScore);
            if (scoreComp != 0) return scoreComp;

            int confComp = Integer.compare(other.getConfidenceRank(), this.getConfidenceRank());
            if (confComp != 0) return confComp;

            int startComp = Long.compare(other.auctionStartMs, this.auctionStartMs);
            if (startComp != 0) return startComp;

            return Long.compare(other.receivedAtMs, this.receivedAtMs);
        }
    }

    /**
     * Command dispatcher for AutoInspect, replaceable for tests.
     */
    @FunctionalInterface
    public interface CommandDispatcher {
        void dispatch(String command);
    }

    /**
     * Boolean form of the screen state. setScreenPredicate maps true to BLOCKED_USER_SCREEN and
     * false to READY_FOR_INSPECT, so a predicate can never produce IN_AUCTION_SCREEN and the click
     * logic never runs with one installed.
     */
    @FunctionalInterface
    public interface ScreenPredicate {
        boolean isScreenOpen();
    }

    @FunctionalInterface
    public interface ScreenStateSupplier {
        ScreenState getScreenState();
    }

    @FunctionalInterface
    public interface ActionBarNotifier {
        void notify(Component message);
    }

    @FunctionalInterface
    public interface ShiftStateSupplier {
        boolean isShiftDown();
    }

    @FunctionalInterface
    public interface PlayerBusySupplier {
        boolean isBusy();
    }

    @FunctionalInterface
    public interface ContainerCloser {
        void closeContainer();
    }

    /**
     * Clock source for now(). Cooldowns, TTLs, click timers and bed timing in this class all read
     * time through now(), so replacing the supplier moves them together.
     */
    @FunctionalInterface
    public interface TimeSupplier {
        long currentTimeMillis();
    }

    /**
     * Latency in milliseconds. getPingMs clamps negative values to 0, and the confirm, retry and
     * bed-lead timers scale with it.
     */
    @FunctionalInterface
    public interface PingSupplier {
        int getPingMs();
    }

    @FunctionalInterface
    public interface CursorCarriedSupplier {
        boolean hasCarriedItem();
    }

    /**
     * Sorted by QueuedAlert.compareTo after each insert and capped at MAX_QUEUE_SIZE. Every read
     * or write in this class holds queueLock, because flips can be enqueued from other threads.
     */
    private static final List<QueuedAlert> alertQueue = new ArrayList<>();
    private static final Object queueLock = new Object();

    /**
     * Sanitized UUID of the auction most recently dispatched. It outlives pendingUuid, so chat
     * handling and getCurrentInspectedUuid still know the auction after its screen has opened.
     */
    private static volatile String lastInspectedUuid = null;
    /**
     * Set when viewauction is sent and cleared when the auction screen opens. While it is set,
     * tryDrainQueue waits up to 1800 ms before marking the auction vanished and moving on.
     */
    private static volatile String pendingUuid = null;
    /**
     * Send time of the pending command. The 1800 ms pending timeout in tickInternal and
     * tryDrainQueue counts from here.
     */
    private static volatile long pendingCommandTimeMs = 0;
    /**
     * When true, isValidUuid requires exactly 32 characters after sanitizing. When false, any
     * non-empty string passes.
     */
    private static volatile boolean strictUuidValidation = true;
    /**
     * Set once an auction screen has been seen in this session. Chat handlers close the container
     * only when it is set, and tickInternal ends the session when it is set and the screen is back
     * to READY_FOR_INSPECT.
     */
    private static volatile boolean wasInAuctionScreen = false;
    /**
     * A session runs from one viewauction dispatch until the auction is bought, vanishes, is
     * blocked or its screen closes. getScreenState reports an auction title as IN_AUCTION_SCREEN
     * only while a session is active, so auction screens the player opens by hand stay
     * BLOCKED_USER_SCREEN.
     */
    private static volatile boolean sniperSessionActive = false;
    /**
     * Set when the session's auction screen first appears. Until then, isSniperSessionActive ends
     * the session once SNIPER_OPEN_TIMEOUT_MS has passed.
     */
    private static volatile boolean sniperSessionOpenedScreen = false;
    private static volatile long sniperSessionStartMs = 0;
    /**
     * Confirm container on which slot 11 was clicked, the time of that click, and whether its
     * single retry has been used. tickInternal retries once on the same container and then gives
     * up after the ping-scaled timeout.
     */
    private static volatile int confirmClickedContainerId = -1;
    private static volatile long confirmClickedAtMs = 0;
    private static volatile int confirmRetryCount = 0;
    /**
     * Deadline after a slot 31 click during which the next server screen is expected. While it
     * lies in the future, tryDrainQueue dispatches nothing, isSniperSessionActive keeps the
     * session alive, and tickInternal does not treat an empty screen as the end of the session.
     * Zero means no wait.
     */
    private static volatile long awaitingConfirmUntilMs = 0;
    /**
     * Container ID and the time inspectContainer first saw it. The time starts the 150 ms grace
     * that slot 13 gets to fill before the view is judged.
     */
    private static volatile int firstSeenContainerId = -1;
    private static volatile long firstSeenContainerAtMs = 0;
    /**
     * How long a session may wait for its screen to open before isSniperSessionActive ends it.
     */
    public static final long SNIPER_OPEN_TIMEOUT_MS = 2800;

    /**
     * Stores server time minus client time, but only when both stamps are positive and the offset
     * is at most one minute either way. Otherwise the previous offset is kept. Example: server
     * 1,000,500 and client 1,000,000 give +500, so estimatedServerNowMs runs 500 ms ahead of
     * now().
     */
    public static void updateServerClockOffset(long serverNowMs, long clientNowMs) {
        if (serverNowMs <= 0 || clientNowMs <= 0) return;
        long rawOffset = serverNowMs - clientNowMs;
        if (Math.abs(rawOffset) <= 60000L) {
            serverClockOffsetMs = rawOffset;
        }
    }

    /**
     * Client clock shifted by the last accepted offset. Bed timing compares this value with the
     * flip's auction_start_ms.
     */
    public static long estimatedServerNowMs() {
        return now() + serverClockOffsetMs;
    }

    public static long getServerClockOffsetMs() {
        return serverClockOffsetMs;
    }

    /**
     * Removes formatting, turns non-breaking spaces into spaces, collapses whitespace and
     * lowercases, then accepts exactly the three titles below. Titles that AutoTerminalManager
     * recognizes are rejected first. A null title or a null stripped result gives false.
     */
    public static boolean isAuctionInspectOrConfirmTitle(String rawTitle) {
        if (rawTitle == null) return false;
        if (AutoTerminalManager.isTerminalScreen(rawTitle)) return false;
        String stripped = ChatFormatting.stripFormatting(rawTitle);
        if (stripped == null) return false;
        String title = stripped.replace('\u00a0', ' ')
            .replaceAll("\\s+", " ")
            .toLowerCase(Locale.ROOT)
            .trim();
        return title.equals("bin auction view")
            || title.equals("auction view")
            || title.equals("confirm purchase");
    }

    /**
     * Starts a session that has not yet opened a screen, with the open timeout counted from nowMs.
     * Callers set pendingUuid and send the command right after.
     */
    public static void startSniperSession(long nowMs) {
        sniperSessionActive = true;
        sniperSessionOpenedScreen = false;
        sniperSessionStartMs = nowMs;
    }

    /**
     * Resets every per-session field: pending and inspected UUIDs, click trackers, confirm state,
     * bed refresh state and the last dispatched alert. It also drops the inspection cache and the
     * overlay flip. It leaves the queue, lastExecutionTimeMs and lastConfirmedBuyPrice alone, so
     * callers set the cooldown themselves.
     */
    public static void endSniperSession() {
        sniperSessionActive = false;
        sniperSessionOpenedScreen = false;
        sniperSessionStartMs = 0;
        wasInAuctionScreen = false;
        confirmClickedContainerId = -1;
        confirmClickedAtMs = 0;
        confirmRetryCount = 0;
        awaitingConfirmUntilMs = 0;
        lastClickedSlot31ContainerId = -1;
        lastClickedSlot11ContainerId = -1;
        lastSlotClickTimeMs = 0;
        firstSeenContainerId = -1;
        firstSeenContainerAtMs = 0;
        lastBedRefreshUuid = null;
        lastBedRefreshTimeMs = 0;
        lastDispatchedAlert = null;
        pendingUuid = null;
        lastInspectedUuid = null;
        MinecraftBridge.clearCache();
        AuctionOverlayRenderer.clearLastInspectedFlip();
    }

    /**
     * Query with a side effect: it can end the session. A pending confirm window keeps the session
     * alive. Otherwise, once SNIPER_OPEN_TIMEOUT_MS has passed, the session ends if its screen
     * never opened, or if no screen is open any more. Example: a session started at t=0 with no
     * screen by t=2801 is ended here and the call returns false.
     */
    public static boolean isSniperSessionActive() {
        if (!sniperSessionActive) return false;
        long now = now();
        // A click is waiting for the next server screen; keep the session alive until then.
        if (awaitingConfirmUntilMs > 0 && now < awaitingConfirmUntilMs) return true;
        if (!sniperSessionOpenedScreen && sniperSessionStartMs > 0
                && now - sniperSessionStartMs > SNIPER_OPEN_TIMEOUT_MS) {
            endSniperSession();
            return false;
        }
        // No screen open and the open timeout has passed: the session is over.
        Minecraft client = null;
        // Guarded so the check can run where no client instance exists. client then stays null and
        // the open-screen test is skipped.
        try { client = Minecraft.getInstance(); } catch (Throwable ignored) {}
        if (client != null && client.screen == null && sniperSessionStartMs > 0
                && now - sniperSessionStartMs > SNIPER_OPEN_TIMEOUT_MS) {
            endSniperSession();
            return false;
        }
        return true;
    }

    /** Detailed inspection metadata of the current container screen. */
    public static class ContainerDetails {
        public final int containerId;
        public final String title;
        public final boolean isConfirmScreen;
        public final boolean isAuctionView;
        public final boolean hasSlot31;
        public final boolean isBed;
        public final boolean isPurchasable;
        public final boolean isEnded;
        public final boolean isCannotAfford;
        public final boolean hasSlot11;
        public final boolean isConfirmButton;
        public final long buyPrice;
        public final String itemName;
        public final JsonObject flip;
        /**
         * Despite its name, this holds the observed slot price chosen for the screen type: slot 11
         * on confirm screens or slot 31 on auction views, falling back to slot 13. -1 means
         * unknown.
         */
        public final long slot31Price;
        public final boolean isPriceDesync;

        /**
         * Short form for callers that do not know affordability or desync: isCannotAfford is
         * false, slot31Price is -1 and isPriceDesync is false.
         */
        public ContainerDetails(int containerId, String title, boolean isConfirmScreen, boolean isAuctionView,
                                 boolean hasSlot31, boolean isBed, boolean isPurchasable, boolean isEnded,
                                 boolean hasSlot11, boolean isConfirmButton, long buyPrice, String itemName,
                                 JsonObject flip) {
            this(containerId, title, isConfirmScreen, isAuctionView, hasSlot31, isBed, isPurchasable,
                isEnded, false, hasSlot11, isConfirmButton, buyPrice, itemName, flip, -1L, false);
        }

        /**
         * Adds isCannotAfford. slot31Price stays -1 and isPriceDesync false.
         */
        public ContainerDetails(int containerId, String title, boolean isConfirmScreen, boolean isAuctionView,
                                 boolean hasSlot31, boolean isBed, boolean isPurchasable, boolean isEnded,
                                 boolean isCannotAfford, boolean hasSlot11, boolean isConfirmButton, long buyPrice,
                                 String itemName, JsonObject flip) {
            this(containerId, title, isConfirmScreen, isAuctionView, hasSlot31, isBed, isPurchasable,
                isEnded, isCannotAfford, hasSlot11, isConfirmButton, buyPrice, itemName, flip, -1L, false);
        }

        /**
         * A null title or item name becomes an empty string, so callers can test isEmpty without
         * null checks.
         */
        public ContainerDetails(int containerId, String title, boolean isConfirmScreen, boolean isAuctionView,
                                 boolean hasSlot31, boolean isBed, boolean isPurchasable, boolean isEnded,
                                 boolean isCannotAfford,
                                 boolean hasSlot11, boolean isConfirmButton, long buyPrice,
                                 String itemName, JsonObject flip, long slot31Price, boolean isPriceDesync) {
            this.containerId = containerId;
            this.title = title != null ? title : "";
            this.isConfirmScreen = isConfirmScreen;
            this.isAuctionView = isAuctionView;
            this.hasSlot31 = hasSlot31;
            this.isBed = isBed;
            this.isPurchasable = isPurchasable;
            this.isEnded = isEnded;
            this.isCannotAfford = isCannotAfford;
            this.hasSlot11 = hasSlot11;
            this.isConfirmButton = isConfirmButton;
            this.buyPrice = buyPrice;
            this.itemName = itemName != null ? itemName : "";
            this.flip = flip;
            this.slot31Price = slot31Price;
            this.isPriceDesync = isPriceDesync;
        }
    }

    /**
     * The default implementation returns null when the open screen is not an auction or confirm
     * container, or when inspection fails.
     */
    @FunctionalInterface
    public interface ContainerInspector {
        ContainerDetails inspectContainer();
    }

    /**
     * The default implementation clicks only while that container is still the open menu and
     * nothing is held on the cursor.
     */
    @FunctionalInterface
    public interface SlotClicker {
        void clickSlot(int containerId, int slotId);
    }

    /**
     * Forces the next inspectContainer call to rebuild its details. onContainerSlotChanged calls
     * this so slot updates are never answered from the cache.
     */
    public static void clearCache() {
        MinecraftBridge.clearCache();
    }

    /** Small bridge to isolate any interaction with Minecraft classes. */
    private static class MinecraftBridge {
        /**
         * Inputs of the last inspectContainer result. The cached details are reused only when the
         * container ID, state ID, the three slot stacks (compared by reference), the bed phase and
         * the flip object all match.
         */
        private static int cachedContainerId = -1;
        private static int cachedStateId = -1;
        private static ItemStack cachedS11 = null;
        private static ItemStack cachedS13 = null;
        private static ItemStack cachedS31 = null;
        private static boolean cachedBedActive = false;
        private static JsonObject cachedFlip = null;
        private static ContainerDetails cachedDetails = null;

        /**
         * Called by endSniperSession and clearCache so that a new session or slot change starts
         * from a fresh inspection.
         */
        static void clearCache() {
            cachedContainerId = -1;
            cachedStateId = -1;
            cachedS11 = null;
            cachedS13 = null;
            cachedS31 = null;
            cachedBedActive = false;
            cachedFlip = null;
            cachedDetails = null;
        }

        /**
         * Joins the lore lines, with formatting removed and lowercased, each followed by a
         * newline. Empty stacks, missing lore and failures give an empty string. If a later line
         * fails, the lines already read are kept.
         */
        private static String extractLoreText(ItemStack stack) {
            if (stack == null || stack.isEmpty()) return "";
            StringBuilder loreBuilder = new StringBuilder();
            try {
                ItemLore lore = stack.get(DataComponents.LORE);
                if (lore != null) {
                    for (Component line : lore.lines()) {
                        String stripped = ChatFormatting.stripFormatting(line.getString());
                        if (stripped != null) {
                            loreBuilder.append(stripped.toLowerCase(Locale.ROOT)).append('\n');
                        }
                    }
                }
            } catch (Throwable ignored) {}
            return loreBuilder.toString();
        }

        /**
         * Returns the last buy it now amount in the lore, otherwise the last price or cost amount,
         * otherwise -1. Example: lore with starting bid: 5 coins and buy it now: 1,250,000 coins
         * gives 1250000. An amount too large for a long is skipped by the catch, and the last
         * parsed match is kept.
         */
        private static long extractPriceFromLore(String loreText) {
            if (loreText == null || loreText.isEmpty()) return -1;

            Matcher binMatcher = BIN_PRICE_LORE_PATTERN.matcher(loreText);
            long lastBinMatch = -1;
            while (binMatcher.find()) {
                try {
                    lastBinMatch = Long.parseLong(binMatcher.group(1).replace(",", ""));
                } catch (Throwable ignored) {}
            }
            if (lastBinMatch >= 0) return lastBinMatch;

            Matcher priceMatcher = PRICE_LORE_PATTERN.matcher(loreText);
            long lastPriceMatch = -1;
            while (priceMatcher.find()) {
                try {
                    lastPriceMatch = Long.parseLong(priceMatcher.group(1).replace(",", ""));
                } catch (Throwable ignored) {}
            }
            return lastPriceMatch;
        }


        /**
         * Reads ExtraAttributes.uuid from the stack's custom data, trimmed. A missing component,
         * tag or key, or any failure, gives an empty string, which evaluateSlotDesync treats as no
         * UUID.
         */
        private static String extractExtraAttributesUuid(ItemStack stack) {
            if (stack == null || stack.isEmpty()) return "";
            try {
                CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
                if (customData == null) return "";
                CompoundTag tag = customData.copyTag();
                CompoundTag extraAttributes = tag.getCompoundOrEmpty("ExtraAttributes");
                return extraAttributes.getStringOr("uuid", "").trim();
            } catch (Throwable ignored) {
                return "";
            }
        }

        /**
         * Sends the command over the client connection. With no connection it is dropped silently,
         * and the caller's pending state then runs into the 1800 ms timeout.
         */
        static void sendCommand(String command) {
            Minecraft client = Minecraft.getInstance();
            if (client != null && client.getConnection() != null) {
                client.getConnection().sendCommand(command);
            }
        }

        /**
         * Classifies the current screen and also changes session state. An open FlipScreen blocks
         * only when it says so. A terminal screen, or any container whose title is not an auction
         * title, ends the session. An auction title counts as IN_AUCTION_SCREEN only during an
         * active session, which is then marked as having opened its screen. Other screens, such as
         * chat, block without ending the session.
         */
        static ScreenState getScreenState() {
            Minecraft client = Minecraft.getInstance();
            if (client == null || client.screen == null) return ScreenState.READY_FOR_INSPECT;

            if (client.screen instanceof FlipScreen flipScreen) {
                return flipScreen.isBlockingAutoInspect()
                    ? ScreenState.BLOCKED_USER_SCREEN
                    : ScreenState.READY_FOR_INSPECT;
            }
            if (client.screen instanceof AbstractContainerScreen) {
                Component title = client.screen.getTitle();
                String titleStr = title != null ? title.getString() : "";

                if (AutoTerminalManager.isTerminalScreen(titleStr)) {
                    AutoInspectManager.endSniperSession();
                    return ScreenState.BLOCKED_USER_SCREEN;
                }

                if (isAuctionInspectOrConfirmTitle(titleStr)) {
                     if (AutoInspectManager.isSniperSessionActive()) {
                        AutoInspectManager.sniperSessionOpenedScreen = true;
                        return ScreenState.IN_AUCTION_SCREEN;
                     }
                     return ScreenState.BLOCKED_USER_SCREEN;
                }
                AutoInspectManager.endSniperSession();
            }
            return ScreenState.BLOCKED_USER_SCREEN;
        }

        /**
         * True while either shift key is held. tickInternal clears the whole queue when an auction
         * screen is closed with shift down.
         */
        static boolean isShiftDown() {
            try {
                Minecraft client = Minecraft.getInstance();
                if (client == null || client.getWindow() == null) return false;
                return InputConstants.isKeyDown(client.getWindow(), InputConstants.KEY_LSHIFT)
                        || InputConstants.isKeyDown(client.getWindow(), InputConstants.KEY_RSHIFT);
            } catch (Throwable ignored) {
                return false;
            }
        }

        /**
         * Closes the player's container on the client thread. From another thread the close is
         * posted, and the player is checked again when the task runs.
         */
        static void closeContainer() {
            try {
                Minecraft client = Minecraft.getInstance();
                if (client == null || client.player == null) return;
                if (client.isSameThread()) {
                    client.player.closeContainer();
                } else {
                    client.execute(() -> {
                        if (client.player != null) client.player.closeContainer();
                    });
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * The player's own latency from the player list, clamped at 0. Any missing piece gives 0,
         * and the ping-scaled timers then fall back to their fixed minimums.
         */
        static int getPingMs() {
            try {
                Minecraft client = Minecraft.getInstance();
                if (client == null || client.getConnection() == null || client.player == null) return 0;
                PlayerInfo info = client.getConnection().getPlayerInfo(client.player.getUUID());
                return info == null ? 0 : Math.max(0, info.getLatency());
            } catch (Throwable ignored) {
                return 0;
            }
        }

        /**
         * True when the open menu has an item on the cursor. The click paths wait while this
         * holds, so no new pickup is sent while an earlier one has not settled.
         */
        static boolean hasCarriedItem() {
            try {
                Minecraft client = Minecraft.getInstance();
                return client != null
                        && client.player != null
                        && client.player.containerMenu != null
                        && !client.player.containerMenu.getCarried().isEmpty();
            } catch (Throwable ignored) {
                return false;
            }
        }

        /**
         * Sends a left-click PICKUP on the slot, directly on the client thread or posted from
         * another thread. The checks are repeated inside the task because the open menu can change
         * before a posted task runs.
         */
        static void clickSlot(int containerId, int slotId) {
            try {
                Minecraft client = Minecraft.getInstance();
                if (client == null || client.gameMode == null || client.player == null) return;
                Runnable action = () -> {
                    if (client.gameMode == null || client.player == null) return;
                    AbstractContainerMenu menu = client.player.containerMenu;
                    // All slot actions must be bound to an already-open menu. A carried stack
                    // means an earlier primitive has not settled, and a mismatched containerId
                    // means this task crossed a server screen transition.
                    if (menu == null || menu.containerId != containerId || !menu.getCarried().isEmpty()) return;
                    client.gameMode.handleContainerInput(containerId, slotId, 0, ContainerInput.PICKUP, client.player);
                };
                if (client.isSameThread()) {
                    action.run();
                } else {
                    client.execute(action);
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * Builds ContainerDetails for the open screen. It returns null for non-containers,
         * terminal screens, non-auction titles and any error, and reuses the cached result when
         * nothing in the cache key changed. Otherwise it reads slot 11 on confirm screens, slot 31
         * on auction views and slot 13 on both, and applies the identity and price rules of
         * evaluateSlotDesync.
         */
        static ContainerDetails inspectContainer() {
            try {
                Minecraft client = Minecraft.getInstance();
                if (!(client != null && client.screen instanceof AbstractContainerScreen<?> containerScreen)) return null;
                if (containerScreen.getMenu() == null) return null;

                int containerId = containerScreen.getMenu().containerId;
                int stateId = containerScreen.getMenu().getStateId();
                long currentNow = now();
                // The first-seen time is reset only when the container ID changes, so the 150 ms
                // loading grace counts from when this container first appeared, not from the last
                // call.
                if (firstSeenContainerId != containerId) {
                    firstSeenContainerId = containerId;
                    firstSeenContainerAtMs = currentNow;
                }
                // Stacks are read before the cache check because they are part of its key. Being
                // compared by reference, a replaced slot stack invalidates the cache even when the
                // state ID is unchanged.
                ItemStack s11Stack = containerScreen.getMenu().slots.size() > 11 && containerScreen.getMenu().getSlot(11) != null ? containerScreen.getMenu().getSlot(11).getItem() : null;
                ItemStack s13Stack = containerScreen.getMenu().slots.size() > 13 && containerScreen.getMenu().getSlot(13) != null ? containerScreen.getMenu().getSlot(13).getItem() : null;
                ItemStack s31Stack = containerScreen.getMenu().slots.size() > 31 && containerScreen.getMenu().getSlot(31) != null ? containerScreen.getMenu().getSlot(31).getItem() : null;
                // The overlay's flip is preferred. When none is set, the flip is looked up by the
                // current UUID, and it may still end up null.
                JsonObject flip = AuctionOverlayRenderer.getLastInspectedFlip();
                String currentUuid = getCurrentInspectedUuid();
                if (flip == null && currentUuid != null) {
                    flip = AhSniperClient.findFlipByUuid(currentUuid);
                }
                // Elapsed time since the auction start on the estimated server clock. With no
                // start time it is taken as 25 s, which counts as past the 20 s bed. Example: a
                // start 12 s ago gives bedActive true. The flag is part of the cache key, so the
                // details are rebuilt when the bed phase changes.
                long auctionStartMs = JsonUtil.getLong(flip, "auction_start_ms", 0L);
                long serverNow = estimatedServerNowMs();
                long elapsedMs = auctionStartMs > 0 ? serverNow - auctionStartMs : 25000L;
                boolean bedActive = elapsedMs < 20000L;

                if (cachedDetails != null && cachedContainerId == containerId && cachedStateId == stateId &&
                    cachedS11 == s11Stack && cachedS13 == s13Stack && cachedS31 == s31Stack &&
                    cachedBedActive == bedActive && cachedFlip == flip) {
                    return cachedDetails;
                }

                Component screenTitle = containerScreen.getTitle();
                String rawTitle = screenTitle != null ? screenTitle.getString() : "";
                // Terminal screens give null even though they are containers, so tickInternal
                // never clicks in them.
                if (AutoTerminalManager.isTerminalScreen(rawTitle)) {
                    return null;
                }
                String stripped = ChatFormatting.stripFormatting(rawTitle);
                String title = stripped != null
                    ? stripped.replace('\u00a0', ' ').replaceAll("\\s+", " ").toLowerCase(Locale.ROOT).trim()
                    : "";

                boolean isConfirmScreen = title.equals("confirm purchase");
                boolean isBinAuctionView = title.equals("bin auction view");
                boolean isAuctionView = isBinAuctionView || title.equals("auction view");

                // Any other container title yields null, and tickInternal then has no details to
                // act on.
                if (!isConfirmScreen && !isAuctionView) {
                    return null;
                }

                boolean hasSlot11 = false;
                boolean isConfirmButton = false;
                long slot11Price = -1;

                // On the confirm screen, slot 11 counts as the confirm button if its name contains
                // confirm; cancel forces false. When the name says neither, a lime or green
                // terracotta, wool or concrete item counts. Its lore price feeds the desync check.
                if (isConfirmScreen && containerScreen.getMenu().slots.size() > 11) {
                    Slot s11 = containerScreen.getMenu().getSlot(11);
                    if (s11 != null && s11.hasItem()) {
                        hasSlot11 = true;
                        s11Stack = s11.getItem();
                        String s11NameRaw = ChatFormatting.stripFormatting(s11Stack.getHoverName().getString());
                        String s11Name = (s11NameRaw != null ? s11NameRaw : "").toLowerCase(Locale.ROOT).trim();
                        if (s11Name.contains("confirm")) {
                            isConfirmButton = true;
                        } else if (s11Name.contains("cancel")) {
                            isConfirmButton = false;
                        } else {
                            String s11Key = "";
                            try {
                                s11Key = BuiltInRegistries.ITEM.getKey(s11Stack.getItem()).getPath().toLowerCase(Locale.ROOT);
                            } catch (Throwable ignored) {}
                            if (s11Key.contains("lime_") || s11Key.contains("green_")) {
                                if (s11Key.contains("terracotta") || s11Key.contains("wool") || s11Key.contains("concrete")) {
                                    isConfirmButton = true;
                                }
                            }
                        }
                        slot11Price = extractPriceFromLore(extractLoreText(s11Stack));
                    }
                }

                boolean hasSlot31 = false;
                boolean isBed = false;
                boolean isEnded = false;
                boolean isCannotAfford = false;
                boolean isPurchasable = false;
                long slot31Price = -1;
                boolean isPriceDesync = false;
                // Seconds left in the 20 s bed, floored at 0. It is used only to let a slot named
                // with buy count as purchasable once the bed is over.
                double remainingSec = Math.max(0.0, (20000.0 - elapsedMs) / 1000.0);
                // The auction counts as gone when FlipScreen has marked its UUID vanished or the
                // flip JSON has vanished=true. That makes the view isEnded unless it is
                // unaffordable.
                boolean flipVanished = (currentUuid != null && FlipScreen.isVanished(currentUuid))
                    || (flip != null && JsonUtil.getBoolean(flip, "vanished", false));

                // Slot 31 is read only on auction views. On a confirm screen isPurchasable starts
                // true, and the decision rests on slot 11 and the desync check.
                if (!isConfirmScreen && containerScreen.getMenu().slots.size() > 31) {
                    Slot s31 = containerScreen.getMenu().getSlot(31);
                    if (s31 != null && s31.hasItem()) {
                        hasSlot31 = true;
                        s31Stack = s31.getItem();
                        String s31NameRaw = ChatFormatting.stripFormatting(s31Stack.getHoverName().getString());
                        String s31Name = (s31NameRaw != null ? s31NameRaw : "").toLowerCase(Locale.ROOT).trim();
                        String s31ItemId = "";
                        try {
                            // If the registry lookup fails, the description ID is used instead, so
                            // the item-ID tests below still have text to search.
                            s31ItemId = BuiltInRegistries.ITEM.getKey(s31Stack.getItem()).getPath().toLowerCase(Locale.ROOT);
                        } catch (Throwable t) {
                            s31ItemId = s31Stack.getItem().getDescriptionId().toLowerCase(Locale.ROOT);
                        }
                        String s31Lore = extractLoreText(s31Stack);
                        slot31Price = extractPriceFromLore(s31Lore);
                        // A barrier named close or go back is navigation, not an ended auction.
                        // For such a slot, and for bid views (non-BIN titles or bid buttons), the
                        // bed, ended and purchasable tests are skipped and all three stay false.
                        boolean isNavClose = s31ItemId.contains("barrier") && (s31Name.equals("close") || s31Name.equals("go back"));
                        // Own auctions are flagged as ended whatever the slot item is.
                        boolean isOwnAuction = s31Lore.contains("own auction");
                        boolean isNonBinBid = !isBinAuctionView || s31Name.contains("submit bid") || s31Name.contains("place bid");

                        // Any poisonous potato counts as unaffordable, while other potato items
                        // count only with one of the lore phrases. && binds tighter than ||, so
                        // the lore test applies only to the second branch.
                        isCannotAfford = s31ItemId.contains("poisonous_potato")
                            || s31ItemId.contains("potato") && (
                                s31Lore.contains("cannot afford")
                                    || s31Lore.contains("not have enough coins")
                                    || s31Lore.contains("don't have enough coins"));
                        if (isOwnAuction) isEnded = true;
                        else if (!isNavClose && !isNonBinBid) {
                            // Bed: a bed item, starting soon in the name, or can buy this item in
                            // in the lore.
                            isBed = s31ItemId.endsWith("_bed") || s31Name.contains("starting soon") || s31Lore.contains("can buy this item in");
                            // Ended only when not unaffordable: a barrier, expired in the name,
                            // sold or expired lore text, or a vanished flip.
                            isEnded = !isCannotAfford && (s31ItemId.contains("barrier") || s31Name.contains("expired") || s31Lore.contains("someone else purchased") || s31Lore.contains("auction expired") || flipVanished);
                            // Purchasable needs none of ended, unaffordable, bed, potato or
                            // barrier, plus a gold nugget or ingot, the name buy item right now,
                            // or any name with buy once the bed time has run out.
                            isPurchasable = !isEnded && !isCannotAfford && !isBed && !s31ItemId.contains("potato") && !s31ItemId.contains("barrier")
                                && (s31ItemId.contains("gold_nugget") || s31ItemId.contains("gold_ingot")
                                    || s31Name.contains("buy item right now")
                                    || (remainingSec <= 0.0 && s31Name.contains("buy")));
                        }
                    }
                } else if (isConfirmScreen) {
                    isPurchasable = true;
                }

                // Expected cost from the flip's buy_price, 0 without a flip. 0 makes
                // evaluateSlotDesync report a desync.
                long buyPrice = flip != null ? extractBuyPrice(flip) : 0;

                // Slot 13 holds the listed item. Its lore price, ExtraAttributes UUID and display
                // name are compared below with the flip's buy_price, item_instance_uuid and item
                // name.
                boolean s13Empty = s13Stack == null || s13Stack.isEmpty();
                long slot13Price = !s13Empty ? extractPriceFromLore(extractLoreText(s13Stack)) : -1;
                String expectedItemUuid = flip != null ? JsonUtil.getString(flip, "item_instance_uuid", "").trim() : "";
                String actualItemUuid = !s13Empty ? extractExtraAttributesUuid(s13Stack) : "";
                String rawFlipName = flip != null
                    ? JsonUtil.getString(flip, "item_name", JsonUtil.getString(flip, "name", ""))
                    : "";
                String actualSlot13Name = "";
                if (!s13Empty) {
                    String s13Stripped = ChatFormatting.stripFormatting(s13Stack.getHoverName().getString());
                    actualSlot13Name = s13Stripped != null ? s13Stripped.trim() : "";
                }

                // An auction view whose slot 13 is still empty within 150 ms of the container
                // first appearing counts as loading: no desync verdict and not purchasable.
                // Example: first seen at t=1000 and inspected at t=1100 with slot 13 empty gives
                // loading. The result is cached like any other, so it is built again when a cache
                // key part changes or clearCache runs.
                boolean slotStillLoading = !isConfirmScreen && s13Empty
                    && (currentNow - firstSeenContainerAtMs) <= 150L;
                // Desync is judged only when the view is not ended, unaffordable or loading. With
                // the active slot ready the full identity and price rule applies. Otherwise only a
                // slot 31 or slot 13 price above buy_price counts. Example: buy_price 1,000,000
                // with slot 31 at 1,200,000 is a desync on either path.
                if (!isEnded && !isCannotAfford && !slotStillLoading) {
                    boolean activeSlotReady = isConfirmScreen ? hasSlot11 && isConfirmButton : hasSlot31 && (isPurchasable || isBed);
                    if (activeSlotReady) {
                        isPriceDesync = evaluateSlotDesync(isConfirmScreen, isAuctionView, buyPrice, slot11Price,
                            slot13Price, slot31Price, s13Empty, expectedItemUuid, actualItemUuid,
                            rawFlipName, actualSlot13Name);
                    } else if (buyPrice > 0
                        && ((slot31Price > 0 && slot31Price > buyPrice) || (slot13Price > 0 && slot13Price > buyPrice))) {
                        isPriceDesync = true;
                    }
                }
                // A desync or loading view is never purchasable, including a confirm screen that
                // started as purchasable.
                if (isPriceDesync || slotStillLoading) isPurchasable = false;
                // The price the desync message shows: slot 11 on confirm screens or slot 31 on
                // auction views, falling back to slot 13 when that price is not positive.
                long observedSlotPrice = isConfirmScreen
                    ? (slot11Price > 0 ? slot11Price : slot13Price)
                    : (slot31Price > 0 ? slot31Price : slot13Price);

                // The key and the result are stored together, so the next call with an identical
                // key returns these details unchanged.
                cachedContainerId = containerId;
                cachedStateId = stateId;
                cachedS11 = s11Stack;
                cachedS13 = s13Stack;
                cachedS31 = s31Stack;
                cachedBedActive = bedActive;
                cachedFlip = flip;
                cachedDetails = new ContainerDetails(
                    containerId, title, isConfirmScreen, isAuctionView, hasSlot31, isBed, isPurchasable, isEnded, isCannotAfford,
                    hasSlot11, isConfirmButton, buyPrice, rawFlipName, flip, observedSlotPrice, isPriceDesync
                );
                return cachedDetails;
            } catch (Throwable t) {
                return null;
            }
        }

        /**
         * Checked by tryDrainQueue, which does not dispatch while this returns true.
         */
        static boolean isPlayerBusy() {
            try {
                Minecraft client = Minecraft.getInstance();
                if (client == null || client.player == null) return false;
                // Only defer while the player is using an item (eating/drinking, bow-draw,
                // shield-block, etc.); open screens are handled by the screen state.
                return client.player.isUsingItem();
            } catch (Throwable ignored) {
                return false;
            }
        }

        /**
         * Closes the FlipScreen before a viewauction is sent. A posted close checks the screen
         * type again, so a different screen opened in the meantime is left alone.
         */
        static void closeFlipScreenIfOpen() {
            Minecraft client = Minecraft.getInstance();
            if (client != null && client.screen instanceof FlipScreen) {
                if (client.isSameThread()) {
                    client.setScreen(null);
                } else {
                    client.execute(() -> {
                        if (client.screen instanceof FlipScreen) {
                            client.setScreen(null);
                        }
                    });
                }
            }
        }

        /**
         * Shows the message on the action bar. Without a player it is dropped; from another thread
         * it is posted and the player is checked again.
         */
        static void sendOverlay(Component message) {
            Minecraft client = Minecraft.getInstance();
            if (client != null && client.player != null) {
                if (client.isSameThread()) {
                    client.player.sendOverlayMessage(message);
                } else {
                    client.execute(() -> {
                        if (client.player != null) {
                            client.player.sendOverlayMessage(message);
                        }
                    });
                }
            }
        }

        /**
         * Default for mainThreadExecutor: posts to the client executor, or runs the task inline
         * when there is no client instance.
         */
        static void executeOnMainThread(Runnable task) {
            Minecraft client = Minecraft.getInstance();
            if (client != null) {
                client.execute(task);
            } else {
                task.run();
            }
        }
    }

    /**
     * Each setter below puts the MinecraftBridge default back when given null, and resetDefaults
     * restores all of them together.
     */
    private static CommandDispatcher commandDispatcher = MinecraftBridge::sendCommand;
    private static ScreenStateSupplier screenStateSupplier = MinecraftBridge::getScreenState;
    private static ActionBarNotifier actionBarNotifier = MinecraftBridge::sendOverlay;
    private static Executor mainThreadExecutor = MinecraftBridge::executeOnMainThread;
    private static ShiftStateSupplier shiftStateSupplier = MinecraftBridge::isShiftDown;
    private static PlayerBusySupplier playerBusySupplier = MinecraftBridge::isPlayerBusy;
    private static ContainerCloser containerCloser = MinecraftBridge::closeContainer;
    private static ContainerInspector containerInspector = MinecraftBridge::inspectContainer;
    private static SlotClicker slotClicker = MinecraftBridge::clickSlot;
    /**
     * Receives the sanitized UUID of each dispatched auction. Exceptions it throws are caught at
     * the call sites, so they never stop the dispatch.
     */
    private static Consumer<String> inspectAckSender = AhSniperClient::sendInspectAck;

    /**
     * Container IDs where slot 31 and slot 11 were last clicked, and the time of the last click. A
     * new container ID allows an immediate click, while a repeat on the same container waits for a
     * debounce or retry delay.
     */
    private static volatile int lastClickedSlot31ContainerId = -1;
    private static volatile int lastClickedSlot11ContainerId = -1;
    private static volatile long lastSlotClickTimeMs = 0;

    // Server-clock offset (serverNow - clientNow), taken from the flip's server_now_ms.
    // Used to compute accurate auction timing.
    private static volatile long serverClockOffsetMs = 0;
    /**
     * Reentrancy guard. While tick runs, a slot update arriving in the middle only sets
     * pendingFastUpdate instead of recursing into tickInternal.
     */
    private static volatile boolean inTickLoop = false;
    /**
     * Auction and time of the last reopen after a bed overran. They limit reopening to once per
     * auction and once per second.
     */
    private static volatile String lastBedRefreshUuid = null;
    private static volatile long lastBedRefreshTimeMs = 0;

    /**
     * Slot contents changed, so the cached inspection is dropped and a tick runs at once instead
     * of waiting for the next client tick.
     */
    public static void onContainerSlotChanged() {
        if (!isEnabled()) return;
        clearCache();
        onFastGuiUpdate();
    }

    /**
     * Runs tick now. If a tick is already running, it only flags the update, and the running tick
     * makes another pass (at most three in total).
     */
    public static void onFastGuiUpdate() {
        if (!isEnabled()) return;
        if (inTickLoop) {
            pendingFastUpdate = true;
            return;
        }
        tick();
    }
    /**
     * Set by onFastGuiUpdate during a tick and cleared at the start of each pass in tick.
     */
    private static volatile boolean pendingFastUpdate = false;

    public static void setCommandDispatcher(CommandDispatcher dispatcher) {
        commandDispatcher = dispatcher != null ? dispatcher : MinecraftBridge::sendCommand;
    }

    public static void setScreenStateSupplier(ScreenStateSupplier supplier) {
        screenStateSupplier = supplier != null ? supplier : MinecraftBridge::getScreenState;
    }

    /**
     * Uses the installed supplier, so tests that replace it also control the screen state that
     * drain and tick logic see.
     */
    public static ScreenState getScreenState() {
        return screenStateSupplier != null ? screenStateSupplier.getScreenState() : MinecraftBridge.getScreenState();
    }

    /**
     * Installs a boolean screen check, or restores the default classifier when given null; see
     * ScreenPredicate for the mapping.
     */
    public static void setScreenPredicate(ScreenPredicate predicate) {
        if (predicate == null) {
            screenStateSupplier = MinecraftBridge::getScreenState;
        } else {
            screenStateSupplier = () -> predicate.isScreenOpen() ? ScreenState.BLOCKED_USER_SCREEN : ScreenState.READY_FOR_INSPECT;
        }
    }

    public static void setActionBarNotifier(ActionBarNotifier notifier) {
        actionBarNotifier = notifier != null ? notifier : MinecraftBridge::sendOverlay;
    }

    public static void setMainThreadExecutor(Executor executor) {
        mainThreadExecutor = executor != null ? executor : MinecraftBridge::executeOnMainThread;
    }

    public static void setShiftStateSupplier(ShiftStateSupplier supplier) {
        shiftStateSupplier = supplier != null ? supplier : MinecraftBridge::isShiftDown;
    }

    public static void setPlayerBusySupplier(PlayerBusySupplier supplier) {
        playerBusySupplier = supplier != null ? supplier : MinecraftBridge::isPlayerBusy;
    }

    public static void setContainerCloser(ContainerCloser closer) {
        containerCloser = closer != null ? closer : MinecraftBridge::closeContainer;
    }

    public static void setContainerInspector(ContainerInspector inspector) {
        containerInspector = inspector != null ? inspector : MinecraftBridge::inspectContainer;
    }

    public static void setSlotClicker(SlotClicker clicker) {
        slotClicker = clicker != null ? clicker : MinecraftBridge::clickSlot;
    }

    public static void setInspectAckSender(Consumer<String> sender) {
        inspectAckSender = sender != null ? sender : AhSniperClient::sendInspectAck;
    }

    private static PingSupplier pingSupplier = MinecraftBridge::getPingMs;
    private static CursorCarriedSupplier cursorCarriedSupplier = MinecraftBridge::hasCarriedItem;
    private static TimeSupplier timeSupplier = System::currentTimeMillis;

    public static void setTimeSupplier(TimeSupplier supplier) {
        timeSupplier = supplier != null ? supplier : System::currentTimeMillis;
    }

    /**
     * Every timing check goes through here, so a replaced TimeSupplier takes effect everywhere at
     * once.
     */
    public static long now() {
        return timeSupplier != null ? timeSupplier.currentTimeMillis() : System.currentTimeMillis();
    }

    public static void setPingSupplier(PingSupplier supplier) {
        pingSupplier = supplier != null ? supplier : MinecraftBridge::getPingMs;
    }

    public static int getPingMs() {
        return pingSupplier != null ? Math.max(0, pingSupplier.getPingMs()) : 0;
    }

    public static void setCursorCarriedSupplier(CursorCarriedSupplier supplier) {
        cursorCarriedSupplier = supplier != null ? supplier : MinecraftBridge::hasCarriedItem;
    }

    public static boolean hasCarriedItem() {
        return cursorCarriedSupplier != null && cursorCarriedSupplier.hasCarriedItem();
    }

    public static int getLastClickedSlot31ContainerId() { return lastClickedSlot31ContainerId; }
    public static int getLastClickedSlot11ContainerId() { return lastClickedSlot11ContainerId; }

    public static boolean isPlayerBusy() {
        return playerBusySupplier != null && playerBusySupplier.isBusy();
    }

    /**
     * Null messages are ignored. The installed notifier is used when present, the direct overlay
     * otherwise.
     */
    public static void notifyActionBar(Component message) {
        if (message == null) return;
        if (actionBarNotifier != null) {
            actionBarNotifier.notify(message);
        } else {
            MinecraftBridge.sendOverlay(message);
        }
    }

    /**
     * Matches tuxedo in the lowercased item_name or raw_display_name, or TUXEDO in the uppercased
     * internal_id. A null flip is not a tuxedo item. Such flips are refused at enqueue and closed
     * if their auction screen opens.
     */
    public static boolean isTuxedoItem(JsonObject flip) {
        if (flip == null) return false;
        String name = JsonUtil.getString(flip, "item_name", "").toLowerCase(Locale.ROOT);
        if (name.contains("tuxedo")) return true;
        String raw = JsonUtil.getString(flip, "raw_display_name", "").toLowerCase(Locale.ROOT);
        if (raw.contains("tuxedo")) return true;
        String id = JsonUtil.getString(flip, "internal_id", "").toUpperCase(Locale.ROOT);
        return id.contains("TUXEDO");
    }

    /**
     * Hard reject list used both when flips arrive and inside evaluateUltraTier. It rejects tuxedo
     * items, special tiers, cosmetic or collector flags, base stat boosts outside two allowed
     * cases, low-comp Shen's Regalia, a list of exact IDs, families of ID prefixes and suffixes,
     * discs by name, cosmetic lore categories and lines, named items, and skins, dyes or runes
     * without HIGH confidence and 10 comps. A null flip is never rejected.
     */
    public static boolean isUltraHardBlacklisted(JsonObject flip) {
        if (flip == null) return false;
        if (isTuxedoItem(flip)) return true;

        // Reject backend-flagged cosmetics, SPECIAL/VERY SPECIAL/SUPREME tiers, and collector items
        String tier = JsonUtil.getString(flip, "tier", "").trim().toUpperCase(Locale.ROOT);
        if (tier.equals("SPECIAL") || tier.equals("VERY_SPECIAL") || tier.equals("VERY SPECIAL") || tier.equals("SUPREME")) {
            return true;
        }

        if (JsonUtil.getBoolean(flip, "is_cosmetic_lore", false)) {
            return true;
        }
        if (JsonUtil.getBoolean(flip, "has_collector_nbt", false)) {
            return true;
        }

        String id = JsonUtil.getString(flip, "internal_id", "").trim().toUpperCase(Locale.ROOT);
        // The name prefers item_name and falls back to name. Both names are stripped of formatting
        // and lowercased for the substring tests below.
        String strippedName = ChatFormatting.stripFormatting(JsonUtil.getString(flip, "item_name", JsonUtil.getString(flip, "name", "")));
        String name = (strippedName != null ? strippedName : "").trim().toLowerCase(Locale.ROOT);
        String strippedRawName = ChatFormatting.stripFormatting(JsonUtil.getString(flip, "raw_display_name", ""));
        String rawName = (strippedRawName != null ? strippedRawName : "").trim().toLowerCase(Locale.ROOT);

        // Skip flips with a Dungeon base stat boost, except Ice Spray Wand and a legendary
        // 50% Skeleton Master Chestplate.
        int boost = JsonUtil.getInt(flip, "base_stat_boost", JsonUtil.getInt(flip, "baseStatBoostPercentage", 0));
        // base_stat_boost is read first, with baseStatBoostPercentage as the fallback key. Any
        // positive boost is rejected unless one of the two allowed cases applies.
        if (boost > 0) {
            boolean isWhitelisted = false;
            if ("ICE_SPRAY_WAND".equals(id)) {
                isWhitelisted = true;
            } else if ("SKELETON_MASTER_CHESTPLATE".equals(id) && boost == 50) {
                int itemTier = JsonUtil.getInt(flip, "item_tier", 0);
                String t = JsonUtil.getString(flip, "tier", "").trim().toUpperCase(Locale.ROOT);
                // The chestplate counts as legendary when item_tier is 7 or more or tier is
                // LEGENDARY. Example: boost 50, item_tier 5, tier LEGENDARY is allowed.
                if (itemTier >= 7 || "LEGENDARY".equals(t)) {
                    isWhitelisted = true;
                }
            }
            if (!isWhitelisted) {
                return true;
            }
        }

        // Shen's Regalia needs at least 5 comps.
        if ("SHEN_REGALIA".equals(id)) {
            int compCount = JsonUtil.getInt(flip, "comp_count", 0);
            if (compCount < 5) {
                return true;
            }
        }

        // Exact-ID blacklist: cosmetics, collectibles, cakes, discs and low-value gear.
        switch (id) {
            case "DCTR_SPACE_HELM": case "SPACE_HELMET": case "SPACE_HELM":
            case "DOPPELS_SPACE_HELMET":
            case "CLOVER_HELMET":
            case "SPRING_BOOTS": case "RACING_HELMET":
            case "HELMET_OF_THE_RISING_SUN": case "CHESTPLATE_OF_THE_RISING_SUN":
            case "LEGGINGS_OF_THE_RISING_SUN": case "BOOTS_OF_THE_RISING_SUN":
            case "ARMOR_OF_THE_RISING_SUN": case "STAFF_OF_THE_RISING_SUN":
            case "DANTE_BEST": case "DANTE_MASK": case "HAPPY_MASK":
            case "SANTA_HAT": case "SANTA_TIARA":
            case "PIG_MASK": case "VAMPIRE_MASK": case "WITCH_MASK":
            case "BALLOON_HAT": case "BALLOON_SNAKE": case "SLOTH_HAT":
            case "PARTY_HAT": case "PARTY_HAT_CRAB":
            case "CRAB_HAT_OF_CELEBRATION": case "CRAB_HAT_OF_CELEBRATION_2":
            case "CREATIVE_MIND":
            case "GAME_BREAKER":
            case "GAME_ANNIHILATOR":
            case "QUALITY_MAP":
            case "DEBUG_STICK":
            case "FRENCH_BREAD": case "BALLOON": case "TECHNICAL_TEST_ITEM":
            case "DEAD_BUSH_OF_LOVE": case "POTATO_CROWN": case "KLOONBOAT":
            case "NEW_YEAR_CAKE": case "SPOOKY_PIE":
            case "ASPECT_OF_THE_JERRY_SIGNATURE":
            case "THE_BIG_SPOON":
            case "DIRT_ROD":
            case "GIANT_FISHING_ROD":
            case "MEGA_LONG_BOW":
            case "FOREVER_SHINING":
            case "EXPENSIVE_DIAMOND": case "EXPENSIVE_EMERALD":
            case "EXPENSIVE_DIRT": case "EXPENSIVE_BREAD":
            case "JERRY_STATUE": case "BONZO_STATUE": case "SCARF_STATUE":
            case "PROFESSOR_STATUE": case "LIVID_STATUE": case "SADAN_STATUE":
            case "NECRON_STATUE":
            case "DUECES_SPECIAL":
            case "DITTO_SKULL":
            case "CENTURY_CAKE":
            case "SHOWCASE_BLOCK":
            case "ANCIENT_ELEVATOR": case "TELEPORTER": case "WEATHER_STICK":
            case "DAY_SAVER": case "NIGHT_SAVER":
            case "DEFECTIVE_WATCH":
            case "STONK_PICKAXE": case "STONK":
            case "CROWN_OF_GREED":
            case "END_SWORD":
            case "UNDEAD_SWORD":
            case "ARTISANAL_SHORTBOW":
            case "DIRT_BOTTLE":
            case "CAKE_SOUL":
            case "CHIRPING_STEREO":
            case "CARROT_COLORED_VINYL_SET":
            case "BUZZYBEES_FANTABULOUS_DISCO_DESTINATION":
            case "GOLD_RECORD": case "GREEN_RECORD": case "BATTLE_DISC":
            case "SPOOKY_DISC": case "WINTER_DISC":
            case "DUNGEON_DISC_1": case "DUNGEON_DISC_2": case "DUNGEON_DISC_3":
            case "DUNGEON_DISC_4": case "DUNGEON_DISC_5":
            case "BAT_THE_FISH": case "GIFT_THE_FISH": case "SHRIMP_THE_FISH":
            case "CANDY_THE_FISH": case "CLUCK_THE_FISH": case "DIAMOND_THE_FISH":
            case "GOLD_THE_FISH": case "EXPERIMENT_THE_FISH": case "MAXOR_THE_FISH":
            case "STORM_THE_FISH": case "GOLDOR_THE_FISH": case "SPOOK_THE_FISH":
            case "SNOW_THE_FISH": case "SQUID_HAT":
            case "FISH_HAT":
            case "ZOMBIE_HAT":
            case "SKELETON_HAT":
            case "SPIDER_HAT":
            case "CREEPER_HAT":
            case "CLOWNFISH_HAT":
            case "BLOBFISH_HAT":
            case "CHICKEN_HEAD": case "COW_HEAD": case "SLIME_HAT":
            case "ROOKIE_HOE": case "ROOKIE_AXE": case "ROOKIE_PICKAXE":
            case "PROMISING_AXE": case "PROMISING_PICKAXE":
            case "PROMISING_SHOVEL": case "SWEET_AXE": case "EFFICIENT_AXE":
            case "FANCY_SWORD": case "ROGUE_SWORD": case "SPIDER_SWORD":
            case "PRISMARINE_BLADE": case "PRISMARINE_BOW":
            case "WITHER_BOW":
            case "DECENT_BOW":
            case "HUNTER_KNIFE":
            case "DREADLORD_SWORD":
            case "ZOMBIE_SOLDIER_CUTLASS":
            case "ZOMBIE_COMMANDER_WHIP":
            case "CONJURING_SWORD":
            case "SILENT_DEATH":
            case "EARTH_SHARD":
            case "ZOMBIE_KNIGHT_SWORD":
            case "CRYPT_BOW":
            case "MACHINE_GUN_BOW": case "SNIPER_BOW": case "SUPER_UNDEAD_BOW":
            case "DEATH_BOW":
            case "DEFUSE_KIT": case "TRAINING_WEIGHTS":
            case "DUNGEON_JOURNAL":
            case "INFLATABLE_JERRY":
            case "TRAP": case "DECOY": case "POCKET_ESPRESSO_MACHINE":
            case "MIMIC_FRAGMENT": case "KUUDRA_MANDIBLE":
            case "SPRAYONATOR": case "MOUSE_TRAP": case "PEST_TRAP":
            case "SQUEAKY_TOY":
            case "SNOW_GLOBE":
                return true;
        }

        // Prefix/suffix families of cosmetic and collectible items.
        if (id.contains("SPACE_HELM")
            || id.contains("_OF_THE_RISING_SUN")
            || id.startsWith("RISING_SUN_")
            || id.contains("CENTURY_CAKE")
            || id.contains("NEW_YEAR_CAKE")
            || id.contains("SPOOKY_PIE")
            || id.startsWith("PARTY_HAT_")
            || id.startsWith("BALLOON_HAT")
            || id.startsWith("CRAB_HAT")
            || id.startsWith("SLOTH_HAT")
            || (id.startsWith("GREAT_SPOOK_") && (id.contains("HELMET") || id.contains("CHESTPLATE") || id.contains("LEGGINGS") || id.contains("BOOTS") || id.contains("SWORD") || id.contains("STAFF")))
            || id.startsWith("BIOME_STICK_")
            || id.contains("MINION_SKIN")
            || id.contains("BARN_SKIN")
            || id.contains("SHOWCASE_BLOCK")
            || id.endsWith("_STATUE")
            || id.contains("_STATUE")
            || id.endsWith("_TROPHY")
            || id.startsWith("TROPHY_") || id.startsWith("GOLD_TROPHY_")
            || id.startsWith("SILVER_TROPHY_") || id.startsWith("BRONZE_TROPHY_")
            || id.startsWith("DIAMOND_TROPHY_") || id.startsWith("FISHING_TROPHY_")) {
            return true;
        }

        // Dungeon armor families. Only the legendary 50% Skeleton Master Chestplate passes.
        if (id.startsWith("SKELETON_LORD_") || id.startsWith("ZOMBIE_LORD_")
            || id.startsWith("SKELETON_GRUNT_") || id.startsWith("SKELETON_SOLDIER_")
            || id.startsWith("ZOMBIE_GRUNT_") || id.startsWith("ZOMBIE_SOLDIER_")
            || id.startsWith("ZOMBIE_KNIGHT_") || id.startsWith("ZOMBIE_COMMANDER_")
            || id.startsWith("ROTTEN_") || id.startsWith("BOUNCY_")
            || id.startsWith("HEAVY_") || id.startsWith("SUPER_HEAVY_")
            || id.startsWith("SKELETOR_") || id.startsWith("TANK_MINER_")
            || id.startsWith("CRYPT_WILTED_") || id.startsWith("SCARED_SKELETON_")
            || id.equals("SNIPER_HELMET")) {
            return true;
        }
        // SKELETON_MASTER_ pieces other than the chestplate are always rejected. The chestplate
        // passes only at boost 50 with item_tier 7 or more or tier LEGENDARY, which is the same
        // rule as the allowed case above.
        if (id.startsWith("SKELETON_MASTER_")) {
            int itemTier = JsonUtil.getInt(flip, "item_tier", 0);
            String t = JsonUtil.getString(flip, "tier", "").trim().toUpperCase(Locale.ROOT);
            if (!"SKELETON_MASTER_CHESTPLATE".equals(id) || boost != 50 || (itemTier < 7 && !"LEGENDARY".equals(t))) {
                return true;
            }
        }

        // Decorative vinyls, music discs, fossils, fish, travel scrolls and plushies.
        if (id.startsWith("VINYL_") || id.endsWith("_VINYL") || id.contains("_VINYL_")
            || id.startsWith("RECORD_") || id.startsWith("MUSIC_DISC_")
            || (id.endsWith("_DISC") && !id.equals("DISCRITE"))
            || (id.endsWith("_FOSSIL") && !id.equals("DISCRITE"))
            || id.endsWith("_THE_FISH") || id.startsWith("TRAVEL_SCROLL_TO_")
            || id.startsWith("PORTAL_TO_") || id.endsWith("_PLUSHIE")
            || id.startsWith("PLUSHIE_")) {
            return true;
        }

        // Name-based fallback in case the backend does not provide a trusted internal_id.
        if (name.contains(" vinyl") || name.contains(" music disc") || name.endsWith(" disc")
            || name.contains("chirping stereo") || rawName.contains("chirping stereo")) {
            return true;
        }

        // Lore category and raw lore checks.
        {
            // lore_category is uppercased. The contains tests match a word anywhere, while the
            // SPECIAL and SUPREME tests match only at the start.
            String lc = JsonUtil.getString(flip, "lore_category", "").toUpperCase(Locale.ROOT);
            if (!lc.isEmpty() && (
                lc.contains("COSMETIC")
                || lc.contains("FURNITURE")
                || lc.contains("MEMENTO")
                || lc.contains("DECORATION")
                || lc.contains("TOY")
                || lc.contains("HATCCESSORY")
                || lc.startsWith("SPECIAL")
                || lc.startsWith("VERY SPECIAL")
                || lc.startsWith("VERY_SPECIAL")
                || lc.startsWith("SUPREME")
            )) {
                return true;
            }
            // Any lore line that mentions "chirping stereo" marks a cosmetic disc.
            if (JsonUtil.hasNonNull(flip, "lore")) {
                // Lore may be an array of strings or a single string. Array elements that are not
                // primitives are skipped.
                JsonElement loreElem = flip.get("lore");
                if (loreElem.isJsonArray()) {
                    for (JsonElement elem : loreElem.getAsJsonArray()) {
                        if (elem != null && !elem.isJsonNull() && elem.isJsonPrimitive()) {
                            String strippedLine = ChatFormatting.stripFormatting(elem.getAsString());
                            String line = (strippedLine != null ? strippedLine : "").toUpperCase(Locale.ROOT);
                            if (line.contains("CHIRPING STEREO")) return true;
                        }
                    }
                } else if (loreElem.isJsonPrimitive()) {
                    String strippedLine = ChatFormatting.stripFormatting(loreElem.getAsString());
                    if (strippedLine != null && strippedLine.toUpperCase(Locale.ROOT).contains("CHIRPING STEREO")) {
                        return true;
                    }
                }
            }
        }

        // Specific items blocked by display name.
        if (name.equals("stonk")) return true;
        if (name.contains("crown of greed")) return true;
        if (name.equals("end sword")) return true;
        if (name.equals("undead sword")) return true;
        if (name.contains("artisanal shortbow")) return true;
        if (name.contains("dirt bottle")) return true;
        if (name.contains("cake soul")) return true;
        if (name.contains("new year cake")) return true;
        if (name.contains("space helmet")) return true;
        if (name.contains("rising sun")) return true;
        if (name.contains("spring boots")) return true;
        if (name.contains("clover helmet")) return true;
        if (name.contains("creative mind")) return true;
        if (name.contains("game breaker")) return true;
        if (name.contains("game annihilator")) return true;
        if (name.contains("the big spoon")) return true;
        if (name.contains("expensive diamond")
            || name.contains("expensive emerald")
            || name.contains("expensive dirt")
            || name.contains("expensive bread")
            || name.contains("jerry statue")
            || name.contains("necron statue")
            || name.contains("century cake")
            || name.contains("spooky pie")) return true;

        // Skins, dyes and runes pass only with HIGH confidence and at least 10 comps.
        boolean isCosmetic = id.contains("_SKIN") || id.startsWith("PET_SKIN") || id.contains("_DYE") || id.startsWith("DYE_") || id.contains("RUNE")
            || name.contains(" skin") || name.endsWith(" dye") || name.contains(" rune") || name.contains("◆");
        // Covers skin, dye and rune IDs or names and the ◆ symbol in the name. These pass only
        // with confidence_label HIGH and comp_count of 10 or more. Example: a rune with HIGH and 8
        // comps is rejected.
        if (isCosmetic) {
            String conf = JsonUtil.getString(flip, "confidence_label", "");
            int comps = JsonUtil.getInt(flip, "comp_count", 0);
            if (!"HIGH".equalsIgnoreCase(conf) || comps < 10) return true;
        }

        return false;
    }

    /**
     * Tier-1 bits staples.
     */
    private static boolean isTier1BitsStaple(String id, String name) {
        // Exact internal IDs or name substrings. The god potion name must match exactly, so longer
        // names that contain it do not count.
        return "BITS_TALISMAN".equals(id) || "AUTO_RECOMBOBULATOR".equals(id)
            || "GOD_POTION_2".equals(id) || "GOD_POTION".equals(id)
            || "KAT_FLOWER".equals(id) || "HEAT_CORE".equals(id)
            || "AUTOPET_RULES_2".equals(id) || "AUTOPET_RULES".equals(id)
            || "POCKET_SACK_IN_A_SACK".equals(id)
            || name.contains("bits talisman")
            || name.contains("auto recombobulator")
            || name.equals("god potion")
            || name.contains("kat flower") || name.contains("heat core")
            || name.contains("autopet rules") || name.contains("pocket sack-in-a-sack");
    }

    /**
     * Tier-2 mining gear, drill parts, staple weapons and armor, and clean meta pets.
     */
    private static boolean isTier2MiningArmorOrCleanPet(JsonObject flip, String id, String name) {
        // An is_mining flag on the flip qualifies by itself, before any ID or name test.
        if (flip != null && JsonUtil.getBoolean(flip, "is_mining", false)) return true;
        switch (id) {
            case "MITHRIL_PLATED_DRILL_ENGINE": case "TITANIUM_PLATED_DRILL_ENGINE":
            case "RUBY_POLISHED_DRILL_ENGINE": case "SAPPHIRE_POLISHED_DRILL_ENGINE":
            case "AMBER_POLISHED_DRILL_ENGINE": case "MITHRIL_INFUSED_FUEL_TANK":
            case "TITANIUM_INFUSED_FUEL_TANK": case "GEMSTONE_FUEL_TANK":
            case "PERFECTLY_CUT_FUEL_TANK": case "GEMSTONE_GAUNTLET":
            case "DIVAN_DRILL": case "DIVAN_ALLOY": case "DIVAN_HELMET":
            case "DIVAN_CHESTPLATE": case "DIVAN_LEGGINGS": case "DIVAN_BOOTS":
            case "WARDEN_HELMET": case "IMPLOSION_BELT": case "GAUNTLET_OF_CONTAGION":
            case "MITHRIL_DRILL_SX_R226": case "MITHRIL_DRILL_SX_R326":
            case "MITHRIL_DRILL_226": case "MITHRIL_DRILL_326":
            case "RUBY_DRILL_TX_15": case "GEMSTONE_DRILL_LT_522":
            case "TOPAZ_DRILL_KGR_12": case "JASPER_DRILL_X":
            case "PICKONIMBUS": case "FRACTURED_MITHRIL_PICKAXE":
            case "BANDAGED_MITHRIL_PICKAXE": case "TITANIUM_PICKAXE":
            case "REFINED_TITANIUM_PICKAXE": case "GLACITE_CHISEL":
            case "PERFECT_CHISEL": case "TUNGSTEN_CHISEL": case "MITHRIL_NECKLACE":
            case "TITANIUM_NECKLACE": case "GLACITE_NECKLACE": case "BLACK_ICE_NECKLACE":
            case "DELIRIUM_NECKLACE": case "ANNIHILATION_CLOAK": case "MITHRIL_CLOAK":
            case "GLACITE_CLOAK": case "BLACK_ICE_CLOAK": case "DELIRIUM_CLOAK":
            case "TITANIUM_BELT": case "GLACITE_BELT": case "BLACK_ICE_BELT":
            case "DELIRIUM_BELT": case "MITHRIL_BRACELET": case "TITANIUM_BRACELET":
            case "GLACITE_GLOVES": case "BLACK_ICE_GLOVES": case "DELIRIUM_GLOVES":
            case "SORROW_HELMET": case "SORROW_CHESTPLATE": case "SORROW_LEGGINGS":
            case "SORROW_BOOTS": case "GLACITE_HELMET": case "GLACITE_CHESTPLATE":
            case "GLACITE_LEGGINGS": case "GLACITE_BOOTS": case "MINERAL_HELMET":
            case "MINERAL_CHESTPLATE": case "MINERAL_LEGGINGS": case "MINERAL_BOOTS":
            case "GLOSSY_MINERAL_HELMET": case "GLOSSY_MINERAL_CHESTPLATE":
            case "GLOSSY_MINERAL_LEGGINGS": case "GLOSSY_MINERAL_BOOTS":
            case "YOG_HELMET": case "YOG_CHESTPLATE": case "YOG_LEGGINGS": case "YOG_BOOTS":
            case "MITHRIL_HELMET": case "MITHRIL_CHESTPLATE": case "MITHRIL_LEGGINGS":
            case "MITHRIL_BOOTS": case "TITANIUM_HELMET": case "TITANIUM_CHESTPLATE":
            case "TITANIUM_LEGGINGS": case "TITANIUM_BOOTS": case "GOBLIN_HELMET":
            case "GOBLIN_CHESTPLATE": case "GOBLIN_LEGGINGS": case "GOBLIN_BOOTS":
            case "HEAT_HELMET": case "HEAT_CHESTPLATE": case "HEAT_LEGGINGS":
            case "HEAT_BOOTS": case "MINING_TALISMAN": case "MINING_RING":
            case "TITANIUM_TALISMAN": case "TITANIUM_RING": case "TITANIUM_ARTIFACT":
            case "TITANIUM_RELIC": case "GLACITE_TALISMAN": case "GLACITE_RING":
            case "GLACITE_ARTIFACT": case "FROZEN_CORPSE_RELIC": case "FOSSIL_DONATION_BADGE":
            case "MITHRIL_TALISMAN": case "MITHRIL_RING": case "MITHRIL_ARTIFACT":
            case "MITHRIL_RELIC": case "DWARVEN_COMPACTOR": case "GEMSTONE_TALISMAN":
            case "GEMSTONE_RING": case "GEMSTONE_ARTIFACT": case "GEMSTONE_CHAMBER":
            case "POCKET_ICEBERG": case "FRIGID_HUSK": case "SUBZERO_INVERTER":
            case "TITANIUM_INVERTER": case "QUICK_CLAW": case "ARCHFIEND_DICE":
            case "SINFUL_DICE": case "WARNING_FLARE": case "MANAFLUX_POWER_ORB":
            case "MANA_FLUX_POWER_ORB": case "WITHER_CLOAK_WAND": case "FIRE_VEIL_WAND":
            case "WAND_OF_ATONEMENT": case "VORPAL_KATANA": case "REAPER_SCYTHE":
            case "REAPER_MASK": case "SPIRIT_SCEPTRE": case "BOUQUET_OF_LIES":
            case "SHADOW_ASSASSIN_CHESTPLATE": case "SOUL_WHIP": case "GLACIAL_SCYTHE":
            case "HELLFIRE_ROD": case "INFERNO_ROD": case "ROD_OF_THE_SEA":
                return true;
            default:
                break;
        }
        if (id.startsWith("GOBLIN_OMELETTE") || id.startsWith("TITANIUM_DRILL_")
            || id.startsWith("MITHRIL_DRILL_") || id.startsWith("GEMSTONE_DRILL_")
            || id.startsWith("RUBY_DRILL_") || id.startsWith("TOPAZ_DRILL_")
            || id.startsWith("JASPER_DRILL_") || id.startsWith("GLOSSY_MINERAL_")
            || id.startsWith("SORROW_") || id.startsWith("GLACITE_")
            || id.startsWith("MINERAL_") || id.startsWith("YOG_")
            || id.startsWith("PERFECT_HELMET_") || id.startsWith("PERFECT_CHESTPLATE_")
            || id.startsWith("PERFECT_LEGGINGS_") || id.startsWith("PERFECT_BOOTS_")
            || id.startsWith("FERMENTO_") || id.startsWith("SQUASH_")
            || id.startsWith("CROPIE_") || id.startsWith("MAGMA_LORD_")
            || id.startsWith("THUNDER_")) return true;
        // These are substring tests, so any name that contains drill, pickaxe or chisel qualifies,
        // along with the listed gear names.
        if (name.contains("drill") || name.contains("pickaxe") || name.contains("chisel")
            || name.contains("drill engine") || name.contains("fuel tank")
            || name.contains("goblin omelette") || name.contains("titanium drill")
            || name.contains("divan's drill") || name.contains("divan's alloy")
            || name.contains("divan's ") || name.contains("armor of divan")
            || name.contains("sorrow ") || name.contains("glacite ")
            || name.contains("mineral ") || name.contains("yog ")
            || name.contains("mithril necklace") || name.contains("titanium necklace")
            || name.contains("glacite necklace") || name.contains("black ice necklace")
            || name.contains("delirium necklace") || name.contains("annihilation cloak")
            || name.contains("mithril cloak") || name.contains("glacite cloak")
            || name.contains("black ice cloak") || name.contains("titanium belt")
            || name.contains("glacite belt") || name.contains("black ice belt")
            || name.contains("mithril bracelet") || name.contains("titanium bracelet")
            || name.contains("glacite gloves") || name.contains("black ice gloves")
            || name.contains("gemstone chamber") || name.contains("pocket iceberg")
            || name.contains("fermento ") || name.contains("warden helmet")
            || name.contains("implosion belt") || name.contains("gauntlet of contagion")
            || name.contains("archfiend dice") || name.contains("sinful dice")
            || name.contains("warning flare") || name.contains("mana flux")
            || name.contains("manaflux") || name.contains("wither cloak wand")
            || name.contains("fire veil wand") || name.contains("wand of atonement")
            || name.contains("vorpal katana") || name.contains("reaper scythe")
            || name.contains("reaper mask") || name.contains("spirit sceptre")
            || name.contains("bouquet of lies") || name.contains("shadow assassin chestplate")
            || name.contains("soul whip") || name.contains("glacial scythe")
            || name.contains("magma lord") || name.contains("thunder ")
            || name.contains("hellfire rod") || name.contains("inferno rod")
            || name.contains("rod of the sea")) return true;

        // Meta pets: no candy used and level 1-50, 100 or 200.
        if (flip != null) {
            // Pets are recognized by category PET, a PET_ ID or a name starting with [lvl. The
            // level comes from pet_level or, when that is missing, from the number after [lvl. The
            // pet qualifies only with no candy used and level 1-50, 100 or 200. Example: [Lvl 100]
            // Golden Dragon with candy_used 0 and 5 comps matches GOLDEN DRAGON in the list.
            String category = JsonUtil.getString(flip, "category", "");
            boolean isPet = "PET".equalsIgnoreCase(category) || id.startsWith("PET_") || name.startsWith("[lvl ");
            if (isPet) {
                int candy = JsonUtil.getInt(flip, "candy_used", 0);
                int level = JsonUtil.getInt(flip, "pet_level", -1);
                if (level == -1 && name.startsWith("[lvl ")) {
                    int end = name.indexOf(']');
                    if (end > 5) {
                        try { level = Integer.parseInt(name.substring(5, end).trim()); } catch (NumberFormatException ignored) {}
                    }
                }
                if (candy == 0 && (level >= 1 && level <= 50 || level == 100 || level == 200)) {
                    // Anchored when comps are missing, there are at least 3 comps, or the
                    // price is at most 90% of the comp median.
                    boolean hasCompsField = JsonUtil.hasNonNull(flip, "comp_count")
                        || JsonUtil.hasNonNull(flip, "comp_median");
                    int comps = JsonUtil.getInt(flip, "comp_count", 0);
                    double buyP = JsonUtil.getDouble(flip, "buy_price", 0.0);
                    double compMed = JsonUtil.getDouble(flip, "comp_median", 0.0);
                    // Example: 2 comps, a comp_median of 10M and a buy_price of 8.5M count as
                    // anchored because 8.5M is at most 9M. A buy_price of 9.5M with 2 comps does
                    // not. A flip with neither comp field counts as anchored.
                    boolean anchored = !hasCompsField
                        || comps >= 3
                        || (compMed > 0 && buyP <= compMed * 0.9);
                    if (anchored) {
                        // Meta names are matched as substrings of the ID joined with the name,
                        // uppercased, so both the underscore and the spaced forms are listed.
                        String check = (id + " " + name).toUpperCase(Locale.ROOT);
                        String[] metaPets = {
                            "GOLDEN_DRAGON", "GOLDEN DRAGON", "ENDER_DRAGON", "ENDER DRAGON",
                            "SCATHA", "BLACK_CAT", "BLACK CAT", "ELEPHANT", "MOOSHROOM_COW",
                            "MOOSHROOM COW", "BABY_YETI", "BABY YETI", "BLUE_WHALE",
                            "BLUE WHALE", "SQUID", "SHEEP", "LION", "BLAZE", "GRIFFIN",
                            "WISP", "SUBZERO_WISP", "SUBZERO WISP", "MEGALODON",
                            "FLYING_FISH", "FLYING FISH", "MITHRIL_GOLEM", "MITHRIL GOLEM",
                            "JELLYFISH", "BAT", "MAGMA_CUBE", "MAGMA CUBE", "KUUDRA"
                        };
                        for (String metaPet : metaPets) {
                            if (check.contains(metaPet)) return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Exact IDs, wither armor ID prefixes, or core-weapon name substrings. It is used for tier 2
     * at 5M profit and as a staple test in tier 3.
     */
    private static boolean isTier2CoreWeaponOrWitherArmor(String id, String name) {
        switch (id) {
            case "HIGH_CLASS_ARCHFIEND_DICE": case "SOS_FLARE": case "ALERT_FLARE":
            case "HYPERION": case "VALKYRIE": case "SCYLLA": case "ASTRAEA":
            case "TERMINATOR": case "JUJU_SHORTBOW": case "GIANT_SWORD":
            case "GIANTS_SWORD": case "DARK_CLAYMORE": case "SHADOW_FURY":
            case "ICE_SPRAY_WAND": case "OVERFLUX_POWER_ORB": case "PLASMAFLUX_POWER_ORB":
            case "DAEDALUS_AXE": case "AXE_OF_THE_SHREDDED": case "ATOMSPLIT_KATANA":
            case "GYROKINETIC_WAND": case "FELTHORN_REAPER": case "PRECURSOR_EYE":
            case "YETI_SWORD": case "MIDAS_STAFF": case "MIDAS_SWORD":
                return true;
            default:
                break;
        }
        if (id.startsWith("NECRON_") || id.startsWith("STORM_")
            || id.startsWith("GOLDOR_") || id.startsWith("MAXOR_")
            || id.startsWith("POWER_WITHER_") || id.startsWith("WISE_WITHER_")
            || id.startsWith("TANK_WITHER_") || id.startsWith("SPEED_WITHER_")) return true;
        return name.contains("hyperion") || name.contains("valkyrie")
            || name.contains("scylla") || name.contains("astraea")
            || name.contains("terminator") || name.contains("juju shortbow")
            || name.contains("giant's sword") || name.contains("dark claymore")
            || name.contains("shadow fury") || name.contains("ice spray wand")
            || name.contains("overflux") || name.contains("plasmaflux")
            || name.contains("necron's ") || name.contains("storm's ")
            || name.contains("goldor's ") || name.contains("maxor's ")
            || name.contains("high class archfiend") || name.contains("sos flare")
            || name.contains("alert flare") || name.contains("daedalus axe")
            || name.contains("axe of the shredded") || name.contains("atomsplit katana")
            || name.contains("gyrokinetic wand") || name.contains("felthorn reaper")
            || name.contains("precursor eye") || name.contains("yeti sword")
            || name.contains("midas staff") || name.contains("midas' staff")
            || name.contains("midas sword") || name.contains("midas' sword");
    }

    /**
     * Returns 0 (not ultra) or a tier from 1 to 3, checked in order: the hard blacklist, the
     * flip's own is_ultra and ultra_tier (at least 1), then the client tiers. Margin comes from
     * margin_pct, else profit over buy_price, else 20%. Example: profit 4M on a 20M buy gives 20%
     * margin, so a drill part reaches tier 2, while an item on no list gets 0 because profit is
     * under 10M.
     */
    public static int evaluateUltraTier(JsonObject flip, double profit, String confidence, double confidenceScore) {
        if (isUltraHardBlacklisted(flip)) return 0;

        // Backend ultra decision takes precedence over client heuristics.
        if (flip != null && JsonUtil.getBoolean(flip, "is_ultra", false)) {
            int tier = JsonUtil.getInt(flip, "ultra_tier", 1);
            return Math.max(1, tier);
        }

        double marginPct = 20.0;
        if (flip != null) {
            if (JsonUtil.hasNonNull(flip, "margin_pct")) {
                marginPct = JsonUtil.getDouble(flip, "margin_pct", 20.0);
            } else if (JsonUtil.hasNonNull(flip, "buy_price")) {
                double bp = JsonUtil.getDouble(flip, "buy_price", 0.0);
                if (bp > 0) {
                    // Profit over buy price as a percentage: 3M profit on a 12M buy gives 25%.
                    marginPct = (profit / bp) * 100.0;
                }
            }
        }
        String id = JsonUtil.getString(flip, "internal_id", "").trim().toUpperCase(java.util.Locale.ROOT);
        String strippedName = ChatFormatting.stripFormatting(JsonUtil.getString(flip, "item_name", JsonUtil.getString(flip, "name", "")));
        String name = (strippedName != null ? strippedName : "").trim().toLowerCase(java.util.Locale.ROOT);

        // Tier 1: Absolute safe staples (>2M spread)
        if (profit >= 2_000_000) {
            // Tier 1 needs at least 2M profit. A stable accessory qualifies at any margin. Bits
            // staples and zero-risk salvage also need 15% margin.
            if (marginPct >= 15.0 || isStableAccessoryItem(flip)) {
                // Stable accessories qualify regardless of margin.
                if (isStableAccessoryItem(flip)) {
                    return 1;
                }
                // Other staples need margin plus a bits staple or zero-risk salvage.
                if (marginPct >= 15.0 && (isTier1BitsStaple(id, name) || isZeroRiskAnankeSalvage(flip, id))) {
                    return 1;
                }
            }
        }

        // Tier 2: High spreads (>3.5M mining/pets, ≥5M core weapons) with margin or ≥10M profit.
        if (marginPct >= 15.0 || profit >= 10_000_000) {
            if (profit >= 3_500_000 && isTier2MiningArmorOrCleanPet(flip, id, name)) {
                return 2;
            }
            if (profit >= 5_000_000 && isTier2CoreWeaponOrWitherArmor(id, name)) {
                return 2;
            }
        }

        // Tier 3: Max discounted margin items (>10M spread, including Path B)
        if (profit >= 10_000_000) {
            // The confidence passed in wins, and the flip's label is used only when it is null or
            // empty. Any one of these rejects: a LOW label, a confidence_score field with a score
            // under 65, margin under 12% at under 25M profit, or an expected sell time over 12
            // hours.
            String conf = confidence != null && !confidence.isEmpty() ? confidence : JsonUtil.getString(flip, "confidence_label", "MEDIUM");
            if ("LOW".equalsIgnoreCase(conf)) return 0;
            if (JsonUtil.hasNonNull(flip, "confidence_score") && confidenceScore < 65.0) return 0;
            // Require ≥12% margin unless the spread is at least 25M.
            if (marginPct < 12.0 && profit < 25_000_000) return 0;

            if (JsonUtil.hasNonNull(flip, "expected_tts_hours")) {
                double tts = JsonUtil.getDouble(flip, "expected_tts_hours", -1.0);
                if (tts > 12.0) return 0;
            }

            // Clean or quasi-clean listings need craft cap, strong comps or a known staple.
            String valPath = JsonUtil.getString(flip, "valuation_path", "PATH_A");
            String valPathUpper = valPath.trim().toUpperCase(Locale.ROOT);
            double buyP = JsonUtil.getDouble(flip, "buy_price", 0.0);
            double retainedAddonValue = JsonUtil.getDouble(flip, "retained_addon_value", 0.0);
            // PATH_B listings count as quasi-clean when the retained add-on value is under 30% of
            // the buy price. PATH_A, PATH_A_ variants or an empty path count as high-value clean
            // from a 5M buy price. Example: PATH_B with a 20M buy and 4M of add-ons is
            // quasi-clean, since 4M is under 6M.
            boolean isQuasiClean = valPathUpper.startsWith("PATH_B") && buyP > 0 && retainedAddonValue < (0.30 * buyP);
            boolean isHighValClean = ("PATH_A".equals(valPathUpper) || valPathUpper.startsWith("PATH_A_") || valPathUpper.isEmpty())
                && buyP >= 5_000_000;
            if (isQuasiClean || isHighValClean) {
                boolean isCraftCapped = JsonUtil.getBoolean(flip, "is_craft_capped", false);
                int comps = JsonUtil.getInt(flip, "comp_count", 0);
                double compMed = JsonUtil.getDouble(flip, "comp_median", 0.0);
                // At least 10 comps and, when a median is known, a buy price no more than 15%
                // above it. Example: a 10M median allows up to 11.5M.
                boolean hasStrongComps = comps >= 10 && (compMed <= 0 || buyP <= compMed * 1.15);
                // Items the client already recognizes as staples are accepted as well.
                boolean isStaple = isStableAccessoryItem(flip)
                    || isTier1BitsStaple(id, name)
                    || isTier2MiningArmorOrCleanPet(flip, id, name)
                    || isTier2CoreWeaponOrWitherArmor(id, name);
                if (!isCraftCapped && !hasStrongComps && !isStaple) return 0;
            }
            // Any listing over 10M profit that got past the gates above is tier 3, including
            // listings that are neither quasi-clean nor high-value clean.
            return 3;
        }

        return 0;
    }

    /**
     * Evaluates a flip on its own net_profit (else profit), confidence_label and confidence_score.
     * The score default here is 70, while processFlip and QueuedAlert use 50.
     */
    public static boolean isUltraFlip(JsonObject flip) {
        if (flip == null) return false;
        double profit = JsonUtil.getDouble(flip, "net_profit", JsonUtil.getDouble(flip, "profit", 0));
        String conf = JsonUtil.getString(flip, "confidence_label", "MEDIUM");
        double confScore = JsonUtil.getDouble(flip, "confidence_score", 70.0);
        return evaluateUltraTier(flip, profit, conf, confScore) > 0;
    }

    /**
     * A flip with feathers, or with no feather count but an attribute-snipe flag or an ANANKE or
     * GOD_ROLL category, qualifies when buy price is at most base × 1.15 + 3M. Base is base_lbin,
     * else base_price. Example: a 20M base allows up to 26M. A missing or zero price gives false.
     */
    public static boolean isZeroRiskAnankeSalvage(JsonObject flip, String id) {
        if (flip == null) return false;
        int featherCount = JsonUtil.getInt(flip, "feather_count", 0);
        String staple = JsonUtil.getString(flip,
            "staple_category", JsonUtil.getString(flip, "category", "")
        ).toUpperCase(Locale.ROOT);
        if (featherCount == 0 && (JsonUtil.getBoolean(flip, "is_attribute_snipe", false)
            || staple.contains("ANANKE") || staple.contains("GOD_ROLL"))) {
            featherCount = 1;
        }
        if (featherCount >= 1) {
            double buyP = JsonUtil.getDouble(flip, "buy_price", 0.0);
            double baseL = JsonUtil.getDouble(flip, "base_lbin", 0.0);
            if (baseL <= 0) baseL = JsonUtil.getDouble(flip, "base_price", 0.0);
            if (buyP <= 0 || baseL <= 0) return false;
            return buyP <= (baseL * 1.15 + 3_000_000);
        }
        return false;
    }

    /**
     * True when the flip is flagged is_stable_accessory, or when its name contains an accessory
     * word and the flip is craft-capped, is a bits accessory, has HIGH confidence or scores at
     * least 80.
     */
    public static boolean isStableAccessoryItem(JsonObject flip) {
        if (flip == null) return false;
        if (JsonUtil.getBoolean(flip, "is_stable_accessory", false)) return true;

        String rawName = JsonUtil.getString(flip, "item_name", JsonUtil.getString(flip, "name", ""));
        String stripped = ChatFormatting.stripFormatting(rawName);
        String name = (stripped != null ? stripped : rawName).trim().toLowerCase(java.util.Locale.ROOT);

        // Match using the pre-compiled accessory word pattern
        boolean isAcc = ACCESSORY_WORD_PATTERN.matcher(name).find();

        if (isAcc) {
            boolean isCraft = JsonUtil.getBoolean(flip, "is_craft_capped", false);
            boolean isBits = name.contains("bits talisman") || name.contains("auto recombobulator");
            double confScore = JsonUtil.getDouble(flip, "confidence_score", 50.0);
            String confLabel = JsonUtil.getString(flip, "confidence_label", "");
            return isCraft || isBits || "HIGH".equalsIgnoreCase(confLabel) || confScore >= 80.0;
        }
        return false;
    }

    /** Overload without display-name matching. */
    public static boolean evaluateSlotDesync(boolean isConfirmScreen, boolean isAuctionView, long buyPrice,
                                              long slot11Price, long slot13Price, long slot31Price,
                                              boolean s13Empty, String expectedItemUuid, String actualItemUuid) {
        return evaluateSlotDesync(isConfirmScreen, isAuctionView, buyPrice, slot11Price, slot13Price, slot31Price,
            s13Empty, expectedItemUuid, actualItemUuid, "", "");
    }

    /** Normalize stripped Minecraft display names for fallback identity comparison. */
    private static String normalizeMatchName(String raw) {
        // Example: [Lvl 100] Golden Dragon becomes lvl 100 golden dragon. Null or empty input
        // gives an empty string, which turns the name comparison off.
        if (raw == null || raw.isEmpty()) return "";
        String stripped = ChatFormatting.stripFormatting(raw);
        String s = (stripped != null ? stripped : raw).toLowerCase(Locale.ROOT);
        // Strip star/diamond symbols and brackets.
        s = s.replaceAll("[✪✦◆\\[\\]]", " ");
        s = s.replaceAll("\\s+", " ").trim();
        return s;
    }

    /**
     * Identity guard at checkout:
     *  - UUID mismatch blocks checkout immediately.
     *  - When expected UUID is missing, fall back to normalized display-name match.
     *  - An empty item slot on the auction view blocks checkout, since the listing
     *    price/item is not yet authenticated.
     *  - AH's real price (slot 31 / 11 / 13) must not exceed the expected buy_price.
     */
    public static boolean evaluateSlotDesync(boolean isConfirmScreen, boolean isAuctionView, long buyPrice,
                                              long slot11Price, long slot13Price, long slot31Price,
                                              boolean s13Empty, String expectedItemUuid, String actualItemUuid,
                                              String expectedItemName, String actualItemName) {
        // A missing or zero buy price always counts as desync, so nothing is bought without an
        // expected price.
        if (buyPrice <= 0) return true;
        String expUuid = expectedItemUuid != null ? expectedItemUuid.trim() : "";
        String actUuid = actualItemUuid != null ? actualItemUuid.trim() : "";
        // Two names differ conclusively only when neither normalized name contains the other.
        // Example: dragon against golden dragon passes, while hyperion against valkyrie fails.
        String expName = normalizeMatchName(expectedItemName);
        String actName = normalizeMatchName(actualItemName);

        if (isAuctionView) {
            // On the auction view, a known expected UUID must equal the item's UUID, ignoring
            // case. An item with no UUID fails as well.
            if (!expUuid.isEmpty() && (actUuid.isEmpty() || !expUuid.equalsIgnoreCase(actUuid))) return true;
            // Fallback identity guard: when expected UUID is missing we still block if the
            // normalized display names conclusively diverge.
            if (expUuid.isEmpty() && !s13Empty && !expName.isEmpty() && !actName.isEmpty()
                && !actName.contains(expName) && !expName.contains(actName)) return true;
            // An empty item slot cannot prove the listing, so block checkout.
            if (s13Empty) return true;
            // Slot 31 or slot 13 must show a price, and neither may exceed buy_price. Example: buy
            // 5M with slot 31 at 5M and no slot 13 price is no desync; slot 31 at 5.1M is a
            // desync.
            if (slot31Price <= 0 && slot13Price <= 0) return true;
            if ((slot31Price > 0 && slot31Price > buyPrice) || (slot13Price > 0 && slot13Price > buyPrice)) return true;
            return false;
        }
        if (isConfirmScreen) {
            // Identity is looser on confirm screens: a missing item or UUID does not fail, only a
            // conflicting one does. Prices come from slot 11 or slot 13.
            if (!expUuid.isEmpty() && !s13Empty && !actUuid.isEmpty() && !expUuid.equalsIgnoreCase(actUuid)) return true;
            if (expUuid.isEmpty() && !s13Empty && !expName.isEmpty() && !actName.isEmpty()
                && !actName.contains(expName) && !expName.contains(actName)) return true;
            if (slot11Price <= 0 && slot13Price <= 0) return true;
            if ((slot11Price > 0 && slot11Price > buyPrice) || (slot13Price > 0 && slot13Price > buyPrice)) return true;
        }
        // Any other view reports no desync. inspectContainer only calls this for auction and
        // confirm views.
        return false;
    }

    /**
     * buy_price as a long, 0 when missing. A zero price makes evaluateSlotDesync report a desync.
     */
    public static long extractBuyPrice(JsonObject flip) {
        return JsonUtil.getLong(flip, "buy_price", 0);
    }

    public static boolean isShiftDown() {
        return shiftStateSupplier != null && shiftStateSupplier.isShiftDown();
    }

    public static void setStrictUuidValidation(boolean strict) {
        strictUuidValidation = strict;
    }

    public static boolean isStrictUuidValidation() {
        return strictUuidValidation;
    }

    public static String getLastInspectedUuid() {
        return lastInspectedUuid;
    }

    /**
     * The pending UUID while a command is in flight, otherwise the last dispatched one. Both are
     * null after endSniperSession.
     */
    public static String getCurrentInspectedUuid() {
        return pendingUuid != null ? pendingUuid : lastInspectedUuid;
    }

    public static int getQueueSize() {
        synchronized (queueLock) {
            return alertQueue.size();
        }
    }

    /**
     * Also forgets the last dispatched alert, so a later rate-limit message has nothing to
     * re-queue, and drops the inspection cache.
     */
    public static void clearQueue() {
        synchronized (queueLock) {
            alertQueue.clear();
        }
        lastDispatchedAlert = null;
        clearCache();
    }

    public static QueuedAlert getLastDispatchedAlert() {
        return lastDispatchedAlert;
    }

    public static void setLastDispatchedAlert(QueuedAlert alert) {
        lastDispatchedAlert = alert;
    }

    /**
     * Restores every replaceable hook and setting, clears all session, click and timing state and
     * the queue, and resets the helper classes it calls. enabled becomes false here, while the
     * field itself starts true.
     */
    public static void resetDefaults() {
        commandDispatcher = MinecraftBridge::sendCommand;
        screenStateSupplier = MinecraftBridge::getScreenState;
        actionBarNotifier = MinecraftBridge::sendOverlay;
        mainThreadExecutor = MinecraftBridge::executeOnMainThread;
        shiftStateSupplier = MinecraftBridge::isShiftDown;
        playerBusySupplier = MinecraftBridge::isPlayerBusy;
        containerCloser = MinecraftBridge::closeContainer;
        containerInspector = MinecraftBridge::inspectContainer;
        slotClicker = MinecraftBridge::clickSlot;
        inspectAckSender = AhSniperClient::sendInspectAck;
        pingSupplier = MinecraftBridge::getPingMs;
        cursorCarriedSupplier = MinecraftBridge::hasCarriedItem;
        timeSupplier = System::currentTimeMillis;
        enabled = false;
        autoBuyEnabled = true;
        autoBuyMode = AutoBuyMode.SEMI_ULTRA;
        autoBuyOnly = false;
        minProfit = 0;
        lastExecutionTimeMs = 0;
        lastDispatchedAlert = null;
        lastClickedSlot31ContainerId = -1;
        lastClickedSlot11ContainerId = -1;
        confirmClickedContainerId = -1;
        confirmClickedAtMs = 0;
        confirmRetryCount = 0;
        awaitingConfirmUntilMs = 0;
        lastSlotClickTimeMs = 0;
        firstSeenContainerId = -1;
        firstSeenContainerAtMs = 0;
        lastConfirmedBuyPrice = 0;
        serverClockOffsetMs = 0;
        inTickLoop = false;
        pendingFastUpdate = false;
        lastBedRefreshUuid = null;
        lastBedRefreshTimeMs = 0;
        lastInspectedUuid = null;
        pendingUuid = null;
        pendingCommandTimeMs = 0;
        wasInAuctionScreen = false;
        sniperSessionActive = false;
        sniperSessionOpenedScreen = false;
        sniperSessionStartMs = 0;
        strictUuidValidation = true;
        AuctionOverlayRenderer.clearLastInspectedFlip();
        ScoreboardHelper.resetDefaults();
        InspectCloseSafeguard.resetDefaults();
        SniperConfigManager.resetDefaults();
        clearQueue();
    }

    /**
     * Checked on every isEnabled call, so a license change takes effect without touching the
     * enabled flag.
     */
    public static boolean hasAutoInspectAccess() {
        return LicenseManager.getInstance().isFeatureAllowed("AUTO_INSPECT");
    }

    /**
     * Checked on every isAutoBuyEnabled call and by every setter that would turn auto-buy on or
     * change its mode.
     */
    public static boolean hasAutoBuyAccess() {
        return LicenseManager.getInstance().isFeatureAllowed("VIP");
    }

    private static void notifyVipRequired(Minecraft client) {
        notifyVipRequired(client, "Auto-Buy");
    }

    /**
     * Prefers the action-bar notifier. The direct player message is used only when that notifier
     * is null.
     */
    private static void notifyVipRequired(Minecraft client, String featureName) {
        Component message = Component.literal(
            "[SkyFlips] " + featureName + " requires VIP Supporter! Free/Normal tiers get flip alerts & macros only."
        ).withStyle(ChatFormatting.RED);
        if (actionBarNotifier != null) {
            actionBarNotifier.notify(message);
        } else if (client != null && client.player != null) {
            client.player.sendOverlayMessage(message);
        }
    }

    public static boolean isAutoBuyEnabled() {
        return enabled && autoBuyEnabled && hasAutoBuyAccess();
    }

    public static void setAutoBuyEnabled(boolean value) {
        setAutoBuyEnabled(value, null);
    }

    /**
     * Turning on without access forces the flag off, shows the notice and returns false. Turning
     * off also clears the queue and the pending UUID.
     */
    public static boolean setAutoBuyEnabled(boolean value, Minecraft client) {
        if (value && !hasAutoBuyAccess()) {
            autoBuyEnabled = false;
            notifyVipRequired(client);
            return false;
        }
        autoBuyEnabled = value;
        if (!autoBuyEnabled) {
            clearQueue();
            pendingUuid = null;
        }
        return true;
    }

    public static AutoBuyMode getAutoBuyMode() {
        return autoBuyMode;
    }

    public static long getMinProfit() {
        return minProfit;
    }

    /**
     * Negative values become 0. A positive value prunes queued alerts below it: setting 2,000,000
     * drops a queued 1.5M flip. New flips are filtered in processFlip.
     */
    public static void setMinProfit(long profit) {
        minProfit = Math.max(0, profit);
        if (minProfit > 0) {
            synchronized (queueLock) {
                alertQueue.removeIf(alert -> alert.profit < minProfit);
            }
        }
    }

    public static void setAutoBuyMode(AutoBuyMode mode) {
        setAutoBuyMode(mode, null);
    }

    /** Tracks the buy_price of the last confirmed Buy-Item bid for optimistic purse deduction. */
    private static volatile long lastConfirmedBuyPrice = 0;

    /**
     * Without VIP access the mode stays unchanged and only the notice is shown. Otherwise null
     * becomes SEMI_ULTRA, autoBuyOnly is synced and the new mode is announced.
     */
    public static void setAutoBuyMode(AutoBuyMode mode, Minecraft client) {
        if (!hasAutoBuyAccess()) {
            notifyVipRequired(client);
            return;
        }
        autoBuyMode = mode != null ? mode : AutoBuyMode.SEMI_ULTRA;
        autoBuyOnly = (autoBuyMode == AutoBuyMode.ULTRA_ONLY);

        Component message = Component.literal("[SkyFlips] Auto-Buy Mode: ")
            .withStyle(ChatFormatting.GOLD)
            .append(Component.literal(autoBuyMode.getDescription())
                .withStyle(autoBuyMode.getColor(), ChatFormatting.BOLD));

        if (actionBarNotifier != null) {
            actionBarNotifier.notify(message);
        } else if (client != null && client.player != null) {
            client.player.sendOverlayMessage(message);
        }
    }

    public static void cycleAutoBuyMode() {
        cycleAutoBuyMode(null);
    }

    public static void cycleAutoBuyMode(Minecraft client) {
        setAutoBuyMode(autoBuyMode.next(), client);
    }

    public static boolean isAutoBuyOnly() {
        return autoBuyMode == AutoBuyMode.ULTRA_ONLY;
    }

    /**
     * false selects ALL_FLIPS, not SEMI_ULTRA.
     */
    public static void setAutoBuyOnly(boolean value) {
        setAutoBuyMode(value ? AutoBuyMode.ULTRA_ONLY : AutoBuyMode.ALL_FLIPS);
    }

    public static void toggleAutoBuy() {
        toggleAutoBuy(null);
    }

    /**
     * Turning on also sets enabled, so auto-buy brings inspection with it. Turning off keeps
     * inspection running but clears the queue and the pending UUID. The status text tells
     * inspection-only apart from fully off.
     */
    public static void toggleAutoBuy(Minecraft client) {
        boolean nextState = !isAutoBuyEnabled();
        if (nextState) {
            if (!hasAutoBuyAccess()) {
                autoBuyEnabled = false;
                notifyVipRequired(client);
                return;
            }
            enabled = true;
            autoBuyEnabled = true;
        } else {
            autoBuyEnabled = false;
            clearQueue();
            pendingUuid = null;
        }

        ChatFormatting statusColor = isAutoBuyEnabled() ? ChatFormatting.GREEN : ChatFormatting.RED;
        String statusText = isAutoBuyEnabled() ? "ENABLED" : (enabled ? "DISABLED (Inspection Only)" : "DISABLED");

        Component message = Component.literal("[SkyFlips] Auto-Buy: ")
            .withStyle(ChatFormatting.GOLD)
            .append(Component.literal(statusText)
                .withStyle(statusColor, ChatFormatting.BOLD))
            .append(isAutoBuyEnabled() ? Component.literal(" §7(" + autoBuyMode.getDisplayName() + ")") : Component.empty());

        if (actionBarNotifier != null) {
            actionBarNotifier.notify(message);
        } else if (client != null && client.player != null) {
            client.player.sendOverlayMessage(message);
        }
    }

    public static void toggleAutoBuyMode() {
        cycleAutoBuyMode(null);
    }

    public static void toggleAutoBuyMode(Minecraft client) {
        cycleAutoBuyMode(client);
    }

    /**
     * Only the precomputed ultra flag counts; the current mode is not consulted.
     */
    public static boolean isAutoBuyCandidate(QueuedAlert alert) {
        if (alert == null) return false;
        return alert.isUltra;
    }

    public static void toggle() {
        toggle(null);
    }

    /**
     * The next state comes from isEnabled, which includes the license. Disabling, or enabling
     * without access, ends the session and clears the queue.
     */
    public static void toggle(Minecraft client) {
        boolean nextState = !isEnabled();
        if (nextState && !hasAutoInspectAccess()) {
            enabled = false;
            endSniperSession();
            clearQueue();
            notifyVipRequired(client, "Auto-Inspect");
            return;
        }
        enabled = nextState;
        if (!enabled) {
            endSniperSession();
            clearQueue();
        }

        ChatFormatting statusColor = enabled ? ChatFormatting.GREEN : ChatFormatting.RED;
        String statusText = enabled ? "ENABLED" : "DISABLED";
        String subStatus = enabled
            ? (isAutoBuyEnabled() ? " §7(Auto-Buy: ON - " + autoBuyMode.getDisplayName() + ")" : " §7(Inspect Only)")
            : " §7(All auto-actions paused)";

        Component message = Component.literal("[SkyFlips] Auto-Inspect: ")
            .withStyle(ChatFormatting.GOLD)
            .append(Component.literal(statusText)
                .withStyle(statusColor, ChatFormatting.BOLD))
            .append(Component.literal(subStatus));

        if (actionBarNotifier != null) {
            actionBarNotifier.notify(message);
        } else if (client != null && client.player != null) {
            client.player.sendOverlayMessage(message);
        }
    }

    public static boolean isEnabled() {
        return enabled && hasAutoInspectAccess();
    }

    public static void setEnabled(boolean value) {
        setEnabled(value, null);
    }

    /**
     * Same rules as toggle, with an explicit target value. Returns false only when access is
     * missing.
     */
    public static boolean setEnabled(boolean value, Minecraft client) {
        if (value && !hasAutoInspectAccess()) {
            enabled = false;
            endSniperSession();
            clearQueue();
            notifyVipRequired(client, "Auto-Inspect");
            return false;
        }
        enabled = value;
        if (!enabled) {
            endSniperSession();
            clearQueue();
        }
        return true;
    }

    public static long getLastExecutionTimeMs() {
        return lastExecutionTimeMs;
    }

    /**
     * Also clears pendingUuid, which removes the 1800 ms pending wait from tryDrainQueue.
     */
    public static void setLastExecutionTimeMs(long timeMs) {
        lastExecutionTimeMs = timeMs;
        pendingUuid = null;
    }

    /**
     * Lets the next tryDrainQueue call dispatch at once, still subject to the screen state and any
     * confirm wait.
     */
    public static void resetCooldown() {
        lastExecutionTimeMs = 0;
        pendingUuid = null;
    }

    public static long getPendingCommandTimeMs() {
        return pendingCommandTimeMs;
    }

    public static void setPendingCommandTimeMs(long timeMs) {
        pendingCommandTimeMs = timeMs;
    }

    /**
     * Example: AB-cd-12 becomes abcd12. Null becomes an empty string, which isValidUuid rejects.
     */
    public static String sanitizeUuid(String rawUuid) {
        if (rawUuid == null) return "";
        String clean = rawUuid.replace("-", "");
        return UUID_SANITIZE_PATTERN.matcher(clean).replaceAll("").toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Empty strings always fail. Length is checked only in strict mode.
     */
    public static boolean isValidUuid(String cleanUuid) {
        if (cleanUuid == null || cleanUuid.isEmpty()) return false;
        if (!strictUuidValidation) return true;
        return cleanUuid.length() == 32;
    }

    /**
     * Handles server chat only while a session or an inspected auction is known. Purchase and
     * vanished-auction messages both mark the auction vanished, close its screen, end the session
     * and drain again with no cooldown. Rate-limit messages back off 400 ms and re-queue the last
     * dispatched alert. Other messages are ignored.
     */
    public static void onChatMessage(String text) {
        if (text == null) return;
        String strippedRaw = ChatFormatting.stripFormatting(text);
        String stripped = strippedRaw != null ? strippedRaw.trim() : "";
        if (stripped.isEmpty()) return;

        // The timestamp is removed first, so a stamped player message still matches the player
        // pattern.
        String withoutTimestamp = CHAT_TIMESTAMP_PATTERN.matcher(stripped).replaceFirst("");
        String lowerWithoutTs = withoutTimestamp.toLowerCase(Locale.ROOT);

        // Ignore player chat unless it is an auction message.
        if (PLAYER_CHAT_PATTERN.matcher(withoutTimestamp).matches()) {
            // Lines starting with an auction prefix pass even when they look like player chat.
            if (!lowerWithoutTs.startsWith("auction:") && !lowerWithoutTs.startsWith("[auction]")) {
                return;
            }
        }

        if (!sniperSessionActive && pendingUuid == null && lastInspectedUuid == null) {
            return;
        }

        String lower = withoutTimestamp.toLowerCase(Locale.ROOT);

        // Any of these phrases counts as a completed purchase; you claimed counts only together
        // with auction.
        boolean isPurchaseSuccess = lower.contains("you purchased")
            || lower.contains("bought for")
            || lower.contains("purchased for")
            || (lower.contains("you claimed") && lower.contains("auction"));

        if (isPurchaseSuccess) {
            SoundHelper.playSnipeReadyChime();
            // Optimistically deduct the purse before the scoreboard updates.
            if (lastConfirmedBuyPrice > 0) {
                ScoreboardHelper.deductPurseOptimistically(lastConfirmedBuyPrice);
                lastConfirmedBuyPrice = 0;
            }
            if (lastInspectedUuid != null) {
                AhSniperClient.markFlipVanished(lastInspectedUuid);
            }
            if (pendingUuid != null) {
                AhSniperClient.markFlipVanished(pendingUuid);
            }
            if (wasInAuctionScreen && containerCloser != null) {
                containerCloser.closeContainer();
            }
            endSniperSession();
            lastExecutionTimeMs = 0;
            long current = now();
            synchronized(queueLock) {
                // Expired alerts are pruned before draining. A drain posted through the executor
                // runs after this handler returns.
                alertQueue.removeIf(a -> current - a.receivedAtMs > TTL_MS);
            }
            if (isEnabled()) {
                if (mainThreadExecutor != null) {
                    mainThreadExecutor.execute(AutoInspectManager::tryDrainQueue);
                } else {
                    tryDrainQueue();
                }
            }
            return;
        }

        // Any of these phrases means the auction can no longer be bought, and it is handled like a
        // purchase apart from the chime and purse deduction.
        boolean isVanishedAuction = lower.contains("wasn't found")
            || lower.contains("auction not found")
            || lower.contains("cannot view")
            || lower.contains("auction has ended")
            || lower.contains("already ended")
            || lower.contains("could not find")
            || lower.contains("there is no auction")
            || lower.contains("no longer available")
            || lower.contains("cancelled this auction")
            || lower.contains("already bought")
            || lower.contains("auction was sold")
            || lower.contains("error with this auction")
            || lower.contains("auction expired");

        if (isVanishedAuction) {
            if (lastInspectedUuid != null) {
                AhSniperClient.markFlipVanished(lastInspectedUuid);
            }
            if (pendingUuid != null) {
                AhSniperClient.markFlipVanished(pendingUuid);
            }
            if (wasInAuctionScreen && containerCloser != null) {
                containerCloser.closeContainer();
            }
            endSniperSession();
            lastExecutionTimeMs = 0;
            long current = now();
            synchronized(queueLock) {
                alertQueue.removeIf(a -> current - a.receivedAtMs > TTL_MS);
            }
            if (isEnabled()) {
                if (mainThreadExecutor != null) {
                    mainThreadExecutor.execute(AutoInspectManager::tryDrainQueue);
                } else {
                    tryDrainQueue();
                }
            }
            return;
        }

        boolean isRateLimited = lower.contains("commands too fast")
            || lower.contains("slow down")
            || lower.contains("wait a moment");
        if (isRateLimited) {
            // Rate limited: back off for 400 ms and put the last dispatched alert back in front.
            QueuedAlert retryAlert = lastDispatchedAlert;
            endSniperSession();
            // now() + 400 puts the last execution in the future, so current - lastExecutionTimeMs
            // stays negative and even the zero cooldown for ultras blocks for 400 ms.
            lastExecutionTimeMs = now() + 400;
            if (retryAlert != null) {
                synchronized(queueLock) {
                    long now = now();
                    // Re-queued only while its original receipt is within TTL_MS and its UUID is
                    // not already queued. It goes to index 0 without sorting, and the next enqueue
                    // or drain sorts the queue again.
                    if (now - retryAlert.receivedAtMs < TTL_MS) {
                        boolean exists = alertQueue.stream()
                            .anyMatch(a -> a.sanitizedUuid.equalsIgnoreCase(retryAlert.sanitizedUuid));
                        if (!exists) {
                            // Re-queue with the original timestamp so the TTL still expires it.
                            alertQueue.add(0, retryAlert);
                        }
                    }
                }
            }
            return;
        }

    }

    /**
     * Applies the access, tuxedo, hard blacklist and manual blacklist filters again, so alerts
     * added directly are filtered like processed ones. Duplicates by sanitized UUID, ignoring
     * case, are dropped. After an insert the queue is re-sorted and trimmed from the worst end.
     */
    public static void enqueueAlert(QueuedAlert alert) {
        if (alert == null) return;
        if (!hasAutoInspectAccess()) return;
        if (isTuxedoItem(alert.flip)) return;
        if (isUltraHardBlacklisted(alert.flip)) return;
        if (SniperConfigManager.isBlacklisted(alert.flip)) return;
        synchronized(queueLock) {
            boolean exists = alertQueue.stream()
                .anyMatch(a -> a.sanitizedUuid.equalsIgnoreCase(alert.sanitizedUuid));
            if (!exists) {
                alertQueue.add(alert);
                Collections.sort(alertQueue);
                while (alertQueue.size() > MAX_QUEUE_SIZE) {
                    alertQueue.remove(alertQueue.size() - 1);
                }
            }
        }
    }

    /** Removes queued alerts that match the manual blacklist. */
    public static void clearQueueMatchingBlacklist() {
        // Alerts already queued are not checked against the manual blacklist again elsewhere, so
        // this is the step that removes them after that list changes.
        synchronized (queueLock) {
            alertQueue.removeIf(a -> a != null && SniperConfigManager.isBlacklisted(a.flip));
        }
    }

    /**
     * Bare UUID with profit 0. Even with minProfit set it passes, because the profit filter
     * applies only when a flip is given or profit is non-zero.
     */
    public static void handleIncomingFlip(String auctionUuid) {
        processFlip(auctionUuid, 0, "MEDIUM");
    }

    public static void handleIncomingFlip(String auctionUuid, double profit, String confidence) {
        processFlip(auctionUuid, profit, confidence);
    }

    /**
     * Updates the server clock offset from server_now_ms before reading the UUID, profit
     * (net_profit, else profit), confidence and start time.
     */
    public static void processFlipJson(JsonObject flip) {
        if (flip == null) return;
        long serverNowMs = JsonUtil.getLong(flip, "server_now_ms", 0);
        if (serverNowMs > 0) {
            updateServerClockOffset(serverNowMs, now());
        }
        String uuid = JsonUtil.getString(flip, "uuid", "");
        double profit = JsonUtil.getDouble(flip, "net_profit", JsonUtil.getDouble(flip, "profit", 0));
        String confidence = JsonUtil.getString(flip, "confidence_label", "MEDIUM");
        double confidenceScore = JsonUtil.getDouble(flip, "confidence_score", 50.0);
        long startMs = JsonUtil.getLong(flip, "auction_start_ms", 0);
        processFlip(uuid, profit, confidence, confidenceScore, startMs, flip);
    }

    public static void processFlip(String auctionUuid) {
        processFlip(auctionUuid, 0, "MEDIUM", 50.0, 0L, null);
    }

    public static void processFlip(Minecraft client, String auctionUuid) {
        processFlip(auctionUuid, 0, "MEDIUM", 50.0, 0L, null);
    }

    public static void processFlip(String auctionUuid, double profit, String confidence) {
        processFlip(auctionUuid, profit, confidence, 50.0, 0L, null);
    }

    public static void processFlip(String auctionUuid, double profit, String confidence, JsonObject flip) {
        double confidenceScore = JsonUtil.getDouble(flip, "confidence_score", 50.0);
        long startMs = JsonUtil.getLong(flip, "auction_start_ms", 0);
        processFlip(auctionUuid, profit, confidence, confidenceScore, startMs, flip);
    }

    /**
     * Filters by enabled, minProfit, tuxedo, hard and manual blacklists and, in ULTRA_ONLY mode,
     * ultra tier. It then needs a valid sanitized UUID, enqueues with the current time and starts
     * a drain.
     */
    public static void processFlip(
        String auctionUuid,
        double profit,
        String confidence,
        double confidenceScore,
        long auctionStartMs,
        JsonObject flip) {
        if (!isEnabled()) return;
        // Example: with minProfit 1M, a flip with 800k profit is dropped, while a call with no
        // flip and profit 0 is kept.
        if (minProfit > 0 && (flip != null || profit != 0) && profit < minProfit) return;
        if (isTuxedoItem(flip)) return;
        if (isUltraHardBlacklisted(flip)) return;
        if (SniperConfigManager.isBlacklisted(flip)) return;
        if (autoBuyMode == AutoBuyMode.ULTRA_ONLY) {
            boolean isUltra = evaluateUltraTier(flip, profit, confidence, confidenceScore) > 0;
            if (!isUltra) return;
        }

        String cleanUuid = sanitizeUuid(auctionUuid);
        if (!isValidUuid(cleanUuid)) return;

        long startTime = now();
        QueuedAlert alert = new QueuedAlert(auctionUuid, cleanUuid, profit, confidence, confidenceScore, auctionStartMs, startTime, flip);
        enqueueAlert(alert);
        // Drain right away only on the client thread while connected with no screen open.
        boolean canDispatchImmediately = false;
        try {
            Minecraft mc = Minecraft.getInstance();
            canDispatchImmediately = mc != null && mc.isSameThread() && mc.getConnection() != null && mc.screen == null;
        } catch (Throwable ignored) {}
        // On the client thread with a screen open, the drain is posted rather than run inline,
        // just as it is from other threads.
        if (canDispatchImmediately) {
            tryDrainQueue();
        } else if (mainThreadExecutor != null) {
            mainThreadExecutor.execute(AutoInspectManager::tryDrainQueue);
        } else {
            tryDrainQueue();
        }
    }

    /**
     * Runs up to three passes of tickInternal while fast GUI updates keep arriving, and ignores
     * reentrant calls. The finally block clears the guard even when a pass throws.
     */
    public static void tick() {
        if (!isEnabled()) return;
        if (inTickLoop) return;
        inTickLoop = true;
        int loopCount = 0;
        try {
            do {
                pendingFastUpdate = false;
                tickInternal();
                loopCount++;
            } while (pendingFastUpdate && loopCount < 3);
        } finally {
            inTickLoop = false;
        }
    }

    /**
     * Per-tick state machine. On an auction screen it verifies the listing and clicks slot 31 and
     * then slot 11, closing on tuxedo items, desyncs, ended auctions or lack of funds. Otherwise
     * it expires a stale pending command, ends a finished session and drains the queue.
     */
    private static void tickInternal() {
        if (!isEnabled()) return;
        long current = now();
        ScreenState state = screenStateSupplier != null ? screenStateSupplier.getScreenState() : MinecraftBridge.getScreenState();

        if (state == ScreenState.IN_AUCTION_SCREEN) {
            ContainerDetails details = containerInspector != null ? containerInspector.inspectContainer() : MinecraftBridge.inspectContainer();
            // A non-empty title that is not an auction title means the details belong to another
            // screen, so nothing changes this tick.
            if (details != null && !details.title.isEmpty() && !isAuctionInspectOrConfirmTitle(details.title)) {
                return;
            }
            wasInAuctionScreen = true;
            sniperSessionOpenedScreen = true;

            // The auction screen opened, so the dispatched command has landed.
            pendingUuid = null;
            lastDispatchedAlert = null;

            // The flip comes from the inspected details when present, else from the overlay.
            JsonObject inspectedFlip = (details != null && details.flip != null) ? details.flip : AuctionOverlayRenderer.getLastInspectedFlip();
            // Tuxedo items are closed and reported even when the queue filters would have refused
            // them.
            if (isTuxedoItem(inspectedFlip)) {
                if (containerCloser != null) containerCloser.closeContainer();
                endSniperSession();
                notifyActionBar(Component.literal("§c[SkyFlips] Safeguard: Tuxedo item blocked from auto-buy"));
                wasInAuctionScreen = false;
                lastExecutionTimeMs = 0;
                lastClickedSlot31ContainerId = -1;
                lastClickedSlot11ContainerId = -1;
                lastSlotClickTimeMs = 0;
                return;
            }

            // A desync closes the screen without clicking, and the next drain may start right
            // away.
            if (details != null && (details.isAuctionView || details.isConfirmScreen) && details.isPriceDesync) {
                if (containerCloser != null) containerCloser.closeContainer();
                endSniperSession();
                // slot31Price holds the observed slot price, so the message names it when positive
                // and uses a generic text otherwise.
                String reasonMsg = details.slot31Price > 0
                    ? "§c[Sniper] Price desync! Expected " + details.buyPrice + " but AH shows " + details.slot31Price
                    : "§c[Sniper] Price/item desync or unverified AH listing!";
                notifyActionBar(Component.literal(reasonMsg));
                wasInAuctionScreen = false;
                lastExecutionTimeMs = 0;
                lastClickedSlot31ContainerId = -1;
                lastClickedSlot11ContainerId = -1;
                lastSlotClickTimeMs = 0;
                return;
            }

            // An ended view marks the auction vanished before closing, so tryDrainQueue prunes any
            // queued copy.
            if (details != null && details.isEnded) {
                String vanishedUuid = getCurrentInspectedUuid();
                if (vanishedUuid != null) {
                    AhSniperClient.markFlipVanished(vanishedUuid);
                }
                if (containerCloser != null) containerCloser.closeContainer();
                endSniperSession();
                notifyActionBar(Component.literal("§c[SkyFlips] Auction ended / already sold"));
                wasInAuctionScreen = false;
                lastExecutionTimeMs = 0;
                lastClickedSlot31ContainerId = -1;
                lastClickedSlot11ContainerId = -1;
                lastSlotClickTimeMs = 0;
                return;
            }


            // Listing cost from the inspected details, falling back to the flip's buy_price.
            long buyPrice = (details != null && details.buyPrice > 0) ? details.buyPrice : (inspectedFlip != null ? extractBuyPrice(inspectedFlip) : 0L);
            boolean qualifies = false;
            // qualifies stays false when auto-buy is off or no flip is known. The screen then
            // stays open unless a queued ultra takes over in the branch below.
            if (isAutoBuyEnabled() && inspectedFlip != null) {
                double profit = JsonUtil.getDouble(inspectedFlip, "net_profit", JsonUtil.getDouble(inspectedFlip, "profit", 0));
                String conf = JsonUtil.getString(inspectedFlip, "confidence_label", "MEDIUM");
                double score = JsonUtil.getDouble(inspectedFlip, "confidence_score", 50.0);
                int tier = evaluateUltraTier(inspectedFlip, profit, conf, score);

                // SEMI_ULTRA and ULTRA_ONLY click only tier 1-3 flips. ALL_FLIPS clicks any flip
                // with positive profit.
                if (autoBuyMode == AutoBuyMode.SEMI_ULTRA) {
                    qualifies = (tier > 0);
                } else if (autoBuyMode == AutoBuyMode.ULTRA_ONLY) {
                    qualifies = (tier > 0);
                } else {
                    qualifies = (profit > 0);
                }
            }

            if (qualifies) {
                // A purse below 0 means the purse is unknown, and the purse gate is skipped.
                long currentPurse = ScoreboardHelper.getPurseCoins();
                // Purse gate: when the known purse is below the listing cost, close without clicking.
                boolean purseTooLow = (currentPurse >= 0 && buyPrice > currentPurse);

                // Slot 31 shows a potato when the server says the purchase cannot be afforded.
                boolean slotSaysCannotAfford = details != null && details.isCannotAfford;

                if (purseTooLow || slotSaysCannotAfford) {
                    if (containerCloser != null) containerCloser.closeContainer();
                    endSniperSession();
                    String costStr = AuctionOverlayRenderer.formatCompact(buyPrice);
                    String purseStr = currentPurse >= 0 ? AuctionOverlayRenderer.formatCompact(currentPurse) : "?";
                    notifyActionBar(Component.literal(
                        "§c[SkyFlips] Closed: Insufficient funds §7(Cost: " + costStr + ", Purse: " + purseStr + ")"
                    ));
                    wasInAuctionScreen = false;
                    lastExecutionTimeMs = 0;
                    lastClickedSlot31ContainerId = -1;
                    lastClickedSlot11ContainerId = -1;
                    lastSlotClickTimeMs = 0;
                    return;
                }

                // Without details there is no click target.
                if (details == null) return;

                // Confirm screen with a confirm button in slot 11. A confirm screen arriving
                // clears the slot 31 wait window.
                if (details.isConfirmScreen && details.hasSlot11 && details.isConfirmButton) {
                    awaitingConfirmUntilMs = 0;
                    if (hasCarriedItem()) {
                        return;
                    }
                    // Both timers scale with ping. At 100 ms ping the click is retried after 220
                    // ms and abandoned after 550 ms; at 0 ms after 220 and 450 ms.
                    long confirmTimeoutMs = Math.max(450L, (long) getPingMs() * 2L + 350L);
                    long confirmRetryMs = Math.max(220L, (long) getPingMs() + 100L);
                    // This confirm container has already been clicked, so the code only closes
                    // after the timeout or retries once, and never records a new click.
                    if (confirmClickedContainerId == details.containerId) {
                        long elapsedConfirm = confirmClickedAtMs > 0 ? current - confirmClickedAtMs : 0L;

                        if (confirmClickedAtMs > 0 && elapsedConfirm > confirmTimeoutMs) {
                            if (containerCloser != null) containerCloser.closeContainer();
                            endSniperSession();
                        } else if (confirmRetryCount == 0 && elapsedConfirm >= confirmRetryMs) {
                            confirmRetryCount = 1;
                            lastSlotClickTimeMs = current;
                            if (slotClicker != null) slotClicker.clickSlot(details.containerId, 11);
                        }
                        return;
                    }

                    boolean isNewConfirmContainer = lastClickedSlot11ContainerId != details.containerId;
                    // A new confirm container clicks at once; the same container may click again
                    // after 15 ms.
                    boolean debouncePassed = current - lastSlotClickTimeMs >= 15;
                    if (isNewConfirmContainer || debouncePassed) {
                        // Trigger click on confirmation button
                        lastClickedSlot11ContainerId = details.containerId;
                        confirmClickedContainerId = details.containerId;
                        confirmClickedAtMs = current;
                        confirmRetryCount = 0;
                        lastSlotClickTimeMs = current;
                        // Kept for the optimistic purse deduction when the purchase message
                        // arrives.
                        lastConfirmedBuyPrice = buyPrice;
                        if (slotClicker != null) slotClicker.clickSlot(details.containerId, 11);

                        String costStr = AuctionOverlayRenderer.formatCompact(buyPrice);
                        String name = !details.itemName.isEmpty() ? details.itemName : "Item";
                        notifyActionBar(Component.literal("§a§l[⚡ AUTO-BUY] §fConfirming: §6" + name + " §7for §6" + costStr));

                        // The auction is marked vanished as soon as the confirm click is sent,
                        // before any purchase message.
                        String purchasedUuid = getCurrentInspectedUuid();
                        if (purchasedUuid != null) {
                            AhSniperClient.markFlipVanished(purchasedUuid);
                        }
                        // Raises the last execution time to 15 ms before now and never lowers it,
                        // so a 400 ms rate-limit back-off set earlier is kept.
                        lastExecutionTimeMs = Math.max(lastExecutionTimeMs, current - 15);
                    }
                    return;
                } else if (details.isAuctionView && details.hasSlot31) {
                    if (hasCarriedItem()) {
                        return;
                    }
                    // Bed view that cannot be bought yet: either swap to a ready ultra or time the
                    // click to the bed's end.
                    if (details.isBed && !details.isPurchasable) {
                        // Bed (not yet buyable): time the remaining wait with the server clock.
                        long bedStartMs = JsonUtil.getLong(inspectedFlip, "auction_start_ms", 0L);
                        long serverNow = estimatedServerNowMs();
                        // Example: a start 18.5 s ago on the server clock leaves 1500 ms and takes
                        // the long-wait path, while 19.9 s leaves 100 ms. With no start time the
                        // remainder is 0.
                        long remainingBedMs = bedStartMs > 0 ? (20000 - (serverNow - bedStartMs)) : 0;
                        String curUuid = getCurrentInspectedUuid();

                        // More than 1.2 s left: look for another auction worth opening instead of
                        // waiting.
                        if (remainingBedMs > 1200) {
                            // Long wait: switch to a ready ultra and re-queue this auction.
                            QueuedAlert readyUltra = null;
                            synchronized(queueLock) {
                                Collections.sort(alertQueue);
                                long bedPurse = ScoreboardHelper.getPurseCoins();
                                for (int i = 0; i < alertQueue.size(); i++) {
                                    QueuedAlert cand = alertQueue.get(i);
                                    if (!cand.isUltra) continue;
                                    if (current - cand.receivedAtMs > TTL_MS) continue;
                                    if (curUuid != null && curUuid.equalsIgnoreCase(cand.sanitizedUuid)) continue;
                                    // Ready means no start time or at least 19.8 s since the
                                    // start. Non-ultras, expired entries, the current auction and
                                    // candidates the known purse cannot cover are skipped.
                                    boolean isReadyNow = cand.auctionStartMs <= 0 || (serverNow - cand.auctionStartMs) >= 19800L;
                                    if (!isReadyNow) continue;
                                    long candBuyPrice = extractBuyPrice(cand.flip);
                                    if (bedPurse >= 0 && candBuyPrice > bedPurse) continue;
                                    readyUltra = alertQueue.remove(i);
                                    break;
                                }
                                // The current auction is re-queued with a new receipt time, but
                                // only when a replacement was found and it is not already queued.
                                if (readyUltra != null && curUuid != null && inspectedFlip != null) {
                                    String bedClean = sanitizeUuid(curUuid);
                                    boolean alreadyQueued = alertQueue.stream().anyMatch(a -> bedClean.equalsIgnoreCase(a.sanitizedUuid));
                                    if (!alreadyQueued && isValidUuid(bedClean)) {
                                        double bedProfit = JsonUtil.getDouble(inspectedFlip, "net_profit",
                                            JsonUtil.getDouble(inspectedFlip, "profit", 0));
                                        String bedConf = JsonUtil.getString(inspectedFlip, "confidence_label", "MEDIUM");
                                        double bedScore = JsonUtil.getDouble(inspectedFlip, "confidence_score", 50.0);
                                        alertQueue.add(new QueuedAlert(curUuid, bedClean, bedProfit, bedConf, bedScore, bedStartMs, current, inspectedFlip));
                                        Collections.sort(alertQueue);
                                    }
                                }
                            }
                            // Runs the same dispatch steps as tryDrainQueue inline, so the swap
                            // does not depend on the old screen having closed or on the cooldown.
                            if (readyUltra != null) {
                                if (containerCloser != null) containerCloser.closeContainer();
                                endSniperSession();
                                lastExecutionTimeMs = current;
                                lastInspectedUuid = readyUltra.sanitizedUuid;
                                pendingUuid = readyUltra.sanitizedUuid;
                                pendingCommandTimeMs = current;
                                lastDispatchedAlert = readyUltra;
                                startSniperSession(current);
                                if (readyUltra.flip != null) {
                                    AuctionOverlayRenderer.setLastInspectedFlip(readyUltra.flip);
                                }
                                if (inspectAckSender != null) {
                                    try { inspectAckSender.accept(readyUltra.sanitizedUuid); } catch (Throwable ignored) {}
                                }
                                if (commandDispatcher != null) {
                                    commandDispatcher.dispatch("viewauction " + readyUltra.sanitizedUuid);
                                }
                                return;
                            }
                        } else {
                            // Arm the click shortly before the bed ends (half the ping plus 30 ms, at most 250 ms).
                            long bedLeadMs = Math.min(250, (long) getPingMs() / 2 + 30);
                            // Clicks only inside the lead window, and only when a start time and a
                            // current UUID exist. Between 1200 ms and the lead window nothing
                            // happens this tick. With a 70 ms lead (80 ms ping), 440 ms ping or
                            // more reaches the 250 ms cap.
                            if (bedStartMs > 0 && remainingBedMs <= bedLeadMs && curUuid != null) {
                                boolean isNewAuctionView = lastClickedSlot31ContainerId != details.containerId;
                                // A new view clicks at once; on the same view the click repeats
                                // every 140 ms through the end of the bed.
                                boolean needClick = isNewAuctionView || current - lastSlotClickTimeMs >= 140;
                                if (needClick) {
                                    lastClickedSlot31ContainerId = details.containerId;
                                    lastSlotClickTimeMs = current;
                                    // The wait is max(600, 2 × ping + 250) ms: 600 at 100 ms ping,
                                    // 850 at 300 ms.
                                    awaitingConfirmUntilMs = current + Math.max(600L, (long) getPingMs() * 2L + 250L);
                                    if (slotClicker != null) {
                                        slotClicker.clickSlot(details.containerId, 31);
                                    }
                                }
                                // 350 ms past the bed and still here: reopen the auction,
                                // at most once per second and once per auction.
                                if (remainingBedMs <= -350 && !curUuid.equalsIgnoreCase(lastBedRefreshUuid)
                                        && current - lastBedRefreshTimeMs >= 1000) {
                                    lastBedRefreshUuid = curUuid;
                                    lastBedRefreshTimeMs = current;
                                    lastClickedSlot31ContainerId = -1; // re-arm the click for the reopened view
                                    // The session is re-armed here instead of ended.
                                    if (wasInAuctionScreen && containerCloser != null) {
                                        containerCloser.closeContainer();
                                        wasInAuctionScreen = false;
                                    }

                                    // The session restarts with this auction as pending, so
                                    // tryDrainQueue waits for the reopened screen.
                                    startSniperSession(current);
                                    lastInspectedUuid = curUuid;
                                    pendingUuid = curUuid;
                                    pendingCommandTimeMs = current;
                                    awaitingConfirmUntilMs = 0; // Reset awaiting click pulse
                                    if (inspectedFlip != null) {
                                        AuctionOverlayRenderer.setLastInspectedFlip(inspectedFlip);
                                    }
                                    if (commandDispatcher != null) {
                                        commandDispatcher.dispatch("viewauction " + curUuid);
                                    }
                                }
                                return;
                            }
                        }
                        return;
                    }

                    if (details.isPurchasable) {
                        // Click slot 31 on a new container, or retry after max(180 ms, ping + 50 ms).
                        boolean isNewAuctionView = lastClickedSlot31ContainerId != details.containerId;
                        // Example: at 200 ms ping the retry delay is 250 ms; at 50 ms it is the
                        // 180 ms floor.
                        long retryDelayMs = Math.max(180L, (long) getPingMs() + 50L);
                        boolean needClick = isNewAuctionView || current - lastSlotClickTimeMs >= retryDelayMs;
                        if (needClick) {
                            if (isNewAuctionView || current - lastSlotClickTimeMs >= 15) {
                                lastClickedSlot31ContainerId = details.containerId;
                                lastSlotClickTimeMs = current;
                                awaitingConfirmUntilMs = current + Math.max(600L, (long) getPingMs() * 2L + 250L);
                                if (slotClicker != null) slotClicker.clickSlot(details.containerId, 31);
                            }
                        }
                    }
                    return;
                }
                return;
            } else {
                // Non-qualifying flip. The view stays open for the user unless auto-buy is on and
                // an unexpired ultra that the known purse covers is queued. In that case the view
                // is closed and the queue drained.
                boolean hasPendingUltra = false;
                if (isAutoBuyEnabled()) {
                    long currentPurse = ScoreboardHelper.getPurseCoins();
                    synchronized(queueLock) {
                        hasPendingUltra = alertQueue.stream().anyMatch(a -> a.isUltra && (current - a.receivedAtMs <= TTL_MS) && (currentPurse < 0 || extractBuyPrice(a.flip) <= currentPurse));
                    }
                }
                if (hasPendingUltra) {
                    if (containerCloser != null) containerCloser.closeContainer();
                    endSniperSession();
                    lastExecutionTimeMs = 0;
                    tryDrainQueue();
                }
            }
            return;
        }

        // A pending command older than 1800 ms with no auction screen is taken as vanished.
        // lastExecutionTimeMs is set to now, so the next dispatch waits the cooldown.
        if (pendingUuid != null && (current - pendingCommandTimeMs) > 1800) {
            AhSniperClient.markFlipVanished(pendingUuid);
            endSniperSession();
            lastExecutionTimeMs = current;
        }

        // Called only for its side effect of ending an expired session.
        isSniperSessionActive();
        // Once the auction screen is gone and no click is waiting for the next screen, the session
        // ends. Shift held at that point clears the whole queue; otherwise only expired alerts are
        // pruned.
        boolean awaitingConfirmTransition = awaitingConfirmUntilMs > 0 && current < awaitingConfirmUntilMs;
        if (!awaitingConfirmTransition && (wasInAuctionScreen || sniperSessionOpenedScreen)
                && state == ScreenState.READY_FOR_INSPECT) {
            endSniperSession();
            lastExecutionTimeMs = 0;
            if (isShiftDown()) {
                clearQueue();
                return;
            }
            synchronized(queueLock) {
                alertQueue.removeIf(a -> current - a.receivedAtMs > TTL_MS);
            }
        }

        // Nothing queued, so there is no drain.
        synchronized(queueLock) {
            if (alertQueue.isEmpty()) return;
        }

        tryDrainQueue();
    }

    /**
     * Dispatches at most one viewauction per call, after checking the confirm wait, the pending
     * command, the cooldown, the screen state and whether the player is busy. It prunes expired
     * and vanished alerts, prefers the first ultra past its bed that fits the purse, and otherwise
     * takes the best alert the mode allows.
     */
    public static void tryDrainQueue() {
        if (!isEnabled()) return;
        long current = now();

        if (awaitingConfirmUntilMs > 0 && current < awaitingConfirmUntilMs) {
            return;
        }

        // A pending command younger than 1800 ms blocks. An older one is marked vanished and its
        // session ended before continuing.
        if (pendingUuid != null) {
            if (current - pendingCommandTimeMs < 1800) {
                return;
            }
            AhSniperClient.markFlipVanished(pendingUuid);
            endSniperSession();
            lastExecutionTimeMs = current;
        }

        // Ultra alerts skip the cooldown; others wait 20 ms.
        boolean topIsUltra = false;
        synchronized(queueLock) {
            topIsUltra = !alertQueue.isEmpty() && alertQueue.get(0).isUltra;
        }
        // 0 ms for an ultra at the head, else 20 ms. The head is read before the pruning and
        // sorting below.
        long minCooldown = topIsUltra ? 0L : Math.min(20L, COOLDOWN_MS);
        if (current - lastExecutionTimeMs < minCooldown) return;

        ScreenState state = screenStateSupplier != null ? screenStateSupplier.getScreenState() : MinecraftBridge.getScreenState();
        // Already on an auction screen: record it and leave the click to tickInternal.
        if (state == ScreenState.IN_AUCTION_SCREEN) {
            wasInAuctionScreen = true;
            return;
        }
        if (state == ScreenState.BLOCKED_USER_SCREEN) return;
        if (isPlayerBusy()) return;

        // Only screen states that allow a new dispatch get here, so no auction screen is open.
        wasInAuctionScreen = false;

        QueuedAlert nextAlert = null;
        synchronized(queueLock) {
            alertQueue.removeIf(a -> current - a.receivedAtMs > TTL_MS || FlipScreen.isVanished(a.sanitizedUuid));
            Collections.sort(alertQueue);

            // Prefer ultra listings that are already past the bed. Scan the sorted queue for
            // the first ready ultra (that fits in the purse when auto-buy is on).
            long currentPurse = ScoreboardHelper.getPurseCoins();
            long serverNow = estimatedServerNowMs();
            int readyUltraIdx = -1;
            // The scan stops at the first non-ultra because ultras sort first. An ultra still in
            // its bed, or one that needs more than the known purse, is passed over but stays
            // queued.
            for (int i = 0; i < alertQueue.size(); i++) {
                QueuedAlert cand = alertQueue.get(i);
                if (!cand.isUltra) break;
                boolean isReadyNow = cand.auctionStartMs <= 0 || (serverNow - cand.auctionStartMs) >= 19800L;
                if (!isReadyNow) continue;
                if (isAutoBuyEnabled()) {
                    long bp = extractBuyPrice(cand.flip);
                    if (currentPurse >= 0 && bp > currentPurse) continue;
                }
                readyUltraIdx = i;
                break;
            }
            if (readyUltraIdx < 0) {
                // Fallback pops from the head. In ULTRA_ONLY non-ultra alerts are discarded, and
                // candidates that would be auto-bought but cost more than a known purse are
                // discarded with a notice. Skipped alerts do not return to the queue.
                while (!alertQueue.isEmpty()) {
                    QueuedAlert candidate = alertQueue.remove(0);
                    if (autoBuyMode == AutoBuyMode.ULTRA_ONLY && !isAutoBuyCandidate(candidate)) continue;
                    boolean candidateWillAutoBuy = isAutoBuyEnabled() && (
                        autoBuyMode == AutoBuyMode.ALL_FLIPS
                            || (autoBuyMode == AutoBuyMode.ULTRA_ONLY && candidate.isUltra)
                            || (autoBuyMode == AutoBuyMode.SEMI_ULTRA && candidate.isUltra)
                    );
                    if (candidateWillAutoBuy) {
                        long buyPrice = extractBuyPrice(candidate.flip);
                        if (currentPurse >= 0 && buyPrice > currentPurse) {
                            String costStr = AuctionOverlayRenderer.formatCompact(buyPrice);
                            String purseStr = AuctionOverlayRenderer.formatCompact(currentPurse);
                            notifyActionBar(Component.literal(
                                "§c[SkyFlips] Skipped: Insufficient funds §7(Cost: " + costStr + ", Purse: " + purseStr + ")"
                            ));
                            continue;
                        }
                    }
                    nextAlert = candidate;
                    break;
                }
            } else {
                nextAlert = alertQueue.remove(readyUltraIdx);
            }
        }

        if (nextAlert != null) {
            // Dispatch bookkeeping happens before the command, so a fast reply finds the pending
            // UUID and session already set.
            lastExecutionTimeMs = current;
            lastInspectedUuid = nextAlert.sanitizedUuid;
            pendingUuid = nextAlert.sanitizedUuid;
            pendingCommandTimeMs = current;
            lastDispatchedAlert = nextAlert;
            startSniperSession(current);

            // The overlay shows the alert's flip, looked up by UUID when the alert has none, and
            // is cleared when no flip is found.
            JsonObject flip = nextAlert.flip != null
                ? nextAlert.flip
                : AhSniperClient.findFlipByUuid(nextAlert.sanitizedUuid);
            if (flip != null) {
                AuctionOverlayRenderer.setLastInspectedFlip(flip);
            } else {
                AuctionOverlayRenderer.clearLastInspectedFlip();
            }
            // The FlipScreen is closed first, because getScreenState can report an open one as
            // blocking.
            MinecraftBridge.closeFlipScreenIfOpen();
            String cmd = "viewauction " + nextAlert.sanitizedUuid;
            // The acknowledgment goes out before the command, and any failure in it is swallowed.
            if (inspectAckSender != null) {
                try { inspectAckSender.accept(nextAlert.sanitizedUuid); } catch (Throwable ignored) {}
            }
            if (commandDispatcher != null) {
                commandDispatcher.dispatch(cmd);
            }
        }
    }
}

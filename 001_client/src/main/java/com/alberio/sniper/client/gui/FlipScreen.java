package com.alberio.sniper.client.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;
import com.alberio.sniper.client.AhSniperClient;
import com.alberio.sniper.client.AutoExperimentManager;
import com.alberio.sniper.client.AutoFishingManager;
import com.alberio.sniper.client.AutoInspectManager;
import com.alberio.sniper.client.AutoTerminalManager;
import com.alberio.sniper.client.FarmingMacroManager;
import com.alberio.sniper.client.FarmingPreset;
import com.alberio.sniper.client.JsonUtil;
import com.alberio.sniper.client.LicenseManager;
import com.alberio.sniper.client.ModKeybindings;
import com.alberio.sniper.client.RamOptimizer;
import com.alberio.sniper.client.ScoreboardHelper;
import com.alberio.sniper.client.SessionStatsTracker;
import com.alberio.sniper.client.SniperConfigManager;
import com.alberio.sniper.client.SoundHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import org.lwjgl.glfw.GLFW;

/**
 * SkyFlips dashboard: live flip feed with scrollable cards and hover tooltips,
 * plus filter/host, macro, keybind, theme and license tabs.
 */
@Environment(EnvType.CLIENT)
public class FlipScreen extends Screen {

    private static final int ROW_HEIGHT_SPACIOUS = 38;
    private static final int ROW_HEIGHT_COMPACT = 25;
    private static final int HEADER_HEIGHT = 64;
    private static final int BOTTOM_DOCK_HEIGHT = 72;
    private static final int SUBTAB_FOOTER_HEIGHT = 32;
    public static final String DISCORD_INVITE_URL = "https://discord.gg/example";

    private enum Tab {
        FLIPS("Live Flips", "Live Flips", "Flips", "Flips"),
        FILTERS("Filters & Host", "Filters & Host", "Filters", "Filters"),
        MACROS("Macros & Solvers", "Macros & Solvers", "Macros", "Macros"),
        KEYBINDS("Keybinds", "Keybinds", "Keys", "Keys"),
        ATELIER("Atelier", "Themes & UI", "Atelier", "Themes"),
        LICENSE("License", "License", "License", "License");

        final String vipLabel;
        final String freeLabel;
        final String vipCompactLabel;
        final String freeCompactLabel;

        Tab(String vipLabel, String freeLabel, String vipCompactLabel, String freeCompactLabel) {
            this.vipLabel = vipLabel;
            this.freeLabel = freeLabel;
            this.vipCompactLabel = vipCompactLabel;
            this.freeCompactLabel = freeCompactLabel;
        }

        String getLabel(boolean isVip, boolean compact) {
            if (compact) return isVip ? vipCompactLabel : freeCompactLabel;
            return isVip ? vipLabel : freeLabel;
        }
    }

    private record ControlMeta(Button button, String shortSummary,
                               String tooltipTitle, String tooltipStatus, String tooltipBody, String tooltipHint) {}

    private record InputBoxFrame(EditBox box, int x, int y, int w, int h) {}

    private final List<ControlMeta> controlMetas = new ArrayList<>();
    private final List<InputBoxFrame> inputFrames = new ArrayList<>();
    private final Map<EditBox, Runnable> inputSubmitActions = new LinkedHashMap<>();

    private Tab activeTab = Tab.FLIPS;
    private Button discordBtn;

    private ModKeybindings.KeybindEntry capturingKeybind = null;
    private String feedbackMessage = "";
    private int blacklistPage = 0;

    // Drafts
    private String draftSearch = "";
    private String draftMinProfit = "";
    private String draftHost = "";
    private String draftLanToken = "";
    private String draftBlacklist = "";
    private String draftFarmPrimary = "";
    private String draftFarmReturn = "";
    private String draftFarmYaw = "";
    private String draftFarmPitch = "";
    private String draftFarmPresetName = "";
    private String draftLicenseKey = "";
    private String draftAuthUrl = "";
    private boolean draftsInitialized = false;

    // Dynamic layout y-coords populated during init()
    private int macrosTermInfoY = 206;
    private int atelierCardTopY = 190;
    private int filtersBlacklistY = 180;

    // Feed state
    private int scrollOffsetPx = 0;
    private int totalListContentHeight = 0;
    private int lastListStartX = 0;
    private int lastListWidth = 300;
    private int lastListTopY = 88;
    private int lastListBottomY = 200;
    private boolean draggingScrollbar = false;
    private int scrollbarDragOffsetY = 0;

    // Hover freeze state
    private long hoverFreezeStartMs = 0;
    private String hoverFreezeUuid = "";

    private final AtomicBoolean licenseRequestInFlight = new AtomicBoolean(false);

    private static final int MAX_VANISHED_UUID_CACHE = 512;
    private static final Set<String> VANISHED_UUIDS = Collections.synchronizedSet(new LinkedHashSet<>());
    private static final Set<String> PINNED_UUIDS = Collections.synchronizedSet(new LinkedHashSet<>());

    public static final AtomicLong FLIPS_REVISION = new AtomicLong(0);
    private long renderedRevision = -1L;
    private List<JsonObject> cachedSortedFlips = Collections.emptyList();
    private long cachedSortRevision = -1L;
    private String cachedSortKey = "";
    private String cachedSearchKey = "";

    public static void markDirty() {
        FLIPS_REVISION.incrementAndGet();
    }

    public static void markVanished(String uuid) {
        if (uuid == null || uuid.trim().isEmpty()) return;
        String trimmed = uuid.trim();
        String clean = normalizeUuidKey(trimmed);
        synchronized (VANISHED_UUIDS) {
            if (!clean.isEmpty()) {
                VANISHED_UUIDS.remove(clean);
                VANISHED_UUIDS.add(clean);
            }
            VANISHED_UUIDS.remove(trimmed);
            VANISHED_UUIDS.add(trimmed);
            while (VANISHED_UUIDS.size() > MAX_VANISHED_UUID_CACHE) {
                Iterator<String> it = VANISHED_UUIDS.iterator();
                if (!it.hasNext()) break;
                it.next();
                it.remove();
            }
        }
        FLIPS_REVISION.incrementAndGet();
    }

    public static boolean isVanished(String uuid) {
        if (uuid == null || uuid.trim().isEmpty()) return false;
        String trimmed = uuid.trim();
        String clean = normalizeUuidKey(trimmed);
        synchronized (VANISHED_UUIDS) {
            return VANISHED_UUIDS.contains(clean) || VANISHED_UUIDS.contains(trimmed);
        }
    }

    public static void clearVanished() {
        VANISHED_UUIDS.clear();
        FLIPS_REVISION.incrementAndGet();
    }

    public static boolean isPinned(String uuid) {
        String clean = normalizeUuidKey(uuid);
        if (clean.isEmpty()) return false;
        synchronized (PINNED_UUIDS) {
            return PINNED_UUIDS.contains(clean);
        }
    }

    public static boolean togglePin(String uuid) {
        String clean = normalizeUuidKey(uuid);
        if (clean.isEmpty()) return false;
        boolean nowPinned;
        synchronized (PINNED_UUIDS) {
            if (PINNED_UUIDS.contains(clean)) {
                PINNED_UUIDS.remove(clean);
                nowPinned = false;
            } else {
                PINNED_UUIDS.add(clean);
                while (PINNED_UUIDS.size() > 64) {
                    Iterator<String> it = PINNED_UUIDS.iterator();
                    if (!it.hasNext()) break;
                    it.next();
                    it.remove();
                }
                nowPinned = true;
            }
        }
        FLIPS_REVISION.incrementAndGet();
        return nowPinned;
    }

    private static String normalizeUuidKey(String uuid) {
        if (uuid == null) return "";
        return uuid.trim()
                .replace("-", "")
                .replaceAll("[^a-fA-F0-9]", "")
                .toLowerCase(Locale.ROOT);
    }

    /** Skyblock Hypixel item rarity color matcher. */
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

    public FlipScreen() {
        super(Component.translatable("gui.ah_sniper.title"));
    }

    public boolean isBlockingAutoInspect() {
        if (activeTab != Tab.FLIPS) return true;
        if (getFocused() instanceof EditBox) return true;
        for (EditBox box : inputSubmitActions.keySet()) if (box.isFocused()) return true;
        for (InputBoxFrame frame : inputFrames) if (frame.box().isFocused()) return true;
        return false;
    }

    private SkyFlipsTheme activeTheme() {
        return SniperConfigManager.getActiveTheme();
    }

    private boolean isVipUser() {
        return SniperConfigManager.hasVipMinProfitAccess();
    }

    private int computeRowHeight() {
        if (SniperConfigManager.isEffectiveCompactCards()) return ROW_HEIGHT_COMPACT;
        return height < 260 ? 30 : ROW_HEIGHT_SPACIOUS;
    }

    private int computePanelW() {
        return Math.min(width - 16, 580);
    }

    private int computePanelX(int panelW) {
        return (width - panelW) / 2;
    }
    private String truncateStyled(String stylePrefix, String text, int maxWidth) {
        if (text == null || text.isEmpty() || maxWidth <= 8) return text != null ? text : "";
        String prefix = stylePrefix != null ? stylePrefix : "";
        if (font.width(prefix + text) <= maxWidth) return text;
        String cur = text;
        while (cur.length() > 2 && font.width(prefix + cur + "..") > maxWidth) {
            cur = cur.substring(0, cur.length() - 1);
        }
        if (cur.endsWith("§")) cur = cur.substring(0, cur.length() - 1);
        return cur.trim() + "..";
    }
    private void ensureDraftsInitialized() {
        if (draftsInitialized) return;
        draftsInitialized = true;
        draftMinProfit = SniperConfigManager.getFormattedMinProfit();
        draftHost = SniperConfigManager.getServerHost();
        draftLanToken = SniperConfigManager.getLanToken();
        FarmingPreset activePreset = SniperConfigManager.getActiveFarmingPreset();
        draftFarmPrimary = activePreset != null ? activePreset.getPrimaryKeys() : "W+A";
        draftFarmReturn = activePreset != null ? activePreset.getReturnKeys() : "W+D";
        draftFarmYaw = String.format(Locale.US, "%.1f", activePreset != null ? activePreset.getTargetYaw() : 45.0f);
        draftFarmPitch = String.format(Locale.US, "%.1f", activePreset != null ? activePreset.getTargetPitch() : 0.0f);
        draftFarmPresetName = "";
        draftAuthUrl = LicenseManager.getInstance().getAuthServerUrl();
    }

    private void syncPresetKeyDrafts() {
        FarmingPreset activePreset = SniperConfigManager.getActiveFarmingPreset();
        if (activePreset != null) {
            draftFarmPrimary = activePreset.getPrimaryKeys();
            draftFarmReturn = activePreset.getReturnKeys();
            draftFarmYaw = String.format(Locale.US, "%.1f", activePreset.getTargetYaw());
            draftFarmPitch = String.format(Locale.US, "%.1f", activePreset.getTargetPitch());
        }
    }

    private static Float parseStrictFiniteFloat(String raw) {
        if (raw == null || raw.trim().isEmpty()) return null;
        try {
            float parsed = Float.parseFloat(raw.trim());
            return Float.isFinite(parsed) ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private void postFeedback(String msg) {
        feedbackMessage = msg;
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.sendOverlayMessage(Component.literal(msg));
        }
    }

    private void registerDescribedButton(
            int x, int y, int w, int h,
            String label, SkyFlipsButton.Variant variant, Button.OnPress onPress,
            String shortSummary, String tooltipTitle, String tooltipStatus, String tooltipBody, String tooltipHint) {

        SkyFlipsButton btn = new SkyFlipsButton(x, y, w, h,
                Component.literal(label), onPress, variant, this::activeTheme);
        addRenderableWidget(btn);
        controlMetas.add(new ControlMeta(btn, shortSummary, tooltipTitle, tooltipStatus, tooltipBody, tooltipHint));
    }

    private Button addThemedButton(int x, int y, int w, int h, String label, SkyFlipsButton.Variant variant, Button.OnPress onPress) {
        SkyFlipsButton btn = new SkyFlipsButton(x, y, w, h, Component.literal(label), onPress, variant, this::activeTheme);
        addRenderableWidget(btn);
        return btn;
    }

    private Button addSimpleButton(int x, int y, int w, int h, String label, Button.OnPress onPress) {
        return addThemedButton(x, y, w, h, label, SkyFlipsButton.Variant.SECONDARY, onPress);
    }

    private EditBox addInputBox(int x, int y, int w, int h, String value, String hint, int maxLen,
                                Consumer<String> onChange, Runnable onSubmit) {
        int innerY = y + Math.max(2, (h - 8) / 2);
        EditBox box = new EditBox(font, x + 5, innerY, Math.max(16, w - 10), Math.max(10, h - 4), Component.literal(hint));
        box.setBordered(false);
        box.setTextColor(activeTheme().textPrimary);
        box.setTextColorUneditable(activeTheme().textMuted);
        box.setMaxLength(maxLen);
        box.setValue(value != null ? value : "");
        box.setHint(Component.literal("§8" + hint));
        box.setResponder(onChange);
        addRenderableWidget(box);
        inputFrames.add(new InputBoxFrame(box, x, y, w, h));
        if (onSubmit != null) inputSubmitActions.put(box, onSubmit);
        return box;
    }

    private EditBox addInputBox(int x, int y, int w, int h, String value, String hint, int maxLen, Consumer<String> onChange) {
        return addInputBox(x, y, w, h, value, hint, maxLen, onChange, null);
    }

    private String getModePurposeDescription(AutoInspectManager.AutoBuyMode mode) {
        return switch (mode) {
            case SEMI_ULTRA -> "Auto-buys Ultra flips (>=10M & high confidence) and opens standard flips for manual review.";
            case ULTRA_ONLY -> "Quiet AFK/macro mode: only snipes >=10M Ultra flips without interrupting with small listings.";
            case ALL_FLIPS -> "High-speed compounding: automatically buys all validated flips matching your min profit & purse.";
        };
    }

    @Override
    protected void init() {
        super.init();
        ensureDraftsInitialized();
        renderedRevision = FLIPS_REVISION.get();
        controlMetas.clear();
        inputFrames.clear();
        inputSubmitActions.clear();
        discordBtn = null;

        int panelW = computePanelW();
        int panelX = computePanelX(panelW);
        boolean vip = isVipUser();

        // Top master header actions — themed picker & Discord
        int rightEdge = panelX + panelW - 8;
        if (panelW >= 320) {
            int btnW = vip ? 84 : 74;
            int btnX = rightEdge - btnW;
            if (vip) {
                SkyFlipsTheme theme = activeTheme();
                addThemedButton(btnX, 11, btnW, 16, "✦ " + theme.shortLabel, SkyFlipsButton.Variant.PRIMARY, b -> {
                    SkyFlipsTheme next = SniperConfigManager.cycleUiTheme();
                    SoundHelper.playPreviewChime(SniperConfigManager.getEffectiveSoundProfile());
                    postFeedback(next.chatAccent + "✦ Atelier Theme: §f" + next.displayName);
                    rebuildWidgets();
                });
            } else {
                addThemedButton(btnX, 11, btnW, 16, "★ Atelier", SkyFlipsButton.Variant.VIP_LOCKED, b -> {
                    activeTab = Tab.ATELIER;
                    feedbackMessage = "";
                    rebuildWidgets();
                });
            }
            rightEdge = btnX - 5;
        }
        int discordW = panelW >= 380 ? 68 : 22;
        String discordLabel = panelW >= 380 ? "Discord" : "";
        discordBtn = addThemedButton(rightEdge - discordW, 11, discordW, 16, discordLabel,
                SkyFlipsButton.Variant.DISCORD, b -> openDiscordInvite());

        // Tab Bar directly below header
        initTabBar(panelX, panelW, HEADER_HEIGHT - 26, vip);

        // Active content controls
        switch (activeTab) {
            case FLIPS -> initFlipsTab(panelX, panelW);
            case FILTERS -> initFiltersTab(panelX, panelW);
            case MACROS -> initMacrosTab(panelX, panelW);
            case KEYBINDS -> initKeybindsTab(panelX, panelW);
            case ATELIER -> initAtelierTab(panelX, panelW);
            case LICENSE -> initLicenseTab(panelX, panelW);
        }

        // Return to Flips action button — Only shown in sub-tabs (Filters, Macros, Keybinds, Atelier, License)
        if (activeTab != Tab.FLIPS) {
            int footerY = height - SUBTAB_FOOTER_HEIGHT + 7;
            int backW = 104;
            int closeW = 64;
            int totalW = backW + closeW + 6;
            int startX = (width - totalW) / 2;
            addThemedButton(startX, footerY, backW, 18, "← Live Flips", SkyFlipsButton.Variant.SECONDARY, b -> {
                activeTab = Tab.FLIPS;
                capturingKeybind = null;
                rebuildWidgets();
            });
            addThemedButton(startX + backW + 6, footerY, closeW, 18, "Close", SkyFlipsButton.Variant.SECONDARY, b -> onClose());
        }
    }

    private void initTabBar(int panelX, int panelW, int tabY, boolean vip) {
        Tab[] tabs = Tab.values();
        int gap = 4;
        int innerW = panelW - 16;
        int tabW = (innerW - gap * (tabs.length - 1)) / tabs.length;
        boolean compactLabels = tabW < 78;
        int x = panelX + 8;
        for (Tab t : tabs) {
            boolean isActive = (t == activeTab);
            String label = t.getLabel(vip, compactLabels);
            if (isActive && vip) label = "✦ " + label;
            addThemedButton(x, tabY, tabW, 18, label,
                    isActive ? SkyFlipsButton.Variant.TAB_ACTIVE : SkyFlipsButton.Variant.TAB_INACTIVE,
                    b -> { activeTab = t; capturingKeybind = null; feedbackMessage = ""; rebuildWidgets(); });
            x += tabW + gap;
        }
    }

    private void initFlipsTab(int panelX, int panelW) {
        boolean vip = isVipUser();
        boolean showLedger = vip && height >= 255;
        int toolbarY = showLedger ? HEADER_HEIGHT + 19 : HEADER_HEIGHT + 4;

        // Search row — filter box, sort and density toggles
        int listW = Math.min(width - 32, 564);
        int startX = (width - listW) / 2;
        int sortW = listW >= 420 ? 94 : 74;
        int densityW = listW >= 420 ? 82 : 66;
        int searchW = Math.max(96, listW - sortW - densityW - 8);
        addInputBox(startX, toolbarY, searchW, 18, draftSearch, "Filter item, ID, or category...", 48, v -> {
            draftSearch = v != null ? v : "";
            scrollOffsetPx = 0;
        });
        String sortLabel = "Sort: " + SniperConfigManager.formatFlipSortMode(SniperConfigManager.getEffectiveFlipSortMode());
        addThemedButton(startX + searchW + 4, toolbarY, sortW, 18,
                vip ? sortLabel : "Sort: 🔒 VIP",
                vip ? SkyFlipsButton.Variant.SECONDARY : SkyFlipsButton.Variant.VIP_LOCKED,
                b -> {
                    if (!isVipUser()) {
                        postFeedback("§d[SkyFlips] Custom feed sorting unlocks with VIP!");
                        return;
                    }
                    String next = SniperConfigManager.cycleFlipSortMode();
                    scrollOffsetPx = 0;
                    postFeedback(activeTheme().chatAccent + "✦ Feed sorted by: §f"
                            + SniperConfigManager.formatFlipSortMode(next));
                    rebuildWidgets();
                });
        boolean compact = SniperConfigManager.isEffectiveCompactCards();
        addThemedButton(startX + searchW + sortW + 8, toolbarY, densityW, 18,
                vip ? (compact ? "View: Compact" : "View: Rich") : "View: 🔒 VIP",
                vip ? (compact ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF)
                        : SkyFlipsButton.Variant.VIP_LOCKED,
                b -> {
                    if (!isVipUser()) {
                        postFeedback("§d[SkyFlips] Compact trader-tape density unlocks with VIP!");
                        return;
                    }
                    SniperConfigManager.setUiCompactCards(!compact);
                    scrollOffsetPx = 0;
                    rebuildWidgets();
                });

        // Bottom dock rows (responsive)
        int btnH = 19;
        int row1Y = height - 48;
        int row2Y = height - 25;
        boolean wideLayout = width >= 680;
        int gap = wideLayout ? 4 : 3;

        // Row 1: Inspect, Auto-Buy, Mode, Min Profit, Clear Queue
        int inspectW = wideLayout ? 108 : 68;
        int autoBuyW = wideLayout ? 90 : 64;
        int modeW = wideLayout ? 104 : 76;
        int minProfitW = wideLayout ? 88 : 68;
        int clearW = wideLayout ? 82 : 64;
        int row1TotalW = inspectW + autoBuyW + modeW + minProfitW + clearW + gap * 4;
        int x1 = (width - row1TotalW) / 2;

        // Auto-Inspect Toggle
        boolean hasInspect = AutoInspectManager.hasAutoInspectAccess();
        boolean inspectOn = AutoInspectManager.isEnabled();
        String inspectText = !hasInspect ? (wideLayout ? "Auto-Inspect: VIP" : "Inspect: VIP")
                : wideLayout ? (inspectOn ? "Auto-Inspect: ON" : "Auto-Inspect: OFF")
                : (inspectOn ? "Inspect: ON" : "Inspect: OFF");
        registerDescribedButton(x1, row1Y, inspectW, btnH, inspectText,
                !hasInspect ? SkyFlipsButton.Variant.VIP_LOCKED : inspectOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF,
                b -> { AutoInspectManager.toggle(minecraft); rebuildWidgets(); },
                hasInspect ? "Auto-Inspect (VIP): Automatically opens auctions for live flips so you can review and buy in 1 click."
                        : "Auto-Inspect (VIP Supporter Only): Upgrade at auctionfeed.example to unlock.",
                "§6✦ Auto-Inspect Engine §7(VIP Supporter)",
                hasInspect ? (inspectOn ? "§aENABLED §7(VIP Active)" : "§cDISABLED §7(Queue Paused)") : "§5LOCKED §7(Free/Normal = Alerts & Macros Only)",
                "Streams sub-5ms AH snipes and opens the auction GUI automatically for instant inspection.",
                hasInspect ? "§7Click or press §e[;] §7keybind to toggle." : "§7Sync VIP license in the §eLicense §7tab.");
        x1 += inspectW + gap;

        // Auto-Buy Toggle
        boolean hasVip = AutoInspectManager.hasAutoBuyAccess();
        boolean buyOn = AutoInspectManager.isAutoBuyEnabled();
        String autoText = hasVip ? (buyOn ? "Auto-Buy: ON" : "Auto-Buy: OFF") : "Auto-Buy: VIP";
        registerDescribedButton(x1, row1Y, autoBuyW, btnH, autoText,
                !hasVip ? SkyFlipsButton.Variant.VIP_LOCKED : buyOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF,
                b -> { AutoInspectManager.toggleAutoBuy(minecraft); rebuildWidgets(); },
                hasVip ? "Auto-Buy (VIP): Hands-free slot-31 & confirm clicks with live price-desync protection."
                        : "Auto-Buy (VIP Supporter Only): Upgrade at auctionfeed.example to unlock.",
                "§d★ Native Auto-Buy §7(VIP Supporter)",
                hasVip ? (buyOn ? "§aENABLED" : "§cDISABLED §7(Inspect Only)") : "§5LOCKED §7(Free/Normal = Alerts & Macros Only)",
                "Executes native AUCTION -> CONFIRM clicks when a flip qualifies, verifying live container price first.",
                hasVip ? "§7Click or press §e[B] §7keybind to toggle." : "§7Sync VIP license in the §eLicense §7tab.");
        x1 += autoBuyW + gap;

        // Mode Cycler
        AutoInspectManager.AutoBuyMode curMode = AutoInspectManager.getAutoBuyMode();
        registerDescribedButton(x1, row1Y, modeW, btnH, "Mode: " + curMode.getDisplayName(),
                hasVip ? SkyFlipsButton.Variant.PRIMARY : SkyFlipsButton.Variant.VIP_LOCKED,
                b -> { AutoInspectManager.cycleAutoBuyMode(minecraft); rebuildWidgets(); },
                "Auto-Buy Mode (" + curMode.getDisplayName() + "): " + getModePurposeDescription(curMode),
                "§e⚙ Auto-Buy Strategy Mode §7(VIP)",
                "§fCurrent: §b" + curMode.getDescription(),
                "Semi-Ultra = Review all, auto-buy Ultra | Ultra Only = Quiet AFK/farming >=10M | All Flips = Auto-buy all.",
                "§7Click or press §e[M] §7keybind to cycle modes.");
        x1 += modeW + gap;

        // Min Profit Cycle
        boolean hasVipProfit = SniperConfigManager.hasVipMinProfitAccess();
        registerDescribedButton(x1, row1Y, minProfitW, btnH, "Min: " + SniperConfigManager.getFormattedMinProfit(),
                SkyFlipsButton.Variant.SECONDARY,
                b -> {
                    long next = SniperConfigManager.cycleMinProfit();
                    draftMinProfit = SniperConfigManager.getFormattedMinProfit();
                    String vipSuffix = SniperConfigManager.hasVipMinProfitAccess() ? "" : " §8(§d5M+ = VIP§8)";
                    postFeedback("§6[SkyFlips] Min Profit: §a" + SniperConfigManager.getFormattedMinProfit()
                            + " §7(" + String.format(Locale.US, "%,d", next) + " coins)" + vipSuffix);
                    rebuildWidgets();
                },
                hasVipProfit ? "Minimum Net Profit (" + SniperConfigManager.getFormattedMinProfit() + "): Filters flips below threshold."
                        : "Minimum Net Profit (" + SniperConfigManager.getFormattedMinProfit() + "): Basic presets (500K–2M).",
                "§a💰 Minimum Profit Filter" + (hasVipProfit ? " §7(VIP Unlocked)" : " §7(Basic: 500K–2M)"),
                "§fThreshold: §a" + SniperConfigManager.getFormattedMinProfit() + " coins",
                "Hides low-margin listings so only flips clearing this net profit appear.",
                "§7Click to cycle presets, or use §eFilters & Host §7tab for custom coins.");
        x1 += minProfitW + gap;

        // Clear Queue
        registerDescribedButton(x1, row1Y, clearW, btnH, "Clear Queue",
                SkyFlipsButton.Variant.DANGER,
                b -> { AutoInspectManager.clearQueue(); clearVanished(); postFeedback("§e[SkyFlips] Queue & vanished cache cleared."); rebuildWidgets(); },
                "Clear Queue: Purges queued flip alerts and vanished-auction memory.",
                "§e🧹 Clear Queue & Vanished Cache",
                "§fQueued: §e" + AutoInspectManager.getQueueSize() + " §8| §fShown: §e" + cachedSortedFlips.size(),
                "Removes pending inspection alerts and resets sold/vanished auction markers.",
                "§7Click when switching lobbies or refreshing the feed.");

        // Row 2: SC Killer, Exp, Term, Farm, RAM, Close
        int scKillerW = wideLayout ? 82 : 56;
        int expW = wideLayout ? 78 : 54;
        int termW = wideLayout ? 80 : 54;
        int farmW = wideLayout ? 94 : 68;
        int ramW = wideLayout ? 80 : 54;
        int closeW = wideLayout ? 54 : 40;
        int row2TotalW = scKillerW + expW + termW + farmW + ramW + closeW + gap * 5;
        int x2 = (width - row2TotalW) / 2;

        // SC Killer
        boolean scOn = AutoFishingManager.isScKillerEnabled();
        registerDescribedButton(x2, row2Y, scKillerW, btnH, scOn ? "SC Killer: ON" : "SC Killer: OFF",
                scOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF,
                b -> { AutoFishingManager.toggleScKiller(); rebuildWidgets(); },
                "Sea Creature Killer: Eliminates hooked sea creatures safely while fishing.",
                "§b🎣 Auto-Fishing & Sea Creature Killer",
                scOn ? "§aENABLED" : "§cDISABLED",
                "Uses humanized Bezier aim & cooldowns to eliminate sea creatures. More options in Macros tab.",
                "§7Click to toggle, or configure slot/hype in §eMacros & Solvers §7tab.");
        x2 += scKillerW + gap;

        // Auto-Experiment
        boolean expOn = AutoExperimentManager.isEnabled();
        registerDescribedButton(x2, row2Y, expW, btnH, expOn ? "Auto-Exp: ON" : "Auto-Exp: OFF",
                expOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF,
                b -> { AutoExperimentManager.toggle(minecraft); rebuildWidgets(); },
                "Auto-Experiments: Solves Chronomatron, Ultrasequencer, and Superpairs rounds.",
                "§d🧪 Auto-Experiments Solver",
                expOn ? "§aENABLED" : "§cDISABLED",
                "Solves Experimentation Table rounds inside the GUI safely.",
                "§7Click to toggle, or tune delay/rounds in §eMacros & Solvers §7tab.");
        x2 += expW + gap;

        // Auto-Terminal
        boolean termOn = AutoTerminalManager.isEnabled();
        String termText = wideLayout ? (termOn ? "Auto-Term: ON" : "Auto-Term: OFF") : (termOn ? "Term: ON" : "Term: OFF");
        registerDescribedButton(x2, row2Y, termW, btnH, termText,
                termOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF,
                b -> { AutoTerminalManager.toggle(minecraft); rebuildWidgets(); },
                "F7/M7 Auto-Terminals: High-speed humanized solvers for Goldor terminal puzzles.",
                "§5⚡ F7/M7 Auto-Terminals",
                termOn ? "§aENABLED" : "§cDISABLED",
                "Detects and solves all Goldor terminals cleanly.",
                "§7Click to toggle, or tune delay in §eMacros & Solvers §7tab.");
        x2 += termW + gap;

        // Auto-Farming Macro
        FarmingPreset activePreset = SniperConfigManager.getActiveFarmingPreset();
        String fullPresetName = activePreset != null ? activePreset.getName() : "Sugar Cane";
        String presetShortName = fullPresetName.length() > 8 ? fullPresetName.substring(0, 7) + "." : fullPresetName;
        boolean farmActive = FarmingMacroManager.isActive();
        registerDescribedButton(x2, row2Y, farmW, btnH, farmActive ? "Farm: " + presetShortName + " ON" : "Farm: " + presetShortName,
                farmActive ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF,
                b -> {
                    if (isShiftPressed()) {
                        boolean wasActive = FarmingMacroManager.isActive();
                        FarmingMacroManager.toggleActivePreset();
                        if (!wasActive && FarmingMacroManager.isActive()) {
                            onClose();
                            return;
                        }
                    } else {
                        FarmingPreset next = SniperConfigManager.cycleFarmingPreset();
                        syncPresetKeyDrafts();
                        postFeedback("§6[🌾 Farm] Preset: §a" + next.getName() + " §7(Speed " + next.getTargetSpeed() + ")");
                    }
                    rebuildWidgets();
                },
                "Farming Macro (" + fullPresetName + "): Click cycles crop preset | Shift+Click toggles macro.",
                "§6🌾 Auto-Farming Macro",
                (farmActive ? "§aRUNNING" : "§7STANDBY") + " §8| §ePreset: §f" + fullPresetName,
                "Smooth lane pathing with organic jitter & staff failsafes.",
                "§7Click: cycle preset §8| §eShift+Click§7: start/stop §8| §eMacros tab§7: edit keys");
        x2 += farmW + gap;

        // RAM Boost
        boolean ramOn = RamOptimizer.isRamBoostEnabled();
        String ramText = wideLayout ? (ramOn ? "RAM Boost: ON" : "RAM Boost: OFF") : (ramOn ? "RAM: ON" : "RAM: OFF");
        registerDescribedButton(x2, row2Y, ramW, btnH, ramText,
                ramOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF,
                b -> {
                    if (isShiftPressed()) RamOptimizer.cleanMemoryNow(true);
                    else RamOptimizer.toggleRamBoost(minecraft);
                    rebuildWidgets();
                },
                "RAM Boost: Memory cleaner preventing FPS stutters. Click: toggle | Shift+Click: clean now.",
                "§d🚀 Memory & FPS Optimizer",
                (ramOn ? "§aENABLED" : "§cDISABLED") + " §8| §7" + RamOptimizer.getRamUsageSubtitle(),
                "Trims idle allocations safely without affecting gameplay.",
                "§7Click: toggle §8| §eShift+Click§7: clean now");
        x2 += ramW + gap;

        // Close
        registerDescribedButton(x2, row2Y, closeW, btnH, "Close",
                SkyFlipsButton.Variant.SECONDARY, b -> onClose(),
                "Close: Return to Minecraft. Enabled background modules keep running.",
                "§7Close Dashboard",
                "§fShortcut: §eESC §7or §eK",
                "Returns to the game while keeping WebSocket sniping and macros active.",
                "§7Click or press ESC to close.");
    }

    private void initFiltersTab(int panelX, int panelW) {
        int left = panelX + 14;
        int innerW = panelW - 28;
        int y = HEADER_HEIGHT + 12;

        // ── Row 1: Min Profit ──────────────────────────────────────────────────
        Runnable applyMinProfitAction = () -> {
            if (!SniperConfigManager.hasVipMinProfitAccess()) {
                postFeedback("§d[SkyFlips] §cCustom Min Profit requires VIP! Cycle 500K–2M or sync VIP in License tab.");
                return;
            }
            try {
                long coins = SniperConfigManager.parseCoins(draftMinProfit);
                SniperConfigManager.setMinProfit(coins);
                draftMinProfit = SniperConfigManager.getFormattedMinProfit();
                postFeedback("§a[SkyFlips] Min Profit set to " + draftMinProfit + " ("
                        + String.format(Locale.US, "%,d", coins) + " coins).");
                rebuildWidgets();
            } catch (IllegalArgumentException ex) {
                postFeedback("§c[SkyFlips] " + ex.getMessage());
            }
        };

        int mpInputW = Math.min(110, innerW / 4);
        addInputBox(left, y, mpInputW, 18, draftMinProfit, "e.g. 5m, 500k", 24,
                v -> draftMinProfit = v, applyMinProfitAction);
        addThemedButton(left + mpInputW + 4, y, 52, 18, "Apply", SkyFlipsButton.Variant.PRIMARY,
                b -> applyMinProfitAction.run());
        addThemedButton(left + mpInputW + 60, y, 90, 18, "Cycle: " + SniperConfigManager.getFormattedMinProfit(),
                SkyFlipsButton.Variant.SECONDARY,
                b -> {
                    SniperConfigManager.cycleMinProfit();
                    draftMinProfit = SniperConfigManager.getFormattedMinProfit();
                    postFeedback("§a[SkyFlips] Min Profit: " + draftMinProfit);
                    rebuildWidgets();
                });
        boolean soundOn = SniperConfigManager.isSoundAlerts();
        addThemedButton(left + mpInputW + 154, y, innerW - (mpInputW + 154), 18,
                soundOn ? "Sounds: ON" : "Sounds: OFF",
                soundOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF,
                b -> {
                    SniperConfigManager.setSoundAlerts(!soundOn);
                    postFeedback("§6[SkyFlips] Sound alerts: " + (!soundOn ? "§aON" : "§cOFF"));
                    rebuildWidgets();
                });

        // ── Row 2: WebSocket Host ──────────────────────────────────────────────
        y += 23;
        Runnable applyHostAction = () -> {
            String raw = draftHost != null ? draftHost.trim() : "";
            if (!raw.isEmpty() && !"auto".equalsIgnoreCase(raw)) {
                String checkUri = raw.contains("://") ? raw : AhSniperClient.normalizeWsUri(raw);
                try {
                    URI parsed = URI.create(checkUri);
                    if (!("ws".equalsIgnoreCase(parsed.getScheme()) || "wss".equalsIgnoreCase(parsed.getScheme())) || parsed.getHost() == null || parsed.getHost().isBlank()) {
                        postFeedback("§c[SkyFlips] Invalid WebSocket host URL (use ws://, wss://, or auto).");
                        return;
                    }
                } catch (Exception ex) {
                    postFeedback("§c[SkyFlips] Malformed WebSocket host URL.");
                    return;
                }
            }
            String res = AhSniperClient.configureServerHost(raw);
            draftHost = SniperConfigManager.getServerHost();
            postFeedback("§a[SkyFlips] Host set to: §f" + res);
            rebuildWidgets();
        };

        int hostW = Math.max(120, innerW - 212);
        addInputBox(left, y, hostW, 18, draftHost, "wss://stream.auctionfeed.example or auto", 128,
                v -> draftHost = v, applyHostAction);
        int hx = left + hostW + 4;
        addThemedButton(hx, y, 66, 18, "Set & Conn", SkyFlipsButton.Variant.PRIMARY, b -> applyHostAction.run());
        addThemedButton(hx + 70, y, 44, 18, "Cloud", SkyFlipsButton.Variant.SECONDARY, b -> {
            draftHost = "wss://stream.auctionfeed.example";
            AhSniperClient.configureServerHost("wss://stream.auctionfeed.example");
            postFeedback("§a[SkyFlips] Connected to Cloud: §fwss://stream.auctionfeed.example");
            rebuildWidgets();
        });
        addThemedButton(hx + 118, y, 36, 18, "LAN", SkyFlipsButton.Variant.SECONDARY, b -> {
            draftHost = "auto";
            AhSniperClient.configureServerHost("auto");
            postFeedback("§a[SkyFlips] Enabled LAN auto-discovery.");
            rebuildWidgets();
        });
        addThemedButton(hx + 158, y, Math.max(46, left + innerW - (hx + 158)), 18, "Reconn",
                SkyFlipsButton.Variant.SECONDARY, b -> {
                    String uri = AhSniperClient.reconnectFromGui();
                    postFeedback("§6[SkyFlips] Reconnecting to §f" + uri);
                    rebuildWidgets();
                });

        // ── Row 3: Item Blacklist ──────────────────────────────────────────────
        y += 23;
        Runnable addBlacklistAction = () -> {
            String item = draftBlacklist != null ? draftBlacklist.trim() : "";
            if (item.isEmpty()) {
                postFeedback("§c[Blacklist] Enter an item name or ID first.");
                return;
            }
            boolean added = SniperConfigManager.addBlacklistedItem(item);
            draftBlacklist = "";
            postFeedback(added ? "§a[Blacklist] Added '" + item + "'." : "§e[Blacklist] '" + item + "' already listed.");
            rebuildWidgets();
        };

        int blW = Math.max(120, innerW - 216);
        addInputBox(left, y, blW, 18, draftBlacklist, "Blacklist item name or ID...", 80,
                v -> draftBlacklist = v, addBlacklistAction);
        int bx = left + blW + 4;
        addThemedButton(bx, y, 52, 18, "+ Add", SkyFlipsButton.Variant.PRIMARY, b -> addBlacklistAction.run());
        addThemedButton(bx + 56, y, 54, 18, "Clear All", SkyFlipsButton.Variant.DANGER, b -> {
            SniperConfigManager.clearBlacklist();
            blacklistPage = 0;
            postFeedback("§a[Blacklist] Cleared all entries.");
            rebuildWidgets();
        });
        addThemedButton(bx + 114, y, Math.max(60, left + innerW - (bx + 114)), 18, "Clean RAM",
                SkyFlipsButton.Variant.SECONDARY, b -> {
                    RamOptimizer.cleanMemoryNow(true);
                    postFeedback("§d[RAM] Cleaned memory (" + RamOptimizer.getRamUsageSubtitle() + ")");
                    rebuildWidgets();
                });

        // ── Row 4: LAN Token ──────────────────────────────────────────────────
        y += 23;
        Runnable saveLanTokenAction = () -> {
            SniperConfigManager.setLanToken(draftLanToken);
            draftLanToken = SniperConfigManager.getLanToken();
            postFeedback(draftLanToken.isEmpty() ? "§e[SkyFlips] Cleared LAN bearer token."
                    : "§a[SkyFlips] Saved LAN token. Click Reconn if connecting to LAN host.");
            if (!draftLanToken.isEmpty() && !AhSniperClient.shouldSendAuthHeader(AhSniperClient.getCurrentWsUri())) {
                AhSniperClient.reconnectWebSocket();
            }
            rebuildWidgets();
        };

        int tokW = Math.max(120, innerW - 88);
        addInputBox(left, y, tokW, 18, draftLanToken, "LAN Token (optional, for remote/mobile LAN)", 128,
                v -> draftLanToken = v, saveLanTokenAction);
        addThemedButton(left + tokW + 4, y, innerW - tokW - 4, 18, "Save Token",
                SkyFlipsButton.Variant.SECONDARY, b -> saveLanTokenAction.run());

        // ── Blacklisted Items List with pagination ──────────────────────────────
        y += 30;
        filtersBlacklistY = y;

        List<String> items = new ArrayList<>(SniperConfigManager.getBlacklistedItems());
        int availableH = Math.max(20, (height - SUBTAB_FOOTER_HEIGHT - 16) - y);
        int perPage = Math.max(1, Math.min(5, availableH / 20));
        int maxPage = items.isEmpty() ? 0 : (items.size() - 1) / perPage;
        if (blacklistPage > maxPage) blacklistPage = maxPage;

        int startIdx = blacklistPage * perPage;
        int endIdx = Math.min(items.size(), startIdx + perPage);

        for (int i = startIdx; i < endIdx; i++) {
            String entry = items.get(i);
            int rowY = y + (i - startIdx) * 20;
            addThemedButton(left + innerW - 64, rowY, 64, 18, "✕ Remove", SkyFlipsButton.Variant.DANGER, b -> {
                SniperConfigManager.removeBlacklistedItem(entry);
                postFeedback("§a[Blacklist] Removed '" + entry + "'.");
                rebuildWidgets();
            });
        }
        if (items.size() > perPage) {
            int navY = (height - SUBTAB_FOOTER_HEIGHT) - 20;
            addThemedButton(left + innerW - 92, navY, 42, 16, "< Prev", SkyFlipsButton.Variant.SECONDARY, b -> {
                if (blacklistPage > 0) blacklistPage--;
                rebuildWidgets();
            });
            addThemedButton(left + innerW - 46, navY, 46, 16, "Next >", SkyFlipsButton.Variant.SECONDARY, b -> {
                if (blacklistPage < maxPage) blacklistPage++;
                rebuildWidgets();
            });
        }
    }

    private void initMacrosTab(int panelX, int panelW) {
        int leftX = panelX + 12;
        int colW = (panelW - 32) / 2;
        int rightX = leftX + colW + 8;

        int rowH = height < 290 ? 15 : 18;
        int step = rowH + 2;
        int sectionGap = height < 290 ? 18 : 22;
        int yL = HEADER_HEIGHT + 22;

        // --- Left Column: Farming & Auto-Fishing ---
        FarmingPreset activePreset = SniperConfigManager.getActiveFarmingPreset();
        String presetName = activePreset != null ? activePreset.getName() : "Sugar Cane";
        boolean farmActive = FarmingMacroManager.isActive();

        // Row 1: Farm Toggle + Preset Cycler
        int halfL = (colW - 4) / 2;
        addThemedButton(leftX, yL, halfL, rowH, farmActive ? "Farm: ON" : "Farm: OFF",
                farmActive ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF,
                b -> {
                    boolean wasActive = FarmingMacroManager.isActive();
                    FarmingMacroManager.toggleActivePreset();
                    // Close the screen once farming has just started
                    if (!wasActive && FarmingMacroManager.isActive()) {
                        onClose();
                        return;
                    }
                    rebuildWidgets();
                });
        addThemedButton(leftX + halfL + 4, yL, colW - halfL - 4, rowH, "Crop: " + presetName + " ↻",
                SkyFlipsButton.Variant.SECONDARY, b -> {
                    FarmingPreset next = SniperConfigManager.cycleFarmingPreset();
                    syncPresetKeyDrafts();
                    postFeedback("§6[🌾 Farm] Preset: §a" + next.getName());
                    rebuildWidgets();
                });
        yL += step;

        // Row 2: Keybind Text Editors & Set Button
        Runnable setFarmKeysAction = () -> {
            FarmingPreset cur = SniperConfigManager.getActiveFarmingPreset();
            if (cur == null) {
                postFeedback("§c[🌾 Farm] No active preset selected.");
                return;
            }
            String pKeys = draftFarmPrimary != null ? draftFarmPrimary.trim().toUpperCase(Locale.ROOT) : "";
            String rKeys = draftFarmReturn != null ? draftFarmReturn.trim().toUpperCase(Locale.ROOT) : "";
            if (pKeys.isEmpty()) {
                postFeedback("§c[🌾 Farm] Primary keybind cannot be empty (e.g. W+A, A, D).");
                return;
            }
            cur.setPrimaryKeys(pKeys);
            if (!rKeys.isEmpty()) cur.setReturnKeys(rKeys);

            syncPresetKeyDrafts();
            SniperConfigManager.save();
            postFeedback("§a[🌾 Farm] Saved keys: " + cur.getPrimaryKeys() + " / " + cur.getReturnKeys());
            rebuildWidgets();
        };

        int keyW = Math.max(46, (colW - 64) / 2);
        addInputBox(leftX, yL, keyW, rowH, draftFarmPrimary, "Primary", 16,
                v -> draftFarmPrimary = v, setFarmKeysAction);
        addInputBox(leftX + keyW + 3, yL, keyW, rowH, draftFarmReturn, "Return", 16,
                v -> draftFarmReturn = v, setFarmKeysAction);
        addThemedButton(leftX + keyW * 2 + 6, yL, colW - keyW * 2 - 6, rowH, "Set Keys",
                SkyFlipsButton.Variant.PRIMARY, b -> setFarmKeysAction.run());
        yL += step;

        // Row 3: Speed & Flags Stepper Row
        int spd = activePreset != null ? activePreset.getTargetSpeed() : 327;
        addSimpleButton(leftX, yL, 28, rowH, "-10", b -> {
            FarmingPreset cur = SniperConfigManager.getActiveFarmingPreset();
            if (cur != null) { cur.setTargetSpeed(Math.max(20, Math.min(500, cur.getTargetSpeed() - 10))); SniperConfigManager.save(); rebuildWidgets(); }
        });
        addSimpleButton(leftX + 30, yL, 54, rowH, "Spd:" + spd, b -> {});
        addSimpleButton(leftX + 86, yL, 28, rowH, "+10", b -> {
            FarmingPreset cur = SniperConfigManager.getActiveFarmingPreset();
            if (cur != null) { cur.setTargetSpeed(Math.max(20, Math.min(500, cur.getTargetSpeed() + 10))); SniperConfigManager.save(); rebuildWidgets(); }
        });

        boolean holdAtk = activePreset == null || activePreset.isHoldAttack();
        boolean autoTurn = activePreset == null || activePreset.isAutoTurn();
        int remX = leftX + 118;
        int remW = Math.max(40, colW - 118);
        int atkW = (remW - 3) / 2;
        addThemedButton(remX, yL, atkW, rowH, holdAtk ? "Atk:ON" : "Atk:OFF",
                holdAtk ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF, b -> {
                    FarmingPreset cur = SniperConfigManager.getActiveFarmingPreset();
                    if (cur != null) { cur.setHoldAttack(!holdAtk); SniperConfigManager.save(); rebuildWidgets(); }
                });
        addThemedButton(remX + atkW + 3, yL, remW - atkW - 3, rowH, autoTurn ? "Turn:ON" : "Turn:OFF",
                autoTurn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF, b -> {
                    FarmingPreset cur = SniperConfigManager.getActiveFarmingPreset();
                    if (cur != null) { cur.setAutoTurn(!autoTurn); SniperConfigManager.save(); rebuildWidgets(); }
                });
        yL += step;

        // Row 4: Yaw/Pitch Text Editors & Set Button
        Runnable setAnglesAction = () -> {
            FarmingPreset cur = SniperConfigManager.getActiveFarmingPreset();
            if (cur == null) return;
            Float yawVal = parseStrictFiniteFloat(draftFarmYaw);
            Float pitchVal = parseStrictFiniteFloat(draftFarmPitch);

            if (yawVal != null && pitchVal != null) {
                float clampedPitch = Math.max(-90f, Math.min(90f, pitchVal));
                cur.setTargetYaw(yawVal);
                cur.setTargetPitch(clampedPitch);
                SniperConfigManager.save();

                syncPresetKeyDrafts();
                postFeedback(String.format(Locale.US, "§a[🌾 Farm] Look: Yaw %.1f / Pitch %.1f", yawVal, clampedPitch));
                rebuildWidgets();
            } else {
                postFeedback("§c[🌾 Farm] Invalid Yaw or Pitch number.");
            }
        };

        int angleW = Math.max(42, (colW - 80) / 2);
        addInputBox(leftX, yL, angleW, rowH, draftFarmYaw, "Yaw", 12, v -> draftFarmYaw = v, setAnglesAction);
        addInputBox(leftX + angleW + 3, yL, angleW, rowH, draftFarmPitch, "Pitch", 12, v -> draftFarmPitch = v, setAnglesAction);
        int setAngleW = 34;
        int angleBtnX = leftX + angleW * 2 + 6;
        addThemedButton(angleBtnX, yL, setAngleW, rowH, "Set", SkyFlipsButton.Variant.PRIMARY, b -> setAnglesAction.run());
        addSimpleButton(angleBtnX + setAngleW + 3, yL, Math.max(32, colW - (angleW * 2 + 6 + setAngleW + 3)), rowH, "Look",
                b -> {
                    FarmingPreset cur = SniperConfigManager.getActiveFarmingPreset();
                    if (cur != null && minecraft != null && minecraft.player != null) {
                        float yaw = Math.round(minecraft.player.getYRot() * 10f) / 10f;
                        float pitch = Math.round(Math.max(-90f, Math.min(90f, minecraft.player.getXRot())) * 10f) / 10f;
                        cur.setTargetYaw(yaw);
                        cur.setTargetPitch(pitch);
                        SniperConfigManager.save();
                        syncPresetKeyDrafts();
                        postFeedback(String.format(Locale.US, "§a[🌾 Farm] Captured Look: Yaw %.1f / Pitch %.1f", yaw, pitch));
                        rebuildWidgets();
                    }
                });
        yL += step;

        // Row 5: Save / Delete Custom Preset
        Runnable savePresetAction = () -> {
            String name = draftFarmPresetName != null ? draftFarmPresetName.trim() : "";
            if (name.isEmpty()) {
                postFeedback("§c[🌾 Farm] Enter a preset name first.");
                return;
            }
            FarmingPreset cur = SniperConfigManager.getActiveFarmingPreset();
            Float yawParsed = parseStrictFiniteFloat(draftFarmYaw);
            Float pitchParsed = parseStrictFiniteFloat(draftFarmPitch);
            float yaw = yawParsed != null ? yawParsed : (cur != null ? cur.getTargetYaw() : 45f);
            float pitch = Math.max(-90f, Math.min(90f, pitchParsed != null ? pitchParsed : (cur != null ? cur.getTargetPitch() : 0f)));
            String pKeys = draftFarmPrimary != null && !draftFarmPrimary.trim().isEmpty() ? draftFarmPrimary.trim().toUpperCase(Locale.ROOT) : (cur != null ? cur.getPrimaryKeys() : "W+A");
            String rKeys = draftFarmReturn != null && !draftFarmReturn.trim().isEmpty() ? draftFarmReturn.trim().toUpperCase(Locale.ROOT) : (cur != null ? cur.getReturnKeys() : "W+D");

            FarmingPreset saved = new FarmingPreset(name, pKeys, rKeys, cur == null || cur.isHoldAttack(),
                    cur != null ? cur.getTargetSpeed() : 327, yaw, pitch, cur == null || cur.isAutoTurn(), true);
            SniperConfigManager.saveCustomPreset(saved);
            draftFarmPresetName = "";
            syncPresetKeyDrafts();
            postFeedback("§a[🌾 Farm] Saved preset '" + name + "'.");
            rebuildWidgets();
        };

        int pNameW = Math.max(70, colW - 86);
        addInputBox(leftX, yL, pNameW, rowH, draftFarmPresetName, "New preset name", 32,
                v -> draftFarmPresetName = v, savePresetAction);
        addThemedButton(leftX + pNameW + 3, yL, 42, rowH, "Save", SkyFlipsButton.Variant.PRIMARY, b -> savePresetAction.run());
        addThemedButton(leftX + pNameW + 48, yL, colW - pNameW - 48, rowH, "Del", SkyFlipsButton.Variant.DANGER, b -> {
            FarmingPreset cur = SniperConfigManager.getActiveFarmingPreset();
            if (cur != null) {
                boolean deleted = SniperConfigManager.deletePreset(cur.getName());
                syncPresetKeyDrafts();
                postFeedback(deleted ? "§a[🌾 Farm] Deleted/reset '" + cur.getName() + "'." : "§c[🌾 Farm] Cannot delete preset.");
                rebuildWidgets();
            }
        });
        yL += step;

        // Row 6: Mousemat & VoidWarp toggles
        boolean mousematOn = SniperConfigManager.isFarmingAutoMousemat();
        boolean voidWarpOn = SniperConfigManager.isFarmingVoidWarp();
        addThemedButton(leftX, yL, halfL, rowH, mousematOn ? "Mousemat: ON" : "Mousemat: OFF",
                mousematOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF, b -> {
                    SniperConfigManager.setFarmingAutoMousemat(!mousematOn);
                    postFeedback("§a[🌾 Farm] Auto Squeaky Mousemat: " + (!mousematOn ? "§aON" : "§cOFF"));
                    rebuildWidgets();
                });
        addThemedButton(leftX + halfL + 4, yL, colW - halfL - 4, rowH, voidWarpOn ? "VoidWarp: ON" : "VoidWarp: OFF",
                voidWarpOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF, b -> {
                    SniperConfigManager.setFarmingVoidWarp(!voidWarpOn);
                    postFeedback("§a[🌾 Farm] Void /warp garden: " + (!voidWarpOn ? "§aON" : "§cOFF"));
                    rebuildWidgets();
                });

        yL += sectionGap;

        // Row 7: Auto Fishing & SC Killer Toggles
        boolean fishOn = AutoFishingManager.isActive();
        boolean scOn = AutoFishingManager.isScKillerEnabled();
        addThemedButton(leftX, yL, halfL, rowH, fishOn ? "Auto-Fish: ON" : "Auto-Fish: OFF",
                fishOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF, b -> {
                    boolean wasActive = AutoFishingManager.isActive();
                    AutoFishingManager.toggle();
                    if (!wasActive && AutoFishingManager.isActive()) {
                        onClose();
                        return;
                    }
                    rebuildWidgets();
                });
        addThemedButton(leftX + halfL + 4, yL, colW - halfL - 4, rowH, scOn ? "SC Killer: ON" : "SC Killer: OFF",
                scOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF, b -> {
                    AutoFishingManager.toggleScKiller();
                    rebuildWidgets();
                });
        yL += step;

        // Row 8: Weapon Slot & Hype Steppers
        int curSlot = AutoFishingManager.getConfiguredWeaponSlot() + 1;
        int curHype = AutoFishingManager.getMaxHypeBlasts();
        int stepperW = (colW - 4) / 2;
        addSimpleButton(leftX, yL, 20, rowH, "-", b -> {
            int nextSlot = Math.max(1, curSlot - 1);
            AutoFishingManager.setConfiguredWeaponSlot(nextSlot - 1);
            rebuildWidgets();
        });
        addSimpleButton(leftX + 21, yL, stepperW - 42, rowH, "Slot:" + curSlot, b -> {});
        addSimpleButton(leftX + stepperW - 20, yL, 20, rowH, "+", b -> {
            int nextSlot = Math.min(9, curSlot + 1);
            AutoFishingManager.setConfiguredWeaponSlot(nextSlot - 1);
            rebuildWidgets();
        });

        int hx = leftX + stepperW + 4;
        int hw = colW - stepperW - 4;
        addSimpleButton(hx, yL, 20, rowH, "-", b -> {
            AutoFishingManager.setMaxHypeBlasts(Math.max(1, curHype - 1));
            rebuildWidgets();
        });
        addSimpleButton(hx + 21, yL, hw - 42, rowH, "Hype:" + curHype, b -> {});
        addSimpleButton(hx + hw - 20, yL, 20, rowH, "+", b -> {
            AutoFishingManager.setMaxHypeBlasts(Math.min(20, curHype + 1));
            rebuildWidgets();
        });

        // --- Right Column: Solvers ---
        int yR = HEADER_HEIGHT + 22;
        boolean expOn = AutoExperimentManager.isEnabled();
        boolean exitOn = AutoExperimentManager.isAutoExitOnMax();
        int halfR = (colW - 4) / 2;
        addThemedButton(rightX, yR, halfR, rowH, expOn ? "Auto-Exp: ON" : "Auto-Exp: OFF",
                expOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF, b -> {
                    AutoExperimentManager.toggle(minecraft);
                    rebuildWidgets();
                });
        addThemedButton(rightX + halfR + 4, yR, colW - halfR - 4, rowH, exitOn ? "Exit Max: ON" : "Exit Max: OFF",
                exitOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF, b -> {
                    AutoExperimentManager.setAutoExitOnMax(!exitOn);
                    postFeedback("§3[Auto-Exp] Auto-Exit on Max: " + (!exitOn ? "§aON" : "§cOFF"));
                    rebuildWidgets();
                });
        yR += step;

        int expDelay = AutoExperimentManager.getBaseDelayMs();
        addSimpleButton(rightX, yR, 34, rowH, "-25", b -> {
            AutoExperimentManager.setBaseDelayMs(Math.max(150, expDelay - 25));
            rebuildWidgets();
        });
        addSimpleButton(rightX + 36, yR, colW - 72, rowH, "Exp Delay: " + expDelay + "ms", b -> {});
        addSimpleButton(rightX + colW - 34, yR, 34, rowH, "+25", b -> {
            AutoExperimentManager.setBaseDelayMs(Math.min(1000, expDelay + 25));
            rebuildWidgets();
        });
        yR += step;

        int chronoMax = AutoExperimentManager.getMaxChronomatronRound();
        int ultraMax = AutoExperimentManager.getMaxUltrasequencerRound();
        addSimpleButton(rightX, yR, 22, rowH, "-", b -> {
            AutoExperimentManager.setMaxChronomatronRound(Math.max(1, chronoMax - 1));
            rebuildWidgets();
        });
        addSimpleButton(rightX + 23, yR, halfR - 46, rowH, "Chrono:" + chronoMax, b -> {});
        addSimpleButton(rightX + halfR - 22, yR, 22, rowH, "+", b -> {
            AutoExperimentManager.setMaxChronomatronRound(Math.min(30, chronoMax + 1));
            rebuildWidgets();
        });

        int ux = rightX + halfR + 4;
        int uw = colW - halfR - 4;
        addSimpleButton(ux, yR, 22, rowH, "-", b -> {
            AutoExperimentManager.setMaxUltrasequencerRound(Math.max(1, ultraMax - 1));
            rebuildWidgets();
        });
        addSimpleButton(ux + 23, yR, uw - 46, rowH, "Ultra:" + ultraMax, b -> {});
        addSimpleButton(ux + uw - 22, yR, 22, rowH, "+", b -> {
            AutoExperimentManager.setMaxUltrasequencerRound(Math.min(36, ultraMax + 1));
            rebuildWidgets();
        });

        yR += sectionGap;
        boolean termOn = AutoTerminalManager.isEnabled();
        boolean autoWarpOn = SniperConfigManager.isFailsafeAutoWarp();
        addThemedButton(rightX, yR, halfR, rowH, termOn ? "Auto-Term: ON" : "Auto-Term: OFF",
                termOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF, b -> {
                    AutoTerminalManager.toggle(minecraft);
                    rebuildWidgets();
                });
        addThemedButton(rightX + halfR + 4, yR, colW - halfR - 4, rowH, autoWarpOn ? "SafeWarp: ON" : "SafeWarp: OFF",
                autoWarpOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF, b -> {
                    SniperConfigManager.setFailsafeAutoWarp(!autoWarpOn);
                    postFeedback("§6[Failsafe] Auto-/is Warp on trigger: " + (!autoWarpOn ? "§aON" : "§eOFF (Stop Only)"));
                    rebuildWidgets();
                });
        yR += step;

        int termDelay = AutoTerminalManager.getBaseDelayMs();
        addSimpleButton(rightX, yR, 34, rowH, "-10", b -> {
            AutoTerminalManager.setBaseDelayMs(Math.max(10, termDelay - 10)); rebuildWidgets();
        });
        addSimpleButton(rightX + 36, yR, colW - 72, rowH, "Term Delay: " + termDelay + "ms", b -> {});
        addSimpleButton(rightX + colW - 34, yR, 34, rowH, "+10", b -> {
            AutoTerminalManager.setBaseDelayMs(Math.min(1000, termDelay + 10)); rebuildWidgets();
        });

        // Track the y position for drawing the terminal delay info line
        macrosTermInfoY = Math.min(height - SUBTAB_FOOTER_HEIGHT - 22, yR + step + 2);
    }

    private void initKeybindsTab(int panelX, int panelW) {
        int left = panelX + 12;
        int innerW = panelW - 24;
        int colGap = 10;
        int colW = (innerW - colGap) / 2;
        int rowH = height < 275 ? 16 : 18;
        int step = rowH + (height < 275 ? 2 : 4);
        int startY = height < 275 ? HEADER_HEIGHT + 22 : HEADER_HEIGHT + 28;

        // Reset Defaults Button
        addThemedButton(left + innerW - 104, HEADER_HEIGHT + 3, 104, 15, "↺ Reset Defaults", SkyFlipsButton.Variant.DANGER, b -> {
            capturingKeybind = null;
            ModKeybindings.resetAllKeys();
            SoundHelper.playAlertChime();
            postFeedback("§a[Keybinds] Reset all keybinds to defaults.");
            rebuildWidgets();
        });

        List<ModKeybindings.KeybindEntry> entries = ModKeybindings.getAllKeybinds();
        int resetW = 16;
        int bindW = Math.max(52, Math.min(72, colW / 2 - 4));

        for (int i = 0; i < entries.size(); i++) {
            ModKeybindings.KeybindEntry entry = entries.get(i);
            int col = i / 5;
            int row = i % 5;
            int colX = left + col * (colW + colGap);
            int y = startY + row * step;
            KeyMapping mapping = entry.mappingSupplier().get();

            boolean isCapturing = capturingKeybind != null && capturingKeybind.id().equals(entry.id());
            String btnText = isCapturing ? "> Press Key <" : "[" + ModKeybindings.getBoundKeyLabel(mapping) + "]";
            SkyFlipsButton.Variant variant = isCapturing ? SkyFlipsButton.Variant.PRIMARY
                    : (mapping != null && !mapping.isUnbound()) ? SkyFlipsButton.Variant.SECONDARY : SkyFlipsButton.Variant.TOGGLE_OFF;

            int bindX = colX + colW - bindW - resetW - 2;
            addThemedButton(bindX, y, bindW, rowH, btnText, variant, b -> {
                if (capturingKeybind != null && capturingKeybind.id().equals(entry.id())) {
                    capturingKeybind = null;
                } else {
                    capturingKeybind = entry;
                    postFeedback("§e[Keybinds] Press any key or mouse button for §f" + entry.label() + " §7(ESC = unbind)");
                }
                rebuildWidgets();
            });

            addThemedButton(colX + colW - resetW, y, resetW, rowH, "↺", SkyFlipsButton.Variant.SECONDARY, b -> {
                capturingKeybind = null;
                ModKeybindings.resetKey(mapping);
                postFeedback("§a[Keybinds] Reset §f" + entry.label() + " §ato §e" + ModKeybindings.getBoundKeyLabel(mapping));
                rebuildWidgets();
            });
        }
    }

    private void initAtelierTab(int panelX, int panelW) {
        int left = panelX + 14;
        int innerW = panelW - 28;
        boolean vip = isVipUser();
        SkyFlipsTheme curTheme = activeTheme();
        // VIP theme swatch row
        int y = HEADER_HEIGHT + 18;
        List<SkyFlipsTheme> vipThemes = SkyFlipsTheme.vipThemes();
        int gap = 5;
        int swatchW = (innerW - gap * (vipThemes.size() - 1)) / vipThemes.size();
        int swatchH = height >= 285 ? 32 : 24;

        int sx = left;
        for (SkyFlipsTheme option : vipThemes) {
            boolean selected = vip && (curTheme == option);
            addRenderableWidget(SkyFlipsButton.swatch(sx, y, swatchW, swatchH, option, selected, !vip,
                    b -> {
                        if (!isVipUser()) {
                            postFeedback("§d[SkyFlips] Bespoke Atelier themes require VIP. Sync your VIP key in License!");
                            return;
                        }
                        SniperConfigManager.setUiTheme(option.name());
                        SoundHelper.playPreviewChime(SniperConfigManager.getEffectiveSoundProfile());
                        postFeedback(option.chatAccent + "✦ Applied theme: §f" + option.displayName);
                        rebuildWidgets();
                    }, this::activeTheme));
            sx += swatchW + gap;
        }

        
        int rowH = height >= 285 ? 18 : 16;
        int step = rowH + 3;
        y += swatchH + 10; // anchored below swatches
        int colW = (innerW - 8) / 2;
        int rightX = left + colW + 8;

        boolean compact = SniperConfigManager.isEffectiveCompactCards();
        addThemedButton(left, y, colW, rowH,
                vip ? ("Feed Density: " + (compact ? "Compact Tape" : "Rich Cards"))
                        : "Feed Density: 🔒 VIP",
                vip ? (compact ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.SECONDARY)
                        : SkyFlipsButton.Variant.VIP_LOCKED,
                b -> {
                    if (!isVipUser()) {
                        postFeedback("§d[SkyFlips] Compact trader-tape density requires VIP!");
                        return;
                    }
                    SniperConfigManager.setUiCompactCards(!compact);
                    rebuildWidgets();
                });
        String sortMode = SniperConfigManager.getEffectiveFlipSortMode();
        addThemedButton(rightX, y, colW, rowH,
                vip ? ("Default Sort: " + SniperConfigManager.formatFlipSortMode(sortMode))
                        : "Default Sort: 🔒 VIP",
                vip ? SkyFlipsButton.Variant.SECONDARY : SkyFlipsButton.Variant.VIP_LOCKED,
                b -> {
                    if (!isVipUser()) {
                        postFeedback("§d[SkyFlips] Custom feed sorting requires VIP!");
                        return;
                    }
                    String next = SniperConfigManager.cycleFlipSortMode();
                    postFeedback(activeTheme().chatAccent + "✦ Default Sort: §f"
                            + SniperConfigManager.formatFlipSortMode(next));
                    rebuildWidgets();
                });
        y += step;

        String sndProfile = SniperConfigManager.getEffectiveSoundProfile();
        addThemedButton(left, y, colW, rowH, vip ? ("Audio Signature: " + sndProfile) : "Audio Signature: 🔒 VIP",
                vip ? SkyFlipsButton.Variant.PRIMARY : SkyFlipsButton.Variant.VIP_LOCKED,
                b -> {
                    if (!isVipUser()) {
                        postFeedback("§d[SkyFlips] Bespoke sound signatures require VIP!");
                        return;
                    }
                    String next = SniperConfigManager.cycleSoundProfile();
                    SoundHelper.playPreviewChime(next);
                    postFeedback(activeTheme().chatAccent + "♪ Sound Signature: §f" + next);
                    rebuildWidgets();
                });
        boolean animOn = SniperConfigManager.isEffectiveAnimations();
        addThemedButton(rightX, y, colW, rowH,
                vip ? ("Crest Motion: " + (animOn ? "Smooth" : "Reduced")) : "Crest Motion: 🔒 VIP",
                vip ? (animOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF)
                        : SkyFlipsButton.Variant.VIP_LOCKED,
                b -> {
                    if (!isVipUser()) {
                        postFeedback("§d[SkyFlips] Crest motion settings require VIP!");
                        return;
                    }
                    SniperConfigManager.setUiAnimations(!animOn);
                    rebuildWidgets();
                });
        y += step;

        boolean blurOn = SniperConfigManager.isUiBackdropBlur();
        addThemedButton(left, y, colW, rowH, "Backdrop Blur: " + (blurOn ? "ON" : "OFF"),
                blurOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF,
                b -> { SniperConfigManager.setUiBackdropBlur(!blurOn); rebuildWidgets(); });
        boolean minimalOverlay = SniperConfigManager.isUiMinimalOverlay();
        addThemedButton(rightX, y, colW, rowH, "Auction Overlay: " + (minimalOverlay ? "Compact" : "Full Valuation"),
                minimalOverlay ? SkyFlipsButton.Variant.SECONDARY : SkyFlipsButton.Variant.TOGGLE_ON,
                b -> { SniperConfigManager.setUiMinimalOverlay(!minimalOverlay); rebuildWidgets(); });
        y += step;

        boolean hudOn = SniperConfigManager.isEffectiveVipHudEnabled();
        addThemedButton(left, y, colW, rowH, vip ? ("VIP Mini-HUD: " + (hudOn ? "ON" : "OFF")) : "VIP Mini-HUD: 🔒 VIP",
                vip ? (hudOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF)
                        : SkyFlipsButton.Variant.VIP_LOCKED,
                b -> {
                    if (!isVipUser()) {
                        postFeedback("§d[SkyFlips] In-game Mini-HUD widget unlocks with VIP!");
                        return;
                    }
                    SniperConfigManager.setVipHudEnabled(!SniperConfigManager.isVipHudEnabled());
                    rebuildWidgets();
                });
        String corner = SniperConfigManager.getVipHudCorner();
        addThemedButton(rightX, y, colW, rowH,
                vip ? "Mini-HUD Corner: " + corner.replace("_", " ")
                        : "Mini-HUD Corner: 🔒 VIP",
                vip ? SkyFlipsButton.Variant.SECONDARY : SkyFlipsButton.Variant.VIP_LOCKED,
                b -> {
                    if (!isVipUser()) {
                        postFeedback("§d[SkyFlips] Mini-HUD positioning unlocks with VIP!");
                        return;
                    }
                    String next = SniperConfigManager.cycleVipHudCorner();
                    postFeedback(activeTheme().chatAccent + "✦ Mini-HUD Corner: §f" + next.replace("_", " "));
                    rebuildWidgets();
                });
        y += step + 8;

        // Anchor card below, leaving visible footer gap
        atelierCardTopY = y;
        int bottomSpace = (height - SUBTAB_FOOTER_HEIGHT - 12) - y;
        if (bottomSpace >= 24) {
            if (vip) {
                addThemedButton(left + innerW - 92, y + 6, 84, 16, "Reset Session",
                        SkyFlipsButton.Variant.DANGER, b -> {
                            SessionStatsTracker.reset();
                            postFeedback(activeTheme().chatAccent + "✦ Session ledger reset.");
                            rebuildWidgets();
                        });
            } else {
                addThemedButton(left + innerW - 118, y + 6, 110, 18, "★ Open License Tab",
                        SkyFlipsButton.Variant.PRIMARY, b -> {
                            activeTab = Tab.LICENSE;
                            feedbackMessage = "";
                            rebuildWidgets();
                        });
            }
        }
    }

    private void initLicenseTab(int panelX, int panelW) {
        int left = panelX + 14;
        int innerW = panelW - 28;
        LicenseManager lm = LicenseManager.getInstance();
        boolean busy = licenseRequestInFlight.get();
        // Authentication methods block below the status card
        int y = HEADER_HEIGHT + 44;
        int halfW = (innerW - 6) / 2;

        Button syncBtn = addThemedButton(left, y, halfW, 20, busy ? "Working..." : "⟳ Sync Account License",
                SkyFlipsButton.Variant.PRIMARY, b -> {
                    if (!licenseRequestInFlight.compareAndSet(false, true)) return;
                    postFeedback("§e[SkyFlips] Syncing license with Mojang session...");
                    rebuildWidgets();
                    CompletableFuture.supplyAsync(() -> lm.syncLicenseFromServer(true)).whenComplete((res, err) -> {
                        Runnable apply = () -> {
                            licenseRequestInFlight.set(false);
                            postFeedback(err != null ? "§c[SkyFlips] Sync error: " + err.getMessage() : res);
                            rebuildWidgets();
                        };
                        if (minecraft != null) minecraft.execute(apply); else licenseRequestInFlight.set(false);
                    });
                });
        syncBtn.active = !busy;

        addThemedButton(left + halfW + 6, y, innerW - halfW - 6, 20, "🌐 Get Free 24h Key (Browser)",
                SkyFlipsButton.Variant.SECONDARY, b -> {
                    String url = "https://auctionfeed.example/trial?uuid=" + LicenseManager.getMojangUuid();
                    try {
                        if (minecraft != null && minecraft.keyboardHandler != null) {
                            minecraft.keyboardHandler.setClipboard(url);
                        }
                    } catch (Throwable ignored) {}
                    try {
                        Util.getPlatform().openUri(URI.create(url));
                    } catch (Throwable ignored) {}
                    postFeedback("§b[SkyFlips] Opened & copied: §f" + url);
                });

        // Key Input + Activate
        Runnable activateKeyAction = () -> {
            if (licenseRequestInFlight.get()) return;
            String key = draftLicenseKey != null ? draftLicenseKey.trim() : "";
            if (key.isEmpty()) {
                postFeedback("§c[SkyFlips] Paste a license key first (or click Sync Account License).");
                return;
            }
            if (!licenseRequestInFlight.compareAndSet(false, true)) return;
            postFeedback("§e[SkyFlips] Activating license key...");
            rebuildWidgets();
            CompletableFuture.supplyAsync(() -> lm.activateLicense(key)).whenComplete((res, err) -> {
                if (err == null && res != null && !res.startsWith("§c") && !lm.getJwtToken().isEmpty()) {
                    AhSniperClient.reconnectWebSocket();
                }
                Runnable apply = () -> {
                    licenseRequestInFlight.set(false);
                    if (err != null) postFeedback("§c[SkyFlips] Activation error: " + err.getMessage());
                    else {
                        if (res != null && !res.startsWith("§c")) draftLicenseKey = "";
                        postFeedback(res != null ? res : "§c[SkyFlips] Empty response");
                    }
                    rebuildWidgets();
                };
                if (minecraft != null) minecraft.execute(apply); else licenseRequestInFlight.set(false);
            });
        };

        y += 26;
        int keyW = Math.max(140, innerW - 92);
        addInputBox(left, y, keyW, 18, draftLicenseKey, "SB-XXXX-XXXX-XXXX or FREE-...", 64,
                v -> draftLicenseKey = v, activateKeyAction);
        Button activateBtn = addThemedButton(left + keyW + 4, y, innerW - keyW - 4, 18,
                "Activate Key", SkyFlipsButton.Variant.PRIMARY, b -> activateKeyAction.run());
        activateBtn.active = !busy;

        // Auth Server URL + Reset HWID
        Runnable saveAuthUrlAction = () -> {
            lm.setAuthServerUrl(draftAuthUrl);
            draftAuthUrl = lm.getAuthServerUrl();
            postFeedback("§a[SkyFlips] Auth URL set to: §f" + draftAuthUrl);
            rebuildWidgets();
        };

        y += 24;
        int urlW = Math.max(140, innerW - 166);
        addInputBox(left, y, urlW, 18, draftAuthUrl, "https://auth.auctionfeed.example", 128,
                v -> draftAuthUrl = v, saveAuthUrlAction);
        addThemedButton(left + urlW + 4, y, 82, 18, "Save Auth URL",
                SkyFlipsButton.Variant.SECONDARY, b -> saveAuthUrlAction.run());
        Button resetHwidBtn = addThemedButton(left + urlW + 90, y, innerW - (urlW + 90), 18, "Reset HWID",
                SkyFlipsButton.Variant.DANGER, b -> {
                    if (!licenseRequestInFlight.compareAndSet(false, true)) return;
                    postFeedback("§e[SkyFlips] Checking account binding...");
                    rebuildWidgets();
                    CompletableFuture.supplyAsync(lm::resetHwid).whenComplete((res, err) -> {
                        Runnable apply = () -> {
                            licenseRequestInFlight.set(false);
                            postFeedback(err != null ? "§c[SkyFlips] Reset error: " + err.getMessage() : res);
                            rebuildWidgets();
                        };
                        if (minecraft != null) minecraft.execute(apply); else licenseRequestInFlight.set(false);
                    });
                });
        resetHwidBtn.active = !busy;
    }

    private void openDiscordInvite() {
        try {
            if (minecraft != null && minecraft.keyboardHandler != null) {
                minecraft.keyboardHandler.setClipboard(DISCORD_INVITE_URL);
            }
        } catch (Throwable ignored) {}
        try {
            Util.getPlatform().openUri(URI.create(DISCORD_INVITE_URL));
        } catch (Throwable ignored) {}
        SoundHelper.playPreviewChime(SniperConfigManager.getEffectiveSoundProfile());
        postFeedback("§9[SkyFlips] §fOpening Discord: §b" + DISCORD_INVITE_URL + " §7(copied)");
    }

    private boolean isShiftPressed() {
        if (minecraft == null) return false;
        try {
            return InputConstants.isKeyDown(minecraft.getWindow(), GLFW.GLFW_KEY_LEFT_SHIFT)
                    || InputConstants.isKeyDown(minecraft.getWindow(), GLFW.GLFW_KEY_RIGHT_SHIFT);
        } catch (Throwable ignored) { return false; }
    }

    private ControlMeta findHoveredControl(int mouseX, int mouseY) {
        for (ControlMeta meta : controlMetas) {
            Button btn = meta.button();
            if (mouseX >= btn.getX() && mouseX <= btn.getX() + btn.getWidth()
                    && mouseY >= btn.getY() && mouseY <= btn.getY() + btn.getHeight()) {
                return meta;
            }
        }
        return null;
    }

    private String formatTierPillText(LicenseManager lm) {
        if (lm.isExpired()) return "EXPIRED";
        String tier = lm.getTier();
        if ("VIP".equalsIgnoreCase(tier)) return "★ VIP SOVEREIGN";
        if ("PREMIUM".equalsIgnoreCase(tier)) return "NORMAL TIER";
        if ("ADVANCED".equalsIgnoreCase(tier)) return "ADVANCED";
        return "FREE TIER";
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float delta) {
        // Backdrop blur
        if (SniperConfigManager.isUiBackdropBlur()) {
            try { extractor.blurBeforeThisStratum(); } catch (Throwable ignored) {}
        }
        extractTransparentBackground(extractor);

        SkyFlipsTheme theme = activeTheme();
        boolean animated = SniperConfigManager.isEffectiveAnimations();
        boolean vip = isVipUser();

        int panelW = computePanelW();
        int panelX = computePanelX(panelW);
        int shellX = panelX - 4;
        int shellY = 4;
        int shellW = panelW + 8;
        int shellH = height - 8;

        // 1. Shell frame
        UiDrawHelper.drawShell(extractor, shellX, shellY, shellW, shellH, theme, animated);

        // Header gradient + bottom divider
        extractor.fillGradient(shellX + 2, shellY + 3, shellX + shellW - 2, HEADER_HEIGHT - 1,
                theme.headerBgTop, theme.headerBgBottom);
        extractor.fill(shellX + 2, HEADER_HEIGHT - 1, shellX + shellW - 2, HEADER_HEIGHT, theme.borderSubtle);

        // Masthead row — brand lockup + pills
        int mastY = 13;
        String brandText = vip ? "✦ SkyFlips Sovereign" : "◆ SkyFlips";
        extractor.text(font, brandText, panelX + 10, mastY,
                vip ? theme.accentHighlight : theme.textPrimary);

        int brandEndX = panelX + 10 + font.width(brandText) + 8;
        LicenseManager lm = LicenseManager.getInstance();
        String tierLabel = formatTierPillText(lm);
        int tierBg = vip ? UiDrawHelper.withAlpha(theme.accentPrimary, 36)
                : lm.isExpired() ? 0xAA3B1219
                : UiDrawHelper.withAlpha(theme.accentPrimary, 24);
        int tierBorder = vip ? theme.accentPrimary : lm.isExpired() ? theme.danger : theme.borderStrong;
        int tierTextCol = vip ? theme.accentHighlight : lm.isExpired() ? theme.danger : theme.accentPrimary;
        int tierW = UiDrawHelper.drawPill(extractor, font, brandEndX, mastY - 2, tierLabel,
                tierBg, tierBorder, tierTextCol);

        boolean connected = AhSniperClient.IS_CONNECTED.get();
        String connLabel = connected ? "● Live Stream" : "● Reconnecting";
        int connX = brandEndX + tierW + 6;
        int discordW = panelW >= 380 ? 68 : 22;
        int themeBtnReserve = panelW >= 320 ? (vip ? 84 : 74) + discordW + 20 : discordW + 16;
        if (connX + font.width(connLabel) + 14 < panelX + panelW - themeBtnReserve) {
            UiDrawHelper.drawPill(extractor, font, connX, mastY - 2, connLabel,
                    connected ? UiDrawHelper.withAlpha(theme.positive, 28) : UiDrawHelper.withAlpha(theme.warning, 28),
                    connected ? UiDrawHelper.withAlpha(theme.positive, 150) : UiDrawHelper.withAlpha(theme.warning, 150),
                    connected ? theme.positive : theme.warning);
        }

        // Input box frames
        for (InputBoxFrame frame : inputFrames) {
            UiDrawHelper.drawInputFrame(extractor, frame.x(), frame.y(), frame.w(), frame.h(), frame.box().isFocused(), theme);
        }

        // Tab-specific content
        JsonObject hoveredFlip = null;
        if (activeTab == Tab.FLIPS) {
            hoveredFlip = renderFlipsTab(extractor, mouseX, mouseY, panelX, panelW, connected, theme, vip);
        } else {
            renderSubTabContent(extractor, panelX, panelW, theme, vip);
        }

        super.extractRenderState(extractor, mouseX, mouseY, delta);

        // Widget tooltips
        if (discordBtn != null
                && mouseX >= discordBtn.getX() && mouseX <= discordBtn.getX() + discordBtn.getWidth()
                && mouseY >= discordBtn.getY() && mouseY <= discordBtn.getY() + discordBtn.getHeight()) {
            extractor.setComponentTooltipForNextFrame(font, List.of(
                    Component.literal("§9§lSkyFlips Official Discord"),
                    Component.literal("§fLive snipes, VIP keys, updates & support"),
                    Component.literal("§bClick to open §fdiscord.gg/example §8(copies link)")
            ), mouseX, mouseY);
        } else if (activeTab == Tab.FLIPS) {
            ControlMeta hoveredControl = findHoveredControl(mouseX, mouseY);
            if (hoveredControl != null) {
                List<Component> tip = List.of(
                        Component.literal(hoveredControl.tooltipTitle()),
                        Component.literal("§7Status: " + hoveredControl.tooltipStatus()),
                        Component.literal("§f" + hoveredControl.tooltipBody()),
                        Component.literal(hoveredControl.tooltipHint())
                );
                extractor.setComponentTooltipForNextFrame(font, tip, mouseX, mouseY);
            } else if (hoveredFlip != null) {
                renderFlipTooltip(extractor, hoveredFlip, mouseX, mouseY);
            }
        }
    }

    private void renderSubTabContent(GuiGraphicsExtractor extractor, int panelX, int panelW,
                                     SkyFlipsTheme theme, boolean vip) {
        int left = panelX + 14;
        int innerW = panelW - 28;

        if (activeTab == Tab.FILTERS) {
            List<String> items = new ArrayList<>(SniperConfigManager.getBlacklistedItems());
            int blHeaderY = filtersBlacklistY;
            extractor.text(font, "Blacklisted Items (" + items.size() + ")", left, blHeaderY - 11, theme.accentHighlight);
            if (items.isEmpty()) {
                UiDrawHelper.drawSectionCard(extractor, left, blHeaderY, innerW, 24, theme, theme.borderStrong, false);
                extractor.text(font, "No items blacklisted. Type a name above or click [✕] on a flip card.", left + 8, blHeaderY + 8, theme.textSecondary);
            } else {
                int y = blHeaderY;
                int availableH = Math.max(20, (height - SUBTAB_FOOTER_HEIGHT - 16) - y);
                int perPage = Math.max(1, Math.min(5, availableH / 20));
                int startIdx = blacklistPage * perPage;
                int endIdx = Math.min(items.size(), startIdx + perPage);
                for (int i = startIdx; i < endIdx; i++) {
                    int rowY = y + (i - startIdx) * 20;
                    UiDrawHelper.drawSectionCard(extractor, left, rowY, innerW - 68, 18, theme, theme.accentPrimary, false);
                    extractor.text(font, UiDrawHelper.truncatePlain(font, "• " + items.get(i), Math.max(40, innerW - 84)), left + 8, rowY + 5, theme.textPrimary);
                }
            }
        } else if (activeTab == Tab.MACROS) {
            int colW = (panelW - 32) / 2;
            int rightX = left - 2 + colW + 8;
            extractor.text(font, "Farming & Auto-Fishing", left - 2, HEADER_HEIGHT + 10, theme.accentHighlight);
            String expPingInfo = "Ping " + AutoExperimentManager.getPlayerPing() + "ms · Eff " + AutoExperimentManager.getEffectiveDelayMs() + "ms";
            extractor.text(font, "Solvers (" + expPingInfo + ")", rightX, HEADER_HEIGHT + 10, theme.accentHighlight);
            String termPingInfo = "Terminal Eff Delay: " + AutoTerminalManager.getEffectiveDelayMs() + "ms";
            extractor.text(font, termPingInfo, rightX, macrosTermInfoY, theme.textSecondary);
        } else if (activeTab == Tab.KEYBINDS) {
            int kLeft = panelX + 12;
            int kInnerW = panelW - 24;
            int colGap = 10;
            int colW = (kInnerW - colGap) / 2;
            int rowH = height < 275 ? 16 : 18;
            int step = rowH + (height < 275 ? 2 : 4);
            int startY = height < 275 ? HEADER_HEIGHT + 22 : HEADER_HEIGHT + 28;
            int resetW = 16;
            int bindW = Math.max(52, Math.min(72, colW / 2 - 4));
            int labelMaxW = Math.max(40, colW - bindW - resetW - 10);

            extractor.text(font, "Keybinds — Click a bind to remap (ESC = Unbind)", kLeft, HEADER_HEIGHT + 7, theme.accentHighlight);
            List<ModKeybindings.KeybindEntry> entries = ModKeybindings.getAllKeybinds();
            for (int i = 0; i < entries.size(); i++) {
                ModKeybindings.KeybindEntry entry = entries.get(i);
                int col = i / 5;
                int row = i % 5;
                int colX = kLeft + col * (colW + colGap);
                int y = startY + row * step;

                UiDrawHelper.drawSectionCard(extractor, colX, y, colW - bindW - resetW - 4, rowH, theme,
                        theme.borderSubtle, false);
                boolean isCapturing = capturingKeybind != null && capturingKeybind.id().equals(entry.id());
                int textColor = isCapturing ? theme.accentHighlight : theme.textPrimary;
                extractor.text(font, UiDrawHelper.truncatePlain(font, entry.label(), labelMaxW),
                        colX + 5, y + Math.max(4, (rowH - 8) / 2), textColor);
            }
        } else if (activeTab == Tab.ATELIER) {
            extractor.text(font, vip ? "Sovereign Atelier — Curated VIP Palettes & Workflow"
                    : "Themes & Preferences — Preview Sovereign VIP Atelier", left, HEADER_HEIGHT + 6, theme.accentHighlight);

            int cardTop = atelierCardTopY;
            int cardBottom = (height - SUBTAB_FOOTER_HEIGHT) - 10;
            int cardH = cardBottom - cardTop;
            if (cardH >= 38) {
                UiDrawHelper.drawSectionCard(extractor, left, cardTop, innerW, cardH, theme,
                        vip ? theme.accentPrimary : theme.accentSecondary, true);
                if (vip) {
                    UiDrawHelper.drawCornerTicks(extractor, left, cardTop, innerW, cardH, 6, theme.accentHighlight);
                    extractor.text(font, "Session Performance Ledger", left + 10, cardTop + 8, theme.accentHighlight);
                    String line1 = String.format(Locale.US,
                            "Flips Seen: %d (Ultra: %d)   |   Inspected: %d   |   Uptime: %s",
                            SessionStatsTracker.getFlipsSeen(),
                            SessionStatsTracker.getUltraFlipsSeen(),
                            SessionStatsTracker.getFlipsInspected(),
                            SessionStatsTracker.getFormattedUptime());
                    extractor.text(font, UiDrawHelper.truncatePlain(font, line1, innerW - 20),
                            left + 10, cardTop + 23, theme.textPrimary);
                    if (cardH >= 48) {
                        String peakName = SessionStatsTracker.getPeakItemName().isEmpty() ? "—"
                                : SessionStatsTracker.getPeakItemName();
                        String line2 = "Est. Inspected Value: +"
                                + AuctionOverlayRenderer.formatCompact(SessionStatsTracker.getEstimatedProfitInspected())
                                + "   |   Peak Seen: +"
                                + AuctionOverlayRenderer.formatCompact(SessionStatsTracker.getPeakProfitSeen())
                                + " (" + peakName + ")";
                        extractor.text(font, UiDrawHelper.truncatePlain(font, line2, innerW - 20),
                                left + 10, cardTop + 36, theme.positive);
                    }
                } else {
                    extractor.text(font, "Unlock Sovereign VIP Atelier", left + 10, cardTop + 8, theme.accentHighlight);
                    if (cardH >= 40) {
                        extractor.text(font,
                                UiDrawHelper.truncatePlain(font, "Includes 5 noble themes, custom chime profiles, compact trader tape, sort & pinning, and Mini-HUD.", innerW - 20),
                                left + 10, cardTop + 24, theme.textSecondary);
                    }
                }
            }
        } else if (activeTab == Tab.LICENSE) {
            LicenseManager lm = LicenseManager.getInstance();
            String statusMsg = lm.getStatusMessage();
            String jwtState = !lm.getJwtToken().isEmpty() ? "§aActive (WSS Ready)" : "§cMissing";
            String uuidShort = LicenseManager.getMojangUuid();
            if (uuidShort.length() > 12) uuidShort = uuidShort.substring(0, 12) + "...";

            UiDrawHelper.drawSectionCard(extractor, left, HEADER_HEIGHT + 10, innerW, 28, theme,
                    vip ? theme.accentPrimary : theme.accentSecondary, true);
            extractor.centeredText(font, statusMsg, width / 2, HEADER_HEIGHT + 15, theme.textPrimary);
            extractor.centeredText(font, "§7Mojang UUID: §f" + uuidShort + " §8| §7Session JWT: " + jwtState,
                    width / 2, HEADER_HEIGHT + 26, theme.textSecondary);
        }

        if (!feedbackMessage.isEmpty()) {
            extractor.centeredText(font, feedbackMessage, width / 2,
                    (height - SUBTAB_FOOTER_HEIGHT) - 11, theme.textPrimary);
        }
    }

    /**
     * Builds (or reuses a cached) sorted + filtered snapshot of flips for this
     * frame. The cache is kept while the revision, sort mode and search are
     * unchanged, and briefly while a card is hovered.
     */
    private List<JsonObject> computeFilteredSortedFlips(boolean vip) {
        String searchNorm = draftSearch != null ? draftSearch.trim().toLowerCase(Locale.ROOT) : "";
        String sortMode = SniperConfigManager.getEffectiveFlipSortMode();
        long currentRev = FLIPS_REVISION.get();
        long nowMs = System.currentTimeMillis();
        boolean freezeAllowed = !hoverFreezeUuid.isEmpty() && nowMs - hoverFreezeStartMs < 1200;
        boolean cacheMatches = cachedSortRevision == currentRev
                && sortMode.equals(cachedSortKey)
                && searchNorm.equals(cachedSearchKey);
        if (cachedSortRevision == -1L || (!freezeAllowed && !cacheMatches)) {
            List<JsonObject> base = AhSniperClient.getSortedFlips();
            List<JsonObject> filtered = new ArrayList<>(base.size());
            for (JsonObject flip : base) {
                if (searchNorm.isEmpty()) {
                    filtered.add(flip);
                    continue;
                }
                String name = AuctionOverlayRenderer.getStringOrDefault(flip, "item_name",
                        AuctionOverlayRenderer.getStringOrDefault(flip, "name", ""))
                        .toLowerCase(Locale.ROOT);
                String id = AuctionOverlayRenderer.getStringOrDefault(flip, "internal_id", "")
                        .toLowerCase(Locale.ROOT);
                String cat = AuctionOverlayRenderer.getStringOrDefault(flip, "category", "")
                        .toLowerCase(Locale.ROOT);
                if (name.contains(searchNorm) || id.contains(searchNorm) || cat.contains(searchNorm)) {
                    filtered.add(flip);
                }
            }
            if (vip) {
                Comparator<JsonObject> comparator = (a, b) -> {
                    String ua = AuctionOverlayRenderer.getStringOrDefault(a, "uuid", "");
                    String ub = AuctionOverlayRenderer.getStringOrDefault(b, "uuid", "");
                    boolean va = isVanished(ua), vb = isVanished(ub);
                    if (va != vb) return va ? 1 : -1;
                    boolean pa = !va && isPinned(ua), pb = !vb && isPinned(ub);
                    if (pa != pb) return pa ? -1 : 1;
                    return switch (sortMode) {
                        case "PROFIT" -> Long.compare(
                                AuctionOverlayRenderer.getLongOrDefault(b, "net_profit",
                                        AuctionOverlayRenderer.getLongOrDefault(b, "profit", 0)),
                                AuctionOverlayRenderer.getLongOrDefault(a, "net_profit",
                                        AuctionOverlayRenderer.getLongOrDefault(a, "profit", 0)));
                        case "MARGIN" -> Double.compare(
                                AuctionOverlayRenderer.getDoubleOrDefault(b, "margin_pct", 0.0),
                                AuctionOverlayRenderer.getDoubleOrDefault(a, "margin_pct", 0.0));
                        case "BUY_PRICE" -> Long.compare(
                                AuctionOverlayRenderer.getLongOrDefault(a, "buy_price", Long.MAX_VALUE),
                                AuctionOverlayRenderer.getLongOrDefault(b, "buy_price", Long.MAX_VALUE));
                        default -> 0;
                    };
                };
                if (!"NEWEST".equals(sortMode) || !PINNED_UUIDS.isEmpty()) {
                    filtered.sort(comparator);
                }
            }
            cachedSortedFlips = filtered;
            cachedSortRevision = currentRev;
            cachedSortKey = sortMode;
            cachedSearchKey = searchNorm;
        }
        return cachedSortedFlips;
    }

    private JsonObject renderFlipsTab(GuiGraphicsExtractor extractor, int mouseX, int mouseY,
                                   int panelX, int panelW, boolean connected, SkyFlipsTheme theme, boolean vip) {
        // Input + Summary Ledger
        boolean showLedger = vip && height >= 255;
        int toolbarY = showLedger ? HEADER_HEIGHT + 19 : HEADER_HEIGHT + 4;
        int listTopY = toolbarY + 22;
        int listBottomY = Math.max(listTopY + 28, height - BOTTOM_DOCK_HEIGHT);
        int listAreaH = listBottomY - listTopY;
        int rowH = computeRowHeight();
        int listWidth = Math.min(width - 32, 564);
        int startX = (width - listWidth) / 2;

        lastListTopY = listTopY;
        lastListBottomY = listBottomY;
        lastListStartX = startX;
        lastListWidth = listWidth;

        if (showLedger) {
            int stripY = HEADER_HEIGHT + 2;
            UiDrawHelper.drawSectionCard(extractor, startX, stripY, listWidth, 14, theme, theme.accentPrimary, false);
            long purse = ScoreboardHelper.getPurseCoins();
            String purseStr = purse >= 0 ? AuctionOverlayRenderer.formatCompact(purse) : "—";
            String peakStr = SessionStatsTracker.getPeakProfitSeen() > 0
                    ? "+" + AuctionOverlayRenderer.formatCompact(SessionStatsTracker.getPeakProfitSeen()) : "—";
            String ledger = String.format(Locale.US,
                    "✦ Ledger · Seen: %d (Ultra %d)  |  Inspected: %d (+%s)  |  Peak: %s  |  Purse: %s",
                    SessionStatsTracker.getFlipsSeen(), SessionStatsTracker.getUltraFlipsSeen(),
                    SessionStatsTracker.getFlipsInspected(),
                    AuctionOverlayRenderer.formatCompact(SessionStatsTracker.getEstimatedProfitInspected()),
                    peakStr, purseStr);
            extractor.centeredText(font, UiDrawHelper.truncatePlain(font, ledger, listWidth - 12),
                    width / 2, stripY + 3, theme.textSecondary);
        }

        List<JsonObject> flips = computeFilteredSortedFlips(vip);
        totalListContentHeight = flips.size() * rowH;
        int maxScroll = Math.max(0, totalListContentHeight - listAreaH);
        scrollOffsetPx = Math.max(0, Math.min(scrollOffsetPx, maxScroll));

        JsonObject hoveredFlip = null;
        boolean hoveredCardThisFrame = false;
        long nowMs = System.currentTimeMillis();

        if (flips.isEmpty()) {
            scrollOffsetPx = 0;
            hoverFreezeUuid = "";
            int emptyTop = listTopY + 8;
            int emptyBottom = Math.min(listBottomY - 6, emptyTop + 82);
            UiDrawHelper.drawSectionCard(extractor, startX, emptyTop, listWidth, emptyBottom - emptyTop, theme, theme.accentPrimary, false);
            String emptyTitle = draftSearch != null && !draftSearch.isBlank()
                    ? "No flips matching \"" + draftSearch.trim() + "\""
                    : Component.translatable("gui.ah_sniper.no_flips").getString();
            extractor.centeredText(font, emptyTitle, width / 2, emptyTop + 12, theme.textPrimary);
            extractor.centeredText(font, connected ? "Live stream active — monitoring Hypixel auctions across 5 valuation lanes."
                            : "Stream reconnecting — open License to sync key or Filters & Host to adjust host.",
                    width / 2, emptyTop + 29, theme.textSecondary);
            extractor.centeredText(font, "Click card to inspect · Right-click or [✕] to blacklist · Keys [1–6] switch tabs",
                    width / 2, emptyTop + 47, theme.textMuted);
        } else {
            long now = AutoInspectManager.estimatedServerNowMs();
            int nonVanishedIndex = 0;
            boolean hasScrollbar = maxScroll > 0;
            int cardRightMargin = hasScrollbar ? 8 : 0;
            int cardDrawW = listWidth - cardRightMargin;
            int dismissW = Math.max(22, font.width("✕") + 10);
            int pinW = vip ? Math.max(20, font.width("★") + 10) : 0;
            boolean compact = SniperConfigManager.isEffectiveCompactCards();

            extractor.enableScissor(startX, listTopY, startX + listWidth, listBottomY);
            for (int i = 0; i < flips.size(); i++) {
                JsonObject flip = flips.get(i);
                int y = listTopY + i * rowH - scrollOffsetPx;

                String uuid = AuctionOverlayRenderer.getStringOrDefault(flip, "uuid", "");
                boolean vanished = isVanished(uuid);
                boolean pinned = vip && !vanished && isPinned(uuid);
                if (!vanished) nonVanishedIndex++;
                if (y + rowH < listTopY || y > listBottomY) continue;

                int displayOrdinal = vanished ? -1 : nonVanishedIndex - 1;
                long profit = AuctionOverlayRenderer.getLongOrDefault(flip, "net_profit",
                        AuctionOverlayRenderer.getLongOrDefault(flip, "profit", 0));
                int cardTop = y + 2;
                int cardBottom = y + rowH - 2;
                boolean isHovered = mouseX >= startX && mouseX <= startX + cardDrawW
                        && mouseY >= Math.max(listTopY, cardTop) && mouseY <= Math.min(listBottomY, cardBottom);

                int cardBg = vanished ? theme.cardVanishedBg
                        : isHovered ? theme.cardHoverBg
                        : (pinned || displayOrdinal == 0) ? theme.cardTopBg : theme.cardBg;
                int borderCol = isHovered ? theme.accentHighlight
                        : (pinned || (!vanished && displayOrdinal == 0)) ? theme.accentPrimary : theme.borderSubtle;
                int accentColor = vanished ? theme.textMuted
                        : pinned ? theme.accentHighlight
                        : displayOrdinal == 0 ? theme.accentPrimary
                        : profit >= 10000000 ? 0xFF22D3EE
                        : profit >= 5000000 ? theme.positive
                        : theme.accentSecondary;

                extractor.fill(startX, cardTop, startX + cardDrawW, cardBottom, cardBg);
                UiDrawHelper.drawBorder(extractor, startX, cardTop, cardDrawW, cardBottom - cardTop, borderCol);
                extractor.fill(startX, cardTop + 1, startX + 3, cardBottom - 1, accentColor);

                if (isHovered) {
                    hoveredFlip = flip;
                    hoveredCardThisFrame = true;
                    if (!uuid.equals(hoverFreezeUuid)) {
                        hoverFreezeUuid = uuid;
                        hoverFreezeStartMs = nowMs;
                    }
                }

                boolean vipLocked = SniperConfigManager.isFlipVipLocked(flip);
                String name = AuctionOverlayRenderer.getStringOrDefault(flip, "item_name",
                        AuctionOverlayRenderer.getStringOrDefault(flip, "name", "Unknown Item"));
                String tier = AuctionOverlayRenderer.getStringOrDefault(flip, "tier", "COMMON");
                String rarityPrefix = getRarityColor(tier);

                long buyPrice = AuctionOverlayRenderer.getLongOrDefault(flip, "buy_price", 0);
                double margin = AuctionOverlayRenderer.getDoubleOrDefault(flip, "margin_pct", 0.0);
                String bedBadge;
                int bedColor;
                if (vanished) {
                    bedBadge = "VANISHED";
                    bedColor = theme.danger;
                } else {
                    long startMs = JsonUtil.getLong(flip, "auction_start_ms",
                            JsonUtil.getLong(flip, "timestamp", 0));
                    long elapsed = now - startMs;
                    if (startMs > 0 && elapsed < 20000) {
                        double bedSec = Math.max(0, (20000 - elapsed) / 1000.0);
                        bedBadge = String.format(Locale.US, "BED %.1fs", bedSec);
                        bedColor = theme.warning;
                    } else {
                        bedBadge = "READY";
                        bedColor = theme.positive;
                    }
                }
                int dismissX = startX + cardDrawW - dismissW;
                int pinX = dismissX - pinW;

                if (compact) {
                    // Trader tape: single densely-packed line
                    int lineY = y + (rowH - 8) / 2;
                    String rightStr = "+" + AuctionOverlayRenderer.formatCompact(profit)
                            + String.format(Locale.US, " (%.0f%%) ", margin) + "· " + bedBadge;
                    int rightW = font.width(rightStr) + pinW + dismissW + 8;
                    int nameMaxW = Math.max(40, cardDrawW - rightW - 14);
                    String nameStyle = vipLocked ? "§d" : vanished ? "§7" : rarityPrefix;
                    String rawTitle = vipLocked ? "🔒 VIP Flip" : (pinned ? "★ " : "") + name;
                    extractor.text(font, nameStyle + truncateStyled(nameStyle, rawTitle, nameMaxW), startX + 8, lineY, theme.textPrimary);

                    int infoEndX = (vip ? pinX : dismissX) - 6;
                    int bedW = font.width(bedBadge);
                    extractor.text(font, bedBadge, infoEndX - bedW, lineY, bedColor);
                    String profStr = "+" + AuctionOverlayRenderer.formatCompact(profit)
                            + " (" + String.format(Locale.US, "%.0f%%", margin) + ")";
                    int profW = font.width(profStr);
                    if (infoEndX - bedW - profW - 14 > startX + 90) {
                        extractor.text(font, profStr, infoEndX - bedW - profW - 8, lineY, theme.positive);
                    }
                    if (vip) extractor.centeredText(font, pinned ? "§6★" : "§8☆", pinX + pinW / 2, lineY, pinned ? theme.accentHighlight : theme.textMuted);
                    extractor.centeredText(font, "§c✕", dismissX + dismissW / 2, lineY, theme.danger);
                } else {
                    // Rich two-line card
                    String rightBadge = "";
                    int rightBadgeColor = theme.accentHighlight;
                    if (!vanished) {
                        if (vipLocked) {
                            rightBadge = profit >= 10000000 ? "🔒 VIP ULTRA" : "🔒 VIP 5M+";
                            rightBadgeColor = 0xFFD8B4FE;
                        } else if (pinned) {
                            rightBadge = "★ PINNED";
                            rightBadgeColor = theme.accentHighlight;
                        } else if (displayOrdinal == 0) {
                            rightBadge = "★ NEWEST";
                            rightBadgeColor = theme.accentHighlight;
                        } else if (profit >= 10000000) {
                            rightBadge = "⚡ ULTRA";
                            rightBadgeColor = 0xFF67E8F9;
                        } else if (profit >= 5000000) {
                            rightBadge = "HIGH PROFIT";
                            rightBadgeColor = theme.positive;
                        }
                    }
                    int rightBadgeW = rightBadge.isEmpty() ? 0 : font.width(rightBadge) + 12;
                    int topLineY = rowH <= 32 ? y + 5 : y + 6;
                    int bottomLineY = rowH <= 32 ? y + 17 : y + 20;
                    String nameStyle = vipLocked ? "§d§l" : vanished ? "§7" : rarityPrefix;
                    String rawTitleText = vipLocked ? "🔒 VIP Supporter Flip (5M+ / Ultra)" : name;
                    String displayName = nameStyle + truncateStyled(nameStyle, rawTitleText,
                            Math.max(40, cardDrawW - rightBadgeW - 16));
                    extractor.text(font, displayName, startX + 8, topLineY,
                            vanished ? theme.textMuted : theme.textPrimary);
                    if (!rightBadge.isEmpty()) {
                        extractor.text(font, rightBadge, startX + cardDrawW - font.width(rightBadge) - 7, topLineY, rightBadgeColor);
                    }

                    String buyFormatted = vipLocked ? "Buy: §8§k99.9M§r §7(VIP)"
                            : "Buy: §e" + AuctionOverlayRenderer.formatCompact(buyPrice);
                    String profitFormatted = String.format(Locale.US, "§a+%s §7(%.1f%%)",
                            AuctionOverlayRenderer.formatCompact(profit), margin);
                    extractor.text(font, buyFormatted, startX + 8, bottomLineY, theme.warning);
                    int buyW = font.width(buyFormatted);
                    int profitX = Math.max(startX + 102, startX + 8 + buyW + 10);
                    int actionLeftX = vip ? pinX : dismissX;
                    if (profitX < actionLeftX - 42) {
                        extractor.text(font, profitFormatted, profitX, bottomLineY, theme.positive);
                    }
                    int curX = profitX + font.width(profitFormatted) + 10;
                    int badgeMaxX = actionLeftX - 4;
                    String catStr = AuctionOverlayRenderer.getStringOrDefault(flip, "category", "");
                    if (!catStr.isEmpty() && cardDrawW >= 320) {
                        String cat = "[" + catStr + "]";
                        int catW = font.width(cat);
                        if (curX + catW <= badgeMaxX - 50) {
                            extractor.text(font, cat, curX, bottomLineY, theme.textSecondary);
                            curX += catW + 6;
                        }
                    }
                    int bedW = font.width(bedBadge);
                    if (curX + bedW <= badgeMaxX) {
                        extractor.text(font, bedBadge, curX, bottomLineY, bedColor);
                    }
                    if (vip) extractor.centeredText(font, pinned ? "§6★" : "§8☆", pinX + pinW / 2, bottomLineY, pinned ? theme.accentHighlight : theme.textMuted);
                    extractor.centeredText(font, "✕", dismissX + dismissW / 2, bottomLineY, theme.danger);
                }
            }

            extractor.disableScissor();

            if (!hoveredCardThisFrame) hoverFreezeUuid = "";

            // Scrollbar
            if (hasScrollbar) {
                int trackX = startX + listWidth - 5;
                extractor.fill(trackX, listTopY + 2, trackX + 4, listBottomY - 2, UiDrawHelper.withAlpha(theme.surfaceBg, 180));
                int thumbH = Math.max(16, (int) ((double) listAreaH * listAreaH / Math.max(1, totalListContentHeight)));
                int thumbRange = Math.max(1, listAreaH - 4 - thumbH);
                int thumbY = listTopY + 2 + (int) Math.round((double) scrollOffsetPx / maxScroll * thumbRange);
                extractor.fill(trackX, thumbY, trackX + 4, thumbY + thumbH,
                        draggingScrollbar ? theme.accentHighlight : theme.accentPrimary);
            }
        }

        // 2. Bottom control dock — two-row layout with themed tinted background
        int dockTop = height - BOTTOM_DOCK_HEIGHT;
        extractor.fillGradient(panelX - 2, dockTop, panelX + panelW + 2, height - 6,
                theme.headerBgBottom, theme.shellBgBottom);
        extractor.fill(panelX - 2, dockTop, panelX + panelW + 2, dockTop + 1, theme.borderSubtle);

        ControlMeta hoveredControl = findHoveredControl(mouseX, mouseY);
        String descStripText;
        if (hoveredControl != null) {
            descStripText = theme.chatAccent + "ⓘ §f" + hoveredControl.shortSummary();
        } else if (!feedbackMessage.isEmpty()) {
            descStripText = feedbackMessage;
        } else if (hoveredFlip != null) {
            long hProfit = AuctionOverlayRenderer.getLongOrDefault(hoveredFlip, "net_profit",
                    AuctionOverlayRenderer.getLongOrDefault(hoveredFlip, "profit", 0));
            if (SniperConfigManager.isFlipVipLocked(hoveredFlip)) {
                descStripText = "§d🔒 VIP Locked Flip §8(§a+" + AuctionOverlayRenderer.formatCompact(hProfit)
                        + "§8) §7— Upgrade at §bauctionfeed.example §7to unlock";
            } else {
                String hName = AuctionOverlayRenderer.getStringOrDefault(hoveredFlip, "item_name",
                        AuctionOverlayRenderer.getStringOrDefault(hoveredFlip, "name", "Flip"));
                descStripText = theme.chatAccent + "✦ §f" + hName + " §8(§a+"
                        + AuctionOverlayRenderer.formatCompact(hProfit)
                        + "§8) §7— Click: Inspect · " + (vip ? "★ Pin · " : "")
                        + "Right-Click/✕: Blacklist";
            }
        } else {
            descStripText = "Hover controls or cards for details · Click card: Inspect · "
                    + (vip ? "★ Pin · " : "")
                    + "Right-Click/✕: Blacklist";
        }
        extractor.centeredText(font, UiDrawHelper.truncatePlain(font, descStripText, panelW - 12),
                width / 2, dockTop + 7, theme.textSecondary);

        return hoveredFlip;
    }

    private void renderFlipTooltip(GuiGraphicsExtractor extractor, JsonObject hoveredFlip, int mouseX, int mouseY) {
        List<Component> tooltipLines = new ArrayList<>();
        long profit = AuctionOverlayRenderer.getLongOrDefault(hoveredFlip, "net_profit",
                AuctionOverlayRenderer.getLongOrDefault(hoveredFlip, "profit", 0));
        double margin = AuctionOverlayRenderer.getDoubleOrDefault(hoveredFlip, "margin_pct", 0.0);

        if (SniperConfigManager.isFlipVipLocked(hoveredFlip)) {
            tooltipLines.add(Component.literal("§d§l🔒 VIP Supporter Flip"));
            tooltipLines.add(Component.literal(String.format(Locale.US, "§aEstimated Net Profit: +%,d (%.1f%%)", profit, margin)));
            tooltipLines.add(Component.literal("§7Item name, buy price, and auction inspection"));
            tooltipLines.add(Component.literal("§7are locked for §d5M+ §7and §b[⚡ ULTRA] §7flips."));
            tooltipLines.add(Component.literal("§eUpgrade to VIP on §bauctionfeed.example §eto unlock!"));
            extractor.setComponentTooltipForNextFrame(font, tooltipLines, mouseX, mouseY);
            return;
        }

        String itemName = AuctionOverlayRenderer.getStringOrDefault(hoveredFlip, "item_name",
                AuctionOverlayRenderer.getStringOrDefault(hoveredFlip, "name", "Auction Flip"));
        long buyPrice = AuctionOverlayRenderer.getLongOrDefault(hoveredFlip, "buy_price", 0);
        String conf = AuctionOverlayRenderer.getStringOrDefault(hoveredFlip, "confidence_label", "");

        tooltipLines.add(Component.literal("§6§l" + itemName));
        tooltipLines.add(Component.literal(
                String.format(Locale.US, "§eBuy: §f%,d §8| §aProfit: +%,d (%.1f%%)", buyPrice, profit, margin)));
        if (!conf.isEmpty()) {
            tooltipLines.add(Component.literal("§7Confidence: §b" + conf));
        }

        // Detailed calculations valuation breakdown
        if (AuctionOverlayRenderer.hasNonNull(hoveredFlip, "calculations")
                && hoveredFlip.get("calculations").isJsonArray()) {
            JsonArray calcs = hoveredFlip.getAsJsonArray("calculations");
            if (calcs != null && !calcs.isEmpty()) {
                tooltipLines.add(Component.literal("§6Valuation Breakdown:"));
                for (JsonElement elem : calcs) {
                    if (elem != null && !elem.isJsonNull()) {
                        if (elem.isJsonObject()) {
                            JsonObject calc = elem.getAsJsonObject();
                            String label = AuctionOverlayRenderer.getStringOrDefault(calc, "label", "Upgrade");
                            long val = AuctionOverlayRenderer.getLongOrDefault(calc, "value", 0);
                            tooltipLines.add(Component.literal("§8  • §7" + label + ": §e+" + AuctionOverlayRenderer.formatCompact(val)));
                        } else if (elem.isJsonPrimitive()) {
                            tooltipLines.add(Component.literal("§7  → §f" + elem.getAsString()));
                        }
                    }
                }
            }
        }

        long resell = AuctionOverlayRenderer.getLongOrDefault(hoveredFlip, "target_resell_price",
                AuctionOverlayRenderer.getLongOrDefault(hoveredFlip, "target_resell", -1));
        if (resell > 0) {
            tooltipLines.add(Component.literal(String.format(Locale.US, "§aTarget Resell: §e%,d", resell)));
        }
        tooltipLines.add(Component.literal("§7• Left-Click: §fInspect auction"));
        if (isVipUser()) {
            tooltipLines.add(Component.literal("§7• Click §6★§7: §ePin / Unpin to top"));
        }
        tooltipLines.add(Component.literal("§7• Right-Click / §c✕§7: §cAdd to Blacklist"));
        extractor.setComponentTooltipForNextFrame(font, tooltipLines, mouseX, mouseY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (activeTab == Tab.FLIPS) {
            int listAreaH = Math.max(24, lastListBottomY - lastListTopY);
            int maxScroll = Math.max(0, totalListContentHeight - listAreaH);
            if (maxScroll > 0 && mouseX >= lastListStartX && mouseX <= lastListStartX + lastListWidth
                    && mouseY >= lastListTopY && mouseY <= lastListBottomY) {
                scrollOffsetPx = Math.max(0, Math.min(maxScroll,
                        scrollOffsetPx - (int) Math.round(verticalAmount * 22)));
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (draggingScrollbar && activeTab == Tab.FLIPS) {
            int listAreaH = Math.max(24, lastListBottomY - lastListTopY);
            int maxScroll = Math.max(0, totalListContentHeight - listAreaH);
            if (maxScroll > 0) {
                int thumbH = Math.max(16, (int) ((double) listAreaH * listAreaH / Math.max(1, totalListContentHeight)));
                int thumbRange = Math.max(1, listAreaH - 4 - thumbH);
                double relY = event.y() - (lastListTopY + 2) - scrollbarDragOffsetY;
                double ratio = Math.max(0.0, Math.min(1.0, relY / thumbRange));
                scrollOffsetPx = (int) Math.round(ratio * maxScroll);
                return true;
            }
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        draggingScrollbar = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();

        if (capturingKeybind != null) {
            KeyMapping mapping = capturingKeybind.mappingSupplier().get();
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                ModKeybindings.bindKey(mapping, InputConstants.UNKNOWN);
                postFeedback("§e[Keybinds] Unbound §f" + capturingKeybind.label());
            } else {
                InputConstants.Key key = InputConstants.getKey(event);
                ModKeybindings.bindKey(mapping, key);
                SoundHelper.playCountdownBeat(1.6f);
                postFeedback("§a[Keybinds] Bound §f" + capturingKeybind.label() + " §ato §e" + ModKeybindings.getBoundKeyLabel(mapping));
            }
            capturingKeybind = null;
            rebuildWidgets();
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            if (getFocused() instanceof EditBox focusedBox) {
                Runnable action = inputSubmitActions.get(focusedBox);
                if (action != null) { action.run(); return true; }
            }
        }

        boolean textBoxFocused = getFocused() instanceof EditBox;
        if (!textBoxFocused) {
            if ((ModKeybindings.keyOpenGui != null && ModKeybindings.keyOpenGui.matches(event))
                    || (ModKeybindings.keyOpenGui == null && keyCode == GLFW.GLFW_KEY_K)) {
                onClose();
                return true;
            }
            if (keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_6) {
                Tab[] tabs = Tab.values();
                int idx = keyCode - GLFW.GLFW_KEY_1;
                if (idx >= 0 && idx < tabs.length && tabs[idx] != activeTab) {
                    activeTab = tabs[idx];
                    capturingKeybind = null;
                    feedbackMessage = "";
                    rebuildWidgets();
                }
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean fromMouse) {
        if (capturingKeybind != null) {
            if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                capturingKeybind = null;
                boolean handled = super.mouseClicked(event, fromMouse);
                if (!handled || capturingKeybind == null) rebuildWidgets();
                return true;
            }
            KeyMapping mapping = capturingKeybind.mappingSupplier().get();
            ModKeybindings.bindKey(mapping, InputConstants.Type.MOUSE.getOrCreate(event.button()));
            SoundHelper.playCountdownBeat(1.6f);
            postFeedback("§a[Keybinds] Bound §f" + capturingKeybind.label() + " §ato §e" + ModKeybindings.getBoundKeyLabel(mapping));
            capturingKeybind = null;
            rebuildWidgets();
            return true;
        }

        // Safely forward clicks to text inputs (ensures they remain clickable)
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            double mx = event.x();
            double my = event.y();
            for (InputBoxFrame frame : inputFrames) {
                if (mx >= frame.x() && mx <= frame.x() + frame.w()
                        && my >= frame.y() && my <= frame.y() + frame.h()) {
                    if (super.mouseClicked(event, fromMouse)) return true;
                    setFocused(frame.box());
                    frame.box().setFocused(true);
                    return true;
                }
            }
        }

        if (activeTab == Tab.FLIPS) {
            int btn = event.button();
            if (btn == GLFW.GLFW_MOUSE_BUTTON_LEFT || btn == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
                double mouseX = event.x();
                double mouseY = event.y();
                int listTopY = lastListTopY;
                int listBottomY = lastListBottomY;
                int listWidth = lastListWidth;
                int startX = lastListStartX;
                int listAreaH = Math.max(24, listBottomY - listTopY);
                int maxScroll = Math.max(0, totalListContentHeight - listAreaH);

                if (btn == GLFW.GLFW_MOUSE_BUTTON_LEFT && maxScroll > 0
                        && mouseX >= startX + listWidth - 8 && mouseX <= startX + listWidth
                        && mouseY >= listTopY && mouseY <= listBottomY) {
                    draggingScrollbar = true;
                    int thumbH = Math.max(16, (int) ((double) listAreaH * listAreaH / Math.max(1, totalListContentHeight)));
                    int thumbRange = Math.max(1, listAreaH - 4 - thumbH);
                    int thumbY = listTopY + 2 + (int) Math.round((double) scrollOffsetPx / maxScroll * thumbRange);
                    scrollbarDragOffsetY = (mouseY >= thumbY && mouseY <= thumbY + thumbH)
                            ? (int) (mouseY - thumbY) : thumbH / 2;
                    return true;
                }

                if (mouseY >= listTopY && mouseY <= listBottomY) {
                    int rowH = computeRowHeight();
                    int cardDrawW = maxScroll > 0 ? listWidth - 8 : listWidth;
                    boolean vip = isVipUser();
                    int dismissW = Math.max(22, font.width("✕") + 10);
                    int pinW = vip ? Math.max(20, font.width("★") + 10) : 0;
                    List<JsonObject> flips = cachedSortedFlips;

                    for (int i = 0; i < flips.size(); i++) {
                        JsonObject flip = flips.get(i);
                        int y = listTopY + i * rowH - scrollOffsetPx;
                        int cardTop = y + 2;
                        int cardBottom = y + rowH - 2;
                        if (cardBottom < listTopY || cardTop > listBottomY) continue;
                        if (mouseX >= startX && mouseX <= startX + cardDrawW
                                && mouseY >= Math.max(listTopY, cardTop) && mouseY <= Math.min(listBottomY, cardBottom)) {
                            if (SniperConfigManager.isFlipVipLocked(flip)) {
                                long lockedProfit = AuctionOverlayRenderer.getLongOrDefault(flip, "net_profit",
                                        AuctionOverlayRenderer.getLongOrDefault(flip, "profit", 0));
                                postFeedback("§d[SkyFlips] §c🔒 This +" + AuctionOverlayRenderer.formatCompact(lockedProfit)
                                        + " flip requires VIP! Upgrade at §bauctionfeed.example");
                                return true;
                            }
                            int dismissX = startX + cardDrawW - dismissW;
                            int pinX = dismissX - pinW;
                            boolean clickedBlacklistIcon = mouseX >= dismissX;
                            boolean clickedPinIcon = vip && btn == GLFW.GLFW_MOUSE_BUTTON_LEFT
                                    && mouseX >= pinX && mouseX < dismissX;
                            if (clickedPinIcon) {
                                String uuid = AuctionOverlayRenderer.getStringOrDefault(flip, "uuid", "");
                                boolean pinned = togglePin(uuid);
                                String itemName = AuctionOverlayRenderer.getStringOrDefault(flip, "item_name", "Flip");
                                postFeedback(activeTheme().chatAccent + (pinned ? "★ Pinned: §f" : "☆ Unpinned: §f") + itemName);
                                cachedSortRevision = -1L;
                                return true;
                            }
                            if (btn == GLFW.GLFW_MOUSE_BUTTON_RIGHT || clickedBlacklistIcon) {
                                String itemName = AuctionOverlayRenderer.getStringOrDefault(flip, "item_name",
                                        AuctionOverlayRenderer.getStringOrDefault(flip, "name", ""));
                                String internalId = AuctionOverlayRenderer.getStringOrDefault(flip, "internal_id", "");
                                String target = !itemName.isEmpty() ? itemName : internalId;
                                if (!target.isEmpty()) {
                                    boolean added = SniperConfigManager.addBlacklistedItem(target);
                                    List<JsonObject> updated = new ArrayList<>(cachedSortedFlips);
                                    updated.remove(flip);
                                    cachedSortedFlips = updated;
                                    cachedSortRevision = -1L;
                                    hoverFreezeUuid = "";
                                    postFeedback(added
                                            ? "§a[SkyFlips] Added '§f" + target + "§a' to blacklist."
                                            : "§e[SkyFlips] '§f" + target + "§e' is already blacklisted.");
                                    rebuildWidgets();
                                    return true;
                                }
                            } else {
                                String rawUuid = AuctionOverlayRenderer.getStringOrDefault(flip, "uuid", "");
                                String uuid = AutoInspectManager.sanitizeUuid(rawUuid);
                                if (AutoInspectManager.isValidUuid(uuid)) {
                                    AutoInspectManager.endSniperSession();
                                    AuctionOverlayRenderer.setLastInspectedFlip(flip);
                                    if (minecraft != null && minecraft.getConnection() != null) {
                                        minecraft.getConnection().sendCommand("viewauction " + uuid);
                                    }
                                    onClose();
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return super.mouseClicked(event, fromMouse);
    }

    @Override
    public void onClose() {
        capturingKeybind = null;
        super.onClose();
    }

    public boolean isPauseScreen() {
        return false;
    }
}

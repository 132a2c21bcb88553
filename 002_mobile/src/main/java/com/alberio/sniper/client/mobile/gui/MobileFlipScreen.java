package com.alberio.sniper.client.mobile.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;
import com.alberio.sniper.client.mobile.AhSniperMobileClient;
import com.alberio.sniper.client.mobile.AutoExperimentManager;
import com.alberio.sniper.client.mobile.AutoFishingManager;
import com.alberio.sniper.client.mobile.AutoInspectManager;
import com.alberio.sniper.client.mobile.AutoTerminalManager;
import com.alberio.sniper.client.mobile.FarmingMacroManager;
import com.alberio.sniper.client.mobile.FarmingPreset;
import com.alberio.sniper.client.mobile.JsonUtil;
import com.alberio.sniper.client.mobile.LicenseManager;
import com.alberio.sniper.client.mobile.MobileConfigManager;
import com.alberio.sniper.client.mobile.ModKeybindings;
import com.alberio.sniper.client.mobile.RamOptimizer;
import com.alberio.sniper.client.mobile.ScoreboardHelper;
import com.alberio.sniper.client.mobile.SessionStatsTracker;
import com.alberio.sniper.client.mobile.SoundHelper;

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

@Environment(EnvType.CLIENT)
public class MobileFlipScreen extends Screen {
    private static final int ROW_HEIGHT_SPACIOUS = 40;
    private static final int ROW_HEIGHT_COMPACT = 26;
    private static final int HEADER_HEIGHT = 66;
    private static final int BOTTOM_DOCK_HEIGHT = 78;
    private static final int SUBTAB_FOOTER_HEIGHT = 34;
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

    private record ControlMeta(
            Button button, 
            String shortSummary, 
            String tooltipTitle, 
            String tooltipStatus, 
            String tooltipBody, 
            String tooltipHint
    ) {}

    private record InputBoxFrame(EditBox box, int x, int y, int w, int h) {}

    private final List<ControlMeta> controlMetas = new ArrayList<>();
    private final List<InputBoxFrame> inputFrames = new ArrayList<>();
    private final Map<EditBox, Runnable> inputSubmitActions = new LinkedHashMap<>();

    private Tab activeTab = Tab.FLIPS;
    private Button discordBtn;
    private ModKeybindings.KeybindEntry capturingKeybind = null;
    private String feedbackMessage = "";
    private int blacklistPage = 0;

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

    private int macrosTermInfoY = 206;
    private int atelierCardTopY = 196;
    private int filtersBlacklistY = 186;

    private int scrollOffsetPx = 0;
    private int totalListContentHeight = 0;
    private int lastListStartX = 0;
    private int lastListWidth = 300;
    private int lastListTopY = 90;
    private int lastListBottomY = 200;

    private boolean draggingScrollbar = false;
    private int scrollbarDragOffsetY = 0;
    private boolean touchingFlipList = false;
    private boolean listTouchDragged = false;
    private double touchStartX = 0;
    private double touchStartY = 0;
    private double lastTouchY = 0;

    private long hoverFreezeStartMs = 0;
    private String hoverFreezeUuid = "";

    private final AtomicBoolean licenseRequestInFlight = new AtomicBoolean(false);

    private static final int MAX_VANISHED_UUID_CACHE = 512;
    private static final Set<String> VANISHED_UUIDS = Collections.synchronizedSet(new LinkedHashSet<>());
    private static final Set<String> PINNED_UUIDS = Collections.synchronizedSet(new LinkedHashSet<>());

    public static final AtomicLong FLIPS_REVISION = new AtomicLong(0L);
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
        uuid = uuid.trim();
        String clean = normalizeUuidKey(uuid);
        synchronized (VANISHED_UUIDS) {
            if (!clean.isEmpty()) {
                VANISHED_UUIDS.remove(clean);
                VANISHED_UUIDS.add(clean);
            }
            VANISHED_UUIDS.remove(uuid);
            VANISHED_UUIDS.add(uuid);
            // Evict the oldest entries once the cache is full.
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
        uuid = uuid.trim();
        String clean = normalizeUuidKey(uuid);
        synchronized (VANISHED_UUIDS) {
            return VANISHED_UUIDS.contains(clean) || VANISHED_UUIDS.contains(uuid);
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
            if (!PINNED_UUIDS.contains(clean)) {
                PINNED_UUIDS.add(clean);
                while (PINNED_UUIDS.size() > 64) {
                    Iterator<String> it = PINNED_UUIDS.iterator();
                    if (!it.hasNext()) break;
                    it.next();
                    it.remove();
                }
                nowPinned = true;
            } else {
                PINNED_UUIDS.remove(clean);
                nowPinned = false;
            }
        }
        FLIPS_REVISION.incrementAndGet();
        return nowPinned;
    }

    private static String normalizeUuidKey(String uuid) {
        if (uuid == null) return "";
        return uuid.trim().replace("-", "").replaceAll("[^a-fA-F0-9]", "").toLowerCase(Locale.ROOT);
    }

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

    public MobileFlipScreen() {
        super(Component.literal("SkyFlips Mobile Control Hub"));
    }

    public boolean isBlockingAutoInspect() {
        if (activeTab != Tab.FLIPS) return true;
        if (getFocused() instanceof EditBox) return true;
        for (EditBox box : inputSubmitActions.keySet()) {
            if (box.isFocused()) return true;
        }
        for (InputBoxFrame frame : inputFrames) {
            if (frame.box().isFocused()) return true;
        }
        return false;
    }

    private SkyFlipsTheme activeTheme() {
        return MobileConfigManager.getActiveTheme();
    }

    private boolean isVipUser() {
        return MobileConfigManager.hasVipMinProfitAccess();
    }

    private int computeRowHeight() {
        if (MobileConfigManager.isEffectiveCompactCards()) return ROW_HEIGHT_COMPACT;
        return height < 260 ? 32 : ROW_HEIGHT_SPACIOUS;
    }

    private int computePanelW() {
        return Math.min(width - 14, 580);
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
        // Avoid leaving a dangling formatting code character.
        if (cur.endsWith("§")) cur = cur.substring(0, cur.length() - 1);
        return cur.trim() + "..";
    }

    private void ensureDraftsInitialized() {
        if (draftsInitialized) return;
        draftsInitialized = true;
        draftMinProfit = MobileConfigManager.getFormattedMinProfit();
        draftHost = MobileConfigManager.getServerHost();
        draftLanToken = MobileConfigManager.getLanToken();
        
        FarmingPreset activePreset = MobileConfigManager.getActiveFarmingPreset();
        draftFarmPrimary = activePreset != null ? activePreset.getPrimaryKeys() : "W+A";
        draftFarmReturn = activePreset != null ? activePreset.getReturnKeys() : "W+D";
        draftFarmYaw = String.format(Locale.US, "%.1f", activePreset != null ? activePreset.getTargetYaw() : 45.0f);
        draftFarmPitch = String.format(Locale.US, "%.1f", activePreset != null ? activePreset.getTargetPitch() : 0.0f);
        draftFarmPresetName = "";
        
        draftAuthUrl = LicenseManager.getInstance().getAuthServerUrl();
    }

    private void syncPresetKeyDrafts() {
        FarmingPreset activePreset = MobileConfigManager.getActiveFarmingPreset();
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
        this.feedbackMessage = msg;
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.sendOverlayMessage(Component.literal(msg));
        }
    }

    private void registerDescribedButton(
            int x, int y, int w, int h, String label, SkyFlipsButton.Variant variant, Button.OnPress onPress,
            String shortSummary, String tooltipTitle, String tooltipStatus, String tooltipBody, String tooltipHint
    ) {
        SkyFlipsButton btn = new SkyFlipsButton(x, y, w, h, Component.literal(label), onPress, variant, this::activeTheme);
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

    private EditBox addInputBox(int x, int y, int w, int h, String value, String hint, int maxLen, Consumer<String> onChange, Runnable onSubmit) {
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
        if (onSubmit != null) {
            inputSubmitActions.put(box, onSubmit);
        }
        return box;
    }

    private EditBox addInputBox(int x, int y, int w, int h, String value, String hint, int maxLen, Consumer<String> onChange) {
        return addInputBox(x, y, w, h, value, hint, maxLen, onChange, null);
    }

    private String getModePurposeDescription(AutoInspectManager.AutoBuyMode mode) {
        return switch (mode) {
            case SEMI_ULTRA -> "Auto-buys Ultra flips (>=10M & high confidence) and opens standard flips for manual tap.";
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

        int rightEdge = panelX + panelW - 7;
        if (panelW >= 300) {
            int btnW = vip ? 80 : 72;
            int btnX = rightEdge - btnW;
            if (vip) {
                SkyFlipsTheme theme = activeTheme();
                addThemedButton(btnX, 11, btnW, 18, "✦ " + theme.shortLabel, SkyFlipsButton.Variant.PRIMARY, b -> {
                    SkyFlipsTheme next = MobileConfigManager.cycleUiTheme();
                    SoundHelper.playPreviewChime(MobileConfigManager.getEffectiveSoundProfile());
                    postFeedback(next.chatAccent + "✦ Atelier Theme: §f" + next.displayName);
                    rebuildWidgets();
                });
            } else {
                addThemedButton(btnX, 11, btnW, 18, "★ Atelier", SkyFlipsButton.Variant.VIP_LOCKED, b -> {
                    activeTab = Tab.ATELIER;
                    feedbackMessage = "";
                    rebuildWidgets();
                });
            }
            rightEdge = btnX - 5;
        }

        int discordW = panelW >= 360 ? 66 : 24;
        String discordLabel = panelW >= 360 ? "Discord" : "";
        discordBtn = addThemedButton(rightEdge - discordW, 11, discordW, 18, discordLabel, SkyFlipsButton.Variant.DISCORD, b -> {
            openDiscordInvite();
        });

        initTabBar(panelX, panelW, 38, vip);

        switch (activeTab) {
            case FLIPS -> initFlipsTab(panelX, panelW);
            case FILTERS -> initFiltersTab(panelX, panelW);
            case MACROS -> initMacrosTab(panelX, panelW);
            case KEYBINDS -> initKeybindsTab(panelX, panelW);
            case ATELIER -> initAtelierTab(panelX, panelW);
            case LICENSE -> initLicenseTab(panelX, panelW);
        }

        if (activeTab != Tab.FLIPS) {
            int footerH = height >= 260 ? 24 : 20;
            int footerY = height - footerH - 4;
            int backW = 104;
            int closeW = 64;
            int totalW = backW + closeW + 6;
            int startX = (width - totalW) / 2;
            addThemedButton(startX, footerY, backW, footerH, "← Live Flips", SkyFlipsButton.Variant.SECONDARY, b -> {
                activeTab = Tab.FLIPS;
                capturingKeybind = null;
                rebuildWidgets();
            });
            addThemedButton(startX + backW + 6, footerY, closeW, footerH, "Close", SkyFlipsButton.Variant.SECONDARY, b -> onClose());
        }
    }

    private void initTabBar(int panelX, int panelW, int tabY, boolean vip) {
        Tab[] tabs = Tab.values();
        int gap = 4;
        int innerW = panelW - 14;
        int tabW = (innerW - gap * (tabs.length - 1)) / tabs.length;
        boolean compactLabels = tabW < 78;
        int tabH = height >= 260 ? 22 : 19;
        int x = panelX + 7;
        for (Tab t : tabs) {
            boolean isActive = (t == activeTab);
            String label = t.getLabel(vip, compactLabels);
            if (isActive && vip) label = "✦ " + label;
            addThemedButton(x, tabY, tabW, tabH, label, isActive ? SkyFlipsButton.Variant.TAB_ACTIVE : SkyFlipsButton.Variant.TAB_INACTIVE, b -> {
                activeTab = t;
                capturingKeybind = null;
                feedbackMessage = "";
                rebuildWidgets();
            });
            x += tabW + gap;
        }
    }

    private void initFlipsTab(int panelX, int panelW) {
        boolean vip = isVipUser();
        boolean showLedger = vip && height >= 255;
        int toolbarY = showLedger ? 85 : 70;
        int listW = Math.min(width - 20, 564);
        int startX = (width - listW) / 2;
        int sortW = listW >= 400 ? 92 : 70;
        int densityW = listW >= 400 ? 80 : 62;
        int searchW = Math.max(92, listW - sortW - densityW - 8);

        addInputBox(startX, toolbarY, searchW, 20, draftSearch, "Filter item, ID, or category...", 48, v -> {
            draftSearch = v != null ? v : "";
            scrollOffsetPx = 0;
        });

        String sortLabel = "Sort: " + MobileConfigManager.formatFlipSortMode(MobileConfigManager.getEffectiveFlipSortMode());
        addThemedButton(startX + searchW + 4, toolbarY, sortW, 20, vip ? sortLabel : "Sort: 🔒 VIP", vip ? SkyFlipsButton.Variant.SECONDARY : SkyFlipsButton.Variant.VIP_LOCKED, b -> {
            if (!isVipUser()) {
                postFeedback("§d[SkyFlips] Custom feed sorting unlocks with VIP!");
                return;
            }
            String next = MobileConfigManager.cycleFlipSortMode();
            scrollOffsetPx = 0;
            postFeedback(activeTheme().chatAccent + "✦ Sorted by: §f" + MobileConfigManager.formatFlipSortMode(next));
            rebuildWidgets();
        });

        boolean compact = MobileConfigManager.isEffectiveCompactCards();
        addThemedButton(startX + searchW + sortW + 8, toolbarY, densityW, 20, vip ? (compact ? "View: Compact" : "View: Rich") : "View: 🔒 VIP", vip ? (compact ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF) : SkyFlipsButton.Variant.VIP_LOCKED, b -> {
            if (!isVipUser()) {
                postFeedback("§d[SkyFlips] Compact trader-tape view unlocks with VIP!");
                return;
            }
            MobileConfigManager.setUiCompactCards(!compact);
            scrollOffsetPx = 0;
            rebuildWidgets();
        });

        int btnH = 23;
        int row1Y = height - 53;
        int row2Y = height - 27;
        boolean wideLayout = width >= 680;
        int gap = wideLayout ? 4 : 2;
        int inspectW = wideLayout ? 94 : 66;
        int autoBuyW = wideLayout ? 88 : 62;
        int modeW = wideLayout ? 102 : 74;
        int minProfitW = wideLayout ? 92 : 66;
        int clearW = wideLayout ? 86 : 62;
        int row1TotalW = inspectW + autoBuyW + modeW + minProfitW + clearW + gap * 4;
        int x1 = (width - row1TotalW) / 2;

        boolean hasInspect = AutoInspectManager.hasAutoInspectAccess();
        boolean inspectOn = AutoInspectManager.isEnabled();
        String inspectText = !hasInspect ? (wideLayout ? "Auto-Inspect: VIP" : "Inspect: VIP")
                : (wideLayout ? (inspectOn ? "Auto-Inspect: ON" : "Auto-Inspect: OFF") : (inspectOn ? "Inspect: ON" : "Inspect: OFF"));
        registerDescribedButton(x1, row1Y, inspectW, btnH, inspectText, !hasInspect ? SkyFlipsButton.Variant.VIP_LOCKED : (inspectOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF), b -> {
            AutoInspectManager.toggle(minecraft);
            rebuildWidgets();
        }, 
            hasInspect ? "Auto-Inspect (VIP): Opens auction GUIs automatically for live flips." : "Auto-Inspect (VIP Supporter Only): Upgrade at auctionhub.example to unlock.",
            "§6✦ Auto-Inspect Engine §7(VIP Supporter)", hasInspect ? (inspectOn ? "§aENABLED" : "§cDISABLED") : "§5LOCKED",
            "Streams sub-5ms AH snipes and opens the auction GUI automatically for touch review.",
            hasInspect ? "§7Tap to toggle." : "§7Sync VIP license in §eLicense §7tab.");
        x1 += inspectW + gap;

        boolean hasVip = AutoInspectManager.hasAutoBuyAccess();
        boolean buyOn = AutoInspectManager.isAutoBuyEnabled();
        String autoText = hasVip ? (buyOn ? "Auto-Buy: ON" : "Auto-Buy: OFF") : "Auto-Buy: VIP";
        registerDescribedButton(x1, row1Y, autoBuyW, btnH, autoText, !hasVip ? SkyFlipsButton.Variant.VIP_LOCKED : (buyOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF), b -> {
            AutoInspectManager.toggleAutoBuy(minecraft);
            rebuildWidgets();
        },
            hasVip ? "Auto-Buy (VIP): Hands-free slot-31 & confirm clicks with price-desync protection." : "Auto-Buy (VIP Supporter Only): Upgrade at auctionhub.example to unlock.",
            "§d★ Native Auto-Buy §7(VIP Supporter)", hasVip ? (buyOn ? "§aENABLED" : "§cDISABLED") : "§5LOCKED",
            "Executes native AUCTION -> CONFIRM clicks when a flip qualifies.",
            hasVip ? "§7Tap to toggle." : "§7Sync VIP license in §eLicense §7tab.");
        x1 += autoBuyW + gap;

        AutoInspectManager.AutoBuyMode curMode = AutoInspectManager.getAutoBuyMode();
        registerDescribedButton(x1, row1Y, modeW, btnH, "Mode: " + curMode.getDisplayName(), hasVip ? SkyFlipsButton.Variant.PRIMARY : SkyFlipsButton.Variant.VIP_LOCKED, b -> {
            AutoInspectManager.cycleAutoBuyMode(minecraft);
            rebuildWidgets();
        },
            "Auto-Buy Mode (" + curMode.getDisplayName() + "): " + getModePurposeDescription(curMode),
            "§e⚙ Auto-Buy Strategy Mode §7(VIP)", "§fCurrent: §b" + curMode.getDescription(),
            "Semi-Ultra = Review all, auto-buy Ultra | Ultra Only = Quiet AFK >=10M | All Flips = Auto-buy all.", "§7Tap to cycle modes.");
        x1 += modeW + gap;

        boolean hasVipProfit = MobileConfigManager.hasVipMinProfitAccess();
        registerDescribedButton(x1, row1Y, minProfitW, btnH, "Min: " + MobileConfigManager.getFormattedMinProfit(), SkyFlipsButton.Variant.SECONDARY, b -> {
            long next = MobileConfigManager.cycleMinProfit();
            draftMinProfit = MobileConfigManager.getFormattedMinProfit();
            String vipSuffix = MobileConfigManager.hasVipMinProfitAccess() ? "" : " §8(§d5M+ = VIP§8)";
            postFeedback("§6[SkyFlips Mobile] Min Profit: §a" + MobileConfigManager.getFormattedMinProfit() + " §7(" + String.format(Locale.US, "%,d", next) + " coins)" + vipSuffix);
            rebuildWidgets();
        },
            hasVipProfit ? "Minimum Net Profit (" + MobileConfigManager.getFormattedMinProfit() + "): Filters flips below threshold." : "Minimum Net Profit (" + MobileConfigManager.getFormattedMinProfit() + "): Basic presets (500K–2M).",
            "§a💰 Minimum Profit Filter" + (hasVipProfit ? " §7(VIP Unlocked)" : " §7(Basic: 500K–2M)"),
            "§fThreshold: §a" + MobileConfigManager.getFormattedMinProfit() + " coins",
            "Hides low-margin listings below this profit.", "§7Tap to cycle, or use §eFilters & Host §7tab for custom coins.");
        x1 += minProfitW + gap;

        registerDescribedButton(x1, row1Y, clearW, btnH, "Clear Queue", SkyFlipsButton.Variant.DANGER, b -> {
            AutoInspectManager.clearQueue();
            clearVanished();
            postFeedback("§e[SkyFlips Mobile] Queue & vanished cache cleared.");
            rebuildWidgets();
        },
            "Clear Queue: Purges queued flip alerts and vanished-auction memory.",
            "§e🧹 Clear Queue & Vanished Cache", "§fQueued: §e" + AutoInspectManager.getQueueSize() + " §8| §fShown: §e" + cachedSortedFlips.size(),
            "Removes pending inspection alerts and resets vanished markers.", "§7Tap when switching lobbies or refreshing.");

        int scKillerW = wideLayout ? 80 : 54;
        int expW = wideLayout ? 76 : 52;
        int termW = wideLayout ? 78 : 52;
        int farmW = wideLayout ? 92 : 66;
        int ramW = wideLayout ? 78 : 52;
        int closeW = wideLayout ? 54 : 40;
        int row2TotalW = scKillerW + expW + termW + farmW + ramW + closeW + gap * 5;
        int x2 = (width - row2TotalW) / 2;

        boolean scOn = AutoFishingManager.isScKillerEnabled();
        registerDescribedButton(x2, row2Y, scKillerW, btnH, scOn ? "SC Killer: ON" : "SC Killer: OFF", scOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF, b -> {
            AutoFishingManager.toggleScKiller();
            rebuildWidgets();
        },
            "Sea Creature Killer: Eliminates hooked sea creatures safely while fishing.",
            "§b🎣 Auto-Fishing & Sea Creature Killer", scOn ? "§aENABLED" : "§cDISABLED",
            "Uses humanized Bezier aim & cooldowns. Configure weapon slot & hype count in Macros tab.", "§7Tap to toggle, or tune in §eMacros & Solvers §7tab.");
        x2 += scKillerW + gap;

        boolean expOn = AutoExperimentManager.isEnabled();
        registerDescribedButton(x2, row2Y, expW, btnH, expOn ? "Auto-Exp: ON" : "Auto-Exp: OFF", expOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF, b -> {
            AutoExperimentManager.toggle(minecraft);
            rebuildWidgets();
        },
            "Auto-Experiments: Solves Chronomatron, Ultrasequencer, and Superpairs rounds.",
            "§d🧪 Auto-Experiments Solver", expOn ? "§aENABLED" : "§cDISABLED",
            "Solves Experimentation Table rounds inside the GUI safely.", "§7Tap to toggle, or tune delay/rounds in §eMacros & Solvers §7tab.");
        x2 += expW + gap;

        boolean termOn = AutoTerminalManager.isEnabled();
        String termText = wideLayout ? (termOn ? "Auto-Term: ON" : "Auto-Term: OFF") : (termOn ? "Term: ON" : "Term: OFF");
        registerDescribedButton(x2, row2Y, termW, btnH, termText, termOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF, b -> {
            AutoTerminalManager.toggle(minecraft);
            rebuildWidgets();
        },
            "F7/M7 Auto-Terminals: High-speed solvers for Goldor terminal puzzles.",
            "§5⚡ F7/M7 Auto-Terminals", termOn ? "§aENABLED" : "§cDISABLED",
            "Detects and solves all Goldor terminals cleanly.", "§7Tap to toggle, or tune delay in §eMacros & Solvers §7tab.");
        x2 += termW + gap;

        FarmingPreset activePreset = MobileConfigManager.getActiveFarmingPreset();
        String fullPresetName = activePreset != null ? activePreset.getName() : "Sugar Cane";
        String presetShortName = fullPresetName.length() > 8 ? fullPresetName.substring(0, 7) + "." : fullPresetName;
        boolean farmActive = FarmingMacroManager.isActive();

        registerDescribedButton(x2, row2Y, farmW, btnH, farmActive ? "Farm: " + presetShortName + " ON" : "Farm: " + presetShortName,
                farmActive ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF, b -> {
            if (isShiftPressed()) {
                boolean wasActive = FarmingMacroManager.isActive();
                FarmingMacroManager.toggleActivePreset();
                if (!wasActive && FarmingMacroManager.isActive()) {
                    onClose();
                    return;
                }
            } else {
                FarmingPreset next = MobileConfigManager.cycleFarmingPreset();
                syncPresetKeyDrafts();
                postFeedback("§6[🌾 Farm] Preset: §a" + next.getName() + " §7(Speed " + next.getTargetSpeed() + ")");
            }
            rebuildWidgets();
        },
            "Farming Macro (" + fullPresetName + "): Tap cycles preset | Shift+Tap toggles | Edit in Macros tab.",
            "§6🌾 Auto-Farming Macro", (farmActive ? "§aRUNNING" : "§7STANDBY") + " §8| §ePreset: §f" + fullPresetName,
            "Smooth lane pathing with organic jitter & staff failsafes.", "§7Tap: cycle preset §8| §eMacros tab§7: start/stop & edit keys");
        x2 += farmW + gap;

        boolean ramOn = RamOptimizer.isRamBoostEnabled();
        String ramText = wideLayout ? (ramOn ? "RAM Boost: ON" : "RAM Boost: OFF") : (ramOn ? "RAM: ON" : "RAM: OFF");
        registerDescribedButton(x2, row2Y, ramW, btnH, ramText, ramOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF, b -> {
            if (isShiftPressed()) {
                RamOptimizer.cleanMemoryNow(true);
            } else {
                RamOptimizer.toggleRamBoost(minecraft);
            }
            rebuildWidgets();
        },
            "RAM Boost: Prevents FPS stutters on mobile. Tap: toggle | Shift+Tap: clean now.",
            "§d🚀 Mobile Memory & FPS Optimizer", (ramOn ? "§aENABLED" : "§cDISABLED") + " §8| §7" + RamOptimizer.getRamUsageSubtitle(),
            "Trims idle allocations safely.", "§7Tap to toggle.");
        x2 += ramW + gap;

        registerDescribedButton(x2, row2Y, closeW, btnH, "Close", SkyFlipsButton.Variant.SECONDARY, b -> onClose(),
            "Close: Return to Minecraft. Background modules remain active.", "§7Close Dashboard", "§fShortcut: §eESC §7or §eBack",
            "Returns to the game while keeping background sniping and macros active.", "§7Tap Close to resume playing.");
    }

    private void initFiltersTab(int panelX, int panelW) {
        int left = panelX + 12;
        int innerW = panelW - 24;
        int y = 76;

        Runnable applyMinProfitAction = () -> {
            if (!MobileConfigManager.hasVipMinProfitAccess()) {
                postFeedback("§d[SkyFlips] §cCustom Min Profit requires VIP! Cycle 500K–2M or sync VIP in License tab.");
                return;
            }
            try {
                long coins = MobileConfigManager.parseCoins(draftMinProfit);
                MobileConfigManager.setMinProfit(coins);
                draftMinProfit = MobileConfigManager.getFormattedMinProfit();
                postFeedback("§a[SkyFlips Mobile] Min Profit: " + draftMinProfit);
                rebuildWidgets();
            } catch (IllegalArgumentException ex) {
                postFeedback("§c[SkyFlips Mobile] " + ex.getMessage());
            }
        };
        int mpInputW = Math.min(92, innerW / 4);
        addInputBox(left, y, mpInputW, 20, draftMinProfit, "5m, 500k", 24, v -> draftMinProfit = v, applyMinProfitAction);
        addThemedButton(left + mpInputW + 3, y, 42, 20, "Apply", SkyFlipsButton.Variant.PRIMARY, b -> applyMinProfitAction.run());
        addThemedButton(left + mpInputW + 48, y, 70, 20, "Min: " + MobileConfigManager.getFormattedMinProfit(), SkyFlipsButton.Variant.SECONDARY, b -> {
            MobileConfigManager.cycleMinProfit();
            draftMinProfit = MobileConfigManager.getFormattedMinProfit();
            postFeedback("§a[SkyFlips Mobile] Min Profit: " + draftMinProfit);
            rebuildWidgets();
        });

        boolean soundOn = MobileConfigManager.isSoundAlerts();
        boolean hudOn = MobileConfigManager.isHudButtonEnabled();
        String cornerShort = switch (MobileConfigManager.getHudCorner()) {
            case "TOP_LEFT" -> "TL";
            case "BOTTOM_RIGHT" -> "BR";
            case "BOTTOM_LEFT" -> "BL";
            default -> "TR";
        };
        int remX = left + mpInputW + 48 + 70 + 3;
        int remW = Math.max(105, innerW - (mpInputW + 121));
        int tW = (remW - 6) / 3;
        addThemedButton(remX, y, tW, 20, soundOn ? "Snd:ON" : "Snd:OFF", soundOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF, b -> {
            MobileConfigManager.setSoundAlerts(!soundOn);
            rebuildWidgets();
        });
        addThemedButton(remX + tW + 3, y, tW, 20, hudOn ? "HUD:ON" : "HUD:OFF", hudOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF, b -> {
            MobileConfigManager.setHudButtonEnabled(!hudOn);
            rebuildWidgets();
        });
        addThemedButton(remX + tW * 2 + 6, y, remW - tW * 2 - 6, 20, "Pos:" + cornerShort, SkyFlipsButton.Variant.SECONDARY, b -> {
            String nextCorner = MobileConfigManager.cycleHudCorner();
            postFeedback("§a[SkyFlips Mobile] HUD Corner: " + nextCorner);
            rebuildWidgets();
        });

        y += 24;
        Runnable applyHostAction = () -> {
            String raw = draftHost != null ? draftHost.trim() : "";
            if (!raw.isEmpty() && !"auto".equalsIgnoreCase(raw)) {
                String checkUri = raw.contains("://") ? raw : AhSniperMobileClient.normalizeWsUri(raw);
                try {
                    URI parsed = URI.create(checkUri);
                    if (!"ws".equalsIgnoreCase(parsed.getScheme()) && !"wss".equalsIgnoreCase(parsed.getScheme())
                            || parsed.getHost() == null || parsed.getHost().isBlank()) {
                        postFeedback("§c[SkyFlips Mobile] Invalid WebSocket host URL (use ws://, wss://, or auto).");
                        return;
                    }
                } catch (Exception ex) {
                    postFeedback("§c[SkyFlips Mobile] Malformed WebSocket host URL.");
                    return;
                }
            }
            String res = AhSniperMobileClient.configureServerHost(raw);
            draftHost = MobileConfigManager.getServerHost();
            postFeedback("§a[SkyFlips Mobile] Host: §f" + res);
            rebuildWidgets();
        };
        int hostW = Math.max(110, innerW - 204);
        addInputBox(left, y, hostW, 20, draftHost, "wss://sniper.auctionhub.example or auto", 128, v -> draftHost = v, applyHostAction);
        int hx = left + hostW + 3;
        addThemedButton(hx, y, 64, 20, "Set & Conn", SkyFlipsButton.Variant.PRIMARY, b -> applyHostAction.run());
        addThemedButton(hx + 67, y, 42, 20, "Cloud", SkyFlipsButton.Variant.SECONDARY, b -> {
            draftHost = "wss://sniper.auctionhub.example";
            AhSniperMobileClient.configureServerHost("wss://sniper.auctionhub.example");
            postFeedback("§a[SkyFlips Mobile] Cloud: §fwss://sniper.auctionhub.example");
            rebuildWidgets();
        });
        addThemedButton(hx + 112, y, 36, 20, "LAN", SkyFlipsButton.Variant.SECONDARY, b -> {
            draftHost = "auto";
            AhSniperMobileClient.configureServerHost("auto");
            postFeedback("§a[SkyFlips Mobile] LAN auto-discovery enabled.");
            rebuildWidgets();
        });
        addThemedButton(hx + 151, y, Math.max(46, (left + innerW) - (hx + 151)), 20, "Reconn", SkyFlipsButton.Variant.SECONDARY, b -> {
            String uri = AhSniperMobileClient.reconnectFromGui();
            postFeedback("§6[SkyFlips Mobile] Reconnecting to §f" + uri);
            rebuildWidgets();
        });

        y += 24;
        Runnable addBlacklistAction = () -> {
            String item = draftBlacklist != null ? draftBlacklist.trim() : "";
            if (item.isEmpty()) {
                postFeedback("§c[Blacklist] Enter an item name first.");
                return;
            }
            boolean added = MobileConfigManager.addBlacklistedItem(item);
            draftBlacklist = "";
            postFeedback(added ? "§a[Blacklist] Added '" + item + "'." : "§e[Blacklist] '" + item + "' already listed.");
            rebuildWidgets();
        };
        int blW = Math.max(110, innerW - 210);
        addInputBox(left, y, blW, 20, draftBlacklist, "Blacklist item name or ID...", 80, v -> draftBlacklist = v, addBlacklistAction);
        int bx = left + blW + 3;
        addThemedButton(bx, y, 50, 20, "+ Add", SkyFlipsButton.Variant.PRIMARY, b -> addBlacklistAction.run());
        addThemedButton(bx + 53, y, 54, 20, "Clear All", SkyFlipsButton.Variant.DANGER, b -> {
            MobileConfigManager.clearBlacklist();
            blacklistPage = 0;
            postFeedback("§a[Blacklist] Cleared all entries.");
            rebuildWidgets();
        });
        addThemedButton(bx + 110, y, Math.max(58, (left + innerW) - (bx + 110)), 20, "Clean RAM", SkyFlipsButton.Variant.SECONDARY, b -> {
            RamOptimizer.cleanMemoryNow(true);
            postFeedback("§d[RAM] Cleaned (" + RamOptimizer.getRamUsageSubtitle() + ")");
            rebuildWidgets();
        });

        y += 24;
        Runnable saveLanTokenAction = () -> {
            MobileConfigManager.setLanToken(draftLanToken);
            draftLanToken = MobileConfigManager.getLanToken();
            postFeedback(draftLanToken.isEmpty() ? "§e[SkyFlips Mobile] Cleared LAN bearer token." : "§a[SkyFlips Mobile] Saved LAN token.");
            if (!draftLanToken.isEmpty() && !AhSniperMobileClient.shouldSendAuthHeader(AhSniperMobileClient.getCurrentWsUri())) {
                AhSniperMobileClient.reconnectWebSocket();
            }
            rebuildWidgets();
        };
        int tokW = Math.max(110, innerW - 86);
        addInputBox(left, y, tokW, 20, draftLanToken, "LAN Token (from PC sniper log)", 128, v -> draftLanToken = v, saveLanTokenAction);
        addThemedButton(left + tokW + 3, y, innerW - tokW - 3, 20, "Save Token", SkyFlipsButton.Variant.SECONDARY, b -> saveLanTokenAction.run());

        y += 30;
        filtersBlacklistY = y;
        List<String> items = new ArrayList<>(MobileConfigManager.getBlacklistedItems());
        int availableH = Math.max(22, height - SUBTAB_FOOTER_HEIGHT - 16 - y);
        int perPage = Math.max(1, Math.min(5, availableH / 22));
        int maxPage = items.isEmpty() ? 0 : (items.size() - 1) / perPage;
        if (blacklistPage > maxPage) blacklistPage = maxPage;
        int startIdx = blacklistPage * perPage;
        int endIdx = Math.min(items.size(), startIdx + perPage);

        for (int i = startIdx; i < endIdx; i++) {
            final String entry = items.get(i);
            int rowY = y + (i - startIdx) * 22;
            addThemedButton(left + innerW - 64, rowY, 64, 20, "✕ Remove", SkyFlipsButton.Variant.DANGER, b -> {
                MobileConfigManager.removeBlacklistedItem(entry);
                postFeedback("§a[Blacklist] Removed '" + entry + "'.");
                rebuildWidgets();
            });
        }

        if (items.size() > perPage) {
            int navY = height - SUBTAB_FOOTER_HEIGHT - 22;
            addThemedButton(left + innerW - 92, navY, 42, 20, "< Prev", SkyFlipsButton.Variant.SECONDARY, b -> {
                if (blacklistPage > 0) blacklistPage--;
                rebuildWidgets();
            });
            addThemedButton(left + innerW - 46, navY, 46, 20, "Next >", SkyFlipsButton.Variant.SECONDARY, b -> {
                if (blacklistPage < maxPage) blacklistPage++;
                rebuildWidgets();
            });
        }
    }

    private void initMacrosTab(int panelX, int panelW) {
        int leftX = panelX + 11;
        int colW = (panelW - 30) / 2;
        int rightX = leftX + colW + 8;
        int rowH = height < 290 ? 15 : 18;
        int step = rowH + 2;
        int sectionGap = height < 290 ? 18 : 22;

        int yL = 86;
        FarmingPreset activePreset = MobileConfigManager.getActiveFarmingPreset();
        String presetName = activePreset != null ? activePreset.getName() : "Sugar Cane";
        boolean farmActive = FarmingMacroManager.isActive();

        int halfL = (colW - 4) / 2;
        addThemedButton(leftX, yL, halfL, rowH, farmActive ? "Farm: ON" : "Farm: OFF", farmActive ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF, b -> {
            boolean wasActive = FarmingMacroManager.isActive();
            FarmingMacroManager.toggleActivePreset();
            if (!wasActive && FarmingMacroManager.isActive()) {
                onClose();
                return;
            }
            rebuildWidgets();
        });
        addThemedButton(leftX + halfL + 4, yL, colW - halfL - 4, rowH, "Crop: " + presetName + " ↻", SkyFlipsButton.Variant.SECONDARY, b -> {
            FarmingPreset next = MobileConfigManager.cycleFarmingPreset();
            syncPresetKeyDrafts();
            postFeedback("§6[🌾 Farm] Preset: §a" + next.getName());
            rebuildWidgets();
        });

        yL += step;
        Runnable setFarmKeysAction = () -> {
            FarmingPreset cur = MobileConfigManager.getActiveFarmingPreset();
            if (cur == null) {
                postFeedback("§c[🌾 Farm] No active preset selected.");
                return;
            }
            String pKeys = (draftFarmPrimary != null) ? draftFarmPrimary.trim().toUpperCase(Locale.ROOT) : "";
            String rKeys = (draftFarmReturn != null) ? draftFarmReturn.trim().toUpperCase(Locale.ROOT) : "";
            if (pKeys.isEmpty()) {
                postFeedback("§c[🌾 Farm] Primary keybind cannot be empty (e.g. W+A, A, D).");
                return;
            }
            cur.setPrimaryKeys(pKeys);
            if (!rKeys.isEmpty()) cur.setReturnKeys(rKeys);
            syncPresetKeyDrafts();
            MobileConfigManager.save();
            postFeedback("§a[🌾 Farm] Saved keys: " + cur.getPrimaryKeys() + " / " + cur.getReturnKeys());
            rebuildWidgets();
        };
        int keyW = Math.max(46, (colW - 64) / 2);
        addInputBox(leftX, yL, keyW, rowH, draftFarmPrimary, "Primary", 16, v -> draftFarmPrimary = v, setFarmKeysAction);
        addInputBox(leftX + keyW + 3, yL, keyW, rowH, draftFarmReturn, "Return", 16, v -> draftFarmReturn = v, setFarmKeysAction);
        addThemedButton(leftX + keyW * 2 + 6, yL, colW - keyW * 2 - 6, rowH, "Set Keys", SkyFlipsButton.Variant.PRIMARY, b -> setFarmKeysAction.run());

        yL += step;
        int spd = activePreset != null ? activePreset.getTargetSpeed() : 327;
        addSimpleButton(leftX, yL, 28, rowH, "-10", b -> {
            FarmingPreset cur = MobileConfigManager.getActiveFarmingPreset();
            if (cur != null) {
                cur.setTargetSpeed(Math.max(20, Math.min(500, cur.getTargetSpeed() - 10)));
                MobileConfigManager.save();
                rebuildWidgets();
            }
        });
        addSimpleButton(leftX + 30, yL, 54, rowH, "Spd:" + spd, b -> {});
        addSimpleButton(leftX + 86, yL, 28, rowH, "+10", b -> {
            FarmingPreset cur = MobileConfigManager.getActiveFarmingPreset();
            if (cur != null) {
                cur.setTargetSpeed(Math.max(20, Math.min(500, cur.getTargetSpeed() + 10)));
                MobileConfigManager.save();
                rebuildWidgets();
            }
        });
        boolean holdAtk = (activePreset == null || activePreset.isHoldAttack());
        boolean autoTurn = (activePreset == null || activePreset.isAutoTurn());
        int remX = leftX + 118;
        int remW = Math.max(40, colW - 118);
        int atkW = (remW - 3) / 2;
        addThemedButton(remX, yL, atkW, rowH, holdAtk ? "Atk:ON" : "Atk:OFF", holdAtk ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF, b -> {
            FarmingPreset cur = MobileConfigManager.getActiveFarmingPreset();
            if (cur != null) {
                cur.setHoldAttack(!holdAtk);
                MobileConfigManager.save();
                rebuildWidgets();
            }
        });
        addThemedButton(remX + atkW + 3, yL, remW - atkW - 3, rowH, autoTurn ? "Turn:ON" : "Turn:OFF", autoTurn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF, b -> {
            FarmingPreset cur = MobileConfigManager.getActiveFarmingPreset();
            if (cur != null) {
                cur.setAutoTurn(!autoTurn);
                MobileConfigManager.save();
                rebuildWidgets();
            }
        });

        yL += step;
        Runnable setAnglesAction = () -> {
            FarmingPreset cur = MobileConfigManager.getActiveFarmingPreset();
            if (cur == null) return;
            Float yawVal = parseStrictFiniteFloat(draftFarmYaw);
            Float pitchVal = parseStrictFiniteFloat(draftFarmPitch);
            if (yawVal != null && pitchVal != null) {
                float clampedPitch = Math.max(-90.0f, Math.min(90.0f, pitchVal));
                cur.setTargetYaw(yawVal);
                cur.setTargetPitch(clampedPitch);
                MobileConfigManager.save();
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
        addSimpleButton(angleBtnX + setAngleW + 3, yL, Math.max(32, colW - (angleW * 2 + 6 + setAngleW + 3)), rowH, "Look", b -> {
            FarmingPreset cur = MobileConfigManager.getActiveFarmingPreset();
            if (cur != null && minecraft != null && minecraft.player != null) {
                float yaw = Math.round(minecraft.player.getYRot() * 10.0f) / 10.0f;
                float pitch = Math.round(Math.max(-90.0f, Math.min(90.0f, minecraft.player.getXRot())) * 10.0f) / 10.0f;
                cur.setTargetYaw(yaw);
                cur.setTargetPitch(pitch);
                MobileConfigManager.save();
                syncPresetKeyDrafts();
                postFeedback(String.format(Locale.US, "§a[🌾 Farm] Captured Look: Yaw %.1f / Pitch %.1f", yaw, pitch));
                rebuildWidgets();
            }
        });

        yL += step;
        Runnable savePresetAction = () -> {
            String name = (draftFarmPresetName != null) ? draftFarmPresetName.trim() : "";
            if (name.isEmpty()) {
                postFeedback("§c[🌾 Farm] Enter a preset name first.");
                return;
            }
            FarmingPreset cur = MobileConfigManager.getActiveFarmingPreset();
            Float yawParsed = parseStrictFiniteFloat(draftFarmYaw);
            Float pitchParsed = parseStrictFiniteFloat(draftFarmPitch);
            float yaw = (yawParsed != null) ? yawParsed : (cur != null ? cur.getTargetYaw() : 45.0f);
            float pitch = Math.max(-90.0f, Math.min(90.0f, (pitchParsed != null) ? pitchParsed : (cur != null ? cur.getTargetPitch() : 0.0f)));
            String pKeys = (draftFarmPrimary != null && !draftFarmPrimary.trim().isEmpty()) ? draftFarmPrimary.trim().toUpperCase(Locale.ROOT) : (cur != null ? cur.getPrimaryKeys() : "W+A");
            String rKeys = (draftFarmReturn != null && !draftFarmReturn.trim().isEmpty()) ? draftFarmReturn.trim().toUpperCase(Locale.ROOT) : (cur != null ? cur.getReturnKeys() : "W+D");
            FarmingPreset saved = new FarmingPreset(name, pKeys, rKeys, (cur == null || cur.isHoldAttack()), (cur != null ? cur.getTargetSpeed() : 327), yaw, pitch, (cur == null || cur.isAutoTurn()), true);
            MobileConfigManager.saveCustomPreset(saved);
            draftFarmPresetName = "";
            syncPresetKeyDrafts();
            postFeedback("§a[🌾 Farm] Saved preset '" + name + "'.");
            rebuildWidgets();
        };
        int pNameW = Math.max(70, colW - 86);
        addInputBox(leftX, yL, pNameW, rowH, draftFarmPresetName, "New preset name", 32, v -> draftFarmPresetName = v, savePresetAction);
        addThemedButton(leftX + pNameW + 3, yL, 42, rowH, "Save", SkyFlipsButton.Variant.PRIMARY, b -> savePresetAction.run());
        addThemedButton(leftX + pNameW + 48, yL, colW - pNameW - 48, rowH, "Del", SkyFlipsButton.Variant.DANGER, b -> {
            FarmingPreset cur = MobileConfigManager.getActiveFarmingPreset();
            if (cur != null) {
                boolean deleted = MobileConfigManager.deletePreset(cur.getName());
                syncPresetKeyDrafts();
                postFeedback(deleted ? "§a[🌾 Farm] Deleted/reset '" + cur.getName() + "'." : "§c[🌾 Farm] Cannot delete preset.");
                rebuildWidgets();
            }
        });

        yL += step;
        boolean mousematOn = MobileConfigManager.isFarmingAutoMousemat();
        boolean voidWarpOn = MobileConfigManager.isFarmingVoidWarp();
        addThemedButton(leftX, yL, halfL, rowH, mousematOn ? "Mousemat: ON" : "Mousemat: OFF", mousematOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF, b -> {
            MobileConfigManager.setFarmingAutoMousemat(!mousematOn);
            postFeedback("§a[🌾 Farm] Auto Squeaky Mousemat: " + (!mousematOn ? "§aON" : "§cOFF"));
            rebuildWidgets();
        });
        addThemedButton(leftX + halfL + 4, yL, colW - halfL - 4, rowH, voidWarpOn ? "VoidWarp: ON" : "VoidWarp: OFF", voidWarpOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF, b -> {
            MobileConfigManager.setFarmingVoidWarp(!voidWarpOn);
            postFeedback("§a[🌾 Farm] Void /warp garden: " + (!voidWarpOn ? "§aON" : "§cOFF"));
            rebuildWidgets();
        });

        yL += sectionGap;
        boolean fishOn = AutoFishingManager.isActive();
        boolean scOn = AutoFishingManager.isScKillerEnabled();
        addThemedButton(leftX, yL, halfL, rowH, fishOn ? "Auto-Fish: ON" : "Auto-Fish: OFF", fishOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF, b -> {
            boolean wasActive = AutoFishingManager.isActive();
            AutoFishingManager.toggle();
            if (!wasActive && AutoFishingManager.isActive()) {
                onClose();
                return;
            }
            rebuildWidgets();
        });
        addThemedButton(leftX + halfL + 4, yL, colW - halfL - 4, rowH, scOn ? "SC Killer: ON" : "SC Killer: OFF", scOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF, b -> {
            AutoFishingManager.toggleScKiller();
            rebuildWidgets();
        });

        yL += step;
        int curSlot = AutoFishingManager.getConfiguredWeaponSlot() + 1;
        int curHype = AutoFishingManager.getMaxHypeBlasts();
        int stepperW = (colW - 4) / 2;
        addSimpleButton(leftX, yL, 20, rowH, "-", b -> {
            AutoFishingManager.setConfiguredWeaponSlot(Math.max(1, curSlot - 1) - 1);
            rebuildWidgets();
        });
        addSimpleButton(leftX + 21, yL, stepperW - 42, rowH, "Slot:" + curSlot, b -> {});
        addSimpleButton(leftX + stepperW - 20, yL, 20, rowH, "+", b -> {
            AutoFishingManager.setConfiguredWeaponSlot(Math.min(9, curSlot + 1) - 1);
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

        int yR = 86;
        boolean expOn = AutoExperimentManager.isEnabled();
        boolean exitOn = AutoExperimentManager.isAutoExitOnMax();
        int halfR = (colW - 4) / 2;
        addThemedButton(rightX, yR, halfR, rowH, expOn ? "Auto-Exp: ON" : "Auto-Exp: OFF", expOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF, b -> {
            AutoExperimentManager.toggle(minecraft);
            rebuildWidgets();
        });
        addThemedButton(rightX + halfR + 4, yR, colW - halfR - 4, rowH, exitOn ? "Exit Max: ON" : "Exit Max: OFF", exitOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF, b -> {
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
        boolean autoWarpOn = MobileConfigManager.isFailsafeAutoWarp();
        addThemedButton(rightX, yR, halfR, rowH, termOn ? "Auto-Term: ON" : "Auto-Term: OFF", termOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF, b -> {
            AutoTerminalManager.toggle(minecraft);
            rebuildWidgets();
        });
        addThemedButton(rightX + halfR + 4, yR, colW - halfR - 4, rowH, autoWarpOn ? "SafeWarp: ON" : "SafeWarp: OFF", autoWarpOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF, b -> {
            MobileConfigManager.setFailsafeAutoWarp(!autoWarpOn);
            postFeedback("§6[Failsafe] Auto-/is Warp on trigger: " + (!autoWarpOn ? "§aON" : "§eOFF (Stop Only)"));
            rebuildWidgets();
        });

        yR += step;
        int termDelay = AutoTerminalManager.getBaseDelayMs();
        addSimpleButton(rightX, yR, 34, rowH, "-10", b -> {
            AutoTerminalManager.setBaseDelayMs(Math.max(10, termDelay - 10));
            rebuildWidgets();
        });
        addSimpleButton(rightX + 36, yR, colW - 72, rowH, "Term Delay: " + termDelay + "ms", b -> {});
        addSimpleButton(rightX + colW - 34, yR, 34, rowH, "+10", b -> {
            AutoTerminalManager.setBaseDelayMs(Math.min(1000, termDelay + 10));
            rebuildWidgets();
        });
        macrosTermInfoY = Math.min(height - SUBTAB_FOOTER_HEIGHT - 22, yR + step + 2);
    }

    private void initKeybindsTab(int panelX, int panelW) {
        int left = panelX + 11;
        int innerW = panelW - 22;
        int colGap = 10;
        int colW = (innerW - colGap) / 2;
        int rowH = height < 275 ? 16 : 18;
        int step = rowH + (height < 275 ? 2 : 4);
        int startY = height < 275 ? 86 : 92;

        addThemedButton(left + innerW - 104, 67, 104, 15, "↺ Reset Defaults", SkyFlipsButton.Variant.DANGER, b -> {
            capturingKeybind = null;
            ModKeybindings.resetAllKeys();
            SoundHelper.playAlertChime();
            postFeedback("§a[Keybinds] Reset all keybinds to defaults.");
            rebuildWidgets();
        });

        List<ModKeybindings.KeybindEntry> entries = ModKeybindings.getAllKeybinds();
        final int resetW = 16;
        final int bindW = Math.max(52, Math.min(72, (colW / 2) - 4));

        for (int i = 0; i < entries.size(); i++) {
            ModKeybindings.KeybindEntry entry = entries.get(i);
            int col = i / 5;
            int row = i % 5;
            int colX = left + col * (colW + colGap);
            int y = startY + row * step;

            KeyMapping mapping = entry.mappingSupplier().get();
            boolean isCapturing = (capturingKeybind != null && capturingKeybind.id().equals(entry.id()));
            String btnText = isCapturing ? "> Press Key <" : "[" + ModKeybindings.getBoundKeyLabel(mapping) + "]";
            SkyFlipsButton.Variant variant = isCapturing ? SkyFlipsButton.Variant.PRIMARY
                    : ((mapping != null && !mapping.isUnbound()) ? SkyFlipsButton.Variant.SECONDARY : SkyFlipsButton.Variant.TOGGLE_OFF);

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
        int left = panelX + 12;
        int innerW = panelW - 24;
        boolean vip = isVipUser();
        SkyFlipsTheme curTheme = activeTheme();

        int y = 84;
        List<SkyFlipsTheme> vipThemes = SkyFlipsTheme.vipThemes();
        int gap = 4;
        int swatchW = (innerW - gap * (vipThemes.size() - 1)) / vipThemes.size();
        int swatchH = height >= 285 ? 32 : 24;
        int sx = left;
        
        for (SkyFlipsTheme option : vipThemes) {
            boolean selected = vip && (curTheme == option);
            addRenderableWidget(SkyFlipsButton.swatch(sx, y, swatchW, swatchH, option, selected, !vip, b -> {
                if (!isVipUser()) {
                    postFeedback("§d[SkyFlips] Bespoke Atelier themes require VIP. Sync your VIP key in License!");
                    return;
                }
                MobileConfigManager.setUiTheme(option.name());
                SoundHelper.playPreviewChime(MobileConfigManager.getEffectiveSoundProfile());
                postFeedback(option.chatAccent + "✦ Applied theme: §f" + option.displayName);
                rebuildWidgets();
            }, this::activeTheme));
            sx += swatchW + gap;
        }

        int rowH = height >= 285 ? 20 : 17;
        int step = rowH + 3;
        y += swatchH + 8;
        int colW = (innerW - 8) / 2;
        int rightX = left + colW + 8;

        boolean compact = MobileConfigManager.isEffectiveCompactCards();
        addThemedButton(left, y, colW, rowH, vip ? "Feed Density: " + (compact ? "Compact Tape" : "Rich Cards") : "Feed Density: 🔒 VIP", 
                vip ? (compact ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.SECONDARY) : SkyFlipsButton.Variant.VIP_LOCKED, b -> {
            if (!isVipUser()) {
                postFeedback("§d[SkyFlips] Compact trader-tape density requires VIP!");
                return;
            }
            MobileConfigManager.setUiCompactCards(!compact);
            rebuildWidgets();
        });

        String sortMode = MobileConfigManager.getEffectiveFlipSortMode();
        addThemedButton(rightX, y, colW, rowH, vip ? "Default Sort: " + MobileConfigManager.formatFlipSortMode(sortMode) : "Default Sort: 🔒 VIP", 
                vip ? SkyFlipsButton.Variant.SECONDARY : SkyFlipsButton.Variant.VIP_LOCKED, b -> {
            if (!isVipUser()) {
                postFeedback("§d[SkyFlips] Custom feed sorting requires VIP!");
                return;
            }
            String next = MobileConfigManager.cycleFlipSortMode();
            postFeedback(activeTheme().chatAccent + "✦ Default Sort: §f" + MobileConfigManager.formatFlipSortMode(next));
            rebuildWidgets();
        });

        y += step;
        String sndProfile = MobileConfigManager.getEffectiveSoundProfile();
        addThemedButton(left, y, colW, rowH, vip ? "Audio Signature: " + sndProfile : "Audio Signature: 🔒 VIP", 
                vip ? SkyFlipsButton.Variant.PRIMARY : SkyFlipsButton.Variant.VIP_LOCKED, b -> {
            if (!isVipUser()) {
                postFeedback("§d[SkyFlips] Bespoke sound signatures require VIP!");
                return;
            }
            String next = MobileConfigManager.cycleSoundProfile(); SoundHelper.playPreviewChime(next);
            postFeedback(activeTheme().chatAccent + "♪ Sound Signature: §f" + next);
            rebuildWidgets();
        });

        boolean animOn = MobileConfigManager.isEffectiveAnimations();
        addThemedButton(rightX, y, colW, rowH, vip ? "Crest Motion: " + (animOn ? "Smooth" : "Reduced") : "Crest Motion: 🔒 VIP", 
                vip ? (animOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF) : SkyFlipsButton.Variant.VIP_LOCKED, b -> {
            if (!isVipUser()) {
                postFeedback("§d[SkyFlips] Crest motion settings require VIP!");
                return;
            }
            MobileConfigManager.setUiAnimations(!animOn);
            rebuildWidgets();
        });

        y += step;
        boolean blurOn = MobileConfigManager.isUiBackdropBlur();
        addThemedButton(left, y, colW, rowH, "Backdrop Blur: " + (blurOn ? "ON" : "OFF"), 
                blurOn ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF, b -> {
            MobileConfigManager.setUiBackdropBlur(!blurOn);
            rebuildWidgets();
        });

        boolean minimalOverlay = MobileConfigManager.isUiMinimalOverlay();
        addThemedButton(rightX, y, colW, rowH, "Auction Overlay: " + (minimalOverlay ? "Compact" : "Full Valuation"), 
                minimalOverlay ? SkyFlipsButton.Variant.SECONDARY : SkyFlipsButton.Variant.TOGGLE_ON, b -> {
            MobileConfigManager.setUiMinimalOverlay(!minimalOverlay);
            rebuildWidgets();
        });

        y += step;
        boolean hudExpanded = MobileConfigManager.isEffectiveVipHudExpanded();
        addThemedButton(left, y, colW, rowH, vip ? "HUD Pill Detail: " + (hudExpanded ? "Profit + Queue" : "Minimal") : "HUD Pill Detail: 🔒 VIP", 
                vip ? (hudExpanded ? SkyFlipsButton.Variant.TOGGLE_ON : SkyFlipsButton.Variant.TOGGLE_OFF) : SkyFlipsButton.Variant.VIP_LOCKED, b -> {
            if (!isVipUser()) {
                postFeedback("§d[SkyFlips] Expanded live-profit HUD pill unlocks with VIP!");
                return;
            }
            MobileConfigManager.setVipHudExpanded(!MobileConfigManager.isVipHudExpanded());
            rebuildWidgets();
        });

        String corner = MobileConfigManager.getHudCorner();
        addThemedButton(rightX, y, colW, rowH, "HUD Pill Corner: " + corner.replace("_", " "), SkyFlipsButton.Variant.SECONDARY, b -> {
            String next = MobileConfigManager.cycleHudCorner();
            postFeedback(activeTheme().chatAccent + "✦ Mobile HUD Corner: §f" + next.replace("_", " "));
            rebuildWidgets();
        });

        y += step + 8;
        atelierCardTopY = y;

        int bottomSpace = height - SUBTAB_FOOTER_HEIGHT - 12 - y;
        if (bottomSpace >= 24) {
            if (vip) {
                addThemedButton(left + innerW - 92, y + 6, 84, 18, "Reset Session", SkyFlipsButton.Variant.DANGER, b -> {
                    SessionStatsTracker.reset();
                    postFeedback(activeTheme().chatAccent + "✦ Session ledger reset.");
                    rebuildWidgets();
                });
            } else {
                addThemedButton(left + innerW - 118, y + 6, 110, 20, "★ Open License Tab", SkyFlipsButton.Variant.PRIMARY, b -> {
                    activeTab = Tab.LICENSE;
                    feedbackMessage = "";
                    rebuildWidgets();
                });
            }
        }
    }

    private void initLicenseTab(int panelX, int panelW) {
        int left = panelX + 12;
        int innerW = panelW - 24;
        LicenseManager lm = LicenseManager.getInstance();
        boolean busy = licenseRequestInFlight.get();

        int y = 108;
        int halfW = (innerW - 6) / 2;

        Button syncBtn = addThemedButton(left, y, halfW, 24, busy ? "Working..." : "⟳ Sync Account License", SkyFlipsButton.Variant.PRIMARY, b -> {
            if (!licenseRequestInFlight.compareAndSet(false, true)) return;
            postFeedback("§e[SkyFlips] Syncing license with Mojang session...");
            rebuildWidgets();
            CompletableFuture.supplyAsync(() -> lm.syncLicenseFromServer(true))
                    .whenComplete((res, err) -> {
                        if (minecraft != null) {
                            minecraft.execute(() -> {
                                licenseRequestInFlight.set(false);
                                postFeedback(err != null ? "§c[SkyFlips] Sync error: " + err.getMessage() : res);
                                rebuildWidgets();
                            });
                        } else {
                            licenseRequestInFlight.set(false);
                        }
                    });
        });
        syncBtn.active = !busy;

        addThemedButton(left + halfW + 6, y, innerW - halfW - 6, 24, "📋 Open/Copy 24h Key Link", SkyFlipsButton.Variant.SECONDARY, b -> {
            String url = "https://auctionhub.example/get-key.html?uuid=" + LicenseManager.getMojangUuid();
            try {
                if (minecraft != null && minecraft.keyboardHandler != null) minecraft.keyboardHandler.setClipboard(url);
            } catch (Throwable ignored) {}
            try { Util.getPlatform().openUri(URI.create(url)); } catch (Throwable ignored) {}
            postFeedback("§b[SkyFlips] Copied & opened URL: §f" + url);
        });

        Runnable activateKeyAction = () -> {
            if (licenseRequestInFlight.get()) return;
            String key = draftLicenseKey != null ? draftLicenseKey.trim() : "";
            if (key.isEmpty()) {
                postFeedback("§c[SkyFlips] Paste a license key first (or tap Sync Account License).");
                return;
            }
            if (!licenseRequestInFlight.compareAndSet(false, true)) return;
            postFeedback("§e[SkyFlips] Activating license key...");
            rebuildWidgets();
            CompletableFuture.supplyAsync(() -> lm.activateLicense(key))
                    .whenComplete((res, err) -> {
                        if (err == null && res != null && !res.startsWith("§c") && !lm.getJwtToken().isEmpty()) {
                            AhSniperMobileClient.reconnectWebSocket();
                        }
                        if (minecraft != null) {
                            minecraft.execute(() -> {
                                licenseRequestInFlight.set(false);
                                if (err != null) {
                                    postFeedback("§c[SkyFlips] Activation error: " + err.getMessage());
                                } else {
                                    if (res != null && !res.startsWith("§c")) draftLicenseKey = "";
                                    postFeedback(res != null ? res : "§c[SkyFlips] Empty response");
                                }
                                rebuildWidgets();
                            });
                        } else {
                            licenseRequestInFlight.set(false);
                        }
                    });
        };
        y += 28;
        int keyW = Math.max(130, innerW - 92);
        addInputBox(left, y, keyW, 22, draftLicenseKey, "SB-XXXX-XXXX-XXXX or FREE-...", 64, v -> draftLicenseKey = v, activateKeyAction);
        Button activateBtn = addThemedButton(left + keyW + 4, y, innerW - keyW - 4, 22, "Activate Key", SkyFlipsButton.Variant.PRIMARY, b -> activateKeyAction.run());
        activateBtn.active = !busy;

        Runnable saveAuthUrlAction = () -> {
            lm.setAuthServerUrl(draftAuthUrl);
            draftAuthUrl = lm.getAuthServerUrl();
            postFeedback("§a[SkyFlips] Auth URL set to: §f" + draftAuthUrl);
            rebuildWidgets();
        };
        y += 26;
        int urlW = Math.max(130, innerW - 166);
        addInputBox(left, y, urlW, 22, draftAuthUrl, "https://api.auctionhub.example", 128, v -> draftAuthUrl = v, saveAuthUrlAction);
        addThemedButton(left + urlW + 4, y, 82, 22, "Save Auth URL", SkyFlipsButton.Variant.SECONDARY, b -> saveAuthUrlAction.run());
        Button resetHwidBtn = addThemedButton(left + urlW + 90, y, innerW - (urlW + 90), 22, "Reset HWID", SkyFlipsButton.Variant.DANGER, b -> {
            if (!licenseRequestInFlight.compareAndSet(false, true)) return;
            postFeedback("§e[SkyFlips] Checking account binding...");
            rebuildWidgets();
            CompletableFuture.supplyAsync(lm::resetHwid)
                    .whenComplete((res, err) -> {
                        if (minecraft != null) {
                            minecraft.execute(() -> {
                                licenseRequestInFlight.set(false);
                                postFeedback(err != null ? "§c[SkyFlips] Reset error: " + err.getMessage() : res);
                                rebuildWidgets();
                            });
                        } else {
                            licenseRequestInFlight.set(false);
                        }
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
        SoundHelper.playPreviewChime(MobileConfigManager.getEffectiveSoundProfile());
        postFeedback("§9[SkyFlips] §fOpening Discord: §b" + DISCORD_INVITE_URL + " §7(copied)");
    }

    private boolean isShiftPressed() {
        if (minecraft == null) return false;
        try {
            // Left or right shift.
            return InputConstants.isKeyDown(minecraft.getWindow(), GLFW.GLFW_KEY_LEFT_SHIFT) || InputConstants.isKeyDown(minecraft.getWindow(), GLFW.GLFW_KEY_RIGHT_SHIFT);
        } catch (Throwable ignored) {
            return false;
        }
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
        ControlMeta hoveredControl = null;
        JsonObject hoveredFlip = null;

        try {
            if (MobileConfigManager.isUiBackdropBlur()) {
                try { extractor.blurBeforeThisStratum(); } catch (Throwable ignored) {}
            }
            extractTransparentBackground(extractor);

            SkyFlipsTheme theme = activeTheme();
            boolean animated = MobileConfigManager.isEffectiveAnimations();
            boolean vip = isVipUser();

            int panelW = computePanelW();
            int panelX = computePanelX(panelW);
            int shellX = panelX - 3;
            int shellY = 4;
            int shellW = panelW + 6;
            int shellH = height - 8;

            UiDrawHelper.drawShell(extractor, shellX, shellY, shellW, shellH, theme, animated);

            extractor.fillGradient(shellX + 2, shellY + 3, shellX + shellW - 2, HEADER_HEIGHT - 1, theme.headerBgTop, theme.headerBgBottom);
            extractor.fill(shellX + 2, HEADER_HEIGHT - 1, shellX + shellW - 2, HEADER_HEIGHT, theme.borderSubtle);

            int mastY = 14;
            String brandText = vip ? "✦ SkyFlips Mobile" : "◆ SkyFlips Mobile";
            extractor.text(font, brandText, panelX + 9, mastY, vip ? theme.accentHighlight : theme.textPrimary);

            int brandEndX = panelX + 9 + font.width(brandText) + 7;
            LicenseManager lm = LicenseManager.getInstance();
            String tierLabel = formatTierPillText(lm);
            int tierBg = vip ? UiDrawHelper.withAlpha(theme.accentPrimary, 36) : (lm.isExpired() ? 0xAA3B1219 : UiDrawHelper.withAlpha(theme.accentPrimary, 24));
            int tierBorder = vip ? theme.accentPrimary : (lm.isExpired() ? theme.danger : theme.borderStrong);
            int tierTextCol = vip ? theme.accentHighlight : (lm.isExpired() ? theme.danger : theme.accentPrimary);

            int tierW = UiDrawHelper.drawPill(extractor, font, brandEndX, mastY - 2, tierLabel, tierBg, tierBorder, tierTextCol);

            boolean connected = AhSniperMobileClient.IS_CONNECTED.get();
            String connLabel = connected ? "● Live" : "● Offline";
            int connX = brandEndX + tierW + 5;
            int discordW = panelW >= 360 ? 66 : 24;
            int reserve = panelW >= 300 ? ((vip ? 80 : 72) + discordW + 18) : (discordW + 14);

            if (connX + font.width(connLabel) + 14 < panelX + panelW - reserve) {
                UiDrawHelper.drawPill(extractor, font, connX, mastY - 2, connLabel,
                        connected ? UiDrawHelper.withAlpha(theme.positive, 28) : UiDrawHelper.withAlpha(theme.warning, 28),
                        connected ? UiDrawHelper.withAlpha(theme.positive, 150) : UiDrawHelper.withAlpha(theme.warning, 150),
                        connected ? theme.positive : theme.warning);
            }

            for (InputBoxFrame frame : inputFrames) {
                UiDrawHelper.drawInputFrame(extractor, frame.x(), frame.y(), frame.w(), frame.h(), frame.box().isFocused(), theme);
            }

            if (activeTab == Tab.FLIPS) {
                hoveredFlip = renderFlipsTab(extractor, mouseX, mouseY, panelX, panelW, connected, theme, vip);
                hoveredControl = findHoveredControl(mouseX, mouseY);
            } else {
                renderSubTabContent(extractor, panelX, panelW, theme, vip);
            }
        } catch (Throwable ignored) { }

        super.extractRenderState(extractor, mouseX, mouseY, delta);

        try {
            if (discordBtn != null
                    && mouseX >= discordBtn.getX() && mouseX <= discordBtn.getX() + discordBtn.getWidth()
                    && mouseY >= discordBtn.getY() && mouseY <= discordBtn.getY() + discordBtn.getHeight()) {
                extractor.setComponentTooltipForNextFrame(font, List.of(
                        Component.literal("§9§lSkyFlips Official Discord"),
                        Component.literal("§fLive snipes, VIP keys, updates & support"),
                        Component.literal("§bClick to open §fdiscord.gg/example §8(copies link)")
                ), mouseX, mouseY);
            } else if (activeTab == Tab.FLIPS) {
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
        } catch (Throwable ignored) { }
    }

    private void renderSubTabContent(GuiGraphicsExtractor extractor, int panelX, int panelW, SkyFlipsTheme theme, boolean vip) {
        int left = panelX + 12;
        int innerW = panelW - 24;

        if (activeTab == Tab.FILTERS) {
            List<String> items = new ArrayList<>(MobileConfigManager.getBlacklistedItems());
            int blHeaderY = filtersBlacklistY;
            extractor.text(font, "Blacklisted Items (" + items.size() + ")", left, blHeaderY - 11, theme.accentHighlight);
            if (items.isEmpty()) {
                UiDrawHelper.drawSectionCard(extractor, left, blHeaderY, innerW, 24, theme, theme.borderStrong, false);
                extractor.text(font, "No items blacklisted. Type a name above or tap [✕] on a flip card.", left + 8, blHeaderY + 8, theme.textSecondary);
            } else {
                int y = blHeaderY;
                int availableH = Math.max(22, height - SUBTAB_FOOTER_HEIGHT - 16 - y);
                int perPage = Math.max(1, Math.min(5, availableH / 22));
                int startIdx = blacklistPage * perPage;
                int endIdx = Math.min(items.size(), startIdx + perPage);
                
                for (int i = startIdx; i < endIdx; i++) {
                    int rowY = y + (i - startIdx) * 22;
                    UiDrawHelper.drawSectionCard(extractor, left, rowY, innerW - 68, 20, theme, theme.accentPrimary, false);
                    extractor.text(font, UiDrawHelper.truncatePlain(font, "• " + items.get(i), Math.max(40, innerW - 84)), left + 8, rowY + 6, theme.textPrimary);
                }
            }
        } else if (activeTab == Tab.MACROS) {
            int colW = (panelW - 30) / 2;
            int rightX = (left - 1) + colW + 8;
            extractor.text(font, "Farming & Auto-Fishing", left - 1, 74, theme.accentHighlight);
            String expPingInfo = "Ping " + AutoExperimentManager.getPlayerPing() + "ms · Eff " + AutoExperimentManager.getEffectiveDelayMs() + "ms";
            extractor.text(font, "Solvers (" + expPingInfo + ")", rightX, 74, theme.accentHighlight);
            String termPingInfo = "Terminal Eff Delay: " + AutoTerminalManager.getEffectiveDelayMs() + "ms";
            extractor.text(font, termPingInfo, rightX, macrosTermInfoY, theme.textSecondary);
        } else if (activeTab == Tab.KEYBINDS) {
            int kLeft = panelX + 11;
            int kInnerW = panelW - 22;
            int colGap = 10;
            int colW = (kInnerW - colGap) / 2;
            int rowH = height < 275 ? 16 : 18;
            int step = rowH + (height < 275 ? 2 : 4);
            int startY = height < 275 ? 86 : 92;
            int resetW = 16;
            int bindW = Math.max(52, Math.min(72, (colW / 2) - 4));
            int labelMaxW = Math.max(40, colW - bindW - resetW - 10);

            extractor.text(font, "Keybinds — Tap a bind to remap (ESC = Unbind)", kLeft, 71, theme.accentHighlight);
            List<ModKeybindings.KeybindEntry> entries = ModKeybindings.getAllKeybinds();
            for (int i = 0; i < entries.size(); i++) {
                ModKeybindings.KeybindEntry entry = entries.get(i);
                int col = i / 5;
                int row = i % 5;
                int colX = kLeft + col * (colW + colGap);
                int y = startY + row * step;
                UiDrawHelper.drawSectionCard(extractor, colX, y, colW - bindW - resetW - 4, rowH, theme, theme.borderSubtle, false);
                boolean isCapturing = capturingKeybind != null && capturingKeybind.id().equals(entry.id());
                int textColor = isCapturing ? theme.accentHighlight : theme.textPrimary;
                extractor.text(font, UiDrawHelper.truncatePlain(font, entry.label(), labelMaxW), colX + 5, y + Math.max(4, (rowH - 8) / 2), textColor);
            }
        } else if (activeTab == Tab.ATELIER) {
            extractor.text(font, vip ? "Sovereign Atelier — Curated VIP Palettes & Mobile HUD" : "Themes & Preferences — Preview Sovereign VIP Atelier", left, 72, theme.accentHighlight);
            int cardTop = atelierCardTopY;
            int cardBottom = height - SUBTAB_FOOTER_HEIGHT - 12;
            int cardH = cardBottom - cardTop;
            if (cardH >= 38) {
                UiDrawHelper.drawSectionCard(extractor, left, cardTop, innerW, cardH, theme, vip ? theme.accentPrimary : theme.accentSecondary, true);
                if (vip) {
                    UiDrawHelper.drawCornerTicks(extractor, left, cardTop, innerW, cardH, 6, theme.accentHighlight);
                    extractor.text(font, "Session Performance Ledger", left + 10, cardTop + 8, theme.accentHighlight);
                    String line1 = String.format(Locale.US, "Flips Seen: %d (Ultra: %d)  |  Inspected: %d  |  Uptime: %s",
                            SessionStatsTracker.getFlipsSeen(), SessionStatsTracker.getUltraFlipsSeen(), SessionStatsTracker.getFlipsInspected(), SessionStatsTracker.getFormattedUptime());
                    extractor.text(font, UiDrawHelper.truncatePlain(font, line1, innerW - 20), left + 10, cardTop + 23, theme.textPrimary);
                    if (cardH >= 48) {
                        String peakName = SessionStatsTracker.getPeakItemName().isEmpty() ? "—" : SessionStatsTracker.getPeakItemName();
                        String line2 = "Est. Inspected Value: +" + MobileAuctionOverlayRenderer.formatCompact(SessionStatsTracker.getEstimatedProfitInspected())
                                + "  |  Peak: +" + MobileAuctionOverlayRenderer.formatCompact(SessionStatsTracker.getPeakProfitSeen()) + " (" + peakName + ")";
                        extractor.text(font, UiDrawHelper.truncatePlain(font, line2, innerW - 20), left + 10, cardTop + 36, theme.positive);
                    }
                } else {
                    extractor.text(font, "Unlock Sovereign VIP Atelier", left + 10, cardTop + 8, theme.accentHighlight);
                    if (cardH >= 40) {
                        extractor.text(font, UiDrawHelper.truncatePlain(font, "Includes 5 noble themes, custom chime profiles, compact tape, sort & pinning, and live-profit HUD pill.", innerW - 20), left + 10, cardTop + 24, theme.textSecondary);
                    }
                }
            }
        } else if (activeTab == Tab.LICENSE) {
            LicenseManager lm = LicenseManager.getInstance();
            String statusMsg = lm.getStatusMessage();
            String jwtState = !lm.getJwtToken().isEmpty() ? "§aActive (WSS Ready)" : "§cMissing";
            String uuidShort = LicenseManager.getMojangUuid();
            if (uuidShort.length() > 12) uuidShort = uuidShort.substring(0, 12) + "...";
            UiDrawHelper.drawSectionCard(extractor, left, 74, innerW, 28, theme, vip ? theme.accentPrimary : theme.accentSecondary, true);
            extractor.centeredText(font, statusMsg, width / 2, 79, theme.textPrimary);
            extractor.centeredText(font, "§7Mojang UUID: §f" + uuidShort + " §8| §7Session JWT: " + jwtState, width / 2, 90, theme.textSecondary);
        }

        if (!feedbackMessage.isEmpty()) {
            extractor.centeredText(font, feedbackMessage, width / 2, height - SUBTAB_FOOTER_HEIGHT - 12, theme.textPrimary);
        }
    }

    private List<JsonObject> computeFilteredSortedFlips(boolean vip) {
        String searchNorm = (draftSearch != null ? draftSearch.trim().toLowerCase(Locale.ROOT) : "");
        String sortMode = MobileConfigManager.getEffectiveFlipSortMode();
        long currentRev = FLIPS_REVISION.get();
        long nowMs = System.currentTimeMillis();
        // Keep the list order stable briefly while a card is hovered.
        boolean freezeAllowed = !hoverFreezeUuid.isEmpty() && (nowMs - hoverFreezeStartMs < 1200L);
        boolean cacheMatches = cachedSortRevision == currentRev
                && sortMode.equals(cachedSortKey)
                && searchNorm.equals(cachedSearchKey);

        if (cachedSortRevision == -1L || (!freezeAllowed && !cacheMatches)) {
            List<JsonObject> base = AhSniperMobileClient.getSortedFlips();
            List<JsonObject> filtered = new ArrayList<>(base.size());
            for (JsonObject flip : base) {
                if (searchNorm.isEmpty()) {
                    filtered.add(flip);
                } else {
                    String name = JsonUtil.getString(flip, "item_name", JsonUtil.getString(flip, "name", "")).toLowerCase(Locale.ROOT);
                    String id = JsonUtil.getString(flip, "internal_id", "").toLowerCase(Locale.ROOT);
                    String cat = JsonUtil.getString(flip, "category", "").toLowerCase(Locale.ROOT);
                    if (name.contains(searchNorm) || id.contains(searchNorm) || cat.contains(searchNorm)) {
                        filtered.add(flip);
                    }
                }
            }

            if (vip) {
                Comparator<JsonObject> comparator = (a, b) -> {
                    String ua = JsonUtil.getString(a, "uuid", "");
                    String ub = JsonUtil.getString(b, "uuid", "");
                    boolean va = isVanished(ua);
                    boolean vb = isVanished(ub);
                    if (va != vb) return va ? 1 : -1;
                    boolean pa = !va && isPinned(ua);
                    boolean pb = !vb && isPinned(ub);
                    if (pa != pb) return pa ? -1 : 1;
                    return switch (sortMode) {
                        case "PROFIT" -> Long.compare(JsonUtil.getLong(b, "net_profit", JsonUtil.getLong(b, "profit", 0L)),
                                JsonUtil.getLong(a, "net_profit", JsonUtil.getLong(a, "profit", 0L)));
                        case "MARGIN" -> Double.compare(JsonUtil.getDouble(b, "margin_pct", 0.0), JsonUtil.getDouble(a, "margin_pct", 0.0));
                        case "BUY_PRICE" -> Long.compare(JsonUtil.getLong(a, "buy_price", Long.MAX_VALUE), JsonUtil.getLong(b, "buy_price", Long.MAX_VALUE));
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

    private JsonObject renderFlipsTab(GuiGraphicsExtractor extractor, int mouseX, int mouseY, int panelX, int panelW, boolean connected, SkyFlipsTheme theme, boolean vip) {
        boolean showLedger = vip && height >= 255;
        int toolbarY = showLedger ? 85 : 70;
        int listTopY = toolbarY + 23;
        int listBottomY = Math.max(listTopY + 28, height - BOTTOM_DOCK_HEIGHT);
        int listAreaH = listBottomY - listTopY;
        int rowH = computeRowHeight();
        int listWidth = Math.min(width - 20, 564);
        int startX = (width - listWidth) / 2;

        lastListTopY = listTopY;
        lastListBottomY = listBottomY;
        lastListStartX = startX;
        lastListWidth = listWidth;

        if (showLedger) {
            int stripY = 68;
            UiDrawHelper.drawSectionCard(extractor, startX, stripY, listWidth, 14, theme, theme.accentPrimary, false);
            long purse = ScoreboardHelper.getPurseCoins();
            String purseStr = purse >= 0 ? MobileAuctionOverlayRenderer.formatCompact(purse) : "—";
            String peakStr = SessionStatsTracker.getPeakProfitSeen() > 0 ? "+" + MobileAuctionOverlayRenderer.formatCompact(SessionStatsTracker.getPeakProfitSeen()) : "—";
            String ledger = String.format(Locale.US, "✦ Ledger · Seen: %d (Ultra %d)  |  Inspected: %d (+%s)  |  Peak: %s  |  Purse: %s",
                    SessionStatsTracker.getFlipsSeen(), SessionStatsTracker.getUltraFlipsSeen(),
                    SessionStatsTracker.getFlipsInspected(), MobileAuctionOverlayRenderer.formatCompact(SessionStatsTracker.getEstimatedProfitInspected()), peakStr, purseStr);
            extractor.centeredText(font, UiDrawHelper.truncatePlain(font, ledger, listWidth - 12), width / 2, stripY + 3, theme.textSecondary);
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
            String emptyTitle = (draftSearch != null && !draftSearch.isBlank())
                    ? "No flips matching \"" + draftSearch.trim() + "\"" : "Waiting for live auction snipes...";
            extractor.centeredText(font, emptyTitle, width / 2, emptyTop + 12, theme.textPrimary);
            extractor.centeredText(font, connected ? "Live stream active — evaluating Hypixel auctions across 5 valuation lanes." : "Stream reconnecting — open License to sync key or Filters & Host to adjust host.", width / 2, emptyTop + 29, theme.textSecondary);
            extractor.centeredText(font, "Tap card to inspect · Tap [✕] to blacklist · Drag list to scroll", width / 2, emptyTop + 47, theme.textMuted);
        } else {
            long now = AutoInspectManager.estimatedServerNowMs();
            int nonVanishedIndex = 0;
            boolean hasScrollbar = maxScroll > 0;
            int cardRightMargin = hasScrollbar ? 8 : 0;
            int cardDrawW = listWidth - cardRightMargin;
            int dismissW = Math.max(26, font.width("\u2715") + 12);
            int pinW = vip ? Math.max(24, font.width("\u2605") + 10) : 0;
            boolean compact = MobileConfigManager.isEffectiveCompactCards();

            extractor.enableScissor(startX, listTopY, startX + listWidth, listBottomY);
            for (int i = 0; i < flips.size(); i++) {
                JsonObject flip = flips.get(i);
                int y = listTopY + i * rowH - scrollOffsetPx;
                String uuid = JsonUtil.getString(flip, "uuid", "");
                boolean vanished = isVanished(uuid);
                boolean pinned = vip && !vanished && isPinned(uuid);

                if (!vanished) nonVanishedIndex++;

                if (y + rowH >= listTopY && y <= listBottomY) {
                    int displayOrdinal = vanished ? -1 : (nonVanishedIndex - 1);
                    long profit = JsonUtil.getLong(flip, "net_profit", JsonUtil.getLong(flip, "profit", 0L));
                    int cardTop = y + 2;
                    int cardBottom = y + rowH - 2;
                    boolean isHovered = (mouseX >= startX && mouseX <= startX + cardDrawW && mouseY >= Math.max(listTopY, cardTop) && mouseY <= Math.min(listBottomY, cardBottom));

                    int cardBg = vanished ? theme.cardVanishedBg : (isHovered ? theme.cardHoverBg : (pinned || displayOrdinal == 0 ? theme.cardTopBg : theme.cardBg));
                    int borderCol = isHovered ? theme.accentHighlight : (pinned || displayOrdinal == 0) 
                            ? theme.accentPrimary : theme.borderSubtle;
                    int accentColor = vanished ? theme.textMuted : (pinned ? theme.accentHighlight 
                            : (displayOrdinal == 0 ? theme.accentPrimary : (profit >= 10_000_000L ? 0xFF22D3EE : (profit >= 5_000_000L ? theme.positive : theme.accentSecondary))));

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

                    boolean vipLocked = MobileConfigManager.isFlipVipLocked(flip);
                    String name = JsonUtil.getString(flip, "item_name", JsonUtil.getString(flip, "name", "Unknown Item"));
                    String tier = JsonUtil.getString(flip, "tier", "COMMON");
                    String rarityPrefix = getRarityColor(tier);
                    long buyPrice = JsonUtil.getLong(flip, "buy_price", 0L);
                    double margin = JsonUtil.getDouble(flip, "margin_pct", 0.0);
                    String bedBadge;
                    int bedColor;
                    if (vanished) {
                        bedBadge = "VANISHED";
                        bedColor = theme.danger;
                    } else {
                        long startMs = JsonUtil.getLong(flip, "auction_start_ms", JsonUtil.getLong(flip, "timestamp", 0L));
                        long elapsed = now - startMs;
                        if (startMs > 0L && elapsed < 20000L) {
                            double bedSec = Math.max(0.0, (20000L - elapsed) / 1000.0);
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
                        int lineY = y + (rowH - 8) / 2;
                        String rightStr = "+" + MobileAuctionOverlayRenderer.formatCompact(profit) + String.format(Locale.US, " (%.0f%%) ", margin) + "· " + bedBadge;
                        int rightW = font.width(rightStr) + pinW + dismissW + 8;
                        int nameMaxW = Math.max(40, cardDrawW - rightW - 14);
                        String nameStyle = vipLocked ? "§d" : (vanished ? "§7" : rarityPrefix);
                        String rawTitle = vipLocked ? "🔒 VIP Flip" : (pinned ? "★ " : "") + name;
                        extractor.text(font, nameStyle + truncateStyled(nameStyle, rawTitle, nameMaxW), startX + 8, lineY, theme.textPrimary);
                        
                        int infoEndX = (vip ? pinX : dismissX) - 6;
                        int bedW = font.width(bedBadge);
                        extractor.text(font, bedBadge, infoEndX - bedW, lineY, bedColor);
                        
                        String profStr = "+" + MobileAuctionOverlayRenderer.formatCompact(profit) + " (" + String.format(Locale.US, "%.0f%%", margin) + ")";
                        int profW = font.width(profStr);
                        if (infoEndX - bedW - profW - 14 > startX + 90) {
                            extractor.text(font, profStr, infoEndX - bedW - profW - 8, lineY, theme.positive);
                        }
                        if (vip) {
                            extractor.centeredText(font, pinned ? "§6★" : "§8☆", pinX + pinW / 2, lineY, pinned ? theme.accentHighlight : theme.textMuted);
                        }
                        extractor.centeredText(font, "§c✕", dismissX + dismissW / 2, lineY, theme.danger);
                    } else {
                        String rightBadge = "";
                        int rightBadgeColor = theme.accentHighlight;
                        if (!vanished) {
                            if (vipLocked) { rightBadge = profit >= 10_000_000L ? "🔒 VIP ULTRA" : "🔒 VIP 5M+"; rightBadgeColor = 0xFFD8B4FE; }
                            else if (pinned) { rightBadge = "★ PINNED"; rightBadgeColor = theme.accentHighlight; }
                            else if (displayOrdinal == 0) { rightBadge = "★ NEWEST"; rightBadgeColor = theme.accentHighlight; }
                            else if (profit >= 10_000_000L) { rightBadge = "⚡ ULTRA"; rightBadgeColor = 0xFF67E8F9; }
                            else if (profit >= 5_000_000L) { rightBadge = "HIGH PROFIT"; rightBadgeColor = theme.positive; }
                        }
                        int rightBadgeW = rightBadge.isEmpty() ? 0 : font.width(rightBadge) + 12;
                        int topLineY = rowH <= 32 ? y + 5 : y + 6;
                        int bottomLineY = rowH <= 32 ? y + 17 : y + 21;
                        String nameStyle = vipLocked ? "§d§l" : (vanished ? "§7" : rarityPrefix);
                        String rawTitleText = vipLocked ? "🔒 VIP Supporter Flip (5M+ / Ultra)" : name;
                        String displayName = nameStyle + truncateStyled(nameStyle, rawTitleText, Math.max(40, cardDrawW - rightBadgeW - 16));
                        extractor.text(font, displayName, startX + 8, topLineY, vanished ? theme.textMuted : theme.textPrimary);
                        if (!rightBadge.isEmpty()) extractor.text(font, rightBadge, startX + cardDrawW - font.width(rightBadge) - 7, topLineY, rightBadgeColor);

                        String buyFormatted = vipLocked ? "Buy: §8§k99.9M§r §7(VIP)" : "Buy: §e" + MobileAuctionOverlayRenderer.formatCompact(buyPrice);
                        String profitFormatted = String.format(Locale.US, "§a+%s §7(%.1f%%)", MobileAuctionOverlayRenderer.formatCompact(profit), margin);
                        extractor.text(font, buyFormatted, startX + 8, bottomLineY, theme.warning);
                        
                        int buyW = font.width(buyFormatted);
                        int profitX = Math.max(startX + 102, startX + 8 + buyW + 10);
                        int actionLeftX = vip ? pinX : dismissX;
                        if (profitX < actionLeftX - 42) extractor.text(font, profitFormatted, profitX, bottomLineY, theme.positive);
                        
                        int curX = profitX + font.width(profitFormatted) + 10;
                        int badgeMaxX = actionLeftX - 4;
                        String catStr = JsonUtil.getString(flip, "category", "");
                        if (!catStr.isEmpty() && cardDrawW >= 320) {
                            String cat = "[" + catStr + "]";
                            int catW = font.width(cat);
                            if (curX + catW <= badgeMaxX - 50) {
                                extractor.text(font, cat, curX, bottomLineY, theme.textSecondary);
                                curX += catW + 6;
                            }
                        }
                        int bedW = font.width(bedBadge);
                        if (curX + bedW <= badgeMaxX) extractor.text(font, bedBadge, curX, bottomLineY, bedColor);
                        if (vip) {
                            extractor.centeredText(font, pinned ? "§6★" : "§8☆", pinX + pinW / 2, bottomLineY, pinned ? theme.accentHighlight : theme.textMuted);
                        }
                        extractor.centeredText(font, "✕", dismissX + dismissW / 2, bottomLineY, theme.danger);
                    }
                }
            }
            extractor.disableScissor();
            if (!hoveredCardThisFrame) hoverFreezeUuid = "";

            if (hasScrollbar) {
                int trackX = startX + listWidth - 5;
                extractor.fill(trackX, listTopY + 2, trackX + 4, listBottomY - 2, UiDrawHelper.withAlpha(theme.surfaceBg, 180));
                int thumbH = Math.max(16, (int) (((double) listAreaH * listAreaH) / Math.max(1, totalListContentHeight)));
                int thumbRange = Math.max(1, listAreaH - 4 - thumbH);
                int thumbY = (listTopY + 2) + (int) Math.round(((double) scrollOffsetPx / maxScroll) * thumbRange);
                extractor.fill(trackX, thumbY, trackX + 4, thumbY + thumbH, draggingScrollbar ? theme.accentHighlight : theme.accentPrimary);
            }
        }

        int dockTop = height - BOTTOM_DOCK_HEIGHT;
        extractor.fillGradient(panelX - 1, dockTop, panelX + panelW + 1, height - 6, theme.headerBgBottom, theme.shellBgBottom);
        extractor.fill(panelX - 1, dockTop, panelX + panelW + 1, dockTop + 1, theme.borderSubtle);

        ControlMeta hoveredControl = findHoveredControl(mouseX, mouseY);
        String descStripText;
        if (hoveredControl != null) {
            descStripText = theme.chatAccent + "ⓘ §f" + hoveredControl.shortSummary();
        } else if (!feedbackMessage.isEmpty()) {
            descStripText = feedbackMessage;
        } else if (hoveredFlip != null) {
            long hProfit = JsonUtil.getLong(hoveredFlip, "net_profit", JsonUtil.getLong(hoveredFlip, "profit", 0L));
            if (MobileConfigManager.isFlipVipLocked(hoveredFlip)) {
                descStripText = "§d🔒 VIP Locked Flip §8(§a+" + MobileAuctionOverlayRenderer.formatCompact(hProfit) + "§8) §7— Upgrade at §bauctionhub.example §7to unlock";
            } else {
                String hName = JsonUtil.getString(hoveredFlip, "item_name", JsonUtil.getString(hoveredFlip, "name", "Flip"));
                descStripText = theme.chatAccent + "✦ §f" + hName + " §8(§a+" + MobileAuctionOverlayRenderer.formatCompact(hProfit) + "§8) §7— Tap: Inspect · " + (vip ? "★ Pin · " : "") + "✕: Blacklist";
            }
        } else {
            descStripText = "Tap card: Inspect · " + (vip ? "★ Pin · " : "") + "✕: Blacklist · Drag list to scroll";
        }

        extractor.centeredText(font, UiDrawHelper.truncatePlain(font, descStripText, panelW - 12), width / 2, dockTop + 7, theme.textSecondary);
        return hoveredFlip;
    }

    private void renderFlipTooltip(GuiGraphicsExtractor extractor, JsonObject hoveredFlip, int mouseX, int mouseY) {
        List<Component> tooltipLines = new ArrayList<>();
        long profit = JsonUtil.getLong(hoveredFlip, "net_profit", JsonUtil.getLong(hoveredFlip, "profit", 0L));
        double margin = JsonUtil.getDouble(hoveredFlip, "margin_pct", 0.0);

        if (MobileConfigManager.isFlipVipLocked(hoveredFlip)) {
            tooltipLines.add(Component.literal("§d§l🔒 VIP Supporter Flip"));
            tooltipLines.add(Component.literal(String.format(Locale.US, "§aEstimated Net Profit: +%,d (%.1f%%)", profit, margin)));
            tooltipLines.add(Component.literal("§7Item name, buy price, and auction inspection"));
            tooltipLines.add(Component.literal("§7are locked for §d5M+ §7and §b[⚡ ULTRA] §7flips."));
            tooltipLines.add(Component.literal("§eUpgrade to VIP on §bauctionhub.example §eto unlock!"));
            extractor.setComponentTooltipForNextFrame(font, tooltipLines, mouseX, mouseY);
        } else {
            String itemName = JsonUtil.getString(hoveredFlip, "item_name", JsonUtil.getString(hoveredFlip, "name", "Auction Flip"));
            long buyPrice = JsonUtil.getLong(hoveredFlip, "buy_price", 0L);
            String conf = JsonUtil.getString(hoveredFlip, "confidence_label", "");

            tooltipLines.add(Component.literal("§6§l" + itemName));
            tooltipLines.add(Component.literal(String.format(Locale.US, "§eBuy: §f%,d §8| §aProfit: +%,d (%.1f%%)", buyPrice, profit, margin)));
            if (!conf.isEmpty()) tooltipLines.add(Component.literal("§7Confidence: §b" + conf));

            if (JsonUtil.hasNonNull(hoveredFlip, "calculations") && hoveredFlip.get("calculations").isJsonArray()) {
                JsonArray calcs = hoveredFlip.getAsJsonArray("calculations");
                if (calcs != null && !calcs.isEmpty()) {
                    tooltipLines.add(Component.literal("§6Valuation Breakdown:"));
                    for (JsonElement elem : calcs) {
                        if (elem == null || elem.isJsonNull()) continue;
                        if (elem.isJsonObject()) {
                            JsonObject calc = elem.getAsJsonObject();
                            String label = JsonUtil.getString(calc, "label", "Upgrade");
                            long val = JsonUtil.getLong(calc, "value", 0L);
                            tooltipLines.add(Component.literal("§8  • §7" + label + ": §e+" + MobileAuctionOverlayRenderer.formatCompact(val)));
                        } else if (elem.isJsonPrimitive()) {
                            tooltipLines.add(Component.literal("§7  → §f" + elem.getAsString()));
                        }
                    }
                }
            }

            long resell = JsonUtil.getLong(hoveredFlip, "target_resell_price", JsonUtil.getLong(hoveredFlip, "target_resell", -1L));
            if (resell > 0L) tooltipLines.add(Component.literal(String.format(Locale.US, "§aTarget Resell: §e%,d", resell)));
            
            tooltipLines.add(Component.literal("§7• Tap card: §fInspect auction"));
            if (isVipUser()) {
                tooltipLines.add(Component.literal("§7• Tap §6★§7: §ePin / Unpin to top"));
            }
            tooltipLines.add(Component.literal("§7• Tap §c✕§7 / Right-Click: §cAdd to Blacklist"));
            extractor.setComponentTooltipForNextFrame(font, tooltipLines, mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (activeTab == Tab.FLIPS) {
            int listAreaH = Math.max(24, lastListBottomY - lastListTopY);
            int maxScroll = Math.max(0, totalListContentHeight - listAreaH);
            if (maxScroll > 0 && mouseX >= lastListStartX && mouseX <= lastListStartX + lastListWidth && mouseY >= lastListTopY && mouseY <= lastListBottomY) {
                scrollOffsetPx = Math.max(0, Math.min(maxScroll, scrollOffsetPx - (int) Math.round(verticalAmount * 22.0)));
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();

        if (capturingKeybind != null) {
            KeyMapping mapping = capturingKeybind.mappingSupplier().get();
            // ESC unbinds the key.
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

        // Enter or keypad Enter submits the focused input box.
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && getFocused() instanceof EditBox focusedBox) {
            Runnable action = inputSubmitActions.get(focusedBox);
            if (action != null) {
                action.run();
                return true;
            }
        }

        boolean textBoxFocused = getFocused() instanceof EditBox;
        if (!textBoxFocused) {
            if ((ModKeybindings.keyOpenGui != null && ModKeybindings.keyOpenGui.matches(event)) || (ModKeybindings.keyOpenGui == null && keyCode == GLFW.GLFW_KEY_K)) {
                onClose();
                return true;
            }
            // Number keys 1-6 switch tabs.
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
            if (event.button() != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                KeyMapping mapping = capturingKeybind.mappingSupplier().get();
                ModKeybindings.bindKey(mapping, InputConstants.Type.MOUSE.getOrCreate(event.button()));
                SoundHelper.playCountdownBeat(1.6f);
                postFeedback("§a[Keybinds] Bound §f" + capturingKeybind.label() + " §ato §e" + ModKeybindings.getBoundKeyLabel(mapping));
                capturingKeybind = null;
                rebuildWidgets();
                return true;
            } else {
                capturingKeybind = null;
                boolean handled = super.mouseClicked(event, fromMouse);
                if (!handled || capturingKeybind == null) {
                    rebuildWidgets();
                }
                return true;
            }
        }

        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            double mx = event.x();
            double my = event.y();
            for (InputBoxFrame frame : inputFrames) {
                if (mx >= frame.x() && mx <= frame.x() + frame.w() && my >= frame.y() && my <= frame.y() + frame.h()) {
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

                if (btn == GLFW.GLFW_MOUSE_BUTTON_LEFT && maxScroll > 0 && mouseX >= startX + listWidth - 10 && mouseX <= startX + listWidth && mouseY >= listTopY && mouseY <= listBottomY) {
                    draggingScrollbar = true;
                    int thumbH = Math.max(16, (int) (((double) listAreaH * listAreaH) / Math.max(1, totalListContentHeight)));
                    int thumbRange = Math.max(1, listAreaH - 4 - thumbH);
                    int thumbY = (listTopY + 2) + (int) Math.round(((double) scrollOffsetPx / maxScroll) * thumbRange);
                    scrollbarDragOffsetY = (mouseY >= thumbY && mouseY <= thumbY + thumbH) ? (int)(mouseY - thumbY) : thumbH / 2;
                    return true;
                }

                if (mouseX >= startX && mouseX <= startX + listWidth && mouseY >= listTopY && mouseY <= listBottomY) {
                    if (btn == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                        touchingFlipList = true;
                        listTouchDragged = false;
                        touchStartX = mouseX;
                        touchStartY = mouseY;
                        lastTouchY = mouseY;
                        return true;
                    }
                    return handleFlipListTap(mouseX, mouseY, true);
                }
            }
        }

        return super.mouseClicked(event, fromMouse);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (activeTab == Tab.FLIPS) {
            int listAreaH = Math.max(24, lastListBottomY - lastListTopY);
            int maxScroll = Math.max(0, totalListContentHeight - listAreaH);

            if (draggingScrollbar && maxScroll > 0) {
                int thumbH = Math.max(16, (int) (((double) listAreaH * listAreaH) / Math.max(1, totalListContentHeight)));
                int thumbRange = Math.max(1, listAreaH - 4 - thumbH);
                double relY = (event.y() - (lastListTopY + 2)) - scrollbarDragOffsetY;
                double ratio = Math.max(0.0, Math.min(1.0, relY / thumbRange));
                scrollOffsetPx = (int) Math.round(ratio * maxScroll);
                return true;
            }

            if (touchingFlipList) {
                double dyFromLast = event.y() - lastTouchY;
                lastTouchY = event.y();
                if (Math.abs(event.y() - touchStartY) > 6.0 || Math.abs(event.x() - touchStartX) > 6.0) {
                    listTouchDragged = true;
                }
                if (listTouchDragged && maxScroll > 0) {
                    scrollOffsetPx = Math.max(0, Math.min(maxScroll, scrollOffsetPx - (int) Math.round(dyFromLast)));
                }
                return true;
            }
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        draggingScrollbar = false;
        if (touchingFlipList) {
            touchingFlipList = false;
            boolean dragged = listTouchDragged;
            listTouchDragged = false;
            if (!dragged && activeTab == Tab.FLIPS && event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                if (handleFlipListTap(event.x(), event.y(), false)) return true;
            }
        }
        return super.mouseReleased(event);
    }

    private boolean handleFlipListTap(double mouseX, double mouseY, boolean forceBlacklist) {
        int listTopY = lastListTopY;
        int listBottomY = lastListBottomY;
        int listWidth = lastListWidth;
        int startX = lastListStartX;
        if (mouseY < listTopY || mouseY > listBottomY) return false;

        int rowH = computeRowHeight();
        int listAreaH = Math.max(24, listBottomY - listTopY);
        int maxScroll = Math.max(0, totalListContentHeight - listAreaH);
        int cardDrawW = (maxScroll > 0) ? (listWidth - 8) : listWidth;
        boolean vip = isVipUser();
        int dismissW = Math.max(26, font.width("\u2715") + 12);
        int pinW = vip ? Math.max(24, font.width("\u2605") + 10) : 0;
        List<JsonObject> flips = cachedSortedFlips;

        for (int i = 0; i < flips.size(); i++) {
            JsonObject flip = flips.get(i);
            int y = listTopY + i * rowH - scrollOffsetPx;
            int cardTop = y + 2;
            int cardBottom = y + rowH - 2;
            if (cardBottom < listTopY || cardTop > listBottomY) continue;

            if (mouseX >= startX && mouseX <= startX + cardDrawW && mouseY >= Math.max(listTopY, cardTop) && mouseY <= Math.min(listBottomY, cardBottom)) {
                if (MobileConfigManager.isFlipVipLocked(flip)) {
                    long lockedProfit = JsonUtil.getLong(flip, "net_profit", JsonUtil.getLong(flip, "profit", 0L));
                    postFeedback("§d[SkyFlips] §c🔒 This +" + MobileAuctionOverlayRenderer.formatCompact(lockedProfit) + " flip requires VIP! Upgrade at §bauctionhub.example");
                    return true;
                }
                int dismissX = startX + cardDrawW - dismissW;
                int pinX = dismissX - pinW;
                boolean clickedBlacklistIcon = mouseX >= dismissX;
                boolean clickedPinIcon = !forceBlacklist && vip && mouseX >= pinX && mouseX < dismissX;

                if (clickedPinIcon) {
                    String uuid = JsonUtil.getString(flip, "uuid", "");
                    boolean pinned = togglePin(uuid);
                    String itemName = JsonUtil.getString(flip, "item_name", "Flip");
                    postFeedback(activeTheme().chatAccent + (pinned ? "★ Pinned: §f" : "☆ Unpinned: §f") + itemName);
                    cachedSortRevision = -1L;
                    return true;
                }

                if (!forceBlacklist && !clickedBlacklistIcon) {
                    String rawUuid = JsonUtil.getString(flip, "uuid", "");
                    String uuid = AutoInspectManager.sanitizeUuid(rawUuid);
                    if (AutoInspectManager.isValidUuid(uuid)) {
                        AutoInspectManager.endSniperSession();
                        MobileAuctionOverlayRenderer.setLastInspectedFlip(flip);
                        if (minecraft != null && minecraft.getConnection() != null) {
                            minecraft.getConnection().sendCommand("viewauction " + uuid);
                        }
                        onClose();
                        return true;
                    }
                } else {
                    String itemName = JsonUtil.getString(flip, "item_name", JsonUtil.getString(flip, "name", ""));
                    String internalId = JsonUtil.getString(flip, "internal_id", "");
                    String target = !itemName.isEmpty() ? itemName : internalId;
                    
                    if (!target.isEmpty()) {
                        boolean added = MobileConfigManager.addBlacklistedItem(target);
                        List<JsonObject> updated = new ArrayList<>(cachedSortedFlips);
                        updated.remove(flip);
                        cachedSortedFlips = updated;
                        cachedSortRevision = -1L;
                        hoverFreezeUuid = "";
                        postFeedback(added ? "§a[SkyFlips] Added '§f" + target + "§a' to blacklist." : "§e[SkyFlips] '§f" + target + "§e' is already blacklisted.");
                        rebuildWidgets();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onClose() {
        capturingKeybind = null;
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}

package com.alberio.sniper.client.mobile;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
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
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoTerminalManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("ah_sniper_mobile_terminal");

    public enum TerminalType {
        NONE,
        NUMBERS,
        STARTS_WITH,
        COLOR_SELECT,
        RED_GREEN_PANES,
        RUBIX_SAME_COLOR,
        MELODY
    }

    @FunctionalInterface
    public interface TerminalSlotClicker {
        void click(int containerId, int slotId, int button);
    }

    @FunctionalInterface
    public interface ShiftSupplier {
        boolean isShiftPressed();
    }

    @FunctionalInterface
    public interface TimeSupplier {
        long currentTimeMillis();
    }

    @FunctionalInterface
    public interface PingSupplier {
        int getPingMs();
    }

    public static interface TerminalContainerState {
        int getContainerId();
        String getTitle();
        int getSlotCount();
        boolean isCarriedEmpty();
        boolean isSlotEmpty(int slotId);
        String getSlotItemPath(int slotId);
        String getSlotHoverName(int slotId);
        int getSlotCountValue(int slotId);
        boolean isSlotGlinting(int slotId);
    }

    private static final Pattern STARTS_WITH_PATTERN = Pattern.compile("what starts with:\\s*['\"]?([a-z0-9])['\"]?\\??", Pattern.CASE_INSENSITIVE);
    private static final Pattern COLOR_SELECT_PATTERN = Pattern.compile("select all the\\s+([a-z\\s]+?)\\s+items!?", Pattern.CASE_INSENSITIVE);

    public static final int[] NUMBERS_SLOTS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25};
    public static final int[] NUMBERS_CORE_10_SLOTS = {11, 12, 13, 14, 15, 20, 21, 22, 23, 24};
    public static final int[] RED_GREEN_PANE_SLOTS = {11, 12, 13, 14, 15, 20, 21, 22, 23, 24, 29, 30, 31, 32, 33};
    public static final int[] RUBIX_SLOTS = {12, 13, 14, 21, 22, 23, 30, 31, 32};
    public static final int[] MELODY_BUTTON_SLOTS = {16, 25, 34, 43};

    private static volatile boolean enabled = true;
    private static volatile int baseDelayMs = 40;

    private static volatile TerminalType activeType = TerminalType.NONE;
    private static volatile String lastTitle = "";
    private static volatile int lastContainerId = -1;
    private static volatile long terminalOpenedAtMs = 0L;
    private static volatile long initialOpenReadyTimeMs = 0L;
    private static volatile long nextClickTimeMs = 0L;
    private static volatile int lockedRubixTarget = -1;
    private static volatile boolean rubixCompletedNotified = false;

    private static volatile int lastMelodyRowClicked = -1;
    private static volatile long lastMelodyClickMs = 0L;

    private static volatile boolean emergencyPaused = false;
    private static volatile boolean isDispatchingClick = false;

    private static volatile int inFlightSlot = -1;
    private static volatile int inFlightRubixColor = -1;
    private static volatile int inFlightContainerId = -1;
    private static volatile long inFlightSentAtMs = 0L;

    private static final Map<Integer, Long> pendingSlotClicks = new HashMap<>();
    private static final Set<Integer> completedSpecialGlintSlots = new HashSet<>();
    private static final Random RNG = new Random();

    private static TerminalSlotClicker slotClicker = AutoTerminalManager::defaultClickSlot;
    private static ShiftSupplier shiftSupplier = AutoTerminalManager::defaultIsShiftPressed;
    private static TimeSupplier timeSupplier = System::currentTimeMillis;
    private static PingSupplier pingSupplier = AutoTerminalManager::defaultGetPing;
    private static Consumer<String> actionBarNotifier = AutoTerminalManager::defaultActionBarNotifier;

    public static void setSlotClicker(TerminalSlotClicker clicker) {
        slotClicker = clicker != null ? clicker : AutoTerminalManager::defaultClickSlot;
    }

    public static void setShiftSupplier(ShiftSupplier supplier) {
        shiftSupplier = supplier != null ? supplier : AutoTerminalManager::defaultIsShiftPressed;
    }

    public static void setTimeSupplier(TimeSupplier supplier) {
        timeSupplier = supplier != null ? supplier : System::currentTimeMillis;
    }

    public static void setPingSupplier(PingSupplier supplier) {
        pingSupplier = supplier != null ? supplier : AutoTerminalManager::defaultGetPing;
    }

    public static void setActionBarNotifier(Consumer<String> notifier) {
        actionBarNotifier = notifier != null ? notifier : AutoTerminalManager::defaultActionBarNotifier;
    }

    public static void resetDefaults() {
        enabled = true;
        baseDelayMs = 40;
        slotClicker = AutoTerminalManager::defaultClickSlot;
        shiftSupplier = AutoTerminalManager::defaultIsShiftPressed;
        timeSupplier = System::currentTimeMillis;
        pingSupplier = AutoTerminalManager::defaultGetPing;
        actionBarNotifier = AutoTerminalManager::defaultActionBarNotifier;
        resetState();
    }

    public static void resetState() {
        activeType = TerminalType.NONE;
        lastTitle = "";
        lastContainerId = -1;
        terminalOpenedAtMs = 0L;
        initialOpenReadyTimeMs = 0L;
        nextClickTimeMs = 0L;
        lockedRubixTarget = -1;
        rubixCompletedNotified = false;
        lastMelodyRowClicked = -1;
        lastMelodyClickMs = 0L;
        emergencyPaused = false;
        isDispatchingClick = false;
        inFlightSlot = -1;
        inFlightRubixColor = -1;
        inFlightContainerId = -1;
        inFlightSentAtMs = 0L;
        completedSpecialGlintSlots.clear();
        pendingSlotClicks.clear();
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
        if (!value) {
            resetState();
        }
    }

    public static void toggle(Minecraft client) {
        setEnabled(!enabled);
        String status = enabled ? "§aENABLED" : "§cDISABLED";
        sendActionBar("§3[Auto-Terminal] " + status);
    }

    public static int getBaseDelayMs() {
        return baseDelayMs;
    }

    public static void setBaseDelayMs(int ms) {
        baseDelayMs = Math.max(10, Math.min(1000, ms));
    }

    public static int getPlayerPing() {
        return pingSupplier != null ? Math.max(0, pingSupplier.getPingMs()) : 0;
    }

    public static int getEffectiveDelayMs() {
        return Math.max(10, Math.min(1000, baseDelayMs));
    }

    public static int getRandomClickDelay() {
        int effective = getEffectiveDelayMs();
        int maxJitter = Math.max(3, effective / 8);
        int jitter = RNG.nextInt((maxJitter * 2) + 1) - maxJitter;
        return Math.max(10, Math.min(1000, effective + jitter));
    }

    public static long getRetryTimeoutMs(TerminalType type) {
        int ping = getPlayerPing();
        if (type == TerminalType.RUBIX_SAME_COLOR) {
            return Math.max(550L, ping + 250L);
        }
        return Math.max(500L, ping + 200L);
    }

    public static TerminalType getActiveType() {
        return activeType;
    }

    public static int getLastContainerId() {
        return lastContainerId;
    }

    public static int getLockedRubixTarget() {
        return lockedRubixTarget;
    }

    public static int getInFlightSlot() {
        return inFlightSlot;
    }

    public static Set<Integer> getCompletedSpecialGlintSlots() {
        return completedSpecialGlintSlots;
    }

    public static boolean isEmergencyPaused() {
        return emergencyPaused;
    }

    public static boolean isTerminalScreen(String rawTitle) {
        return detectTerminal(rawTitle) != TerminalType.NONE;
    }

    private static String normalizeTitle(String rawTitle) {
        if (rawTitle == null || rawTitle.isEmpty()) {
            return "";
        }
        String stripped = ChatFormatting.stripFormatting(rawTitle);
        return (stripped != null ? stripped : rawTitle).toLowerCase(Locale.ROOT).trim();
    }

    public static TerminalType detectTerminal(String rawTitle) {
        String clean = normalizeTitle(rawTitle);
        if (clean.isEmpty()) {
            return TerminalType.NONE;
        }

        if (clean.startsWith("click in order") || clean.contains("click in order!")) {
            return TerminalType.NUMBERS;
        }
        if (STARTS_WITH_PATTERN.matcher(clean).find()) {
            return TerminalType.STARTS_WITH;
        }
        if (COLOR_SELECT_PATTERN.matcher(clean).find()) {
            return TerminalType.COLOR_SELECT;
        }
        if (clean.contains("correct all the panes")) {
            return TerminalType.RED_GREEN_PANES;
        }
        if (clean.contains("change all to same color")) {
            return TerminalType.RUBIX_SAME_COLOR;
        }
        if (clean.contains("click the button on time")) {
            return TerminalType.MELODY;
        }
        return TerminalType.NONE;
    }

    public static String extractStartsWithLetter(String rawTitle) {
        if (rawTitle == null) return "";
        String stripped = ChatFormatting.stripFormatting(rawTitle);
        String clean = (stripped != null ? stripped : rawTitle).trim();
        Matcher m = STARTS_WITH_PATTERN.matcher(clean);
        if (m.find()) {
            return m.group(1).toLowerCase(Locale.ROOT);
        }
        return "";
    }

    public static String extractColorTarget(String rawTitle) {
        if (rawTitle == null) return "";
        String stripped = ChatFormatting.stripFormatting(rawTitle);
        String clean = (stripped != null ? stripped : rawTitle).trim();
        Matcher m = COLOR_SELECT_PATTERN.matcher(clean);
        if (m.find()) {
            return m.group(1).trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        }
        return "";
    }

    public static void onServerSlotUpdate(int slotIndex, ItemStack stack) {
        if (!enabled || activeType == TerminalType.NONE) return;
        if (slotIndex < 0 || slotIndex >= 54) return;

        String updatedPath = null;
        if (stack != null && !stack.isEmpty()) {
            try {
                updatedPath = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().toLowerCase(Locale.ROOT);
            } catch (Throwable ignored) {}
        }

        // A slot that is still red has not been resolved yet
        if ((activeType == TerminalType.NUMBERS || activeType == TerminalType.RED_GREEN_PANES)
                && updatedPath != null && isRedPane(updatedPath)) {
            return;
        }

        long now = timeSupplier.currentTimeMillis();
        if (inFlightSlot == slotIndex) {
            inFlightSlot = -1;
            nextClickTimeMs = Math.max(now, inFlightSentAtMs + getRandomClickDelay());
            if (activeType == TerminalType.STARTS_WITH || activeType == TerminalType.COLOR_SELECT) {
                completedSpecialGlintSlots.add(slotIndex);
            }
        }
        
        if (pendingSlotClicks.containsKey(slotIndex)) {
            pendingSlotClicks.remove(slotIndex);
            if (activeType == TerminalType.STARTS_WITH || activeType == TerminalType.COLOR_SELECT) {
                completedSpecialGlintSlots.add(slotIndex);
            }
        }
    }

    public static void tick(Minecraft client) {
        if (!enabled || client == null) return;
        if (!(client.screen instanceof AbstractContainerScreen<?> containerScreen)) {
            if (activeType != TerminalType.NONE) resetState();
            return;
        }

        AbstractContainerMenu menu = containerScreen.getMenu();
        if (menu == null || menu.slots.size() < 27) {
            if (activeType != TerminalType.NONE) resetState();
            return;
        }

        Component titleComp = containerScreen.getTitle();
        String rawTitle = titleComp != null ? titleComp.getString() : "";
        if (detectTerminal(rawTitle) == TerminalType.NONE) {
            if (activeType != TerminalType.NONE) resetState();
            return;
        }

        processContainer(menu, rawTitle);
    }

    public static void processContainer(AbstractContainerMenu menu, String rawTitle) {
        if (menu == null) return;
        int totalSlots = menu.slots.size();
        final int chestSlotCount;
        if (menu instanceof ChestMenu chestMenu) {
            chestSlotCount = chestMenu.getRowCount() * 9;
        } else {
            chestSlotCount = totalSlots > 54 ? totalSlots - 36 : totalSlots;
        }

        final int containerId = menu.containerId;
        TerminalContainerState state = new TerminalContainerState() {
            @Override
            public int getContainerId() {
                return containerId;
            }

            @Override
            public String getTitle() {
                return rawTitle;
            }

            @Override
            public int getSlotCount() {
                return chestSlotCount;
            }

            @Override
            public boolean isCarriedEmpty() {
                ItemStack carried = menu.getCarried();
                return carried == null || carried.isEmpty();
            }

            @Override
            public boolean isSlotEmpty(int slotId) {
                if (slotId < 0 || slotId >= menu.slots.size()) return true;
                Slot s = menu.getSlot(slotId);
                return s == null || s.getItem() == null || s.getItem().isEmpty();
            }

            @Override
            public String getSlotItemPath(int slotId) {
                if (slotId < 0 || slotId >= menu.slots.size()) return "";
                Slot s = menu.getSlot(slotId);
                if (s == null || s.getItem() == null || s.getItem().isEmpty()) return "";
                try {
                    return BuiltInRegistries.ITEM.getKey(s.getItem().getItem()).getPath().toLowerCase(Locale.ROOT);
                } catch (Throwable ignored) {
                    return "";
                }
            }

            @Override
            public String getSlotHoverName(int slotId) {
                if (slotId < 0 || slotId >= menu.slots.size()) return "";
                Slot s = menu.getSlot(slotId);
                if (s == null || s.getItem() == null || s.getItem().isEmpty()) return "";
                String raw = s.getItem().getHoverName().getString();
                String stripped = ChatFormatting.stripFormatting(raw);
                return (stripped != null ? stripped : raw).trim();
            }

            @Override
            public int getSlotCountValue(int slotId) {
                if (slotId < 0 || slotId >= menu.slots.size()) return 0;
                Slot s = menu.getSlot(slotId);
                return s != null && s.getItem() != null ? s.getItem().getCount() : 0;
            }

            @Override
            public boolean isSlotGlinting(int slotId) {
                if (slotId < 0 || slotId >= menu.slots.size()) return false;
                Slot s = menu.getSlot(slotId);
                return s != null && hasGlint(s.getItem());
            }
        };
        processContainerState(state);
    }

    public static void processContainerState(TerminalContainerState state) {
        if (!enabled || state == null) return;

        String normalizedTitle = normalizeTitle(state.getTitle());
        TerminalType detectedType = detectTerminal(normalizedTitle);
        if (detectedType == TerminalType.NONE) {
            if (activeType != TerminalType.NONE) resetState();
            return;
        }

        long now = timeSupplier.currentTimeMillis();
        int cid = state.getContainerId();
        // A container id that goes backwards or jumps far means a fresh terminal with the same title
        boolean nonConsecutiveJump = activeType == detectedType
                && normalizedTitle.equals(lastTitle)
                && lastContainerId != -1
                && (cid < lastContainerId || (cid - lastContainerId) > 5);
        if (activeType != detectedType || !normalizedTitle.equals(lastTitle) || nonConsecutiveJump) {
            resetState();
            activeType = detectedType;
            lastTitle = normalizedTitle;
            lastContainerId = cid;
            terminalOpenedAtMs = now;
            if (detectedType == TerminalType.MELODY) {
                initialOpenReadyTimeMs = now;
            } else {
                initialOpenReadyTimeMs = now + Math.min(25, baseDelayMs / 2);
            }
        } else if (cid != lastContainerId) {
            lastContainerId = cid;
            if (inFlightSlot != -1 && inFlightContainerId != -1 && cid != inFlightContainerId) {
                inFlightSlot = -1;
                nextClickTimeMs = Math.max(now, inFlightSentAtMs + getRandomClickDelay());
            }
        }

        if (shiftSupplier.isShiftPressed()) {
            emergencyPaused = true;
            sendActionBar("§c[Auto-Terminal] Paused (Sneak held)");
            return;
        }
        emergencyPaused = false;

        if (!state.isCarriedEmpty()) return;
        if (!isGridPopulated(detectedType, state)) return;
        if (detectedType == TerminalType.MELODY) {
            handleMelodyTick(state, now);
            return;
        }

        if (now < initialOpenReadyTimeMs || now < nextClickTimeMs) return;

        switch (detectedType) {
            case NUMBERS -> handleNumbersTick(state, now);
            case STARTS_WITH -> handleStartsWithTick(state, now);
            case COLOR_SELECT -> handleColorSelectTick(state, now);
            case RED_GREEN_PANES -> handleRedGreenPanesTick(state, now);
            case RUBIX_SAME_COLOR -> handleRubixTick(state, now);
            default -> {}
        }
    }

    public static boolean isGridPopulated(TerminalType type, TerminalContainerState state) {
        if (state == null || type == TerminalType.NONE) return false;
        return switch (type) {
            case NUMBERS -> {
                if (state.getSlotCount() < 27) yield false;
                for (int slot : NUMBERS_SLOTS) {
                    if (state.isSlotEmpty(slot)) yield false;
                    String path = state.getSlotItemPath(slot);
                    if (!path.contains("glass_pane")) yield false;
                }
                boolean hasRed = false;
                for (int slot : NUMBERS_SLOTS) {
                    if (!state.isSlotEmpty(slot) && isRedPane(state.getSlotItemPath(slot))) {
                        hasRed = true;
                        break;
                    }
                }
                yield hasRed;
            }
            case STARTS_WITH, COLOR_SELECT -> {
                int totalRows = state.getSlotCount() / 9;
                if (totalRows < 3) yield false;
                if (state.isSlotEmpty(0)) yield false;
                boolean foundInnerItem = false;
                for (int r = 1; r <= totalRows - 2; r++) {
                    for (int c = 1; c <= 7; c++) {
                        int slot = r * 9 + c;
                        if (!state.isSlotEmpty(slot)) {
                            String path = state.getSlotItemPath(slot);
                            String hover = state.getSlotHoverName(slot);
                            if (!isBlankGlassPane(path, hover)) {
                                foundInnerItem = true;
                                break;
                            }
                        }
                    }
                    if (foundInnerItem) break;
                }
                yield foundInnerItem;
            }
            case RED_GREEN_PANES -> {
                if (state.getSlotCount() < 36) yield false;
                for (int slot : RED_GREEN_PANE_SLOTS) {
                    if (state.isSlotEmpty(slot)) yield false;
                    String path = state.getSlotItemPath(slot);
                    if (!path.contains("glass_pane")) yield false;
                }
                yield true;
            }
            case RUBIX_SAME_COLOR -> {
                if (state.getSlotCount() < 36) yield false;
                for (int slot : RUBIX_SLOTS) {
                    if (state.isSlotEmpty(slot)) yield false;
                    if (getRubixColorIndex(state.getSlotItemPath(slot)) == -1) yield false;
                }
                yield true;
            }
            case MELODY -> {
                if (state.getSlotCount() < 45) yield false;
                boolean hasTargetCol = false;
                for (int c = 1; c <= 5; c++) {
                    String path = state.getSlotItemPath(c);
                    if (isMagentaOrPurplePane(path)) {
                        hasTargetCol = true;
                        break;
                    }
                }
                if (!hasTargetCol) yield false;
                boolean hasButton = false;
                for (int btnSlot : MELODY_BUTTON_SLOTS) {
                    if (!state.isSlotEmpty(btnSlot)) {
                        hasButton = true;
                        break;
                    }
                }
                yield hasButton;
            }
            default -> false;
        };
    }

    private static void handleNumbersTick(TerminalContainerState state, long now) {
        if (inFlightSlot != -1) {
            String path = state.getSlotItemPath(inFlightSlot);
            boolean stuckRed = isRedPane(path) && state.getContainerId() == inFlightContainerId;
            if (stuckRed) {
                if (now - inFlightSentAtMs < getRetryTimeoutMs(TerminalType.NUMBERS)) {
                    return;
                }
                inFlightSlot = -1;
            } else {
                inFlightSlot = -1;
                nextClickTimeMs = Math.max(now, inFlightSentAtMs + getRandomClickDelay());
            }
        }

        int bestSlot = -1;
        int bestNum = Integer.MAX_VALUE;
        int slotCount = state.getSlotCount();
        for (int slot : NUMBERS_SLOTS) {
            if (slot < 0 || slot >= slotCount) continue;
            if (state.isSlotEmpty(slot)) continue;
            String path = state.getSlotItemPath(slot);
            if (!isRedPane(path)) continue;

            int count = state.getSlotCountValue(slot);
            if (count < 1 || count > 14) {
                count = parsePositiveInt(state.getSlotHoverName(slot));
            }
            if (count >= 1 && count <= 14 && count < bestNum) {
                bestNum = count;
                bestSlot = slot;
            }
        }

        if (bestSlot != -1 && !isDispatchingClick) {
            inFlightSlot = bestSlot;
            inFlightContainerId = state.getContainerId();
            inFlightSentAtMs = now;
            nextClickTimeMs = now + getRandomClickDelay();
            sendActionBar("§3[Auto-Terminal] Numbers: §a#" + bestNum + " §7(Slot " + bestSlot + ")");
            dispatchClick(state.getContainerId(), bestSlot, 0);
        }
    }

    private static void handleStartsWithTick(TerminalContainerState state, long now) {
        String targetLetter = extractStartsWithLetter(state.getTitle());
        if (targetLetter.isEmpty()) return;

        long timeoutMs = getRetryTimeoutMs(TerminalType.STARTS_WITH);
        pendingSlotClicks.entrySet().removeIf(entry -> {
            int slot = entry.getKey();
            long sentTime = entry.getValue();
            String path = state.getSlotItemPath(slot);
            String hover = state.getSlotHoverName(slot);
            boolean naturallyGlinted = isNaturallyGlintedItem(path, hover);
            
            if (completedSpecialGlintSlots.contains(slot)) return true;
            if (!naturallyGlinted && state.isSlotGlinting(slot)) {
                completedSpecialGlintSlots.add(slot);
                return true;
            }
            return now - sentTime >= timeoutMs;
        });

        if (pendingSlotClicks.size() >= 6 || isDispatchingClick) return;

        int totalRows = state.getSlotCount() / 9;
        for (int r = 1; r <= totalRows - 2; r++) {
            for (int c = 1; c <= 7; c++) {
                int slot = r * 9 + c;
                if (state.isSlotEmpty(slot)) continue;
                if (pendingSlotClicks.containsKey(slot)) continue;

                String path = state.getSlotItemPath(slot);
                String hover = state.getSlotHoverName(slot);
                if (isBlankGlassPane(path, hover)) continue;

                // A glint on an ordinary item marks it as already selected
                boolean glinted = state.isSlotGlinting(slot);
                if (glinted) {
                    if (!isNaturallyGlintedItem(path, hover) || completedSpecialGlintSlots.contains(slot)) {
                        continue;
                    }
                }

                if (matchesStartsWithLetter(hover, path, targetLetter)) {
                    pendingSlotClicks.put(slot, now);
                    nextClickTimeMs = now + getRandomClickDelay();
                    sendActionBar("§3[Auto-Terminal] Starts With '" + targetLetter.toUpperCase(Locale.ROOT) + "': §a" + hover);
                    dispatchClick(state.getContainerId(), slot, 0);
                    return;
                }
            }
        }
    }

    private static void handleColorSelectTick(TerminalContainerState state, long now) {
        String targetColor = extractColorTarget(state.getTitle());
        if (targetColor.isEmpty()) return;

        long timeoutMs = getRetryTimeoutMs(TerminalType.COLOR_SELECT);
        pendingSlotClicks.entrySet().removeIf(entry -> {
            int slot = entry.getKey();
            long sentTime = entry.getValue();
            String path = state.getSlotItemPath(slot);
            String hover = state.getSlotHoverName(slot);
            boolean naturallyGlinted = isNaturallyGlintedItem(path, hover);

            if (completedSpecialGlintSlots.contains(slot)) return true;
            if (!naturallyGlinted && state.isSlotGlinting(slot)) {
                completedSpecialGlintSlots.add(slot);
                return true;
            }
            return now - sentTime >= timeoutMs;
        });

        if (pendingSlotClicks.size() >= 6 || isDispatchingClick) return;

        int totalRows = state.getSlotCount() / 9;
        for (int r = 1; r <= totalRows - 2; r++) {
            for (int c = 1; c <= 7; c++) {
                int slot = r * 9 + c;
                if (state.isSlotEmpty(slot)) continue;
                if (pendingSlotClicks.containsKey(slot)) continue;

                String path = state.getSlotItemPath(slot);
                String hover = state.getSlotHoverName(slot);
                if (isBlankGlassPane(path, hover)) continue;

                boolean glinted = state.isSlotGlinting(slot);
                if (glinted) {
                    if (!isNaturallyGlintedItem(path, hover) || completedSpecialGlintSlots.contains(slot)) {
                        continue;
                    }
                }

                if (matchesTargetColor(targetColor, path, hover)) {
                    pendingSlotClicks.put(slot, now);
                    nextClickTimeMs = now + getRandomClickDelay();
                    sendActionBar("§3[Auto-Terminal] Color (" + targetColor.toUpperCase(Locale.ROOT) + "): §aSlot " + slot);
                    dispatchClick(state.getContainerId(), slot, 0);
                    return;
                }
            }
        }
    }

    private static void handleRedGreenPanesTick(TerminalContainerState state, long now) {
        long timeoutMs = getRetryTimeoutMs(TerminalType.RED_GREEN_PANES);
        pendingSlotClicks.entrySet().removeIf(entry -> {
            int slot = entry.getKey();
            long sentTime = entry.getValue();
            String path = state.getSlotItemPath(slot);
            if (!isRedPane(path)) {
                return true;
            }
            return now - sentTime >= timeoutMs;
        });

        if (pendingSlotClicks.size() >= 6 || isDispatchingClick) return;

        int targetSlot = -1;
        for (int slot : RED_GREEN_PANE_SLOTS) {
            String path = state.getSlotItemPath(slot);
            if (isRedPane(path)) {
                if (!pendingSlotClicks.containsKey(slot)) {
                    targetSlot = slot;
                    break;
                }
            }
        }

        if (targetSlot == -1) return;

        pendingSlotClicks.put(targetSlot, now);
        nextClickTimeMs = now + getRandomClickDelay();
        sendActionBar("§3[Auto-Terminal] Panes: §aToggling slot " + targetSlot);
        dispatchClick(state.getContainerId(), targetSlot, 0);
    }

    private static void handleRubixTick(TerminalContainerState state, long now) {
        int[] currentColors = new int[RUBIX_SLOTS.length];
        for (int i = 0; i < RUBIX_SLOTS.length; i++) {
            int c = getRubixColorIndex(state.getSlotItemPath(RUBIX_SLOTS[i]));
            if (c == -1) return;
            currentColors[i] = c;
        }

        if (lockedRubixTarget < 0 || lockedRubixTarget > 4) {
            lockedRubixTarget = computeOptimalRubixTarget(currentColors);
        }

        if (inFlightSlot != -1) {
            int currentColor = getRubixColorIndex(state.getSlotItemPath(inFlightSlot));
            boolean changed = currentColor != -1 && currentColor != inFlightRubixColor;
            boolean containerChanged = state.getContainerId() != inFlightContainerId;
            if (changed || containerChanged) {
                inFlightSlot = -1;
                nextClickTimeMs = Math.max(now, inFlightSentAtMs + getRandomClickDelay());
            } else {
                if (now - inFlightSentAtMs < getRetryTimeoutMs(TerminalType.RUBIX_SAME_COLOR)) {
                    return;
                }
                inFlightSlot = -1;
            }
        }

        int targetSlot = -1;
        int targetButton = 0;
        int targetCurrent = -1;

        for (int i = 0; i < RUBIX_SLOTS.length; i++) {
            int slot = RUBIX_SLOTS[i];
            int current = currentColors[i];
            if (current == lockedRubixTarget) continue;

            targetSlot = slot;
            targetCurrent = current;
            // Left click steps the color forward, right click steps it back
            int diff = (lockedRubixTarget - current + 5) % 5;
            if (diff == 1 || diff == 2) {
                targetButton = 0;
            } else {
                targetButton = 1;
            }
            break;
        }

        if (targetSlot == -1) {
            if (!rubixCompletedNotified) {
                rubixCompletedNotified = true;
                sendActionBar("§3[Auto-Terminal] Rubix: §aCompleted!");
            }
            return;
        }

        rubixCompletedNotified = false;
        if (isDispatchingClick) return;

        inFlightSlot = targetSlot;
        inFlightRubixColor = targetCurrent;
        inFlightContainerId = state.getContainerId();
        inFlightSentAtMs = now;
        nextClickTimeMs = now + getRandomClickDelay();
        sendActionBar("§3[Auto-Terminal] Rubix: §aSlot " + targetSlot + (targetButton == 0 ? " (L)" : " (R)"));
        dispatchClick(state.getContainerId(), targetSlot, targetButton);
    }

    private static void handleMelodyTick(TerminalContainerState state, long now) {
        int targetCol = -1;
        for (int c = 1; c <= 5; c++) {
            String path = state.getSlotItemPath(c);
            if (isMagentaOrPurplePane(path)) {
                targetCol = c;
                break;
            }
        }
        if (targetCol == -1) return;

        long rowCooldownMs = Math.max(420L, getPlayerPing() + 250L);

        for (int r = 1; r <= 4; r++) {
            int btnSlot = r * 9 + 7;
            String btnPath = state.getSlotItemPath(btnSlot);
            if (isActiveMelodyButton(btnPath)) {
                int noteSlot = r * 9 + targetCol;
                String notePath = state.getSlotItemPath(noteSlot);
                if (isLimePaneOnly(notePath)) {
                    if (!isDispatchingClick && (r != lastMelodyRowClicked || now - lastMelodyClickMs >= rowCooldownMs)) {
                        lastMelodyRowClicked = r;
                        lastMelodyClickMs = now;
                        sendActionBar("§d[Auto-Terminal] Melody: §aHit Row " + r + " (Col " + targetCol + ")");
                        dispatchClick(state.getContainerId(), btnSlot, 0);
                    }
                }
                return;
            }
        }
    }

    public static int computeOptimalRubixTarget(int[] currentColors) {
        int bestTarget = 0;
        int minTotalCost = Integer.MAX_VALUE;
        for (int target = 0; target < 5; target++) {
            int cost = 0;
            for (int current : currentColors) {
                int diff = (target - current + 5) % 5;
                int stepCost = diff <= 2 ? diff : (5 - diff);
                cost += stepCost;
            }
            if (cost < minTotalCost) {
                minTotalCost = cost;
                bestTarget = target;
            }
        }
        return bestTarget;
    }

    public static int getRubixColorIndex(String itemPath) {
        if (itemPath == null || !itemPath.contains("glass_pane")) return -1;
        String p = itemPath.toLowerCase(Locale.ROOT);
        if (hasToken(p, "red")) return 0;
        if (hasToken(p, "orange")) return 1;
        if (hasToken(p, "yellow")) return 2;
        if (hasToken(p, "green") || hasToken(p, "lime")) return 3;
        if (hasToken(p, "blue") && !hasToken(p, "light_blue")) return 4;
        return -1;
    }

    public static boolean matchesTargetColor(String rawTargetColor, String itemRegistryPath, String strippedHoverName) {
        if (rawTargetColor == null || rawTargetColor.isEmpty()) return false;
        String target = rawTargetColor.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        String path = itemRegistryPath != null ? itemRegistryPath.toLowerCase(Locale.ROOT) : "";
        String hover = strippedHoverName != null ? strippedHoverName.toLowerCase(Locale.ROOT) : "";
        String combined = path + " " + hover.replace(' ', '_');

        return switch (target) {
            case "light gray", "silver", "light grey" ->
                hasToken(combined, "light_gray") || hasToken(combined, "light_grey") || hasToken(combined, "silver");
            case "light blue" -> hasToken(combined, "light_blue");
            case "gray", "grey" ->
                (hasToken(combined, "gray") || hasToken(combined, "grey"))
                && !hasToken(combined, "light_gray") && !hasToken(combined, "light_grey") && !hasToken(combined, "silver");
            case "blue" -> (hasToken(combined, "blue") || hasToken(combined, "lapis_lazuli") || hasToken(combined, "lapis"))
                && !hasToken(combined, "light_blue");
            case "green" -> (hasToken(combined, "green") || hasToken(combined, "cactus_green"))
                && !hasToken(combined, "lime");
            case "white" -> hasToken(combined, "white") || hasToken(combined, "bone_meal") || path.equals("wool") || path.equals("carpet") || path.equals("stained_glass");
            case "black" -> hasToken(combined, "black") || hasToken(combined, "ink_sac");
            case "brown" -> hasToken(combined, "brown") || hasToken(combined, "cocoa_beans") || hasToken(combined, "cocoa");
            case "red" -> (hasToken(combined, "red") || hasToken(combined, "rose_red")) && !hasToken(combined, "redstone");
            case "yellow" -> hasToken(combined, "yellow") || hasToken(combined, "dandelion_yellow");
            case "orange", "lime", "cyan", "purple", "magenta", "pink" -> hasToken(combined, target);
            default -> hasToken(combined, target.replace(' ', '_'));
        };
    }

    public static boolean hasToken(String text, String token) {
        if (text == null || token == null || text.isEmpty() || token.isEmpty()) return false;
        int textLen = text.length();
        int tokLen = token.length();
        if (tokLen > textLen) return false;

        for (int i = 0; i <= textLen - tokLen; i++) {
            if (i > 0) {
                char before = text.charAt(i - 1);
                if (!isTokenDelimiter(before)) continue;
            }
            int end = i + tokLen;
            if (end < textLen) {
                char after = text.charAt(end);
                if (!isTokenDelimiter(after)) continue;
            }

            if (text.regionMatches(true, i, token, 0, tokLen)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isTokenDelimiter(char c) {
        return c == '_' || Character.isWhitespace(c);
    }

    public static boolean isBlankGlassPane(String itemPath, String strippedHoverName) {
        if (itemPath == null || !itemPath.contains("glass_pane")) return false;
        if (strippedHoverName == null) return true;
        return strippedHoverName.trim().isEmpty();
    }

    public static boolean isNaturallyGlintedItem(String itemPath, String hoverName) {
        if (itemPath != null) {
            String p = itemPath.toLowerCase(Locale.ROOT);
            if (p.contains("enchanted_book") || p.contains("nether_star") || p.contains("experience_bottle") || p.contains("enchanted_golden_apple") || p.contains("written_book") || p.contains("end_crystal")) {
                return true;
            }
        }
        if (hoverName != null) {
            String h = hoverName.toLowerCase(Locale.ROOT);
            if (h.startsWith("enchanted ") || h.contains("nether star") || h.contains("bottle o' enchanting")) {
                return true;
            }
        }
        return false;
    }

    private static boolean isRedPane(String path) {
        return path != null && path.contains("glass_pane") && hasToken(path, "red");
    }

    private static boolean isLimePaneOnly(String path) {
        return path != null && path.contains("glass_pane") && hasToken(path, "lime");
    }

    private static boolean isMagentaOrPurplePane(String path) {
        return path != null && path.contains("glass_pane") && (hasToken(path, "magenta") || hasToken(path, "purple"));
    }

    private static boolean isActiveMelodyButton(String path) {
        if (path == null) return false;
        boolean isClayOrTerracotta = path.contains("terracotta") || path.contains("clay") || path.contains("wool") || path.contains("concrete");
        return isClayOrTerracotta && hasToken(path, "lime");
    }

    public static boolean matchesStartsWithLetter(String hover, String itemPath, String targetLetter) {
        if (targetLetter == null || targetLetter.isEmpty()) return false;
        String cleanHover = stripLeadingArticles(hover != null ? hover.toLowerCase(Locale.ROOT) : "");
        if (cleanHover.startsWith(targetLetter)) return true;

        String legacyAlias = getLegacyNameAlias(itemPath, hover);
        return !legacyAlias.isEmpty() && legacyAlias.startsWith(targetLetter);
    }

    private static String getLegacyNameAlias(String itemPath, String hover) {
        String p = itemPath != null ? itemPath.toLowerCase(Locale.ROOT) : "";
        String h = hover != null ? hover.toLowerCase(Locale.ROOT) : "";
        if (p.endsWith("_terracotta") || h.endsWith(" terracotta")) return "stained clay";
        if (p.endsWith("_planks") || h.endsWith(" planks")) return "wood planks";
        if (p.equals("dandelion") || h.equals("dandelion")) return "dandelion yellow";
        if (p.equals("poppy") || h.equals("poppy")) return "rose red";
        if (p.equals("lapis_lazuli") || h.equals("lapis lazuli")) return "lapis";
        if (p.equals("repeater")) return "redstone repeater";
        if (p.equals("comparator")) return "redstone comparator";
        return "";
    }

    private static String stripLeadingArticles(String text) {
        if (text == null) return "";
        return text.trim();
    }

    private static int parsePositiveInt(String text) {
        if (text == null || text.isEmpty()) return -1;
        String clean = text.trim();
        if (!clean.matches("^\\d+$")) return -1;
        try {
            return Integer.parseInt(clean);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static boolean hasGlint(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        if (stack.hasFoil() || stack.isEnchanted()) return true;
        if (Boolean.TRUE.equals(stack.get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE))) return true;

        ItemEnchantments enchs = stack.get(DataComponents.ENCHANTMENTS);
        if (enchs != null && !enchs.isEmpty()) return true;

        try {
            CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
            if (customData != null) {
                CompoundTag tag = customData.copyTag();
                if (tag.contains("ench") || tag.contains("Enchantments") || tag.contains("glint") || tag.contains("glowing")) {
                    return true;
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    private static void dispatchClick(int containerId, int slotId, int button) {
        if (slotClicker == null || isDispatchingClick) return;
        isDispatchingClick = true;
        try {
            slotClicker.click(containerId, slotId, button);
        } finally {
            isDispatchingClick = false;
        }
    }

    private static void defaultClickSlot(int containerId, int slotId, int button) {
        try {
            Minecraft client = Minecraft.getInstance();
            if (client == null || client.gameMode == null || client.player == null) return;

            Runnable action = () -> {
                if (client.gameMode == null || client.player == null) return;
                AbstractContainerMenu menu = client.player.containerMenu;
                if (menu == null || menu.containerId != containerId) return;

                Slot slot = (slotId >= 0 && slotId < menu.slots.size()) ? menu.getSlot(slotId) : null;
                ItemStack before = slot != null && slot.getItem() != null ? slot.getItem().copy() : ItemStack.EMPTY;

                // Left clicks are sent as middle clicks (clone); right clicks stay pickup
                int mappedButton = button == 1 ? 1 : 2;
                ContainerInput clickType = (mappedButton == 2)
                        ? ContainerInput.CLONE
                        : ContainerInput.PICKUP;

                client.gameMode.handleContainerInput(containerId, slotId, mappedButton, clickType, client.player);

                if (!menu.getCarried().isEmpty()) {
                    menu.setCarried(ItemStack.EMPTY);
                }
                if (slot != null && slot.getItem().isEmpty() && !before.isEmpty()) {
                    slot.set(before);
                }
            };

            if (client.isSameThread()) {
                action.run();
            } else {
                client.execute(action);
            }
        } catch (Throwable err) {
            LOGGER.error("[Auto-Terminal Mobile] Failed to click slot {} (button {}): {}", slotId, button, err.getMessage());
        }
    }

    private static boolean defaultIsShiftPressed() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return false;
        try {
            return InputConstants.isKeyDown(mc.getWindow(), InputConstants.KEY_LSHIFT) || InputConstants.isKeyDown(mc.getWindow(), InputConstants.KEY_RSHIFT);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static int defaultGetPing() {
        try {
            Minecraft client = Minecraft.getInstance();
            if (client == null || client.getConnection() == null || client.player == null) return 0;
            PlayerInfo info = client.getConnection().getPlayerInfo(client.player.getUUID());
            if (info == null) return 0;
            return Math.max(0, info.getLatency());
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static void defaultActionBarNotifier(String message) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null || message == null) return;
        if (client.isSameThread()) {
            client.player.sendOverlayMessage(Component.literal(message));
        } else {
            client.execute(() -> {
                if (client.player != null) {
                    client.player.sendOverlayMessage(Component.literal(message));
                }
            });
        }
    }

    private static void sendActionBar(String message) {
        if (actionBarNotifier != null && message != null) {
            actionBarNotifier.accept(message);
        }
    }
}

/*
 * Automatically solves two memory minigames shown in a 54-slot chest menu. tick reads the open
 * screen, detectMinigame classifies it by title, and processContainer wraps the menu in a
 * ContainerState snapshot. processContainerState then runs the shared state machine and hands off
 * to the Chronomatron or Ultrasequencer handler. All runtime state lives in static fields, so only
 * one board is tracked at a time, and resetState must run whenever the tracked menu disappears or
 * changes. Slot 49's item tells the memorize phase from the clicking phase, and clicks, screen
 * closing, overlay messages, clock, ping and the Sneak check all go through replaceable callbacks.
 */
package com.alberio.sniper.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import com.mojang.blaze3d.platform.InputConstants;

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
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Automatic solver for SkyBlock Enchanting Experiments
 * (Chronomatron and Ultrasequencer). Exposes pluggable slot-click /
 * container-close callbacks so the input dispatch can be replaced.
 *
 * {@link #processContainerState(ContainerState)} runs the solver on a
 * snapshot of the open container.
 */
public class AutoExperimentManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("ah_sniper_experiment");

    /**
     * Which minigame the static state is currently tracking; NONE means no board is tracked, and
     * isActive then reports false.
     */
    public enum MinigameType {
        NONE,
        CHRONOMATRON,
        ULTRASEQUENCER
    }

    /**
     * IDLE waits for a pattern, MEMORIZING records what the board shows, and CLICKING replays it
     * with timed clicks. ROUND_COMPLETED holds until slot 49 shows memorize again, which starts
     * the next round.
     */
    public enum Phase {
        IDLE,
        MEMORIZING,
        CLICKING,
        ROUND_COMPLETED
    }

    /** Pluggable input dispatcher: clicks {@code slotId} on {@code containerId}. */
    @FunctionalInterface
    public interface SlotClicker {
        /**
         * Receives the container id the solver tracked, so an implementation can drop clicks meant
         * for a menu that is no longer open, as defaultClickSlot does.
         */
        void clickSlot(int containerId, int slotId);
    }

    /** Pluggable close-screen dispatcher. */
    @FunctionalInterface
    public interface ContainerCloser {
        /**
         * Called once, when a scheduled exit falls due, right before resetState clears the runtime
         * fields.
         */
        void closeContainer();
    }

    /** Returns true while the player is holding the Sneak (emergency pause) input. */
    @FunctionalInterface
    public interface ShiftSupplier {
        /**
         * Polled on every processContainerState call; while it returns true, neither handler runs,
         * so nothing is recorded or clicked.
         */
        boolean isShiftPressed();
    }

    /** Pluggable clock; default = {@link System#currentTimeMillis()}. */
    @FunctionalInterface
    public interface TimeSupplier {
        /**
         * nextClickTimeMs and exitTimeMs are compared against this clock, so a replacement must
         * keep one time base for the whole run.
         */
        long currentTimeMillis();
    }

    /** Pluggable ping source (ms). Default reads the player's tab-list latency. */
    @FunctionalInterface
    public interface PingSupplier {
        /**
         * Only read through getPlayerPing, which feeds both the click delay and the exit delay.
         */
        int getPingMs();
    }

    /**
     * Turning this off through setEnabled also wipes runtime state; tick, onServerSlotUpdate and
     * processContainerState return immediately while it is false.
     */
    private static volatile boolean enabled = true;
    /** Configurable per-click delay floor (150-1000 ms). */
    private static volatile int baseDelayMs = 320;
    /** Manual max rounds for Chronomatron (1-30). */
    private static volatile int maxChronomatronRound = 9;
    /** Manual max rounds for Ultrasequencer (1-36). */
    private static volatile int maxUltrasequencerRound = 5;
    /** Auto-exit toggle (closes minigame screen on max round). */
    private static volatile boolean autoExitOnMax = true;

    // Runtime state
    private static volatile MinigameType currentMinigame = MinigameType.NONE;
    private static volatile Phase currentPhase = Phase.IDLE;
    /**
     * Round number shown in messages. For Chronomatron it is chronoRoundsCompleted + 1; for
     * Ultrasequencer it is derived from the numbers found on the board.
     */
    private static volatile int currentRound = 1;
    /**
     * Menu id the runtime state belongs to; after a reset it is -1, so the next snapshot is always
     * treated as a new board.
     */
    private static volatile int currentContainerId = -1;

    /**
     * Chronomatron notes to click, one per note, stored as the top slot of each lit run; it
     * persists across rounds and normally grows by one note per round.
     */
    private static final List<Integer> chronomatronSequence = new ArrayList<>();
    /**
     * Notes recorded during the current memorize phase, in the order they first lit; cleared when
     * each memorize phase starts.
     */
    private static final List<Integer> currentDemoSequence = new ArrayList<>();

    /**
     * Slots that were lit on the previous tick, used to tell a newly lit note from one that is
     * still lit; onServerSlotUpdate also removes slots as they go dark.
     */
    private static final Set<Integer> previousLitSlots = new HashSet<>();
    
    /**
     * Last slot the solver clicked in Chronomatron; used to ignore the highlight that the final
     * click of a round leaves on the board.
     */
    private static int lastClickedSlot = -1;

    /**
     * Chronomatron rounds fully clicked in this container; compared against maxChronomatronRound
     * after each round.
     */
    private static int chronoRoundsCompleted = 0;
    /**
     * Calls spent in the clicking phase without a resolved sequence; after MAX_RESOLVE_WAIT_TICKS
     * (20) the round is given up.
     */
    private static int resolveWaitTicks = 0;
    private static final int MAX_RESOLVE_WAIT_TICKS = 20;
    /**
     * Set once a round cap is reached; both handlers then return at once until resetState clears
     * it.
     */
    private static boolean capReached = false;

    /**
     * Ultrasequencer number-to-slot map; a later slot with the same number overwrites the earlier
     * one.
     */
    private static final Map<Integer, Integer> numberToSlot = new LinkedHashMap<>();
    /**
     * Highest key in numberToSlot, computed when clicking starts and cleared when the round ends.
     */
    private static int ultraMaxNumber = 0;

    /**
     * Index of the next entry to click; for Ultrasequencer it is the number about to be clicked
     * minus one.
     */
    private static int clickIndex = 0;
    /**
     * Clock time before which no further click is sent; compared against timeSupplier on every
     * call.
     */
    private static long nextClickTimeMs = 0L;

    private static boolean emergencyPaused = false;
    /**
     * Remembers what the solver was doing when Sneak was pressed, so the resume step only restores
     * it if the board still shows that phase.
     */
    private static Phase phaseBeforePause = Phase.IDLE;

    /**
     * Pending close of the minigame screen. processContainerState performs it on the first call at
     * or after exitTimeMs and repeats exitReason in the final message.
     */
    private static boolean exitScheduled = false;
    private static long exitTimeMs = 0L;
    private static String exitReason = "";

    /**
     * Shared source of the random offsets added to the first click and to every later click delay.
     */
    private static final Random RNG = new Random();

    /**
     * Callbacks start at the built-in Minecraft-client implementations; the setters below swap
     * them, and resetDefaults restores all of them.
     */
    private static SlotClicker slotClicker = AutoExperimentManager::defaultClickSlot;
    private static ContainerCloser containerCloser = AutoExperimentManager::defaultCloseContainer;
    private static ShiftSupplier shiftSupplier = AutoExperimentManager::defaultIsShiftPressed;
    private static TimeSupplier timeSupplier = System::currentTimeMillis;
    private static PingSupplier pingSupplier = AutoExperimentManager::defaultGetPing;
    /** Action-bar/HUD overlay notifier. Default routes to client.player.sendOverlayMessage. */
    private static java.util.function.Consumer<String> actionBarNotifier = AutoExperimentManager::defaultActionBarNotifier;

    /** Configures the slot-click dispatcher; null restores the default. */
    public static void setSlotClicker(SlotClicker clicker) {
        // The setter never stores null, so dispatchSlotClick always has a target after any call
        // here.
        AutoExperimentManager.slotClicker = clicker != null ? clicker : AutoExperimentManager::defaultClickSlot;
    }

    /** Configures the close-screen dispatcher; null restores the default. */
    public static void setContainerCloser(ContainerCloser closer) {
        AutoExperimentManager.containerCloser = closer != null ? closer : AutoExperimentManager::defaultCloseContainer;
    }

    /** Configures the shift-press supplier; null restores the default. */
    public static void setShiftSupplier(ShiftSupplier supplier) {
        AutoExperimentManager.shiftSupplier = supplier != null ? supplier : AutoExperimentManager::defaultIsShiftPressed;
    }

    /** Configures the time supplier; null restores the default. */
    public static void setTimeSupplier(TimeSupplier supplier) {
        // Swapping the clock mid-run leaves nextClickTimeMs and exitTimeMs expressed in the old
        // clock's terms.
        AutoExperimentManager.timeSupplier = supplier != null ? supplier : System::currentTimeMillis;
    }

    /** Configures the ping supplier; null restores the default. */
    public static void setPingSupplier(PingSupplier supplier) {
        AutoExperimentManager.pingSupplier = supplier != null ? supplier : AutoExperimentManager::defaultGetPing;
    }

    /** Configures the action-bar notifier; null restores the default. */
    public static void setActionBarNotifier(java.util.function.Consumer<String> notifier) {
        AutoExperimentManager.actionBarNotifier = notifier != null ? notifier : AutoExperimentManager::defaultActionBarNotifier;
    }

    /** Resets all auto-experiment defaults to their factory configuration. */
    public static void resetDefaults() {
        // Restores configuration and every callback, then clears runtime state through resetState.
        enabled = true;
        baseDelayMs = 320;
        maxChronomatronRound = 9;
        maxUltrasequencerRound = 5;
        autoExitOnMax = true;
        slotClicker = AutoExperimentManager::defaultClickSlot;
        containerCloser = AutoExperimentManager::defaultCloseContainer;
        shiftSupplier = AutoExperimentManager::defaultIsShiftPressed;
        timeSupplier = System::currentTimeMillis;
        pingSupplier = AutoExperimentManager::defaultGetPing;
        actionBarNotifier = AutoExperimentManager::defaultActionBarNotifier;
        resetState();
    }

    /** Clears all per-minigame runtime fields without resetting the toggle/delay/cap configuration. */
    public static void resetState() {
        // Leaves enabled, delays, caps and callbacks untouched; a pending exit is cancelled as
        // well, because exitScheduled is cleared.
        currentMinigame = MinigameType.NONE;
        currentPhase = Phase.IDLE;
        currentRound = 1;
        currentContainerId = -1;
        chronomatronSequence.clear();
        currentDemoSequence.clear();
        previousLitSlots.clear();
        lastClickedSlot = -1;
        chronoRoundsCompleted = 0;
        resolveWaitTicks = 0;
        capReached = false;
        numberToSlot.clear();
        ultraMaxNumber = 0;
        clickIndex = 0;
        nextClickTimeMs = 0L;
        emergencyPaused = false;
        phaseBeforePause = Phase.IDLE;
        exitScheduled = false;
        exitTimeMs = 0L;
        exitReason = "";
    }

    // ==========================================
    // Configuration accessors
    // ==========================================

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
        // Disabling drops any tracked board at once, including a pending exit, so re-enabling
        // starts fresh on the next snapshot.
        if (!value) {
            resetState();
        }
    }

    /** Toggles the solver and surfaces an action-bar message to confirm. */
    public static void toggle(Minecraft client) {
        setEnabled(!enabled);
        // Reads enabled after setEnabled has flipped it, so the message shows the new state.
        String status = enabled ? "§aENABLED" : "§cDISABLED";
        sendActionBar("§3[Auto-Experiment] " + status);
    }

    public static int getBaseDelayMs() {
        return baseDelayMs;
    }

    public static void setBaseDelayMs(int ms) {
        // Clamps into 150-1000 ms: 50 becomes 150 and 5000 becomes 1000.
        baseDelayMs = Math.max(150, Math.min(1000, ms));
    }

    public static int getPlayerPing() {
        return pingSupplier != null ? pingSupplier.getPingMs() : 0;
    }

    /**
     * Effective delay: {@link #baseDelayMs}, raised to ping + 100 ms when ping exceeds 80 ms,
     * clamped to 150-1000 ms.
     */
    public static int getEffectiveDelayMs() {
        // Example: base 320 with ping 250 gives a floor of 350, so 350 is used. Ping 80 gives no
        // floor, so 320 stays. Ping 950 gives 1050, which is clamped to 1000.
        int ping = getPlayerPing();
        int pingFloor = ping > 80 ? (ping + 100) : 0;
        int effective = Math.max(baseDelayMs, pingFloor);
        return Math.max(150, Math.min(1000, effective));
    }

    /** Default ping source: the player's tab-list latency, or 0 when unavailable. */
    private static int defaultGetPing() {
        // Any failure while reading the connection yields 0, which leaves the delay at
        // baseDelayMs.
        try {
            Minecraft client = Minecraft.getInstance();
            if (client == null || client.getConnection() == null || client.player == null) {
                return 0;
            }
            PlayerInfo info = client.getConnection().getPlayerInfo(client.player.getUUID());
            if (info == null) {
                return 0;
            }
            // Negative latencies are reported as 0, so they never lower the delay.
            return Math.max(0, info.getLatency());
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public static int getMaxChronomatronRound() {
        return maxChronomatronRound;
    }

    public static void setMaxChronomatronRound(int round) {
        // Clamps into 1-30, so a requested cap of 0 becomes 1.
        maxChronomatronRound = Math.max(1, Math.min(30, round));
    }

    public static int getMaxUltrasequencerRound() {
        return maxUltrasequencerRound;
    }

    public static void setMaxUltrasequencerRound(int round) {
        // Clamps into 1-36; 40 becomes 36.
        maxUltrasequencerRound = Math.max(1, Math.min(36, round));
    }

    public static boolean isAutoExitOnMax() {
        return autoExitOnMax;
    }

    public static void setAutoExitOnMax(boolean value) {
        autoExitOnMax = value;
    }

    // ==========================================
    // Runtime state accessors
    // ==========================================

    public static MinigameType getCurrentMinigame() {
        return currentMinigame;
    }

    public static Phase getCurrentPhase() {
        return currentPhase;
    }

    public static int getCurrentRound() {
        return currentRound;
    }

    public static List<Integer> getChronomatronSequence() {
        // Read-only view over the live list, so it reflects later changes and empties when
        // resetState runs.
        return Collections.unmodifiableList(chronomatronSequence);
    }

    public static Map<Integer, Integer> getNumberToSlot() {
        return Collections.unmodifiableMap(numberToSlot);
    }

    public static boolean isEmergencyPaused() {
        return emergencyPaused;
    }

    public static boolean isActive() {
        // Also true while a scheduled exit is still counting down, since currentMinigame is only
        // cleared when the exit fires.
        return enabled && currentMinigame != MinigameType.NONE;
    }

    /**
     * Hook for server slot-update packets: while memorizing a Chronomatron pattern,
     * a note slot the server un-highlights is dropped from the previous-lit set so
     * it can be recorded again when it lights up.
     */
    public static void onServerSlotUpdate(int slotIndex, net.minecraft.world.item.ItemStack itemStack) {
        // Ignored unless a board is tracked and the solver is neither capped nor paused.
        if (!enabled || currentMinigame == MinigameType.NONE || capReached || emergencyPaused) {
            return;
        }
        if (currentMinigame == MinigameType.CHRONOMATRON && currentPhase == Phase.MEMORIZING) {
            int col = slotIndex % 9;
            // Only the board interior counts: slots 10-43 in columns 1-7, the same area
            // scanLitNoteSlots reads.
            if (slotIndex >= 10 && slotIndex <= 43 && col >= 1 && col <= 7) {
                // Forgets a slot that turns empty or unlit. If the same note lights again before
                // the next tick sees the gap, it is still recorded as a new note.
                if ((itemStack == null || itemStack.isEmpty() || !isLitNote(itemStack))) {
                    previousLitSlots.remove(slotIndex);
                }
            }
        }
    }

    /** True if the mod is currently counting down to exit the menu after a max round. */
    public static boolean isExitScheduled() {
        return exitScheduled;
    }

    /** True if the player is currently holding the Sneak (emergency-pause) button. */
    public static boolean isShiftPressed() {
        // processContainerState calls this on every snapshot, so a replacement supplier controls
        // the pause directly.
        return shiftSupplier.isShiftPressed();
    }

    private static boolean defaultIsShiftPressed() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return false;
        }
        // Reading the window can throw, for example before it exists; any such failure counts as
        // not pressed.
        try {
            // GLFW key codes for left and right shift
            return InputConstants.isKeyDown(mc.getWindow(), InputConstants.KEY_LSHIFT)
                || InputConstants.isKeyDown(mc.getWindow(), InputConstants.KEY_RSHIFT);
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ==========================================
    // Tick driver
    // ==========================================

    /**
     * Per-tick driver. Reads the currently open menu (if any) and runs the solver.
     */
    public static void tick(Minecraft client) {
        if (!enabled || client == null) {
            return;
        }
        if (client.screen instanceof AbstractContainerScreen<?> containerScreen) {
            AbstractContainerMenu menu = containerScreen.getMenu();
            // Boards are expected to be six-row chests, so menus with fewer than 54 slots are
            // never solved, and reaching one resets any tracked board.
            if (menu == null || menu.slots.size() < 54) {
                if (currentMinigame != MinigameType.NONE) {
                    resetState();
                }
                return;
            }
            Component titleComp = containerScreen.getTitle();
            // A missing title becomes an empty string, which detectMinigame classifies as NONE.
            String rawTitle = titleComp != null ? titleComp.getString() : "";
            MinigameType detectedType = detectMinigame(rawTitle);

            if (detectedType == MinigameType.NONE) {
                if (currentMinigame != MinigameType.NONE) {
                    resetState();
                }
                return;
            }
            // Runs on every tick while a board is open; the menu's own containerId ties the
            // runtime state to this menu.
            processContainer(client, menu, menu.containerId, detectedType);
        } else {
            // Any other screen, or none at all, ends tracking so the next board starts clean.
            if (currentMinigame != MinigameType.NONE) {
                resetState();
            }
        }
    }

    public static MinigameType detectMinigame(String rawTitle) {
        if (rawTitle == null) {
            return MinigameType.NONE;
        }
        // Formatting codes are stripped and case is folded before matching, so colour-coded titles
        // still match.
        String stripped = ChatFormatting.stripFormatting(rawTitle);
        String cleanTitle = (stripped != null ? stripped : rawTitle).toLowerCase(Locale.ROOT).trim();
        // Exclusion markers are checked first, so a title containing both a marker and a minigame
        // name yields NONE.
        if (cleanTitle.contains("stakes") || cleanTitle.contains("\u279c") || cleanTitle.contains("->")
                || cleanTitle.contains("experimentation table") || cleanTitle.contains("experiment over")) {
            return MinigameType.NONE;
        }
        // Chronomatron is checked before Ultrasequencer, so a title containing both names is
        // treated as Chronomatron.
        if (cleanTitle.contains("chronomatron")) {
            return MinigameType.CHRONOMATRON;
        }
        if (cleanTitle.contains("ultrasequencer")) {
            return MinigameType.ULTRASEQUENCER;
        }
        return MinigameType.NONE;
    }

    /**
     * Builds a {@link ContainerState} view of the menu's slot contents and
     * hands off to {@link #processContainerState(ContainerState)}.
     */
    public static void processContainer(Minecraft client, AbstractContainerMenu menu, int containerId, MinigameType type) {
        // Slot 49 must exist because it carries the phase marker; tick already requires 54 slots,
        // so this check only matters for direct callers.
        if (menu.slots.size() <= 49) {
            return;
        }
        Slot slot49 = menu.getSlot(49);
        ItemStack stack49 = slot49 != null ? slot49.getItem() : ItemStack.EMPTY;
        boolean finalMemorizing = isSlot49Memorize(stack49);
        // The phase flags are read once per snapshot, and memorize wins, so the two are never both
        // true. The slot queries below read the live menu each time they are called.
        boolean finalClicking = !finalMemorizing && isSlot49Clicking(stack49);

        ContainerState state = new ContainerState() {
            @Override public int getContainerId() { return containerId; }
            @Override public MinigameType getType() { return type; }
            @Override public boolean isSlot49Memorize() { return finalMemorizing; }
            @Override public boolean isSlot49Clicking() { return finalClicking; }
            @Override public boolean isSlotLit(int slotId) {
                // Out-of-range ids and null slots answer false instead of throwing, since the
                // scans walk fixed slot ranges.
                if (slotId < 0 || slotId >= menu.slots.size()) return false;
                Slot s = menu.getSlot(slotId);
                return s != null && AutoExperimentManager.isLitNote(s.getItem());
            }
            @Override public boolean isSlotGlinting(int slotId) {
                if (slotId < 0 || slotId >= menu.slots.size()) return false;
                Slot s = menu.getSlot(slotId);
                return s != null && AutoExperimentManager.hasGlint(s.getItem());
            }
            @Override public String describeSlot(int slotId) {
                if (slotId < 0 || slotId >= menu.slots.size()) return "";
                Slot s = menu.getSlot(slotId);
                if (s == null || s.getItem().isEmpty()) return "";
                ItemStack st = s.getItem();
                String path;
                try {
                    path = BuiltInRegistries.ITEM.getKey(st.getItem()).getPath();
                } catch (Throwable t) {
                    // A failed registry lookup shows as '?', so the debug dump still lists the
                    // slot.
                    path = "?";
                }
                String name = ChatFormatting.stripFormatting(st.getHoverName().getString());
                // Produces text like path*('name'), where the star marks a glinting stack; only
                // logBoardForDebug uses it.
                return path + (AutoExperimentManager.hasGlint(st) ? "*" : "") + "('" + name + "')";
            }
            @Override public Integer getUltrasequencerNumber(int slotId) {
                if (slotId < 0 || slotId >= menu.slots.size()) return null;
                Slot s = menu.getSlot(slotId);
                if (s == null) return null;
                ItemStack stack = s.getItem();
                if (stack == null || stack.isEmpty()) return null;

                if (isGlassPane(stack)) {
                    String cleanName = ChatFormatting.stripFormatting(stack.getHoverName().getString()).trim();
                    // Glass panes count only when their stripped name is all digits; a pane with
                    // any other name yields null.
                    if (cleanName.isEmpty() || cleanName.equals(" ")) return null;
                    if (cleanName.matches("^\\d+$")) {
                        try {
                            return Integer.parseInt(cleanName);
                        } catch (NumberFormatException ignored) {
                            return null;
                        }
                    }
                    return null;
                }

                // Anything that is neither a pane nor a dye-like item carries no number.
                if (!isUltrasequencerDye(stack)) return null;

                String cleanName = ChatFormatting.stripFormatting(stack.getHoverName().getString()).trim();
                // A dye whose name is all digits uses that number; otherwise its stack size is the
                // number, so a stack of 3 dyes maps to step 3.
                if (cleanName.matches("^\\d+$")) {
                    try { return Integer.parseInt(cleanName); } catch (NumberFormatException ignored) {}
                }

                // A non-empty stack has a count of at least 1, so a dye reaching this point always
                // returns a number.
                if (stack.getCount() >= 1) {
                    return stack.getCount();
                }

                return null;
            }
        };

        processContainerState(state);
    }

    // ==========================================
    // Core solver (platform-independent)
    // ==========================================

    /**
     * Pure-logic container tick.
     */
    public static void processContainerState(ContainerState state) {
        if (!enabled || state == null) {
            return;
        }

        // A due exit is handled before anything else, even the Sneak check, and processing stops
        // after resetState. An exit that is not yet due lets processing continue, but capReached
        // keeps both handlers idle.
        if (exitScheduled) {
            long now = timeSupplier.currentTimeMillis();
            if (now >= exitTimeMs) {
                exitScheduled = false;
                sendActionBar("§a[Auto-Experiment] " + exitReason + " Exiting minigame.");
                dispatchCloseContainer();
                resetState();
                return;
            }
        }

        MinigameType type = state.getType();
        int containerId = state.getContainerId();
        boolean isMemorizing = state.isSlot49Memorize();
        // Memorize wins here too, so a caller-built state that reports both flags is treated as
        // memorize.
        boolean isClicking = !isMemorizing && state.isSlot49Clicking();

        // A different minigame or menu id means a new board. It is adopted only once slot 49 shows
        // a phase, so screens shown in between only clear the old state.
        if (currentMinigame != type || currentContainerId != containerId) {
            if (!isMemorizing && !isClicking) {
                if (currentMinigame != MinigameType.NONE) {
                    resetState();
                }
                return;
            }
            // Wipes the previous board's sequence, round count, cap and pending exit before the
            // new board is recorded.
            resetState();
            currentMinigame = type;
            currentContainerId = containerId;
            emergencyPaused = false;

            // Only Chronomatron announces itself on detection; Ultrasequencer first reports when
            // clicking starts.
            if (type == MinigameType.CHRONOMATRON) {
                currentPhase = Phase.IDLE;
                currentRound = 1;
                sendActionBar("§3[Auto-Experiment] Chronomatron detected: waiting for the first pattern...");
            }
        }

        if (isShiftPressed()) {
            // The pause message is sent once, and only if the solver was memorizing or clicking;
            // the return below skips the handlers for as long as Sneak is held.
            if (!emergencyPaused && (currentPhase == Phase.CLICKING || currentPhase == Phase.MEMORIZING)) {
                emergencyPaused = true;
                phaseBeforePause = currentPhase;
                if (currentPhase == Phase.CLICKING) {
                    // Clicking drops to IDLE during the pause. Memorizing keeps its phase, so the
                    // notes recorded so far survive the pause.
                    currentPhase = Phase.IDLE;
                }
                sendActionBar("§c[Auto-Experiment] Emergency paused (Sneak held).");
            }
            return;
        } else if (emergencyPaused) {
            emergencyPaused = false;
            // Clicking resumes only if the board is still in its clicking phase, and the next
            // click waits at least 200 ms after release. Example: a click due at 1000 with release
            // at 1100 goes out at 1300 or later.
            if (phaseBeforePause == Phase.CLICKING && isClicking) {
                currentPhase = Phase.CLICKING;
                nextClickTimeMs = Math.max(nextClickTimeMs, timeSupplier.currentTimeMillis() + 200L);
                sendActionBar("§a[Auto-Experiment] Resumed solving.");
            } else if (phaseBeforePause == Phase.MEMORIZING && isMemorizing) {
                currentPhase = Phase.MEMORIZING;
                sendActionBar("§a[Auto-Experiment] Resumed watching.");
            }
            // If the board moved to another phase during the pause, the saved phase is dropped and
            // the handlers below continue from what the board shows now.
            phaseBeforePause = Phase.IDLE;
        }

        if (type == MinigameType.CHRONOMATRON) {
            handleChronomatronTick(state, isMemorizing, isClicking);
        } else if (type == MinigameType.ULTRASEQUENCER) {
            handleUltrasequencerTick(state, isMemorizing, isClicking);
        }
    }

    private static void handleChronomatronTick(ContainerState state, boolean isMemorizing, boolean isClicking) {
        if (capReached) {
            return;
        }

        int containerId = state.getContainerId();
        long now = timeSupplier.currentTimeMillis();

        // Lit slots are scanned on every call in both phases, because the clicking phase needs
        // them to resolve the round.
        Set<Integer> litSlots = scanLitNoteSlots(state);

        if (isMemorizing) {
            // First memorize tick of a round: the demo is cleared and previousLitSlots is
            // reseeded, so only notes that light from now on are recorded.
            if (currentPhase != Phase.MEMORIZING) {
                currentPhase = Phase.MEMORIZING;
                currentDemoSequence.clear();
                resolveWaitTicks = 0;

                previousLitSlots.clear();
                // If the last clicked note is still lit, its whole run is pre-marked as seen, so
                // the click's own highlight is not recorded as the first demo note.
                if (lastClickedSlot != -1 && litSlots.contains(lastClickedSlot)) {
                    previousLitSlots.addAll(findRunContaining(litSlots, lastClickedSlot));
                }

                // The round number follows completed rounds only, so a round given up without
                // clicks is numbered again.
                currentRound = chronoRoundsCompleted + 1;
                sendActionBar("§3[Auto-Experiment] Chronomatron Round " + currentRound + ": Watching notes...");
            }

            // Each vertical run of lit slots is one note. A run is new only if none of its slots
            // was lit last tick, and it is recorded by its top slot. Example: last tick {12,21},
            // now {12,15,21}: runs [12,21] and [15], so only 15 is recorded.
            List<List<Integer>> runs = groupNoteRuns(litSlots);
            for (List<Integer> run : runs) {
                boolean seenLastTick = false;
                for (int s : run) {
                    if (previousLitSlots.contains(s)) {
                        seenLastTick = true;
                        break;
                    }
                }
                if (seenLastTick) {
                    continue;
                }
                int noteSlot = run.get(0);
                currentDemoSequence.add(noteSlot);
                sendActionBar("§b[Auto-Experiment] Note #" + currentDemoSequence.size() + " recorded (Slot " + noteSlot + ")");
            }

            // Replaced wholesale each tick, so a note that stays lit is counted once, and one that
            // goes dark and relights is counted again.
            previousLitSlots.clear();
            previousLitSlots.addAll(litSlots);
            return;
        }

        // Slot 49 shows neither phase, so nothing happens and all state is kept as it is.
        if (!isClicking) {
            return;
        }

        // First clicking tick after a memorize phase: the round's sequence is resolved once here,
        // then clicking starts.
        if (currentPhase == Phase.MEMORIZING) {
            if (!resolveChronomatronSequence(litSlots)) {
                // Resolution is retried on up to 20 calls while the board settles, with no clicks
                // sent in between.
                resolveWaitTicks++;
                if (resolveWaitTicks < MAX_RESOLVE_WAIT_TICKS) {
                    return;
                }
                // After the wait, the round is marked completed without any clicks, and the board
                // is written to the log for inspection.
                if (currentDemoSequence.size() <= chronomatronSequence.size()) {
                    currentPhase = Phase.ROUND_COMPLETED;
                    sendActionBar("§c[Auto-Experiment] Chronomatron: could not detect the notes this round.");
                    logBoardForDebug(state);
                    return;
                }
                chronomatronSequence.clear();
                chronomatronSequence.addAll(currentDemoSequence);
            }

            currentPhase = Phase.CLICKING;
            clickIndex = 0;
            // The first click comes 240-290 ms after clicking starts, because RNG.nextInt(51) adds
            // 0-50.
            nextClickTimeMs = now + 240 + RNG.nextInt(51);
            sendActionBar("§3[Auto-Experiment] Chronomatron Round " + currentRound + ": Solving " + chronomatronSequence.size() + " notes...");
        }

        // Sends at most one click per call, paced by nextClickTimeMs; once clickIndex reaches the
        // sequence length, the same branch completes the round.
        if (currentPhase == Phase.CLICKING && now >= nextClickTimeMs) {
            if (clickIndex < chronomatronSequence.size()) {
                int targetSlot = chronomatronSequence.get(clickIndex);
                dispatchSlotClick(containerId, targetSlot);
                // Remembered so the next memorize phase and the next resolution can ignore the
                // highlight this click leaves.
                lastClickedSlot = targetSlot;
                clickIndex++;

                sendActionBar("§a[Auto-Experiment] Chronomatron: " + clickIndex + "/" + chronomatronSequence.size());

                // After the last click, control falls through and completes the round in the same
                // call instead of waiting another delay.
                if (clickIndex < chronomatronSequence.size()) {
                    nextClickTimeMs = now + getRandomClickDelay();
                    return;
                }
            }

            chronoRoundsCompleted++;
            currentPhase = Phase.ROUND_COMPLETED;
            // Example with the default cap of 9: the ninth completed round sets capReached, and
            // both branches are then skipped until the board changes.
            if (chronoRoundsCompleted >= maxChronomatronRound) {
                capReached = true;
                if (autoExitOnMax) {
                    // The screen closes after getExitDelayMs, handled at the top of
                    // processContainerState on a later call.
                    scheduleExit(now + getExitDelayMs(), "Completed max Chronomatron round (" + maxChronomatronRound + ")!");
                } else {
                    sendActionBar("§a[Auto-Experiment] Reached Max Chronomatron Round (" + maxChronomatronRound + ")! Solver stopped.");
                }
            } else {
                sendActionBar("§3[Auto-Experiment] Chronomatron Round " + chronoRoundsCompleted + " done. Waiting for next pattern...");
            }
            return;
        }
    }

    /**
     * Resolve the round's sequence from the memorization-phase demo.
     *
     * A demo that extends the known sequence by one note replaces it; otherwise
     * the currently lit note (preferring one away from the last clicked slot)
     * is appended, and as a last resort the demo's tail is used.
     */
    private static boolean resolveChronomatronSequence(Set<Integer> litSlots) {
        // Picks the top slot of the first lit run, in ascending slot order, that neither contains
        // nor shares a column with lastClickedSlot. If every run does, the first run is used
        // anyway.
        int litNote = -1;
        List<List<Integer>> runs = groupNoteRuns(litSlots);
        for (List<Integer> run : runs) {
            int canonical = run.get(0);
            if (lastClickedSlot == -1 || (!run.contains(lastClickedSlot) && !isSameColumn(canonical, lastClickedSlot))) {
                litNote = canonical;
                break;
            }
        }
        if (litNote == -1 && !runs.isEmpty()) {
            litNote = runs.get(0).get(0);
        }

        List<Integer> seq = chronomatronSequence;
        List<Integer> demo = currentDemoSequence;

        // First round: the demo is taken as it is, or the single lit note if nothing was recorded.
        if (seq.isEmpty()) {
            if (!demo.isEmpty()) {
                seq.addAll(demo);
                return true;
            }
            if (litNote != -1) {
                seq.add(litNote);
                return true;
            }
            return false;
        }

        // Normal case: the demo repeats the known notes plus one new note. Example: seq [12,15]
        // and demo [12,15,30] give expected 3 and a matching prefix, so seq becomes [12,15,30].
        int expected = seq.size() + 1;
        if (demo.size() == expected && demoMatchesSequencePrefix(demo, seq)) {
            seq.clear();
            seq.addAll(demo);
            return true;
        }

        // Otherwise one currently lit note is appended; this also covers a demo that was too long
        // or did not match, as long as something is lit.
        if (litNote != -1) {
            seq.add(litNote);
            return true;
        }

        // With nothing lit, the last expected demo notes are kept. Example: seq [12,15] and demo
        // [21,12,15,30] give expected 3, so seq becomes [12,15,30].
        if (demo.size() >= expected) {
            List<Integer> tail = new ArrayList<>(demo.subList(demo.size() - expected, demo.size()));
            seq.clear();
            seq.addAll(tail);
            return true;
        }

        return false;
    }

    /**
     * True when the first {@code seq.size()} demo slots reproduce the known
     * sequence. Slots in the same note column count as the same note.
     */
    private static boolean demoMatchesSequencePrefix(List<Integer> demo, List<Integer> seq) {
        // A demo shorter than the sequence cannot contain it.
        if (demo.size() < seq.size()) {
            return false;
        }
        for (int i = 0; i < seq.size(); i++) {
            int demoSlot = demo.get(i);
            int knownSlot = seq.get(i);
            // Example: 12 % 9 and 30 % 9 are both 3, so slots 12 and 30 count as the same note.
            if (demoSlot != knownSlot && !isSameColumn(demoSlot, knownSlot)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isSameColumn(int slotA, int slotB) {
        // Slots outside rows 10-43 never match, even when their remainders are equal.
        if (slotA < 10 || slotB < 10 || slotA > 43 || slotB > 43) {
            return false;
        }
        return slotA % 9 == slotB % 9;
    }

    private static Set<Integer> scanLitNoteSlots(ContainerState state) {
        // Prefer glinting slots; fall back to lit-note detection when none
        // (or too many) glint.
        Set<Integer> glinted = new HashSet<>();
        // Both scans cover slots 10-43 and skip the border columns 0 and 8.
        for (int slotId = 10; slotId <= 43; slotId++) {
            int col = slotId % 9;
            if (col == 0 || col == 8) continue;
            if (state.isSlotGlinting(slotId)) glinted.add(slotId);
        }
        // More than 6 flagged slots is treated as unreliable.
        if (!glinted.isEmpty() && glinted.size() <= 6) {
            return glinted;
        }
        Set<Integer> lit = new HashSet<>();
        for (int slotId = 10; slotId <= 43; slotId++) {
            int col = slotId % 9;
            if (col == 0 || col == 8) continue;
            if (state.isSlotLit(slotId)) lit.add(slotId);
        }
        // If lit detection also flags more than six slots, the result is empty either way: the
        // empty glint set when glint found nothing, otherwise the cleared lit set.
        if (lit.size() > 6) {
            lit.clear();
            return glinted.size() <= 6 ? glinted : lit;
        }
        return lit;
    }

    /** Groups vertically adjacent lit slots (same column, consecutive rows) into runs. */
    private static List<List<Integer>> groupNoteRuns(Set<Integer> litSlots) {
        // Slots are sorted ascending, so each slot meets the slot directly above it (s - 9) first.
        // Removing that key and re-keying the run by s lets the run grow one row at a time.
        // Example: {12,15,21,30} gives [[12,21,30],[15]].
        List<Integer> sorted = new ArrayList<>(litSlots);
        Collections.sort(sorted);
        List<List<Integer>> runs = new ArrayList<>();
        Map<Integer, List<Integer>> runByBottomSlot = new HashMap<>();
        for (int s : sorted) {
            List<Integer> run = runByBottomSlot.remove(s - 9);
            if (run == null) {
                run = new ArrayList<>();
                runs.add(run);
            }
            run.add(s);
            runByBottomSlot.put(s, run);
        }
        return runs;
    }

    /**
     * Returns an empty list when the slot is not lit, which addAll then treats as nothing to add.
     */
    private static List<Integer> findRunContaining(Set<Integer> litSlots, int slot) {
        for (List<Integer> run : groupNoteRuns(litSlots)) {
            if (run.contains(slot)) {
                return run;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Dump the Chronomatron board on one log line so mis-detected
     * frames can be inspected from the runtime log.
     */
    private static void logBoardForDebug(ContainerState state) {
        try {
            StringBuilder sb = new StringBuilder();
            // Only slots 9-49 with a non-empty description are printed, so a ContainerState that
            // keeps the default describeSlot logs an empty dump.
            for (int slotId = 9; slotId <= 49; slotId++) {
                String description = state.describeSlot(slotId);
                if (description == null || description.isEmpty()) continue;
                sb.append(slotId).append('=').append(description).append("; ");
            }
            LOGGER.warn("[Auto-Experiment] Chronomatron board dump: {}", sb);
        } catch (Throwable ignored) {
            // diagnostics must never break the solver
        }
    }

    private static void handleUltrasequencerTick(ContainerState state, boolean isMemorizing, boolean isClicking) {
        if (capReached) {
            return;
        }

        int containerId = state.getContainerId();

        // Each memorize tick adds every numbered slot in 9-44, so numbers revealed on different
        // ticks accumulate; the map is cleared only when a new memorize phase begins.
        if (isMemorizing) {
            if (currentPhase != Phase.MEMORIZING) {
                currentPhase = Phase.MEMORIZING;
                numberToSlot.clear();
            }
            for (int slotId = 9; slotId <= 44; slotId++) {
                Integer num = state.getUltrasequencerNumber(slotId);
                if (num != null && num > 0) {
                    numberToSlot.put(num, slotId);
                }
            }
        } else if (isClicking) {
            // Entering the clicking phase (also from IDLE): this block plans the round once and
            // returns without clicking.
            if (currentPhase == Phase.MEMORIZING || currentPhase == Phase.IDLE) {
                // If no memorize frame was seen, the numbers still showing on the board are used
                // instead.
                if (numberToSlot.isEmpty()) {
                    for (int slotId = 9; slotId <= 44; slotId++) {
                        Integer num = state.getUltrasequencerNumber(slotId);
                        if (num != null && num > 0) {
                            numberToSlot.put(num, slotId);
                        }
                    }
                }
                // The round is the larger of the count of numbers and the highest number. Example:
                // numbers {1,2,4} give size 3 and max 4, so the round is 4, with four click steps.
                ultraMaxNumber = numberToSlot.keySet().stream().mapToInt(Integer::intValue).max().orElse(0);
                currentRound = Math.max(numberToSlot.size(), ultraMaxNumber);

                // Only the first gap is logged; a missing number is stepped over later rather than
                // stopping the round.
                for (int n = 1; n <= ultraMaxNumber; n++) {
                    if (!numberToSlot.containsKey(n)) {
                        LOGGER.warn("[Auto-Experiment] Ultrasequencer missing sequence #{} out of {}", n, ultraMaxNumber);
                        break;
                    }
                }

                // Before clicking, the cap check uses greater-than, so with a cap of 5 a round of
                // 5 is still solved, but a round of 6 is not.
                if (currentRound > maxUltrasequencerRound) {
                    capReached = true;
                    currentPhase = Phase.ROUND_COMPLETED;
                    if (autoExitOnMax) {
                        scheduleExit(timeSupplier.currentTimeMillis() + getExitDelayMs(), "Reached max Ultrasequencer round (" + maxUltrasequencerRound + ")!");
                    } else {
                        sendActionBar("§a[Auto-Experiment] Reached Max Ultrasequencer Round (" + maxUltrasequencerRound + ")!");
                    }
                    return;
                }

                currentPhase = Phase.CLICKING;
                clickIndex = 0;
                nextClickTimeMs = timeSupplier.currentTimeMillis() + 240 + RNG.nextInt(51);
                sendActionBar("§3[Auto-Experiment] Ultrasequencer Round " + currentRound + ": Solving...");
                return;
            }

            if (currentPhase == Phase.CLICKING) {
                long now = timeSupplier.currentTimeMillis();
                if (now >= nextClickTimeMs) {
                    // One step per call: step k clicks the slot mapped to number k, with k =
                    // clickIndex + 1.
                    int totalSteps = Math.max(numberToSlot.size(), ultraMaxNumber);
                    if (clickIndex < totalSteps) {
                        int targetNumber = clickIndex + 1;
                        Integer targetSlot = numberToSlot.get(targetNumber);
                        if (targetSlot != null) {
                            dispatchSlotClick(containerId, targetSlot);
                            clickIndex++;
                            sendActionBar("§a[Auto-Experiment] Ultrasequencer: " + clickIndex + "/" + totalSteps + " (§e#" + targetNumber + "§a)");

                            // After the final step the map is cleared for the next memorize phase,
                            // and a round equal to the cap sets capReached.
                            if (clickIndex >= totalSteps) {
                                currentPhase = Phase.ROUND_COMPLETED;
                                numberToSlot.clear();
                                ultraMaxNumber = 0;
                                if (currentRound >= maxUltrasequencerRound) {
                                    capReached = true;
                                    if (autoExitOnMax) {
                                        scheduleExit(now + getExitDelayMs(), "Completed max Ultrasequencer round (" + maxUltrasequencerRound + ")!");
                                    }
                                }
                            } else {
                                nextClickTimeMs = now + getRandomClickDelay();
                            }
                        } else {
                            // A missing number uses up its step and its delay without a click, so
                            // the later numbers keep their order.
                            clickIndex++;
                            if (clickIndex >= totalSteps) {
                                currentPhase = Phase.ROUND_COMPLETED;
                                numberToSlot.clear();
                                ultraMaxNumber = 0;
                                if (currentRound >= maxUltrasequencerRound) {
                                    capReached = true;
                                    if (autoExitOnMax) {
                                        scheduleExit(now + getExitDelayMs(), "Completed max Ultrasequencer round (" + maxUltrasequencerRound + ")!");
                                    }
                                }
                            } else {
                                nextClickTimeMs = now + getRandomClickDelay();
                            }
                        }
                    } else {
                        // Reached when there are no steps at all, such as an empty map, so the
                        // round ends at once.
                        currentPhase = Phase.ROUND_COMPLETED;
                        numberToSlot.clear();
                        ultraMaxNumber = 0;
                        if (currentRound >= maxUltrasequencerRound) {
                            capReached = true;
                            if (autoExitOnMax) {
                                scheduleExit(now + getExitDelayMs(), "Completed max Ultrasequencer round (" + maxUltrasequencerRound + ")!");
                            }
                        }
                    }
                }
            }
        }
    }

    private static long getExitDelayMs() {
        // Example: ping 100 gives 350 ms, and ping 300 gives 500 ms.
        return Math.max(350L, getPlayerPing() + 200L);
    }

    private static boolean isUltrasequencerDye(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        try {
            // Matches registry paths ending in _dye, plus a few other dye-like items; a registry
            // failure counts as not a dye.
            String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().toLowerCase(Locale.ROOT);
            return path.endsWith("_dye")
                || path.equals("ink_sac")
                || path.equals("glow_ink_sac")
                || path.equals("cocoa_beans")
                || path.equals("lapis_lazuli")
                || path.equals("bone_meal");
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void scheduleExit(long timeMs, String reason) {
        // Only records the deadline and announces it; the close itself happens in
        // processContainerState once the clock passes exitTimeMs.
        exitScheduled = true;
        exitTimeMs = timeMs;
        exitReason = reason;
        sendActionBar("§a[Auto-Experiment] " + reason + " Exiting...");
    }

    public static boolean isSlot49Memorize(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        String name = ChatFormatting.stripFormatting(stack.getHoverName().getString()).toLowerCase(Locale.ROOT);
        // Memorize is recognised either by keywords in the stripped, lower-cased name or by a
        // glowstone item.
        if (name.contains("remember") || name.contains("memorize") || name.contains("watch")) {
            return true;
        }
        if (stack.is(Items.GLOWSTONE)) {
            return true;
        }
        return false;
    }

    public static boolean isSlot49Clicking(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        String name = ChatFormatting.stripFormatting(stack.getHoverName().getString()).toLowerCase(Locale.ROOT);
        // Memorize keywords veto clicking first, so a name containing both kinds of words never
        // counts as clicking.
        if (name.contains("remember") || name.contains("memorize") || name.contains("watch")) {
            return false;
        }
        // A clock item, or a name starting with 'timer:' or containing 'your turn' or 'repeat',
        // marks the clicking phase.
        if (stack.is(Items.CLOCK)) {
            return true;
        }
        return name.startsWith("timer:") || name.contains("your turn") || name.contains("repeat");
    }

    public static boolean isLitNote(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        // Glint alone marks a note as lit; otherwise any terracotta or hardened-clay item counts
        // as lit.
        if (hasGlint(stack)) {
            return true;
        }
        try {
            String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().toLowerCase(Locale.ROOT);
            return path.endsWith("terracotta") || path.contains("hardened_clay");
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean hasGlint(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        // Checks run in order: vanilla foil, a glint override set to true, a non-empty
        // enchantments component, then custom-data keys. The custom-data step is guarded, so a
        // failure there answers false.
        if (stack.hasFoil()) {
            return true;
        }

        if (Boolean.TRUE.equals(stack.get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE))) {
            return true;
        }

        ItemEnchantments enchs = stack.get(DataComponents.ENCHANTMENTS);
        if (enchs != null && !enchs.isEmpty()) {
            return true;
        }

        try {
            CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
            if (customData == null) {
                return false;
            }
            CompoundTag tag = customData.copyTag();
            if (tag.contains("ench") || tag.contains("Enchantments") || tag.contains("glint") || tag.contains("glowing")) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        return false;
    }

    public static boolean isGlassPane(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        try {
            String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().toLowerCase(Locale.ROOT);
            // Any pane variant matches, since the path only has to contain 'glass_pane'.
            return path.contains("glass_pane");
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static int getRandomClickDelay() {
        int effective = getEffectiveDelayMs();
        // Jitter is -30 to +30 ms around the effective delay, then the result is clamped again.
        // Example: effective 320 gives 290-350; effective 150 with -30 gives 120, which is raised
        // to 150.
        int jitter = RNG.nextInt(61) - 30;
        int delay = effective + jitter;
        return Math.max(150, Math.min(1000, delay));
    }

    // ==========================================
    // Default input/clock/etc. dispatch
    // ==========================================

    private static void dispatchSlotClick(int containerId, int slotId) {
        if (slotClicker != null) {
            slotClicker.clickSlot(containerId, slotId);
        }
    }

    private static void dispatchCloseContainer() {
        if (containerCloser != null) {
            containerCloser.closeContainer();
        }
    }

    private static void defaultClickSlot(int containerId, int slotId) {
        try {
            Minecraft client = Minecraft.getInstance();
            // Without a game mode or a player there is nowhere to send the click, so it is
            // dropped.
            if (client == null || client.gameMode == null || client.player == null) {
                return;
            }
            // Window clicks run on Minecraft's main game thread. The menu identity
            // is rechecked there so a click for a container that was closed or
            // replaced in the meantime is not sent.
            Runnable clickAction = () -> {
                if (client.gameMode == null || client.player == null) {
                    return;
                }
                AbstractContainerMenu menu = client.player.containerMenu;
                // Checked again when the action runs, because a queued click may run after the
                // tracked menu has been replaced.
                if (menu == null || menu.containerId != containerId) {
                    return;
                }
                // Button 0 with PICKUP sends a plain left click on the slot.
                client.gameMode.handleContainerInput(
                    containerId,
                    slotId,
                    0,
                    ContainerInput.PICKUP,
                    client.player
                );
            };
            // Runs at once on the main thread; from any other thread the click is queued there.
            if (client.isSameThread()) {
                clickAction.run();
            } else {
                client.execute(clickAction);
            }
        } catch (Throwable err) {
            // Failures are logged, not thrown, so the caller still advances clickIndex as though
            // the click had been sent.
            LOGGER.error("[Auto-Experiment] Failed to click slot {}: {}", slotId, err.getMessage());
        }
    }

    private static void defaultCloseContainer() {
        try {
            Minecraft client = Minecraft.getInstance();
            if (client != null && client.player != null) {
                if (client.isSameThread()) {
                    client.player.closeContainer();
                } else {
                    // The queued close checks the player again because it runs later, when the
                    // player may be gone.
                    client.execute(() -> {
                        if (client.player != null) {
                            client.player.closeContainer();
                        }
                    });
                }
            }
        } catch (Throwable err) {
            LOGGER.error("[Auto-Experiment] Failed to close container: {}", err.getMessage());
        }
    }

    private static void defaultActionBarNotifier(String message) {
        Minecraft client = Minecraft.getInstance();
        // With no player, the message is dropped silently, for example before joining a world.
        if (client == null || client.player == null || message == null) {
            return;
        }
        // Overlay messages are shown on Minecraft's main game thread; hop to it when needed.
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
        // Every solver message passes through here, so replacing the notifier redirects or
        // silences all of them.
        if (actionBarNotifier != null && message != null) {
            actionBarNotifier.accept(message);
        }
    }

    /** View of the open experiment container used by the solver. */
    public interface ContainerState {
        /**
         * Read once per processContainerState call; a change of id is what marks a new board.
         */
        int getContainerId();
        MinigameType getType();
        boolean isSlot49Memorize();
        boolean isSlot49Clicking();
        boolean isSlotLit(int slotId);
        /**
         * Without glint information, the default reuses isSlotLit, so the glint pass and the lit
         * pass in scanLitNoteSlots see the same slots.
         */
        default boolean isSlotGlinting(int slotId) { return isSlotLit(slotId); }
        default String describeSlot(int slotId) { return ""; }
        /**
         * Return null for slots without a number; values of 0 or below are ignored by the solver.
         */
        Integer getUltrasequencerNumber(int slotId);
    }
}

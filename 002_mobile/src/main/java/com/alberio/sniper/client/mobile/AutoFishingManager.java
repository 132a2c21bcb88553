/*
 * Runs a tick-driven state machine that casts a fishing rod, waits for a bite, reels in and
 * recasts, and that can break off into a burst of weapon uses when sea creatures are reported in
 * chat or show up as nametags nearby. tick() is the per-tick entry point: it handles a world
 * change or an open screen, scans nearby nametags for combat triggers, then hands off to
 * handleCombatTick, handleWaitingForBiteTick or handleRecastDelayTick. onChatMessage feeds catch
 * and limit messages into the same shared static state, and triggerCombat is the only way into
 * COMBAT_SPAM; it saves previousSlot so a burst can return to the rod or to the earlier slot. All
 * game access goes through the PlayerController, EnvironmentSupplier and StatusNotifier
 * interfaces, whose Minecraft-backed defaults can be swapped through setters. Combat also runs
 * with fishing stopped whenever canRunStandaloneScKiller allows it.
 */
package com.alberio.sniper.client.mobile;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * AutoFishingManager — Mobile
 *
 * Casts and reels the fishing rod automatically and, with the SC Killer enabled,
 * switches to a hotbar weapon to clear sea creatures before returning to the rod.
 *
 *   rodSlot is taken from the slot that is selected at start() time, as long as it
 *   holds a fishing rod and is not the weapon slot; otherwise the hotbar is scanned.
 *   Before combat the selected slot is stored in previousSlot and restored afterwards.
 */
public class AutoFishingManager {

    // ── State enum ────────────────────────────────────────────────────────────

    /** Fishing phases plus the COMBAT_SPAM phase for weapon clicking. */
    public enum State {
        /**
         * IDLE is both the stopped state and the state a standalone burst returns to; stop()
         * treats IDLE with active false as already stopped and returns early.
         */
        IDLE,
        CASTING,
        WAITING_FOR_BITE,
        REELING,
        RECAST_DELAY,
        COMBAT_SPAM  // hotbar weapon right-clicking burst mode
    }

    /** Reason for entering combat spam — drives activation + deactivation logic. */
    public enum CombatReason {
        /**
         * NONE means no burst is in progress; it is put back whenever a burst ends, a screen
         * cancels it, or fishing stops.
         */
        NONE("None"),
        SEVEN_CATCHES("Max Sea Creatures"),
        MAX_SEA_CREATURES("Max Sea Creatures Reached"),
        HOOKED_ENTITY_TIMEOUT("No Bite in 7s (Hooked SC)"),
        RARE_CATCH("Legendary+ Caught"),
        NEARBY_RARE("Nearby Legendary+ Detected"),
        SEA_CREATURE_CATCH("Sea Creature Caught"),
        NEARBY_SEA_CREATURE("Nearby Sea Creature Detected");

        /**
         * Appended to the first action-bar line that triggerCombat posts, so the player sees why
         * the burst started.
         */
        public final String displayName;

        CombatReason(String displayName) {
            this.displayName = displayName;
        }
    }

    // ── Dependency interfaces (mock-overridable for tests) ───────────────────

    public interface PlayerController {
        /**
         * Slot indices are hotbar positions 0 to 8; getSelectedSlot may report -1 when there is no
         * player, and callers treat any value outside 0..8 as unusable.
         */
        void setSelectedSlot(int slotIndex);
        int getSelectedSlot();
        void useItem();
        default int findWeaponSlot() {
            // Defaults to the configured weapon slot
            return getConfiguredWeaponSlot();
        }
        /**
         * A negative result is how callers read "no rod found"; start() and handleRecastDelayTick
         * both reject anything outside 0..8.
         */
        default int findRodSlot() { return 0; }
        /**
         * These two defaults accept any hotbar index, so a test double that implements only the
         * three abstract methods sees every slot as both rod and weapon, and start() then keeps
         * the selected slot unless it is slot 1 or the weapon slot.
         */
        default boolean isRodSlot(int slotIndex) { return slotIndex >= 0 && slotIndex <= 8; }
        default boolean hasWeaponInSlot(int slotIndex) { return slotIndex >= 0 && slotIndex <= 8; }
    }

    /**
     * A read-only view of the world; isBiteDetected is passed ticksSinceCast so an implementation
     * can apply its own warm-up on top of the caller's.
     */
    public interface EnvironmentSupplier {
        boolean hasFishingHook();
        boolean isBiteDetected(int ticksSinceCast);
        boolean isHookedOnEntity();
        boolean isScreenOpen();
        List<String> getNearbyLivingCreatureNames(double radius);
        /**
         * A null token switches off the world-change check in tick(), because start() stores this
         * value and tick() compares only when the stored token is non-null.
         */
        default Object getWorldToken() { return null; }
    }

    /**
     * Every user-visible message and sound goes through this interface, so tests can record or
     * silence them.
     */
    public interface StatusNotifier {
        void notifyActionBar(net.minecraft.network.chat.Component message);
        void playAlertSound();
        void playSoftChime();
    }

    // ── Chat and creature name sets ───────────────────────────────────────────

    private static final java.util.regex.Pattern CHAT_TIMESTAMP_PATTERN =
            java.util.regex.Pattern.compile("^\\[\\d{1,2}:\\d{2}(?::\\d{2})?(?:[.,]\\d{1,3})?(?:\\s*[AaPp][Mm])?\\]\\s*");
    /**
     * Drops lines typed by players so that naming a creature in chat cannot trigger combat: an
     * optional Party/Guild/Officer/Co-op prefix with ">" or a From/To prefix, any bracketed ranks,
     * then a name of up to 16 word characters with a colon. For example "Guild > [VIP] abc_1: sea
     * emperor surfaced" matches and is ignored. Any system line that starts with one such word
     * followed by a colon and a space is dropped too.
     */
    private static final java.util.regex.Pattern PLAYER_CHAT_PATTERN =
            java.util.regex.Pattern.compile(
                    "^(?:<[A-Za-z0-9_]{1,16}>|"
                            + "(?:(?:Party|Guild|Officer|Co-op)\\s*>\\s*|(?:From|To)\\s+)?"
                            + "(?:\\[[^\\]]+\\]\\s*)*[A-Za-z0-9_]{1,16}:)\\s+.*",
                    java.util.regex.Pattern.CASE_INSENSITIVE);

    /**
     * Matching is by whole lowercase word through ALL_SEA_CREATURE_PATTERNS. Any text containing a
     * listed name counts, so "Squid" also fires on a "Night Squid" nametag.
     */
    public static final Set<String> ALL_SEA_CREATURE_NAMES = Set.of(
            "Squid", "Sea Walker", "Night Squid", "Sea Guardian", "Sea Witch",
            "Sea Archer", "Monster of the Deep", "Catfish", "Carrot King", "Sea Leech",
            "Guardian Defender", "Deep Sea Protector", "Water Hydra", "Sea Emperor", "The Loch Emperor",
            "Oasis Rabbit", "Oasis Sheep", "Water Worm", "Poisoned Water Worm", "Zombie Miner",
            "Abyssal Miner", "Scarecrow", "Nightmare", "Werewolf", "Phantom Fisher", "Grim Reaper",
            "Frozen Ooze", "Frosty", "Grinch", "Yeti", "Reindrake", "Nutcracker",
            "Nurse Shark", "Blue Shark", "Tiger Shark", "Great White Shark", "Magma Slug", "Moogma",
            "Lava Leech", "Pyroclastic Worm", "Lava Flame", "Fire Eel", "Taurus", "Plhlegblast",
            "Thunder", "Lord Jawbus", "Flaming Worm", "Lava Blaze", "Lava Pigman", "Wiki Tiki",
            "Titanoboa", "Alligator", "Blue Ringed Octopus", "Ragnarok", "Fiery Scuttler", "Agarimoo",
            "Bayou Sludge", "Frog Man", "Snapping Turtle", "Dumpster Diver", "Banshee", "Trash Gobbler");

    /**
     * Mostly a subset of the full list, but "Vanquisher" appears only here. A nametag with that
     * name therefore triggers NEARBY_RARE in the tick scan, while a chat catch line naming only it
     * fails isSeaCreatureCatchMessage and so never reaches isRareCatchMessage.
     */
    public static final Set<String> RARE_OR_LEGENDARY_NAMES = Set.of(
            "Lord Jawbus", "Thunder", "Sea Emperor", "The Loch Emperor", "Water Hydra", "Yeti",
            "Reindrake", "Grim Reaper", "Phantom Fisher", "Great White Shark", "Plhlegblast", "Ragnarok",
            "Wiki Tiki", "Titanoboa", "Abyssal Miner", "Carrot King", "Fiery Scuttler", "Taurus",
            "Nutcracker", "Alligator", "Blue Ringed Octopus", "Vanquisher");

    /**
     * Lowercase copies are the source for the patterns; Locale.ROOT keeps the lowercasing
     * independent of the user's default locale.
     */
    public static final Set<String> ALL_SEA_CREATURE_NAMES_LOWER =
            ALL_SEA_CREATURE_NAMES.stream().map(s -> s.toLowerCase(Locale.ROOT))
                    .collect(Collectors.toUnmodifiableSet());

    public static final Set<String> RARE_OR_LEGENDARY_NAMES_LOWER =
            RARE_OR_LEGENDARY_NAMES.stream().map(s -> s.toLowerCase(Locale.ROOT))
                    .collect(Collectors.toUnmodifiableSet());

    /**
     * One compiled pattern per name, built once at class load; list order follows set iteration,
     * which does not matter because any single match wins.
     */
    private static final List<java.util.regex.Pattern> ALL_SEA_CREATURE_PATTERNS =
            buildWordBoundaryPatterns(ALL_SEA_CREATURE_NAMES_LOWER);
    private static final List<java.util.regex.Pattern> RARE_OR_LEGENDARY_PATTERNS =
            buildWordBoundaryPatterns(RARE_OR_LEGENDARY_NAMES_LOWER);

    /**
     * The lookarounds make a name match only when it is not directly preceded or followed by a
     * lowercase letter or digit, a word boundary for ASCII text that has already been lowercased.
     * For example "squid" is found in "night squid 500/500❤" but not in "squids"; Pattern.quote
     * keeps each name literal.
     */
    private static List<java.util.regex.Pattern> buildWordBoundaryPatterns(Set<String> names) {
        List<java.util.regex.Pattern> patterns = new java.util.ArrayList<>(names.size());
        for (String name : names) {
            patterns.add(java.util.regex.Pattern.compile(
                    "(?<![a-z0-9])" + java.util.regex.Pattern.quote(name) + "(?![a-z0-9])"));
        }
        return java.util.Collections.unmodifiableList(patterns);
    }

    /**
     * Expects text that is already lowercase: the lookarounds only list lowercase letters, so an
     * uppercase neighbour would not block a match. Null or empty text is never a match.
     */
    private static boolean matchesAnyCreaturePattern(String lowerText,
                                                     List<java.util.regex.Pattern> patterns) {
        if (lowerText == null || lowerText.isEmpty()) return false;
        for (java.util.regex.Pattern p : patterns) {
            if (p.matcher(lowerText).find()) return true;
        }
        return false;
    }

    /**
     * Catching Throwable lets calls made without a running client, as in unit tests, read as "no
     * player" instead of failing.
     */
    private static boolean hasLivePlayer() {
        try {
            net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
            return client != null && client.player != null;
        } catch (Throwable ignored) { return false; }
    }

    /** The SC Killer runs on its own only while no other macro or failsafe is in control. */
    private static boolean canRunStandaloneScKiller() {
        // Standalone combat yields to any other controller: an active sniper session, the farming
        // macro, or a failsafe.
        if (AutoInspectManager.isSniperSessionActive() || FarmingMacroManager.isActive()
                || MacroFailsafeManager.isFailsafeActive()) return false;
        // With a player loaded, a rod must be somewhere in the hotbar; with no player, the rod
        // check is skipped and only the controller checks above apply.
        if (hasLivePlayer() && playerController.findRodSlot() < 0) return false;
        return true;
    }

    // ── Constants ─────────────────────────────────────────────────────────────

    public static final int    HYPERION_SLOT               = 1;
    /**
     * Used both for the nearby-nametag count in tick() and for the chat catch counter while
     * fishing.
     */
    public static final int    CATCH_THRESHOLD             = 5;
    /**
     * 140 ticks is seven seconds at the standard 20 ticks per second, the timeout named in
     * HOOKED_ENTITY_TIMEOUT's display text.
     */
    public static final int    NO_BITE_TIMEOUT_TICKS       = 140;
    /**
     * After the first immediate blast, a new blast fires on every fourth combat tick: 4, 8, 12 and
     * so on.
     */
    public static final int    COMBAT_SPAM_INTERVAL        = 4;
    /**
     * Non-rare bursts and RARE_CATCH bursts keep going for at least this many ticks before their
     * end checks apply.
     */
    public static final int    MIN_BURST_TICKS             = 12;
    /**
     * A hard cap for bursts that cannot reach the blast limit, for example when the weapon slot
     * stays empty and no blast is counted.
     */
    public static final int    MAX_COMBAT_TICKS            = 200;
    /**
     * A burst ends as soon as hypeBlastCount reaches this cap.
     */
    public static final int    DEFAULT_MAX_HYPE_BLASTS     = 5;
    /**
     * After a burst ends, the nearby-nametag scan is held off for 100 ticks so the creatures still
     * standing do not start a new burst right away.
     */
    public static final int    DEFAULT_COMBAT_COOLDOWN_TICKS = 100;
    /**
     * Ticks between reeling in and recasting; a detected bite uses 12 instead.
     */
    public static final int    DEFAULT_RECAST_DELAY        = 6;
    /**
     * Radius in blocks, compared as a squared 3D distance in getNearbyLivingCreatureNames.
     */
    public static final double DETECTION_RADIUS            = 12.0;

    // ── Static volatile fields ────────────────────────────────────────────────

    private static volatile boolean         active              = false;
    /**
     * Holds the level object captured at start(); tick() compares it by identity, not by equals.
     */
    private static volatile Object          activeWorldToken    = null;
    /** Whether sea creatures trigger the weapon combat burst. */
    private static volatile boolean         scKillerEnabled     = true;
    /**
     * Kept in 1..20 by setMaxHypeBlasts and the defaults, so triggerCombat's maxHypeBlasts > 0
     * branch always runs.
     */
    private static volatile int             maxHypeBlasts       = DEFAULT_MAX_HYPE_BLASTS;
    /**
     * Starts equal to HYPERION_SLOT; findWeaponSlot falls back to it when no named weapon is
     * found.
     */
    private static volatile int             configuredWeaponSlot = HYPERION_SLOT;

    /**
     * The hotbar slot we were on before entering combat.
     * Stored explicitly so we always return to the right slot, not a guessed rodSlot.
     */
    private static volatile int previousSlot = 0;
    /**
     * The fields are volatile for readers on other threads, while every state change shown happens
     * inside a synchronized entry point.
     */
    private static volatile State        state               = State.IDLE;
    private static volatile CombatReason combatReason        = CombatReason.NONE;
    /**
     * Counts only non-rare catch messages; it is reset at start(), when the threshold trips, and
     * whenever a burst finishes.
     */
    private static volatile int          seaCreatureCatchCount = 0;

    /**
     * The hotbar slot containing the fishing rod.
     * Taken from the slot that was active when start() was called (must be a rod),
     * otherwise scanned; rescanned before a recast if the slot no longer holds a rod.
     */
    private static volatile int rodSlot            = 0;
    /**
     * Counted down only in RECAST_DELAY; the recast happens on the tick it reaches zero.
     */
    private static volatile int  recastDelayTicks    = 0;
    /**
     * Incremented only in WAITING_FOR_BITE, and reset to zero on every cast or recast.
     */
    private static volatile int  ticksSinceCast      = 0;
    /**
     * Ticks spent in the current burst; it drives the blast interval and both duration limits.
     */
    private static volatile int  combatTicks         = 0;
    /**
     * Includes the immediate blast from triggerCombat, so it is already 1 on the first combat
     * tick.
     */
    private static volatile int  hypeBlastCount      = 0;
    /**
     * Must be exactly zero for the nearby scan to run; triggerCombat, start() and stop() all clear
     * it.
     */
    private static volatile int  combatCooldownTicks = 0;

    // ── Dependencies ──────────────────────────────────────────────────────────

    private static PlayerController    playerController    = new MinecraftPlayerController();
    /**
     * Each default reads the client through Minecraft.getInstance on every call and keeps no state
     * of its own.
     */
    private static EnvironmentSupplier environmentSupplier = new MinecraftEnvironmentSupplier();
    private static StatusNotifier      statusNotifier      = new MinecraftStatusNotifier();

    // ── Test-support setters ──────────────────────────────────────────────────

    public static void setPlayerController(PlayerController controller) {
        // A null argument puts back the Minecraft-backed implementation instead of leaving a null
        // dependency for tick() to call.
        playerController = controller != null ? controller : new MinecraftPlayerController();
    }

    public static void setEnvironmentSupplier(EnvironmentSupplier supplier) {
        environmentSupplier = supplier != null ? supplier : new MinecraftEnvironmentSupplier();
    }

    public static void setStatusNotifier(StatusNotifier notifier) {
        statusNotifier = notifier != null ? notifier : new MinecraftStatusNotifier();
    }

    /**
     * Restores every field, including the weapon slot (to HYPERION_SLOT) and all three
     * dependencies. It does not touch the game: no slot change and no notification.
     */
    public static void resetToDefaults() {
        active = false; scKillerEnabled = true; maxHypeBlasts = DEFAULT_MAX_HYPE_BLASTS;
        configuredWeaponSlot = HYPERION_SLOT; previousSlot = 0;
        state = State.IDLE; combatReason = CombatReason.NONE;
        seaCreatureCatchCount = 0; rodSlot = 0;
        recastDelayTicks = 0; ticksSinceCast = 0;
        combatTicks = 0; hypeBlastCount = 0; combatCooldownTicks = 0;
        activeWorldToken    = null;
        playerController    = new MinecraftPlayerController();
        environmentSupplier = new MinecraftEnvironmentSupplier();
        statusNotifier      = new MinecraftStatusNotifier();
    }

    // ── Public getters / setters ─────────────────────────────────────────────

    public static boolean isActive()             { return active; }
    public static boolean isScKillerEnabled()    { return scKillerEnabled; }
    public static void    setScKillerEnabled(boolean v) { scKillerEnabled = v; }
    public static int     getMaxHypeBlasts()     { return maxHypeBlasts; }

    /**
     * Clamped to 1..20: for example 0 becomes 1 and 50 becomes 20.
     */
    public static void setMaxHypeBlasts(int count) {
        maxHypeBlasts = Math.max(1, Math.min(20, count));
    }

    public static int  getConfiguredWeaponSlot() { return configuredWeaponSlot; }

    /**
     * Clamped to the hotbar: -3 becomes 0 and 12 becomes 8.
     */
    public static void setConfiguredWeaponSlot(int slot) {
        configuredWeaponSlot = Math.max(0, Math.min(8, slot));
    }

    public static int  getPreviousSlot()         { return previousSlot; }

    /** Sets the saved pre-combat slot, clamped to the hotbar. */
    public static void    setPreviousSlot(int slot)     {
        previousSlot = Math.max(0, Math.min(8, slot));
    }

    public static int  getHypeBlastCount()       { return hypeBlastCount; }
    public static int  getCombatCooldownTicks()  { return combatCooldownTicks; }
    /**
     * Not clamped. tick() decrements only values above zero and scans only at exactly zero, so a
     * negative value blocks the nearby scan until triggerCombat, start() or stop() resets it.
     */
    public static void setCombatCooldownTicks(int ticks) { combatCooldownTicks = ticks; }

    /**
     * Only flips the flag and reports it; a burst already running continues, because
     * handleCombatTick does not check scKillerEnabled.
     */
    public static void toggleScKiller() {
        scKillerEnabled = !scKillerEnabled;
        statusNotifier.notifyActionBar(
                Component.literal("§6[🎣 Auto-Fish] SC Killer: " +
                        (scKillerEnabled ? "§a§lENABLED" : "§c§lDISABLED")));
    }

    public static State        getState()              { return state; }
    public static CombatReason getCombatReason()       { return combatReason; }
    public static int          getSeaCreatureCatchCount() { return seaCreatureCatchCount; }
    public static int          getRodSlot()            { return rodSlot; }

    /** Internal test helper. */
    public static void setSeaCreatureCatchCount(int count) { seaCreatureCatchCount = count; }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    public static synchronized void toggle() {
        // Stopping through the toggle plays no alert sound.
        if (active) stop(false, "Stopped");
        else        start();
    }

    public static synchronized void stopFishing() {
        // Also stops quietly; only the action-bar reason tells it apart from a manual stop.
        stop(false, "Failsafe Triggered");
    }

    public static synchronized void start() {
        // The licence check comes before any state change, so a refused start leaves everything as
        // it was.
        if (!com.alberio.sniper.client.mobile.LicenseManager.getInstance().isFeatureAllowed("ADVANCED")) {
            statusNotifier.notifyActionBar(Component.literal(
                    "§c[🎣 Auto-Fish] Requires ADVANCED or PREMIUM tier! Open GUI [K] -> License tab to activate."));
            return;
        }
        // Only one macro runs at a time, so farming is stopped before fishing takes over.
        if (FarmingMacroManager.isActive()) FarmingMacroManager.stop(false, "Switched to Auto-Fishing");

        // Use the currently selected hotbar slot if it holds a fishing rod and is not
        // the weapon slot; only fall back to a hotbar scan otherwise.
        int current = playerController.getSelectedSlot();
        // The selected slot is kept only if it holds a rod and is neither slot 1 nor the
        // configured weapon slot; otherwise findRodSlot scans. For example, with the weapon in
        // slot 3 and the rod selected in slot 1, the scan runs and can still return 1, because
        // findRodSlot excludes no slot.
        int resolvedRodSlot = (current >= 0 && current <= 8
                && current != configuredWeaponSlot
                && current != HYPERION_SLOT
                && playerController.isRodSlot(current))
                ? current : playerController.findRodSlot();

        // Also rejects the scan's -1 "not found" result.
        if (resolvedRodSlot < 0 || resolvedRodSlot > 8 || !playerController.isRodSlot(resolvedRodSlot)) {
            statusNotifier.notifyActionBar(
                    Component.literal("§c[🎣 Auto-Fish Mobile] No fishing rod found in hotbar!"));
            return;
        }

        active           = true;
        // The level at start time becomes the reference for the world-change check in tick().
        activeWorldToken = environmentSupplier.getWorldToken();
        rodSlot          = resolvedRodSlot;
        // Without a burst yet, the rod slot is the slot to return to.
        previousSlot     = rodSlot; // Track where we start
        seaCreatureCatchCount = 0;
        combatReason     = CombatReason.NONE;
        combatTicks      = 0;
        hypeBlastCount   = 0;
        combatCooldownTicks = 0;

        recastDelayTicks = 0;
        ticksSinceCast   = 0;

        // Switch to rod and cast
        playerController.setSelectedSlot(rodSlot);
        // The first cast happens here, so the state goes straight to WAITING_FOR_BITE with
        // ticksSinceCast at zero, and CASTING is skipped.
        playerController.useItem();
        state = State.WAITING_FOR_BITE;

        statusNotifier.playSoftChime();
        // Slots are shown counted from one, so internal slot 0 appears as "Slot 1".
        statusNotifier.notifyActionBar(Component.literal(
                "§a[🎣 Auto-Fish] Active (Rod: Slot " + (rodSlot + 1) +
                        " | SC Killer: " + (scKillerEnabled ? "ON [Max " + maxHypeBlasts + " Hype]" : "OFF") + ")"));
    }

    public static synchronized void stop(boolean alertSound, String reason) {
        // A standalone burst (active false, state COMBAT_SPAM) passes this guard, so stop() also
        // ends a burst with no fishing session and restores its slot.
        if (!active && state == State.IDLE) return;
        // Captured before state is reset, because the slot restore below depends on it.
        boolean wasInCombat = (state == State.COMBAT_SPAM);
        active           = false;
        activeWorldToken = null;
        state            = State.IDLE;
        combatReason     = CombatReason.NONE;
        combatTicks      = 0;
        hypeBlastCount   = 0;
        combatCooldownTicks = 0;
        recastDelayTicks = 0;
        ticksSinceCast   = 0;

        // Restore slot when stopping while combat spam is active
        if (wasInCombat) playerController.setSelectedSlot(Math.max(0, Math.min(8, previousSlot)));

        // The alert path always posts the reason; the quiet path posts it only when it is
        // non-empty, so stop(false, "") stops without a message.
        if (alertSound) {
            statusNotifier.playAlertSound();
            statusNotifier.notifyActionBar(Component.literal("§e[🎣 Auto-Fish] " + reason));
        } else {
            if (reason != null && !reason.isEmpty())
                statusNotifier.notifyActionBar(Component.literal("§c[🎣 Auto-Fish] " + reason));
        }
    }

    // ── CombatSpam trigger ────────────────────────────────────────────────────

    /**
     * Saves the exact slot before combat to restore accurately,
     * then fires the first weapon blast immediately.
     */
    public static synchronized void triggerCombat(CombatReason reason) {
        // A second trigger during a running burst is a no-op, so it cannot reset the counters or
        // overwrite previousSlot with the weapon slot.
        if (!scKillerEnabled || state == State.COMBAT_SPAM) return;
        int curSlot    = playerController.getSelectedSlot();
        int weaponSlot = playerController.findWeaponSlot();

        // With no usable weapon the state is left as it was, so fishing simply carries on.
        if (weaponSlot < 0 || weaponSlot > 8
                || !playerController.hasWeaponInSlot(weaponSlot)) {
            statusNotifier.notifyActionBar(
                    Component.literal("§c[⚔ SC Killer] No combat weapon found in hotbar!"));
            return;
        }

        // An unreadable selection (-1) falls back to rodSlot, so the burst still returns somewhere
        // sensible.
        previousSlot        = (curSlot >= 0 && curSlot <= 8) ? curSlot : rodSlot;
        state               = State.COMBAT_SPAM;
        combatReason        = reason;
        combatTicks         = 0;
        hypeBlastCount      = 0;
        // Clearing the cooldown here means the post-burst cooldown is set only in handleCombatTick
        // when the burst finishes.
        combatCooldownTicks = 0;

        // Fire the first blast immediately
        if (maxHypeBlasts > 0) {
            // The first blast is counted now, so the next one in handleCombatTick lands at
            // combatTicks 4.
            playerController.setSelectedSlot(weaponSlot);
            playerController.useItem();
            hypeBlastCount = 1;
        }

        statusNotifier.playAlertSound();
        statusNotifier.notifyActionBar(Component.literal(
                "§c§l[⚔ HYPERION] Wither Impact (1/" + maxHypeBlasts + ")! (" + reason.displayName + ")"));
    }

    // ── tick ──────────────────────────────────────────────────────────────────

    public static synchronized void tick() {
        // activeWorldToken is set only by start(), so this check fires for fishing sessions; a
        // standalone burst with no session carries a null token and is not stopped here.
        if ((active || state == State.COMBAT_SPAM) && activeWorldToken != null
                && environmentSupplier.getWorldToken() != activeWorldToken) {
            stop(true, "Stopped (World changed)");
            return;
        }
        // While any screen is open nothing else runs, not even the cooldown countdown. A fishing
        // session is stopped, which restores the slot if a burst was running; a standalone burst
        // is dropped silently and its previous slot restored.
        if (environmentSupplier.isScreenOpen()) {
            if (active) {
                stop(false, "Cancelled (Screen opened)");
            } else if (state == State.COMBAT_SPAM) {
                state = State.IDLE; combatReason = CombatReason.NONE;
                combatTicks = 0; hypeBlastCount = 0;
                playerController.setSelectedSlot(Math.max(0, Math.min(8, previousSlot)));
            }
            return;
        }

        // Counts down one per tick outside screens, so the 100-tick post-burst cooldown lasts
        // about five seconds.
        if (combatCooldownTicks > 0) combatCooldownTicks--;

        // The nearby scan runs only with the killer on, no burst running, the cooldown expired,
        // and either a session active or standalone combat allowed.
        if (scKillerEnabled && state != State.COMBAT_SPAM && combatCooldownTicks == 0
                && (active || canRunStandaloneScKiller())) {
            List<String> living   = environmentSupplier.getNearbyLivingCreatureNames(DETECTION_RADIUS);
            boolean      hasRare  = false;
            int          scCount  = 0;
            // One nametag can count both as rare and as a sea creature.
            for (String name : living) {
                if (!hasRare && isRareOrLegendaryCreature(name)) hasRare = true;
                if (isAnySeaCreature(name)) scCount++;
            }
            // Checked in priority order. For example, three nametags including one rare gives
            // NEARBY_RARE; five common ones give MAX_SEA_CREATURES; while fishing, one to four
            // common ones trigger nothing and are left to the chat counter, but with fishing
            // stopped any single one triggers.
            if (hasRare)                      { triggerCombat(CombatReason.NEARBY_RARE);            return; }
            if (scCount >= CATCH_THRESHOLD)   { triggerCombat(CombatReason.MAX_SEA_CREATURES);      return; }
            if (!active && scCount > 0)       { triggerCombat(CombatReason.NEARBY_SEA_CREATURE);    return; }
        }

        // Combat ticks run before the active check, which is what drives standalone bursts when no
        // fishing session exists.
        if (state == State.COMBAT_SPAM) { handleCombatTick(); return; }
        if (!active)                    { return; }

        // Only these two states do per-tick work; IDLE, CASTING and REELING fall through.
        switch (state) {
            case WAITING_FOR_BITE: handleWaitingForBiteTick(); break;
            case RECAST_DELAY:     handleRecastDelayTick();    break;
            default: break;
        }
    }

    // ── COMBAT_SPAM tick ──────────────────────────────────────────────────────

    private static void handleCombatTick() {
        // Incremented before the checks. With a cap of 5, blasts land at trigger time and at ticks
        // 4, 8, 12 and 16, and the burst finishes on tick 16.
        combatTicks++;
        int weaponSlot = playerController.findWeaponSlot();

        // While the weapon is missing, blasts are skipped but ticks still count, so the burst can
        // still end through MAX_COMBAT_TICKS.
        if (combatTicks % COMBAT_SPAM_INTERVAL == 0
                && hypeBlastCount < maxHypeBlasts
                && weaponSlot >= 0 && weaponSlot <= 8
                && playerController.hasWeaponInSlot(weaponSlot)) {
            playerController.setSelectedSlot(weaponSlot);
            playerController.useItem();
            hypeBlastCount++;
            statusNotifier.notifyActionBar(Component.literal(
                    "§c§l[⚔ HYPERION] Wither Impact (" + hypeBlastCount + "/" + maxHypeBlasts + ")"));
        }

        boolean finished = false;
        // Reaching the blast cap ends the burst whether or not creatures remain; with the largest
        // cap of 20 that happens by tick 76.
        if (hypeBlastCount >= maxHypeBlasts) {
            finished = true;
        } else if (combatReason == CombatReason.RARE_CATCH || combatReason == CombatReason.NEARBY_RARE) {
            // RARE_CATCH must last at least MIN_BURST_TICKS; NEARBY_RARE may end on any tick once
            // no rare nametag is within range. Either ends at MAX_COMBAT_TICKS.
            if ((combatTicks >= MIN_BURST_TICKS
                    || combatReason == CombatReason.NEARBY_RARE)
                    && (!hasNearbyRareCreature()
                    || combatTicks >= MAX_COMBAT_TICKS)) {
                finished = true;
            }
        } else {
            // Other reasons end after the 12-tick minimum once no sea-creature nametag is within
            // DETECTION_RADIUS, or at the 200-tick cap.
            if (combatTicks >= MIN_BURST_TICKS) {
                int livingCount = countNearbyLivingSeaCreatures(DETECTION_RADIUS);
                if (livingCount == 0 || combatTicks >= MAX_COMBAT_TICKS) finished = true;
            }
        }

        if (finished) {
            // Saved before the reset so the message can report the hits.
            int hits = hypeBlastCount;
            combatReason = CombatReason.NONE; combatTicks = 0; hypeBlastCount = 0;
            // Finishing clears the chat catch counter too, so catches made during the burst do not
            // carry over.
            seaCreatureCatchCount = 0; combatCooldownTicks = DEFAULT_COMBAT_COOLDOWN_TICKS;
            // A fishing session goes back to rodSlot, not previousSlot, and waits the normal
            // recast delay before casting again.
            if (active) {
                playerController.setSelectedSlot(rodSlot);
                recastDelayTicks = DEFAULT_RECAST_DELAY; state = State.RECAST_DELAY;
                statusNotifier.notifyActionBar(Component.literal(
                        "§a§l[⚔] Target tagged (" + hits + " Hype hits)! Recasting rod..."));
            } else {
                // A standalone burst returns to whatever slot was selected when it started.
                playerController.setSelectedSlot(previousSlot);
                state = State.IDLE;
                statusNotifier.notifyActionBar(Component.literal(
                        "§a§l[⚔] Target tagged (" + hits + " Hype hits)! Returning to slot " + (previousSlot + 1)));
            }
        }
    }

    // ── Other state ticks ─────────────────────────────────────────────────────

    private static void handleRecastDelayTick() {
        // With the default of 6, the recast happens on the sixth tick in this state.
        if (recastDelayTicks > 0) {
            recastDelayTicks--;
            if (recastDelayTicks == 0) {
                // Validate rodSlot before recasting
                if (!playerController.isRodSlot(rodSlot)) {
                    // The rod may have moved during the burst, so the hotbar is scanned again
                    // before giving up.
                    int foundRod = playerController.findRodSlot();
                    if (foundRod < 0 || foundRod > 8) { stop(true, "Stopped (Rod missing)"); return; }
                    if (!playerController.isRodSlot(foundRod)) { stop(true, "Stopped (Rod missing)"); return; }
                    rodSlot = foundRod;
                }
                // Recasting resets ticksSinceCast, so the bite timers start over.
                playerController.setSelectedSlot(rodSlot);
                playerController.useItem();
                state = State.WAITING_FOR_BITE;
                ticksSinceCast = 0;
            }
        }
    }

    private static void handleWaitingForBiteTick() {
        // Incremented first, so the first tick after a cast sees 1.
        ticksSinceCast++;
        // A hook caught on an entity for at least a second (20 ticks) is read as a sea creature on
        // the line. If triggerCombat finds no weapon, the state stays WAITING_FOR_BITE and the
        // rod is reeled in as with the killer off.
        if (ticksSinceCast >= 20 && environmentSupplier.isHookedOnEntity()) {
            if (scKillerEnabled) triggerCombat(CombatReason.HOOKED_ENTITY_TIMEOUT);
            if (state == State.COMBAT_SPAM) return;
            else {
                // With the killer off or no weapon, using the rod reels in, and the recast follows
                // after the delay.
                playerController.setSelectedSlot(rodSlot); playerController.useItem();
                recastDelayTicks = DEFAULT_RECAST_DELAY; state = State.RECAST_DELAY; return;
            }
        }
        // Checked before bite detection, so after 140 ticks without a bite the cast is abandoned
        // through combat or a reel and recast.
        if (ticksSinceCast >= NO_BITE_TIMEOUT_TICKS) {
            if (scKillerEnabled) triggerCombat(CombatReason.HOOKED_ENTITY_TIMEOUT);
            if (state == State.COMBAT_SPAM) return;
            else {
                playerController.setSelectedSlot(rodSlot); playerController.useItem();
                recastDelayTicks = DEFAULT_RECAST_DELAY; state = State.RECAST_DELAY; return;
            }
        }
        // A bite reels in with the rod and waits 12 ticks, twice the normal recast delay, before
        // casting again.
        if (ticksSinceCast >= 25 && environmentSupplier.isBiteDetected(ticksSinceCast)) {
            playerController.setSelectedSlot(rodSlot); playerController.useItem();
            statusNotifier.playSoftChime();
            statusNotifier.notifyActionBar(Component.literal("§e[🎣 Auto-Fish] Bite! Reeling in..."));
            recastDelayTicks = 12; state = State.RECAST_DELAY; return;
        }
        // Between ticks 81 and 139, a missing hook means the line is gone. Using the rod casts a
        // new one in place, resetting ticksSinceCast without leaving this state.
        if (ticksSinceCast > 80 && !environmentSupplier.hasFishingHook()) {
            playerController.setSelectedSlot(rodSlot); playerController.useItem();
            ticksSinceCast = 0; return;
        }
        if (ticksSinceCast > 600) {
            playerController.setSelectedSlot(rodSlot); playerController.useItem();
            recastDelayTicks = DEFAULT_RECAST_DELAY; state = State.RECAST_DELAY;
        }
    }

    // ── Chat event handler ────────────────────────────────────────────────────

    public static synchronized void onChatMessage(String message) {
        // Null or blank messages are ignored before any parsing.
        if (message == null || message.trim().isEmpty()) return;
        // Formatting codes are stripped first so that keyword and name matching sees plain text.
        String clean = ChatFormatting.stripFormatting(message).trim();
        // Removes a leading client timestamp such as "[12:34] " or "[1:05:09 PM] " so the
        // player-chat pattern can anchor at the real start of the line.
        clean = CHAT_TIMESTAMP_PATTERN.matcher(clean).replaceFirst("").trim();
        // Player chat never reaches the triggers below.
        if (PLAYER_CHAT_PATTERN.matcher(clean).matches()) return;

        // Sea creature limit reached: kill what is already there.
        if (isMaxSeaCreatureMessage(clean) && scKillerEnabled && (active || canRunStandaloneScKiller())) {
            // triggerCombat clears the cooldown itself when it starts a burst; clearing it here
            // matters when it declines, so the nearby scan on the next tick is no longer held
            // back.
            combatCooldownTicks = 0;
            triggerCombat(CombatReason.MAX_SEA_CREATURES);
            return;
        }

        // Rare catches trigger at once and are not added to the counter.
        if (isSeaCreatureCatchMessage(clean)) {
            if (isRareCatchMessage(clean)) {
                if (scKillerEnabled && (active || canRunStandaloneScKiller())) {
                    combatCooldownTicks = 0; triggerCombat(CombatReason.RARE_CATCH);
                }
            } else {
                // The counter rises even with the killer off or fishing stopped. While fishing
                // with the killer on, catches one to four post progress and the fifth starts
                // MAX_SEA_CREATURES and resets the count.
                seaCreatureCatchCount++;
                // With the SC Killer on, a catch triggers combat even while fishing is stopped
                if (scKillerEnabled) {
                    if (!active) {
                        // Without a session, every common catch starts a burst on its own, if
                        // standalone combat is allowed.
                        if (canRunStandaloneScKiller()) {
                            combatCooldownTicks = 0; triggerCombat(CombatReason.SEA_CREATURE_CATCH);
                        }
                    } else if (seaCreatureCatchCount >= CATCH_THRESHOLD) {
                        // The counter is reset before triggering, so a declined trigger still
                        // starts the count over.
                        seaCreatureCatchCount = 0; combatCooldownTicks = 0;
                        triggerCombat(CombatReason.MAX_SEA_CREATURES);
                    } else {
                        statusNotifier.notifyActionBar(Component.literal(
                                "§e[🎣 Auto-Fish] SC Caught: §b" + seaCreatureCatchCount + "/" + CATCH_THRESHOLD));
                    }
                } else if (active) {
                    // With the killer off the count is shown only while fishing, and no burst is
                    // ever started.
                    statusNotifier.notifyActionBar(Component.literal(
                            "§e[🎣 Auto-Fish] SC Caught: §b" + seaCreatureCatchCount + "/" + CATCH_THRESHOLD));
                }
            }
        }
    }

    // ── Max Sea Creatures chat detection ──────────────────────────────────────

    /**
     * Returns true for chat messages saying that the sea creature limit has been
     * reached, meaning the rod will not catch more until the existing ones are killed.
     */
    public static boolean isMaxSeaCreatureMessage(String clean) {
        // A loose keyword check: the text must mention "sea creature" (which also covers "sea
        // creatures") and one limit word. These are plain substring tests, so "cap" also matches
        // inside words such as "escape". For example "Sea creature limit reached" returns true.
        if (clean == null || clean.isEmpty()) return false;
        String lower = clean.toLowerCase(Locale.ROOT);
        return (lower.contains("sea creature") || lower.contains("sea creatures"))
                && (lower.contains("limit")
                || lower.contains("cap")
                || lower.contains("reached")
                || lower.contains("kill some")
                || lower.contains("can't fish")
                || lower.contains("too many"));
    }

    // ── Chat pattern recognisers ─────────────────────────────────────────────

    public static boolean isSeaCreatureCatchMessage(String clean) {
        // Both tests must pass: a whole-word creature name, then one of the spawn phrases. For
        // example "A Sea Walker surfaced!" lowercases to text containing "sea walker" and
        // "surfaced" and returns true; a name with no phrase returns false.
        if (clean == null || clean.isEmpty()) return false;
        String lower = clean.toLowerCase(Locale.ROOT);
        if (!matchesAnyCreaturePattern(lower, ALL_SEA_CREATURE_PATTERNS)) return false;
        return lower.contains("surfaced")          || lower.contains("emerged")
                || lower.contains("emerges")           || lower.contains("surfaces")
                || lower.contains("caught a")          || lower.contains("caught an")
                || lower.contains("pulled from")       || lower.contains("crawled out")
                || lower.contains("from the lava")     || lower.contains("from the depths")
                || lower.contains("lurking")           || lower.contains("spawning nearby")
                || lower.contains("has arisen")        || lower.contains("has arrived")
                || lower.contains("has appeared")      || lower.contains("appears")
                || lower.contains("hide and seek")     || lower.contains("stumbled upon")
                || lower.contains("what is this creature")
                || lower.contains("it's an")           || lower.contains("it's a");
    }

    public static boolean isRareCatchMessage(String clean) {
        // A rare catch is first a catch message, which requires a name from the full list, then a
        // whole-word rare name.
        if (!isSeaCreatureCatchMessage(clean)) return false;
        return matchesAnyCreaturePattern(clean.toLowerCase(Locale.ROOT), RARE_OR_LEGENDARY_PATTERNS);
    }

    // ── Creature name helpers ─────────────────────────────────────────────────

    public static boolean isAnySeaCreature(String text) {
        // Used on nametag text, where the name is usually surrounded by level and health text; a
        // whole-word match anywhere is enough.
        if (text == null || text.isEmpty()) return false;
        return matchesAnyCreaturePattern(text.toLowerCase(Locale.ROOT), ALL_SEA_CREATURE_PATTERNS);
    }

    public static boolean isRareOrLegendaryCreature(String text) {
        // Used in the tick scan, so it matches every rare name, including ones outside the full
        // sea-creature list.
        if (text == null || text.isEmpty()) return false;
        return matchesAnyCreaturePattern(text.toLowerCase(Locale.ROOT), RARE_OR_LEGENDARY_PATTERNS);
    }

    /**
     * Rescans the world on each call, and handleCombatTick calls it every tick of a rare burst.
     */
    public static boolean hasNearbyRareCreature() {
        List<String> living = environmentSupplier.getNearbyLivingCreatureNames(DETECTION_RADIUS);
        for (String name : living) {
            if (isRareOrLegendaryCreature(name)) return true;
        }
        return false;
    }

    /**
     * Counts matching nametags, not distinct creatures; two nametags with a creature name within
     * the radius count twice.
     */
    public static int countNearbyLivingSeaCreatures(double radius) {
        List<String> living = environmentSupplier.getNearbyLivingCreatureNames(radius);
        int count = 0;
        for (String name : living) {
            if (isAnySeaCreature(name)) count++;
        }
        return count;
    }

    // ── Inner class: MinecraftPlayerController ────────────────────────────────

    private static class MinecraftPlayerController implements PlayerController {
        /**
         * The packet is sent only when the selection actually changes, so repeated calls with the
         * current slot cost nothing and send nothing. Any failure is swallowed and the slot is
         * left as it was.
         */
        @Override
        public void setSelectedSlot(int slotIndex) {
            try {
                int clamped = Math.max(0, Math.min(8, slotIndex));
                net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
                if (client == null || client.player == null
                        || client.player.getInventory() == null) return;
                if (client.player.getInventory().getSelectedSlot() != clamped) {
                    client.player.getInventory().setSelectedSlot(clamped);
                    if (client.getConnection() != null) {
                        client.getConnection().send(new net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket(clamped));
                    }
                }
            } catch (Throwable ignored) {}
        }

        /**
         * -1 stands for "no selection available", and callers treat it as out of range.
         */
        @Override
        public int getSelectedSlot() {
            try {
                net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
                if (client == null || client.player  == null
                        || client.player.getInventory() == null) return -1;
                return client.player.getInventory().getSelectedSlot();
            } catch (Throwable ignored) { return -1; }
        }

        /**
         * Acts like a main-hand right-click through gameMode.useItem; the arm swing plays only
         * when the interaction reports that it consumed the action.
         */
        @Override
        public void useItem() {
            try {
                net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
                if (client == null || client.gameMode == null || client.player == null) return;
                net.minecraft.world.InteractionResult result = client.gameMode.useItem(
                        client.player, net.minecraft.world.InteractionHand.MAIN_HAND);
                if (result != null && result.consumesAction()) {
                    client.player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
                }
            } catch (Throwable ignored) {}
        }

        /**
         * Three passes in priority order: one of four named items by display name, then the
         * configured slot if it holds anything that is not a rod, then any item whose registry
         * path or name suggests a blade. For example, with no named item and a bow in configured
         * slot 1, slot 1 is returned. The result is -1 when nothing fits.
         */
        @Override
        public int findWeaponSlot() {
            try {
                net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
                if (client == null || client.player == null
                        || client.player.getInventory() == null) return -1;
                net.minecraft.world.entity.player.Inventory inv = client.player.getInventory();
                // Prioritize specific weapons first (Hyperion, Valkyrie, Scylla, Astraea)
                for (int i = 0; i < 9; i++) {
                    net.minecraft.world.item.ItemStack stack = inv.getItem(i);
                    if (stack == null || stack.isEmpty()) continue;
                    String name = ChatFormatting.stripFormatting(stack.getHoverName().getString()).toLowerCase(Locale.ROOT);
                    if (name.contains("hyperion") || name.contains("valkyrie") || name.contains("scylla") || name.contains("astraea")) return i;
                }
                // Fallback to configured weapon slot
                if (configuredWeaponSlot >= 0 && configuredWeaponSlot < 9) {
                    net.minecraft.world.item.ItemStack stack = inv.getItem(configuredWeaponSlot);
                    if (stack != null && !stack.isEmpty() && !(stack.getItem() instanceof net.minecraft.world.item.FishingRodItem)) return configuredWeaponSlot;
                }
                // Finally, search for any weapon
                for (int i = 0; i < 9; i++) {
                    net.minecraft.world.item.ItemStack stack = inv.getItem(i);
                    if (stack == null || stack.isEmpty()) continue;
                    String path = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem())
                            .getPath().toLowerCase(Locale.ROOT);
                    String name = ChatFormatting.stripFormatting(stack.getHoverName().getString()).toLowerCase(Locale.ROOT);
                    if (path.contains("sword") || path.contains("blade")
                            || name.contains("sword") || name.contains("blade") || name.contains("dagger")) return i;
                }
                return -1;
            } catch (Throwable ignored) { return -1; }
        }

        /**
         * Scans left to right, so with rods in slots 0 and 5, slot 0 is returned.
         */
        @Override
        public int findRodSlot() {
            // First hotbar slot holding a fishing rod
            try {
                net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
                if (client == null || client.player == null
                        || client.player.getInventory() == null) return -1;
                net.minecraft.world.entity.player.Inventory inv = client.player.getInventory();
                for (int i = 0; i < 9; i++) {
                    net.minecraft.world.item.ItemStack stack = inv.getItem(i);
                    if (stack != null && !stack.isEmpty()
                            && stack.getItem() instanceof net.minecraft.world.item.FishingRodItem) return i;
                }
                return -1;
            } catch (Throwable ignored) { return -1; }
        }

        /**
         * Uses instanceof, so any item class extending FishingRodItem also counts as a rod.
         */
        @Override
        public boolean isRodSlot(int slotIndex) {
            if (slotIndex < 0 || slotIndex > 8) return false;
            try {
                net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
                if (client == null || client.player == null
                        || client.player.getInventory() == null) return false;
                net.minecraft.world.item.ItemStack stack =
                        client.player.getInventory().getItem(slotIndex);
                return stack != null && !stack.isEmpty()
                        && stack.getItem() instanceof net.minecraft.world.item.FishingRodItem;
            } catch (Throwable ignored) { return false; }
        }

        /**
         * Anything non-empty that is not a rod passes; which item is the weapon is decided by
         * findWeaponSlot, not here.
         */
        @Override
        public boolean hasWeaponInSlot(int slotIndex) {
            if (slotIndex < 0 || slotIndex > 8) return false;
            try {
                net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
                if (client == null || client.player == null
                        || client.player.getInventory() == null) return false;
                net.minecraft.world.item.ItemStack stack =
                        client.player.getInventory().getItem(slotIndex);
                return stack != null && !stack.isEmpty()
                        && !(stack.getItem() instanceof net.minecraft.world.item.FishingRodItem);
            } catch (Throwable ignored) { return false; }
        }
    }

    // ── Inner class: MinecraftEnvironmentSupplier ─────────────────────────────

    private static class MinecraftEnvironmentSupplier implements EnvironmentSupplier {

        /**
         * Prefers the player's own fishing field while the hook is not removed, and falls back to
         * scanning rendered entities for a live hook owned by this player.
         */
        private static net.minecraft.world.entity.Entity findActiveHook(net.minecraft.client.Minecraft client) {
            if (client == null || client.player == null) return null;
            // Prefer direct field reference if valid
            if (client.player.fishing != null && !client.player.fishing.isRemoved()) {
                return client.player.fishing;
            }
            // Fallback: search world
            if (client.level != null) {
                for (net.minecraft.world.entity.Entity entity : client.level.entitiesForRendering()) {
                    if (entity instanceof net.minecraft.world.entity.projectile.FishingHook hook) {
                        if (!hook.isRemoved() && hook.getPlayerOwner() == client.player) {
                            return hook;
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Any replacement of client.level, including it becoming null, differs by identity from
         * the stored token and counts as a world change.
         */
        @Override
        public Object getWorldToken() {
            try {
                net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
                return client != null ? client.level : null;
            } catch (Throwable ignored) { return null; }
        }

        @Override
        public boolean hasFishingHook() {
            try {
                net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
                return findActiveHook(client) != null;
            } catch (Throwable ignored) { return false; }
        }

        /**
         * A hook counts as caught on an entity only when getHookedIn returns a non-null entity.
         */
        @Override
        public boolean isHookedOnEntity() {
            try {
                net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
                if (client == null || client.player == null) return false;
                net.minecraft.world.entity.Entity hook = findActiveHook(client);
                if (!(hook instanceof net.minecraft.world.entity.projectile.FishingHook fh)) return false;
                return fh.getHookedIn() != null;
            } catch (Throwable ignored) { return false; }
        }

        /**
         * Two signals. An armor stand within 2.5 blocks horizontally (6.25 is 2.5 squared) and 3
         * blocks vertically of the hook, named "!" or containing "!!!". Or, from tick 50 on, the
         * hook sinking faster than 0.14 blocks per tick. The method applies its own 25-tick guard,
         * so it also works on its own.
         */
        @Override
        public boolean isBiteDetected(int ticksSinceCast) {
            try {
                net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
                if (client == null || client.player == null || client.level == null) return false;
                if (ticksSinceCast < 25) return false;
                net.minecraft.world.entity.Entity hook = findActiveHook(client);
                if (hook == null) return false;
                double refX = hook.getX(), refY = hook.getY(), refZ = hook.getZ();
                for (net.minecraft.world.entity.Entity entity : client.level.entitiesForRendering()) {
                    if (!(entity instanceof net.minecraft.world.entity.decoration.ArmorStand)) continue;
                    double dx = entity.getX() - refX;
                    double dy = entity.getY() - refY;
                    double dz = entity.getZ() - refZ;
                    if (dx * dx + dz * dz > 6.25) continue;
                    if (Math.abs(dy) > 3.0) continue;
                    net.minecraft.network.chat.Component customName = entity.getCustomName();
                    if (customName != null) {
                        String clean = ChatFormatting.stripFormatting(customName.getString());
                        if (clean != null && (clean.contains("!!!") || clean.trim().equals("!"))) return true;
                    }
                }
                if (ticksSinceCast >= 50) {
                    double vy = hook.getDeltaMovement().y;
                    if (vy < -0.14) return true;
                }
                return false;
            } catch (Throwable ignored) { return false; }
        }

        /**
         * Any screen counts, chat and inventory included, so opening chat cancels a fishing
         * session.
         */
        @Override
        public boolean isScreenOpen() {
            try {
                net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
                return client != null && client.screen != null;
            } catch (Throwable ignored) { return false; }
        }

        /**
         * Looks at every entity within a 3D sphere around the player, not only living ones, and
         * keeps custom names that pass isValidLivingCreatureNametag. Returns an empty list, never
         * null, when there is no player or world, or on failure.
         */
        @Override
        public List<String> getNearbyLivingCreatureNames(double radius) {
            List<String> list = new java.util.ArrayList<>();
            try {
                net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
                if (client == null || client.player == null || client.level == null) return list;
                double px = client.player.getX(), py = client.player.getY(), pz = client.player.getZ();
                double radSq = radius * radius;
                for (net.minecraft.world.entity.Entity entity : client.level.entitiesForRendering()) {
                    if (entity == null) continue;
                    double dx = entity.getX() - px, dy = entity.getY() - py, dz = entity.getZ() - pz;
                    if (dx * dx + dy * dy + dz * dz > radSq) continue;
                    net.minecraft.network.chat.Component customName = entity.getCustomName();
                    if (customName == null) continue;
                    String text = ChatFormatting.stripFormatting(customName.getString());
                    if (text == null || text.isEmpty()) continue;
                    if (isValidLivingCreatureNametag(text)) list.add(text);
                }
            } catch (Throwable ignored) {}
            return list;
        }
    }

    /**
     * Keeps nametags that look like a live mob's: not flagged by RamOptimizer.isDeadMobNametag, no
     * possessive "'s " with a straight or curly apostrophe, and a heart symbol or slash as in a
     * health display. For example "Sea Walker 150/150❤" passes, while "Someone's Sea Walker 10/10"
     * is rejected.
     */
    static boolean isValidLivingCreatureNametag(String text) {
        if (text == null || text.isEmpty()) return false;
        if (RamOptimizer.isDeadMobNametag(text)) return false;
        if (text.contains("'s ") || text.contains("’s ")) return false;
        return text.contains("❤") || text.contains("♥") || text.contains("/");
    }

    // ── Inner class: MinecraftStatusNotifier ─────────────────────────────────

    private static class MinecraftStatusNotifier implements StatusNotifier {
        /**
         * Messages go to the overlay above the hotbar and are dropped when there is no player;
         * failures are swallowed so status messages never interrupt the state machine.
         */
        @Override
        public void notifyActionBar(net.minecraft.network.chat.Component message) {
            try {
                net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
                if (client != null && client.player != null) client.player.sendOverlayMessage(message);
            } catch (Throwable ignored) {}
        }

        @Override
        public void playAlertSound() { SoundHelper.playAlertChime(); }

        @Override
        public void playSoftChime()  { SoundHelper.playCountdownBeat(1.6f); }
    }
}

/*
 * Runs a client-side farming macro that holds movement and attack keys along one lane and, when
 * movement stalls, pauses briefly and switches to the opposite lane. It also restores the camera
 * with a Squeaky Mousemat when the view angle drifts, and sends a warp command after a large fall.
 * The caller must invoke tick() once per client tick, while toggle/start/stop change the mode. All
 * state is static and volatile, and the public entry points synchronize on the class. Keys,
 * position, screen state, notifications and item actions go through small interfaces whose
 * Minecraft-backed defaults are restored whenever a setter receives null.
 */
package com.alberio.sniper.client.mobile;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Holds no instance state. One set of static fields describes the single running macro, so every
 * start, stop and tick call works on that shared state.
 */
public class FarmingMacroManager {

    /**
     * The lane whose keys are held. It is NONE during a turn pause, while pendingTurnDirection
     * holds the lane that will start when the pause ends.
     */
    private static volatile MacroDirection activeDirection = MacroDirection.NONE;
    private static volatile MacroDirection pendingTurnDirection = MacroDirection.NONE;
    /**
     * Counts down once per tick during a turn. When it reaches zero, tick() promotes
     * pendingTurnDirection to activeDirection.
     */
    private static volatile int turnPauseTicksRemaining = 0;
    /**
     * Set once the player has moved since the current lane began. A stall while this is still
     * false means neither lane can move, so the macro stops instead of turning.
     */
    private static volatile boolean movedInCurrentDirection = false;

    private static volatile boolean pausedForAuction = false;
    /**
     * Records when an auction screen opened. It is compared with AUTO_RESUME_WINDOW_MS after the
     * screen closes.
     */
    private static volatile long auctionOpenTimestamp = 0;

    /**
     * Counts consecutive ticks with almost no horizontal movement. It is reset whenever movement
     * is seen or a lane changes.
     */
    private static volatile int stuckTicks = 0;
    private static volatile long stallStartTimeMs = 0;
    /**
     * Wall-clock time of the previous tick. A gap above 350 ms is treated as lag, and the stall
     * timer is restarted rather than counted through.
     */
    private static volatile long lastTickTimeMs = 0;
    /**
     * lastX/lastY/lastZ are refreshed only when the player moves or state is rebased, not during a
     * stall. A slow creep therefore builds up against a fixed point until it exceeds the stall
     * threshold.
     */
    private static volatile double lastX = 0.0;
    private static volatile double lastY = 0.0;
    private static volatile double lastZ = 0.0;
    /**
     * Reference height for fall detection. It follows the player only while moving almost level
     * (|dy| < 0.05), so a steady descent still measures from where the row started.
     */
    private static volatile double rowBaselineY = 0.0;
    /**
     * NaN means the angle is unknown. hasAngleChanged then reports no change, so drift detection
     * is effectively off until a real angle is captured.
     */
    private static volatile float expectedYaw = Float.NaN;
    private static volatile float expectedPitch = Float.NaN;

    /**
     * Snapshot of the world object, compared by reference. A different object, even after a reload
     * of the same place, counts as a world change.
     */
    private static volatile Object activeWorldToken = null;

    /**
     * The current step of the mousemat sequence. tickMousemat advances it by at most one step per
     * tick.
     */
    private static volatile MousematState mousematState = MousematState.NONE;
    /**
     * The hotbar slot held before the mousemat was selected, or -1 when it is not known or already
     * restored.
     */
    private static volatile int mousematPrevSlot = -1;
    private static volatile int mousematWaitTicks = 0;
    private static volatile int mousematCooldownTicks = 0;
    /**
     * Ensures the "not in hotbar" message appears once per sequence, not on every detection.
     */
    private static volatile boolean mousematMissingWarned = false;

    /**
     * The void-warp phase. While it is not NONE, tickVoidWarp consumes each tick and all keys stay
     * released.
     */
    private static volatile VoidWarpState voidWarpState = VoidWarpState.NONE;
    private static volatile int warpWaitTicks = 0;
    /**
     * warpPre* record where the fall was detected. They let arrival be recognised as a climb, a
     * horizontal jump or a world swap.
     */
    private static volatile double warpPreX = 0.0;
    private static volatile double warpPreY = 0.0;
    private static volatile double warpPreZ = 0.0;
    private static volatile Object warpPreWorld = null;

    /**
     * Only read by isExpectedRecoveryOrToolAction. It is refreshed to 6 during mousemat steps and
     * to 12 during warps, and drops by one per tick, so it stays true for a few ticks after
     * recovery ends.
     */
    private static volatile int failsafeGraceTicks = 0;

    public static final int REQUIRED_STUCK_TICKS = 20; 
    /**
     * A stall also ends a lane after this many milliseconds, but only with at least 15 stuck
     * ticks, so lag cannot end a lane after very few ticks.
     */
    public static final long STALL_TIMEOUT_MS = 1_000L;
    public static final int TURN_PAUSE_TICKS = 5; 
    /**
     * An auction screen closed within 800 ms resumes the lane. If it stayed open longer, the next
     * tick stops the macro instead.
     */
    public static final long AUTO_RESUME_WINDOW_MS = 800L;

    /**
     * A yaw or pitch change of at least this many degrees from the expected angle triggers the
     * mousemat.
     */
    public static final float MOUSEMAT_ANGLE_THRESHOLD_DEG = 1.5f;
    /**
     * Ticks before the angle is checked again after a snap. When the mousemat is missing, 20 more
     * are added, giving 60.
     */
    public static final int MOUSEMAT_COOLDOWN_TICKS = 40;
    public static final int MOUSEMAT_SNAP_WAIT_TICKS = 3;

    /**
     * A fall is a void fall once the player is this far below rowBaselineY. For example, baseline
     * 70 and current 61.5 give a drop of 8.5, which triggers a warp.
     */
    public static final double VOID_FALL_DROP_THRESHOLD = 8.0;
    /**
     * Used by the cliff rule: baseline at least 62, current Y below 58, and a drop of at least 4.
     * For example, 64 to 57.9 drops 6.1 and triggers it.
     */
    public static final double VOID_ABSOLUTE_Y_THRESHOLD = 58.0;
    /**
     * Ticks to wait for arrival before giving up with an alert. The settle count that follows is
     * separate.
     */
    public static final int VOID_WARP_TIMEOUT_TICKS = 100;
    public static final int VOID_WARP_SETTLE_TICKS = 15;

    /**
     * Default collaborators. The setters below replace them, for example with test doubles, and
     * resetToDefaults reinstalls these.
     */
    private static KeyController keyController = new MinecraftKeyController();
    private static PositionSupplier positionSupplier = new MinecraftPositionSupplier();
    private static ScreenStateSupplier screenStateSupplier = new MinecraftScreenStateSupplier();
    private static StatusNotifier statusNotifier = new MinecraftStatusNotifier();
    private static ActionController actionController = new MinecraftActionController();

    /**
     * displayName is used only by code outside these methods. getDirectionDisplayName builds
     * labels for PRIMARY and RETURN from the preset's key action instead.
     */
    public enum MacroDirection {
        NONE("None"),
        FORWARD_LEFT("W + A"),
        FORWARD_RIGHT("W + D"),
        PRIMARY("Primary Lane"),      
        RETURN("Return Lane");         

        public final String displayName;
        MacroDirection(String displayName) {
            this.displayName = displayName;
        }
    }

    /**
     * Steps run in declaration order, with WAIT_SNAP repeated. A full snap takes seven ticks: one
     * each for release, select, use and restore, plus three for waiting.
     */
    private enum MousematState {
        NONE,
        PREP_RELEASE,
        SELECT_SLOT,
        USE_ITEM,
        WAIT_SNAP,
        RESTORE_TOOL
    }

    private enum VoidWarpState {
        NONE,
        WAITING_ARRIVAL,
        SETTLING
    }

    /**
     * The backward, jump and sneak setters default to no-ops, so a minimal implementation only has
     * to handle forward, strafe and attack.
     */
    public interface KeyController {
        void setForward(boolean down);
        default void setBackward(boolean down) {}
        void setLeft(boolean down);
        void setRight(boolean down);
        void setAttack(boolean down);
        default void setJump(boolean down) {}
        default void setSneak(boolean down) {}
        /**
         * tick() polls this to let a manual backward key press cancel the macro.
         */
        boolean isBackwardDown();
        void releaseAll();
    }

    /**
     * The defaults return Y 0, NaN angles and a null world. With them, angle-drift checks and
     * world-change checks never fire.
     */
    public interface PositionSupplier {
        double getX();
        default double getY() { return 0.0; }
        double getZ();
        boolean isHorizontalCollision();
        default float getYaw()  { return Float.NaN; }
        default float getPitch(){ return Float.NaN; }
        default Object getWorldToken() { return null; }
    }

    public interface ScreenStateSupplier {
        boolean isScreenOpen();
        boolean isAuctionScreen();
    }

    public interface StatusNotifier {
        void notifyActionBar(Component message);
        void playAlertSound();
        void playSoftChime();
    }

    public interface ActionController {
        int getSelectedSlot();
        void setSelectedSlot(int slotIndex);
        int findSqueakyMousematSlot();
        void useItem();
        void sendCommand(String command);
    }

    /**
     * Returns the pending lane during a turn pause, so a display still shows a lane rather than
     * None.
     */
    public static MacroDirection getActiveDirection() {
        return activeDirection != MacroDirection.NONE ? activeDirection : pendingTurnDirection;
    }

    public static MacroDirection getPendingTurnDirection() {
        return pendingTurnDirection;
    }

    /**
     * Unlike the guard in stop(), this ignores pausedForAuction, so an auction pause alone does
     * not count as active.
     */
    public static boolean isActive() {
        return activeDirection != MacroDirection.NONE
            || pendingTurnDirection != MacroDirection.NONE
            || voidWarpState != VoidWarpState.NONE
            || mousematState != MousematState.NONE;
    }

    public static boolean isUsingMousemat() {
        return mousematState != MousematState.NONE;
    }

    public static boolean isWarpingToGardenSpawn() {
        return voidWarpState != VoidWarpState.NONE;
    }

    /**
     * True while a mousemat or warp sequence runs, and for a few ticks after through
     * failsafeGraceTicks. These are the times when camera snaps, slot changes and teleports come
     * from the macro itself.
     */
    public static boolean isExpectedRecoveryOrToolAction() {
        return mousematState != MousematState.NONE
            || voidWarpState != VoidWarpState.NONE
            || failsafeGraceTicks > 0;
    }

    public static void setActionController(ActionController controller) {
        actionController = controller != null ? controller : new MinecraftActionController();
    }

    public static boolean isTurning() { return turnPauseTicksRemaining > 0; }
    public static int getTurnPauseTicksRemaining() { return turnPauseTicksRemaining; }
    public static boolean hasMovedInCurrentDirection() { return movedInCurrentDirection; }
    public static boolean isPausedForAuction() { return pausedForAuction; }
    public static int getStuckTicks() { return stuckTicks; }

    public static void setKeyController(KeyController controller) {
        keyController = controller != null ? controller : new MinecraftKeyController();
    }

    public static void setPositionSupplier(PositionSupplier supplier) {
        positionSupplier = supplier != null ? supplier : new MinecraftPositionSupplier();
    }

    public static void setScreenStateSupplier(ScreenStateSupplier supplier) {
        screenStateSupplier = supplier != null ? supplier : new MinecraftScreenStateSupplier();
    }

    public static void setStatusNotifier(StatusNotifier notifier) {
        statusNotifier = notifier != null ? notifier : new MinecraftStatusNotifier();
    }

    /**
     * Clears all state and reinstalls the Minecraft collaborators without releasing keys. It is
     * not synchronized, so it should not race tick().
     */
    public static void resetToDefaults() {
        activeDirection = MacroDirection.NONE;
        pendingTurnDirection = MacroDirection.NONE;
        turnPauseTicksRemaining = 0;
        movedInCurrentDirection = false;
        pausedForAuction = false;
        auctionOpenTimestamp = 0;
        stuckTicks = 0;
        stallStartTimeMs = 0;
        lastTickTimeMs = 0;
        lastX = 0.0;
        lastY = 0.0;
        lastZ = 0.0;
        rowBaselineY = 0.0;
        expectedYaw = Float.NaN;
        expectedPitch = Float.NaN;
        activeWorldToken = null;
        mousematState = MousematState.NONE;
        mousematPrevSlot = -1;
        mousematWaitTicks = 0;
        mousematCooldownTicks = 0;
        mousematMissingWarned = false;
        voidWarpState = VoidWarpState.NONE;
        warpWaitTicks = 0;
        warpPreX = 0.0;
        warpPreY = 0.0;
        warpPreZ = 0.0;
        warpPreWorld = null;
        failsafeGraceTicks = 0;
        keyController = new MinecraftKeyController();
        positionSupplier = new MinecraftPositionSupplier();
        screenStateSupplier = new MinecraftScreenStateSupplier();
        statusNotifier = new MinecraftStatusNotifier();
        actionController = new MinecraftActionController();
    }

    /**
     * Pressing the running direction, or the one waiting after a turn, stops the macro. A
     * different direction restarts directly through start(), which overwrites all state without a
     * stop in between.
     */
    public static synchronized void toggle(MacroDirection direction) {
        if (direction == null || direction == MacroDirection.NONE) {
            stop(false, "Stopped");
            return;
        }
        if (activeDirection == direction || pendingTurnDirection == direction) {
            stop(false, "Stopped");
        } else {
            start(direction);
        }
    }

    /**
     * Stops whenever any recovery or lane is running. Otherwise it begins the preset's primary
     * lane.
     */
    public static synchronized void toggleActivePreset() {
        if (isActive()) {
            stop(false, "Stopped");
        } else {
            startActivePreset();
        }
    }

    public static synchronized void startActivePreset() {
        start(MacroDirection.PRIMARY);
    }

    /**
     * Stops with the failsafe message but no alert sound.
     */
    public static synchronized void stopMacro() {
        stop(false, "Failsafe Triggered");
    }

    /**
     * Begins a lane from a clean state and records the current position, angle and world as
     * baselines, so the first tick sees no movement, drift or world change.
     */
    public static synchronized void start(MacroDirection direction) {
        // The feature gate comes first, so nothing else runs and no keys are pressed when the
        // feature is not allowed.
        if (!LicenseManager.getInstance().isFeatureAllowed("ADVANCED")) {
            statusNotifier.notifyActionBar(Component.literal("§c[🌾 Farming Macro] Requires ADVANCED or PREMIUM tier! Open GUI [K] -> License tab to activate."));
            return;
        }
        if (direction == null || direction == MacroDirection.NONE) {
            stop(false, "Stopped");
            return;
        }

        // Stops the fishing automation so the two macros never drive the keys together.
        if (com.alberio.sniper.client.mobile.AutoFishingManager.isActive()) {
            com.alberio.sniper.client.mobile.AutoFishingManager.stop(false, "Switched to Farming Macro");
        }

        activeDirection = direction;
        pendingTurnDirection = MacroDirection.NONE;
        turnPauseTicksRemaining = 0;
        movedInCurrentDirection = false;
        pausedForAuction = false;
        auctionOpenTimestamp = 0;
        stuckTicks = 0;
        stallStartTimeMs = 0;
        // Capturing the time here keeps the first tick from treating the gap since start as lag.
        lastTickTimeMs = System.currentTimeMillis();
        lastX = positionSupplier.getX();
        lastY = positionSupplier.getY();
        lastZ = positionSupplier.getZ();
        rowBaselineY = lastY;
        expectedYaw = positionSupplier.getYaw();
        expectedPitch = positionSupplier.getPitch();
        activeWorldToken = positionSupplier.getWorldToken();
        mousematState = MousematState.NONE;
        mousematPrevSlot = -1;
        mousematWaitTicks = 0;
        mousematCooldownTicks = 0;
        mousematMissingWarned = false;
        voidWarpState = VoidWarpState.NONE;
        warpWaitTicks = 0;
        failsafeGraceTicks = 0;

        // Presses the lane's keys at once rather than waiting for the first tick.
        applyKeys(direction);

        String warnSuffix = "";
        // Only preset lanes have a target aim. For example, yaw 350 against target 5 wraps to a
        // 15° gap, which is over the 10° limit, so a reminder is added.
        if (direction == MacroDirection.PRIMARY || direction == MacroDirection.RETURN) {
            FarmingPreset preset = MobileConfigManager.getActiveFarmingPreset();
            float curYaw = positionSupplier.getYaw();
            float curPitch = positionSupplier.getPitch();
            if (preset != null && !Float.isNaN(curYaw) && !Float.isNaN(curPitch)) {
                // Wrap the yaw difference into [-180, 180) before taking its magnitude
                float yawDiff = Math.abs(((curYaw - preset.getTargetYaw()) % 360f + 540f) % 360f - 180f);
                float pitchDiff = Math.abs(curPitch - preset.getTargetPitch());
                if (yawDiff > 10f || pitchDiff > 10f) {
                    warnSuffix = " §e(⚠ Aim " + (int) preset.getTargetYaw() + "°/" + (int) preset.getTargetPitch() + "°)";
                }
            }
        }
        statusNotifier.notifyActionBar(Component.literal("§a[🌾 Macro] " + getDirectionDisplayName(direction) + " Active" + warnSuffix));
    }

    /**
     * Returns early when nothing is running or paused, so a repeated stop sends no second message.
     * It resets all lane and recovery state, then releases every key.
     */
    public static synchronized void stop(boolean alertSound, String reason) {
        if (activeDirection == MacroDirection.NONE
                && pendingTurnDirection == MacroDirection.NONE
                && voidWarpState == VoidWarpState.NONE
                && mousematState == MousematState.NONE
                && !pausedForAuction) {
            return;
        }

        activeDirection = MacroDirection.NONE;
        pendingTurnDirection = MacroDirection.NONE;
        turnPauseTicksRemaining = 0;
        movedInCurrentDirection = false;
        pausedForAuction = false;
        auctionOpenTimestamp = 0;
        stuckTicks = 0;
        stallStartTimeMs = 0;
        lastTickTimeMs = 0;
        lastY = 0.0;
        rowBaselineY = 0.0;
        expectedYaw = Float.NaN;
        expectedPitch = Float.NaN;
        activeWorldToken = null;
        mousematState = MousematState.NONE;
        mousematPrevSlot = -1;
        mousematWaitTicks = 0;
        mousematCooldownTicks = 0;
        mousematMissingWarned = false;
        voidWarpState = VoidWarpState.NONE;
        warpWaitTicks = 0;
        failsafeGraceTicks = 0;

        keyController.releaseAll();

        // An alert stop plays a sound and shows a yellow message. A quiet stop shows a red message
        // only when the reason is non-empty.
        if (alertSound) {
            statusNotifier.playAlertSound();
            statusNotifier.notifyActionBar(Component.literal("§e[🌾 Macro] " + reason));
        } else if (reason != null && !reason.isEmpty()) {
            statusNotifier.notifyActionBar(Component.literal("§c[🌾 Macro] " + reason));
        }
    }

    public static String getDirectionDisplayName(MacroDirection direction) {
        if (direction == null || direction == MacroDirection.NONE) return "None";
        if (direction == MacroDirection.FORWARD_LEFT) return "W + A";
        if (direction == MacroDirection.FORWARD_RIGHT) return "W + D";

        // PRIMARY and RETURN are labelled by the keys they press, taken from the active preset.
        return getKeyActionForDirection(direction).toDisplayString();
    }

    /**
     * The fixed FORWARD_* lanes use built-in actions. Preset lanes parse the preset's key strings,
     * and without a preset they use "W+A"/"W+D" with attack held. NONE and null get an all-false
     * action.
     */
    public static KeyAction getKeyActionForDirection(MacroDirection direction) {
        if (direction == MacroDirection.FORWARD_LEFT) {
            return new KeyAction(true, false, true, false, false, false, true);
        }
        if (direction == MacroDirection.FORWARD_RIGHT) {
            return new KeyAction(true, false, false, true, false, false, true);
        }
        
        if (direction == MacroDirection.PRIMARY) {
            FarmingPreset p = MobileConfigManager.getActiveFarmingPreset();
            String keys = p != null ? p.getPrimaryKeys() : "W+A";
            boolean atk = p == null || p.isHoldAttack();
            return KeyAction.parse(keys, atk);
        }
        if (direction == MacroDirection.RETURN) {
            FarmingPreset p = MobileConfigManager.getActiveFarmingPreset();
            String keys = p != null ? p.getReturnKeys() : "W+D";
            boolean atk = p == null || p.isHoldAttack();
            return KeyAction.parse(keys, atk);
        }

        return new KeyAction(false, false, false, false, false, false, false);
    }

    /**
     * Sets every key on each call, so keys from the previous lane are released when the new lane
     * does not use them. tick() calls this at its end to reassert the keys every tick.
     */
    private static void applyKeys(MacroDirection direction) {
        if (direction == null || direction == MacroDirection.NONE) {
            keyController.releaseAll();
            return;
        }
        KeyAction action = getKeyActionForDirection(direction);
        keyController.setForward(action.forward);
        keyController.setBackward(action.backward);
        keyController.setLeft(action.left);
        keyController.setRight(action.right);
        keyController.setJump(action.jump);
        keyController.setSneak(action.sneak);
        keyController.setAttack(action.attack);
    }

    private static boolean isFarmingAutoMousematEnabled() {
        return MobileConfigManager.isFarmingAutoMousemat();
    }

    private static boolean isFarmingVoidWarpEnabled() {
        return MobileConfigManager.isFarmingVoidWarp();
    }

    /**
     * Compares against the recorded angle, wrapping yaw across the 360° seam. For example,
     * expected 90 and current 91.5 differ by 1.5, which meets the threshold.
     */
    private static boolean hasAngleChanged(float curYaw, float curPitch) {
        if (Float.isNaN(expectedYaw) || Float.isNaN(expectedPitch)) return false;
        if (Float.isNaN(curYaw) || Float.isNaN(curPitch)) return false;
        float yawDiff = Math.abs(((curYaw - expectedYaw) % 360f + 540f) % 360f - 180f);
        float pitchDiff = Math.abs(curPitch - expectedPitch);
        return yawDiff >= MOUSEMAT_ANGLE_THRESHOLD_DEG || pitchDiff >= MOUSEMAT_ANGLE_THRESHOLD_DEG;
    }

    /**
     * Releases keys at once and refreshes the grace counter. The first slot read happens one tick
     * later, in PREP_RELEASE.
     */
    private static void beginMousematSequence(String startReason) {
        keyController.releaseAll();
        mousematPrevSlot = -1;
        mousematWaitTicks = 0;
        mousematState = MousematState.PREP_RELEASE;
        failsafeGraceTicks = 6;
        mousematMissingWarned = false;
        if (startReason != null && !startReason.isEmpty()) {
            statusNotifier.notifyActionBar(Component.literal(startReason));
        }
    }

    /**
     * Returns true when it used the tick, and tick() then skips all later checks. Refreshing the
     * last position and time here keeps stall, lag and teleport checks from firing when the lane
     * resumes.
     */
    private static boolean tickMousemat(double curX, double curY, double curZ) {
        if (mousematState == MousematState.NONE) return false;

        failsafeGraceTicks = 6;
        lastX = curX;
        lastY = curY;
        lastZ = curZ;
        lastTickTimeMs = System.currentTimeMillis();

        switch (mousematState) {
            // Records the held slot so RESTORE_TOOL, or the missing-item branch, can put it back.
            case PREP_RELEASE -> {
                keyController.releaseAll();
                mousematPrevSlot = actionController.getSelectedSlot();
                mousematState = MousematState.SELECT_SLOT;
                return true;
            }
            case SELECT_SLOT -> {
                keyController.releaseAll();
                int slot = actionController.findSqueakyMousematSlot();
                // Without a mousemat, it restores the slot and accepts the current angle as the
                // new expected one. It then waits 60 ticks before checking again and resumes the
                // lane keys.
                if (slot < 0) {
                    if (mousematPrevSlot >= 0) {
                        actionController.setSelectedSlot(mousematPrevSlot);
                    }
                    mousematPrevSlot = -1;
                    mousematState = MousematState.NONE;
                    expectedYaw = positionSupplier.getYaw();
                    expectedPitch = positionSupplier.getPitch();
                    mousematCooldownTicks = MOUSEMAT_COOLDOWN_TICKS + 20;
                    if (activeDirection != MacroDirection.NONE) {
                        applyKeys(activeDirection);
                    }
                    if (!mousematMissingWarned) {
                        mousematMissingWarned = true;
                        statusNotifier.notifyActionBar(Component.literal("§e[🌾 Macro] Angle changed — Squeaky Mousemat not in hotbar"));
                    }
                    return true;
                }
                actionController.setSelectedSlot(slot);
                mousematState = MousematState.USE_ITEM;
                return true;
            }
            // Uses the selected mousemat once, then waits a fixed number of ticks for the camera
            // to change.
            case USE_ITEM -> {
                keyController.releaseAll();
                actionController.useItem();
                mousematWaitTicks = MOUSEMAT_SNAP_WAIT_TICKS;
                mousematState = MousematState.WAIT_SNAP;
                return true;
            }
            // MOUSEMAT_SNAP_WAIT_TICKS of 3 counts down 2, 1, 0, so RESTORE_TOOL runs on the
            // fourth tick after use.
            case WAIT_SNAP -> {
                keyController.releaseAll();
                mousematWaitTicks--;
                if (mousematWaitTicks <= 0) {
                    mousematState = MousematState.RESTORE_TOOL;
                }
                return true;
            }
            // Restores the tool and records the snapped angle as expected. It also resets stall
            // tracking and baseline height, so the pause during the sequence does not count as
            // being stuck.
            case RESTORE_TOOL -> {
                if (mousematPrevSlot >= 0) {
                    actionController.setSelectedSlot(mousematPrevSlot);
                }
                mousematPrevSlot = -1;
                mousematState = MousematState.NONE;
                expectedYaw = positionSupplier.getYaw();
                expectedPitch = positionSupplier.getPitch();
                mousematCooldownTicks = MOUSEMAT_COOLDOWN_TICKS;
                stuckTicks = 0;
                stallStartTimeMs = 0;
                rowBaselineY = curY;
                if (activeDirection != MacroDirection.NONE) {
                    applyKeys(activeDirection);
                }
                statusNotifier.playSoftChime();
                statusNotifier.notifyActionBar(Component.literal("§a[🌾 Macro] Squeaky Mousemat snapped camera — resuming"));
                return true;
            }
            case NONE -> {}
        }

        return false;
    }

    /**
     * Returns true on every tick while a warp is active. Keys stay released, and the grace counter
     * stays at 12 through arrival and settling.
     */
    private static boolean tickVoidWarp(double curX, double curY, double curZ, Object curWorld) {
        if (voidWarpState == VoidWarpState.NONE) return false;

        failsafeGraceTicks = 12;
        keyController.releaseAll();
        warpWaitTicks++;

        if (voidWarpState == VoidWarpState.WAITING_ARRIVAL) {
            // Either reference may be null. A null pre-warp world falls back to the stored active
            // world.
            boolean worldChanged = (warpPreWorld != null && curWorld != warpPreWorld)
                    || (activeWorldToken != null && curWorld != activeWorldToken);
            // Arrival by a climb means more than 3 blocks above the point where the fall was
            // detected.
            boolean climbedToSpawn = curY > warpPreY + 3.0;
            double horizJump = Math.hypot(curX - warpPreX, curZ - warpPreZ);
            // Arrival by a level move means more than 6 blocks horizontally with Y almost
            // unchanged since the last tick. For example, moving from (0, 40, 0) to (8, 40, 0)
            // gives a distance of 8.
            boolean horizontalSpawnTp = horizJump > 6.0 && Math.abs(curY - lastY) < 0.15;

            lastX = curX;
            lastY = curY;
            lastZ = curZ;

            // On arrival, the new world and height become the baselines for the settling phase.
            if (worldChanged || climbedToSpawn || horizontalSpawnTp) {
                voidWarpState = VoidWarpState.SETTLING;
                warpWaitTicks = 0;
                activeWorldToken = curWorld;
                rowBaselineY = curY;
                return true;
            }

            // After 100 ticks without arrival, the macro stops with an alert.
            if (warpWaitTicks >= VOID_WARP_TIMEOUT_TICKS) {
                stop(true, "Void warp timed out");
            }
            return true;
        }

        // While settling, baselines follow the player every tick, so the resumed lane starts from
        // the spawn position.
        activeWorldToken = curWorld;
        lastX = curX;
        lastY = curY;
        lastZ = curZ;
        rowBaselineY = curY;
        lastTickTimeMs = System.currentTimeMillis();

        // After 15 settle ticks, it always resumes the primary lane, whatever lane was running
        // before the fall.
        if (warpWaitTicks >= VOID_WARP_SETTLE_TICKS) {
            voidWarpState = VoidWarpState.NONE;
            warpWaitTicks = 0;

            activeDirection = MacroDirection.PRIMARY;
            pendingTurnDirection = MacroDirection.NONE;
            turnPauseTicksRemaining = 0;
            movedInCurrentDirection = false;
            stuckTicks = 0;
            stallStartTimeMs = 0;
            mousematCooldownTicks = 0;

            // Snaps the camera first when the mousemat is enabled and present. The sequence then
            // resumes the primary keys in RESTORE_TOOL.
            if (isFarmingAutoMousematEnabled() && actionController.findSqueakyMousematSlot() >= 0) {
                beginMousematSequence("§a[🌾 Macro] Warped to Garden spawn — snapping Squeaky Mousemat...");
            } else {
                expectedYaw = positionSupplier.getYaw();
                expectedPitch = positionSupplier.getPitch();
                applyKeys(MacroDirection.PRIMARY);
                statusNotifier.playSoftChime();
                statusNotifier.notifyActionBar(Component.literal("§a[🌾 Macro] Warped to Garden spawn — restarted Primary Lane"));
            }
        }
        return true;
    }

    /**
     * The order matters. Backward cancel, warp, world change, screens and auction resume come
     * first. Fall detection runs before the mousemat step, so a fall can interrupt a snap. Turn
     * pauses, teleport, angle and stall checks run only in ordinary lane ticks.
     */
    public static synchronized void tick() {
        if (activeDirection == MacroDirection.NONE
                && pendingTurnDirection == MacroDirection.NONE
                && voidWarpState == VoidWarpState.NONE
                && mousematState == MousematState.NONE) {
            return;
        }

        if (failsafeGraceTicks > 0) failsafeGraceTicks--;
        if (mousematCooldownTicks > 0) mousematCooldownTicks--;

        Object curWorld = positionSupplier.getWorldToken();
        double curX = positionSupplier.getX();
        double curY = positionSupplier.getY();
        double curZ = positionSupplier.getZ();
        // During a turn pause activeDirection is NONE, so this action holds no keys and any
        // backward press cancels.
        KeyAction curAction = getKeyActionForDirection(activeDirection);

        if (keyController.isBackwardDown() && !curAction.backward) {
            stop(false, "Cancelled (S pressed)");
            return;
        }

        // Runs before the world check, because a warp is expected to change the world.
        if (tickVoidWarp(curX, curY, curZ, curWorld)) return;

        if (activeWorldToken != null && curWorld != activeWorldToken) {
            stop(true, "Stopped (World changed)");
            return;
        }

        // An auction screen only pauses and releases keys. Any other screen stops the macro.
        if (screenStateSupplier.isScreenOpen()) {
            if (screenStateSupplier.isAuctionScreen()) {
                if (!pausedForAuction) {
                    keyController.releaseAll();
                    pausedForAuction = true;
                    auctionOpenTimestamp = System.currentTimeMillis();
                }
                return;
            } else {
                stop(false, "Cancelled (Screen opened)");
                return;
            }
        }

        // Runs on the first tick after the auction screen closes. A quick close resumes the lane
        // with fresh baselines, while a long one stops the macro.
        if (pausedForAuction) {
            long openDuration = System.currentTimeMillis() - auctionOpenTimestamp;
            if (openDuration > AUTO_RESUME_WINDOW_MS) {
                stop(false, "Stopped after manual review");
                return;
            }
            pausedForAuction = false;
            stuckTicks = 0;
            stallStartTimeMs = 0;
            lastTickTimeMs = System.currentTimeMillis();
            lastX = curX;
            lastY = curY;
            lastZ = curZ;
            rowBaselineY = curY;
            expectedYaw = positionSupplier.getYaw();
            expectedPitch = positionSupplier.getPitch();
            if (turnPauseTicksRemaining > 0 || mousematState != MousematState.NONE) {
                keyController.releaseAll();
            } else {
                applyKeys(activeDirection);
                statusNotifier.notifyActionBar(Component.literal("§a[🌾 Macro] Resumed (" + getDirectionDisplayName(activeDirection) + ")"));
            }
        }

        // Vertical change since the last recorded position. Falls are measured against this before
        // the stall logic changes lastY.
        double dy = curY - lastY;

        // The fall test runs only on ticks that drop more than 0.15 blocks, and it clears any
        // mousemat or turn in progress before warping.
        if (isFarmingVoidWarpEnabled() && dy < -0.15) {
            boolean voidFall = (rowBaselineY - curY) >= VOID_FALL_DROP_THRESHOLD;
            boolean cliffFall = rowBaselineY >= 62.0 && curY < VOID_ABSOLUTE_Y_THRESHOLD
                    && (rowBaselineY - curY) >= 4.0;
            if (voidFall || cliffFall) {
                keyController.releaseAll();
                mousematState = MousematState.NONE;
                mousematPrevSlot = -1;
                mousematWaitTicks = 0;
                pendingTurnDirection = MacroDirection.NONE;
                turnPauseTicksRemaining = 0;

                warpPreX = curX;
                warpPreY = curY;
                warpPreZ = curZ;
                warpPreWorld = curWorld;
                lastX = curX;
                lastY = curY;
                lastZ = curZ;
                voidWarpState = VoidWarpState.WAITING_ARRIVAL;
                warpWaitTicks = 0;
                failsafeGraceTicks = 12;

                // Asks the server to warp. tickVoidWarp then waits for one of the arrival signs.
                actionController.sendCommand("warp garden");
                statusNotifier.playSoftChime();
                statusNotifier.notifyActionBar(Component.literal("§b[🌾 Macro] Void fall detected — warping to Garden spawn..."));
                return;
            }
        }

        if (tickMousemat(curX, curY, curZ)) return;

        // Keys stay released for TURN_PAUSE_TICKS. On the last tick the pending lane becomes
        // active with fresh stall tracking and a new baseline.
        if (turnPauseTicksRemaining > 0) {
            keyController.releaseAll();
            turnPauseTicksRemaining--;
            if (turnPauseTicksRemaining == 0) {
                activeDirection = pendingTurnDirection;
                pendingTurnDirection = MacroDirection.NONE;
                movedInCurrentDirection = false;
                stuckTicks = 0;
                stallStartTimeMs = 0;
                lastTickTimeMs = System.currentTimeMillis();
                lastX = curX;
                lastY = curY;
                lastZ = curZ;
                rowBaselineY = curY;
                applyKeys(activeDirection);
                statusNotifier.notifyActionBar(Component.literal("§a[🌾 Macro] " + getDirectionDisplayName(activeDirection) + " Active"));
            }
            return;
        }

        long now = System.currentTimeMillis();
        // The first tick after a reset has lastTickTimeMs of 0 and is never treated as lag.
        boolean lagGap = lastTickTimeMs > 0 && (now - lastTickTimeMs) > 350L;
        lastTickTimeMs = now;

        double dx = curX - lastX;
        double dz = curZ - lastZ;
        double distSq3d = dx * dx + dy * dy + dz * dz;
        double distSq = dx * dx + dz * dz;

        // A move of more than 5 blocks since the last recorded position is treated as a teleport
        // and stops with an alert.
        if (distSq3d > 25.0) {
            stop(true, "Stopped (Teleport detected)");
            return;
        }

        // Checks drift only after the cooldown has run out. With a mousemat present it starts a
        // snap. Otherwise it accepts the new angle and backs off for 60 ticks.
        if (isFarmingAutoMousematEnabled() && mousematCooldownTicks == 0) {
            float curYaw = positionSupplier.getYaw();
            float curPitch = positionSupplier.getPitch();
            if (hasAngleChanged(curYaw, curPitch)) {
                int slot = actionController.findSqueakyMousematSlot();
                if (slot >= 0) {
                    lastX = curX;
                    lastY = curY;
                    lastZ = curZ;
                    beginMousematSequence("§e[🌾 Macro] Angle shifted — activating Squeaky Mousemat...");
                    return;
                }
                expectedYaw = curYaw;
                expectedPitch = curPitch;
                mousematCooldownTicks = MOUSEMAT_COOLDOWN_TICKS + 20;
                if (!mousematMissingWarned) {
                    mousematMissingWarned = true;
                    statusNotifier.notifyActionBar(Component.literal("§e[🌾 Macro] Angle changed — Squeaky Mousemat not in hotbar"));
                }
            }
        }

        // A stall means less than 0.02 blocks of horizontal movement since the last point where
        // movement was seen.
        if (distSq <= 0.0004) {
            stuckTicks++;
            // Restarting the timer after lag keeps a frozen client from counting as a long stall.
            if (stallStartTimeMs == 0 || lagGap) {
                stallStartTimeMs = now;
            }

            long currentStallDuration = stallStartTimeMs > 0 ? (now - stallStartTimeMs) : 0;
            boolean reachedTimeLimit = stallStartTimeMs > 0 && currentStallDuration >= STALL_TIMEOUT_MS;

            // The lane ends after 20 stuck ticks, or after 15 once a full second has passed. For
            // example, 16 ticks spread across 1.1 s end it.
            if (stuckTicks >= REQUIRED_STUCK_TICKS || (reachedTimeLimit && stuckTicks >= 15)) {
                if (!movedInCurrentDirection) {
                    stop(true, "Stopped (Both directions blocked)");
                    return;
                }

                // Only a preset with auto-turn off stops here. Without a preset, the macro turns.
                FarmingPreset p = MobileConfigManager.getActiveFarmingPreset();
                if (p != null && !p.isAutoTurn()) {
                    stop(true, "Reached end of row (Auto-turn disabled)");
                    return;
                }

                // FORWARD_LEFT and FORWARD_RIGHT swap with each other, and PRIMARY goes to RETURN.
                // Any other lane, including RETURN, goes to PRIMARY.
                MacroDirection nextDir;
                if (activeDirection == MacroDirection.FORWARD_LEFT) {
                    nextDir = MacroDirection.FORWARD_RIGHT;
                } else if (activeDirection == MacroDirection.FORWARD_RIGHT) {
                    nextDir = MacroDirection.FORWARD_LEFT;
                } else if (activeDirection == MacroDirection.PRIMARY) {
                    nextDir = MacroDirection.RETURN;
                } else {
                    nextDir = MacroDirection.PRIMARY;
                }

                // Clearing activeDirection makes the next ticks run the turn-pause branch, which
                // releases keys until the new lane begins.
                pendingTurnDirection = nextDir;
                activeDirection = MacroDirection.NONE;
                turnPauseTicksRemaining = TURN_PAUSE_TICKS;
                stuckTicks = 0;
                stallStartTimeMs = 0;
                keyController.releaseAll();
                statusNotifier.playSoftChime();
                statusNotifier.notifyActionBar(Component.literal("§a[🌾 Macro] \u2b80 Switching to " + getDirectionDisplayName(nextDir) + "..."));
                return;
            }
        } else {
            movedInCurrentDirection = true;
            stuckTicks = 0;
            stallStartTimeMs = 0;
            lastX = curX;
            lastY = curY;
            lastZ = curZ;
            // The baseline follows only level movement, so a slope or fall keeps measuring from
            // the row's height.
            if (Math.abs(dy) < 0.05) {
                rowBaselineY = curY;
            }
        }

        // Reasserts the lane's keys every tick, in case something else released them.
        applyKeys(activeDirection);
    }

    /**
     * Each method reads the client fresh and swallows any Throwable, so a missing client or key
     * mapping is simply ignored.
     */
    private static class MinecraftKeyController implements KeyController {
        @Override public void setForward(boolean down) { try { Minecraft client = Minecraft.getInstance(); if (client != null && client.options != null && client.options.keyUp != null) client.options.keyUp.setDown(down); } catch (Throwable ignored) {} }
        @Override public void setBackward(boolean down) { try { Minecraft client = Minecraft.getInstance(); if (client != null && client.options != null && client.options.keyDown != null) client.options.keyDown.setDown(down); } catch (Throwable ignored) {} }
        @Override public void setLeft(boolean down) { try { Minecraft client = Minecraft.getInstance(); if (client != null && client.options != null && client.options.keyLeft != null) client.options.keyLeft.setDown(down); } catch (Throwable ignored) {} }
        @Override public void setRight(boolean down) { try { Minecraft client = Minecraft.getInstance(); if (client != null && client.options != null && client.options.keyRight != null) client.options.keyRight.setDown(down); } catch (Throwable ignored) {} }
        @Override public void setAttack(boolean down) { try { Minecraft client = Minecraft.getInstance(); if (client != null && client.options != null && client.options.keyAttack != null) client.options.keyAttack.setDown(down); } catch (Throwable ignored) {} }
        @Override public void setJump(boolean down) { try { Minecraft client = Minecraft.getInstance(); if (client != null && client.options != null && client.options.keyJump != null) client.options.keyJump.setDown(down); } catch (Throwable ignored) {} }
        @Override public void setSneak(boolean down) { try { Minecraft client = Minecraft.getInstance(); if (client != null && client.options != null && client.options.keyShift != null) client.options.keyShift.setDown(down); } catch (Throwable ignored) {} }
        @Override public boolean isBackwardDown() { try { Minecraft client = Minecraft.getInstance(); return client != null && client.options != null && client.options.keyDown != null && client.options.keyDown.isDown(); } catch (Throwable ignored) { return false; } }
        /**
         * Releases all seven keys through the setters above.
         */
        @Override public void releaseAll() { setForward(false); setBackward(false); setLeft(false); setRight(false); setJump(false); setSneak(false); setAttack(false); }
    }

    /**
     * Without a player, coordinates read as 0 and angles as NaN. Readings from loading screens are
     * therefore not real positions.
     */
    private static class MinecraftPositionSupplier implements PositionSupplier {
        @Override public double getX() { try { Minecraft client = Minecraft.getInstance(); return client != null && client.player != null ? client.player.getX() : 0.0; } catch (Throwable ignored) { return 0.0; } }
        @Override public double getY() { try { Minecraft client = Minecraft.getInstance(); return client != null && client.player != null ? client.player.getY() : 0.0; } catch (Throwable ignored) { return 0.0; } }
        @Override public double getZ() { try { Minecraft client = Minecraft.getInstance(); return client != null && client.player != null ? client.player.getZ() : 0.0; } catch (Throwable ignored) { return 0.0; } }
        @Override public boolean isHorizontalCollision() { try { Minecraft client = Minecraft.getInstance(); return client != null && client.player != null && client.player.horizontalCollision; } catch (Throwable ignored) { return false; } }
        @Override public float getYaw() { try { Minecraft client = Minecraft.getInstance(); return client != null && client.player != null ? client.player.getYRot() : Float.NaN; } catch (Throwable ignored) { return Float.NaN; } }
        @Override public float getPitch() { try { Minecraft client = Minecraft.getInstance(); return client != null && client.player != null ? client.player.getXRot() : Float.NaN; } catch (Throwable ignored) { return Float.NaN; } }
        /**
         * The current level object serves as the world token, and callers compare it by reference.
         */
        @Override public Object getWorldToken() { try { Minecraft client = Minecraft.getInstance(); return client != null ? client.level : null; } catch (Throwable ignored) { return null; } }
    }

    private static class MinecraftScreenStateSupplier implements ScreenStateSupplier {
        @Override public boolean isScreenOpen() { try { Minecraft client = Minecraft.getInstance(); return client != null && client.screen != null; } catch (Throwable ignored) { return false; } }
        /**
         * Relies on AutoInspectManager's own screen tracking rather than inspecting the open
         * screen.
         */
        @Override public boolean isAuctionScreen() { try { return AutoInspectManager.getScreenState() == AutoInspectManager.ScreenState.IN_AUCTION_SCREEN; } catch (Throwable ignored) { return false; } }
    }

    private static class MinecraftStatusNotifier implements StatusNotifier {
        @Override public void notifyActionBar(Component message) { try { Minecraft client = Minecraft.getInstance(); if (client != null && client.player != null) client.player.sendOverlayMessage(message); } catch (Throwable ignored) {} }
        @Override public void playAlertSound() { SoundHelper.playAlertChime(); }
        @Override public void playSoftChime() { SoundHelper.playCountdownBeat(1.6f); }
    }

    private static class MinecraftActionController implements ActionController {
        @Override
        public int getSelectedSlot() {
            try {
                Minecraft client = Minecraft.getInstance();
                if (client == null || client.player == null || client.player.getInventory() == null) {
                    return -1;
                }
                return client.player.getInventory().getSelectedSlot();
            } catch (Throwable ignored) {
                return -1;
            }
        }

        @Override
        public void setSelectedSlot(int slotIndex) {
            try {
                // Clamps to the hotbar range 0–8. It changes the slot and sends the carried-item
                // packet only when the slot differs, so repeated calls send nothing.
                int clamped = Math.max(0, Math.min(8, slotIndex));
                Minecraft client = Minecraft.getInstance();
                if (client == null || client.player == null || client.player.getInventory() == null) {
                    return;
                }
                if (client.player.getInventory().getSelectedSlot() != clamped) {
                    client.player.getInventory().setSelectedSlot(clamped);
                    if (client.getConnection() != null) {
                        client.getConnection().send(new ServerboundSetCarriedItemPacket(clamped));
                    }
                }
            } catch (Throwable ignored) {}
        }

        @Override
        public int findSqueakyMousematSlot() {
            try {
                Minecraft client = Minecraft.getInstance();
                if (client == null || client.player == null || client.player.getInventory() == null) {
                    return -1;
                }
                Inventory inv = client.player.getInventory();
                // Scans the nine hotbar slots only and returns the first whose plain, lower-cased
                // name matches. Items in the main inventory are never found.
                for (int i = 0; i < 9; i++) {
                    ItemStack stack = inv.getItem(i);
                    if (stack == null || stack.isEmpty()) continue;
                    String rawName = stack.getHoverName().getString();
                    String stripped = ChatFormatting.stripFormatting(rawName);
                    String name = (stripped != null ? stripped : rawName).toLowerCase(Locale.ROOT);
                    if (name.contains("squeaky mousemat")
                            || name.contains("mousemat")
                            || name.contains("mousepad")) {
                        return i;
                    }
                }
                return -1;
            } catch (Throwable ignored) {
                return -1;
            }
        }

        @Override
        public void useItem() {
            try {
                Minecraft client = Minecraft.getInstance();
                if (client == null || client.gameMode == null || client.player == null) return;
                // Uses the main-hand item through the game mode, and swings the arm only when the
                // result consumes the action.
                InteractionResult result = client.gameMode.useItem(client.player, InteractionHand.MAIN_HAND);
                if (result != null && result.consumesAction()) {
                    client.player.swing(InteractionHand.MAIN_HAND);
                }
            } catch (Throwable ignored) {}
        }

        @Override
        public void sendCommand(String command) {
            // Ignores null or empty commands, and does nothing without a connection.
            if (command == null || command.isEmpty()) return;
            try {
                Minecraft client = Minecraft.getInstance();
                if (client != null && client.getConnection() != null) {
                    client.getConnection().sendCommand(command);
                }
            } catch (Throwable ignored) {}
        }
    }
}

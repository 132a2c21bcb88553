/*
 * Blocks an ESC or inventory key press that arrives within gracePeriodMs after an auction inspect
 * or confirm container opens during an active sniper session. register hooks every screen init: a
 * qualifying container records its open time and marks the safeguard active, while any other
 * screen resets the state. Each qualifying screen also gets a key listener. A blocked press
 * records its time and shows an action-bar hint. A close press made with Shift, or within 600 ms
 * of a blocked one, goes through and also ends the sniper session and clears the queue. All state
 * lives in static volatile fields shared by the event callbacks and the query methods.
 */
package com.alberio.sniper.client;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Prevents accidental auction inspect close shortly after the container opens.
 */
public class InspectCloseSafeguard {

    public static final long DEFAULT_GRACE_PERIOD_MS = 600L;

    /** Length of the grace window; adjustable at runtime. */
    private static volatile long gracePeriodMs = DEFAULT_GRACE_PERIOD_MS;

    /** Timestamp when the container screen was opened (0 = no container open). */
    private static volatile long containerOpenedAtMs = 0L;

    /** Timestamp when a blocked close attempt occurred (for double-tap detection). */
    private static volatile long lastBlockedCloseAtMs = 0L;

    /** Whether the current screen is a tracked auction container being safeguarded. */
    private static volatile boolean active = false;

    /** Whether the safeguard is enabled (default ON). */
    private static volatile boolean enabled = true;

    /**
     * Weak keys let each Screen instance receive its remove and key listeners only once, even if
     * AFTER_INIT fires again for it. They also mean a closed screen is not kept alive by this set.
     */
    private static final Set<Screen> HOOKED_SCREENS = Collections.newSetFromMap(new WeakHashMap<>());

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setGracePeriodMs(long ms) {
        // Negative values become 0. A zero window blocks nothing, because every elapsed time is at
        // least 0.
        gracePeriodMs = Math.max(0L, ms);
    }

    public static long getGracePeriodMs() {
        return gracePeriodMs;
    }

    public static void resetDefaults() {
        enabled = true;
        gracePeriodMs = DEFAULT_GRACE_PERIOD_MS;
        containerOpenedAtMs = 0L;
        lastBlockedCloseAtMs = 0L;
        active = false;
    }

    /**
     * Clears any earlier blocked-close time, so a tap made in a previous container cannot count as
     * the first half of a double tap here.
     */
    public static void onContainerOpened() {
        containerOpenedAtMs = System.currentTimeMillis();
        lastBlockedCloseAtMs = 0L;
        active = true;
    }

    public static void onContainerClosed() {
        active = false;
        containerOpenedAtMs = 0L;
        lastBlockedCloseAtMs = 0L;
    }

    public static boolean isActive() {
        return active;
    }

    public static long getContainerOpenedAtMs() {
        return containerOpenedAtMs;
    }

    /**
     * @param keyCode      GLFW key code
     * @param isShiftDown  whether Shift is currently held (intentional close)
     * @return true when this close attempt should be blocked
     */
    public static boolean isAccidentalClose(int keyCode, boolean isShiftDown) {
        // This overload blocks only ESC or E by raw key code and never checks the double-tap time.
        // For example, with an open time of 1000, a current time of 1400 and a 600 ms grace
        // period, elapsed is 400, so ESC is blocked.
        if (!enabled || !active) return false;
        long elapsed = System.currentTimeMillis() - containerOpenedAtMs;
        // A negative elapsed time, which happens if the clock moved backwards, is treated as
        // outside the window.
        if (elapsed < 0L || elapsed >= gracePeriodMs) {
            return false;
        }

        if (isShiftDown) {
            return false;
        }

        return keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_E;
    }

    /**
     * Variant using {@link KeyEvent}.
     */
    public static boolean isAccidentalClose(KeyEvent keyEvent) {
        if (!enabled || !active || keyEvent == null) return false;

        long now = System.currentTimeMillis();
        long elapsed = now - containerOpenedAtMs;
        if (elapsed < 0L || elapsed >= gracePeriodMs) {
            return false;
        }

        // Shift counts as held if either the key event's modifier bits or AutoInspectManager
        // report it.
        boolean shiftDown = (keyEvent.modifiers() & GLFW.GLFW_MOD_SHIFT) != 0
                || AutoInspectManager.isShiftDown();
        if (shiftDown) {
            return false;
        }

        if (!isCloseOrInventoryKey(keyEvent)) {
            return false;
        }

        // Double-tap ESC/inventory within 600ms = intentional exit, allow it.
        if (lastBlockedCloseAtMs > 0L && now - lastBlockedCloseAtMs <= 600L) {
            return false;
        }

        return true;
    }

    /**
     * ESC always counts. Otherwise the player's bound inventory key is used, falling back to raw E
     * if the client options are unavailable or matching throws.
     */
    private static boolean isCloseOrInventoryKey(KeyEvent keyEvent) {
        if (keyEvent.key() == GLFW.GLFW_KEY_ESCAPE) {
            return true;
        }

        try {
            Minecraft client = Minecraft.getInstance();
            if (client != null && client.options != null && client.options.keyInventory != null) {
                return client.options.keyInventory.matches(keyEvent);
            }
        } catch (Throwable ignored) {
        }

        return keyEvent.key() == GLFW.GLFW_KEY_E;
    }

    public static boolean isAuctionContainerTitle(String title) {
        return AutoInspectManager.isAuctionInspectOrConfirmTitle(title);
    }

    public static void register() {
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            // Any non-container screen resets the state, so opening an unrelated screen clears the
            // active flag.
            if (!(screen instanceof AbstractContainerScreen)) {
                onContainerClosed();
                return;
            }
            String titleStr = screen.getTitle() != null ? screen.getTitle().getString() : "";
            if (!isAuctionContainerTitle(titleStr) || !AutoInspectManager.isSniperSessionActive()) {
                onContainerClosed();
                return;
            }

            onContainerOpened();

            // The timer restarts on every init, but the listeners are added only the first time a
            // given screen is seen.
            if (!HOOKED_SCREENS.add(screen)) {
                return;
            }

            ScreenEvents.remove(screen).register(removed -> onContainerClosed());

            ScreenKeyboardEvents.allowKeyPress(screen).register((scr, keyEvent) -> {
                // Returning false from allowKeyPress stops the screen from handling the key, so
                // the container stays open.
                if (isAccidentalClose(keyEvent)) {
                    lastBlockedCloseAtMs = System.currentTimeMillis();
                    AutoInspectManager.notifyActionBar(net.minecraft.network.chat.Component.literal(
                            "§e[SkyFlips] Accidental close blocked §7(Tap Back/ESC again to exit)"));
                    return false;
                }

                // Shift+close or a quick second close ends the auction sniper session entirely.
                if (keyEvent != null && isCloseOrInventoryKey(keyEvent)) {
                    boolean shiftDown = (keyEvent.modifiers() & GLFW.GLFW_MOD_SHIFT) != 0
                            || AutoInspectManager.isShiftDown();
                    boolean doubleTap = lastBlockedCloseAtMs > 0L
                            && System.currentTimeMillis() - lastBlockedCloseAtMs <= 600L;
                    if (shiftDown || doubleTap) {
                        AutoInspectManager.endSniperSession();
                        AutoInspectManager.clearQueue();
                        onContainerClosed();
                    }
                }

                // Every unblocked key reaches the screen, including the close that just ended the
                // session.
                return true;
            });
        });
    }
}

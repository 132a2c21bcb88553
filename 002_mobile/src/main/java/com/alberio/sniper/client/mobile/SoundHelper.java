/*
 * Turns flip events into client-side feedback: UI sounds chosen by the configured sound profile,
 * beat callbacks to a registered listener, and action-bar messages. Public methods check
 * MobileConfigManager settings and resolve the client first. The actual play or message is then
 * queued with client.execute, so it runs on the client thread. Exceptions inside those tasks are
 * swallowed, so a sound failure never reaches the caller. Profile names map to a private SoundCue,
 * and playCue turns each cue into a sound event and pitch.
 */
package com.alberio.sniper.client.mobile;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Utility to play alert sounds and show action-bar messages.
 */
public class SoundHelper {

    @FunctionalInterface
    public interface BeatListener {
        /**
         * Called on the caller's thread with the beat's pitch, before the sound-alert setting is
         * checked.
         */
        void onBeat(float pitch);
    }
    /**
     * Callers copy this into a local before the null check, so a concurrent clear cannot null it
     * between the check and the call.
     */
    private static volatile BeatListener beatListener = null;

    /** Register (or clear) the global beat listener. */
    public static void setBeatListener(BeatListener listener) { beatListener = listener; }

    /**
     * Returns null instead of throwing when no client instance is available; callers then skip
     * quietly.
     */
    private static Minecraft getMinecraftSafe() {
        try {
            return Minecraft.getInstance();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Notifies the beat listener and, when sound alerts are enabled,
     * plays a note-block pling at the given pitch.
     */
    public static void playCountdownBeat(float pitch) {
        BeatListener listener = beatListener;
        // The listener fires even when sound alerts are disabled; only the sound itself depends on
        // the setting.
        if (listener != null) listener.onBeat(pitch);
        if (!MobileConfigManager.isSoundAlerts()) return;
        Minecraft client = getMinecraftSafe();
        if (client == null || client.getSoundManager() == null) return;
        // Queued onto the client thread because the sound manager is used from there; the pitch
        // passed in is used unchanged.
        client.execute(() -> {
            try {
                client.getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_PLING, pitch));
            } catch (Exception ignored) { }
        });
    }

    private enum SoundCue {
        ALERT_SOVEREIGN, ALERT_HARP, ALERT_CRYSTAL, ALERT_CLASSIC,
        READY_SOVEREIGN, READY_HARP, READY_CRYSTAL, READY_CLASSIC,
        PREVIEW_SOVEREIGN, PREVIEW_HARP, PREVIEW_CRYSTAL, PREVIEW_CLASSIC
    }

    /**
     * Plays the alert chime for the current sound profile.
     */
    public static void playAlertChime() {
        if (!MobileConfigManager.isSoundAlerts()) return;
        // Any name other than the three listed, including "CLASSIC", falls through to the classic
        // cue.
        SoundCue cue = switch (MobileConfigManager.getEffectiveSoundProfile()) {
            case "SOVEREIGN" -> SoundCue.ALERT_SOVEREIGN;
            case "HARP" -> SoundCue.ALERT_HARP;
            case "CRYSTAL" -> SoundCue.ALERT_CRYSTAL;
            default -> SoundCue.ALERT_CLASSIC;
        };
        playCue(cue);
    }

    /**
     * Notifies the beat listener at pitch 2.0 and plays the ready chime
     * for the current sound profile.
     */
    public static void playSnipeReadyChime() {
        BeatListener listener = beatListener;
        if (listener != null) listener.onBeat(2.0f);
        if (!MobileConfigManager.isSoundAlerts()) return;
        SoundCue cue = switch (MobileConfigManager.getEffectiveSoundProfile()) {
            case "SOVEREIGN" -> SoundCue.READY_SOVEREIGN;
            case "HARP" -> SoundCue.READY_HARP;
            case "CRYSTAL" -> SoundCue.READY_CRYSTAL;
            default -> SoundCue.READY_CLASSIC;
        };
        playCue(cue);
    }

    /**
     * Ignores the sound-alert setting and uses the given profile, normalized, rather than the
     * effective one, so a profile can be heard before it is chosen.
     */
    public static void playPreviewChime(String profile) {
        SoundCue cue = switch (MobileConfigManager.normalizeSoundProfile(profile)) {
            case "SOVEREIGN" -> SoundCue.PREVIEW_SOVEREIGN;
            case "HARP" -> SoundCue.PREVIEW_HARP;
            case "CRYSTAL" -> SoundCue.PREVIEW_CRYSTAL;
            default -> SoundCue.PREVIEW_CLASSIC;
        };
        playCue(cue);
    }

    private static void playCue(SoundCue cue) {
        Minecraft client = getMinecraftSafe();
        if (client == null || client.getSoundManager() == null) return;
        client.execute(() -> {
            try {
                SoundEvent sound;
                float pitch;
                switch (cue) {
                    case ALERT_SOVEREIGN:
                    case PREVIEW_SOVEREIGN:
                        sound = SoundEvents.AMETHYST_BLOCK_CHIME;
                        // Preview plays slightly higher than the alert: 1.45 against 1.35.
                        pitch = cue == SoundCue.PREVIEW_SOVEREIGN ? 1.45f : 1.35f;
                        break;
                    case ALERT_HARP:
                    case READY_HARP:
                    case PREVIEW_HARP:
                        sound = SoundEvents.NOTE_BLOCK_HARP.value();
                        // Example: READY_HARP plays at 1.85, PREVIEW_HARP at 1.5, ALERT_HARP at
                        // 1.35; the crystal branch follows the same pattern with 1.3 for its
                        // alert.
                        pitch = cue == SoundCue.READY_HARP ? 1.85f
                                : cue == SoundCue.PREVIEW_HARP ? 1.5f : 1.35f;
                        break;
                    case ALERT_CRYSTAL:
                    case READY_CRYSTAL:
                    case PREVIEW_CRYSTAL:
                        sound = SoundEvents.NOTE_BLOCK_BELL.value();
                        pitch = cue == SoundCue.READY_CRYSTAL ? 1.85f
                                : cue == SoundCue.PREVIEW_CRYSTAL ? 1.5f : 1.3f;
                        break;
                    case ALERT_CLASSIC:
                    case PREVIEW_CLASSIC:
                        sound = SoundEvents.NOTE_BLOCK_PLING.value();
                        pitch = cue == SoundCue.PREVIEW_CLASSIC ? 1.35f : 1.2f;
                        break;
                    // Ready cues for sovereign and classic use their own sounds rather than
                    // sharing the alert sound.
                    case READY_SOVEREIGN:
                        sound = SoundEvents.NOTE_BLOCK_CHIME.value();
                        pitch = 1.6f;
                        break;
                    case READY_CLASSIC:
                        sound = SoundEvents.EXPERIENCE_ORB_PICKUP;
                        pitch = 2.0f;
                        break;
                    default:
                        // All twelve cues have cases above, so this is only reached for a cue
                        // without one; the exception is caught below and nothing plays.
                        throw new MatchException(null, null);
                }
                client.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch));
            } catch (Exception ignored) {
            }
        });
    }
    
    /**
     * Sends a temporary message on the action-bar overlay.
     */
    public static void sendActionBarAlert(String itemName, long profit, double margin) {
        Minecraft client = getMinecraftSafe();
        if (client == null || client.player == null) return;
        // Example: 12000000 becomes "+12,000,000", and a margin of 12.34 becomes "12.3%".
        String profitFormatted = String.format(java.util.Locale.US, "+%,d", profit);
        String marginFormatted = String.format(java.util.Locale.US, "%.1f%%", margin);
        // Thresholds are checked highest first: 10,000,000 or more gets the top tag, 5,000,000 or
        // more the priority tag, anything lower the default tag. The § pairs are color and bold
        // formatting codes.
        String prefix = profit >= 10_000_000L ? "§6§l[⚡ TOP PRIORITY] "
            : profit >= 5_000_000L ? "§e§l[★ PRIORITY] " : "§6§l[SkyFlips Mobile] ";
        Component message = Component.literal(
            prefix + "§a" + profitFormatted + " §7(" + marginFormatted + ") §f" + (itemName != null ? itemName : "")
        );
        client.execute(() -> {
            try {
                // The player is checked again inside the task because it may be gone by the time
                // the queued task runs.
                if (client.player != null) {
                    client.player.sendOverlayMessage(message);
                }
            } catch (Exception ignored) { }
        });
    }
}

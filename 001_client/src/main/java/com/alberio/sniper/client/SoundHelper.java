/*
 * Plays UI sound cues and shows action-bar alerts on the Minecraft client, and forwards countdown
 * and ready beats to an optional listener for visual effects. Alert and ready chimes respect the
 * sound-alert setting and pick a cue from the effective sound profile, while preview chimes play
 * regardless of that setting. Each cue is turned into a sound event and pitch inside playCue. All
 * sound and chat calls are handed to the client thread with execute, and any exception they throw
 * there is swallowed so a failed sound never breaks the caller.
 */
package com.alberio.sniper.client;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public class SoundHelper {
    @FunctionalInterface
    public interface BeatListener { void onBeat(float pitch); }

    /**
     * Volatile so a listener set from one thread is seen by the threads calling playCountdownBeat
     * and playSnipeReadyChime; each caller copies it to a local before the null check so it cannot
     * change between check and call.
     */
    private static volatile BeatListener beatListener = null;

    public static void setBeatListener(BeatListener listener) {
        beatListener = listener;
    }

    /**
     * Returns null instead of throwing when the client instance cannot be obtained, letting every
     * caller simply return early.
     */
    private static Minecraft getMinecraftSafe() {
        try {
            return Minecraft.getInstance();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Plays a pitch-varied countdown beat.
     * Always notifies the beat listener, then plays
     * the sound only if sound alerts are enabled.
     *
     * @param pitch Pitch for the note-block pling (1.0 = normal).
     */
    public static void playCountdownBeat(float pitch) {
        // Always notify the visual listener
        BeatListener listener = beatListener;
        if (listener != null) listener.onBeat(pitch);

        if (!SniperConfigManager.isSoundAlerts()) return;
        Minecraft client = getMinecraftSafe();
        if (client == null || client.getSoundManager() == null) return;
        // The sound manager is used on the client thread; pitch is captured by the lambda, so the
        // queued task plays the value passed in.
        client.execute(() -> {
            try {
                client.getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_PLING, pitch));
            } catch (Exception ignored) {}
        });
    }

    /**
     * One cue per purpose and profile; the two switches in playCue cover every constant, so adding
     * a cue requires entries in both.
     */
    private enum SoundCue {
        ALERT_SOVEREIGN, ALERT_HARP, ALERT_CRYSTAL, ALERT_CLASSIC,
        READY_SOVEREIGN, READY_HARP, READY_CRYSTAL, READY_CLASSIC,
        PREVIEW_SOVEREIGN, PREVIEW_HARP, PREVIEW_CRYSTAL, PREVIEW_CLASSIC
    }

    public static void playAlertChime() {
        if (!SniperConfigManager.isSoundAlerts()) {
            return;
        }
        // Any profile string other than the three named ones falls to the classic cue.
        SoundCue cue = switch (SniperConfigManager.getEffectiveSoundProfile()) {
            case "SOVEREIGN" -> SoundCue.ALERT_SOVEREIGN;
            case "HARP" -> SoundCue.ALERT_HARP;
            case "CRYSTAL" -> SoundCue.ALERT_CRYSTAL;
            default -> SoundCue.ALERT_CLASSIC;
        };
        playCue(cue);
    }

    /**
     * Chime played when a snipe is ready.
     * Always notifies the beat listener with a high pitch.
     */
    public static void playSnipeReadyChime() {
        // Always trigger visual listener (high pitch = snipe ready)
        BeatListener listener = beatListener;
        if (listener != null) listener.onBeat(2.0f);

        if (!SniperConfigManager.isSoundAlerts()) {
            return;
        }
        SoundCue cue = switch (SniperConfigManager.getEffectiveSoundProfile()) {
            case "SOVEREIGN" -> SoundCue.READY_SOVEREIGN;
            case "HARP" -> SoundCue.READY_HARP;
            case "CRYSTAL" -> SoundCue.READY_CRYSTAL;
            default -> SoundCue.READY_CLASSIC;
        };
        playCue(cue);
    }

    /**
     * No sound-alert check here, so a preview is heard even when alerts are switched off.
     */
    public static void playPreviewChime(String profile) {
        SoundCue cue = switch (SniperConfigManager.normalizeSoundProfile(profile)) {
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
                // Several cues share one sound event and differ only in pitch, for example
                // ALERT_HARP and READY_HARP both use the harp note at 1.35 and 1.85.
                SoundEvent event = switch (cue) {
                    case ALERT_SOVEREIGN, PREVIEW_SOVEREIGN -> SoundEvents.AMETHYST_BLOCK_CHIME;
                    case ALERT_HARP, READY_HARP, PREVIEW_HARP -> SoundEvents.NOTE_BLOCK_HARP.value();
                    case ALERT_CRYSTAL, READY_CRYSTAL, PREVIEW_CRYSTAL -> SoundEvents.NOTE_BLOCK_BELL.value();
                    case ALERT_CLASSIC, PREVIEW_CLASSIC -> SoundEvents.NOTE_BLOCK_PLING.value();
                    case READY_SOVEREIGN -> SoundEvents.NOTE_BLOCK_CHIME.value();
                    case READY_CLASSIC -> SoundEvents.EXPERIENCE_ORB_PICKUP;
                };
                // Ready cues are pitched higher than alert cues of the same profile, and
                // READY_CLASSIC at 2.0 matches the pitch sent to the beat listener for a ready
                // snipe.
                float pitch = switch (cue) {
                    case ALERT_SOVEREIGN, ALERT_HARP -> 1.35f;
                    case ALERT_CRYSTAL -> 1.30f;
                    case ALERT_CLASSIC -> 1.20f;
                    case READY_SOVEREIGN -> 1.60f;
                    case READY_HARP, READY_CRYSTAL -> 1.85f;
                    case READY_CLASSIC -> 2.0f;
                    case PREVIEW_SOVEREIGN -> 1.45f;
                    case PREVIEW_HARP, PREVIEW_CRYSTAL -> 1.50f;
                    case PREVIEW_CLASSIC -> 1.35f;
                };
                client.getSoundManager().play(SimpleSoundInstance.forUI(event, pitch));
            } catch (Exception ignored) {}
        });
    }

    public static void sendActionBarAlert(String itemName, long profit, double margin) {
        Minecraft client = getMinecraftSafe();
        if (client == null || client.player == null) return;
        // Profit 7500000 and margin 12.345 format as "+7,500,000" and "12.3%"; Locale.US fixes the
        // comma grouping and the dot decimal separator.
        String profitFormatted = String.format(Locale.US, "+%,d", profit);
        String marginFormatted = String.format(Locale.US, "%.1f%%", margin);

        // Profit of 10,000,000 or more gets the top-priority tag, 5,000,000 up to that gets the
        // priority tag, and anything lower gets the plain tag; the § sequences are Minecraft
        // colour and bold codes.
        String prefix = profit >= 10_000_000L ? "§6§l[⚡ TOP PRIORITY] " : (profit >= 5_000_000L ? "§e§l[★ PRIORITY] " : "§6§l[SkyFlips] ");
        Component message = Component.literal(
            prefix + "§a" + profitFormatted +
            " §7(" + marginFormatted + ") §f" + (itemName != null ? itemName : "")
        );
        client.execute(() -> {
            try {
                // The player is checked again because it may have become null between scheduling
                // and running this task.
                if (client.player != null) {
                    client.player.sendOverlayMessage(message);
                }
            } catch (Exception ignored) {}
        });
    }
}

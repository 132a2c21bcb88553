/*
 * Cuts the client's memory and render load from a per-tick call. Each call first restores any
 * video options left on disk by an interrupted session, then clears other managers' caches when
 * the level object changes. While the boost is on, it lowers render options under load and, on
 * fixed tick intervals, discards armor-stand holograms, refreshes the heap subtitle and trims
 * chat. Throttling captures the player's particle and entity-distance options once on entry and
 * writes them to a JSON file through a single-thread executor. Every restore puts back the
 * captured values, clears the fields and queues deletion of that file. All state is static, so
 * every caller shares one throttle and one set of counters.
 */
package com.alberio.sniper.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alberio.sniper.client.gui.AuctionOverlayRenderer;
import com.alberio.sniper.client.gui.FlipScreen;
import com.alberio.sniper.client.mixin.ChatComponentAccessor;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side RAM and render-load optimizer.
 *
 * <p>Discards nearby armor stands whose nametags are dead-mob health holograms or damage splashes,
 * trims the chat history to 100 lines, lowers particles and entity distance scaling while fishing
 * combat is active or many entities are being rendered (with the original settings saved to disk so
 * they can be restored after an interrupted session), clears cached data on world switch and keeps
 * a cached heap usage subtitle.
 */
public class RamOptimizer {

    private static final Logger LOGGER = LoggerFactory.getLogger("ah_sniper_ram");
    /**
     * Pretty printing only affects the layout of the baseline file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The path is relative to the working directory. The file holds the options captured on
     * throttle entry, and recoverBaselineIfNeeded reads it at most once per run.
     */
    private static final java.nio.file.Path BASELINE_STATE_PATH = java.nio.file.Paths.get("config", "sb-sniper-ram-baseline.json");
    // One daemon thread runs the baseline file writes in the order they were submitted, so a
    // delete queued after a save cannot be overtaken by it.
    private static final java.util.concurrent.ExecutorService IO_EXECUTOR =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                // A daemon thread, so pending writes never keep the JVM alive at exit; shutdown
                // therefore deletes the file synchronously.
                Thread t = new Thread(r, "AH-Sniper-RamIO");
                t.setDaemon(true);
                return t;
            });

    // Hologram detection patterns
    public static final Pattern DEAD_MOB_PATTERN = Pattern.compile(
        "(?i)(?:^|.*[\\s\\[])0(?:\\.0)?\\s*(?:/\\s*\\d|\u2764).*|.*\\[DEAD\\].*"
    );
    /**
     * Matches text made only of the listed symbols, digits, commas, dots and spaces, with an
     * optional k/M/B suffix and one optional trailing symbol. For example "12,345" and "1.2k"
     * match, but "Zombie 5" does not.
     */
    public static final Pattern DAMAGE_SPLASH_PATTERN = Pattern.compile(
        "^[\u2727\u2726\u272f\u2742\u2694\u2604\u2764\ud83d\udd25\u26a1\\d,.\\s]+[kMB]?[\u2727\u2726\u272f\u2742\u2694\u2604\u2764\ud83d\udd25\u26a1]?$"
    );
    /**
     * Matches countdowns such as "12s" or "3.5s". These names are always spared and never treated
     * as dead holograms.
     */
    public static final Pattern FISHING_TIMER_PATTERN = Pattern.compile(
        "^\\d+(?:\\.\\d+)?s$"
    );

    // Internal state
    private static volatile boolean ramBoostEnabled = true;

    /**
     * Advances only on ticks where the boost is enabled, so the 10- and 600-tick schedules pause
     * while it is off. onDisconnect and shutdown reset it to 0.
     */
    private static int tickCounter = 0;
    /**
     * Compared by reference, so any new level object counts as a world switch, including the first
     * one after a disconnect has reset this to null.
     */
    private static Level lastLevel = null;

    // Adaptive Throttling Baseline Variables
    private static ParticleStatus baselineParticles = null;
    /**
     * A value of -1.0 means nothing was captured; restore and recovery apply a scaling only when
     * it is positive.
     */
    private static double baselineEntityDistanceScaling = -1.0;
    /**
     * True between capturing the baseline and restoring it, and guards against capturing the
     * already-lowered options a second time.
     */
    private static boolean throttled = false;
    /**
     * Reset to 40 on every tick that needs throttling, then counted down on calm ticks. After 40
     * decrements the next calm tick restores, which is about two seconds at 20 ticks per second.
     */
    private static int throttleHysteresisTicks = 0;
    /**
     * Set before the file is read, so recovery is attempted once per run even if reading fails.
     */
    private static boolean baselineRecoveryChecked = false;

    // Cached diagnostic subtitle string
    private static volatile String cachedRamSubtitle = "RAM: --/-- MB";

    /**
     * Returns the cached RAM usage subtitle.
     */
    public static String getRamUsageSubtitle() {
        return cachedRamSubtitle;
    }

    /**
     * Returns true if RAM Boost is currently enabled.
     */
    public static boolean isRamBoostEnabled() {
        return ramBoostEnabled;
    }

    /**
     * Sets the enabled state of RAM Boost optimizations.
     */
    public static void setRamBoostEnabled(boolean enabled) {
        // Turning the boost on only sets the flag. Turning it off restores any throttled options
        // at once and queues the file delete even when nothing was throttled.
        ramBoostEnabled = enabled;
        if (!enabled) {
            Minecraft client = Minecraft.getInstance();
            if (client != null) {
                restoreBaseline(client);
            }
        }
    }

    /**
     * Toggles ramBoostEnabled based on keybind trigger.
     */
    public static void toggleRamBoost(Minecraft client) {
        // The flag is flipped before the status text is built, so the message shows the new state.
        setRamBoostEnabled(!ramBoostEnabled);
        if (client != null && client.player != null) {
            // The § codes colour the text green for enabled and red for disabled in the overlay
            // line.
            String status = ramBoostEnabled ? "§aENABLED" : "§cDISABLED";
            client.player.sendOverlayMessage(Component.literal("§6[AH Sniper] RAM Boost: " + status));
        }
    }

    /**
     * Returns true if the stripped text looks like a dead mob's health hologram.
     */
    public static boolean isDeadMobHologram(String clean) {
        // Null and empty text are never treated as holograms.
        if (clean == null || clean.isEmpty()) return false;
        String trimmed = clean.trim();
        
        // Names containing "!!!" or equal to "!" are excluded before the pattern runs, so they are
        // never classed as dead even if they contain "0/".
        if (trimmed.contains("!!!") || trimmed.equals("!")) return false;
        if (FISHING_TIMER_PATTERN.matcher(trimmed).matches()) return false;
        
        return DEAD_MOB_PATTERN.matcher(trimmed).matches();
    }

    /**
     * Strips § formatting first, so coloured raw names are tested on their plain text.
     */
    public static boolean isDeadMobNametag(String rawText) {
        if (rawText == null || rawText.isEmpty()) return false;
        String stripped = ChatFormatting.stripFormatting(rawText);
        return isDeadMobHologram(stripped);
    }

    /**
     * Null and empty input return false.
     */
    public static boolean isDamageSplash(String clean) {
        if (clean == null || clean.isEmpty()) return false;
        String trimmed = clean.trim();
        
        // Any of these characters rules the text out at once, which keeps health bars such as
        // "5/10", bracketed tags, timers with colons and alert names away from the splash pattern.
        if (trimmed.contains("/") || trimmed.contains("[") || trimmed.contains("]") || trimmed.contains(":") || trimmed.contains("!")) return false;
        
        return DAMAGE_SPLASH_PATTERN.matcher(trimmed).matches();
    }

    /**
     * Same as isDamageSplash, but strips § formatting first.
     */
    public static boolean isDamageSplashText(String rawText) {
        if (rawText == null || rawText.isEmpty()) return false;
        String stripped = ChatFormatting.stripFormatting(rawText);
        return isDamageSplash(stripped);
    }

    /**
     * Reports whether a name must survive culling because it belongs to fishing: alerts,
     * countdowns or a sea creature name.
     */
    public static boolean isFishingProtectedName(String rawText) {
        if (rawText == null || rawText.isEmpty()) return false;
        String stripped = ChatFormatting.stripFormatting(rawText);
        if (stripped == null || stripped.isEmpty()) return false;
        // The text is lowercased with the ROOT locale before the sea creature check, so matching
        // does not depend on the user's locale.
        String lower = stripped.toLowerCase(Locale.ROOT).trim();
        
        // The alert and timer checks mirror the exclusions in isDeadMobHologram, so protected
        // names and dead holograms never overlap on these forms.
        if (lower.contains("!!!") || lower.equals("!")) return true;
        if (FISHING_TIMER_PATTERN.matcher(lower).matches()) return true;
        if (AutoFishingManager.isAnySeaCreature(lower)) return true;
        
        return false;
    }

    /**
     * Main tick-level RAM optimization handler.
     * Handles baseline recovery, world switch cleanup and context-aware adaptive rendering throttling.
     */
    public static void tick(Minecraft client) {
        // No work is done before a player and level exist, including recovery, so recovery waits
        // for the first in-world tick.
        if (client == null || client.player == null || client.level == null) return;

        // Runs before the enabled check, so options left over from a crashed session come back
        // even with the boost off.
        recoverBaselineIfNeeded(client);

        // World change cleanup
        if (client.level != lastLevel) {
            // lastLevel is updated first, so onWorldSwitch runs once per level change and not on
            // every tick.
            lastLevel = client.level;
            onWorldSwitch();
        }

        // World-switch cleanup above still runs while the boost is disabled; everything below does
        // not.
        if (!ramBoostEnabled) return;

        tickCounter++;

        // ── Context-aware Adaptive Throttling (Non-Blocking) ──────────────────
        checkAdaptiveThrottling(client);

        // ── Hologram discard and diagnostic caching every 10 ticks (~0.5s) ──
        if (tickCounter % 10 == 0) {
            // Runs every tenth enabled tick, so a stand survives at most about half a second past
            // its age thresholds.
            cullDeadHologramsAndDamageSplashes(client);
            
            // Cache diagnostic metrics
            long totalBytes = Runtime.getRuntime().totalMemory();
            // Heap used is totalMemory minus freeMemory, shown against maxMemory.
            long freeBytes = Runtime.getRuntime().freeMemory();
            long maxBytes = Runtime.getRuntime().maxMemory();
            // Worked example: total 2048 MB, free 512 MB and max 4096 MB give used 1536 MB and
            // 1536*100/4096 = 37 percent, because integer division truncates 37.5.
            long usedHeapMb = Math.max(0L, (totalBytes - freeBytes) / (1024L * 1024L));
            long maxHeapMb = Math.max(0L, maxBytes / (1024L * 1024L));
            // A max of 0 MB would divide by zero, so the percentage falls back to 0.
            long heapPercent = (maxHeapMb > 0) ? (usedHeapMb * 100 / maxHeapMb) : 0L;
            
            // The field is volatile, so other threads reading getRamUsageSubtitle see the whole
            // new string.
            cachedRamSubtitle = "RAM: " + usedHeapMb + "/" + maxHeapMb + "MB (" + heapPercent + "%)";
        }

        // ── Periodic chat history compacting every 600 ticks (~30 seconds) ──
        if (tickCounter % 600 == 0) {
            // Runs every 600th enabled tick.
            trimChatHistory(client);
        }
    }

    /**
     * Resets the per-session counters and restores any throttled settings; the file delete queued
     * by restoreBaseline still happens.
     */
    public static void onDisconnect() {
        // Clearing lastLevel makes the next joined level count as a switch, so the caches are
        // cleared again on rejoin.
        lastLevel = null;
        tickCounter = 0;
        cachedRamSubtitle = "RAM: --/-- MB";
        // Any failure while restoring is swallowed so the disconnect cleanup below still runs.
        try {
            net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
            if (client != null) {
                restoreBaseline(client);
            }
        } catch (Throwable t) {
            // ignore
        }
        // Clears the other managers' caches even when the level is unchanged.
        onWorldSwitch();
    }

    /**
     * Unlike onDisconnect, this leaves the cached subtitle and other managers' caches as they are.
     */
    public static void shutdown() {
        lastLevel = null;
        tickCounter = 0;
        try {
            net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
            if (client != null) {
                // The synchronous path is needed because an asynchronous delete may not run
                // before the game exits.
                restoreBaselineSync(client);
            } else {
                // Without a client, the options cannot be restored, but the file is still removed
                // so the next start does not reapply it.
                deleteBaselineStateSync();
            }
        } catch (Throwable t) {
            // ignore
        }
    }

    // ── State Backup Persistence Helpers (Asynchronous Non-Blocking I/O) ─────────

    private static void saveBaselineState(ParticleStatus particles, double entityDistanceScaling) {
        // A null particle status is left out of the JSON, and recovery then skips that option.
        JsonObject obj = new JsonObject();
        if (particles != null) {
            obj.addProperty("particles", particles.name());
        }
        // The scaling is always written; recovery ignores values that are not positive.
        obj.addProperty("entityDistanceScaling", entityDistanceScaling);
        String json = GSON.toJson(obj);
        // The JSON string is built on the calling thread, so the queued write never touches the
        // options objects.
        CompletableFuture.runAsync(() -> {
            try {
                java.nio.file.Path parent = BASELINE_STATE_PATH.getParent();
                if (parent != null && !java.nio.file.Files.exists(parent)) {
                    java.nio.file.Files.createDirectories(parent);
                }
                // Writing to a sibling .tmp file and then moving it means the real file is either
                // the old or the new full content, never a half-written one.
                java.nio.file.Path tmp = parent != null 
                    ? parent.resolve(BASELINE_STATE_PATH.getFileName().toString() + ".tmp") 
                    : java.nio.file.Paths.get(BASELINE_STATE_PATH.toString() + ".tmp");
                java.nio.file.Files.write(tmp, json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                try {
                    // Atomic move is tried first; where the file system rejects it, a plain
                    // replacing move is used.
                    java.nio.file.Files.move(tmp, BASELINE_STATE_PATH, 
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING, 
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE);
                } catch (Exception atomicEx) {
                    // If this move also fails, the outer catch drops the error and any older
                    // baseline file stays in place.
                    java.nio.file.Files.move(tmp, BASELINE_STATE_PATH, 
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (Throwable t) {
                // Silently ignore file persistence errors
            }
        }, IO_EXECUTOR);
    }

    /**
     * Queued on the same executor as saves, so it runs only after any earlier save has finished.
     */
    private static void deleteBaselineState() {
        CompletableFuture.runAsync(() -> {
            try {
                java.nio.file.Files.deleteIfExists(BASELINE_STATE_PATH);
            } catch (Throwable t) {
                // Silently ignore deletion errors
            }
        }, IO_EXECUTOR);
    }

    /**
     * Runs on the calling thread and blocks until the delete finishes; errors are ignored.
     */
    private static void deleteBaselineStateSync() {
        try {
            java.nio.file.Files.deleteIfExists(BASELINE_STATE_PATH);
        } catch (Throwable ignored) {}
    }

    /**
     * Reapplies options saved by a throttle that was never restored, for example after a crash,
     * and then removes the file.
     */
    public static void recoverBaselineIfNeeded(Minecraft client) {
        // A missing options object returns before the flag is set, so recovery is tried again on a
        // later tick.
        if (baselineRecoveryChecked || client == null || client.options == null) return;
        baselineRecoveryChecked = true;
        
        try {
            // No file means the last session ended unthrottled or restored normally.
            if (!java.nio.file.Files.exists(BASELINE_STATE_PATH)) return;
            String content = new String(java.nio.file.Files.readAllBytes(BASELINE_STATE_PATH), java.nio.charset.StandardCharsets.UTF_8);
            JsonElement parsed = JsonParser.parseString(content);
            if (parsed != null && parsed.isJsonObject()) {
                JsonObject obj = parsed.getAsJsonObject();
                
                // An unknown enum name raises IllegalArgumentException, which is caught so the
                // scaling can still be restored.
                String particlesName = JsonUtil.getString(obj, "particles", "");
                if (!particlesName.isEmpty()) {
                    try {
                        client.options.particles().set(ParticleStatus.valueOf(particlesName));
                    } catch (IllegalArgumentException ignored) {}
                }
                
                double scaling = JsonUtil.getDouble(obj, "entityDistanceScaling", -1.0);
                // The default of -1.0 and any value that is not positive leave the current scaling
                // unchanged.
                if (scaling > 0) {
                    client.options.entityDistanceScaling().set(scaling);
                }
            }
            
            // The file is deleted after a successful read, and also on any read or parse error, so
            // a bad file is never retried.
            deleteBaselineState();
            LOGGER.info("[AH Sniper] Recovered video settings baseline after an interrupted RAM Boost session.");
        } catch (Throwable ignored) {
            // Clean up unreadable files
            deleteBaselineState();
        }
    }

    // ── Adaptive Particle & Render Throttling ────────────────────────────────────

    private static void checkAdaptiveThrottling(Minecraft client) {
        // Throttling is needed when auto fishing is in its combat spam state or when more than 120
        // entities are being rendered.
        if (client.options == null) return;

        // Combat mode needs both an active fisher and the COMBAT_SPAM state.
        boolean combatMode = AutoFishingManager.isActive()
                && AutoFishingManager.getState() == AutoFishingManager.State.COMBAT_SPAM;

        // Any failure while iterating leaves this false, so only combat mode can then trigger
        // throttling.
        boolean highEntityCrowd = false;
        try {
            int entityCount = 0;
            for (Entity ignored : client.level.entitiesForRendering()) {
                entityCount++;
                // Counting stops at the 121st entity, so a large crowd costs at most 121 steps.
                if (entityCount > 120) {
                    highEntityCrowd = true;
                    break;
                }
            }
        } catch (Throwable ignored) {}

        // Both triggers share one cooldown: whichever is active keeps the timer at 40.
        boolean shouldThrottle = combatMode || highEntityCrowd;

        if (shouldThrottle) {
            throttleHysteresisTicks = 40; // 2-second total cooldown window
            // Options are captured only on the transition into throttling; later throttled ticks
            // just refresh the cooldown.
            if (!throttled) {
                try {
                    // If reading or setting any option throws, throttled stays false and the next
                    // throttled tick tries the capture again.
                    baselineParticles = client.options.particles().get();
                    baselineEntityDistanceScaling = client.options.entityDistanceScaling().get();
                    
                    // Save baseline parameters asynchronously to disk for crash recovery
                    saveBaselineState(baselineParticles, baselineEntityDistanceScaling);

                    // Reduce particles while throttled
                    client.options.particles().set(ParticleStatus.MINIMAL);
                    // Reduce entity distance scaling to 45% during combat or crowds
                    client.options.entityDistanceScaling().set(0.45);
                    throttled = true;
                } catch (Throwable ignored) {}
            }
        } else {
            // Calm ticks do nothing unless a throttle is active.
            if (throttled) {
                // The countdown goes from 40 to 0 over 40 calm ticks, and the 41st calm tick
                // restores; any throttled tick in between resets it to 40.
                if (throttleHysteresisTicks > 0) {
                    throttleHysteresisTicks--;
                } else {
                    // Restoring also clears the fields and queues the file delete, so the next
                    // throttle captures fresh values.
                    restoreBaseline(client);
                }
            }
        }
    }

    /**
     * Options are written back only while throttled; the fields are reset and the delete is queued
     * in every case.
     */
    public static void restoreBaseline(Minecraft client) {
        // Checking throttled prevents writing stale or default values over settings the user
        // changed while unthrottled.
        if (throttled && client != null && client.options != null) {
            try {
                if (baselineParticles != null) {
                    client.options.particles().set(baselineParticles);
                }
                // A non-positive scaling means none was captured, so the current value is kept.
                if (baselineEntityDistanceScaling > 0) {
                    client.options.entityDistanceScaling().set(baselineEntityDistanceScaling);
                }
            } catch (Throwable ignored) {}
        }
        // The reset happens even if writing the options threw, so a failed restore is not retried.
        throttled = false;
        baselineParticles = null;
        baselineEntityDistanceScaling = -1.0;
        throttleHysteresisTicks = 0;
        
        // Erase on-disk recovery baseline file asynchronously
        deleteBaselineState();
    }

    /**
     * Shutdown path: restores options and removes the on-disk baseline
     * synchronously so crash recovery cannot undo a normal session.
     */
    private static void restoreBaselineSync(net.minecraft.client.Minecraft client) {
        // restoreBaseline also queues an asynchronous delete, which is harmless if it runs after
        // the file is already gone.
        restoreBaseline(client);
        // The synchronous delete runs after the options are restored.
        deleteBaselineStateSync();
    }

    // ── Hologram Discard ─────────────────────────────────────────────────────────

    /**
     * Discards nearby floating dead-mob and damage splash armor stands, sparing those near the fishing hook.
     */
    private static void cullDeadHologramsAndDamageSplashes(Minecraft client) {
        // Defensive recheck, since the method can also be reached apart from tick's own null
        // guard.
        if (client.player == null || client.level == null) return;

        double ppx = client.player.getX();
        double ppy = client.player.getY();
        double ppz = client.player.getZ();
        
        // Distances are compared squared, so 32 blocks becomes 1024 and no square root is needed.
        double rangeSq = 32.0 * 32.0;

        // With no hook, the zero coordinates below are never read, because the hook test is
        // skipped.
        Entity hook = client.player.fishing;
        // The spared area around the hook has a radius of 6 blocks, compared against 36.
        double hx = hook != null ? hook.getX() : 0.0;
        double hy = hook != null ? hook.getY() : 0.0;
        double hz = hook != null ? hook.getZ() : 0.0;
        double hookRadiusSq = 6.0 * 6.0;

        try {
            for (Entity entity : client.level.entitiesForRendering()) {
                if (entity instanceof ArmorStand stand) {
                    // Stands younger than 4 ticks are skipped, so their names have time to arrive
                    // before they are judged.
                    if (stand.isRemoved() || stand.tickCount < 4) {
                        continue;
                    }

                    double dx = stand.getX() - ppx;
                    double dy = stand.getY() - ppy;
                    double dz = stand.getZ() - ppz;
                    // Only stands within 32 blocks of the player are considered.
                    if (dx * dx + dy * dy + dz * dz > rangeSq) {
                        continue;
                    }

                    // Stands within 6 blocks of the hook are never discarded, whatever their name.
                    if (hook != null) {
                        double hdx = stand.getX() - hx;
                        double hdy = stand.getY() - hy;
                        double hdz = stand.getZ() - hz;
                        if (hdx * hdx + hdy * hdy + hdz * hdz <= hookRadiusSq) {
                            continue;
                        }
                    }

                    // Unnamed stands are left alone.
                    Component customName = stand.getCustomName();
                    if (customName == null) continue;
                    String clean = ChatFormatting.stripFormatting(customName.getString());
                    if (clean == null || clean.isEmpty()) continue;
                    
                    // These checks repeat isFishingProtectedName's rules on the unlowered text, so
                    // fishing alerts, timers and sea creature names are never removed.
                    if (clean.contains("!!!") || clean.trim().equals("!")) {
                        continue;
                    }
                    if (FISHING_TIMER_PATTERN.matcher(clean.trim()).matches()) {
                        continue;
                    }
                    // Names that are protected sea creatures are skipped before the dead-mob test,
                    // which would otherwise match a name like "... 0/".
                    if (AutoFishingManager.isAnySeaCreature(clean)) {
                        continue;
                    }

                    // 1. Check for dead mob hologram format
                    if (isDeadMobHologram(clean)) {
                        // Dead-mob holograms are discarded whether or not the stand is visible.
                        stand.discard();
                        continue;
                    }

                    // 2. Check for pure damage splash particle hologram
                    if (stand.isInvisible()) {
                        // Damage splashes must also be invisible and at least 12 ticks old, which
                        // is stricter than the 4-tick minimum for dead holograms.
                        if (stand.tickCount >= 12) {
                            if (isDamageSplash(clean)) {
                                // The splash test rejects text containing "/", "[", "]", ":" or
                                // "!" before matching.
                                stand.discard();
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    // ── Chat History Compaction ────────────────────────────────────────────────

    public static void trimChatHistory(Minecraft client) {
        // Keeps at most 100 entries in both the full and the wrapped message lists, removing from
        // the end of each list until 100 remain.
        if (client == null || client.gui == null || client.gui.getChat() == null) return;
        try {
            // The lists are reached through the mixin accessor; if the chat component does not
            // implement it, nothing is trimmed.
            if (client.gui.getChat() instanceof ChatComponentAccessor accessor) {
                List<?> all = accessor.getAllMessages();
                if (all != null) {
                    while (all.size() > 100) all.remove(all.size() - 1);
                }
                // The wrapped list is trimmed separately, because one message can fill several
                // lines there.
                List<?> trimmed = accessor.getTrimmedMessages();
                if (trimmed != null) {
                    while (trimmed.size() > 100) trimmed.remove(trimmed.size() - 1);
                }
            }
        } catch (Throwable ignored) {}
    }

    // ── World Change Cleanup ──────────────────────────────────────────────────

    public static void onWorldSwitch() {
        // The four cleanups share one try, so if one throws, the later ones in the list are
        // skipped.
        try {
            AuctionOverlayRenderer.clearLastInspectedFlip();
            AutoInspectManager.clearCache();
            AutoInspectManager.clearQueue();
            FlipScreen.clearVanished();
        } catch (Throwable ignored) {}
    }

    // ── GC & OS Memory Working Set Trimming (on a background thread) ───────────────

    /**
     * Triggers GC and attempts OS working-set memory reduction asynchronously.
     */
    public static long cleanMemoryNow(boolean notify) {
        // The heap is measured on the calling thread before the GC, so freed memory is relative to
        // the moment of the call.
        final long beforeBytes = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

        // No executor is given, so the work runs on the common ForkJoin pool, not the
        // single-thread IO executor.
        CompletableFuture.runAsync(() -> {
            try {
                // 1. Call Java Garbage Collection
                System.gc();

                // 2. Attempt Windows OS System Working Set Trimming via JNA reflection
                tryTrimWindowsWorkingSet();
            } catch (Throwable t) {
                // ignore
            }

            // 3. Measure results
            final long afterBytes = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
            // Freed memory is clamped at 0, so growth during the collection never shows as a
            // negative number.
            final long freedMb = Math.max(0L, (beforeBytes - afterBytes) / (1024L * 1024L));
            final long usedHeapMb = Math.max(0L, afterBytes / (1024L * 1024L));
            final long maxHeapMb = Math.max(0L, Runtime.getRuntime().maxMemory() / (1024L * 1024L));

            if (notify) {
                try {
                    Minecraft client = Minecraft.getInstance();
                    if (client != null) {
                        // The overlay message is posted back to the client thread through execute,
                        // since the player is touched there.
                        client.execute(() -> {
                            if (client.player != null) {
                                client.player.sendOverlayMessage(
                                        Component.literal(String.format(Locale.ROOT,
                                                "§a[⚡ RAM Boost] Freed %d MB §7(Heap: %d / %d MB)",
                                                freedMb, usedHeapMb, maxHeapMb))
                                );
                            }
                        });
                    }
                } catch (Throwable ignored) {}
            }
        });

        // The method always returns 0; the real freed amount is only reported through the overlay
        // message.
        return 0; // Executing asynchronously; return 0 to avoid blocking Minecraft Main Thread
    }

    /**
     * Asks Windows to reduce the process working set to its minimum.
     */
    private static void tryTrimWindowsWorkingSet() {
        try {
            // A missing os.name property becomes an empty string, which contains no "win", so
            // non-Windows systems return early.
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            if (!os.contains("win")) return;

            // Use JNA reflection to avoid hard-linking if missing
            Class<?> psapiClass = Class.forName("com.sun.jna.platform.win32.Psapi");
            // The classes are looked up by name, so without the JNA platform library
            // ClassNotFoundException is thrown and caught below.
            Class<?> kernel32Class = Class.forName("com.sun.jna.platform.win32.Kernel32");
            
            // INSTANCE is a static field, so null is passed as the object.
            Object psapi = psapiClass.getField("INSTANCE").get(null);
            Object kernel32 = kernel32Class.getField("INSTANCE").get(null);
            
            // Get current process handle
            java.lang.reflect.Method getCurrentProcess = kernel32Class.getMethod("GetCurrentProcess");
            // GetCurrentProcess returns a pseudo-handle for this process, passed straight to
            // EmptyWorkingSet.
            Object processHandle = getCurrentProcess.invoke(kernel32);
            
            // Empty working set
            java.lang.reflect.Method emptyWorkingSet = psapiClass.getMethod("EmptyWorkingSet", 
                    Class.forName("com.sun.jna.platform.win32.WinNT$HANDLE"));
            // The Boolean result is ignored, and the debug line below is logged whenever the call
            // returns without throwing.
            emptyWorkingSet.invoke(psapi, processHandle);
            
            LOGGER.debug("[AH Sniper] Windows working set trimmed via JNA.");
        } catch (Throwable t) {
            // Gracefully fall back if JNA platform is missing
        }
    }
}

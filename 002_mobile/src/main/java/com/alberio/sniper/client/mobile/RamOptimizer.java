/*
 * Keeps the game client lighter on memory while it runs. Each tick runs a throttle that lowers
 * particle and entity-distance settings during fishing combat, crowding or heap pressure, and puts
 * them back after a calm spell. Every tenth tick it also discards dead-mob and damage-splash
 * armor-stand labels and refreshes a cached heap readout. Before any setting is lowered, the
 * original values go to a JSON file in the config folder, so a later session can restore them if
 * this one ends while throttled. All state lives in static fields, while file writes and
 * System.gc() run on two single daemon threads.
 */
package com.alberio.sniper.client.mobile;

import com.alberio.sniper.client.mobile.gui.MobileAuctionOverlayRenderer;
import com.alberio.sniper.client.mobile.gui.MobileFlipScreen;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-wide memory guard: adaptive particle/entity-distance throttling with an
 * on-disk crash-recovery baseline, culling of dead-mob holograms and damage splashes,
 * chat history trimming and a rate-limited manual GC.
 */
public class RamOptimizer {
    private static final Logger LOGGER = LoggerFactory.getLogger("ah_sniper_mobile_ram");
    private static final com.google.gson.Gson GSON = new com.google.gson.GsonBuilder().setPrettyPrinting().create();
    /**
     * Relative path, so the file lands in a config folder under the process working directory.
     */
    private static final java.nio.file.Path BASELINE_STATE_PATH = java.nio.file.Paths.get("config", "sb-sniper-mobile-ram-baseline.json");

    /**
     * A manual GC is refused until 30 seconds have passed since the last accepted request.
     */
    private static final long GC_COOLDOWN_MS = 30_000L;

    /**
     * Having a single thread means saves and deletes of the baseline file run in the order they
     * were submitted, so a delete queued after a save cannot be overtaken by it; being daemon, the
     * thread does not keep the JVM alive.
     */
    private static final java.util.concurrent.ExecutorService IO_EXECUTOR =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "AH-Sniper-Mobile-RamIO");
                t.setDaemon(true);
                return t;
            });

    // Dedicated single-threaded executor for System.gc(); together with the in-flight
    // guard and cooldown it keeps GC requests from piling up.
    private static final java.util.concurrent.ExecutorService GC_EXECUTOR =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "AH-Sniper-Mobile-RamGC");
                t.setDaemon(true);
                return t;
            });

    // "0.0 / 80 ❤", "[0/20]", "0 [DEAD]", "0.0 /20", etc. — hologram mobs reduced
    // to 0 HP, ready to be culled.
    public static final java.util.regex.Pattern DEAD_MOB_PATTERN = java.util.regex.Pattern.compile(
            "(?i)(?:^|.*[\\s\\[])0(?:\\.0)?\\s*(?:/\\s*\\d|❤).*|.*\\[DEAD\\].*"
    );

    // Floating damage numbers shown above struck mobs: "✧920k", "21,495".
    public static final java.util.regex.Pattern DAMAGE_SPLASH_PATTERN = java.util.regex.Pattern.compile(
            "^[✧✦✯❂⚔☄❤🔥⚡\\d,.\\s]+[kMB]?[✧✦✯❂⚔☄❤🔥⚡]?$"
    );

    // Fishing hook timer text: "3.9s", "2s". Never culled.
    public static final java.util.regex.Pattern FISHING_TIMER_PATTERN = java.util.regex.Pattern.compile(
            "^\\d+(?:\\.\\d+)?s$");

    /**
     * Read on every tick; when false, tick still handles world switches and baseline recovery but
     * skips throttling, culling and the RAM readout.
     */
    private static volatile boolean ramBoostEnabled = true;

    /**
     * Only advances while RAM Boost is on and drives the every-10-ticks and every-600-ticks
     * schedules; disconnect and shutdown reset it to 0.
     */
    private static int tickCounter = 0;
    /**
     * Compared by identity in tick, so any new Level object counts as a world switch.
     */
    private static net.minecraft.world.level.Level lastLevel = null;

    // Baseline video settings captured before adaptive throttling — restored as
    // soon as conditions calm down.
    private static net.minecraft.server.level.ParticleStatus baselineParticles = null;
    /**
     * Negative means no baseline has been captured; restoreBaselineOptions writes it back only
     * when it is positive.
     */
    private static double baselineEntityDistanceScaling = -1.0;
    private static boolean throttled = false;
    /**
     * Counts calm ticks still to wait before restoring; each throttling tick sets it back to 40.
     */
    private static int throttleHysteresisTicks = 0;
    /**
     * Crowd density is sampled only every tenth tick, so this carries the last sample across the
     * ticks in between.
     */
    private static boolean lastHighCrowd = false;
    /**
     * One-shot per class load; disconnect and shutdown never clear it, so recovery runs at most
     * once per game launch.
     */
    private static boolean baselineRecoveryChecked = false;

    /**
     * Rebuilt every tenth tick in tick, so callers get a value up to half a second old without
     * querying the runtime themselves.
     */
    private static volatile String cachedRamSubtitle = "RAM: --/-- MB";

    /**
     * True from the moment a GC request is accepted until its task finishes, so only one GC is
     * ever queued or running.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean gcRunning = new java.util.concurrent.atomic.AtomicBoolean(false);
    /**
     * Starts at 0, so the first request is never held back by the cooldown.
     */
    private static final java.util.concurrent.atomic.AtomicLong lastGcTimeMs = new java.util.concurrent.atomic.AtomicLong(0);

    public static String getRamUsageSubtitle() {
        return cachedRamSubtitle;
    }

    public static boolean isRamBoostEnabled() {
        return ramBoostEnabled;
    }

    public static void setRamBoostEnabled(boolean enabled) {
        ramBoostEnabled = enabled;
        // restoreBaseline also clears the throttle state and queues deletion of the baseline file,
        // even when nothing was throttled.
        if (!enabled) {
            // Restore throttled video settings immediately when turned off
            try {
                net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
                if (client != null) {
                    restoreBaseline(client);
                }
            } catch (Throwable ignored) {}
        }
    }

    public static void toggleRamBoost(net.minecraft.client.Minecraft client) {
        // The message reads the field after setRamBoostEnabled has flipped it, so it shows the new
        // state.
        setRamBoostEnabled(!ramBoostEnabled);
        if (client != null && client.player != null) {
            String status = ramBoostEnabled ? "§aENABLED" : "§cDISABLED";
            client.player.sendOverlayMessage(net.minecraft.network.chat.Component.literal("§6[SkyFlips Mobile] RAM Boost: " + status));
        }
    }

    /** Hologram mobs reduced to 0 HP marked for cleanup ("[0/20]", "0 [DEAD]"). */
    public static boolean isDeadMobHologram(String clean) {
        if (clean == null || clean.isEmpty()) return false;
        String trimmed = clean.trim();
        // Fishing alerts are excluded before the regex, because text such as "!" must never be
        // culled.
        if (trimmed.contains("!!!") || trimmed.equals("!")) return false;
        if (FISHING_TIMER_PATTERN.matcher(trimmed).matches()) return false;
        // Example: "0.0 / 80 ❤" matches because the leading 0.0 is followed by "/ 8"; "10/20" does
        // not, since the 0 is neither at the start nor after a space or "[". "[DEAD]" matches in
        // any case because of (?i).
        return DEAD_MOB_PATTERN.matcher(trimmed).matches();
    }

    public static boolean isDeadMobNametag(String rawText) {
        if (rawText == null || rawText.isEmpty()) return false;
        // Formatting codes are stripped so the patterns see only the visible text.
        String stripped = net.minecraft.ChatFormatting.stripFormatting(rawText);
        return isDeadMobHologram(stripped);
    }

    /**
     * Floating damage numbers ("✧920k", "21,495"). Text containing "/", "[", "]",
     * ":" or "!" is never treated as a damage splash.
     */
    public static boolean isDamageSplash(String clean) {
        if (clean == null || clean.isEmpty()) return false;
        String trimmed = clean.trim();
        // These characters appear in health bars and alerts, so excluding them keeps "[0/20]" or
        // "!" out of the looser damage pattern.
        if (trimmed.contains("/") || trimmed.contains("[") || trimmed.contains("]")
                || trimmed.contains(":") || trimmed.contains("!")) return false;
        // Example: "21,495" matches as digits and commas; "✧920k" matches as symbol, digits and
        // the k suffix.
        return DAMAGE_SPLASH_PATTERN.matcher(trimmed).matches();
    }

    public static boolean isDamageSplashText(String rawText) {
        if (rawText == null || rawText.isEmpty()) return false;
        String stripped = net.minecraft.ChatFormatting.stripFormatting(rawText);
        return isDamageSplash(stripped);
    }

    /**
     * Fishing-related labels that must stay visible: "!!!"/"!" alerts, hook timers
     * ("3.9s", "2s") and sea creature names.
     */
    public static boolean isFishingProtectedName(String rawText) {
        if (rawText == null || rawText.isEmpty()) return false;
        String stripped = net.minecraft.ChatFormatting.stripFormatting(rawText);
        if (stripped == null || stripped.isEmpty()) return false;
        // Lowercased and trimmed before the checks, so the sea-creature lookup receives lowercase
        // text.
        String lower = stripped.toLowerCase(Locale.ROOT).trim();
        if (lower.contains("!!!") || lower.equals("!")) return true;
        if (FISHING_TIMER_PATTERN.matcher(lower).matches()) return true;
        return AutoFishingManager.isAnySeaCreature(lower);
    }

    /**
     * More than 120 rendered entities counts as a crowd; counting stops at 121, so huge worlds
     * cost no more to check.
     */
    private static final int ENTITY_CROWDED_THRESHOLD = 120;

    public static void tick(net.minecraft.client.Minecraft client) {
        // Clearing lastLevel here makes the next loaded world count as a switch, even if the same
        // Level object returns.
        if (client == null || client.player == null || client.level == null) {
            lastLevel = null;
            return;
        }

        // Runs before the enabled check, so settings left lowered by an interrupted session come
        // back even when RAM Boost is off.
        recoverBaselineIfNeeded(client);

        if (client.level != lastLevel) {
            lastLevel = client.level;
            onWorldSwitch();
        }

        // Placed after the world-switch handling, so the caches are cleared on a world change even
        // with the boost disabled.
        if (!ramBoostEnabled) return;

        tickCounter++;

        // Evaluate throttling conditions
        checkAdaptiveThrottling(client);

        // Prune hologram mob name tags & damage splash text every 10 ticks (0.5s)
        if (tickCounter % 10 == 0) {
            cullDeadHologramsAndDamageSplashes(client);

            long total = Runtime.getRuntime().totalMemory();
            long free = Runtime.getRuntime().freeMemory();
            long max = Runtime.getRuntime().maxMemory();
            long usedMb = Math.max(0, (total - free) / (1024 * 1024));
            long maxMb = Math.max(0, max / (1024 * 1024));
            // Example: 1536 MB used of 4096 MB max gives 153600 / 4096 = 37 with integer division;
            // a max of 0 reports 0% instead of dividing by zero.
            long pct = maxMb > 0 ? (usedMb * 100 / maxMb) : 0;
            cachedRamSubtitle = "RAM: " + usedMb + "/" + maxMb + "MB (" + pct + "%)";
        }

        // Standard chat history cleanup every 600 ticks (30s)
        if (tickCounter % 600 == 0) {
            // trimChatHistory caps the stored and displayed lines at 100 each.
            trimChatHistory(client);
        }
    }

    /**
     * Resets the per-session counters and restores any throttled settings; the executors stay
     * running, so the file delete queued by restoreBaseline still happens.
     */
    public static void onDisconnect() {
        lastLevel = null;
        tickCounter = 0;
        lastHighCrowd = false;
        cachedRamSubtitle = "RAM: --/-- MB";
        try {
            net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
            if (client != null) {
                restoreBaseline(client);
            }
        } catch (Throwable t) {
            // ignore
        }
        onWorldSwitch();
    }

    public static void shutdown() {
        lastLevel = null;
        tickCounter = 0;
        lastHighCrowd = false;
        try {
            net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
            if (client != null) {
                // The synchronous path is needed because the executors are shut down next, and
                // shutdownNow would drop a delete still waiting in the queue.
                restoreBaselineSync(client);
            } else {
                deleteBaselineStateSync();
            }
        } catch (Throwable t) {
            // ignore
        }
        // After this, saveBaselineState, deleteBaselineState and cleanMemoryNow all return early
        // on their isShutdown checks.
        IO_EXECUTOR.shutdownNow();
        GC_EXECUTOR.shutdownNow();
    }

    /**
     * Persists the captured baseline video settings to disk so that, even if the
     * game crashes or is force-killed while throttled, the real graphics settings
     * are recovered on the next start (see recoverBaselineIfNeeded). The write runs
     * on the IO executor through a temp file and a move.
     */
    private static void saveBaselineState(net.minecraft.server.level.ParticleStatus particles, double entityDistanceScaling) {
        com.google.gson.JsonObject obj = new com.google.gson.JsonObject();
        if (particles != null) {
            // Particles are written only when known, while the entity distance is always written,
            // including the -1.0 sentinel.
            obj.addProperty("particles", particles.name());
        }
        obj.addProperty("entityDistanceScaling", entityDistanceScaling);
        
        // Serialized on the calling thread, so the background task works only on a finished
        // string.
        String json = GSON.toJson(obj);
        if (IO_EXECUTOR.isShutdown()) return;
        IO_EXECUTOR.execute(() -> {
            try {
                java.nio.file.Path parent = BASELINE_STATE_PATH.getParent();
                if (parent != null && !java.nio.file.Files.exists(parent)) {
                    java.nio.file.Files.createDirectories(parent);
                }
                // The temp file sits in the same directory as the target so the following move can
                // be atomic.
                java.nio.file.Path tmp = parent != null
                        ? parent.resolve(BASELINE_STATE_PATH.getFileName().toString() + ".tmp")
                        : java.nio.file.Paths.get(BASELINE_STATE_PATH.toString() + ".tmp");
                java.nio.file.Files.write(tmp, json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                try {
                    // An atomic move keeps a reader from ever seeing a half-written file; if the
                    // file system cannot do that, a plain replacing move is used.
                    java.nio.file.Files.move(tmp, BASELINE_STATE_PATH, java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
                } catch (Exception atomicEx) {
                    java.nio.file.Files.move(tmp, BASELINE_STATE_PATH, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (Throwable ignored) {}
        });
    }

    private static void deleteBaselineState() {
        if (IO_EXECUTOR.isShutdown()) return;
        IO_EXECUTOR.execute(() -> {
            deleteBaselineStateSync();
        });
    }

    private static void deleteBaselineStateSync() {
        try {
            java.nio.file.Files.deleteIfExists(BASELINE_STATE_PATH);
        } catch (Throwable ignored) {}
    }

    /**
     * Called from every {@code tick()}, but does its work only once per session, as
     * soon as the client options are available. Restores settings left in the
     * baseline file by an interrupted session and then deletes the file.
     */
    public static void recoverBaselineIfNeeded(net.minecraft.client.Minecraft client) {
        if (baselineRecoveryChecked || client == null || client.options == null) return;
        // Set before any file work, so a failed read or parse is not retried on every tick.
        baselineRecoveryChecked = true;

        try {
            if (!java.nio.file.Files.exists(BASELINE_STATE_PATH)) return;

            String content = new String(java.nio.file.Files.readAllBytes(BASELINE_STATE_PATH), java.nio.charset.StandardCharsets.UTF_8);
            com.google.gson.JsonElement parsed = com.google.gson.JsonParser.parseString(content);
            boolean restored = false;
            if (parsed != null && parsed.isJsonObject()) {
                com.google.gson.JsonObject obj = parsed.getAsJsonObject();
                String particlesName = JsonUtil.getString(obj, "particles", "");
                if (!particlesName.isEmpty()) {
                    try {
                        // valueOf throws for an unknown name, which skips only the particle
                        // setting and still lets the distance be restored.
                        client.options.particles().set(net.minecraft.server.level.ParticleStatus.valueOf(particlesName));
                        restored = true;
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                double scaling = JsonUtil.getDouble(obj, "entityDistanceScaling", -1.0);
                // Values below 0.5, including the -1.0 sentinel, are ignored, which matches the
                // 0.5 floor the throttle itself uses.
                if (scaling >= 0.5) {
                    client.options.entityDistanceScaling().set(scaling);
                    restored = true;
                }
            }
            if (restored) {
                // Options are saved only when at least one value was applied.
                client.options.save();
            }
            
            // Always clean up the state file after its single use
            deleteBaselineState();
            LOGGER.info("[SkyFlips Mobile] Recovered video settings baseline after an interrupted RAM Boost session.");
        } catch (Throwable ignored) {
            // An unreadable or corrupt file is also deleted, so it cannot fail again on a later
            // launch.
            deleteBaselineState();
        }
    }

    /**
     * Adaptive throttling watcher — drops particles and entity distance during
     * fishing combat, heavy crowd density or high heap pressure, and restores the
     * baseline settings after a 2-second hysteresis window when calm.
     */
    private static void checkAdaptiveThrottling(net.minecraft.client.Minecraft client) {
        if (client.options == null || client.level == null) return;

        boolean inCombat = AutoFishingManager.isActive()
                && AutoFishingManager.getState() == AutoFishingManager.State.COMBAT_SPAM;

        // Shares the tickCounter already advanced in tick, so crowd sampling happens on the same
        // ticks as culling.
        if (tickCounter % 10 == 0) {
            boolean highCrowd = false;
            try {
                int entityCount = 0;
                for (net.minecraft.world.entity.Entity ignored :
                        client.level.entitiesForRendering()) {
                    entityCount++;
                    if (entityCount > ENTITY_CROWDED_THRESHOLD) {
                        highCrowd = true;
                        break;
                    }
                }
            } catch (Throwable ignored) {}
            lastHighCrowd = highCrowd;
        }

        // Check heap memory usage
        long total = Runtime.getRuntime().totalMemory();
        long free = Runtime.getRuntime().freeMemory();
        long max = Runtime.getRuntime().maxMemory();
        double heapRatio = max > 0 ? (double) Math.max(0, total - free) / max : 0.0;
        // Example: 3400 MB used of a 4000 MB max gives 0.85, which is just enough to throttle.
        boolean highHeapPressure = heapRatio >= 0.85;

        boolean shouldThrottle = inCombat || lastHighCrowd || highHeapPressure;

        if (shouldThrottle) {
            // Restoring therefore needs 40 calm ticks to count down plus one more to act, about
            // two seconds, and any new trigger restarts the wait.
            throttleHysteresisTicks = 40; // Reset hysteresis window (40 ticks)
            if (!throttled) {
                // Capture baseline settings before throttling
                try {
                    // The baseline is captured only on the transition into throttling, so later
                    // throttled ticks do not overwrite it with lowered values.
                    baselineParticles = client.options.particles().get();
                    baselineEntityDistanceScaling = client.options.entityDistanceScaling().get();
                    // Written before the options are changed, so the file exists before any
                    // lowered value can be saved by the game.
                    saveBaselineState(baselineParticles, baselineEntityDistanceScaling);

                    client.options.particles().set(net.minecraft.server.level.ParticleStatus.MINIMAL);
                    // A user setting of 0.5 or below is left as it is.
                    if (baselineEntityDistanceScaling > 0.5) {
                        client.options.entityDistanceScaling().set(0.5);
                    }
                    throttled = true;
                } catch (Throwable ignored) {}
            }
        } else {
            if (throttled) {
                if (throttleHysteresisTicks > 0) {
                    throttleHysteresisTicks--;
                } else {
                    // Restore baseline video settings
                    restoreBaseline(client);
                }
            }
        }
    }

    /**
     * Shared by the disable toggle, disconnect and the calm path of the throttle.
     */
    public static void restoreBaseline(net.minecraft.client.Minecraft client) {
        restoreBaselineOptions(client);
        deleteBaselineState();
    }

    /**
     * Shutdown path: restores options and removes the on-disk baseline
     * synchronously so crash recovery cannot undo a normal session.
     */
    private static void restoreBaselineSync(net.minecraft.client.Minecraft client) {
        restoreBaselineOptions(client);
        deleteBaselineStateSync();
    }

    private static void restoreBaselineOptions(net.minecraft.client.Minecraft client) {
        // Options are written only while throttled, but the fields below are always reset, so
        // calling this with nothing throttled just clears state.
        if (throttled && client != null && client.options != null) {
            try {
                if (baselineParticles != null) {
                    client.options.particles().set(baselineParticles);
                }
                if (baselineEntityDistanceScaling > 0) {
                    // Clamped to at least 0.5, the same floor that recovery enforces.
                    client.options.entityDistanceScaling().set(Math.max(0.5, baselineEntityDistanceScaling));
                }
                // Saving persists the restored values, so the lowered ones do not outlive the
                // session.
                client.options.save();
            } catch (Throwable ignored) {}
        }
        throttled = false;
        baselineParticles = null;
        baselineEntityDistanceScaling = -1.0;
        throttleHysteresisTicks = 0;
    }

    /**
     * Discards armor stand hologram entities showing dead-mob health markers
     * ("0/20", "0 [DEAD]") or damage splashes within 32 blocks of the player,
     * sparing stands near the fishing hook and fishing-related labels.
     */
    private static void cullDeadHologramsAndDamageSplashes(net.minecraft.client.Minecraft client) {
        // Nothing is culled while the game is paused.
        if (client.player == null || client.level == null || client.isPaused()) return;

        double px = client.player.getX();
        double py = client.player.getY();
        double pz = client.player.getZ();
        // Distances are compared squared to avoid a square root for each entity.
        double maxDistSq = 32.0 * 32.0; // 32-block radius

        // Stands within 6 blocks of the player's fishing hook are left alone
        net.minecraft.world.entity.Entity fishingHook = client.player.fishing;
        // The zero coordinates are never used, because the hook check below runs only when a hook
        // exists.
        double hookX = fishingHook != null ? fishingHook.getX() : 0.0;
        double hookY = fishingHook != null ? fishingHook.getY() : 0.0;
        double hookZ = fishingHook != null ? fishingHook.getZ() : 0.0;
        double hookDistSq = 6.0 * 6.0;

        // Stands are collected first and discarded after the loop, so the collection being
        // iterated is not changed during the loop.
        java.util.List<net.minecraft.world.entity.decoration.ArmorStand> toDiscard = new java.util.ArrayList<>();
        try {
            for (net.minecraft.world.entity.Entity entity : client.level.entitiesForRendering()) {
                if (!(entity instanceof net.minecraft.world.entity.decoration.ArmorStand stand)) continue;
                // Stands younger than 4 ticks are skipped so that a label is not judged before its
                // name is set.
                if (stand.isRemoved() || stand.tickCount < 4) continue;
                // Stands riding or carrying other entities are skipped, so stacked labels and
                // their mounts stay together.
                if (stand.isPassenger() || stand.isVehicle()) continue;

                double dx = stand.getX() - px;
                double dy = stand.getY() - py;
                double dz = stand.getZ() - pz;
                if (dx * dx + dy * dy + dz * dz > maxDistSq) continue;

                // Protect stands close to active player fishing bobbers
                if (fishingHook != null) {
                    double hdx = stand.getX() - hookX;
                    double hdy = stand.getY() - hookY;
                    double hdz = stand.getZ() - hookZ;
                    if (hdx * hdx + hdy * hdy + hdz * hdz <= hookDistSq) continue;
                }

                net.minecraft.network.chat.Component customName = stand.getCustomName();
                if (customName == null) continue;

                String clean = net.minecraft.ChatFormatting.stripFormatting(customName.getString());
                if (clean == null || clean.isEmpty()) continue;

                // Repeats the fishing protections of isFishingProtectedName, but the sea-creature
                // check here gets the text with its original case.
                if (clean.contains("!!!") || clean.trim().equals("!") || FISHING_TIMER_PATTERN.matcher(clean.trim()).matches()) continue;
                if (AutoFishingManager.isAnySeaCreature(clean)) continue;

                // Dead-mob markers are culled whatever their visibility, once the 4-tick age check
                // has passed.
                if (isDeadMobHologram(clean)) {
                    toDiscard.add(stand);
                    continue;
                }

                // Damage splashes only once they are invisible stands at least 12 ticks old
                if (stand.isInvisible() && stand.tickCount >= 12 && isDamageSplash(clean)) {
                    toDiscard.add(stand);
                }
            }

            for (net.minecraft.world.entity.decoration.ArmorStand stand : toDiscard) {
                if (!stand.isRemoved()) stand.discard();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Keeps the stored and displayed chat history capped at 100 lines and clamps
     * the scroll position to the remaining range.
     */
    public static void trimChatHistory(net.minecraft.client.Minecraft client) {
        if (client == null || client.gui == null || client.gui.getChat() == null) return;
        try {
            // The chat component is reached through the ChatComponentAccessor mixin interface, and
            // nothing happens if it is not that type.
            if (client.gui.getChat() instanceof com.alberio.sniper.client.mobile.mixin.ChatComponentAccessor accessor) {
                java.util.List<?> all = accessor.getAllMessages();
                if (all != null) {
                    while (all.size() > 100) {
                        // Entries are removed from the tail of the list until 100 remain.
                        all.remove(all.size() - 1);
                    }
                }
                java.util.List<?> trimmed = accessor.getTrimmedMessages();
                if (trimmed != null) {
                    while (trimmed.size() > 100) {
                        trimmed.remove(trimmed.size() - 1);
                    }
                    // Example: with 100 lines left, maxScroll is 99, so a scroll position of 150
                    // becomes 99 and a negative one becomes 0.
                    int maxScroll = Math.max(0, trimmed.size() - 1);
                    int curScroll = accessor.getChatScrollbarPos();
                    if (curScroll > maxScroll) {
                        accessor.setChatScrollbarPos(maxScroll);
                    } else if (curScroll < 0) {
                        accessor.setChatScrollbarPos(0);
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    public static void onWorldSwitch() {
        try {
            // All clears share one try, so a failure in one skips the ones after it.
            MobileAuctionOverlayRenderer.clearLastInspectedFlip();
            AutoInspectManager.clearCache();
            AutoInspectManager.clearQueue(); // Also drop any pending inspect commands from the old world
            MobileFlipScreen.clearVanished();
        } catch (Throwable ignored) {}
    }

    /**
     * Runs System.gc() on the GC executor, at most once per cooldown window and never
     * while a previous run is pending. If notification is enabled, the result is shown
     * as an overlay message. Always returns 0.
     */
    public static long cleanMemoryNow(boolean notify) {
        long now = System.currentTimeMillis();
        long last = lastGcTimeMs.get();
        // Example: with the last GC at 10,000 ms and now at 35,000 ms, the 25,000 ms gap is below
        // 30,000, so the request is refused.
        if (now - last < GC_COOLDOWN_MS) return 0; // Cooldown active
        // The cooldown is checked before the flag is claimed, so a refused call never holds the
        // flag.
        if (!gcRunning.compareAndSet(false, true)) return 0; // GC already queued or pending
        if (GC_EXECUTOR.isShutdown()) {
            // The flag is released because no task will run to clear it.
            gcRunning.set(false);
            return 0;
        }
        // The timestamp is set only after the request is accepted, so refused calls do not extend
        // the cooldown.
        lastGcTimeMs.set(now);

        // Measured on the calling thread before the task is queued, so any change until the task
        // runs counts toward the freed amount.
        long beforeBytes = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

        GC_EXECUTOR.execute(() -> {
            try {
                try {
                    System.gc();
                } catch (Throwable ignored) {}

                long afterBytes = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                // Example: 900 MB before and 600 MB after reports 300 MB freed; if the heap grew,
                // the result is clamped to 0.
                long freedMb = Math.max(0, (beforeBytes - afterBytes) / (1024 * 1024));
                long usedMb = Math.max(0, afterBytes / (1024 * 1024));
                long maxMb = Math.max(0, Runtime.getRuntime().maxMemory() / (1024 * 1024));

                if (notify) {
                    try {
                        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
                        if (client != null) {
                            // The overlay message is posted to the client thread instead of being
                            // sent from the GC thread.
                            client.execute(() -> {
                                if (client.player != null) {
                                    client.player.sendOverlayMessage(net.minecraft.network.chat.Component.literal(String.format(Locale.ROOT,
                                            "§a[⚡ RAM Boost] Freed %d MB §7(Heap: %d / %d MB)",
                                            freedMb, usedMb, maxMb)));
                                }
                            });
                        }
                    } catch (Throwable ignored) {}
                }
            } finally {
                // Released in finally, so a failed notification still allows the next GC request.
                gcRunning.set(false);
            }
        });
        return 0;
    }
}

/*
 * Keeps the client's settings in static volatile fields, reads them from a JSON file and writes
 * them back, and also saves and restores settings held by other managers (auto-inspect, fishing,
 * experiments, terminals, RAM boost). load() reads the file under IO_LOCK and parses it under
 * CONFIG_LOCK, then pushes the values into the other managers after both locks are released. Each
 * setter changes state under CONFIG_LOCK and calls save(), which builds a JSON string under the
 * lock and hands the write to one background thread. That thread writes a temp file and moves it
 * over the target. VIP access from LicenseManager caps the minimum profit and gates several UI
 * options through "effective" getters while the stored values stay as set; coin parsing and
 * formatting, blacklist matching against flip JSON, and farming presets seeded from built-in
 * defaults sit alongside.
 */
package com.alberio.sniper.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.alberio.sniper.client.gui.SkyFlipsTheme;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class SniperConfigManager {
    /**
     * A relative path, resolved against the process working directory; setConfigFileForTesting can
     * swap it, and passing null there restores this one.
     */
    private static final File DEFAULT_CONFIG_FILE = new File("config/ah_sniper.json");
    /**
     * load and save read this under CONFIG_LOCK, so each works against one consistent file for its
     * whole run.
     */
    private static volatile File configFile = DEFAULT_CONFIG_FILE;

    /**
     * CONFIG_LOCK guards the in-memory settings and compound updates. IO_LOCK keeps file reads and
     * writes apart. load takes IO_LOCK first and then CONFIG_LOCK, while save takes only
     * CONFIG_LOCK, so save can be called while IO_LOCK is held without deadlock.
     */
    private static final Object CONFIG_LOCK = new Object();
    private static final Object IO_LOCK = new Object();
    /**
     * With a single thread, writes run in the order they were submitted, so the last save() called
     * is the one that ends up on disk. The thread is a daemon and does not keep the JVM alive, so
     * a queued write can be lost on exit unless flushSaves() runs first.
     */
    private static final java.util.concurrent.ExecutorService SAVE_EXECUTOR = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ah-sniper-config-save");
        t.setDaemon(true);
        return t;
    });
    /**
     * Starts out already completed, so flushSaves() returns at once if save() has never been
     * called.
     */
    private static volatile java.util.concurrent.Future<?> lastSaveFuture = java.util.concurrent.CompletableFuture.completedFuture(null);

    /**
     * Accepts only digits with an optional single fraction part: "1.5" passes, while "-1", "1e3",
     * ".5" and "1." are rejected, so signs and exponents never reach Double.parseDouble.
     */
    private static final java.util.regex.Pattern STRICT_NUMBER_PATTERN =
            java.util.regex.Pattern.compile("^\\d+(?:\\.\\d+)?$");

    /** Hard ceiling for any single coin input (100 billion). */
    public static final long MAX_COIN_INPUT = 100_000_000_000L;

    /**
     * Must stay in ascending order, because cycleMinProfit picks the first entry that is larger
     * than the current value.
     */
    private static final long[] PRESET_PROFITS = {
            500_000L, 1_000_000L, 2_000_000L, 3_000_000L, 5_000_000L, 10_000_000L, 15_000_000L, 20_000_000L, 50_000_000L
    };

    /** Free tier: max allowed minProfit. */
    public static final long MAX_NON_VIP_MIN_PROFIT = 2_000_000L;

    /** Flips at or above this profit are locked for non-VIP users. */
    public static final long VIP_LOCKED_FLIP_PROFIT = 5_000_000L;

    /**
     * Fallback host used when the stored host is missing, blank or a legacy host (see
     * normalizeLegacyServerHost).
     */
    public static final String DEFAULT_SERVER_HOST = "wss://relay.example";

    /**
     * Stored uncapped; getMinProfit applies the non-VIP cap when the value is read, so a higher
     * value saved under VIP survives losing access and returns when access comes back.
     */
    private static volatile long minProfit = 0L;
    private static volatile String serverHost = DEFAULT_SERVER_HOST;
    /** LAN access token. */
    private static volatile String lanToken = "";
    private static volatile boolean soundAlerts = true;
    private static volatile boolean failsafeAutoWarp = true;
    private static volatile boolean farmingAutoMousemat = true;
    private static volatile boolean farmingVoidWarp = true;

    /**
     * Holds a SkyFlipsTheme enum name; load and setUiTheme pass any incoming id through
     * SkyFlipsTheme.fromId before storing it.
     */
    private static volatile String uiTheme = "IMPERIAL_OBSIDIAN";
    private static volatile boolean uiCompactCards = false;
    private static volatile boolean uiAnimations = true;
    private static volatile boolean uiBackdropBlur = true;
    private static volatile boolean uiMinimalOverlay = false;

    private static volatile String soundProfile = "SOVEREIGN";

    private static volatile String flipSortMode = "NEWEST";

    private static volatile boolean vipHudEnabled = true;
    private static volatile String vipHudCorner = "TOP_RIGHT";

    /**
     * A copy-on-write set, so isBlacklisted can iterate it without holding CONFIG_LOCK. The set
     * itself is case-sensitive; case-insensitive uniqueness is enforced only by
     * addBlacklistedItem.
     */
    private static final Set<String> blacklistedItems = new java.util.concurrent.CopyOnWriteArraySet<>();

    /**
     * Built-in presets that are never changed: the live list only ever gets copy() of them, and
     * deletePreset and ensureDefaultFarmingPresets find them by case-insensitive name.
     */
    private static final List<FarmingPreset> DEFAULT_PRESETS = List.of(
            new FarmingPreset("Sugar Cane", "W+A", "W+D", true, 327, 45.0f, 0.0f, true, false),
            new FarmingPreset("Melon/Pumpkin", "W+A", "W+D", true, 400, 45.0f, -58.0f, true, false),
            new FarmingPreset("Wheat/Carrot/Potato", "A", "D", true, 93, 90.0f, 0.0f, true, false),
            new FarmingPreset("Nether Wart", "A", "D", true, 93, 90.0f, 5.0f, true, false),
            new FarmingPreset("Cocoa Beans", "A", "D", true, 155, 0.0f, -35.0f, true, false),
            new FarmingPreset("Cactus", "W+A", "W+D", true, 400, 45.0f, 0.0f, true, false),
            new FarmingPreset("Mushroom", "A", "D", true, 232, 90.0f, 0.0f, true, false)
    );

    /**
     * Changes happen under CONFIG_LOCK, but findPreset iterates without the lock, which the
     * copy-on-write list allows.
     */
    private static final List<FarmingPreset> farmingPresets = new CopyOnWriteArrayList<>();
    /**
     * Holds a name rather than a reference; getActiveFarmingPreset resolves it case-insensitively
     * and falls back to the first preset when nothing matches.
     */
    private static volatile String activeFarmingPresetName = "Sugar Cane";

    /**
     * Only redirects the path. Nothing is reloaded, so a caller must call load() afterwards to
     * pick up the new file's contents.
     */
    public static void setConfigFileForTesting(File file) {
        synchronized (CONFIG_LOCK) {
            configFile = file != null ? file : DEFAULT_CONFIG_FILE;
        }
    }

    /** Maps empty and legacy tunnel hosts to the default server host. */
    public static String normalizeLegacyServerHost(String rawHost) {
        if (rawHost == null) {
            return DEFAULT_SERVER_HOST;
        }
        String trimmed = rawHost.trim();
        if (trimmed.isEmpty()) {
            return DEFAULT_SERVER_HOST;
        }
        // The "auto" keyword comes back in lowercase whatever case it was given in, e.g. "AUTO"
        // becomes "auto".
        if ("auto".equalsIgnoreCase(trimmed)) {
            return "auto";
        }
        // Lowercases with Locale.ROOT so that matching does not change with the JVM's default
        // locale.
        String lower = trimmed.toLowerCase(java.util.Locale.ROOT);
        // A substring test, so any value containing either legacy marker, including scheme or path
        // parts, is replaced by the default.
        if (lower.contains("trycloudflare.com") || lower.contains("legacy-relay.example")) {
            return DEFAULT_SERVER_HOST;
        }
        // Anything else comes back trimmed, in its original case.
        return trimmed;
    }

    /**
     * Values for the other managers are first collected into locals, and their setters are called
     * only at the end, outside both locks. This keeps calls into other managers from running while
     * config locks are held.
     */
    public static void load() {

        // Set when the stored host had to be rewritten, so that the rewritten value is saved back
        // to disk.
        boolean shouldSaveMigrated = false;
        boolean loadedAutoInspect = false;
        boolean loadedAutoBuy = false;
        String loadedAutoBuyMode = "";
        boolean loadedAutoBuyOnly = false;
        // These has* flags record whether a key was present, so keys missing from the file never
        // call a manager setter and leave that manager's state untouched.
        boolean hasAutoInspect = false;
        boolean hasAutoBuy = false;
        boolean hasAutoBuyOnly = false;
        // Seeded from the managers' current values, so a file with only some keys of a group (e.g.
        // only fishingWeaponSlot) re-applies the current values for the rest of that group.
        boolean loadedScKiller = AutoFishingManager.isScKillerEnabled();
        int loadedWeaponSlot = AutoFishingManager.getConfiguredWeaponSlot();
        int loadedMaxHype = AutoFishingManager.getMaxHypeBlasts();
        boolean hasFishingCfg = false;

        boolean loadedExpEnabled = AutoExperimentManager.isEnabled();
        int loadedExpDelay = AutoExperimentManager.getBaseDelayMs();
        int loadedExpChrono = AutoExperimentManager.getMaxChronomatronRound();
        int loadedExpUltra = AutoExperimentManager.getMaxUltrasequencerRound();
        boolean loadedExpExit = AutoExperimentManager.isAutoExitOnMax();
        boolean hasExpCfg = false;

        boolean loadedTermEnabled = AutoTerminalManager.isEnabled();
        int loadedTermDelay = AutoTerminalManager.getBaseDelayMs();
        boolean hasTermCfg = false;

        boolean loadedRamBoost = RamOptimizer.isRamBoostEnabled();
        boolean hasRamCfg = false;

        long loadedMinProfit;
        // IO_LOCK is held across the whole read, so a background write can't run in the middle of
        // it; CONFIG_LOCK is taken only briefly for the path snapshot and the parse.
        synchronized (IO_LOCK) {
            File targetFile;
            synchronized (CONFIG_LOCK) {
                targetFile = configFile;
            }
            
            // First run with no file: only the fields listed here are reset and the presets
            // reseeded; all other fields keep their in-memory values. save() then creates the
            // file.
            if (!targetFile.exists()) {
                synchronized (CONFIG_LOCK) {
                    minProfit = 0L;
                    lanToken = "";
                    failsafeAutoWarp = true;
                    farmingAutoMousemat = true;
                    farmingVoidWarp = true;
                    initDefaultFarmingPresets();
                    loadedMinProfit = minProfit;
                }
                // save() only queues the write. That write needs IO_LOCK, which is held here, so
                // it runs after this block exits.
                save();
            } else {
                String rawContent = null;
                try {
                    // Read outside CONFIG_LOCK so slow disk access does not block setters. A
                    // failure leaves rawContent null, and the code below turns that into the
                    // fallback path.
                    rawContent = java.nio.file.Files.readString(targetFile.toPath(), java.nio.charset.StandardCharsets.UTF_8);
                } catch (Exception e) {
                    AhSniperClient.LOGGER.warn("[SkyFlips] Failed to read config from disk, using defaults: {}", e.getMessage());
                }

                synchronized (CONFIG_LOCK) {
                    try {
                        // A failed read goes through the same reset path as a parse error.
                        if (rawContent == null) {
                            throw new java.io.IOException("Unreadable config");
                        }

                        com.google.gson.JsonElement parsed = com.google.gson.JsonParser.parseString(rawContent);
                        if (parsed == null || !parsed.isJsonObject()) {
                            throw new IllegalStateException("Config root is not a JSON object");
                        }

                        JsonObject json = parsed.getAsJsonObject();
                        // Negative stored values are clamped to 0. No VIP cap is applied here;
                        // getMinProfit applies it when the value is read.
                        minProfit = Math.max(0L, JsonUtil.getLong(json, "minProfit", 0L));
                        String rawHost = JsonUtil.getString(json, "serverHost", DEFAULT_SERVER_HOST);
                        String normalizedHost = normalizeLegacyServerHost(rawHost);
                        serverHost = normalizedHost;
                        // Compares the normalized host with the raw value, so a legacy host, a
                        // null or blank host, or one with surrounding whitespace all cause a
                        // migration save.
                        if (!normalizedHost.equals(rawHost)) {
                            shouldSaveMigrated = true;
                        }

                        lanToken = JsonUtil.getString(json, "lanToken", "");
                        // For these fields the fallback is the current in-memory value, so a
                        // missing key keeps what is already set. failsafeAutoWarp and the farming
                        // toggles instead fall back to true.
                        soundAlerts = JsonUtil.getBoolean(json, "soundAlerts", soundAlerts);
                        failsafeAutoWarp = JsonUtil.getBoolean(json, "failsafeAutoWarp", true);
                        farmingAutoMousemat = JsonUtil.getBoolean(json, "farmingAutoMousemat", true);
                        farmingVoidWarp = JsonUtil.getBoolean(json, "farmingVoidWarp", true);
                        uiTheme = SkyFlipsTheme.fromId(JsonUtil.getString(json, "uiTheme", uiTheme)).name();
                        uiCompactCards = JsonUtil.getBoolean(json, "uiCompactCards", uiCompactCards);
                        uiAnimations = JsonUtil.getBoolean(json, "uiAnimations", uiAnimations);
                        uiBackdropBlur = JsonUtil.getBoolean(json, "uiBackdropBlur", uiBackdropBlur);
                        uiMinimalOverlay = JsonUtil.getBoolean(json, "uiMinimalOverlay", uiMinimalOverlay);

                        soundProfile = normalizeSoundProfile(
                                JsonUtil.getString(json, "soundProfile", soundProfile));
                        flipSortMode = normalizeFlipSortMode(
                                JsonUtil.getString(json, "flipSortMode", flipSortMode));
                        vipHudEnabled = JsonUtil.getBoolean(json, "vipHudEnabled", vipHudEnabled);
                        vipHudCorner = normalizeHudCorner(
                                JsonUtil.getString(json, "vipHudCorner", vipHudCorner));

                        // The blacklist is replaced only when the key holds an array; if the key
                        // is missing, the current in-memory set is kept. Non-primitive and blank
                        // entries are skipped.
                        if (json.has("blacklistedItems") && json.get("blacklistedItems").isJsonArray()) {
                            blacklistedItems.clear();
                            for (com.google.gson.JsonElement el : json.getAsJsonArray("blacklistedItems")) {
                                if (el.isJsonPrimitive()) {
                                    String s = el.getAsString().trim();
                                    if (!s.isEmpty()) {
                                        blacklistedItems.add(s);
                                    }
                                }
                            }
                        }

                        if (json.has("autoInspectEnabled")) {
                            hasAutoInspect = true;
                            loadedAutoInspect = JsonUtil.getBoolean(json, "autoInspectEnabled", false);
                        }
                        if (json.has("autoBuyEnabled")) {
                            hasAutoBuy = true;
                            loadedAutoBuy = JsonUtil.getBoolean(json, "autoBuyEnabled", false);
                        }
                        // An empty string means the key was missing. The value is checked later
                        // with valueOf.
                        loadedAutoBuyMode = JsonUtil.getString(json, "autoBuyMode", "");
                        if (json.has("autoBuyOnly")) {
                            hasAutoBuyOnly = true;
                            loadedAutoBuyOnly = JsonUtil.getBoolean(json, "autoBuyOnly", false);
                        }
                        // If any one of the three keys is present, all three setters run; the
                        // missing ones get the seeded current values.
                        if (json.has("fishingScKillerEnabled") || json.has("fishingWeaponSlot") || json.has("fishingMaxBlasts")) {
                            hasFishingCfg = true;
                            loadedScKiller = JsonUtil.getBoolean(json, "fishingScKillerEnabled", loadedScKiller);
                            loadedWeaponSlot = JsonUtil.getInt(json, "fishingWeaponSlot", loadedWeaponSlot);
                            loadedMaxHype = JsonUtil.getInt(json, "fishingMaxBlasts", loadedMaxHype);
                        }

                        // Same rule as the fishing group: any one experiment key causes all five
                        // experiment setters to run.
                        if (json.has("experimentEnabled") || json.has("experimentDelayMs")
                                || json.has("experimentMaxChrono") || json.has("experimentMaxUltra")
                                || json.has("experimentAutoExit")) {
                            hasExpCfg = true;
                            loadedExpEnabled = JsonUtil.getBoolean(json, "experimentEnabled", loadedExpEnabled);
                            loadedExpDelay = JsonUtil.getInt(json, "experimentDelayMs", loadedExpDelay);
                            loadedExpChrono = JsonUtil.getInt(json, "experimentMaxChrono", loadedExpChrono);
                            loadedExpUltra = JsonUtil.getInt(json, "experimentMaxUltra", loadedExpUltra);
                            loadedExpExit = JsonUtil.getBoolean(json, "experimentAutoExit", loadedExpExit);
                        }

                        if (json.has("terminalEnabled") || json.has("terminalDelayMs")) {
                            hasTermCfg = true;
                            loadedTermEnabled = JsonUtil.getBoolean(json, "terminalEnabled", loadedTermEnabled);
                            loadedTermDelay = JsonUtil.getInt(json, "terminalDelayMs", loadedTermDelay);
                        }

                        if (json.has("ramBoostEnabled")) {
                            hasRamCfg = true;
                            loadedRamBoost = JsonUtil.getBoolean(json, "ramBoostEnabled", loadedRamBoost);
                        }

                        // Unlike the blacklist, presets are always cleared. A missing or malformed
                        // array leaves the list empty, and ensureDefaultFarmingPresets then
                        // refills it.
                        farmingPresets.clear();
                        if (json.has("farmingPresets") && json.get("farmingPresets").isJsonArray()) {
                            for (com.google.gson.JsonElement el : json.getAsJsonArray("farmingPresets")) {
                                if (el.isJsonObject()) {
                                    FarmingPreset p = FarmingPreset.fromJson(el.getAsJsonObject());
                                    if (p != null) {
                                        farmingPresets.add(p);
                                    }
                                }
                            }
                        }
                        // Appends any built-in preset whose name is missing, so a saved file can
                        // never drop a built-in for good. Built-ins that were stored with user
                        // edits keep those edits.
                        ensureDefaultFarmingPresets();

                        activeFarmingPresetName = JsonUtil.getString(json, "activeFarmingPreset", "Sugar Cane");
                        // getActiveFarmingPreset takes CONFIG_LOCK again, which is fine because
                        // Java monitors are reentrant.
                        if (getActiveFarmingPreset() == null && !farmingPresets.isEmpty()) {
                            activeFarmingPresetName = farmingPresets.get(0).getName();
                        }
                    } catch (Exception e) {
                        AhSniperClient.LOGGER.warn("[SkyFlips] Failed to load config from disk, using defaults: {}", e.getMessage());
                        minProfit = 0L;
                        lanToken = "";
                        failsafeAutoWarp = true;
                        farmingAutoMousemat = true;
                        farmingVoidWarp = true;
                        initDefaultFarmingPresets();
                    }
                    // Captured while the lock is still held, so the push to AutoInspectManager
                    // below uses the same value that load stored.
                    loadedMinProfit = minProfit;
                }

                if (shouldSaveMigrated) {
                    save();
                }
            }
        }

        // Runs outside both locks and always runs, even after a failed load, so AutoInspectManager
        // always ends up with load's result.
        AutoInspectManager.setMinProfit(loadedMinProfit);
        if (hasAutoInspect) {
            AutoInspectManager.setEnabled(loadedAutoInspect);
        }
        if (hasAutoBuy) {
            AutoInspectManager.setAutoBuyEnabled(loadedAutoBuy);
        }
        // The mode name is trimmed and uppercased before the enum lookup. An unknown name is
        // silently ignored, and the current mode stays.
        if (!loadedAutoBuyMode.isEmpty()) {
            try {
                AutoInspectManager.setAutoBuyMode(AutoInspectManager.AutoBuyMode.valueOf(loadedAutoBuyMode.trim().toUpperCase(java.util.Locale.ROOT)));
            } catch (IllegalArgumentException e) {
            }
        }
        // The older autoBuyOnly key applies only when no autoBuyMode was saved.
        if (hasAutoBuyOnly && loadedAutoBuyMode.isEmpty()) {
            AutoInspectManager.setAutoBuyOnly(loadedAutoBuyOnly);
        }
        if (hasFishingCfg) {
            AutoFishingManager.setScKillerEnabled(loadedScKiller);
            AutoFishingManager.setConfiguredWeaponSlot(loadedWeaponSlot);
            AutoFishingManager.setMaxHypeBlasts(loadedMaxHype);
        }
        if (hasExpCfg) {
            AutoExperimentManager.setEnabled(loadedExpEnabled);
            AutoExperimentManager.setBaseDelayMs(loadedExpDelay);
            AutoExperimentManager.setMaxChronomatronRound(loadedExpChrono);
            AutoExperimentManager.setMaxUltrasequencerRound(loadedExpUltra);
            AutoExperimentManager.setAutoExitOnMax(loadedExpExit);
        }
        if (hasTermCfg) {
            AutoTerminalManager.setEnabled(loadedTermEnabled);
            AutoTerminalManager.setBaseDelayMs(loadedTermDelay);
        }
        if (hasRamCfg) {
            RamOptimizer.setRamBoostEnabled(loadedRamBoost);
        }
    }

    /**
     * Replaces the live list with fresh copies and makes "Sugar Cane" active. Every caller holds
     * CONFIG_LOCK.
     */
    private static void initDefaultFarmingPresets() {
        farmingPresets.clear();
        for (FarmingPreset def : DEFAULT_PRESETS) {
            farmingPresets.add(def.copy());
        }
        activeFarmingPresetName = "Sugar Cane";
    }

    /**
     * An empty list gets a full reset, which also resets the active name. Otherwise missing
     * built-ins are appended at the end and existing entries keep their order.
     */
    private static void ensureDefaultFarmingPresets() {
        if (farmingPresets.isEmpty()) {
            initDefaultFarmingPresets();
            return;
        }
        for (FarmingPreset def : DEFAULT_PRESETS) {
            boolean exists = false;
            for (FarmingPreset p : farmingPresets) {
                if (p.getName().equalsIgnoreCase(def.getName())) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                farmingPresets.add(def.copy());
            }
        }
    }

    /**
     * Builds the whole payload under CONFIG_LOCK, including values read from the other managers'
     * getters, so the file reflects the state at the moment of the call. The disk write happens
     * later on SAVE_EXECUTOR, which is why callers may call this while holding CONFIG_LOCK.
     */
    public static void save() {
        File targetSnapshot;
        String payload;
        synchronized (CONFIG_LOCK) {
            // The path is captured together with the payload, so a later setConfigFileForTesting
            // does not redirect this write.
            targetSnapshot = configFile;
            JsonObject json = new JsonObject();
            json.addProperty("minProfit", minProfit);
            json.addProperty("serverHost", serverHost);
            json.addProperty("lanToken", lanToken);
            json.addProperty("soundAlerts", soundAlerts);
            json.addProperty("failsafeAutoWarp", failsafeAutoWarp);
            json.addProperty("farmingAutoMousemat", farmingAutoMousemat);
            json.addProperty("farmingVoidWarp", farmingVoidWarp);
            json.addProperty("uiTheme", uiTheme);
            json.addProperty("uiCompactCards", uiCompactCards);
            json.addProperty("uiAnimations", uiAnimations);
            json.addProperty("uiBackdropBlur", uiBackdropBlur);
            json.addProperty("uiMinimalOverlay", uiMinimalOverlay);
            json.addProperty("soundProfile", soundProfile);
            json.addProperty("flipSortMode", flipSortMode);
            json.addProperty("vipHudEnabled", vipHudEnabled);
            json.addProperty("vipHudCorner", vipHudCorner);
            json.addProperty("autoInspectEnabled", AutoInspectManager.isEnabled());
            json.addProperty("autoBuyEnabled", AutoInspectManager.isAutoBuyEnabled());
            json.addProperty("autoBuyMode", AutoInspectManager.getAutoBuyMode().name());
            json.addProperty("autoBuyOnly", AutoInspectManager.isAutoBuyOnly());
            json.addProperty("fishingScKillerEnabled", AutoFishingManager.isScKillerEnabled());
            json.addProperty("fishingWeaponSlot", AutoFishingManager.getConfiguredWeaponSlot());
            json.addProperty("fishingMaxBlasts", AutoFishingManager.getMaxHypeBlasts());

            json.addProperty("experimentEnabled", AutoExperimentManager.isEnabled());
            json.addProperty("experimentDelayMs", AutoExperimentManager.getBaseDelayMs());
            json.addProperty("experimentMaxChrono", AutoExperimentManager.getMaxChronomatronRound());
            json.addProperty("experimentMaxUltra", AutoExperimentManager.getMaxUltrasequencerRound());
            json.addProperty("experimentAutoExit", AutoExperimentManager.isAutoExitOnMax());

            json.addProperty("terminalEnabled", AutoTerminalManager.isEnabled());
            json.addProperty("terminalDelayMs", AutoTerminalManager.getBaseDelayMs());

            json.addProperty("ramBoostEnabled", RamOptimizer.isRamBoostEnabled());
            JsonArray blArray = new JsonArray();
            for (String s : blacklistedItems) {
                blArray.add(s);
            }
            json.add("blacklistedItems", blArray);

            json.addProperty("activeFarmingPreset", activeFarmingPresetName);
            JsonArray fpArray = new JsonArray();
            for (FarmingPreset p : farmingPresets) {
                fpArray.add(p.toJson());
            }
            json.add("farmingPresets", fpArray);
            
            payload = json.toString();
            // Each call replaces lastSaveFuture. Because the executor runs one task at a time, waiting
            // on the latest future also waits for every earlier write; submitting under the lock
            // keeps the writes in the order of their snapshots.
            lastSaveFuture = SAVE_EXECUTOR.submit(() -> writeConfigAtomically(targetSnapshot, payload));
        }
    }

    /**
     * Waits at most 3 seconds for the newest queued write; a timeout or failure is swallowed and
     * the method simply returns.
     */
    public static void flushSaves() {
        java.util.concurrent.Future<?> f = lastSaveFuture;
        if (f != null && !f.isDone()) {
            try {
                f.get(3, java.util.concurrent.TimeUnit.SECONDS);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Writes "<name>.tmp" in the target's own directory, so the move stays on one filesystem and
     * can be atomic. If an atomic move is not supported, it falls back to a plain replacing move.
     * Errors are only logged, and the in-memory settings are unaffected.
     */
    private static void writeConfigAtomically(File targetFile, String payload) {
        synchronized (IO_LOCK) {
            try {
                java.nio.file.Path target = targetFile.toPath();
                java.nio.file.Path parent = target.getParent();
                // Creates missing parent directories, e.g. "config/" on first run.
                if (parent != null && !java.nio.file.Files.exists(parent)) {
                    java.nio.file.Files.createDirectories(parent);
                }

                // A target with no parent is a bare file name, so the temp file is resolved
                // against the working directory as well.
                java.nio.file.Path tmp = parent != null
                        ? parent.resolve(targetFile.getName() + ".tmp")
                        : java.nio.file.Paths.get(targetFile.getName() + ".tmp");
                java.nio.file.Files.write(tmp, payload.getBytes(java.nio.charset.StandardCharsets.UTF_8));

                try {
                    java.nio.file.Files.move(
                        tmp,
                        target,
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE
                    );
                } catch (java.io.IOException atomicEx) {
                    // Reached when the filesystem rejects ATOMIC_MOVE; the replace still happens,
                    // but without the atomic guarantee.
                    java.nio.file.Files.move(
                        tmp,
                        target,
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING
                    );
                }
            } catch (java.io.IOException e) {
                AhSniperClient.LOGGER.warn("[SkyFlips] Failed to write config atomically: {}", e.getMessage());
            }
        }
    }

    /**
     * One license check drives the min-profit cap, flip locking, and every effective UI getter and
     * cycle method below.
     */
    public static boolean hasVipMinProfitAccess() {
        return LicenseManager.getInstance().isFeatureAllowed("VIP");
    }

    /**
     * Uses "net_profit" if present, otherwise "profit", otherwise 0. For a non-VIP user,
     * net_profit 4,999,999 on a non-ultra flip stays unlocked, while 5,000,000 is locked. VIP
     * users and a null flip are never locked.
     */
    public static boolean isFlipVipLocked(JsonObject flip) {
        if (hasVipMinProfitAccess() || flip == null) {
            return false;
        }
        long profit = JsonUtil.getLong(flip, "net_profit", JsonUtil.getLong(flip, "profit", 0));
        return profit >= VIP_LOCKED_FLIP_PROFIT || AutoInspectManager.isUltraFlip(flip);
    }

    /**
     * Same rule as the JSON overload, for callers that already hold the profit and the ultra flag.
     */
    public static boolean isFlipVipLocked(long profit, boolean isUltra) {
        if (hasVipMinProfitAccess()) {
            return false;
        }
        return profit >= VIP_LOCKED_FLIP_PROFIT || isUltra;
    }

    /**
     * The cap applies at read time: a stored 10,000,000 reads as 2,000,000 without VIP and as
     * 10,000,000 with it.
     */
    public static long getMinProfit() {
        if (!hasVipMinProfitAccess() && minProfit > MAX_NON_VIP_MIN_PROFIT) {
            return MAX_NON_VIP_MIN_PROFIT;
        }
        return minProfit;
    }

    /**
     * Clamps negatives to 0 and, without VIP, caps the value: setMinProfit(3_000_000) stores
     * 2,000,000. The value is stored and saved under the lock, then the final clamped value is
     * pushed to AutoInspectManager, pruning and the server outside it.
     */
    public static void setMinProfit(long profit) {
        boolean vip = hasVipMinProfitAccess();
        long updated;
        synchronized (CONFIG_LOCK) {
            updated = Math.max(0L, profit);
            if (!vip && updated > MAX_NON_VIP_MIN_PROFIT) {
                updated = MAX_NON_VIP_MIN_PROFIT;
            }
            minProfit = updated;
            save();
        }
        AutoInspectManager.setMinProfit(updated);
        AhSniperClient.pruneFlipsBelowMinProfit(updated);
        AhSniperClient.sendMinProfitConfig(updated);
    }

    /**
     * Picks the first preset that is above the current value and within the allowed maximum, and
     * wraps to 500,000 when none qualifies. Examples: current 750,000 gives 1,000,000; a non-VIP
     * user at 2,000,000 gives 500,000 because 3,000,000 is over the cap; a VIP user at 50,000,000
     * gives 500,000.
     */
    public static long cycleMinProfit() {
        boolean vip = hasVipMinProfitAccess();
        long maxAllowed = vip ? Long.MAX_VALUE : MAX_NON_VIP_MIN_PROFIT;
        long current = getMinProfit();
        long next;
        synchronized (CONFIG_LOCK) {
            next = PRESET_PROFITS[0];
            for (int i = 0; i < PRESET_PROFITS.length; i++) {
                if (PRESET_PROFITS[i] <= maxAllowed && PRESET_PROFITS[i] > current) {
                    next = PRESET_PROFITS[i];
                    break;
                }
            }
        }
        // setMinProfit checks VIP again and clamps again, so a VIP change in between is still
        // honored.
        setMinProfit(next);
        return next;
    }

    public static String getFormattedMinProfit() {
        return formatCompact(getMinProfit());
    }

    /**
     * One decimal for M and B, with a trailing ".0" removed: 1,500,000 gives "1.5M", and 1,999,999
     * rounds to "2.0M", which becomes "2M". The K branch shows no decimal, so 1,500 gives "2K" and
     * 999,999 gives "1000K". Values below 1,000, negatives included, are printed as they are.
     */
    public static String formatCompact(long coins) {
        if (coins >= 1_000_000_000) {
            return String.format(java.util.Locale.US, "%.1fB", coins / 1_000_000_000.0).replace(".0B", "B");
        } else if (coins >= 1_000_000) {
            return String.format(java.util.Locale.US, "%.1fM", coins / 1_000_000.0).replace(".0M", "M");
        } else if (coins >= 1000) {
            return String.format(java.util.Locale.US, "%.0fK", coins / 1000.0);
        }
        return String.valueOf(coins);
    }

    /**
     * Commas are removed and at most one suffix is stripped; longer suffixes are tested first, so
     * "billion" is not read as "b" and "mil" not as "m". Examples: "2,500k" gives 2,500,000;
     * "1.5m" gives 1,500,000; "100b" equals the 100B ceiling and is accepted; "101b" is rejected;
     * "1kk" fails the number pattern.
     */
    public static long parseCoins(String text) throws IllegalArgumentException {
        if (text == null || text.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty coin string");
        }
        String clean = text.trim().replace(",", "").toLowerCase(java.util.Locale.ROOT);
        double multiplier = 1.0;
        if (clean.endsWith("billion")) {
            multiplier = 1_000_000_000.0;
            clean = clean.substring(0, clean.length() - 7).trim();
        } else if (clean.endsWith("bil")) {
            multiplier = 1_000_000_000.0;
            clean = clean.substring(0, clean.length() - 3).trim();
        } else if (clean.endsWith("b")) {
            multiplier = 1_000_000_000.0;
            clean = clean.substring(0, clean.length() - 1).trim();
        } else if (clean.endsWith("million")) {
            multiplier = 1_000_000.0;
            clean = clean.substring(0, clean.length() - 7).trim();
        } else if (clean.endsWith("mil")) {
            multiplier = 1_000_000.0;
            clean = clean.substring(0, clean.length() - 3).trim();
        } else if (clean.endsWith("m")) {
            multiplier = 1_000_000.0;
            clean = clean.substring(0, clean.length() - 1).trim();
        } else if (clean.endsWith("thousand")) {
            multiplier = 1_000.0;
            clean = clean.substring(0, clean.length() - 8).trim();
        } else if (clean.endsWith("k")) {
            multiplier = 1_000.0;
            clean = clean.substring(0, clean.length() - 1).trim();
        }
        if (!STRICT_NUMBER_PATTERN.matcher(clean).matches()) {
            throw new IllegalArgumentException("Invalid coin number: " + text);
        }
        try {
            double parsed = Double.parseDouble(clean);
            double total = parsed * multiplier;
            // The limit in the error message is printed in billions, i.e. "(0 - 100B)".
            if (!Double.isFinite(parsed) || !Double.isFinite(total) || parsed < 0.0 || total > MAX_COIN_INPUT) {
                throw new IllegalArgumentException(
                        "Coin value out of range (0 - " + (MAX_COIN_INPUT / 1_000_000_000L) + "B): " + text);
            }
            // Math.round turns fractional totals into whole coins, e.g. "1.0000005k" gives
            // 1,000.0005, which rounds to 1,000.
            return Math.round(total);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid coin number: " + text);
        }
    }


    public static String getServerHost() {
        return serverHost;
    }

    public static void setServerHost(String host) {
        synchronized (CONFIG_LOCK) {
            // The same normalization as load, so null, blank and legacy hosts all become the
            // default host.
            serverHost = normalizeLegacyServerHost(host);
        }
        save();
    }

    public static String getLanToken() {
        return lanToken;
    }

    public static void setLanToken(String token) {
        synchronized (CONFIG_LOCK) {
            // Null becomes empty and any other value is trimmed before storing.
            lanToken = token != null ? token.trim() : "";
        }
        save();
    }

    public static boolean isSoundAlerts() {
        return soundAlerts;
    }

    public static void setSoundAlerts(boolean alerts) {
        synchronized (CONFIG_LOCK) {
            soundAlerts = alerts;
        }
        save();
    }

    public static boolean isFailsafeAutoWarp() {
        return failsafeAutoWarp;
    }

    public static void setFailsafeAutoWarp(boolean enabled) {
        synchronized (CONFIG_LOCK) {
            failsafeAutoWarp = enabled;
        }
        save();
    }

    public static boolean isFarmingAutoMousemat() {
        return farmingAutoMousemat;
    }

    public static void setFarmingAutoMousemat(boolean enabled) {
        synchronized (CONFIG_LOCK) {
            farmingAutoMousemat = enabled;
        }
        save();
    }

    public static boolean isFarmingVoidWarp() {
        return farmingVoidWarp;
    }

    public static void setFarmingVoidWarp(boolean enabled) {
        synchronized (CONFIG_LOCK) {
            farmingVoidWarp = enabled;
        }
        save();
    }

    /**
     * Case-insensitive; null and any unknown value fall back to "TOP_RIGHT".
     */
    public static String normalizeHudCorner(String rawCorner) {
        if (rawCorner == null) {
            return "TOP_RIGHT";
        }
        String upper = rawCorner.trim().toUpperCase(java.util.Locale.ROOT);
        return switch (upper) {
            case "TOP_LEFT", "BOTTOM_RIGHT", "BOTTOM_LEFT" -> upper;
            default -> "TOP_RIGHT";
        };
    }

    /**
     * Keeps only the four known profiles, uppercased; anything else becomes "SOVEREIGN".
     */
    public static String normalizeSoundProfile(String raw) {
        if (raw == null) return "SOVEREIGN";
        String upper = raw.trim().toUpperCase(java.util.Locale.ROOT);
        return switch (upper) {
            case "SOVEREIGN", "HARP", "CRYSTAL", "CLASSIC" -> upper;
            default -> "SOVEREIGN";
        };
    }

    /**
     * Keeps only the four known modes, uppercased; anything else becomes "NEWEST".
     */
    public static String normalizeFlipSortMode(String raw) {
        if (raw == null) return "NEWEST";
        String upper = raw.trim().toUpperCase(java.util.Locale.ROOT);
        return switch (upper) {
            case "NEWEST", "PROFIT", "MARGIN", "BUY_PRICE" -> upper;
            default -> "NEWEST";
        };
    }

    /**
     * Display labels; the input is normalized first, so an unknown mode shows as "Newest".
     */
    public static String formatFlipSortMode(String mode) {
        return switch (normalizeFlipSortMode(mode)) {
            case "PROFIT" -> "Profit";
            case "MARGIN" -> "Margin %";
            case "BUY_PRICE" -> "Buy Price";
            default -> "Newest";
        };
    }

    /**
     * The stored id is passed through unchanged, and SkyFlipsTheme decides what a non-VIP user
     * actually gets.
     */
    public static SkyFlipsTheme getActiveTheme() {
        return SkyFlipsTheme.resolveActive(hasVipMinProfitAccess(), uiTheme);
    }

    public static String getConfiguredUiTheme() {
        return uiTheme;
    }

    public static void setUiTheme(String themeId) {
        synchronized (CONFIG_LOCK) {
            uiTheme = SkyFlipsTheme.fromId(themeId).name();
        }
        save();
    }

    /**
     * Without VIP, returns SLATE_TERMINAL without changing or saving the stored theme.
     */
    public static SkyFlipsTheme cycleUiTheme() {
        if (!hasVipMinProfitAccess()) {
            return SkyFlipsTheme.SLATE_TERMINAL;
        }
        SkyFlipsTheme next;
        synchronized (CONFIG_LOCK) {
            // Starts from the theme that resolves under VIP rather than the raw id, so an invalid
            // stored id still moves to a valid next theme.
            SkyFlipsTheme cur = SkyFlipsTheme.resolveActive(true, uiTheme);
            next = SkyFlipsTheme.nextVipTheme(cur);
            uiTheme = next.name();
        }
        save();
        return next;
    }

    public static boolean isUiCompactCards() {
        return uiCompactCards;
    }

    /**
     * The stored preference takes effect only with VIP access; the raw getter above returns it
     * regardless.
     */
    public static boolean isEffectiveCompactCards() {
        return hasVipMinProfitAccess() && uiCompactCards;
    }

    public static void setUiCompactCards(boolean compact) {
        synchronized (CONFIG_LOCK) {
            uiCompactCards = compact;
        }
        save();
    }

    public static boolean isUiAnimations() {
        return uiAnimations;
    }

    public static boolean isEffectiveAnimations() {
        return hasVipMinProfitAccess() && uiAnimations;
    }

    public static void setUiAnimations(boolean enabled) {
        synchronized (CONFIG_LOCK) {
            uiAnimations = enabled;
        }
        save();
    }

    public static boolean isUiBackdropBlur() {
        return uiBackdropBlur;
    }

    public static void setUiBackdropBlur(boolean enabled) {
        synchronized (CONFIG_LOCK) {
            uiBackdropBlur = enabled;
        }
        save();
    }

    public static boolean isUiMinimalOverlay() {
        return uiMinimalOverlay;
    }

    public static void setUiMinimalOverlay(boolean minimal) {
        synchronized (CONFIG_LOCK) {
            uiMinimalOverlay = minimal;
        }
        save();
    }

    public static String getSoundProfile() {
        return soundProfile;
    }

    /**
     * Non-VIP users always get "CLASSIC", whatever profile is stored.
     */
    public static String getEffectiveSoundProfile() {
        return hasVipMinProfitAccess() ? normalizeSoundProfile(soundProfile) : "CLASSIC";
    }

    public static void setSoundProfile(String profile) {
        synchronized (CONFIG_LOCK) {
            soundProfile = normalizeSoundProfile(profile);
        }
        save();
    }

    /**
     * Cycle order is SOVEREIGN, HARP, CRYSTAL, CLASSIC and back to SOVEREIGN. Without VIP it
     * returns "CLASSIC" and nothing is changed or saved.
     */
    public static String cycleSoundProfile() {
        if (!hasVipMinProfitAccess()) {
            return "CLASSIC";
        }
        String next;
        synchronized (CONFIG_LOCK) {
            next = switch (normalizeSoundProfile(soundProfile)) {
                case "SOVEREIGN" -> "HARP";
                case "HARP" -> "CRYSTAL";
                case "CRYSTAL" -> "CLASSIC";
                default -> "SOVEREIGN";
            };
            soundProfile = next;
        }
        save();
        return next;
    }

    public static String getFlipSortMode() {
        return flipSortMode;
    }

    /**
     * Non-VIP users always get "NEWEST", whatever mode is stored.
     */
    public static String getEffectiveFlipSortMode() {
        return hasVipMinProfitAccess() ? normalizeFlipSortMode(flipSortMode) : "NEWEST";
    }

    public static void setFlipSortMode(String mode) {
        synchronized (CONFIG_LOCK) {
            flipSortMode = normalizeFlipSortMode(mode);
        }
        save();
    }

    /**
     * Cycle order is NEWEST, PROFIT, MARGIN, BUY_PRICE and back to NEWEST. Without VIP it returns
     * "NEWEST" and nothing is changed or saved.
     */
    public static String cycleFlipSortMode() {
        if (!hasVipMinProfitAccess()) {
            return "NEWEST";
        }
        String next;
        synchronized (CONFIG_LOCK) {
            next = switch (normalizeFlipSortMode(flipSortMode)) {
                case "NEWEST" -> "PROFIT";
                case "PROFIT" -> "MARGIN";
                case "MARGIN" -> "BUY_PRICE";
                default -> "NEWEST";
            };
            flipSortMode = next;
        }
        save();
        return next;
    }

    public static boolean isVipHudEnabled() {
        return vipHudEnabled;
    }

    public static boolean isEffectiveVipHudEnabled() {
        return hasVipMinProfitAccess() && vipHudEnabled;
    }

    public static void setVipHudEnabled(boolean enabled) {
        synchronized (CONFIG_LOCK) {
            vipHudEnabled = enabled;
        }
        save();
    }

    public static String getVipHudCorner() {
        return vipHudCorner;
    }

    public static void setVipHudCorner(String corner) {
        synchronized (CONFIG_LOCK) {
            vipHudCorner = normalizeHudCorner(corner);
        }
        save();
    }

    /**
     * Cycle order is TOP_RIGHT, TOP_LEFT, BOTTOM_LEFT, BOTTOM_RIGHT and back to TOP_RIGHT. Unlike
     * the other cycle methods, it does not check VIP.
     */
    public static String cycleVipHudCorner() {
        String next;
        synchronized (CONFIG_LOCK) {
            next = switch (normalizeHudCorner(vipHudCorner)) {
                case "TOP_RIGHT" -> "TOP_LEFT";
                case "TOP_LEFT" -> "BOTTOM_LEFT";
                case "BOTTOM_LEFT" -> "BOTTOM_RIGHT";
                default -> "TOP_RIGHT";
            };
            vipHudCorner = next;
        }
        save();
        return next;
    }

    /**
     * Returns a read-only copy in the set's iteration order, so callers never see later changes.
     */
    public static Set<String> getBlacklistedItems() {
        return java.util.Collections.unmodifiableSet(new java.util.LinkedHashSet<>(blacklistedItems));
    }

    /**
     * Rejects duplicates case-insensitively: with "Magic Sword" stored, adding "magic sword"
     * returns false. The check and the add share one CONFIG_LOCK block, so two concurrent adds
     * can't both pass the check; queue clearing, pruning and the server update run after the lock.
     */
    public static boolean addBlacklistedItem(String item) {
        if (item == null) {
            return false;
        }
        String trimmed = item.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        synchronized (CONFIG_LOCK) {
            for (String existing : blacklistedItems) {
                if (existing.equalsIgnoreCase(trimmed)) {
                    return false;
                }
            }
            blacklistedItems.add(trimmed);
            save();
        }

        AutoInspectManager.clearQueueMatchingBlacklist();
        AhSniperClient.pruneBlacklistedFlips(trimmed);
        AhSniperClient.sendBlacklistConfig();
        return true;
    }

    /**
     * Removes the stored spelling that matches case-insensitively, so "magic sword" removes a
     * stored "Magic Sword". Only a successful removal sends the blacklist to the server.
     */
    public static boolean removeBlacklistedItem(String item) {
        if (item == null) {
            return false;
        }
        String trimmed = item.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        boolean removed = false;
        synchronized (CONFIG_LOCK) {
            String toRemove = null;
            for (String existing : blacklistedItems) {
                if (existing.equalsIgnoreCase(trimmed)) {
                    toRemove = existing;
                    break;
                }
            }
            if (toRemove != null) {
                blacklistedItems.remove(toRemove);
                save();
                removed = true;
            }
        }
        if (removed) {
            AhSniperClient.sendBlacklistConfig();
            return true;
        }
        return false;
    }

    /**
     * Always sends the blacklist to the server, even if the set was already empty.
     */
    public static void clearBlacklist() {
        synchronized (CONFIG_LOCK) {
            blacklistedItems.clear();
            save();
        }
        
        AhSniperClient.sendBlacklistConfig();
    }

    public static boolean isBlacklisted(com.google.gson.JsonObject flip) {
        if (flip == null || blacklistedItems.isEmpty()) {
            return false;
        }
        // The item name is read from "item_name", falling back to "name" and then to an empty
        // string.
        String internalId = JsonUtil.getString(flip, "internal_id", "");
        String itemName = JsonUtil.getString(flip, "item_name", JsonUtil.getString(flip, "name", ""));
        String rawName = JsonUtil.getString(flip, "raw_display_name", "");
        return isBlacklisted(internalId, itemName, rawName);
    }

    /**
     * An entry matches if any rule below hits. Example: entry "Magic Sword" normalizes to
     * "MAGIC_SWORD" and matches that internal id exactly. It also matches any item name or display
     * name containing "magic sword", and any internal id containing "MAGIC_SWORD".
     */
    public static boolean isBlacklisted(String internalId, String itemName, String displayName) {
        if (blacklistedItems.isEmpty()) {
            return false;
        }

        String cleanInternal = internalId != null ? internalId.trim().toUpperCase(java.util.Locale.ROOT) : "";
        // Formatting codes are stripped from the names before matching; the internal id only gets
        // trimmed and uppercased.
        String cleanItem = itemName != null ? stripColor(itemName).trim().toLowerCase(java.util.Locale.ROOT) : "";
        String cleanDisplay = displayName != null ? stripColor(displayName).trim().toLowerCase(java.util.Locale.ROOT) : "";

        for (String entry : blacklistedItems) {
            if (entry == null || entry.trim().isEmpty()) {
                continue;
            }
            String eTrim = entry.trim();
            String eLower = eTrim.toLowerCase(java.util.Locale.ROOT);
            // The id form uppercases the entry, turns spaces into underscores and drops
            // apostrophes, so names typed by users can match internal ids.
            String eIdNorm = eTrim.toUpperCase(java.util.Locale.ROOT).replace(" ", "_").replace("'", "");

            if (!cleanInternal.isEmpty() && (cleanInternal.equals(eIdNorm) || cleanInternal.equals(eTrim.toUpperCase(java.util.Locale.ROOT)))) {
                return true;
            }

            // A trailing "*" or "_" acts as a prefix wildcard: "WOOD*" matches "WOODEN_AXE". All
            // trailing "*" and "_" characters are stripped, and a bare "*" leaves an empty prefix,
            // which is ignored.
            if (eIdNorm.endsWith("*") || eIdNorm.endsWith("_")) {
                String prefix = eIdNorm.replaceAll("[*_]+$", "");
                if (!prefix.isEmpty() && cleanInternal.startsWith(prefix)) {
                    return true;
                }
            }

            if (!cleanItem.isEmpty() && cleanItem.equals(eLower)) {
                return true;
            }

            // This substring test is broad: an entry such as "sword" blocks every item whose name
            // contains "sword".
            if (!cleanItem.isEmpty() && cleanItem.contains(eLower)) {
                return true;
            }

            if (!cleanDisplay.isEmpty() && cleanDisplay.contains(eLower)) {
                return true;
            }

            // The 3-character minimum keeps very short entries such as "AB" from matching internal
            // ids by substring.
            if (eIdNorm.length() >= 3 && cleanInternal.contains(eIdNorm)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes "§" formatting codes, both colors (0-9, a-f) and styles (k-o, r), in either letter
     * case.
     */
    private static String stripColor(String input) {
        if (input == null) {
            return "";
        }
        return input.replaceAll("(?i)§[0-9a-fk-or]", "");
    }

    /**
     * Changes only the in-memory state; nothing here calls save(), so the file keeps its old
     * contents until the next save.
     */
    public static void resetDefaults() {
        synchronized(CONFIG_LOCK) {
            minProfit = 0L;
            serverHost = DEFAULT_SERVER_HOST;
            lanToken = "";
            soundAlerts = true;
            failsafeAutoWarp = true;
            farmingAutoMousemat = true;
            farmingVoidWarp = true;
            uiTheme = "IMPERIAL_OBSIDIAN";
            uiCompactCards = false;
            uiAnimations = true;
            uiBackdropBlur = true;
            uiMinimalOverlay = false;
            soundProfile = "SOVEREIGN";
            flipSortMode = "NEWEST";
            vipHudEnabled = true;
            vipHudCorner = "TOP_RIGHT";
            blacklistedItems.clear();
            initDefaultFarmingPresets();
        }
        // Pushes the reset minimum profit to AutoInspectManager outside the lock, the same way
        // setMinProfit does.
        AutoInspectManager.setMinProfit(0L);
    }

    /**
     * Refills the defaults when the list is empty, then returns a read-only snapshot, so callers
     * can't change the live list.
     */
    public static List<FarmingPreset> getFarmingPresets() {
        synchronized (CONFIG_LOCK) {
            if (farmingPresets.isEmpty()) {
                ensureDefaultFarmingPresets();
            }
            return java.util.Collections.unmodifiableList(new ArrayList<>(farmingPresets));
        }
    }

    /**
     * Matches the active name case-insensitively and falls back to the first preset; it returns
     * null only if the list is still empty.
     */
    public static FarmingPreset getActiveFarmingPreset() {
        synchronized (CONFIG_LOCK) {
            if (farmingPresets.isEmpty()) {
                ensureDefaultFarmingPresets();
            }
            for (FarmingPreset p : farmingPresets) {
                if (p.getName().equalsIgnoreCase(activeFarmingPresetName)) {
                    return p;
                }
            }
            return farmingPresets.isEmpty() ? null : farmingPresets.get(0);
        }
    }

    /**
     * Resolves the name through findPreset's exact/prefix/contains search, then stores the
     * preset's own name: "nether" makes "Nether Wart" active.
     */
    public static boolean setActiveFarmingPreset(String name) {
        if (name == null || name.trim().isEmpty()) return false;
        synchronized (CONFIG_LOCK) {
            FarmingPreset found = findPreset(name);
            if (found != null) {
                activeFarmingPresetName = found.getName();
                save();
                return true;
            }
            return false;
        }
    }

    /**
     * An active name that matches nothing counts as index 0, so the cycle moves to index 1. The
     * modulo wraps the end of the list: with seven presets, index 6 goes to 0.
     */
    public static FarmingPreset cycleFarmingPreset() {
        synchronized (CONFIG_LOCK) {
            if (farmingPresets.isEmpty()) {
                ensureDefaultFarmingPresets();
            }
            int curIdx = 0;
            for (int i = 0; i < farmingPresets.size(); i++) {
                if (farmingPresets.get(i).getName().equalsIgnoreCase(activeFarmingPresetName)) {
                    curIdx = i;
                    break;
                }
            }
            int nextIdx = (curIdx + 1) % farmingPresets.size();
            FarmingPreset next = farmingPresets.get(nextIdx);
            activeFarmingPresetName = next.getName();
            save();
            return next;
        }
    }

    /**
     * Three passes, each returning the first hit in list order: exact (case-insensitive), then
     * prefix, then substring. "w" finds no exact match and gets "Wheat/Carrot/Potato" by prefix;
     * "cane" gets "Sugar Cane" by substring.
     */
    public static FarmingPreset findPreset(String query) {
        if (query == null || query.trim().isEmpty()) return null;
        String q = query.trim().toLowerCase(java.util.Locale.ROOT);

        for (FarmingPreset p : farmingPresets) {
            if (p.getName().equalsIgnoreCase(q)) return p;
        }

        for (FarmingPreset p : farmingPresets) {
            if (p.getName().toLowerCase(java.util.Locale.ROOT).startsWith(q)) return p;
        }

        for (FarmingPreset p : farmingPresets) {
            if (p.getName().toLowerCase(java.util.Locale.ROOT).contains(q)) return p;
        }

        return null;
    }

    /**
     * Marks the given object as custom and stores that object itself, not a copy, so later changes
     * by the caller show up in the list. An entry with the same name is replaced in place, keeping
     * its position; this includes a built-in, which then becomes custom. Otherwise the preset is
     * appended. Either way it becomes the active preset.
     */
    public static boolean saveCustomPreset(FarmingPreset preset) {
        if (preset == null || preset.getName() == null || preset.getName().trim().isEmpty()) return false;
        synchronized (CONFIG_LOCK) {
            preset.setCustom(true);
            boolean replaced = false;
            for (int i = 0; i < farmingPresets.size(); i++) {
                if (farmingPresets.get(i).getName().equalsIgnoreCase(preset.getName())) {
                    farmingPresets.set(i, preset);
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                farmingPresets.add(preset);
            }
            activeFarmingPresetName = preset.getName();
            save();
            return true;
        }
    }

    /**
     * A custom preset is removed. A built-in is reset in place from the matching default and keeps
     * its position and name. A non-custom preset with no default of the same name falls through to
     * removal. A removed built-in that had been overwritten by a custom preset is re-added by
     * ensureDefaultFarmingPresets on the next load.
     */
    public static boolean deletePreset(String name) {
        if (name == null || name.trim().isEmpty()) return false;
        String cleanName = name.trim();
        synchronized (CONFIG_LOCK) {
            FarmingPreset found = null;
            for (FarmingPreset p : farmingPresets) {
                if (p.getName().equalsIgnoreCase(cleanName)) {
                    found = p;
                    break;
                }
            }
            if (found == null) return false;

            if (!found.isCustom()) {
                // Built-in presets are reset to their defaults instead of being removed
                for (FarmingPreset def : DEFAULT_PRESETS) {
                    if (def.getName().equalsIgnoreCase(found.getName())) {
                        found.setPrimaryKeys(def.getPrimaryKeys());
                        found.setReturnKeys(def.getReturnKeys());
                        found.setHoldAttack(def.isHoldAttack());
                        found.setTargetSpeed(def.getTargetSpeed());
                        found.setTargetYaw(def.getTargetYaw());
                        found.setTargetPitch(def.getTargetPitch());
                        found.setAutoTurn(def.isAutoTurn());
                        save();
                        return true;
                    }
                }
            }

            farmingPresets.remove(found);
            // If the removed preset was active, the first remaining preset becomes active, or
            // "Sugar Cane" when the list is now empty.
            if (activeFarmingPresetName.equalsIgnoreCase(found.getName())) {
                activeFarmingPresetName = farmingPresets.isEmpty() ? "Sugar Cane" : farmingPresets.get(0).getName();
            }
            save();
            return true;
        }
    }
}

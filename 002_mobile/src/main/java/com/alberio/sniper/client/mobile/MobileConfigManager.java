/*
 * Keeps the mobile client's settings in static volatile fields, stores them as one JSON object on
 * disk, and hands some of the loaded values to other managers. load reads the file while holding
 * IO_LOCK and parses it while holding CONFIG_LOCK, falling back to defaults. It applies the
 * fishing, experiment, terminal, RAM and inspect values to those managers only after releasing
 * both locks. Each setter changes its field under CONFIG_LOCK and then calls save. save snapshots
 * every field, plus the other managers' current state, into a JSON string and queues
 * writeConfigAtomically on one daemon thread. The rest gates profit and UI options on VIP access,
 * parses and formats coin amounts, matches a blacklist and keeps a named list of farming presets.
 */
package com.alberio.sniper.client.mobile;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alberio.sniper.client.mobile.gui.SkyFlipsTheme;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class MobileConfigManager {

    /**
     * Relative path, so the file lives under the process working directory;
     * setConfigFileForTesting falls back to this when given null.
     */
    private static final File DEFAULT_CONFIG_FILE = new File("config/ah_sniper_mobile.json");
    /**
     * Read by load and save only inside CONFIG_LOCK, so each of them works against one consistent
     * target even if the path is swapped mid-run.
     */
    private static volatile File configFile = DEFAULT_CONFIG_FILE;

    /**
     * CONFIG_LOCK guards the in-memory settings and the moment each save snapshot is taken.
     * IO_LOCK keeps a disk read in load apart from a disk write in writeConfigAtomically. load
     * takes IO_LOCK before CONFIG_LOCK, and the writer takes only IO_LOCK.
     */
    private static final Object CONFIG_LOCK = new Object();
    private static final Object IO_LOCK = new Object();

    /**
     * A single worker runs queued writes one at a time in submission order, so a later snapshot
     * cannot be overwritten by an earlier one. As a daemon it does not keep the JVM alive, so a
     * queued write can be dropped at exit unless flushSaves ran first.
     */
    private static final ExecutorService SAVE_EXECUTOR =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "ah-sniper-mobile-config-save");
                t.setDaemon(true);
                return t;
            });
    /**
     * Starts as an already completed future, so flushSaves returns at once before the first save.
     */
    private static volatile Future<?> lastSaveFuture = CompletableFuture.completedFuture(null);

    /**
     * Accepts digits with an optional dot and digits, and nothing else. For example, "1.5" and
     * "20" match, while "-1", ".5", "1e3" and "1.2.3" do not. This rejects signs, exponents and
     * leftover suffix text before Double.parseDouble runs.
     */
    private static final Pattern STRICT_NUMBER_PATTERN = Pattern.compile("^\\d+(?:\\.\\d+)?$");

    /**
     * Upper bound for parseCoins, checked against the value after the suffix multiplier is
     * applied.
     */
    public static final long MAX_COIN_INPUT = 100_000_000_000L;

    /** Steps used when cycling the minimum profit. */
    private static final long[] PRESET_PROFITS = {
        500_000L, 1_000_000L, 2_000_000L, 3_000_000L, 5_000_000L,
        10_000_000L, 15_000_000L, 20_000_000L, 50_000_000L
    };

    /** Non-VIP members cannot set or retain a minimum profit above this threshold. */
    public static final long MAX_NON_VIP_MIN_PROFIT = 2_000_000L;
    /** Flips at or above this profit are VIP-locked for non-members. */
    public static final long VIP_LOCKED_FLIP_PROFIT = 5_000_000L;

    /**
     * Also the value that normalizeLegacyServerHost returns for null, blank or matched hosts, and
     * the value resetDefaults restores.
     */
    public static final String DEFAULT_SERVER_HOST = "wss://sniper.example";
    private static volatile String serverHost = DEFAULT_SERVER_HOST;
    /**
     * Stored trimmed, and never null once setLanToken or load has run.
     */
    private static volatile String lanToken = "";
    private static volatile boolean soundAlerts = true;
    private static volatile boolean hudButtonEnabled = true;
    /**
     * Holds one of the four corner names accepted by normalizeHudCorner, which every path that
     * writes this field goes through or respects.
     */
    private static volatile String hudCorner = "TOP_RIGHT";
    private static volatile boolean failsafeAutoWarp = true;
    private static volatile boolean farmingAutoMousemat = true;
    private static volatile boolean farmingVoidWarp = true;

    /**
     * Holds the theme enum constant name produced by fromId(...).name(). It is kept even for
     * non-VIP users; getActiveTheme decides what actually shows.
     */
    private static volatile String uiTheme = "IMPERIAL_OBSIDIAN";
    private static volatile boolean uiCompactCards = false;
    private static volatile boolean uiAnimations = true;
    private static volatile boolean uiBackdropBlur = true;
    private static volatile boolean uiMinimalOverlay = false;
    private static volatile String soundProfile = "SOVEREIGN";
    private static volatile String flipSortMode = "NEWEST";
    private static volatile boolean vipHudExpanded = false;

    /**
     * Raw stored value, always at least 0 once load or setMinProfit ran. It can exceed the non-VIP
     * cap when read from a file, so getMinProfit applies the cap on every read instead.
     */
    private static volatile long minProfit = 0L;

    /**
     * The set compares exactly, so case-insensitive duplicates are blocked in addBlacklistedItem
     * rather than here. Iteration follows insertion order and works on a snapshot, which lets
     * isBlacklisted read without a lock.
     */
    private static final Set<String> blacklistedItems = new CopyOnWriteArraySet<>();

    /**
     * Immutable templates. Other code only adds copies of them to farmingPresets, so edits to the
     * live list never change a template. deletePreset reads them to restore a built-in's fields,
     * and ensureDefaultFarmingPresets uses them to add missing built-ins.
     */
    private static final List<FarmingPreset> DEFAULT_PRESETS = List.of(
        new FarmingPreset("Sugar Cane", "W+A", "W+D", true, 327, 45f, 0f, true, false),
        new FarmingPreset("Melon/Pumpkin", "W+A", "W+D", true, 400, 45f, -58f, true, false),
        new FarmingPreset("Wheat/Carrot/Potato", "A", "D", true, 93, 90f, 0f, true, false),
        new FarmingPreset("Nether Wart", "A", "D", true, 93, 90f, 5f, true, false),
        new FarmingPreset("Cocoa Beans", "A", "D", true, 155, 0f, -35f, true, false),
        new FarmingPreset("Cactus", "W+A", "W+D", true, 400, 45f, 0f, true, false),
        new FarmingPreset("Mushroom", "A", "D", true, 232, 90f, 0f, true, false)
    );

    /**
     * The live preset list. Every lookup matches names case-insensitively, and writers hold
     * CONFIG_LOCK.
     */
    private static final List<FarmingPreset> farmingPresets = new CopyOnWriteArrayList<>();
    /**
     * The active preset is held by name, not by reference. getActiveFarmingPreset resolves it on
     * each call and falls back to the first preset if no name matches.
     */
    private static volatile String activeFarmingPresetName = "Sugar Cane";

    /**
     * Only swaps the target path; nothing is reloaded or written until load or save is called.
     */
    public static void setConfigFileForTesting(File file) {
        synchronized (CONFIG_LOCK) {
            configFile = file != null ? file : DEFAULT_CONFIG_FILE;
        }
    }

    public static String normalizeLegacyServerHost(String rawHost) {
        if (rawHost == null) return DEFAULT_SERVER_HOST;
        String trimmed = rawHost.trim();
        if (trimmed.isEmpty()) return DEFAULT_SERVER_HOST;
        if ("auto".equalsIgnoreCase(trimmed)) return "auto";
        String lower = trimmed.toLowerCase(Locale.ROOT);
        // Matches the substring anywhere in the lowercased host, so a scheme, port or path around
        // it still counts.
        if (lower.contains("trycloudflare.com") || lower.contains("legacy-sniper.example")) {
            return DEFAULT_SERVER_HOST;
        }
        return trimmed;
    }

    /**
     * Trims and upper-cases, so " bottom_left " becomes "BOTTOM_LEFT"; null or an unknown name
     * gives "TOP_RIGHT".
     */
    public static String normalizeHudCorner(String rawCorner) {
        if (rawCorner == null) return "TOP_RIGHT";
        String upper = rawCorner.trim().toUpperCase(Locale.ROOT);
        switch (upper) {
            case "TOP_LEFT":
            case "TOP_RIGHT":
            case "BOTTOM_LEFT":
            case "BOTTOM_RIGHT":
                return upper;
            default:
                return "TOP_RIGHT";
        }
    }

    /**
     * Values for the other managers are gathered into locals under the locks and pushed out at the
     * end, after both locks are released. Each has* flag records whether its keys were present, so
     * that absent keys leave those managers untouched.
     */
    public static void load() {
        boolean shouldSaveMigrated = false;
        boolean loadedAutoInspect = false;
        boolean loadedAutoBuy = false;
        String loadedAutoBuyMode = "";
        boolean loadedAutoBuyOnly = false;
        boolean hasAutoInspect = false;
        boolean hasAutoBuy = false;
        boolean hasAutoBuyOnly = false;

        // Seeded with the managers' current values, so a file holding only some keys of a group
        // keeps the current value for the rest.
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

        // Assigned exactly once in each branch while CONFIG_LOCK is held. This gives the later
        // AutoInspectManager call the value that was just loaded, even if a setter changes
        // minProfit in between.
        final long loadedMinProfit;

        // Held across the read and the parse, so a queued writeConfigAtomically cannot replace the
        // file halfway through this read.
        synchronized (IO_LOCK) {
            final File targetFile;
            synchronized (CONFIG_LOCK) {
                targetFile = configFile;
            }

            // A missing file resets only the fields listed below, keeps the others' in-memory
            // values, and then writes a fresh file from the current state.
            if (!targetFile.exists()) {
                synchronized (CONFIG_LOCK) {
                    minProfit = 0L;
                    lanToken = "";
                    hudCorner = "TOP_RIGHT";
                    failsafeAutoWarp = true;
                    farmingAutoMousemat = true;
                    farmingVoidWarp = true;
                    initDefaultFarmingPresets();
                    loadedMinProfit = minProfit;
                }
                // Only queues the write. The worker then blocks on IO_LOCK until this load leaves
                // its synchronized block.
                save();
            } else {
                // Stays null when reading fails. The null is turned into an exception below, so
                // unreadable and unparsable files share one fallback path.
                String rawContent = null;
                try {
                    rawContent = Files.readString(targetFile.toPath(), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    AhSniperMobileClient.LOGGER.warn("[SkyFlips Mobile] Failed to read config from disk, using defaults: {}", e.getMessage());
                }

                synchronized (CONFIG_LOCK) {
                    try {
                        if (rawContent == null) throw new IOException("Unreadable config");
                        JsonElement parsed = JsonParser.parseString(rawContent);
                        if (parsed == null || !parsed.isJsonObject()) {
                            throw new IllegalStateException("Config root is not a JSON object");
                        }
                        JsonObject json = parsed.getAsJsonObject();

                        // A missing key yields DEFAULT_SERVER_HOST, which normalizes to itself, so
                        // no rewrite happens. A host with surrounding spaces or a matched
                        // substring differs after normalizing and triggers the save further down.
                        String rawHost = JsonUtil.getString(json, "serverHost", DEFAULT_SERVER_HOST);
                        String normalizedHost = normalizeLegacyServerHost(rawHost);
                        serverHost = normalizedHost;
                        if (!normalizedHost.equals(rawHost)) {
                            shouldSaveMigrated = true;
                        }

                        // Unlike most fields below, an absent key clears the token instead of
                        // keeping the in-memory value.
                        lanToken = JsonUtil.getString(json, "lanToken", "");
                        // These defaults are the current field values, so an absent key keeps what
                        // memory already holds. The three flags below instead default to true.
                        soundAlerts = JsonUtil.getBoolean(json, "soundAlerts", soundAlerts);
                        hudButtonEnabled = JsonUtil.getBoolean(json, "hudButtonEnabled", hudButtonEnabled);
                        hudCorner = normalizeHudCorner(JsonUtil.getString(json, "hudCorner", hudCorner));

                        failsafeAutoWarp = JsonUtil.getBoolean(json, "failsafeAutoWarp", true);
                        farmingAutoMousemat = JsonUtil.getBoolean(json, "farmingAutoMousemat", true);
                        farmingVoidWarp = JsonUtil.getBoolean(json, "farmingVoidWarp", true);
                        // Round-trips the stored id through the theme enum, so the field always
                        // holds a constant name from that enum.
                        uiTheme = SkyFlipsTheme.fromId(JsonUtil.getString(json, "uiTheme", uiTheme)).name();
                        uiCompactCards = JsonUtil.getBoolean(json, "uiCompactCards", uiCompactCards);
                        uiAnimations = JsonUtil.getBoolean(json, "uiAnimations", uiAnimations);
                        uiBackdropBlur = JsonUtil.getBoolean(json, "uiBackdropBlur", uiBackdropBlur);
                        uiMinimalOverlay = JsonUtil.getBoolean(json, "uiMinimalOverlay", uiMinimalOverlay);
                        soundProfile = normalizeSoundProfile(JsonUtil.getString(json, "soundProfile", soundProfile));
                        flipSortMode = normalizeFlipSortMode(JsonUtil.getString(json, "flipSortMode", flipSortMode));
                        vipHudExpanded = JsonUtil.getBoolean(json, "vipHudExpanded", vipHudExpanded);

                        // "minProfit" wins, then "minProfitAlert", then the current value.
                        // Negatives become 0, e.g. -500 becomes 0. No VIP cap is applied here.
                        minProfit = Math.max(0L, JsonUtil.getLong(json, "minProfit",
                                JsonUtil.getLong(json, "minProfitAlert", minProfit)));

                        // The blacklist is replaced only when the key holds an array; otherwise
                        // the in-memory entries stay. Object and array elements are skipped, and
                        // primitives are trimmed, with blank ones dropped.
                        if (json.has("blacklistedItems") && json.get("blacklistedItems").isJsonArray()) {
                            blacklistedItems.clear();
                            for (JsonElement el : json.getAsJsonArray("blacklistedItems")) {
                                if (el.isJsonPrimitive()) {
                                    String s = el.getAsString().trim();
                                    if (!s.isEmpty()) blacklistedItems.add(s);
                                }
                            }
                        }

                        // Only records presence and value here; the managers are updated after the
                        // locks are released.
                        if (json.has("autoInspectEnabled")) {
                            hasAutoInspect = true;
                            loadedAutoInspect = JsonUtil.getBoolean(json, "autoInspectEnabled", false);
                        }
                        if (json.has("autoBuyEnabled")) {
                            hasAutoBuy = true;
                            loadedAutoBuy = JsonUtil.getBoolean(json, "autoBuyEnabled", false);
                        }
                        // Empty when the key is absent; that emptiness later decides whether
                        // autoBuyOnly is applied.
                        loadedAutoBuyMode = JsonUtil.getString(json, "autoBuyMode", "");
                        if (json.has("autoBuyOnly")) {
                            hasAutoBuyOnly = true;
                            loadedAutoBuyOnly = JsonUtil.getBoolean(json, "autoBuyOnly", false);
                        }

                        // Any one of the three keys marks the whole group as present, and keys
                        // missing from the group keep the seeded current values.
                        if (json.has("fishingScKillerEnabled") || json.has("fishingWeaponSlot") || json.has("fishingMaxBlasts")) {
                            hasFishingCfg = true;
                            loadedScKiller = JsonUtil.getBoolean(json, "fishingScKillerEnabled", loadedScKiller);
                            loadedWeaponSlot = JsonUtil.getInt(json, "fishingWeaponSlot", loadedWeaponSlot);
                            loadedMaxHype = JsonUtil.getInt(json, "fishingMaxBlasts", loadedMaxHype);
                        }

                        // Same rule as the fishing group: one present key applies all five values,
                        // with the seeded ones filling the gaps.
                        if (json.has("experimentEnabled") || json.has("experimentDelayMs") || json.has("experimentMaxChrono") || json.has("experimentMaxUltra") || json.has("experimentAutoExit")) {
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

                        // Cleared even when the file has no preset array. Elements that are not
                        // objects, or that fromJson turns into null, are skipped.
                        // ensureDefaultFarmingPresets then appends any built-in whose name is
                        // missing, so a file with only custom presets still ends up with all seven
                        // built-ins.
                        farmingPresets.clear();
                        if (json.has("farmingPresets") && json.get("farmingPresets").isJsonArray()) {
                            for (JsonElement el : json.getAsJsonArray("farmingPresets")) {
                                if (el.isJsonObject()) {
                                    FarmingPreset p = FarmingPreset.fromJson(el.getAsJsonObject());
                                    if (p != null) farmingPresets.add(p);
                                }
                            }
                        }
                        ensureDefaultFarmingPresets();
                        // Stored as read; if it names no preset, getActiveFarmingPreset resolves
                        // it to the first preset in the list.
                        activeFarmingPresetName = JsonUtil.getString(json, "activeFarmingPreset", "Sugar Cane");
                        if (getActiveFarmingPreset() == null && !farmingPresets.isEmpty()) {
                            activeFarmingPresetName = farmingPresets.get(0).getName();
                        }

                    } catch (Exception e) {
                        // Fields assigned before the failing step keep their new values; only the
                        // ones listed here are reset, and the farming list returns to fresh
                        // template copies.
                        AhSniperMobileClient.LOGGER.warn("[SkyFlips Mobile] Failed to load config from disk, using defaults: {}", e.getMessage());
                        minProfit = 0L;
                        lanToken = "";
                        hudCorner = "TOP_RIGHT";
                        failsafeAutoWarp = true;
                        farmingAutoMousemat = true;
                        farmingVoidWarp = true;
                        initDefaultFarmingPresets();
                    }
                    // Captured while CONFIG_LOCK is still held, on both the success and the
                    // fallback path.
                    loadedMinProfit = minProfit;
                }

                // Only a changed host triggers a rewrite; a file that failed to parse is left on
                // disk as it was.
                if (shouldSaveMigrated) {
                    save();
                }
            }
        }

        // Pushes the raw loaded value, so a non-VIP stored value above 2M reaches
        // AutoInspectManager uncapped.
        AutoInspectManager.setMinProfit(loadedMinProfit);
        if (hasAutoInspect) AutoInspectManager.setEnabled(loadedAutoInspect);
        if (hasAutoBuy) AutoInspectManager.setAutoBuyEnabled(loadedAutoBuy);
        // The stored mode is matched to the enum by its upper-cased name; an unknown name is
        // ignored, leaving the current mode in place.
        if (!loadedAutoBuyMode.isEmpty()) {
            try {
                AutoInspectManager.setAutoBuyMode(AutoInspectManager.AutoBuyMode.valueOf(loadedAutoBuyMode.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // autoBuyOnly is applied only when no mode string was stored, so a stored autoBuyMode
        // takes precedence over it.
        if (hasAutoBuyOnly && loadedAutoBuyMode.isEmpty()) AutoInspectManager.setAutoBuyOnly(loadedAutoBuyOnly);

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
     * Replaces the list with fresh copies of every template, in template order, and makes "Sugar
     * Cane" active. Every caller holds CONFIG_LOCK.
     */
    private static void initDefaultFarmingPresets() {
        farmingPresets.clear();
        for (FarmingPreset def : DEFAULT_PRESETS) {
            farmingPresets.add(def.copy());
        }
        activeFarmingPresetName = "Sugar Cane";
    }

    /**
     * An empty list gets a full reset, which also resets the active name. Otherwise each template
     * whose name matches no existing preset (ignoring case) is appended, and existing presets,
     * including edited ones, stay as they are. For example, a list of one custom "sugar cane" and
     * one "My Preset" receives the other six templates.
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
     * The JSON is built while CONFIG_LOCK is held, and the write is submitted in that same locked
     * block, so the payload is one consistent view. Setters may call this inside or outside
     * CONFIG_LOCK, because Java monitors are reentrant.
     */
    public static void save() {
        final File targetSnapshot;
        final String payload;

        synchronized (CONFIG_LOCK) {
            targetSnapshot = configFile;

            JsonObject json = new JsonObject();
            json.addProperty("serverHost", serverHost);
            json.addProperty("lanToken", lanToken);
            json.addProperty("soundAlerts", soundAlerts);
            json.addProperty("hudButtonEnabled", hudButtonEnabled);
            json.addProperty("hudCorner", hudCorner);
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
            json.addProperty("vipHudExpanded", vipHudExpanded);

            json.addProperty("minProfit", minProfit);

            // These keys hold whatever the other managers report at the moment of saving, not
            // values kept in this class.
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

            // Entries are written in the set's insertion order.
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

            // Compact JSON on one line, with no pretty printing.
            payload = json.toString();
            // Submitted under the lock, so the writes reach the disk in the order of their snapshots.
            lastSaveFuture = SAVE_EXECUTOR.submit(() -> writeConfigAtomically(targetSnapshot, payload));
        }
    }

    /** Blocks briefly so the latest asynchronous config write is flushed to disk. */
    public static void flushSaves() {
        // Waiting on the latest future covers all earlier writes, because the single worker runs
        // them in order. The wait is capped at 3 seconds, and a timeout or failure is swallowed.
        Future<?> f = lastSaveFuture;
        if (f != null && !f.isDone()) {
            try {
                f.get(3, TimeUnit.SECONDS);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Writes the payload to a sibling temp file and moves it over the target, so a reader never
     * sees a half-written config. Holding IO_LOCK keeps load from reading during the swap. IO
     * failures are logged and not rethrown.
     */
    private static void writeConfigAtomically(File targetFile, String payload) {
        synchronized (IO_LOCK) {
            try {
                Path target = targetFile.toPath();
                Path parent = target.getParent();
                if (parent != null && !Files.exists(parent)) {
                    Files.createDirectories(parent);
                }
                // For example, "config/ah_sniper_mobile.json" gives
                // "config/ah_sniper_mobile.json.tmp". Keeping the temp file in the same directory
                // keeps the move on one file system. When there is no parent, the temp file
                // resolves against the working directory.
                Path tmp = parent != null ? parent.resolve(targetFile.getName() + ".tmp") : Paths.get(targetFile.getName() + ".tmp");
                Files.write(tmp, payload.getBytes(StandardCharsets.UTF_8));
                try {
                    // If the file system refuses an atomic move, the IOException leads to a plain
                    // replacing move instead.
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException atomicEx) {
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                AhSniperMobileClient.LOGGER.warn("[SkyFlips Mobile] Failed to write config atomically: {}", e.getMessage());
            }
        }
    }

    /**
     * Getters read the volatile fields without taking a lock.
     */
    public static String getServerHost() {
        return serverHost;
    }

    /**
     * Normalizes under the lock, then saves after releasing it; save takes CONFIG_LOCK again
     * itself.
     */
    public static void setServerHost(String host) {
        synchronized (CONFIG_LOCK) {
            serverHost = normalizeLegacyServerHost(host);
        }
        save();
    }

    public static String getLanToken() {
        return lanToken;
    }

    public static void setLanToken(String token) {
        synchronized (CONFIG_LOCK) {
            // Trimmed, with null stored as "".
            lanToken = token != null ? token.trim() : "";
        }
        save();
    }

    public static boolean isSoundAlerts() {
        return soundAlerts;
    }

    public static void setSoundAlerts(boolean enabled) {
        synchronized (CONFIG_LOCK) {
            soundAlerts = enabled;
        }
        save();
    }

    public static boolean isHudButtonEnabled() {
        return hudButtonEnabled;
    }

    public static void setHudButtonEnabled(boolean enabled) {
        synchronized (CONFIG_LOCK) {
            hudButtonEnabled = enabled;
        }
        save();
    }

    public static String getHudCorner() {
        return hudCorner;
    }

    public static void setHudCorner(String corner) {
        synchronized (CONFIG_LOCK) {
            hudCorner = normalizeHudCorner(corner);
        }
        save();
    }

    /**
     * Order: TOP_RIGHT, TOP_LEFT, BOTTOM_LEFT, BOTTOM_RIGHT, then TOP_RIGHT again; any other value
     * restarts at TOP_RIGHT.
     */
    public static String cycleHudCorner() {
        String next;
        synchronized (CONFIG_LOCK) {
            next = switch (hudCorner) {
                case "TOP_RIGHT" -> "TOP_LEFT";
                case "TOP_LEFT" -> "BOTTOM_LEFT";
                case "BOTTOM_LEFT" -> "BOTTOM_RIGHT";
                default -> "TOP_RIGHT";
            };
            hudCorner = next;
        }
        save();
        return next;
    }

    /**
     * Each flag pair below follows the same pattern as the other setters: write under the lock,
     * then save.
     */
    public static boolean isFailsafeAutoWarp() { return failsafeAutoWarp; }
    public static void setFailsafeAutoWarp(boolean enabled) {
        synchronized (CONFIG_LOCK) { failsafeAutoWarp = enabled; }
        save();
    }

    public static boolean isFarmingAutoMousemat() { return farmingAutoMousemat; }
    public static void setFarmingAutoMousemat(boolean enabled) {
        synchronized (CONFIG_LOCK) { farmingAutoMousemat = enabled; }
        save();
    }

    public static boolean isFarmingVoidWarp() { return farmingVoidWarp; }
    public static void setFarmingVoidWarp(boolean enabled) {
        synchronized (CONFIG_LOCK) { farmingVoidWarp = enabled; }
        save();
    }

    /**
     * Only the four listed names survive, after trimming and upper-casing; null or anything else
     * gives "SOVEREIGN".
     */
    public static String normalizeSoundProfile(String raw) {
        if (raw == null) return "SOVEREIGN";
        String upper = raw.trim().toUpperCase(Locale.ROOT);
        return switch (upper) {
            case "SOVEREIGN", "HARP", "CRYSTAL", "CLASSIC" -> upper;
            default -> "SOVEREIGN";
        };
    }

    /**
     * Only the four listed modes survive; null or anything else gives "NEWEST".
     */
    public static String normalizeFlipSortMode(String raw) {
        if (raw == null) return "NEWEST";
        String upper = raw.trim().toUpperCase(Locale.ROOT);
        return switch (upper) {
            case "NEWEST", "PROFIT", "MARGIN", "BUY_PRICE" -> upper;
            default -> "NEWEST";
        };
    }

    /**
     * Normalizes first, so unknown input is labelled "Newest".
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
     * The stored theme is passed along together with the current VIP check, and resolveActive
     * decides what is shown.
     */
    public static SkyFlipsTheme getActiveTheme() {
        return SkyFlipsTheme.resolveActive(hasVipMinProfitAccess(), uiTheme);
    }

    public static String getConfiguredUiTheme() {
        return uiTheme;
    }

    public static void setUiTheme(String themeId) {
        synchronized (CONFIG_LOCK) {
            // An unknown or null id still yields a constant name, namely whatever fromId returns
            // for it.
            uiTheme = SkyFlipsTheme.fromId(themeId).name();
        }
        save();
    }

    /**
     * Non-VIP callers get a fixed theme back, and the stored choice is neither changed nor saved.
     * For VIP, the step starts from the resolved current theme, so an unusable stored value still
     * advances to a valid one.
     */
    public static SkyFlipsTheme cycleUiTheme() {
        if (!hasVipMinProfitAccess()) {
            return SkyFlipsTheme.SLATE_TERMINAL;
        }
        SkyFlipsTheme next;
        synchronized (CONFIG_LOCK) {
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
     * Needs both VIP access and the stored flag. The stored flag survives losing VIP and takes
     * effect again when VIP returns.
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

    /**
     * Same gating as compact cards: VIP access and the stored flag are both required.
     */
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

    public static String getEffectiveSoundProfile() {
        // Non-VIP always hears "CLASSIC", whatever is stored.
        return hasVipMinProfitAccess() ? normalizeSoundProfile(soundProfile) : "CLASSIC";
    }

    public static void setSoundProfile(String profile) {
        synchronized (CONFIG_LOCK) {
            soundProfile = normalizeSoundProfile(profile);
        }
        save();
    }

    /**
     * VIP order: SOVEREIGN, HARP, CRYSTAL, CLASSIC, then SOVEREIGN again. Non-VIP gets "CLASSIC"
     * back without a change or a save.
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

    public static String getEffectiveFlipSortMode() {
        // Non-VIP always sorts by "NEWEST"; the stored mode is kept for when VIP returns.
        return hasVipMinProfitAccess() ? normalizeFlipSortMode(flipSortMode) : "NEWEST";
    }

    public static void setFlipSortMode(String mode) {
        synchronized (CONFIG_LOCK) {
            flipSortMode = normalizeFlipSortMode(mode);
        }
        save();
    }

    /**
     * VIP order: NEWEST, PROFIT, MARGIN, BUY_PRICE, then NEWEST again. Non-VIP gets "NEWEST" back
     * without a change or a save.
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

    public static boolean isVipHudExpanded() {
        return vipHudExpanded;
    }

    public static boolean isEffectiveVipHudExpanded() {
        // Expanded only with VIP access and the stored flag both set.
        return hasVipMinProfitAccess() && vipHudExpanded;
    }

    public static void setVipHudExpanded(boolean expanded) {
        synchronized (CONFIG_LOCK) {
            vipHudExpanded = expanded;
        }
        save();
    }

    /** Whether the license allows VIP features such as a higher minimum profit. */
    public static boolean hasVipMinProfitAccess() {
        // Asks LicenseManager on every call, with no caching here, so each effective getter
        // reflects the license state at that moment.
        return LicenseManager.getInstance().isFeatureAllowed("VIP");
    }

    /** 5M+ and Ultra Flips are VIP-locked for non-members. */
    public static boolean isFlipVipLocked(JsonObject flip) {
        // Null or VIP gives false. Otherwise "net_profit" is read, then "profit", then 0. For
        // example, net_profit 5_000_000 is locked, while 4_999_999 is locked only if
        // AutoInspectManager calls it an ultra flip.
        if (hasVipMinProfitAccess() || flip == null) return false;
        long profit = JsonUtil.getLong(flip, "net_profit", JsonUtil.getLong(flip, "profit", 0L));
        return profit >= VIP_LOCKED_FLIP_PROFIT || AutoInspectManager.isUltraFlip(flip);
    }

    /**
     * Same rule as the JSON overload, using values the caller has already extracted.
     */
    public static boolean isFlipVipLocked(long profit, boolean isUltra) {
        if (hasVipMinProfitAccess()) return false;
        return profit >= VIP_LOCKED_FLIP_PROFIT || isUltra;
    }

    /** Effective minimum profit; never exceeds 2M for non-VIP. */
    public static long getMinProfit() {
        // The stored value is left alone, so stored 10_000_000 reads as 2_000_000 for non-VIP and
        // as 10_000_000 again once VIP access returns.
        if (!hasVipMinProfitAccess() && minProfit > MAX_NON_VIP_MIN_PROFIT) {
            return MAX_NON_VIP_MIN_PROFIT;
        }
        return minProfit;
    }

    /**
     * VIP is checked before taking the lock. Negatives become 0, and non-VIP values above the cap
     * become 2_000_000, e.g. 3_000_000 becomes 2_000_000. The clamped value is then saved, passed
     * to AutoInspectManager, used to prune flips and sent by the client, in that order.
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
        }
        save();
        AutoInspectManager.setMinProfit(updated);
        AhSniperMobileClient.pruneFlipsBelowMinProfit(updated);
        AhSniperMobileClient.sendMinProfitConfig(updated);
    }

    /**
     * Alias kept alongside getMinProfit; it returns the same capped value.
     */
    public static long getMinProfitAlert() {
        return getMinProfit();
    }

    public static void setMinProfitAlert(long profit) {
        setMinProfit(profit);
    }

    /**
     * Picks the first preset strictly above the current effective value that is also within the
     * caller's cap, and wraps to 500_000 when none qualifies. For example, current 1_500_000 gives
     * 2_000_000; non-VIP at 2_000_000 wraps to 500_000; VIP at 50_000_000 wraps to 500_000. The
     * chosen value then goes through setMinProfit.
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
        setMinProfit(next);
        return next;
    }

    public static String getFormattedMinProfit() {
        return formatCompact(getMinProfit());
    }

    /**
     * Uses US formatting with one decimal for B and M, dropping a trailing ".0". For example,
     * 1_500_000 gives "1.5M" and 2_000_000 gives "2M". K values round to whole thousands, so 1_234
     * gives "1K" and 999_999 gives "1000K". Below 1_000, including negatives, the plain number is
     * returned.
     */
    public static String formatCompact(long coins) {
        if (coins >= 1_000_000_000L) {
            return String.format(Locale.US, "%.1fB", coins / 1_000_000_000.0).replace(".0B", "B");
        }
        if (coins >= 1_000_000L) {
            return String.format(Locale.US, "%.1fM", coins / 1_000_000.0).replace(".0M", "M");
        }
        if (coins >= 1_000L) {
            return String.format(Locale.US, "%.0fK", coins / 1_000.0);
        }
        return String.valueOf(coins);
    }

    /**
     * Trims, drops commas and lowercases, then strips at most one suffix and multiplies. For
     * example, "1.5m" gives 1_500_000, "2,000k" gives 2_000_000 and "3 bil" gives 3_000_000_000.
     * "100b" is exactly the cap and passes, while "101b" throws. "5kk" throws because only one
     * suffix is removed. The result is rounded, so "1.5" gives 2.
     */
    public static long parseCoins(String text) throws IllegalArgumentException {
        if (text == null || text.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty coin string");
        }

        String clean = text.trim().replace(",", "").toLowerCase(Locale.ROOT);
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

        // Runs after the suffix is removed, so input that is only a suffix, such as "k", leaves ""
        // and fails here.
        if (!STRICT_NUMBER_PATTERN.matcher(clean).matches()) {
            throw new IllegalArgumentException("Invalid coin number: " + text);
        }

        try {
            double parsed = Double.parseDouble(clean);
            double total = parsed * multiplier;
            if (!Double.isFinite(parsed) || !Double.isFinite(total) || parsed < 0.0 || total > MAX_COIN_INPUT) {
                throw new IllegalArgumentException("Coin value out of range (0 - 100B): " + text);
            }
            return Math.round(total);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid coin number: " + text);
        }
    }

    /**
     * Returns an unmodifiable copy in insertion order; later blacklist changes do not show up in
     * it.
     */
    public static Set<String> getBlacklistedItems() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(blacklistedItems));
    }

    /**
     * Rejects null, blank, and entries equal to an existing one ignoring case; for example,
     * "Hyperion" followed by "hyperion" returns false the second time. It saves while holding the
     * lock, then clears matching queue items, prunes flips and sends the list outside the lock.
     */
    public static boolean addBlacklistedItem(String item) {
        if (item == null) return false;
        String trimmed = item.trim();
        if (trimmed.isEmpty()) return false;
        synchronized (CONFIG_LOCK) {
            for (String existing : blacklistedItems) {
                if (existing.equalsIgnoreCase(trimmed)) return false;
            }
            blacklistedItems.add(trimmed);
            save();
        }
        AutoInspectManager.clearQueueMatchingBlacklist();
        AhSniperMobileClient.pruneBlacklistedFlips(trimmed);
        AhSniperMobileClient.sendBlacklistConfig();
        return true;
    }

    /**
     * Removes the stored spelling that matches ignoring case. Unlike adding, it only resends the
     * list and prunes nothing.
     */
    public static boolean removeBlacklistedItem(String item) {
        if (item == null) return false;
        String trimmed = item.trim();
        if (trimmed.isEmpty()) return false;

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
            AhSniperMobileClient.sendBlacklistConfig();
            return true;
        }
        return false;
    }

    /**
     * Clears and saves even when the list is already empty, then resends the list.
     */
    public static void clearBlacklist() {
        synchronized (CONFIG_LOCK) {
            blacklistedItems.clear();
            save();
        }
        AhSniperMobileClient.sendBlacklistConfig();
    }

    /**
     * Reads "internal_id", "item_name" (falling back to "name") and "raw_display_name", with
     * missing keys as "", then uses the string overload.
     */
    public static boolean isBlacklisted(JsonObject flip) {
        if (flip == null || blacklistedItems.isEmpty()) return false;
        String internalId = JsonUtil.getString(flip, "internal_id", "");
        String itemName = JsonUtil.getString(flip, "item_name", JsonUtil.getString(flip, "name", ""));
        String rawName = JsonUtil.getString(flip, "raw_display_name", "");
        return isBlacklisted(internalId, itemName, rawName);
    }

    /** Matches blacklist entries against the internal id, item name or display name. */
    public static boolean isBlacklisted(String internalId, String itemName, String displayName) {
        // Normalizes the inputs once: the id upper-cased, and both names with formatting codes
        // stripped and lowercased. Each entry is then compared in three forms: lowercase,
        // upper-case, and an id form with spaces as underscores and apostrophes removed. For
        // example, "Aspect of the Dragons" becomes ASPECT_OF_THE_DRAGONS.
        if (blacklistedItems.isEmpty()) return false;

        String cleanInternal = internalId != null ? internalId.trim().toUpperCase(Locale.ROOT) : "";
        String cleanItem = itemName != null ? stripColor(itemName).trim().toLowerCase(Locale.ROOT) : "";
        String cleanDisplay = displayName != null ? stripColor(displayName).trim().toLowerCase(Locale.ROOT) : "";

        for (String entry : blacklistedItems) {
            if (entry == null || entry.trim().isEmpty()) continue;
            String eTrim = entry.trim();
            String eLower = eTrim.toLowerCase(Locale.ROOT);
            String eIdNorm = eTrim.toUpperCase(Locale.ROOT).replace(" ", "_").replace("'", "");

            if (!cleanInternal.isEmpty()) {
                // Matches either the id form or the plain upper-cased entry, so both "Hyperion"
                // and "HYPERION" equal the id HYPERION.
                if (cleanInternal.equals(eIdNorm) || cleanInternal.equals(eTrim.toUpperCase(Locale.ROOT))) {
                    return true;
                }
                // Entries ending in '*' or '_' match ids by prefix
                if (eIdNorm.endsWith("*") || eIdNorm.endsWith("_")) {
                    // Trailing '*' and '_' characters are removed, so "Flower*" becomes the prefix
                    // FLOWER. An empty prefix is skipped so that it cannot match every id.
                    String prefix = eIdNorm.replaceAll("[*_]+$", "");
                    if (!prefix.isEmpty() && cleanInternal.startsWith(prefix)) {
                        return true;
                    }
                }
            }

            if (!cleanItem.isEmpty() && cleanItem.equals(eLower)) return true;
            // The substring checks make broad entries match widely; "sword" matches any item name
            // containing it.
            if (!cleanItem.isEmpty() && cleanItem.contains(eLower)) return true;
            if (!cleanDisplay.isEmpty() && cleanDisplay.contains(eLower)) return true;
            // Needs an id form of at least 3 characters. For example, the entry "bow" matches any
            // id containing BOW, including ones where BOW sits inside a longer word.
            if (eIdNorm.length() >= 3 && cleanInternal.contains(eIdNorm)) return true;
        }
        return false;
    }

    /**
     * Removes each section sign followed by one code character (0-9, a-f, k-o or r, either case),
     * so "§6§lHyperion" becomes "Hyperion".
     */
    private static String stripColor(String input) {
        if (input == null) return "";
        return input.replaceAll("(?i)§[0-9a-fk-or]", "");
    }

    /**
     * Resets every field held here and the farming presets, and zeroes the min profit in
     * AutoInspectManager. It does not call save, so the file keeps its old values until the next
     * save.
     */
    public static void resetDefaults() {
        synchronized (CONFIG_LOCK) {
            serverHost = DEFAULT_SERVER_HOST;
            lanToken = "";
            soundAlerts = true;
            hudButtonEnabled = true;
            hudCorner = "TOP_RIGHT";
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
            vipHudExpanded = false;
            minProfit = 0L;
            blacklistedItems.clear();

            initDefaultFarmingPresets();
        }
        AutoInspectManager.setMinProfit(0L);
    }

    /**
     * Returns an unmodifiable copy of the list, first refilling it with defaults if it is empty.
     */
    public static List<FarmingPreset> getFarmingPresets() {
        synchronized (CONFIG_LOCK) {
            if (farmingPresets.isEmpty()) {
                ensureDefaultFarmingPresets();
            }
            return Collections.unmodifiableList(new ArrayList<>(farmingPresets));
        }
    }

    /**
     * Matches the stored name ignoring case, falling back to the first preset, so a stale active
     * name still resolves to a preset.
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
     * Resolves the name through findPreset's exact, prefix and substring passes, then stores that
     * preset's exact name. For example, "melon" selects "Melon/Pumpkin".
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
     * An active name that matches nothing counts as index 0, so cycling moves to the second
     * preset. With the seven defaults and "Mushroom" active, (6 + 1) % 7 = 0 returns to "Sugar
     * Cane". The list was refilled just above if it was empty, so the modulo never divides by
     * zero.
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
     * Three passes in turn: exact name ignoring case, then prefix, then substring. Within a pass
     * the earliest preset in the list wins, so "nether" finds "Nether Wart" by prefix and
     * "pumpkin" finds "Melon/Pumpkin" by substring.
     */
    public static FarmingPreset findPreset(String query) {
        if (query == null || query.trim().isEmpty()) return null;
        String q = query.trim().toLowerCase(Locale.ROOT);

        for (FarmingPreset p : farmingPresets) {
            if (p.getName().equalsIgnoreCase(q)) return p;
        }
        for (FarmingPreset p : farmingPresets) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(q)) return p;
        }
        for (FarmingPreset p : farmingPresets) {
            if (p.getName().toLowerCase(Locale.ROOT).contains(q)) return p;
        }
        return null;
    }

    /**
     * Marks the preset custom, replaces an entry with the same name (ignoring case) in place or
     * appends it, and makes it active. The passed object itself is stored. A preset saved under a
     * built-in's name therefore becomes custom, and deletePreset then removes it instead of
     * resetting it.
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
     * Looks up the preset by exact name ignoring case; no prefix or substring search is used here.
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

            // Built-in presets are reset to their defaults instead of being removed
            if (!found.isCustom()) {
                // The name and the custom flag stay unchanged, and only the fields copied below
                // are restored. A non-custom preset with no matching template falls through to
                // removal.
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

            // If the removed preset was active, the first remaining preset becomes active, or
            // "Sugar Cane" when the list is now empty.
            farmingPresets.remove(found);
            if (activeFarmingPresetName.equalsIgnoreCase(found.getName())) {
                activeFarmingPresetName = farmingPresets.isEmpty() ? "Sugar Cane" : farmingPresets.get(0).getName();
            }
            save();
            return true;
        }
    }
}

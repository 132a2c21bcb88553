/*
 * Keeps the client's license state (key, JWT, tier, license expiry and JWT expiry) in one
 * process-wide instance that is loaded from and saved to a JSON file, and refreshes that state
 * against a license server over HTTP. Activation, verification and account sync all run under one
 * lock. Each builds a JSON request with the hardware id and player UUID, may prove the player's
 * identity through the Mojang session join, and stores whatever token and tier come back through a
 * single apply-and-save step. A daemon scheduler thread runs a silent refresh shortly after
 * construction and then every 30 minutes, and callers can also start it on demand or after an
 * expiry. Tier checks read only the cached tier and license expiry, and static and instance test
 * hooks can override identity, tier, paths and tokens.
 */
package com.alberio.sniper.client.mobile;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("ah_sniper_mobile_license");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path DEFAULT_CONFIG_PATH = Paths.get("config", "sb-sniper-license.json");
    /**
     * Must stay below LOGGER, GSON and DEFAULT_CONFIG_PATH, because static fields are set in
     * textual order and the constructor already uses all three through loadConfig.
     */
    private static final LicenseManager INSTANCE = new LicenseManager();

    /**
     * Read once into a local by loadConfig and saveConfig, and replaced only under configIoLock,
     * so a single load or save always works on one path.
     */
    private volatile Path configPath = DEFAULT_CONFIG_PATH;
    /**
     * Serializes file reads and writes. loadConfig calls saveConfig while holding it, which works
     * because Java monitors are reentrant.
     */
    private final Object configIoLock = new Object();

    private volatile String licenseKey = "";
    private volatile String jwtToken = "";
    private volatile String tier = "BASIC";
    /**
     * Epoch millis of license expiry. Zero means none recorded: isExpired treats zero as not
     * expired for BASIC and as expired for any other tier.
     */
    private volatile long expiresAt = 0L;
    /**
     * Epoch millis of JWT expiry. Zero means unknown, and callers then fill it lazily from the
     * token's exp claim.
     */
    private volatile long jwtExpiresAt = 0L;
    /**
     * Wall-clock time of the last verify or sync that returned a token.
     */
    private volatile long lastSyncAtMs = 0L;

    // JWT proactive-refresh buffer: treat token as expired this many ms before it
    // actually expires.
    private static final long JWT_EXPIRY_REFRESH_BUFFER_MS = 5L * 60 * 1000; // 5 minutes

    // Default auth endpoint. Legacy saved hosts are migrated to this.
    public static final String DEFAULT_AUTH_SERVER_URL = "https://api.license-server.example";
    /**
     * Every value stored here comes from the default or has passed through
     * normalizeLegacyAuthServerUrl, whether it was loaded from disk or set by a caller.
     */
    private volatile String authServerUrl = DEFAULT_AUTH_SERVER_URL;

    /**
     * Set around the silent refresh and the forced refresh, so a second request skips its own sync
     * while one is marked as running.
     */
    private volatile boolean isRefreshing = false;
    /**
     * Serializes activate, verify and sync. activateLicense and syncLicenseFromServer call
     * verifyLicense while already holding it, which relies on reentrancy.
     */
    private final Object syncLock = new Object();

    /**
     * Pluggable identity step. Any exception it throws propagates to the sync or verify caller,
     * which turns it into a red error message.
     */
    @FunctionalInterface
    public interface MojangSessionJoiner {
        /** @return true if Mojang accepted {@code joinServer} */
        boolean join(String uuidNoDashes, String accessToken, String serverId) throws Exception;
    }

    /**
     * Called after a successful verify/sync so the feed can reconnect immediately.
     */
    private volatile Runnable onSessionSyncedCallback = null;
    /**
     * Starts as the real HTTP join and can be swapped through setMojangSessionJoinerForTesting.
     */
    private volatile MojangSessionJoiner mojangSessionJoiner = LicenseManager::defaultJoinMojangSessionServer;

    /** First sync async; background refresh runs every 30 min after the first pass. */
    private final ScheduledExecutorService refreshScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        // A single thread means the scheduled refresh, runStartupSyncAsync and
        // forceRefreshAfterExpiryAsync tasks run one at a time, in submission order.
        Thread t = new Thread(r, "AH-Sniper-Mobile-License-Refresh");
        // Daemon, so this thread never keeps the JVM alive on exit.
        t.setDaemon(true);
        return t;
    });

    /**
     * Remembers the last startup sync so repeated calls while it is still pending share it.
     */
    private volatile CompletableFuture<Void> startupSyncFuture = null;

    private LicenseManager() {
        // Runs before scheduling, so the first silent refresh five seconds later already sees the
        // stored key and token.
        loadConfig();
        // Short delay keeps startup safe, then a steady 30-minute heartbeat picks up
        // server-side tier changes.
        refreshScheduler.scheduleAtFixedRate(
                this::refreshSessionSilent, 5L, 30L * 60L, TimeUnit.SECONDS);
    }

    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    /**
     * Passing null disables the notification. The callback runs on whichever thread completed the
     * sync.
     */
    public void setOnSessionSyncedCallback(Runnable callback) {
        this.onSessionSyncedCallback = callback;
    }

    /** Client tests: inject fake Mojang session join without modifying disk files. */
    public void setMojangSessionJoinerForTesting(MojangSessionJoiner joiner) {
        // Passing null restores the real join, so the field is never left null.
        this.mojangSessionJoiner = joiner != null ? joiner : LicenseManager::defaultJoinMojangSessionServer;
    }

    /** Maps legacy tunnel hosts to the default backend and adds a scheme to bare hosts. */
    public static String normalizeLegacyAuthServerUrl(String rawUrl) {
        // Null or blank input falls back to the default endpoint.
        if (rawUrl == null || rawUrl.trim().isEmpty()) {
            return DEFAULT_AUTH_SERVER_URL;
        }
        // Trailing slashes are stripped, so "host:8080///" becomes "host:8080". This lets
        // postJsonWithFallback append paths without doubling slashes.
        String trimmed = rawUrl.trim().replaceAll("/+$", "");
        String lower = trimmed.toLowerCase(java.util.Locale.ROOT);
        // Two known legacy host fragments are matched case-insensitively, anywhere in the URL, and
        // collapse to the default endpoint.
        if (lower.contains("trycloudflare.com") || lower.contains("legacy-auth.example")) {
            return DEFAULT_AUTH_SERVER_URL;
        }
        if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
            // User typed a bare host — guess http for obviously-private addresses
            // and https otherwise.
            String with = isPrivateOrLocalHost(trimmed) ? "http://" + trimmed : "https://" + trimmed;
            return with;
        }
        // A URL that already has a scheme is returned unchanged apart from the trailing-slash
        // trim.
        return trimmed;
    }

    /**
     * Decides from the host text alone; no name resolution is done.
     */
    private static boolean isPrivateOrLocalHost(String hostPort) {
        String host = hostPort;
        int slashIdx = host.indexOf('/');
        // Cuts the path first and then the port, so "localhost:8080/api" is reduced to
        // "localhost".
        if (slashIdx >= 0) host = host.substring(0, slashIdx);
        int colonIdx = host.indexOf(':');
        if (colonIdx >= 0) host = host.substring(0, colonIdx);
        String lower = host.toLowerCase(java.util.Locale.ROOT);
        if ("localhost".equals(lower) || "127.0.0.1".equals(lower) || "::1".equals(lower)) return true;
        if (lower.startsWith("10.") || lower.startsWith("192.168.")) return true;
        if (lower.startsWith("172.")) {
            String[] parts = lower.split("\\.");
            if (parts.length >= 2) {
                try {
                    int b1 = Integer.parseInt(parts[1]);
                    return b1 >= 16 && b1 <= 31;
                } catch (NumberFormatException ignored) { /* fallthrough */ }
            }
        }
        // A second octet that is not a number drops through to here.
        return false;
    }

    /** Client tests: point at a disposable path without deleting a real user license file. */
    public void setConfigPathForTesting(Path path) {
        synchronized (configIoLock) {
            this.configPath = path != null ? path : DEFAULT_CONFIG_PATH;
        }
    }

    // ------------------------------------------------------------------
    // Config File I/O
    // ------------------------------------------------------------------

    public void loadConfig() {
        synchronized (configIoLock) {
            try {
                Path target = configPath;
                // A missing file leaves the in-memory defaults as they are: BASIC tier, empty key
                // and the default URL.
                if (!Files.exists(target)) return;

                String content = new String(Files.readAllBytes(target), StandardCharsets.UTF_8);
                JsonElement parsed = JsonParser.parseString(content);
                // A file that is not a JSON object is ignored without any error.
                if (parsed == null || !parsed.isJsonObject()) return;
                JsonObject json = parsed.getAsJsonObject();

                // Each read passes the current in-memory value as the default, so a field absent
                // from the file keeps its current value.
                licenseKey = JsonUtil.getString(json, "licenseKey", licenseKey);
                jwtToken = JsonUtil.getString(json, "jwtToken", jwtToken);
                tier = JsonUtil.getString(json, "tier", tier);
                expiresAt = JsonUtil.getLong(json, "expiresAt", expiresAt);
                jwtExpiresAt = JsonUtil.getLong(json, "jwtExpiresAt", jwtExpiresAt);

                // Loading from disk clears any testing tier override.
                testingTierOverride = false;

                // A paid tier label without credentials falls back to BASIC.
                if (!"BASIC".equalsIgnoreCase(tier)
                        && (licenseKey == null || licenseKey.trim().isEmpty())
                        && (jwtToken == null || jwtToken.trim().isEmpty())) {
                    // A paid tier with neither key nor token loads as BASIC with no expiries. For
                    // example, a file holding tier PREMIUM and a blank key and token yields BASIC.
                    tier = "BASIC";
                    expiresAt = 0L;
                    jwtExpiresAt = 0L;
                }

                // Older files without jwtExpiresAt get it from the token's exp claim. If the claim
                // cannot be read, the field stays zero.
                if (jwtExpiresAt <= 0L && jwtToken != null && !jwtToken.trim().isEmpty()) {
                    long parsedJwtExp = parseJwtExpMs(jwtToken);
                    if (parsedJwtExp > 0L) {
                        jwtExpiresAt = parsedJwtExp;
                    }
                }

                // Normalize the saved auth URL and persist it if it changed.
                String loadedUrl = JsonUtil.getString(json, "authServerUrl", authServerUrl);
                // When the file has no URL, the current value is used. That value is already
                // normalized, so only a stored legacy or scheme-less URL triggers the rewrite
                // below.
                String normalizedUrl = normalizeLegacyAuthServerUrl(loadedUrl);
                authServerUrl = normalizedUrl;
                if (!normalizedUrl.equals(loadedUrl)) {
                    // Rewrites the file so the normalized URL sticks. This nested call re-enters
                    // configIoLock.
                    saveConfig();
                }
            } catch (Exception e) {
                // Only the message is logged. Fields assigned before the failure keep their new
                // values.
                LOGGER.error("[SkyFlips Mobile] Failed to load license config: {}", e.getMessage());
            }
        }
    }

    public void saveConfig() {
        synchronized (configIoLock) {
            try {
                Path target = configPath;
                Path parent = target.getParent();
                if (parent != null && !Files.exists(parent)) {
                    // Creates the config directory on first save.
                    Files.createDirectories(parent);
                }
                JsonObject json = new JsonObject();
                json.addProperty("licenseKey", licenseKey);
                json.addProperty("jwtToken", jwtToken);
                json.addProperty("tier", tier);
                json.addProperty("expiresAt", expiresAt);
                json.addProperty("jwtExpiresAt", jwtExpiresAt);
                json.addProperty("authServerUrl", authServerUrl);
                // Pretty-printed by the shared GSON, so the file stays readable by hand.
                byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
                // The temp file sits next to the target, for example "sb-sniper-license.json.tmp",
                // so the final move stays on the same file system.
                Path tmp = parent != null
                    ? parent.resolve(target.getFileName().toString() + ".tmp")
                    : Paths.get(target.toString() + ".tmp");
                // Writing the whole body to the temp file first means an interrupted write never
                // leaves the real file truncated.
                Files.write(tmp, bytes);
                try {
                    // Tries an atomic replace first.
                    Files.move(tmp, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE);
                } catch (java.io.IOException atomicEx) {
                    // Where the file system refuses an atomic move, falls back to a plain replace.
                    Files.move(tmp, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (Exception e) {
                // Save failures are logged and not thrown, so callers keep the in-memory state
                // even if it never reaches disk.
                LOGGER.error("[SkyFlips Mobile] Failed to save license config: {}", e.getMessage());
            }
        }
    }

    // Test injection point — set by headless tests, never by production code
    private static volatile String testMojangUuid = null;
    /**
     * Like testMojangUuid, a non-null value here replaces the live session value in its getter.
     */
    private static volatile String testMojangUsername = null;
    private static volatile String testMojangAccessToken = null;

    /**
     * Sets identity overrides for headless testing. Not for production use.
     * Production code always reads from the live Minecraft session.
     */
    public static void setMojangIdentityForTesting(String uuid, String username, String accessToken) {
        // Each override applies independently. Passing null for one of them restores the live
        // reading for that value only.
        testMojangUuid = uuid;
        testMojangUsername = username;
        testMojangAccessToken = accessToken;
    }

    /**
     * Returns the profile UUID as lowercase hex with the dashes removed.
     */
    public static String getMojangUuid() {
        if (testMojangUuid != null) return testMojangUuid;
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.getUser() == null) {
                // A fixed placeholder returned when there is no client or user.
                // hasOnlineMojangSession treats it as meaning no session.
                return "00000000000000000000000000000000";
            }
            UUID profileId = mc.getUser().getProfileId();
            if (profileId == null) {
                return "00000000000000000000000000000000";
            }
            return profileId.toString().replace("-", "").toLowerCase();
        } catch (Throwable ignored) {
            // Catching Throwable also covers runs where the client classes cannot load, which
            // yields the same placeholder.
            return "00000000000000000000000000000000";
        }
    }

    public static String getMojangUsername() {
        if (testMojangUsername != null) return testMojangUsername;
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.getUser() == null || mc.getUser().getName() == null) {
                return "";
            }
            // Whitespace is trimmed, so a blank name becomes empty and counts as offline.
            return mc.getUser().getName().trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static String getMojangAccessToken() {
        if (testMojangAccessToken != null) return testMojangAccessToken;
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.getUser() == null || mc.getUser().getAccessToken() == null) return "";
            // Trimmed for the same reason; an empty result means no token is available.
            return mc.getUser().getAccessToken().trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static boolean hasOnlineMojangSession() {
        String uuid = getMojangUuid();
        String username = getMojangUsername();
        String token = getMojangAccessToken();
        // All three parts must be present. A token of "0" or "offline" (case-insensitive) is also
        // treated as an offline session.
        return uuid != null
                && !uuid.equals("00000000000000000000000000000000")
                && username != null
                && !username.isEmpty()
                && token != null
                && !token.isEmpty()
                && !"0".equals(token)
                && !"offline".equalsIgnoreCase(token);
    }

    /**
     * Posts the access token, profile id and a one-off serverId to the Mojang session server. The
     * same serverId is then sent to the license server as server_id_challenge.
     */
    private static boolean defaultJoinMojangSessionServer(String uuidNoDashes, String accessToken, String serverId)
            throws Exception {
        JsonObject payload = new JsonObject();
        payload.addProperty("accessToken", accessToken);
        payload.addProperty("selectedProfile", uuidNoDashes);
        payload.addProperty("serverId", serverId);
        URL url = URI.create("https://sessionserver.mojang.com/session/minecraft/join").toURL();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            // Both timeouts are 5 seconds, so a stalled session server cannot hold syncLock for
            // long.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            byte[] body = GSON.toJson(payload).getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }
            int code = conn.getResponseCode();
            // The response body is read and thrown away. Only the status code decides the result.
            try (InputStream is = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream()) {
                if (is != null) {
                    is.transferTo(OutputStream.nullOutputStream());
                }
            } catch (Exception ignored) {
                /* draining the response body is best-effort */
            }
            // Any 2xx status counts as accepted.
            return code >= 200 && code < 300;
        } finally {
            conn.disconnect();
        }
    }

    /** Decode JWT payload {@code exp} (seconds) -> epoch millis. 0 if missing/invalid. */
    private static long parseJwtExpMs(String token) {
        // A null or blank token yields zero, which callers treat as "unknown expiry".
        if (token == null || token.trim().isEmpty()) return 0L;
        try {
            String[] parts = token.trim().split("\\.");
            if (parts.length < 2) return 0L;
            // Base64 URL decoding of the middle (payload) segment. Java's URL decoder accepts the
            // unpadded segments that JWTs use.
            byte[] decoded = Base64.getUrlDecoder().decode(parts[1]);
            JsonElement parsed = JsonParser.parseString(new String(decoded, StandardCharsets.UTF_8));
            if (parsed == null || !parsed.isJsonObject()) return 0L;
            long expSec = JsonUtil.getLong(parsed.getAsJsonObject(), "exp", 0L);
            // The claim is in seconds: an exp of 3600 gives 3,600,000 ms. A missing or
            // non-positive claim gives zero.
            return expSec > 0L ? expSec * 1000L : 0L;
        } catch (Throwable ignored) {
            // Malformed base64 or JSON also gives zero rather than an exception.
            return 0L;
        }
    }

    /**
     * True when the cached JWT is missing, already expired, or within {@code bufferMs} of expiry.
     */
    public boolean isJwtExpiredOrExpiring(long bufferMs) {
        String jwtSnapshot = this.jwtToken;
        if (jwtSnapshot == null || jwtSnapshot.trim().isEmpty()) {
            // A missing token always counts as expired, whatever the buffer.
            return true;
        }
        long jwtExp = this.jwtExpiresAt;
        if (jwtExp <= 0L && jwtSnapshot != null && !jwtSnapshot.trim().isEmpty()) {
            jwtExp = parseJwtExpMs(jwtSnapshot);
            if (jwtExp > 0L) {
                // Caches the decoded expiry, so later checks skip re-decoding the token.
                jwtExpiresAt = jwtExp;
            }
        }
        if (jwtExp <= 0L) {
            // With neither a stored nor a decoded JWT expiry, the answer falls back to the license
            // expiry.
            return isExpired();
        }
        // For example, now = 1,000,000, buffer = 300,000 and exp = 1,200,000 gives 1,300,000 ≥
        // 1,200,000, so it returns true. A negative buffer is treated as zero.
        return System.currentTimeMillis() + Math.max(0L, bufferMs) >= jwtExp;
    }

    /** Cached key+JWT exist and are not expired (no network call). */
    public boolean hasValidLocalSession() {
        String keySnapshot = this.licenseKey;
        String jwtSnapshot = this.jwtToken;
        // Requires a key, a token, an unexpired license and more than five minutes left on the
        // JWT.
        return keySnapshot != null && !keySnapshot.trim().isEmpty()
                && jwtSnapshot != null && !jwtSnapshot.trim().isEmpty()
                && !isExpired()
                && !isJwtExpiredOrExpiring(JWT_EXPIRY_REFRESH_BUFFER_MS);
    }

    private void notifySessionSynced() {
        Runnable cb = onSessionSyncedCallback;
        if (cb != null) {
            try {
                // Runs on the caller's thread. Any failure is swallowed so the sync result is
                // still returned.
                cb.run();
            } catch (Throwable ignored) {
                // callback failures must never break license sync
            }
        }
    }

    /** Stores the session fields and persists them. */
    private void applySessionFields(String key, String token, String newTier,
                                    long licenseExpMs, long jwtExpMs) {
        // Keys and tokens are trimmed. A null or blank tier becomes BASIC.
        this.licenseKey = key != null ? key.trim() : "";
        this.jwtToken = token != null ? token.trim() : "";
        this.tier = newTier != null && !newTier.trim().isEmpty() ? newTier.trim() : "BASIC";
        this.expiresAt = licenseExpMs;
        // Real session data always clears a tier forced through setTierForTesting.
        this.testingTierOverride = false;

        // Use the exp claim inside the JWT when the server omitted expires_at.
        long parsedJwtExp = parseJwtExpMs(this.jwtToken);
        // Picks the JWT expiry in this order: server expires_at, then the token's exp claim, then
        // the license expiry. For example, expires_at 0, no claim, a non-empty token and a license
        // expiry of 5000 give 5000.
        if (jwtExpMs > 0L) {
            this.jwtExpiresAt = jwtExpMs;
        } else if (parsedJwtExp > 0L) {
            this.jwtExpiresAt = parsedJwtExp;
        } else {
            // No expires_at and no readable exp claim: fall back to the license expiry.
            this.jwtExpiresAt = this.jwtToken.isEmpty() ? 0L : licenseExpMs;
        }

        // Every apply is written to disk, including the wipe to BASIC in syncLicenseFromServer.
        saveConfig();
    }

    private boolean attachMojangSessionProof(JsonObject req) throws Exception {
        // With no online session the request goes out without identity fields and counts as
        // success. Only a rejected join returns false.
        if (!hasOnlineMojangSession()) return true;
        String uuid = getMojangUuid();
        String username = getMojangUsername();
        String accessToken = getMojangAccessToken();
        // A fresh random 32-hex serverId is generated per request, so a challenge is never reused.
        String serverId = java.util.UUID.randomUUID().toString().replace("-", "");
        if (!mojangSessionJoiner.join(uuid, accessToken, serverId)) {
            return false;
        }
        // The username and challenge are added only after the join succeeded, pairing them with
        // that join.
        req.addProperty("username", username);
        req.addProperty("server_id_challenge", serverId);
        return true;
    }

    // ------------------------------------------------------------------
    // Account & API Sync
    // ------------------------------------------------------------------

    public String activateLicense(String key) {
        if (key == null || key.trim().isEmpty()) {
            // Rejected before taking syncLock, so no request is sent.
            return "§cError: License key cannot be empty. Format: SB-XXXX-XXXX-XXXX";
        }
        synchronized (syncLock) {
            String cleanKey = key.trim();
            // The hardware id is computed once per attempt and sent as hwid_hash.
            String hwid = HardwareIdGenerator.getHardwareId();
            String uuid = getMojangUuid();

            try {
                JsonObject req = new JsonObject();
                req.addProperty("license_key", cleanKey);
                req.addProperty("mojang_uuid", uuid);
                req.addProperty("hwid_hash", hwid);
                // A rejected join stops activation before the server is contacted.
                if (!attachMojangSessionProof(req)) {
                    return "§cActivation failed: Mojang session verification failed.";
                }

                JsonObject resp = postJsonWithFallback("/api/v1/auth/activate", req);
                String status = JsonUtil.getString(resp, "status", "");
                // Only the BOUND status counts as success. Any other status, or none, falls to the
                // failure message below.
                if ("BOUND".equalsIgnoreCase(status)) {
                    // Keeps the key but clears the token, tier and expiries, and saves that before
                    // verifying. If verify fails, the key is stored and the tier stays BASIC.
                    this.licenseKey = cleanKey;
                    // Do not trust any tier/JWT from the /activate response; the
                    // follow-up /verify call decides. If /verify fails the user
                    // stays BASIC.
                    this.jwtToken = "";
                    this.tier = "BASIC";
                    this.expiresAt = 0L;
                    this.jwtExpiresAt = 0L;
                    this.testingTierOverride = false;
                    saveConfig();

                    // Runs under the same syncLock. Failure is detected by verifyLicense's red
                    // "§c" message prefix, so both methods must keep that convention.
                    String verifyMsg = verifyLicense();
                    if (verifyMsg.startsWith("§c")) {
                        return "§cLicense bound, but verification failed:\n" + verifyMsg;
                    }
                    // The callback fires only when activation and verification both succeeded.
                    notifySessionSynced();
                    return "§aLicense successfully activated & bound!\n" + verifyMsg;
                }

                // Prefers "message", then "detail", then a fixed fallback text.
                String msg = JsonUtil.getString(resp, "message", JsonUtil.getString(resp, "detail", "Unexpected response from server."));
                return "§cActivation failed: " + msg;
            } catch (Exception e) {
                // Network errors and HTTP failures from postJson arrive here with their detail
                // text as the exception message.
                return "§cActivation error: " + e.getMessage();
            }
        }
    }

    public String verifyLicense() {
        synchronized (syncLock) {
            String currentKey = this.licenseKey;
            // With no key, no request is made and the tier is left unchanged.
            if (currentKey == null || currentKey.isEmpty()) {
                return "§eNo license key configured. Basic Tier active.";
            }

            String hwid = HardwareIdGenerator.getHardwareId();
            String uuid = getMojangUuid();

            try {
                JsonObject req = new JsonObject();
                req.addProperty("license_key", currentKey);
                req.addProperty("mojang_uuid", uuid);
                req.addProperty("hwid_hash", hwid);
                if (!attachMojangSessionProof(req)) {
                    return "§cVerification failed: Mojang session verification failed.";
                }

                JsonObject resp = postJsonWithFallback("/api/v1/auth/verify", req);
                // Success is decided only by a non-empty token; any tier or status field is not
                // checked for this.
                String token = JsonUtil.getString(resp, "token", "");
                if (!token.isEmpty()) {
                    long licExp = JsonUtil.getLong(resp, "license_expires_at", 0L);
                    long jwtExp = JsonUtil.getLong(resp, "expires_at", 0L);
                    // The license expiry falls back to the JWT expiry. For example,
                    // license_expires_at missing and expires_at 9000 store 9000 for both. Both
                    // values are used as epoch millis unchanged.
                    long effectiveLicExp = licExp > 0L ? licExp : jwtExp;
                    applySessionFields(currentKey, token,
                            JsonUtil.getString(resp, "tier", "BASIC"),
                            effectiveLicExp, jwtExp);
                    // Set only on a token-bearing response, after the new state was saved.
                    lastSyncAtMs = System.currentTimeMillis();
                    // Reports the stored tier, which is BASIC when the server sent none.
                    return "§aVerification successful! Tier: §6" + this.tier + "§a (Active)";
                }

                String msg = JsonUtil.getString(resp, "message", JsonUtil.getString(resp, "detail", "Invalid server response."));
                return "§cVerification failed: " + msg;
            } catch (Exception e) {
                return "§cVerification failed: " + e.getMessage();
            }
        }
    }

    /**
     * Ensures a valid JWT for the active Mojang account.
     * <ol>
     *   <li>If not forced and a local, unexpired license key exists, try /verify (fast path).</li>
     *   <li>Otherwise, or if the server rejected the key, run Mojang join + /sync-session
     *       so account switches cannot reuse another player's JWT.</li>
     * </ol>
     *
     * @param preferServerAccountSync true = skip the /verify fast path and query
     *        /sync-session directly.
     */
    public String syncLicenseFromServer(boolean preferServerAccountSync) {
        synchronized (syncLock) {
            // Snapshot taken under the lock, so the fast-path and fallback checks below use the
            // same key.
            String keySnapshot = this.licenseKey;

            // Fast path only when not forced.
            if (!preferServerAccountSync
                    && keySnapshot != null && !keySnapshot.trim().isEmpty()
                    && !isExpired()) {
                String verifyRes = verifyLicense();
                // Requires both a non-red verify message and a stored token, since the message
                // text alone does not prove a token was saved.
                if (!verifyRes.startsWith("§c") && !this.jwtToken.isEmpty()) {
                    notifySessionSynced();
                    return getStatusMessage();
                }
                String lowerErr = verifyRes.toLowerCase(java.util.Locale.ROOT);
                // Only failures whose text names one of these rejection reasons go on to the
                // account sync. For example, "Verification failed: License revoked" goes on, while
                // "connect timed out" is returned as is.
                boolean serverRejectedKey =
                        lowerErr.contains("expired")
                        || lowerErr.contains("not found")
                        || lowerErr.contains("not active")
                        || lowerErr.contains("not been activated")
                        || lowerErr.contains("revoked")
                        || lowerErr.contains("superseded")
                        || lowerErr.contains("mismatch");
                if (!serverRejectedKey) {
                    // Transient errors keep the current state rather than triggering a sync that
                    // could wipe the key.
                    return verifyRes;
                }
            }

            // sync-session needs a Mojang join, so without an online session nothing further is
            // requested.
            if (!hasOnlineMojangSession()) {
                if (preferServerAccountSync && keySnapshot != null && !keySnapshot.trim().isEmpty()) {
                    // A forced sync with a stored key still gets a plain verify when no session is
                    // available.
                    return verifyLicense();
                }
                return getStatusMessage();
            }

            String uuid = getMojangUuid();
            String username = getMojangUsername();
            String accessToken = getMojangAccessToken();
            // A fresh challenge per sync, paired with the join just below.
            String serverId = java.util.UUID.randomUUID().toString().replace("-", "");
            try {
                boolean joined = mojangSessionJoiner.join(uuid, accessToken, serverId);
                if (!joined) {
                    return "§c[SkyFlips] Mojang session verification failed. Use §bControl Center -> License§c.";
                }

                // No license key is sent here; the server matches by account identity, hardware id
                // and challenge.
                JsonObject req = new JsonObject();
                req.addProperty("mojang_uuid", uuid);
                req.addProperty("username", username);
                req.addProperty("server_id_challenge", serverId);
                req.addProperty("hwid_hash", HardwareIdGenerator.getHardwareId());

                JsonObject resp = postJsonWithFallback("/api/v1/auth/sync-session", req);
                boolean found = JsonUtil.getBoolean(resp, "found", false);
                String syncedKey = JsonUtil.getString(resp, "license_key", "");
                String token = JsonUtil.getString(resp, "token", "");

                // All three of found, a key and a token must be present before the server's key
                // replaces the local one.
                if (found && !syncedKey.isEmpty() && !token.isEmpty()) {
                    long licExp = JsonUtil.getLong(resp, "license_expires_at", 0L);
                    long jwtExp = JsonUtil.getLong(resp, "expires_at", 0L);
                    long effectiveLicExp = licExp > 0L ? licExp : jwtExp;
                    applySessionFields(syncedKey, token,
                            JsonUtil.getString(resp, "tier", "BASIC"),
                            effectiveLicExp, jwtExp);
                    lastSyncAtMs = System.currentTimeMillis();
                    notifySessionSynced();
                    return getStatusMessage();
                }

                // The server found no license for this account, so any stored key is wiped to
                // BASIC and saved. This stops a switched account from keeping another player's
                // key.
                if (licenseKey != null && !licenseKey.isEmpty()) {
                    applySessionFields("", "", "BASIC", 0L, 0L);
                }
                return getStatusMessage();
            } catch (Exception e) {
                // Join or HTTP errors leave the stored state untouched and return a red message.
                return "§c[SkyFlips] License sync failed: " + e.getMessage();
            }
        }
    }

    /** Convenience overload for non-forced refreshes. */
    public String syncLicenseFromServer() {
        // Takes the verify fast path first.
        return syncLicenseFromServer(false);
    }

    /**
     * Kicks off a non-blocking silent session refresh on the shared refresh
     * scheduler and returns its future.
     *
     * <p>Subsequent calls reuse the same in-flight future so parallel
     * /sync-session requests are not spawned.
     */
    public CompletableFuture<Void> runStartupSyncAsync() {
        CompletableFuture<Void> existing = startupSyncFuture;
        if (existing != null && !existing.isDone()) {
            // A still-pending sync is shared. A finished one is replaced by a new run.
            return existing;
        }
        // Queued on the single refresh thread, so it runs after any refresh already in progress.
        CompletableFuture<Void> created = CompletableFuture.runAsync(
                this::refreshSessionSilent,
                refreshScheduler
        );
        startupSyncFuture = created;
        return created;
    }

    /**
     * Asynchronously syncs the license after an expiry event and completes with
     * {@code true} if a non-expired JWT is available afterwards.
     *
     * <p>This reuses the existing {@link #isRefreshing} guard — if a sync is
     * already in flight, it only re-checks the current JWT instead of starting
     * a parallel /sync-session request.
     */
    public CompletableFuture<Boolean> forceRefreshAfterExpiryAsync() {
        // Runs on the refresh thread. The result is whether the JWT is unexpired with no buffer
        // once the work is done.
        return CompletableFuture.supplyAsync(() -> {
            if (isRefreshing) {
                // Another sync is in flight — just re-check the current token.
                return !isJwtExpiredOrExpiring(0L);
            }
            isRefreshing = true;
            try {
                syncLicenseFromServer(false);
                return !isJwtExpiredOrExpiring(0L);
            } finally {
                // Cleared in finally, so an exception from the sync cannot leave refreshes
                // blocked.
                isRefreshing = false;
            }
        }, refreshScheduler);
    }

    /** Asks the server to unlink the hardware binding of this license. */
    public String resetHwid() {
        // Runs without syncLock and without a Mojang join; only the key and UUID are sent.
        String currentKey = this.licenseKey;
        if (currentKey == null || currentKey.isEmpty()) {
            return "§cError: No license key found to reset.";
        }

        try {
            JsonObject req = new JsonObject();
            req.addProperty("license_key", currentKey);
            req.addProperty("mojang_uuid", getMojangUuid());

            JsonObject resp = postJsonWithFallback("/api/v1/auth/reset-hwid", req);
            String status = JsonUtil.getString(resp, "status", "");
            // Either RESET_SUCCESS or OK, in any case, counts as success.
            if ("RESET_SUCCESS".equalsIgnoreCase(status) || "OK".equalsIgnoreCase(status)) {
                String serverMsg = JsonUtil.getString(resp, "message", "");
                // A non-empty server message takes precedence over the built-in success text.
                if (!serverMsg.isEmpty()) return "§a" + serverMsg;
                return "§aHWID successfully unlinked! Your next launch will bind to this device.";
            }

            // Same lookup order as activation: message, then detail, then a fallback.
            String msg = JsonUtil.getString(resp, "message", JsonUtil.getString(resp, "detail", "unknown error"));
            return "§cReset failed: " + msg;
        } catch (Exception e) {
            return "§cReset error: " + e.getMessage();
        }
    }

    // ------------------------------------------------------------------
    // Silent Session Auto-Refresh
    // ------------------------------------------------------------------

    private void refreshSessionSilent() {
        // Skips this tick if another refresh is marked as running.
        if (isRefreshing) return;
        String keySnapshot = this.licenseKey;
        // An expired license counts as having no local key, so its renewal goes through the
        // account path.
        boolean hasLocalKey = keySnapshot != null && !keySnapshot.trim().isEmpty() && !isExpired();
        // Even with no cached key, keep the heartbeat alive whenever a Mojang
        // session is present so the server can promote the account. With a key,
        // skip only if the JWT is still fresh.
        if (!hasLocalKey) {
            // With no usable key, the refresh only runs when an online session is present.
            if (!hasOnlineMojangSession()) return;
        } else if (!isJwtExpiredOrExpiring(30L * 60 * 1000)) {
            // With a key, the refresh only runs when the JWT has 30 minutes or less left, matching
            // the 30-minute period. For example, a JWT with 20 minutes left is refreshed on this
            // tick.
            return;
        }
        isRefreshing = true;
        try {
            // A non-forced sync, which tries verify before sync-session.
            syncLicenseFromServer();
        } finally {
            isRefreshing = false;
        }
    }

    public void shutdown() {
        // Interrupts any running task and stops the schedule for good. This singleton cannot
        // restart it, so later async calls fail to submit.
        refreshScheduler.shutdownNow();
    }

    // ------------------------------------------------------------------
    // Tier Gates (per-call: respects bypass flag dynamically)
    // ------------------------------------------------------------------

    private static volatile boolean bypassForTesting = false;
    // When true, isFeatureAllowed still consults the tier checks even if a Minecraft
    // instance is not present (headless tests).
    private static volatile boolean enforceInHeadlessForTesting = false;
    /**
     * Set by setTierForTesting and cleared whenever real session data is loaded or applied.
     */
    private volatile boolean testingTierOverride = false;

    public static void setBypassForTesting(boolean bypass) {
        bypassForTesting = bypass;
    }

    public static void setEnforceInHeadlessForTesting(boolean enforce) {
        enforceInHeadlessForTesting = enforce;
    }

    /**
     * Force a tier+expiresAt directly. Used by headless tests to simulate any tier
     * without going through /activate or /verify.
     */
    public void setTierForTesting(String tier, long expiresAtMs) {
        // A null tier becomes BASIC. The key and token are left as they are.
        this.tier = tier != null ? tier : "BASIC";
        this.expiresAt = expiresAtMs;
        this.testingTierOverride = true;
    }

    public boolean isFeatureAllowed(String feature) {
        // The bypass flag allows every feature before any other check.
        if (bypassForTesting) return true;
        if (!enforceInHeadlessForTesting) {
            try {
                Minecraft mc = Minecraft.getInstance();
                // Unless headless enforcement is requested, a missing client instance allows every
                // feature.
                if (mc == null) return true; // Headless: never enforce in production.
            } catch (Throwable ignored) {
                // Failing to reach the client class is treated the same as having no client.
                return true;
            }
        }
        // BASIC is allowed even when the license has expired.
        if ("BASIC".equalsIgnoreCase(feature)) return true;
        // An expired license denies every paid feature. This includes a paid tier whose expiresAt
        // is zero.
        if (isExpired()) return false;
        String currentTier = this.tier;
        // Tiers rank ADVANCED, then PREMIUM, then VIP, and each feature accepts its own tier and
        // those above it. For example, tier PREMIUM with feature ADVANCED returns true.
        if ("ADVANCED".equalsIgnoreCase(feature)) {
            return "ADVANCED".equalsIgnoreCase(currentTier)
                    || "PREMIUM".equalsIgnoreCase(currentTier)
                    || "VIP".equalsIgnoreCase(currentTier);
        }
        if ("PREMIUM".equalsIgnoreCase(feature)) {
            return "PREMIUM".equalsIgnoreCase(currentTier) || "VIP".equalsIgnoreCase(currentTier);
        }
        // AUTO_BUY and AUTO_INSPECT need VIP, so tier PREMIUM with AUTO_BUY returns false.
        if ("VIP".equalsIgnoreCase(feature)
                || "AUTO_BUY".equalsIgnoreCase(feature)
                || "AUTO_INSPECT".equalsIgnoreCase(feature)) {
            return "VIP".equalsIgnoreCase(currentTier);
        }
        // Unknown feature names are denied.
        return false;
    }

    // ------------------------------------------------------------------
    // Getters & Status Messages
    // ------------------------------------------------------------------

    public String getStatusMessage() {
        String currentKey = this.licenseKey;
        if (currentKey == null || currentKey.trim().isEmpty()) {
            // No key means the free-tier text, whatever tier is stored.
            return "§e[SkyFlips] Tier: §7BASIC (Free) §8| §fOpen §bGUI [K] -> License §ffor Free 24h Premium!";
        }
        
        String trimmedKey = currentKey.trim();
        String maskedKey;
        // Only the last four characters are shown: "SB-ABCD-EFGH-IJKL" gives "***IJKL", and keys
        // of four characters or fewer show "****".
        if (trimmedKey.length() <= 4) {
            maskedKey = "****";
        } else {
            maskedKey = "***" + trimmedKey.substring(trimmedKey.length() - 4);
        }
        
        long now = System.currentTimeMillis();
        long exp = this.expiresAt;
        
        // A past expiry shows EXPIRED. Zero means no expiry and skips this branch.
        if (exp > 0L && exp <= now) {
            return "§c[SkyFlips] Tier: §4EXPIRED §8| §fKey expired. Open §bGUI [K] -> License §ffor a free renewal!";
        }
        
        long diffMs = exp - now;
        if (diffMs > 0L) {
            // For example, 5,400,000 ms left gives "1h 30m" and 1,500,000 ms gives "25m".
            long hours = diffMs / (60 * 60 * 1000);
            long minutes = (diffMs % (60 * 60 * 1000)) / (60 * 1000);
            String durationStr = hours > 0 ? hours + "h " + minutes + "m" : minutes + "m";
            return "§a[SkyFlips] Tier: §6" + this.tier + " §8| §e" + durationStr + " remaining §8| §7" + maskedKey;
        }
        
        // Reached when expiresAt is zero, so no remaining time is shown.
        return "§a[SkyFlips] Tier: §6" + this.tier + " §8| §7" + maskedKey;
    }

    public boolean isExpired() {
        long exp = this.expiresAt;
        if (exp <= 0L) {
            // With no recorded expiry, only BASIC is unexpired; tier VIP with expiresAt 0 counts
            // as expired.
            return !"BASIC".equalsIgnoreCase(this.tier);
        }
        return System.currentTimeMillis() >= exp;
    }

    public String getLicenseKey() {
        return this.licenseKey;
    }

    public String getJwtToken() {
        return this.jwtToken;
    }

    public String getTier() {
        // Callers see "BASIC (Expired)" in place of the stored tier once it has lapsed.
        return isExpired() ? "BASIC (Expired)" : this.tier;
    }

    public long getExpiresAt() {
        return this.expiresAt;
    }

    public long getJwtExpiresAt() {
        return this.jwtExpiresAt;
    }

    /** Test hook: force the cached JWT expiry epoch-ms (headless refresh tests). */
    public void setJwtExpiresAtForTesting(long jwtExpiresAtMs) {
        // Setting zero makes the next expiry check re-read the token's exp claim.
        this.jwtExpiresAt = jwtExpiresAtMs;
    }

    /** Test hook: inject a JWT string. */
    public void setJwtTokenForTesting(String token) {
        // A null token is stored as empty, so it counts as missing.
        this.jwtToken = token != null ? token : "";
    }

    /** Test hook: inject a license key. */
    public void setLicenseKeyForTesting(String key) {
        // Only the field changes; the file is not written.
        this.licenseKey = key != null ? key : "";
    }

    public String getAuthServerUrl() {
        return this.authServerUrl;
    }

    public void setAuthServerUrl(String url) {
        // Null or blank values are ignored, so the current URL stays in place.
        if (url != null && !url.trim().isEmpty()) {
            // Normalized before saving, the same way as at load time.
            this.authServerUrl = normalizeLegacyAuthServerUrl(url);
            saveConfig();
        }
    }

    // ------------------------------------------------------------------
    // HTTP Utilities
    // ------------------------------------------------------------------

    private JsonObject postJsonWithFallback(String apiPath, JsonObject payload) throws Exception {
        // Legacy saved URLs are collapsed to DEFAULT_AUTH_SERVER_URL on load, so
        // this just posts through the configured endpoint.
        String baseUrl = authServerUrl.replaceAll("/+$", "");
        // Trailing slashes are stripped again, so a base ending in "/" does not double the slash
        // before the API path.
        return postJson(baseUrl + apiPath, payload);
    }

    private JsonObject postJson(String urlStr, JsonObject payload) throws Exception {
        URL url = URI.create(urlStr).toURL();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            // The same 5-second limits as the session join.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);

            byte[] body = GSON.toJson(payload).getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }

            int code = conn.getResponseCode();
            // Any non-2xx status ends in a RuntimeException, which the sync methods turn into red
            // messages.
            if (code < 200 || code >= 300) {
                // The default text is the status alone, for example "HTTP 404", used when the
                // error body gives nothing better.
                String errorMsg = "HTTP " + code;
                InputStream errStream = conn.getErrorStream();
                if (errStream != null) {
                    try (InputStreamReader esr = new InputStreamReader(errStream, StandardCharsets.UTF_8)) {
                        JsonElement parsed = JsonParser.parseReader(esr);
                        if (parsed != null && parsed.isJsonObject()) {
                            JsonObject errObj = parsed.getAsJsonObject();
                            JsonElement detailEl = errObj.get("detail");
                            if (detailEl != null) {
                                if (detailEl.isJsonPrimitive()) {
                                    String detail = detailEl.getAsString();
                                    // A plain non-empty detail string replaces the status text.
                                    if (!detail.isEmpty()) errorMsg = detail;
                                } else if (detailEl.isJsonArray() && detailEl.getAsJsonArray().size() > 0) {
                                    // Validation error: detail is an array of objects with a "msg" field
                                    JsonElement first = detailEl.getAsJsonArray().get(0);
                                    // For an array detail, only the first entry's "msg" is used.
                                    if (first != null && first.isJsonObject()) {
                                        String msg = JsonUtil.getString(first.getAsJsonObject(), "msg", "");
                                        if (!msg.isEmpty()) errorMsg = msg;
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Parse failures in the error body were ignored above, so this always throws with
                // the best text found.
                throw new RuntimeException(errorMsg);
            }

            try (InputStreamReader isr = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                JsonElement parsed = JsonParser.parseReader(isr);
                // A body that is not a JSON object becomes an empty object, so callers fall
                // through to their failure branches.
                return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            }
        } finally {
            // Disconnects in finally, on both the error and the success path.
            conn.disconnect();
        }
    }
}

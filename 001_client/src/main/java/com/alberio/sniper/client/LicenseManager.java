package com.alberio.sniper.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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

/**
 * Manages client-side licensing: the license key, JWT, tier and expiry persisted to disk,
 * and the calls to the auth server that activate, verify, sync and reset them.
 */
public class LicenseManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path DEFAULT_CONFIG_PATH = Paths.get("config", "sb-sniper-license.json");

    private static final LicenseManager INSTANCE = new LicenseManager();

    private Path configPath = DEFAULT_CONFIG_PATH;

    /** Guards {@link #configPath} and file read/write during config I/O. */
    private final Object configIoLock = new Object();

    // Config states (loaded from disk)
    private volatile String licenseKey = "";
    private volatile String jwtToken = "";
    private volatile String tier = "BASIC";
    private volatile long expiresAt = 0L;
    /**
     * Epoch millis of JWT expiry. Zero means unknown, and callers then fill it lazily from the
     * token's exp claim.
     */
    private volatile long jwtExpiresAt = 0L;

    /** Default auth API base URL (no trailing slash). */
    public static final String DEFAULT_AUTH_SERVER_URL = "https://api.license-auth.example";

    // Auth server base URL
    private volatile String authServerUrl = DEFAULT_AUTH_SERVER_URL;

    /** Reentrancy guard for background sync attempts. */
    private volatile boolean isRefreshing = false;

    /** Serializes license sync so overlapping refreshes cannot race. */
    private final Object syncLock = new Object();

    @FunctionalInterface
    public interface MojangSessionJoiner {
        boolean join(String uuidNoDashes, String accessToken, String serverId) throws Exception;
    }

    /** Invoked after a successful session sync. */
    private volatile Runnable onSessionSyncedCallback = null;

    /** Joins Mojang's session server before the account-bound /sync-session call (overridden in tests). */
    private volatile MojangSessionJoiner mojangSessionJoiner = LicenseManager::defaultJoinMojangSessionServer;

    /**
     * Normalizes the auth server base URL: strips trailing slashes, maps legacy hosts to the
     * default URL and adds a scheme when missing.
     */
    public static String normalizeLegacyAuthServerUrl(String rawUrl) {
        if (rawUrl == null || rawUrl.trim().isEmpty()) {
            return DEFAULT_AUTH_SERVER_URL;
        }
        String trimmed = rawUrl.trim().replaceAll("/+$", "");
        String lower = trimmed.toLowerCase();
        if (lower.contains("trycloudflare.com") || lower.contains("legacy-license-auth.example")) {
            return DEFAULT_AUTH_SERVER_URL;
        }
        if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
            trimmed = "http://" + trimmed;
        }
        return trimmed;
    }

    private final ScheduledExecutorService refreshScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "AH-Sniper-License-Refresh");
        t.setDaemon(true);
        return t;
    });

    /**
     * Remembers the last startup sync so repeated calls while it is still pending share it.
     */
    private volatile CompletableFuture<Void> startupSyncFuture = null;

    private LicenseManager() {
        loadConfig();
        // Schedule a background refresh every 30 minutes (1800 seconds)
        refreshScheduler.scheduleAtFixedRate(this::refreshSessionSilent, 5, 1800, TimeUnit.SECONDS);
    }

    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    /**
     * Sets a callback that runs after a successful session sync.
     */
    public void setOnSessionSyncedCallback(Runnable callback) {
        this.onSessionSyncedCallback = callback;
    }

    /** Test hook — redirects config I/O to the given path; {@code null} restores the default. */
    public void setConfigPathForTesting(Path path) {
        synchronized (configIoLock) {
            this.configPath = path != null ? path : DEFAULT_CONFIG_PATH;
        }
    }

    /**
     * Test hook — simulates Mojang session join. Pass {@code null} to restore
     * the real HTTP call to {@code sessionserver.mojang.com}.
     */
    public void setMojangSessionJoinerForTesting(MojangSessionJoiner joiner) {
        this.mojangSessionJoiner = joiner != null ? joiner : LicenseManager::defaultJoinMojangSessionServer;
    }

    public void loadConfig() {
        synchronized (configIoLock) {
            try {
                if (!Files.exists(configPath)) {
                    return;
                }
                String content = new String(Files.readAllBytes(configPath), StandardCharsets.UTF_8);
                JsonElement parsed = JsonParser.parseString(content);
                if (parsed == null || !parsed.isJsonObject()) return;
                JsonObject json = parsed.getAsJsonObject();
                this.licenseKey = JsonUtil.getString(json, "licenseKey", this.licenseKey);
                this.jwtToken = JsonUtil.getString(json, "jwtToken", this.jwtToken);
                this.tier = JsonUtil.getString(json, "tier", this.tier);
                this.expiresAt = JsonUtil.getLong(json, "expiresAt", this.expiresAt);
                String loadedUrl = JsonUtil.getString(json, "authServerUrl", this.authServerUrl);
                String normalizedUrl = normalizeLegacyAuthServerUrl(loadedUrl);
                this.authServerUrl = normalizedUrl;
                if (!normalizedUrl.equals(loadedUrl)) saveConfig();
            } catch (Exception e) {
                AhSniperClient.LOGGER.error("[AH Sniper] Failed to load license config: {}", e.getMessage());
            }
        }
    }

    public void saveConfig() {
        synchronized (configIoLock) {
            try {
                Path parent = configPath.getParent();
                if (parent != null && !Files.exists(parent)) {
                    Files.createDirectories(parent);
                }
                JsonObject json = new JsonObject();
                json.addProperty("licenseKey", licenseKey);
                json.addProperty("jwtToken", jwtToken);
                json.addProperty("tier", tier);
                json.addProperty("expiresAt", expiresAt);
                json.addProperty("authServerUrl", authServerUrl);
                Files.write(configPath, GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                AhSniperClient.LOGGER.error("[AH Sniper] Failed to save license config: {}", e.getMessage());
            }
        }
    }

    private static volatile String testMojangUuid = null;
    private static volatile String testMojangUsername = null;
    private static volatile String testMojangAccessToken = null;

    public static void setMojangIdentityForTesting(String uuid, String username, String accessToken) {
        testMojangUuid = uuid;
        testMojangUsername = username;
        testMojangAccessToken = accessToken;
    }

    /**
     * Extract Minecraft profile UUID safely (lowercased and hyphens stripped), or all zeros when unavailable.
     * Catches any Throwable, e.g. when the Minecraft client is not present.
     */
    public static String getMojangUuid() {
        if (testMojangUuid != null) return testMojangUuid;
        try {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc == null || mc.getUser() == null) return "00000000000000000000000000000000";
            UUID profileId = mc.getUser().getProfileId();
            if (profileId == null) return "00000000000000000000000000000000";
            return profileId.toString().replace("-", "").toLowerCase();
        } catch (Throwable e) {
            return "00000000000000000000000000000000";
        }
    }

    /**
     * Extract current Minecraft username from client profile, or empty string if unavailable.
     */
    public static String getMojangUsername() {
        if (testMojangUsername != null) return testMojangUsername;
        try {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc == null || mc.getUser() == null || mc.getUser().getName() == null) return "";
            return mc.getUser().getName().trim();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Extract current Minecraft session access token, or empty string if unavailable.
     */
    public static String getMojangAccessToken() {
        if (testMojangAccessToken != null) return testMojangAccessToken;
        try {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc == null || mc.getUser() == null || mc.getUser().getAccessToken() == null) return "";
            return mc.getUser().getAccessToken().trim();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Active Minecraft session.
     * Requires UUID, username, and a non-placeholder access token.
     */
    private static boolean hasOnlineMojangSession() {
        String uuid = getMojangUuid();
        String username = getMojangUsername();
        String token = getMojangAccessToken();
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
     * POST {@code https://sessionserver.mojang.com/session/minecraft/join}.
     *
     * @return true when Mojang returns 2xx.
     */
    private static boolean defaultJoinMojangSessionServer(String uuidNoDashes, String accessToken, String serverId) throws Exception {
        JsonObject payload = new JsonObject();
        payload.addProperty("accessToken", accessToken);
        payload.addProperty("selectedProfile", uuidNoDashes);
        payload.addProperty("serverId", serverId);

        URL url = java.net.URI.create("https://sessionserver.mojang.com/session/minecraft/join").toURL();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setDoOutput(true);

        byte[] body = GSON.toJson(payload).getBytes(StandardCharsets.UTF_8);
        try (java.io.OutputStream os = conn.getOutputStream()) {
            os.write(body);
        }

        int code = conn.getResponseCode();
        return code >= 200 && code < 300;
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

    /** Local cache is usable only when a JWT and key exist and are not past {@code expiresAt}. */
    public boolean hasValidLocalSession() {
        String keySnapshot = licenseKey;
        String jwtSnapshot = jwtToken;
        return keySnapshot != null && !keySnapshot.trim().isEmpty()
                && jwtSnapshot != null && !jwtSnapshot.trim().isEmpty()
                && !isExpired();
    }

    private void notifySessionSynced() {
        Runnable cb = onSessionSyncedCallback;
        if (cb != null) {
            try {
                cb.run();
            } catch (Throwable ignored) {
                // Callback errors must not break the auth flow.
            }
        }
    }

    private void applySessionFields(String key, String token, String newTier, long licExp) {
        this.licenseKey = key != null ? key.trim() : "";
        this.jwtToken = token != null ? token.trim() : "";
        this.tier = newTier != null && !newTier.trim().isEmpty() ? newTier.trim() : "BASIC";
        this.expiresAt = licExp;

        // Use the exp claim inside the JWT.
        long parsedJwtExp = parseJwtExpMs(this.jwtToken);
        if (parsedJwtExp > 0L) {
            this.jwtExpiresAt = parsedJwtExp;
        } else {
            // No readable exp claim: fall back to the license expiry.
            this.jwtExpiresAt = this.jwtToken.isEmpty() ? 0L : licExp;
        }

        saveConfig();
    }

    /**
     * License activation / key binding.
     * Asks the auth server to bind this license key to the current hardware id and Minecraft UUID.
     * @param key Entered license key token.
     * @return Result message describing success or validation error.
     */
    public String activateLicense(String key) {
        if (key == null || key.trim().isEmpty()) {
            return "§cError: License key cannot be empty. Format: SB-XXXX-XXXX-XXXX";
        }
        String cleanKey = key.trim();
        String hwid = HardwareIdGenerator.getHardwareId();
        String uuid = getMojangUuid();

        try {
            JsonObject req = new JsonObject();
            req.addProperty("license_key", cleanKey);
            req.addProperty("mojang_uuid", uuid);
            req.addProperty("hwid_hash", hwid);

            JsonObject resp = postJsonWithFallback("/api/v1/auth/activate", req);
            String status = JsonUtil.getString(resp, "status", "");
            if ("BOUND".equalsIgnoreCase(status)) {
                this.licenseKey = cleanKey;
                saveConfig();
                String verifyMsg = verifyLicense();
                return "§aLicense successfully activated & bound!\n" + verifyMsg;
            } else {
                String msg = JsonUtil.getString(resp, "message", JsonUtil.getString(resp, "detail", "Unexpected response from server."));
                return "§cActivation failed: " + msg;
            }
        } catch (Exception e) {
            return "§cActivation error: " + e.getMessage();
        }
    }

    /**
     * Fetches and refreshes session JWT token for active license by key.
     * Sends the hardware id along for the server to check.
     */
    public String verifyLicense() {
        String keySnapshot = licenseKey;
        if (keySnapshot == null || keySnapshot.isEmpty()) {
            return "§eNo license key configured. Basic Tier active.";
        }
        String hwid = HardwareIdGenerator.getHardwareId();
        String uuid = getMojangUuid();

        try {
            JsonObject req = new JsonObject();
            req.addProperty("license_key", keySnapshot);
            req.addProperty("mojang_uuid", uuid);
            req.addProperty("hwid_hash", hwid);

            JsonObject resp = postJsonWithFallback("/api/v1/auth/verify", req);
            String token = JsonUtil.getString(resp, "token", "");
            if (!token.isEmpty()) {
                long licExp = JsonUtil.getLong(resp, "license_expires_at", 0L);
                long exp = licExp > 0 ? licExp : JsonUtil.getLong(resp, "expires_at", 0L);
                applySessionFields(keySnapshot, token, JsonUtil.getString(resp, "tier", "BASIC"), exp);
                return "§aVerification successful! Tier: §6" + tier + "§a (Active)";
            } else {
                String msg = JsonUtil.getString(resp, "message", JsonUtil.getString(resp, "detail", "Invalid server response."));
                return "§cVerification failed: " + msg;
            }
        } catch (Exception e) {
            return "§cVerification failed: " + e.getMessage();
        }
    }

    /**
     * Syncs the license, trying the local key first.
     * Delegates to {@link #syncLicenseFromServer(boolean)} with {@code false}.
     */
    public String syncLicenseFromServer() {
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

    /**
     * License sync:
     * local key verify → Mojang join → {@code /sync-session}; clears the local key when the server finds no license.
     *
     * @param preferServerAccountSync when true, skips the local key verify and goes straight to the
     *                                account-bound sync.
     */
    public String syncLicenseFromServer(boolean preferServerAccountSync) {
        synchronized (syncLock) {
            String keySnapshot = licenseKey;

            if (!preferServerAccountSync && keySnapshot != null && !keySnapshot.trim().isEmpty() && !isExpired()) {
                String verifyRes = verifyLicense();
                if (!verifyRes.startsWith("§c") && !jwtToken.isEmpty()) {
                    notifySessionSynced();
                    return getStatusMessage();
                }

                String lowerErr = verifyRes.toLowerCase();
                boolean serverRejectedKey = lowerErr.contains("expired")
                        || lowerErr.contains("not found")
                        || lowerErr.contains("not active")
                        || lowerErr.contains("mismatch");
                if (!serverRejectedKey) {
                    return verifyRes;
                }
            }

            // Step 1: Require an online Mojang session before any account RPC.
            if (!hasOnlineMojangSession()) {
                if (preferServerAccountSync && keySnapshot != null && !keySnapshot.trim().isEmpty()) {
                    return verifyLicense();
                }
                return getStatusMessage();
            }

            String uuid = getMojangUuid();
            String username = getMojangUsername();
            String accessToken = getMojangAccessToken();

            // Step 2: Prove session via Mojang session server join.
            String serverId = UUID.randomUUID().toString().replace("-", "");
            try {
                boolean joined = mojangSessionJoiner.join(uuid, accessToken, serverId);
                if (!joined) {
                    return "§c[SkyFlips] Mojang session verification failed. Use §bControl Center [K] -> License§c.";
                }

                // Step 3: Account-bound tier RPC (never sends license_key).
                JsonObject req = new JsonObject();
                req.addProperty("mojang_uuid", uuid);
                req.addProperty("username", username);
                req.addProperty("server_id_challenge", serverId);
                req.addProperty("hwid_hash", HardwareIdGenerator.getHardwareId());

                JsonObject resp = postJsonWithFallback("/api/v1/auth/sync-session", req);

                boolean found = resp.has("found") && !resp.get("found").isJsonNull()
                        && resp.get("found").getAsBoolean();
                String syncedKey = JsonUtil.getString(resp, "license_key", "");
                String token = JsonUtil.getString(resp, "token", "");

                if (found && !syncedKey.isEmpty() && !token.isEmpty()) {
                    long licExp = JsonUtil.getLong(resp, "license_expires_at", 0L);
                    long exp = licExp > 0 ? licExp : JsonUtil.getLong(resp, "expires_at", 0L);
                    applySessionFields(syncedKey, token, JsonUtil.getString(resp, "tier", "BASIC"), exp);
                    notifySessionSynced();
                    return getStatusMessage();
                }

                // Step 4: No license for this account — clear the local key and fall back to BASIC.
                if (licenseKey != null && !licenseKey.isEmpty()) {
                    applySessionFields("", "", "BASIC", 0L);
                }
                return getStatusMessage();
            } catch (Exception e) {
                return "§c[SkyFlips] License sync failed: " + e.getMessage();
            }
        }
    }

    public String resetHwid() {
        String keySnapshot = licenseKey;
        if (keySnapshot == null || keySnapshot.isEmpty()) {
            return "§cError: No license key found to reset.";
        }
        try {
            JsonObject req = new JsonObject();
            req.addProperty("license_key", keySnapshot);
            req.addProperty("mojang_uuid", getMojangUuid());

            JsonObject resp = postJsonWithFallback("/api/v1/auth/reset-hwid", req);
            String status = JsonUtil.getString(resp, "status", "");
            if ("RESET_SUCCESS".equalsIgnoreCase(status) || "OK".equalsIgnoreCase(status)) {
                String serverMsg = JsonUtil.getString(resp, "message", "");
                if (!serverMsg.isEmpty()) {
                    return "§a" + serverMsg;
                }
                return "§aHWID successfully unlinked! Your next Minecraft launch will bind to this machine.";
            } else {
                String msg = JsonUtil.getString(resp, "message", JsonUtil.getString(resp, "detail", "unknown error"));
                return "§cReset failed: " + msg;
            }
        } catch (Exception e) {
            return "§cReset error: " + e.getMessage();
        }
    }

    private void refreshSessionSilent() {
        if (isRefreshing) return;

        String keySnapshot = licenseKey;
        boolean hasLocalKey = keySnapshot != null && !keySnapshot.trim().isEmpty() && !isExpired();
        if (!hasLocalKey && !hasOnlineMojangSession()) {
            return;
        }

        isRefreshing = true;
        try {
            String prevJwt = jwtToken;
            syncLicenseFromServer();
            if ((prevJwt == null || prevJwt.isEmpty()) && !jwtToken.isEmpty()) {
                notifySessionSynced();
            }
        } finally {
            isRefreshing = false;
        }
    }

    public void shutdown() {
        // Interrupts any running task and stops the schedule for good. This singleton cannot
        // restart it, so later async calls fail to submit.
        refreshScheduler.shutdownNow();
    }

    private static volatile boolean bypassForTesting = false;
    private static volatile boolean enforceInHeadlessForTesting = false; // Enforce checks even without a Minecraft instance

    public static void setBypassForTesting(boolean bypass) {
        bypassForTesting = bypass;
    }

    public static void setEnforceInHeadlessForTesting(boolean enforce) {
        enforceInHeadlessForTesting = enforce;
    }

    /**
     * Hook to allow integration tests to set state tiers locally without mocking HTTP.
     */
    public void setTierForTesting(String tier, long expiresAtMs) {
        this.tier = tier != null ? tier : "BASIC";
        this.expiresAt = expiresAtMs;
    }

    /**
     * Checks if a feature is allowed based on tier ranking:
     * BASIC < ADVANCED < PREMIUM < VIP.
     */
    public boolean isFeatureAllowed(String feature) {
        if (bypassForTesting) return true;

        boolean inMc = false;
        if (!enforceInHeadlessForTesting) {
            try {
                net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                inMc = mc != null;
                // Skip enforcement when no Minecraft client is available
                if (!inMc) return true;
            } catch (Throwable ignored) {
                // Skip enforcement when no Minecraft client is available
                return true;
            }
        }

        if ("BASIC".equalsIgnoreCase(feature)) return true;

        if (isExpired()) return false;

        String currentTier = this.tier;
        if ("ADVANCED".equalsIgnoreCase(feature)) {
            return "ADVANCED".equalsIgnoreCase(currentTier) || "PREMIUM".equalsIgnoreCase(currentTier) || "VIP".equalsIgnoreCase(currentTier);
        }
        if ("PREMIUM".equalsIgnoreCase(feature)) {
            return "PREMIUM".equalsIgnoreCase(currentTier) || "VIP".equalsIgnoreCase(currentTier);
        }
        if ("VIP".equalsIgnoreCase(feature) || "AUTO_BUY".equalsIgnoreCase(feature) || "AUTO_INSPECT".equalsIgnoreCase(feature)) {
            return "VIP".equalsIgnoreCase(currentTier);
        }
        return false;
    }

    private static String maskKey(String key) {
        if (key != null && key.length() > 4) {
            return "***" + key.substring(key.length() - 4);
        }
        return "****";
    }

    public String getStatusMessage() {
        String keySnapshot = licenseKey;
        if (keySnapshot == null || keySnapshot.trim().isEmpty()) {
            return "§e[SkyFlips] Tier: §7BASIC (Free) §8| §fPress §b[K] -> License §ffor Free 24h Premium!";
        }

        long now = System.currentTimeMillis();
        long expSnapshot = expiresAt;

        // Expired key: explicit downgrade message
        if (expSnapshot > 0 && expSnapshot <= now) {
            return "§c[SkyFlips] Tier: §4EXPIRED §8| §fKey expired. Press §b[K] -> License §ffor a free renewal!";
        }

        long diffMs = expSnapshot - now;
        if (diffMs > 0) {
            long hours = diffMs / (1000 * 60 * 60);
            long minutes = (diffMs % (1000 * 60 * 60)) / (1000 * 60);
            String durationStr = hours > 0 ? hours + "h " + minutes + "m" : minutes + "m";
            return "§a[SkyFlips] Tier: §6" + tier + " §8| §e" + durationStr + " remaining §8| §7" + maskKey(keySnapshot);
        }

        return "§a[SkyFlips] Tier: §6" + tier + " §8| §7" + maskKey(keySnapshot);
    }

    public boolean isExpired() {
        long exp = expiresAt;
        return exp > 0 && System.currentTimeMillis() >= exp;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public String getJwtToken() {
        return jwtToken;
    }

    public String getTier() {
        return isExpired() ? "BASIC (Expired)" : tier;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public void setLicenseKeyForTesting(String key) {
        this.licenseKey = key != null ? key : "";
    }

    public String getAuthServerUrl() {
        return authServerUrl;
    }

    public void setAuthServerUrl(String url) {
        if (url != null && !url.trim().isEmpty()) {
            this.authServerUrl = normalizeLegacyAuthServerUrl(url);
            saveConfig();
        }
    }

    private JsonObject postJsonWithFallback(String apiPath, JsonObject payload) throws Exception {
        String baseUrl = this.authServerUrl.replaceAll("/+$", "");
        return postJson(baseUrl + apiPath, payload);
    }

    private JsonObject postJson(String urlStr, JsonObject payload) throws Exception {
        URL url = java.net.URI.create(urlStr).toURL();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setDoOutput(true);

        byte[] body = GSON.toJson(payload).getBytes(StandardCharsets.UTF_8);
        try (java.io.OutputStream os = conn.getOutputStream()) {
            os.write(body);
        }

        int code = conn.getResponseCode();
        if (code >= 200 && code < 300) {
            try (InputStreamReader isr = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                JsonElement parsed = JsonParser.parseReader(isr);
                return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            }
        } else {
            String errorMsg = "HTTP " + code;
            try (InputStreamReader esr = new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8)) {
                JsonElement parsed = JsonParser.parseReader(esr);
                if (parsed != null && parsed.isJsonObject()) {
                    String detail = JsonUtil.getString(parsed.getAsJsonObject(), "detail", "");
                    if (!detail.isEmpty()) errorMsg = detail;
                }
            } catch (Exception ignored) {}
            throw new RuntimeException(errorMsg);
        }
    }
}

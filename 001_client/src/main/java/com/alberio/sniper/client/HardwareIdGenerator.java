package com.alberio.sniper.client;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Generates a stable hardware identifier from system properties and a
 * persistent per-install salt file.
 */
public final class HardwareIdGenerator {

    private static volatile String cachedHwid = null;

    private HardwareIdGenerator() {
    }

    /**
     * Returns the SHA-256 hex hardware ID of the current device.
     * Cached after the first call. Never returns {@code null}.
     */
    public static synchronized String getHardwareId() {
        if (cachedHwid != null && !cachedHwid.isEmpty()) return cachedHwid;

        // --- Layer 1: fingerprint from system props ---
        StringBuilder sb = new StringBuilder();
        sb.append("os:").append(System.getProperty("os.name", "unknown")).append(";");
        sb.append("arch:").append(System.getProperty("os.arch", "unknown")).append(";");
        sb.append("ver:").append(System.getProperty("os.version", "unknown")).append(";");
        sb.append("cores:").append(Runtime.getRuntime().availableProcessors()).append(";");
        sb.append("user:").append(System.getProperty("user.name", "user")).append(";");
        sb.append("home:").append(System.getProperty("user.home", "")).append(";");

        // Android-specific identifiers (best-effort, may be absent).
        String androidSerial = System.getProperty("ro.serialno");
        if (androidSerial != null && !androidSerial.isEmpty()) {
            sb.append("android_serial:").append(androidSerial).append(";");
        }
        String buildId = System.getProperty("ro.build.id");
        if (buildId != null && !buildId.isEmpty()) {
            sb.append("build_id:").append(buildId).append(";");
        }

        // --- Layer 2: persistent device-salt file (stable per install) ---
        String persistentSalt = getOrCreatePersistentDeviceSalt();
        sb.append("salt:").append(persistentSalt);

        cachedHwid = sha256Hex(sb.toString());
        return cachedHwid;
    }

    /**
     * Loads or creates a persistent device-salt file under the
     * {@code config} directory relative to the working directory.
     * Falls back to a user-name based salt if the file cannot be used.
     */
    private static String getOrCreatePersistentDeviceSalt() {
        try {
            Path configDir = Paths.get("config");
            if (!Files.exists(configDir)) {
                Files.createDirectories(configDir);
            }
            Path saltPath = configDir.resolve("ah-sniper-device.id");
            if (Files.isReadable(saltPath)) {
                String existing = new String(
                        Files.readAllBytes(saltPath),
                        StandardCharsets.UTF_8
                ).trim();
                if (!existing.isEmpty()) return existing;
            }
            String newSalt = UUID.randomUUID().toString();
            Files.write(saltPath, newSalt.getBytes(StandardCharsets.UTF_8));
            return newSalt;
        } catch (Exception e) {
            return "fallback-mobile-salt-" + System.getProperty("user.name", "unknown");
        }
    }

    private static String sha256Hex(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return Integer.toHexString(input.hashCode()) + "00000000000000000000000000000000";
        }
    }
}

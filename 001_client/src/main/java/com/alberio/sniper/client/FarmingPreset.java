/*
 * Holds one farming setup (a name, two key strings, an attack toggle, a speed, a yaw/pitch target,
 * an auto-turn flag and a custom flag) and keeps every stored value in a fixed shape. The
 * constructor, every setter and fromJson all pass through the same normalizers, so keys are always
 * uppercase with no spaces, speed is always 20..500, yaw lies in [-180, 180) and pitch in -90..90.
 * toJson and fromJson round-trip the same keys. Equality and hashing look only at the name,
 * ignoring case, so presets named "Wheat" and "wheat" count as the same entry in sets and maps
 * even when their settings differ.
 */
package com.alberio.sniper.client;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Objects;

/**
 * Data model for a custom farming setup: keybinds, rotation target, and keep-attacking toggle.
 */
public class FarmingPreset {

    private String name;
    private String primaryKeys;
    private String returnKeys;
    private boolean holdAttack;
    private int targetSpeed;
    private float targetYaw;
    private float targetPitch;
    private boolean autoTurn;
    private boolean custom;

    public FarmingPreset(
            String name,
            String primaryKeys,
            String returnKeys,
            boolean holdAttack,
            int targetSpeed,
            float targetYaw,
            float targetPitch,
            boolean autoTurn,
            boolean custom
    ) {
        // A null or blank name becomes "Custom". Any other name is stored trimmed, so " Carrot "
        // is kept as "Carrot".
        this.name = name == null || name.trim().isEmpty() ? "Custom" : name.trim();
        this.primaryKeys = normalizeKeyString(primaryKeys, "W+A");
        this.returnKeys = normalizeKeyString(returnKeys, "W+D");
        this.holdAttack = holdAttack;
        // Clamps speed into 20..500. For example, 5 becomes 20, 1000 becomes 500, and 327 stays
        // 327.
        this.targetSpeed = Math.max(20, Math.min(500, targetSpeed));
        this.targetYaw = normalizeYaw(targetYaw);
        this.targetPitch = clampPitch(targetPitch);
        this.autoTurn = autoTurn;
        this.custom = custom;
    }

    /**
     * Uppercases the input and strips space characters, so " w + a " becomes "W+A". Null, blank or
     * all-space input returns the fallback. Tokens are not checked here; KeyAction.parse reads
     * them later and skips unknown ones.
     */
    public static String normalizeKeyString(String input, String fallback) {
        if (input == null || input.trim().isEmpty()) {
            return fallback;
        }
        String clean = input.toUpperCase(Locale.ROOT)
                .replace(" ", "")
                .trim();
        return clean.isEmpty() ? fallback : clean;
    }

    /**
     * NaN and the infinities map to 0. Finite values are clamped, so -120 becomes -90.
     */
    public static float clampPitch(float pitch) {
        if (!Float.isFinite(pitch)) {
            return 0.0F;
        }
        return Math.max(-90.0F, Math.min(90.0F, pitch));
    }

    /**
     * Wraps yaw to the range -180..180. Non-finite values become 0.
     */
    public static float normalizeYaw(float yaw) {
        if (!Float.isFinite(yaw)) {
            return 0.0F;
        }
        // The first % keeps the sign of yaw, and adding 540 makes the sum positive before the
        // second %. For example, 190 gives 190, then 730, then 10, then -170; -190 gives -190,
        // then 350, then 350, then 170; 180 gives 720, then 0, then -180. So +180 maps to -180.
        float wrapped = ((yaw % 360.0F) + 540.0F) % 360.0F - 180.0F;
        // In Java, -0.0F == 0.0F is true, so this branch catches either zero and always returns
        // positive zero.
        if (wrapped == -0.0F) {
            return 0.0F;
        }
        return wrapped;
    }

    public String getName() {
        return name;
    }

    /**
     * Unlike the constructor, a null or blank name is ignored here and the previous name is kept;
     * it is not replaced with "Custom".
     */
    public void setName(String name) {
        if (name != null && !name.trim().isEmpty()) {
            this.name = name.trim();
        }
    }

    public String getPrimaryKeys() {
        return primaryKeys;
    }

    public void setPrimaryKeys(String primaryKeys) {
        this.primaryKeys = normalizeKeyString(primaryKeys, "W+A");
    }

    public String getReturnKeys() {
        return returnKeys;
    }

    public void setReturnKeys(String returnKeys) {
        this.returnKeys = normalizeKeyString(returnKeys, "W+D");
    }

    public boolean isHoldAttack() {
        return holdAttack;
    }

    public void setHoldAttack(boolean holdAttack) {
        this.holdAttack = holdAttack;
    }

    public int getTargetSpeed() {
        return targetSpeed;
    }

    public void setTargetSpeed(int targetSpeed) {
        this.targetSpeed = Math.max(20, Math.min(500, targetSpeed));
    }

    public float getTargetYaw() {
        return targetYaw;
    }

    public void setTargetYaw(float targetYaw) {
        this.targetYaw = normalizeYaw(targetYaw);
    }

    public float getTargetPitch() {
        return targetPitch;
    }

    public void setTargetPitch(float targetPitch) {
        this.targetPitch = clampPitch(targetPitch);
    }

    public boolean isAutoTurn() {
        return autoTurn;
    }

    public void setAutoTurn(boolean autoTurn) {
        this.autoTurn = autoTurn;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    /**
     * Writes every field under the key that fromJson reads back, so toJson followed by fromJson
     * rebuilds an equal preset with the same settings.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("name", name);
        json.addProperty("primaryKeys", primaryKeys);
        json.addProperty("returnKeys", returnKeys);
        json.addProperty("holdAttack", holdAttack);
        json.addProperty("targetSpeed", targetSpeed);
        json.addProperty("targetYaw", targetYaw);
        json.addProperty("targetPitch", targetPitch);
        json.addProperty("autoTurn", autoTurn);
        json.addProperty("custom", custom);
        return json;
    }

    /**
     * A null object returns null. Any missing or unreadable field falls back to its default, and
     * the constructor then applies the usual normalizing and clamping.
     */
    public static FarmingPreset fromJson(JsonObject json) {
        if (json == null) {
            return null;
        }
        String name = JsonUtil.getString(json, "name", "Custom");
        String primaryKeys = JsonUtil.getString(json, "primaryKeys", "W+A");
        String returnKeys = JsonUtil.getString(json, "returnKeys", "W+D");
        boolean holdAttack = JsonUtil.getBoolean(json, "holdAttack", true);
        // The long is cast to int before clamping, so the constructor's 20..500 clamp works on the
        // low 32 bits. An absent field gives 327.
        int targetSpeed = (int) JsonUtil.getLong(json, "targetSpeed", 327L);
        float targetYaw = 0.0F;
        float targetPitch = 0.0F;
        // A non-numeric yaw throws here and is caught. In that case pitch is never read, so both
        // yaw and pitch stay 0. NaN or infinite values also end up as 0 once the constructor
        // normalizes them.
        try {
            if (JsonUtil.hasNonNull(json, "targetYaw")) {
                targetYaw = json.get("targetYaw").getAsFloat();
            }
            if (JsonUtil.hasNonNull(json, "targetPitch")) {
                targetPitch = json.get("targetPitch").getAsFloat();
            }
        } catch (Exception ignored) {
        }
        boolean autoTurn = JsonUtil.getBoolean(json, "autoTurn", true);
        boolean custom = JsonUtil.getBoolean(json, "custom", true);

        return new FarmingPreset(name, primaryKeys, returnKeys, holdAttack, targetSpeed, targetYaw, targetPitch, autoTurn, custom);
    }

    /**
     * Copies by calling the constructor again. The fields are already normalized, so they pass
     * through unchanged and the copy equals the original.
     */
    public FarmingPreset copy() {
        return new FarmingPreset(
                name,
                primaryKeys,
                returnKeys,
                holdAttack,
                targetSpeed,
                targetYaw,
                targetPitch,
                autoTurn,
                custom
        );
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FarmingPreset that = (FarmingPreset) o;
        // Only the lowercased names are compared. Keys, speed and angles take no part in equality.
        return Objects.equals(name.toLowerCase(Locale.ROOT), that.name.toLowerCase(Locale.ROOT));
    }

    @Override
    public int hashCode() {
        // Hashes the same lowercased name that equals compares, which keeps hashing consistent
        // with equality.
        return Objects.hash(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return "FarmingPreset{" +
                "name='" + name + '\'' +
                ", primaryKeys='" + primaryKeys + '\'' +
                ", returnKeys='" + returnKeys + '\'' +
                ", holdAttack=" + holdAttack +
                ", targetSpeed=" + targetSpeed +
                ", targetYaw=" + targetYaw +
                ", targetPitch=" + targetPitch +
                ", autoTurn=" + autoTurn +
                ", custom=" + custom +
                '}';
    }
}

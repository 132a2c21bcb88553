/*
 * Reads fields from a JsonObject without throwing. Every getter first checks hasNonNull, then
 * requires a JSON primitive, then converts it. A missing key, a null, a non-primitive value, an
 * unparsable string or any exception yields the caller's default. Numeric getters also accept
 * numbers written as strings.
 */
package com.alberio.sniper.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/** Lenient JSON field readers that fall back to a default on missing, null or mistyped values. */
public final class JsonUtil {

    private JsonUtil() {}

    /**
     * Returns false for a null object, an absent key, or a key holding JSON null.
     */
    public static boolean hasNonNull(JsonObject obj, String key) {
        if (obj == null || !obj.has(key)) return false;
        JsonElement el = obj.get(key);
        return el != null && !el.isJsonNull();
    }

    public static String getString(JsonObject obj, String key, String def) {
        if (!hasNonNull(obj, key)) return def;
        try {
            JsonElement el = obj.get(key);
            if (!el.isJsonPrimitive()) return def;
            // Number and boolean primitives return their text form, so a stored 5 is read as "5".
            return el.getAsString();
        } catch (Exception ignored) {
            return def;
        }
    }

    public static long getLong(JsonObject obj, String key, long def) {
        if (!hasNonNull(obj, key)) return def;
        try {
            JsonElement el = obj.get(key);
            if (!el.isJsonPrimitive()) return def;
            JsonPrimitive p = el.getAsJsonPrimitive();
            // String values are trimmed before parsing, so " 42 " gives 42, while "4.2" or "abc"
            // throws and returns the default.
            if (p.isNumber()) return p.getAsLong();
            if (!p.isString()) return def;
            String s = p.getAsString().trim();
            if (s.isEmpty()) return def;
            return Long.parseLong(s);
        } catch (Exception ignored) {
            return def;
        }
    }

    public static double getDouble(JsonObject obj, String key, double def) {
        if (!hasNonNull(obj, key)) return def;
        try {
            JsonElement el = obj.get(key);
            if (!el.isJsonPrimitive()) return def;
            JsonPrimitive p = el.getAsJsonPrimitive();
            double val;
            if (p.isNumber()) val = p.getAsDouble();
            else if (p.isString()) {
                String s = p.getAsString().trim();
                if (s.isEmpty()) return def;
                val = Double.parseDouble(s);
            } else return def;
            // Rejects NaN and the infinities (for example from the string "NaN") by returning the
            // default.
            return Double.isFinite(val) ? val : def;
        } catch (Exception ignored) {
            return def;
        }
    }

    public static int getInt(JsonObject obj, String key, int def) {
        if (!hasNonNull(obj, key)) return def;
        try {
            JsonElement el = obj.get(key);
            if (!el.isJsonPrimitive()) return def;
            JsonPrimitive p = el.getAsJsonPrimitive();
            // Numbers are read with getAsInt. Strings go through Integer.parseInt, so anything out
            // of int range throws and returns the default.
            if (p.isNumber()) return p.getAsInt();
            if (!p.isString()) return def;
            String s = p.getAsString().trim();
            if (s.isEmpty()) return def;
            return Integer.parseInt(s);
        } catch (Exception ignored) {
            return def;
        }
    }

    public static boolean getBoolean(JsonObject obj, String key, boolean def) {
        if (!hasNonNull(obj, key)) return def;
        try {
            JsonElement el = obj.get(key);
            if (!el.isJsonPrimitive()) return def;
            JsonPrimitive p = el.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            // Any nonzero number counts as true and 0 as false. Strings must be "true" or "false"
            // in any case; "yes" returns the default.
            if (p.isNumber()) return p.getAsInt() != 0;
            if (!p.isString()) return def;
            String s = p.getAsString().trim();
            if ("true".equalsIgnoreCase(s)) return true;
            if ("false".equalsIgnoreCase(s)) return false;
            return def;
        } catch (Exception ignored) {
            return def;
        }
    }
}

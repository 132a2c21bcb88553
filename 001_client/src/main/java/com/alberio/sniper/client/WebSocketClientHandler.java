/*
 * Accepts flip messages from a WebSocket, either as raw text or as parsed JSON, and hands each
 * object that carries a non-blank uuid to AutoInspectManager.processFlipJson.
 */
package com.alberio.sniper.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class WebSocketClientHandler {
    public static void onMessage(String message) {
        if (message == null || message.trim().isEmpty()) return;
        try {
            JsonElement parsed = JsonParser.parseString(message);
            // Valid JSON that is an array or a primitive is dropped silently; only text that fails
            // to parse is logged.
            if (parsed != null && parsed.isJsonObject()) {
                onMessage(parsed.getAsJsonObject());
            }
        } catch (Exception e) {
            AhSniperClient.LOGGER.error("[SkyFlips] Failed to parse WebSocket payload in handler: {}", e.getMessage());
        }
    }

    public static void onMessage(JsonObject json) {
        if (json == null) return;
        String uuid = JsonUtil.getString(json, "uuid", "");
        // Messages without a uuid, or with a blank one, are ignored before reaching the inspect
        // logic.
        if (uuid.trim().isEmpty()) return;
        AutoInspectManager.processFlipJson(json);
    }
}

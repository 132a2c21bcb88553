// Stand-in for Minecraft's net.minecraft.locale.Language: en_us strings read from
// assets/<mod id>/lang/en_us.json on the class path (mod ids from each fabric.mod.json).
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Loads en_us strings from the class path once, on the first getInstance call, and never reloads;
 * the game instead uses the language the player chose, built from resource packs.
 */
public class Language {
    private static volatile Language instance;

    private final Map<String, String> strings;

    private Language(Map<String, String> strings) {
        this.strings = strings;
    }

    public static Language getInstance() {
        Language lang = instance;
        if (lang == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = load();
                }
                lang = instance;
            }
        }
        return lang;
    }

    public String getOrDefault(String key) {
        return strings.getOrDefault(key, key);
    }

    public boolean has(String key) {
        return strings.containsKey(key);
    }

    private static Language load() {
        ClassLoader cl = Language.class.getClassLoader();
        Set<String> namespaces = new LinkedHashSet<>();
        namespaces.add("minecraft");
        try {
            Enumeration<URL> mods = cl.getResources("fabric.mod.json");
            while (mods.hasMoreElements()) {
                JsonObject json = readJson(mods.nextElement());
                if (json != null && json.has("id")) {
                    namespaces.add(json.get("id").getAsString());
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // no mod list: only the minecraft namespace
        }
        Map<String, String> strings = new HashMap<>();
        for (String ns : namespaces) {
            try {
                Enumeration<URL> files = cl.getResources("assets/" + ns + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    JsonObject json = readJson(files.nextElement());
                    if (json == null) {
                        continue;
                    }
                    // When two files share a key, the one read last wins, and keys whose value is
                    // an object, array or null are skipped.
                    for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                        if (e.getValue().isJsonPrimitive()) {
                            strings.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // a broken file adds nothing
            }
        }
        return new Language(strings);
    }

    private static JsonObject readJson(URL url) {
        try (InputStream in = url.openStream(); Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonElement el = JsonParser.parseReader(r);
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}

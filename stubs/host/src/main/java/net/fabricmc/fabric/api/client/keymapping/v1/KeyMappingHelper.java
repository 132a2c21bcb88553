// Stand-in for Fabric API's KeyMappingHelper: registers a mod's key mapping and returns it.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final Map<String, KeyMapping> MOD_MAPPINGS = new LinkedHashMap<>();

    private KeyMappingHelper() {
    }

    /** Adds the mapping to the game's key mappings (the options take it when they are made) and returns the same instance. */
    public static synchronized KeyMapping registerKeyMapping(KeyMapping mapping) {
        MOD_MAPPINGS.put(mapping.getName(), mapping);
        KeyMapping.register(mapping);
        return mapping;
    }

    /** Host-side: the mods' mappings, in registration order (a later one replaces an earlier one of the same name). */
    public static synchronized List<KeyMapping> registeredMappings() {
        return new ArrayList<>(MOD_MAPPINGS.values());
    }
}

// Stand-in for Fabric API's HudElementRegistry: keeps HUD elements in order for the host's frame.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    /** Adds the element after all others (an element with the same id is replaced in place). */
    public static synchronized void addLast(Identifier id, HudElement element) {
        ELEMENTS.put(id, element);
    }

    /** Host-side: the registered elements, in drawing order. */
    public static synchronized List<HudElement> elements() {
        return new ArrayList<>(ELEMENTS.values());
    }
}

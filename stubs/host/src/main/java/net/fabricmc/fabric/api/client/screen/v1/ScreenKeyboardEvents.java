// Stand-in for Fabric API's ScreenKeyboardEvents: allowKeyPress runs before the screen gets a key.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

public final class ScreenKeyboardEvents {
    private ScreenKeyboardEvents() {
    }

    /** The invoker returns false if any listener returns false; the screen then never sees the key. */
    public static Event<AllowKeyPress> allowKeyPress(Screen screen) {
        return screen.fabricEvents().allowKeyPress;
    }

    @FunctionalInterface
    public interface AllowKeyPress {
        boolean allowKeyPress(Screen screen, KeyEvent event);
    }
}

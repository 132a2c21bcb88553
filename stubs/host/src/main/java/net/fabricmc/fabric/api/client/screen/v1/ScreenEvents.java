// Stand-in for Fabric API's ScreenEvents. AFTER_INIT is global; the others belong to one screen and
// live on it (Screen.fabricEvents()), so they survive the screen's re-init.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    /**
     * AFTER_INIT is the only global event here, while Fabric API also fires BEFORE_INIT ahead of
     * the screen's init.
     */
    public static final Event<AfterInit> AFTER_INIT = new Event<>(listeners -> (client, screen, w, h) -> {
        for (AfterInit l : listeners) {
            l.afterInit(client, screen, w, h);
        }
    });

    private ScreenEvents() {
    }

    public static Event<Remove> remove(Screen screen) {
        return screen.fabricEvents().remove;
    }

    public static Event<BeforeExtract> beforeExtract(Screen screen) {
        return screen.fabricEvents().beforeExtract;
    }

    public static Event<AfterBackground> afterBackground(Screen screen) {
        return screen.fabricEvents().afterBackground;
    }

    public static Event<AfterExtract> afterExtract(Screen screen) {
        return screen.fabricEvents().afterExtract;
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface Remove {
        void onRemove(Screen screen);
    }

    @FunctionalInterface
    public interface BeforeExtract {
        void beforeExtract(Screen screen, GuiGraphicsExtractor extractor, int mouseX, int mouseY, float tickDelta);
    }

    @FunctionalInterface
    public interface AfterBackground {
        void afterBackground(Screen screen, GuiGraphicsExtractor extractor, int mouseX, int mouseY, float tickDelta);
    }

    @FunctionalInterface
    public interface AfterExtract {
        void afterExtract(Screen screen, GuiGraphicsExtractor extractor, int mouseX, int mouseY, float tickDelta);
    }

    /** Host-side: the events of one screen, created once with it (the real API attaches them with a mixin). */
    public static final class PerScreen {
        public final Event<Remove> remove = new Event<>(listeners -> screen -> {
            for (Remove l : listeners) {
                l.onRemove(screen);
            }
        });
        public final Event<BeforeExtract> beforeExtract = new Event<>(listeners -> (s, g, x, y, d) -> {
            for (BeforeExtract l : listeners) {
                l.beforeExtract(s, g, x, y, d);
            }
        });
        public final Event<AfterBackground> afterBackground = new Event<>(listeners -> (s, g, x, y, d) -> {
            for (AfterBackground l : listeners) {
                l.afterBackground(s, g, x, y, d);
            }
        });
        public final Event<AfterExtract> afterExtract = new Event<>(listeners -> (s, g, x, y, d) -> {
            for (AfterExtract l : listeners) {
                l.afterExtract(s, g, x, y, d);
            }
        });
        /**
         * Of the keyboard events only allowKeyPress is kept per screen, while Fabric API also has
         * before and after key press events and allow, before and after key release events.
         */
        public final Event<ScreenKeyboardEvents.AllowKeyPress> allowKeyPress = new Event<>(listeners -> (s, key) -> {
            for (ScreenKeyboardEvents.AllowKeyPress l : listeners) {
                if (!l.allowKeyPress(s, key)) {
                    return false;
                }
            }
            return true;
        });
    }
}

// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: holds its widgets, passes
// clicks and keys to them and draws them. Nothing is abstract. Fabric's per-screen events are
// created with the screen and kept on it.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen implements Renderable {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;

    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private final ScreenEvents.PerScreen fabricEvents = new ScreenEvents.PerScreen();

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Host-side: this screen's Fabric events (remove, beforeExtract, afterBackground, afterExtract, allowKeyPress). */
    public final ScreenEvents.PerScreen fabricEvents() {
        return fabricEvents;
    }

    /** Sets the game, font and size, clears the widgets, calls init(), then fires ScreenEvents.AFTER_INIT. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        setFocused(null);
        init();
        ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, this, width, height);
    }

    protected void init() {
    }

    /** Clears the widgets and calls init() again (no AFTER_INIT, as in the game). */
    protected void rebuildWidgets() {
        clearWidgets();
        setFocused(null);
        init();
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends Renderable> T addRenderableOnly(T renderable) {
        renderables.add(renderable);
        return renderable;
    }

    protected <T extends GuiEventListener> T addWidget(T listener) {
        children.add(listener);
        return listener;
    }

    protected void removeWidget(GuiEventListener listener) {
        children.remove(listener);
        if (listener instanceof Renderable r) {
            renderables.remove(r);
        }
        if (focused == listener) {
            setFocused(null);
        }
    }

    protected void clearWidgets() {
        children.clear();
        renderables.clear();
    }

    /** The screen's widgets, in the order they were added. */
    public List<? extends GuiEventListener> children() {
        return Collections.unmodifiableList(new ArrayList<>(children));
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(GuiEventListener listener) {
        if (focused != null && focused != listener) {
            focused.setFocused(false);
        }
        focused = listener;
        if (listener != null) {
            listener.setFocused(true);
        }
    }

    /** Draws the background (firing Fabric's afterBackground), then every widget. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float delta) {
        extractBackground(extractor, mouseX, mouseY, delta);
        for (Renderable r : new ArrayList<>(renderables)) {
            r.extractRenderState(extractor, mouseX, mouseY, delta);
        }
    }

    public void extractBackground(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float delta) {
        extractTransparentBackground(extractor);
        fabricEvents.afterBackground.invoker().afterBackground(this, extractor, mouseX, mouseY, delta);
    }

    public void extractTransparentBackground(GuiGraphicsExtractor extractor) {
        extractor.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
    }

    /** Gives the click to the topmost widget that takes it, focuses that widget, and says whether one did. */
    public boolean mouseClicked(MouseButtonEvent event, boolean fromMouse) {
        List<GuiEventListener> list = new ArrayList<>(children);
        for (int i = list.size() - 1; i >= 0; i--) {
            GuiEventListener child = list.get(i);
            if (child.mouseClicked(event, fromMouse)) {
                if (children.contains(child)) {
                    setFocused(child);
                }
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        return focused != null && focused.mouseReleased(event);
    }

    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return focused != null && focused.mouseDragged(event, dragX, dragY);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        List<GuiEventListener> list = new ArrayList<>(children);
        for (int i = list.size() - 1; i >= 0; i--) {
            GuiEventListener child = list.get(i);
            if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)) {
                return true;
            }
        }
        return false;
    }

    /** ESC closes the screen; other keys go to the focused widget. */
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(event);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    /** Called when the screen is replaced or closed. */
    public void removed() {
    }

    /** Called once per client tick while the screen is open. */
    public void tick() {
    }

    public boolean isPauseScreen() {
        return true;
    }
}

// Stand-in for Minecraft's AbstractContainerScreen: a screen over a container menu. Clicking a slot
// sends a PICKUP click through the game mode; ESC or the inventory key closes the container.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        // A fixed literal label here, where the game uses the player inventory's display name.
        this.playerInventoryTitle = Component.literal("Inventory");
    }

    public T getMenu() {
        return menu;
    }

    /** Host-side: left edge of the container image. */
    public int getGuiLeft() {
        return leftPos;
    }

    /** Host-side: top edge of the container image. */
    public int getGuiTop() {
        return topPos;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float delta) {
        super.extractRenderState(extractor, mouseX, mouseY, delta);
        // Only the two titles are drawn here; the background image, slots and items are not.
        extractor.text(font, title, leftPos + 8, topPos + 6, 0xFF404040);
        extractor.text(font, playerInventoryTitle, leftPos + 8, topPos + imageHeight - 94, 0xFF404040);
    }

    /** Host-side: the slot under a GUI point, or null. */
    public Slot getSlotAt(double x, double y) {
        for (Slot slot : menu.slots) {
            int sx = leftPos + slot.x;
            int sy = topPos + slot.y;
            if (x >= sx - 1 && x < sx + 17 && y >= sy - 1 && y < sy + 17) {
                return slot;
            }
        }
        return null;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean fromMouse) {
        if (super.mouseClicked(event, fromMouse)) {
            return true;
        }
        Slot slot = getSlotAt(event.x(), event.y());
        if (slot != null && minecraft.gameMode != null && minecraft.player != null) {
            // Every slot click is sent as a PICKUP with the mouse button; the game also handles
            // shift-clicks, drags and clicks outside the image.
            minecraft.gameMode.handleContainerInput(menu.containerId, slot.index, event.button(), ContainerInput.PICKUP, minecraft.player);
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (super.keyPressed(event)) {
            return true;
        }
        if (minecraft.options.keyInventory.matches(event)) {
            onClose();
            return true;
        }
        return false;
    }

    /** Closes the container (the player tells the server) and the screen. */
    @Override
    public void onClose() {
        if (minecraft.player != null) {
            minecraft.player.closeContainer();
        }
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}

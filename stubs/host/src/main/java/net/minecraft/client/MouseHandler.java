// Stand-in for Minecraft's net.minecraft.client.MouseHandler: the mouse is never grabbed.
package net.minecraft.client;

import net.minecraft.client.input.MouseButtonInfo;

public class MouseHandler {
    private double xpos;
    private double ypos;

    public boolean isMouseGrabbed() {
        return false;
    }

    /** The cursor position in window pixels. */
    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    /** The window's button callback (action 1 press, 0 release); mods' mixins target it. The host has no window and does not call it. */
    private void onButton(long window, MouseButtonInfo info, int action) {
    }
}

// Stand-in for Minecraft's net.minecraft.client.MouseHandler: the mouse is never grabbed.
package net.minecraft.client;

public class MouseHandler {
    public boolean isMouseGrabbed() {
        return false;
    }
}

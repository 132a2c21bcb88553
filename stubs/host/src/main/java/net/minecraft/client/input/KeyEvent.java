// Stand-in for Minecraft's net.minecraft.client.input.KeyEvent: one key press (GLFW codes).
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean hasShiftDown() {
        return (modifiers & 1) != 0;
    }
}

// Stand-in for Minecraft's net.minecraft.client.KeyboardHandler: the clipboard is a string.
package net.minecraft.client;

import net.minecraft.client.main.Main;

public class KeyboardHandler {
    private volatile String clipboard = "";

    /** Prints "[clipboard] <text>" and keeps it. */
    public void setClipboard(String text) {
        clipboard = text == null ? "" : text;
        Main.out("[clipboard] " + clipboard);
    }

    public String getClipboard() {
        return clipboard;
    }
}

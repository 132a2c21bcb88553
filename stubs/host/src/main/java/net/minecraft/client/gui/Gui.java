// Stand-in for Minecraft's net.minecraft.client.gui.Gui: holds the chat component.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;

public class Gui {
    private final ChatComponent chat;

    public Gui(Minecraft minecraft) {
        this.chat = new ChatComponent(minecraft);
    }

    public ChatComponent getChat() {
        return chat;
    }
}

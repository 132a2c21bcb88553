// Stand-in for Minecraft's net.minecraft.client.gui.components.ChatComponent: keeps chat lines.
// Not final, with the private fields the mods' mixin accessor names.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final Minecraft minecraft;
    private final List<Component> allMessages = new ArrayList<>();
    private final List<Component> trimmedMessages = new ArrayList<>();
    private int chatScrollbarPos;

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public synchronized void addMessage(Component message) {
        allMessages.add(0, message);
        trimmedMessages.add(0, message);
        chatScrollbarPos = 0;
    }

    /** Host-side: the messages, newest first. */
    public synchronized List<Component> getMessages() {
        return new ArrayList<>(allMessages);
    }
}

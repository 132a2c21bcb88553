// Stand-in for Minecraft's net.minecraft.client.Minecraft: plain holder, no game. The host
// (net.minecraft.client.main.Main) creates it and fills in the world, player and connection.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.Window;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;

public class Minecraft {
    private static volatile Minecraft instance;

    public volatile LocalPlayer player;
    public volatile ClientLevel level;
    public volatile Screen screen;
    public Options options;
    public volatile MultiPlayerGameMode gameMode;
    public final Gui gui;
    public final Font font;
    public final KeyboardHandler keyboardHandler;
    public final MouseHandler mouseHandler;

    private final Thread gameThread;
    private final User user;
    private final Window window;
    private final SoundManager soundManager;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /** Creates the game on the current thread, which becomes the client thread; the options come after the mods load. */
    public Minecraft(User user) {
        this.gameThread = Thread.currentThread();
        this.user = user;
        this.window = new Window();
        this.font = new Font();
        this.keyboardHandler = new KeyboardHandler();
        this.mouseHandler = new MouseHandler();
        this.soundManager = new SoundManager();
        this.gui = new Gui(this);
        instance = this;
    }

    /** Null until the host creates the game. */
    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * Removes the old screen (its remove event, then removed()), then opens the new one: sets its
     * size from the window and calls init, which fires ScreenEvents.AFTER_INIT. Null closes.
     */
    public void setScreen(Screen newScreen) {
        Screen old = this.screen;
        if (old != null) {
            ScreenEvents.remove(old).invoker().onRemove(old);
            old.removed();
        }
        this.screen = newScreen;
        if (newScreen == null) {
            if (old != null) {
                Main.out("[screen] close");
            }
            return;
        }
        KeyMapping.releaseAll();
        String title = ChatFormatting.stripFormatting(newScreen.getTitle().getString());
        Main.out("[screen] open " + newScreen.getClass().getSimpleName() + " \"" + title + "\"");
        newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Runs the task now on the client thread, else queues it for the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Host-side: runs every queued task (once per tick). */
    public void runQueuedTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    public ClientPacketListener getConnection() {
        LocalPlayer p = player;
        return p == null ? null : p.connection;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public User getUser() {
        return user;
    }

    /** A multiplayer game never pauses. */
    public boolean isPaused() {
        return false;
    }
}

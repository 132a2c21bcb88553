// Stand-in for Minecraft's net.minecraft.client.main.Main: the host. It loads the mods' client
// entrypoints, creates a game with a player in a world, and plays it from text lines (one player
// action a line). Every line it prints goes through out(), which also records it.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/**
 * Plays the game from standard input, one player action a line, unlike Minecraft's Main, which
 * parses launch arguments and hands control to the game's own loop. main starts the client with
 * start(), then runs a fixed 20-tick-a-second loop in which each tick takes at most one line. A
 * line either drives the open screen, key mappings, container slots or fired events, or makes the
 * loop skip ticks ("wait N"). Every line printed goes through out(), which keeps it in OUTPUT.
 */
public final class Main {
    /** Every line the host printed, in order. */
    public static final List<String> OUTPUT = Collections.synchronizedList(new ArrayList<>());

    private static final Object EOF = new Object();
    private static final PacketSender PACKET_SENDER = new PacketSender() {
    };

    private static volatile List<String> lastFrame = List.of();
    private static int mouseX = -1;
    private static int mouseY = -1;
    private static int nextContainerId = 1;

    private Main() {
    }

    /** Prints the line to standard output and records it. */
    public static void out(String line) {
        synchronized (OUTPUT) {
            OUTPUT.add(line);
            System.out.println(line);
        }
    }

    /** Starts the game, then ticks 20 times a second, taking one input line per tick, until "quit" or end of input. */
    public static void main(String[] args) {
        // The arguments are ignored, unlike the game's Main, which reads the user, game directory
        // and other settings from them.
        Minecraft mc = start();
        BlockingQueue<Object> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException e) {
                out("[host] input error: " + e);
            }
            lines.add(EOF);
        }, "host-input");
        reader.setDaemon(true);
        reader.start();

        int waitTicks = 0;
        boolean running = true;
        long next = System.nanoTime();
        // Each pass runs one tick and exactly one frame; the game instead draws frames as fast as
        // its frame limit allows and runs zero or more ticks before each.
        while (running) {
            try {
                tick(mc);
                if (waitTicks > 0) {
                    waitTicks--;
                } else {
                    Object item = lines.poll();
                    if (item == EOF) {
                        running = input(mc, "quit");
                    } else if (item instanceof String line) {
                        String trimmed = line.trim();
                        if (trimmed.startsWith("wait ")) {
                            waitTicks = Math.max(0, parseInt(trimmed.substring(5).trim(), 0));
                        } else {
                            running = input(mc, line);
                        }
                    }
                }
            } catch (RuntimeException e) {
                out("[host] error: " + e);
                e.printStackTrace();
            }
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            } else {
                next = System.nanoTime();
            }
        }
        System.out.flush();
        System.exit(0);
    }

    /** As the game starts: the client first, then the mods' entrypoints, then options, world, player and JOIN. */
    public static Minecraft start() {
        // The user is always an offline "Player", where the game's Main builds it from the launch
        // arguments.
        Minecraft mc = new Minecraft(User.offline("Player"));
        loadMods();
        createGame(mc);
        return mc;
    }

    /** Reads every fabric.mod.json on the class path and runs each "client" entrypoint's onInitializeClient(). */
    private static void loadMods() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = Main.class.getClassLoader();
        }
        Enumeration<URL> files;
        try {
            files = cl.getResources("fabric.mod.json");
        } catch (IOException e) {
            throw new IllegalStateException("cannot list fabric.mod.json files", e);
        }
        // Only "client" entrypoints are run; Fabric Loader would also run every mod's "main"
        // entrypoints before them.
        while (files.hasMoreElements()) {
            URL url = files.nextElement();
            JsonObject json;
            try (InputStream in = url.openStream(); Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(r).getAsJsonObject();
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("cannot read " + url, e);
            }
            String id = json.has("id") ? json.get("id").getAsString() : url.toString();
            out("[host] loading " + id);
            if (!json.has("entrypoints") || !json.getAsJsonObject("entrypoints").has("client")) {
                continue;
            }
            for (JsonElement entry : json.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                ClientModInitializer init;
                try {
                    init = (ClientModInitializer) Class.forName(className, true, cl).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException | ClassCastException e) {
                    throw new IllegalStateException("cannot create entrypoint " + className + " of " + id, e);
                }
                init.onInitializeClient();
            }
        }
    }

    /** Loads options.txt with the mods' key mappings, makes a world with the player and a sidebar and the connection; fires JOIN. */
    private static void createGame(Minecraft mc) {
        mc.options = new Options(mc, Path.of("."));
        ClientPacketListener connection = new ClientPacketListener(mc);
        ClientLevel level = new ClientLevel();
        level.getScoreboard().setSidebar("\u00a7e\u00a7lSKYBLOCK", List.of(
                "\u00a7701/15/25 \u00a78m12A",
                " ",
                " Late Spring 12th",
                " \u00a779:40am \u00a7e\u2600",
                " \u00a77\u23e3 \u00a7bHub",
                "  ",
                "Purse: \u00a761,250,000",
                "Bits: \u00a7b1,024",
                "   ",
                "\u00a7ewww.example.net"));
        LocalPlayer player = new LocalPlayer(mc, level, connection);
        player.setPos(0.5, 70.0, 0.5);
        level.addEntity(player);
        mc.level = level;
        mc.player = player;
        mc.gameMode = new MultiPlayerGameMode(mc, connection);
        // JOIN fires at once, with no login or configuration exchange before it as on a real
        // server.
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, PACKET_SENDER, mc);
        out("[host] game ready");
    }

    /** One client tick: the world ticks, END_CLIENT_TICK, the queued execute() tasks, then one frame. */
    public static void tick(Minecraft mc) {
        if (mc.screen != null) {
            mc.screen.tick();
        }
        if (mc.level != null) {
            mc.level.tickEntities();
        }
        // START_CLIENT_TICK is never fired here, though Fabric fires it at the start of each game
        // tick.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
        // Queued tasks run after END_CLIENT_TICK; in the game they run before the tick, so a task
        // queued during a tick runs later in this loop than in the game.
        mc.runQueuedTasks();
        frame(mc);
    }

    /** Fires ClientPlayConnectionEvents.DISCONNECT. */
    public static void disconnect(Minecraft mc) {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(mc.getConnection(), mc);
    }

    /** One player action (see the README for the lines); returns false after "quit". */
    public static boolean input(Minecraft mc, String line) {
        String text = line.strip();
        if (text.isEmpty() || text.startsWith("#")) {
            return true;
        }
        int space = text.indexOf(' ');
        String cmd = (space < 0 ? text : text.substring(0, space)).toLowerCase(Locale.ROOT);
        String rest = space < 0 ? "" : text.substring(space + 1).strip();
        switch (cmd) {
            case "key" -> key(mc, rest, line);
            case "chat" -> {
                out("[server] " + rest);
                ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(Component.literal(rest), false);
            }
            case "click" -> click(mc, rest, line);
            case "type" -> type(mc, typedText(line));
            case "show" -> show(mc);
            case "open" -> open(mc, rest, line);
            case "slot" -> slot(mc, rest, line);
            case "close" -> {
                if (mc.player != null) {
                    mc.player.clientSideCloseContainer();
                } else {
                    mc.setScreen(null);
                }
            }
            case "disconnect" -> disconnect(mc);
            case "quit" -> {
                ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(mc);
                out("[host] stopped");
                return false;
            }
            case "wait" -> {
                int n = parseInt(rest, -1);
                if (n < 0) {
                    out("[host] unknown: " + line);
                }
                for (int i = 0; i < n; i++) {
                    tick(mc);
                }
            }
            default -> out("[host] unknown: " + line);
        }
        return true;
    }

    private static void key(Minecraft mc, String arg, String line) {
        boolean shift = false;
        String name = arg;
        if (name.toLowerCase(Locale.ROOT).startsWith("shift+")) {
            shift = true;
            name = name.substring(6);
        }
        int code = keyCode(name);
        if (code == Integer.MIN_VALUE) {
            out("[host] unknown: " + line);
            return;
        }
        KeyEvent event = new KeyEvent(code, 0, shift ? 1 : 0);
        if (shift) {
            InputConstants.setKeyDown(340, true);
        }
        try {
            Screen screen = mc.screen;
            if (screen != null) {
                if (!screen.fabricEvents().allowKeyPress.invoker().allowKeyPress(screen, event)) {
                    out("[host] key swallowed");
                } else {
                    screen.keyPressed(event);
                }
            } else {
                // Only the press is sent, with no release. The game's keyboard handler also calls
                // KeyMapping.set to mark the key held, so isDown() on a mapping stays false here.
                KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(code));
            }
        } finally {
            if (shift) {
                InputConstants.setKeyDown(340, false);
            }
        }
    }

    private static int keyCode(String name) {
        String n = name.strip().toUpperCase(Locale.ROOT);
        if (n.length() == 1) {
            char c = n.charAt(0);
            if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                return c;
            }
        }
        return switch (n) {
            case "ESCAPE", "ESC" -> 256;
            case "ENTER" -> 257;
            case "TAB" -> 258;
            case "BACKSPACE" -> 259;
            case "SEMICOLON" -> 59;
            case "LBRACKET" -> 91;
            case "RBRACKET" -> 93;
            case "GRAVE" -> 96;
            case "SPACE" -> 32;
            default -> parseInt(n, Integer.MIN_VALUE);
        };
    }

    private static void click(Minecraft mc, String arg, String line) {
        Screen screen = mc.screen;
        if (screen == null) {
            out("[host] no screen open: " + line);
            return;
        }
        List<String> words = new ArrayList<>(Arrays.asList(arg.split("\\s+")));
        int button = 0;
        if (words.size() > 1 && words.get(words.size() - 1).equalsIgnoreCase("right")) {
            button = 1;
            words.remove(words.size() - 1);
        }
        double x;
        double y;
        if (words.size() == 2 && isNumber(words.get(0)) && isNumber(words.get(1))) {
            x = Double.parseDouble(words.get(0));
            y = Double.parseDouble(words.get(1));
        } else {
            String label = String.join(" ", words);
            double[] at = findLabel(screen, label);
            if (at == null) {
                out("[host] nothing to click: " + label);
                return;
            }
            x = at[0];
            y = at[1];
        }
        mouseX = (int) x;
        mouseY = (int) y;
        MouseButtonEvent event = new MouseButtonEvent(x, y, button);
        screen.mouseClicked(event, false);
        screen.mouseReleased(event);
    }

    /** The centre of the first widget whose label equals, else contains, the text; else of a container slot whose item name does. */
    private static double[] findLabel(Screen screen, String label) {
        String want = label.strip().toLowerCase(Locale.ROOT);
        List<AbstractWidget> widgets = new ArrayList<>();
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget w && w.visible && w.getMessage() != null) {
                widgets.add(w);
            }
        }
        for (boolean exact : new boolean[] {true, false}) {
            for (AbstractWidget w : widgets) {
                for (String candidate : widgetLabels(w)) {
                    String text = plain(candidate).toLowerCase(Locale.ROOT);
                    if (!text.isEmpty() && (exact ? text.equals(want) : text.contains(want))) {
                        return new double[] {w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0};
                    }
                }
            }
        }
        if (screen instanceof AbstractContainerScreen<?> cs) {
            for (boolean exact : new boolean[] {true, false}) {
                for (Slot slot : cs.getMenu().slots) {
                    if (!slot.hasItem()) {
                        continue;
                    }
                    String text = plain(slot.getItem().getHoverName().getString()).toLowerCase(Locale.ROOT);
                    if (exact ? text.equals(want) : text.contains(want)) {
                        return new double[] {cs.getGuiLeft() + slot.x + 8, cs.getGuiTop() + slot.y + 8};
                    }
                }
            }
        }
        return null;
    }

    /** The text after "type " exactly as written (inner and trailing spaces kept). */
    private static String typedText(String line) {
        String lead = line.stripLeading();
        int space = lead.indexOf(' ');
        return space < 0 ? "" : lead.substring(space + 1);
    }

    /** A widget's message; for a text box also its hint and its text. */
    private static List<String> widgetLabels(AbstractWidget w) {
        List<String> labels = new ArrayList<>();
        labels.add(w.getMessage().getString());
        if (w instanceof EditBox box) {
            if (box.getHint() != null) {
                labels.add(box.getHint().getString());
            }
            labels.add(box.getValue());
        }
        return labels;
    }

    private static void type(Minecraft mc, String text) {
        Screen screen = mc.screen;
        if (screen != null && screen.getFocused() instanceof EditBox box) {
            // The text is appended at the end through setValue, while the game sends each
            // character to the screen's charTyped at the cursor. Screens that handle charTyped
            // therefore never see typed text.
            box.setValue(box.getValue() + text);
        } else {
            out("[host] no text box focused");
        }
    }

    private static void show(Minecraft mc) {
        frame(mc);
        for (String text : lastFrame) {
            out("[show] " + text);
        }
        if (mc.screen instanceof AbstractContainerScreen<?> cs && mc.player != null) {
            Inventory own = mc.player.getInventory();
            for (Slot slot : cs.getMenu().slots) {
                if (slot.container != own && slot.hasItem()) {
                    ItemStack stack = slot.getItem();
                    out("[show] slot " + slot.index + ": " + plain(stack.getHoverName().getString()) + " x" + stack.getCount());
                }
            }
        }
    }

    private static void open(Minecraft mc, String arg, String line) {
        int space = arg.indexOf(' ');
        int rows = parseInt(space < 0 ? arg : arg.substring(0, space), -1);
        if (rows < 1 || rows > 6 || mc.player == null) {
            out("[host] unknown: " + line);
            return;
        }
        String title = space < 0 ? "" : arg.substring(space + 1).strip();
        LocalPlayer player = mc.player;
        int id = nextContainerId;
        nextContainerId = nextContainerId % 100 + 1;
        ChestMenu menu = new ChestMenu(id, player.getInventory(), rows);
        player.containerMenu = menu;
        // The menu is opened client-side with no open-screen packet from a server, which is how
        // the game opens containers.
        mc.setScreen(new ContainerScreen(menu, player.getInventory(), Component.literal(title)));
    }

    private static void slot(Minecraft mc, String arg, String line) {
        String[] parts = arg.split("\\s+", 3);
        int index = parts.length >= 2 ? parseInt(parts[0], -1) : -1;
        AbstractContainerMenu menu = mc.player == null ? null : mc.player.containerMenu;
        if (mc.screen instanceof AbstractContainerScreen<?> cs) {
            menu = cs.getMenu();
        }
        if (index < 0 || menu == null) {
            out("[host] unknown: " + line);
            return;
        }
        if (index >= menu.slots.size()) {
            out("[host] no slot " + index + " in container " + menu.containerId);
            return;
        }
        String id = parts[1].toLowerCase(Locale.ROOT);
        ItemStack stack = ItemStack.EMPTY;
        if (!id.equals("air") && !id.equals("empty")) {
            stack = new ItemStack(Items.byId(id));
            if (parts.length == 3) {
                String[] nameAndLore = parts[2].split("\\s*\\|\\s*");
                if (!nameAndLore[0].isEmpty()) {
                    stack.set(DataComponents.CUSTOM_NAME, Component.literal(nameAndLore[0]));
                }
                if (nameAndLore.length > 1) {
                    List<Component> lore = new ArrayList<>();
                    for (int i = 1; i < nameAndLore.length; i++) {
                        lore.add(Component.literal(nameAndLore[i]));
                    }
                    stack.set(DataComponents.LORE, new ItemLore(lore));
                }
            }
        }
        menu.getSlot(index).set(stack);
    }

    /** One frame: every HUD element with a fresh extractor, then the open screen with its events. */
    private static void frame(Minecraft mc) {
        List<String> texts = new ArrayList<>();
        for (HudElement element : HudElementRegistry.elements()) {
            GuiGraphicsExtractor g = new GuiGraphicsExtractor();
            element.extractRenderState(g, DeltaTracker.ONE);
            texts.addAll(g.recordedText());
        }
        Screen screen = mc.screen;
        if (screen != null) {
            GuiGraphicsExtractor g = new GuiGraphicsExtractor();
            ScreenEvents.PerScreen events = screen.fabricEvents();
            events.beforeExtract.invoker().beforeExtract(screen, g, mouseX, mouseY, 1.0F);
            screen.extractRenderState(g, mouseX, mouseY, 1.0F);
            events.afterExtract.invoker().afterExtract(screen, g, mouseX, mouseY, 1.0F);
            texts.addAll(g.recordedText());
        }
        lastFrame = texts;
    }

    /** Host-side: the text drawn in the last frame (HUD first, then the screen). */
    public static List<String> lastFrameText() {
        return lastFrame;
    }

    private static String plain(String s) {
        return ChatFormatting.stripFormatting(s).strip();
    }

    private static boolean isNumber(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.strip());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}

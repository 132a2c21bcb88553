/*
 * Connects the game client to a flip backend over a WebSocket, keeps a capped and sorted list of
 * incoming flips for the GUI, and wires game events to the automation managers. onInitializeClient
 * loads config, then either uses LAN discovery or connects to a fixed host, and registers the
 * chat, tick, join, disconnect and shutdown hooks; the tick hook also sends telemetry. Connection
 * state lives in shared statics. Each connect attempt increments WS_GENERATION, and callbacks from
 * an older attempt abort or return, so a stale socket never overwrites current state. Reconnects
 * and JWT refreshes run on one daemon scheduler, and outbound frames are chained through
 * safeSendText. Incoming frames reach processIncomingFlip, which filters them, dedupes by cleaned
 * UUID, sorts with FLIP_PRIORITY_COMPARATOR and trims the list to 30 entries while holding the
 * class monitor.
 */
package com.alberio.sniper.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alberio.sniper.client.gui.FlipScreen;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.screens.Screen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Core Fabric client mod initializer for SkyBlock Sniper Client.
 * 
 * Coordinates:
 *   - Dynamic LAN discovery and WebSocket client integration
 *   - Key-binding registration ([K], [B], and [M])
 *   - Zero-chat-message config synchronization and server pruning
 *   - Real-time incoming flip processing and ultra alert sounds
 *   - Shared background daemon executor reconnection pool
 */
@Environment(EnvType.CLIENT)
public class AhSniperClient implements ClientModInitializer {

    public static final String MOD_ID = "ah_sniper";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    // Bootstrap URI only. Runtime calls must use getCurrentWsUri().
    public static final String DEFAULT_WS_URI = "wss://auction-backend.example";

    /**
     * Volatile because worker and scheduler threads read it while config, discovery and the GUI
     * replace it. initWebSocketConnection normalizes it again before every attempt, so a raw host
     * stored here still works.
     */
    private static volatile String currentWsUri = DEFAULT_WS_URI;

    // In-memory active flips list, capped to prevent unbounded growth
    public static final int MAX_SLIDING_WINDOW_SIZE = 30;
    // Copy-on-write active flips list so the UI can iterate while the network thread updates it
    public static final CopyOnWriteArrayList<JsonObject> ACTIVE_FLIPS = new CopyOnWriteArrayList<>();
    /**
     * Incremented after every sort or structural change of ACTIVE_FLIPS. A reader can detect a new
     * list state by comparing it with the value it last saw, without diffing the list.
     */
    public static final AtomicInteger FLIPS_REVISION = new AtomicInteger(0);

    /**
     * True network-arrival order across {@link #processIncomingFlip} calls — unlike
     * {@code auction_start_ms} / {@code timestamp}, which can lag or match on batched drains.
     * Used as an ordering tiebreak.
     */
    private static final AtomicLong FLIP_RECEIVE_SEQ = new AtomicLong(0);

    /** Monotonic (non-decreasing) wall-clock ms assigned to each arrival. */
    private static final AtomicLong LAST_RECEIVED_MS = new AtomicLong(0);

    /**
     * True only between a current-generation onOpen and the next close, error or forced reconnect.
     * The tick hook and every public sender check it before writing to the socket.
     */
    public static final AtomicBoolean IS_CONNECTED = new AtomicBoolean(false);
    /**
     * Set while a handshake is in flight, so initWebSocketConnection and scheduleReconnect do not
     * start a second attempt alongside it.
     */
    private static final AtomicBoolean IS_CONNECTING = new AtomicBoolean(false);
    /**
     * Each connect attempt and each forced reconnect increments this. A listener keeps the value
     * it was created with and ignores its events once the two differ.
     */
    private static final AtomicLong WS_GENERATION = new AtomicLong(0);
    /**
     * At most one scheduled reconnect and one scheduled JWT refresh exist at a time. Both fields
     * are read and written only under the class monitor.
     */
    private static ScheduledFuture<?> pendingReconnectFuture = null;
    private static ScheduledFuture<?> pendingJwtRefreshFuture = null;

    /**
     * Assigned only in markConnectedSuccess. Senders copy it into a local before the null check,
     * so another thread clearing it cannot null the reference between the check and the send.
     */
    private static volatile WebSocket webSocket;

    /**
     * Serialize outbound WebSocket text frames so a new send never overlaps the previous send's
     * async completion — overlapping java.net.http.WebSocket sends can raise IllegalStateException.
     */
    private static final Object WS_SEND_LOCK = new Object();
    /**
     * Records which socket wsSendChain belongs to. When a send targets a different socket, the
     * chain restarts, so a pending or failed send on an old socket never delays the new one.
     */
    private static WebSocket wsSendSocket;
    private static CompletableFuture<WebSocket> wsSendChain = CompletableFuture.completedFuture(null);

    /**
     * Created lazily by startDiscovery and reused afterwards. Later calls only restart it.
     */
    private static LanDiscoveryClient discoveryClient;

    /**
     * True only while the configured host is "auto". It gates startDiscovery and the loopback
     * failure counting.
     */
    private static volatile boolean allowLanDiscovery = false;
    /**
     * Counts failed connects to a loopback address in auto mode. The second failure starts
     * discovery. Reset on success and on forced reconnects.
     */
    private static volatile int loopbackFailures = 0;
    /**
     * Exponent counter for scheduleReconnect's backoff. Incremented on each scheduled retry and
     * zeroed on success or a manual reconnect.
     */
    private static volatile int reconnectAttempts = 0;
    /**
     * JWT refreshes triggered since the last successful connect or manual reconnect. Compared with
     * MAX_WS_4002_REFRESH_ATTEMPTS for both 4002 closes and HTTP 401/403 handshake rejections.
     */
    private static volatile int wsRefreshAttempts = 0;
    /**
     * Time of the last refresh request. triggerJwtRefreshAfterReject uses it to keep refreshes at
     * least WS_4002_REFRESH_COOLDOWN_MS apart.
     */
    private static volatile long lastWsRefreshAttemptMs = 0L;
    public static final int MAX_WS_4002_REFRESH_ATTEMPTS = 2;
    private static final long WS_4002_REFRESH_COOLDOWN_MS = 5_000L;
    /**
     * Client ticks since the last telemetry frame. A frame is sent when it reaches 80, or earlier
     * when the purse changes.
     */
    private static int telemetryTickCounter = 0;
    /**
     * -2 never equals an accepted purse (only values >= 0 count), so after a reset the next
     * readable purse always counts as changed.
     */
    private static volatile long lastSentPurse = -2L;
    private static volatile long lastTelemetrySentMs = 0;
    /**
     * Updated on movement, swinging, an open screen or active automation. The tick hook compares
     * it with now to derive the afk flag.
     */
    private static long lastPlayerActivityMs = System.currentTimeMillis();

    /**
     * Decision returned by classifyWsClose. onClose switches on it to refresh the JWT, stop for
     * good, or back off and retry.
     */
    public enum WsCloseAction {
        STOP_PERMANENT,
        REFRESH_JWT_AND_RECONNECT,
        RECONNECT_WITH_BACKOFF
    }

    /**
     * Weak-keyed sets record which screens and menus already have listeners, so AFTER_INIT firing
     * again for the same screen adds no duplicates. Closed screens and menus can still be garbage
     * collected.
     */
    private static final java.util.Set<Screen> HOOKED_SCREENS = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
    /**
     * Tracked separately from screens because a listener is bound to the menu, while per-frame and
     * remove hooks are bound to the screen.
     */
    private static final java.util.Set<net.minecraft.world.inventory.AbstractContainerMenu> HOOKED_MENUS = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    // Shared daemon background executor threads
    private static final HttpClient SHARED_HTTP_CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofMillis(2000))
            .executor(java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                // A daemon worker thread does not keep the JVM alive when the game exits. The
                // single thread runs the HTTP client's async handshake and send work.
                Thread t = new Thread(r, "ah-sniper-ws-worker");
                t.setDaemon(true);
                return t;
            }))
            .build();
    /**
     * A single thread means scheduled reconnects and JWT refreshes never run concurrently with
     * each other. The stopping hook shuts it down with shutdownNow.
     */
    private static final ScheduledExecutorService RECONNECT_EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ah-sniper-reconnect");
        t.setDaemon(true);
        return t;
    });

    @Override
    public void onInitializeClient() {
        LOGGER.info("[SkyFlips] Initializing Fabric Client Mod...");

        // Config is loaded first because the host choice, LAN token, min profit and blacklist read
        // below and during connect all come from it.
        SniperConfigManager.load();
        ModKeybindings.register();
        AutoInspectManager.setInspectAckSender(AhSniperClient::sendInspectAck);
        // This callback is the path by which a deferred WSS connect eventually happens: once the
        // license sync stores a session, reconnectWebSocket runs.
        LicenseManager.getInstance().setOnSessionSyncedCallback(AhSniperClient::reconnectWebSocket);

        String configuredHost = SniperConfigManager.getServerHost();
        // Auto mode tries the loopback port at once and starts discovery in parallel. Whichever
        // succeeds first wins, and a discovered host replaces the URI through reconnectWebSocket.
        if ("auto".equalsIgnoreCase(configuredHost)) {
            allowLanDiscovery = true;
            currentWsUri = "ws://127.0.0.1:8765";
            startDiscovery();
            initWebSocketConnection();
        } else {
            allowLanDiscovery = false;
            currentWsUri = normalizeWsUri(configuredHost);
            // A wss target with no valid JWT is not attempted now. The license sync started below
            // completes and fires the callback registered above, which connects.
            if (!shouldSkipUnauthenticatedWssConnect(currentWsUri, LicenseManager.getInstance())) {
                initWebSocketConnection();
            } else {
                LOGGER.info("[SkyFlips] Deferring initial WSS connect until startup license sync completes.");
            }
        }

        // Runs in both branches so a session exists before any wss connect and for license-gated
        // features.
        LicenseManager.getInstance().runStartupSyncAsync();

        // Register GUI Overlays (Slot auction markers, live HUD, and inspect safeguard)
        com.alberio.sniper.client.gui.AuctionOverlayRenderer.register();
        com.alberio.sniper.client.gui.SniperHudRenderer.register();
        com.alberio.sniper.client.InspectCloseSafeguard.register();

        // Fast mode GUI integration using Fabric screen and slot events
        registerFastContainerHooks();

        // 1. Register chat message listeners that trigger auto-inspections and macro reactions
        net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Action-bar overlay messages are ignored; only regular chat lines reach the three
            // managers.
            if (!overlay && message != null) {
                String text = message.getString();
                AutoInspectManager.onChatMessage(text);
                AutoFishingManager.onChatMessage(text);
                MacroFailsafeManager.onChatMessage(text);
            }
        });

        // 2. End-of-tick polling for keybinds, managers and telemetry
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Refreshed first so the managers and the telemetry below all read this tick's
            // scoreboard values.
            ScoreboardHelper.refreshSnapshot(client);
            // Keybind handling
            while (ModKeybindings.keyOpenGui != null && ModKeybindings.keyOpenGui.consumeClick()) {
                if (client.player != null) {
                    client.setScreen(new FlipScreen());
                }
            }

            while (ModKeybindings.toggleAutoInspectKey != null && ModKeybindings.toggleAutoInspectKey.consumeClick()) {
                AutoInspectManager.toggle(client);
            }

            while (ModKeybindings.toggleAutoBuyKey != null && ModKeybindings.toggleAutoBuyKey.consumeClick()) {
                AutoInspectManager.toggleAutoBuy(client);
            }

            while (ModKeybindings.cycleModeKey != null && ModKeybindings.cycleModeKey.consumeClick()) {
                AutoInspectManager.cycleAutoBuyMode(client);
            }

            while (ModKeybindings.toggleFarmMacroKey != null && ModKeybindings.toggleFarmMacroKey.consumeClick()) {
                FarmingMacroManager.toggleActivePreset();
            }

            while (ModKeybindings.farmLeftKey != null && ModKeybindings.farmLeftKey.consumeClick()) {
                FarmingMacroManager.toggle(FarmingMacroManager.MacroDirection.PRIMARY);
            }
            while (ModKeybindings.farmRightKey != null && ModKeybindings.farmRightKey.consumeClick()) {
                FarmingMacroManager.toggle(FarmingMacroManager.MacroDirection.RETURN);
            }

            while (ModKeybindings.autoFishKey != null && ModKeybindings.autoFishKey.consumeClick()) {
                AutoFishingManager.toggle();
            }

            while (ModKeybindings.autoExperimentKey != null && ModKeybindings.autoExperimentKey.consumeClick()) {
                AutoExperimentManager.toggle(client);
            }

            while (ModKeybindings.autoTerminalKey != null && ModKeybindings.autoTerminalKey.consumeClick()) {
                AutoTerminalManager.toggle(client);
            }

            // The managers tick after the key handling, so a toggle pressed this tick takes effect
            // in the same tick.
            MacroFailsafeManager.tickMonitor(client);
            FarmingMacroManager.tick();
            AutoFishingManager.tick();
            AutoInspectManager.tick();
            AutoExperimentManager.tick(client);
            AutoTerminalManager.tick(client);
            RamOptimizer.tick(client);

            if (IS_CONNECTED.get() && client.player != null) {
                long nowMs = System.currentTimeMillis();
                // A squared velocity of at least 1.0E-5, swinging, an open screen or any active
                // automation counts as activity and resets the idle clock.
                if (client.player.getDeltaMovement().lengthSqr() >= 1.0E-5
                        || client.player.swinging
                        || client.screen != null
                        || FarmingMacroManager.isActive()
                        || AutoFishingManager.isActive()
                        || AutoInspectManager.isSniperSessionActive()) {
                    lastPlayerActivityMs = nowMs;
                }

                telemetryTickCounter++;

                // Example: the purse goes from 1,000 to 1,500 only 600 ms after the last frame.
                // purseChanged stays false until 1,000 ms have passed, unless the 80-tick counter
                // fires first.
                long purse = ScoreboardHelper.getPurseCoins();
                boolean purseChanged = purse >= 0 && purse != lastSentPurse
                        && (nowMs - lastTelemetrySentMs) >= 1000L;

                if (telemetryTickCounter >= 80 || purseChanged) {
                    telemetryTickCounter = 0;

                    // afk is reported only when no automation is running and the player has been
                    // idle for at least 60 seconds. Running automation always reports as not afk.
                    boolean afk = !FarmingMacroManager.isActive()
                            && !AutoFishingManager.isActive()
                            && !AutoInspectManager.isSniperSessionActive()
                            && ((nowMs - lastPlayerActivityMs) >= 60_000L);
                    sendTelemetry(
                            purse,
                            ScoreboardHelper.getArea(),
                            ScoreboardHelper.isInDungeon(),
                            afk
                    );
                    lastSentPurse = purse;
                    lastTelemetrySentMs = nowMs;
                }
            } else {
                // While disconnected or not in game, the counters are reset. markConnectedSuccess
                // later sets the counter to 79, so telemetry goes out on the first connected tick.
                telemetryTickCounter = 0;
                lastSentPurse = -2L;
            }
        });

        // 3. Join hook: reset activity and resync the license
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Resets the idle clock so time spent before joining does not count towards afk, then
            // resyncs the license for the new session.
            lastPlayerActivityMs = System.currentTimeMillis();
            LicenseManager.getInstance().runStartupSyncAsync();
        });

        // 4. Disconnect hook for automatic cleanup
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Clears per-world and per-server state in every manager and cache, so nothing from
            // the old server drives actions or overlays after the next join.
            RamOptimizer.restoreBaseline(client);
            RamOptimizer.onWorldSwitch();
            RamOptimizer.onDisconnect();
            ScoreboardHelper.invalidateCache();
            ScoreboardHelper.resetDefaults();
            MacroFailsafeManager.resetFailsafe();
            FarmingMacroManager.stop(false, "Disconnected");
            AutoFishingManager.stop(false, "Disconnected");
            AutoExperimentManager.resetState();
            AutoTerminalManager.resetState();
            AutoInspectManager.clearQueue();
            AutoInspectManager.endSniperSession();
            com.alberio.sniper.client.gui.AuctionOverlayRenderer.clearCache();
        });

        // 5. Safe shutdown cleanup
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            LOGGER.info("[SkyFlips] Minecraft client stopping. Cleaning up resources...");
            RamOptimizer.restoreBaseline(client);
            RamOptimizer.shutdown();
            if (discoveryClient != null) {
                discoveryClient.stop();
            }
            // Pending reconnects are cancelled before the socket is aborted, so a scheduled task
            // cannot reopen a connection during shutdown.
            cancelPendingReconnect();
            if (webSocket != null) {
                try { webSocket.abort(); } catch (Exception ignored) {}
                webSocket = null;
            }
            // shutdownNow also interrupts a refresh or reconnect task that is already running.
            // Config saves are flushed last, after all other state is stopped.
            RECONNECT_EXECUTOR.shutdownNow();
            LicenseManager.getInstance().shutdown();
            // Settings the managers hold (Macros tab, dock, key M) are saved here, then flushed.
            SniperConfigManager.save();
            SniperConfigManager.flushSaves();
        });

        LOGGER.info("[SkyFlips] Successfully initialized. Keybinds [K, B, M, ;] and GUI controls active (zero chat commands).");
    }

    /**
     * Hooks container screens once per instance: a slot listener for server updates, a per-frame
     * fallback, and reset-on-remove for terminal and experiment screens. All branches test the
     * kind captured when the screen was initialized.
     */
    private static void registerFastContainerHooks() {
        net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (screen instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> containerScreen) {
                if (containerScreen.getMenu() == null) return;
                net.minecraft.world.inventory.AbstractContainerMenu menu = containerScreen.getMenu();

                net.minecraft.network.chat.Component titleComp = containerScreen.getTitle();
                String titleStr = titleComp != null ? titleComp.getString() : "";

                // Classification is tried in priority order (inspect, then terminal, then
                // experiment), so at most one of the three flags is true for a given title.
                boolean isInspect = AutoInspectManager.isAuctionInspectOrConfirmTitle(titleStr);
                boolean isTerminal = !isInspect && AutoTerminalManager.isTerminalScreen(titleStr);
                AutoExperimentManager.MinigameType expType = (!isInspect && !isTerminal) ? AutoExperimentManager.detectMinigame(titleStr) : AutoExperimentManager.MinigameType.NONE;
                boolean isExperiment = expType != AutoExperimentManager.MinigameType.NONE;

                // Screens of any other kind get no listeners at all.
                if (!isInspect && !isTerminal && !isExperiment) {
                    return;
                }

                // Bind a ContainerListener to react directly to server slot packets
                if (HOOKED_MENUS.add(menu)) {
                    // HOOKED_MENUS.add returns false for an already-hooked menu, so each menu
                    // receives exactly one listener.
                    menu.addSlotListener(new net.minecraft.world.inventory.ContainerListener() {
                        @Override
                        public void slotChanged(net.minecraft.world.inventory.AbstractContainerMenu handler, int slotIndex, net.minecraft.world.item.ItemStack stack) {
                            if (isInspect) {
                                // Inspect screens react only to changes in slots 31, 11 and 13.
                                // Other slot packets are ignored.
                                if (slotIndex == 31 || slotIndex == 11 || slotIndex == 13) {
                                    AutoInspectManager.onFastGuiUpdate();
                                }
                            } else if (isTerminal) {
                                // The changed slot is recorded first, then the whole container is
                                // re-evaluated with that update already applied.
                                AutoTerminalManager.onServerSlotUpdate(slotIndex, stack);
                                AutoTerminalManager.processContainer(handler, titleStr);
                            } else if (isExperiment) {
                                AutoExperimentManager.onServerSlotUpdate(slotIndex, stack);
                                AutoExperimentManager.processContainer(client, handler, handler.containerId, expType);
                            }
                        }

                        // Data (property) updates are not used by any of the three modes.
                        @Override
                        public void dataChanged(net.minecraft.world.inventory.AbstractContainerMenu container, int id, int value) {
                        }
                    });
                }

                // Register FAPI's BeforeExtract event as a per-frame polling fallback
                if (HOOKED_SCREENS.add(screen)) {
                    // Runs before every frame and re-evaluates the same state the slot listener
                    // does. It covers updates that the listener does not deliver.
                    net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.beforeExtract(screen).register((scr, extractor, mouseX, mouseY, tickDelta) -> {
                        if (isInspect) {
                            AutoInspectManager.onFastGuiUpdate();
                        } else if (isTerminal) {
                            AutoTerminalManager.processContainer(containerScreen.getMenu(), titleStr);
                        } else if (isExperiment) {
                            AutoExperimentManager.processContainer(client, containerScreen.getMenu(), containerScreen.getMenu().containerId, expType);
                        }
                    });

                    // Only terminal and experiment screens reset their manager state when the
                    // screen is removed; inspect screens register no remove hook.
                    if (isTerminal) {
                        net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.remove(screen).register(scr -> {
                            AutoTerminalManager.resetState();
                        });
                    } else if (isExperiment) {
                        net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.remove(screen).register(scr -> {
                            AutoExperimentManager.resetState();
                        });
                    }
                }

                // Evaluates the inspect screen once at init, without waiting for a slot packet or
                // the first frame.
                if (isInspect) {
                    // Trigger an immediate evaluation once the screen is initialized
                    AutoInspectManager.onFastGuiUpdate();
                }
            }
        });
    }

    // ─── Server Configuration & Console Sync ──────────────────────────────

    /**
     * Update target server WebSocket host address, restart connection, and save to local disk.
     */
    public static String configureServerHost(String rawAddress) {
        // A null, blank or "auto" address switches to LAN discovery mode. The returned string is a
        // label for display, not a URI.
        String raw = rawAddress != null ? rawAddress.trim() : "";
        if (raw.isEmpty() || "auto".equalsIgnoreCase(raw)) {
            SniperConfigManager.setServerHost("auto");
            currentWsUri = "ws://127.0.0.1:8765";
            allowLanDiscovery = true;
            startDiscovery();
            reconnectWebSocket();
            return "auto (LAN Discovery)";
        } else {
            // An explicit host disables discovery and stops a running discovery client, so a
            // discovered address cannot override the user's choice.
            String uri = normalizeWsUri(raw);
            allowLanDiscovery = false;
            if (discoveryClient != null && discoveryClient.isRunning()) {
                discoveryClient.stop();
            }
            // The normalized URI is what gets saved, so a bare host is stored with its scheme and
            // default port.
            SniperConfigManager.setServerHost(uri);
            currentWsUri = uri;
            reconnectWebSocket();
            return uri;
        }
    }

    /**
     * Restarts the connection from the GUI and returns the URI that is now targeted.
     */
    public static String reconnectFromGui() {
        if ("auto".equalsIgnoreCase(SniperConfigManager.getServerHost())) {
            allowLanDiscovery = true;
            // Only a null or default URI is replaced with loopback. A LAN address found earlier by
            // discovery is kept.
            if (currentWsUri == null || DEFAULT_WS_URI.equals(currentWsUri)) {
                currentWsUri = "ws://127.0.0.1:8765";
            }
            startDiscovery();
        }
        // Without a usable JWT for a wss target, the license sync is started instead. Its
        // session-synced callback performs the reconnect.
        if (shouldSkipUnauthenticatedWssConnect(currentWsUri, LicenseManager.getInstance())) {
            // No usable session JWT yet; run license sync, which reconnects once the session is synced.
            LicenseManager.getInstance().runStartupSyncAsync();
            return currentWsUri;
        }
        reconnectWebSocket();
        return currentWsUri;
    }

    /**
     * Returns the tail of the per-socket send chain. Null socket or payload yields an
     * already-completed future, so callers can attach whenComplete without checking.
     */
    private static CompletableFuture<WebSocket> safeSendText(WebSocket targetWs, String payload) {
        if (targetWs == null || payload == null) {
            return CompletableFuture.completedFuture(null);
        }
        synchronized (WS_SEND_LOCK) {
            // Switching sockets starts a fresh chain, so sends on the new socket never wait for
            // the old socket's unfinished futures.
            if (wsSendSocket != targetWs) {
                wsSendSocket = targetWs;
                wsSendChain = CompletableFuture.completedFuture(targetWs);
            }
            // handle drops the previous frame's result or failure, so one failed send does not
            // fail every later send. thenCompose starts this send only after the previous one
            // completes.
            wsSendChain = wsSendChain
                    .handle((w, err) -> targetWs)
                    .thenCompose(w -> {
                        // A send that throws synchronously becomes a failed future, which callers
                        // see through whenComplete instead of as an exception.
                        try {
                            return targetWs.sendText(payload, true);
                        } catch (Throwable t) {
                            return CompletableFuture.failedFuture(t);
                        }
                    });
            return wsSendChain;
        }
    }

    /** Acknowledges an inspected auction to the backend. */
    public static void sendInspectAck(String auctionUuid) {
        // Reads the volatile field once, so the check and the send use the same socket.
        WebSocket ws = webSocket;
        if (ws == null || !IS_CONNECTED.get() || auctionUuid == null || auctionUuid.isEmpty()) {
            return;
        }
        JsonObject ack = new JsonObject();
        ack.addProperty("type", "inspect_ack");
        ack.addProperty("auction_uuid", auctionUuid);
        safeSendText(ws, ack.toString());
    }

    /**
     * purse is omitted when negative (unreadable). location falls back to an empty string, so the
     * field is always present.
     */
    public static JsonObject buildTelemetryPayload(long purse, String location, boolean inDungeon, boolean afk) {
        JsonObject tel = new JsonObject();
        tel.addProperty("type", "telemetry");
        if (purse >= 0) {
            tel.addProperty("purse", purse);
        }
        tel.addProperty("location", location != null ? location : "");
        tel.addProperty("in_dungeon", inDungeon);
        tel.addProperty("afk", afk);
        addIdentityFields(tel);
        return tel;
    }

    /**
     * Each identity field is added only when it has a usable value; otherwise the key is absent.
     */
    private static void addIdentityFields(JsonObject payload) {
        String mojangUuid = LicenseManager.getMojangUuid();
        if (mojangUuid != null && !mojangUuid.isEmpty() && !"00000000000000000000000000000000".equals(mojangUuid)) {
            payload.addProperty("mojang_uuid", mojangUuid);
        }
        String playerIgn = getLocalPlayerIgn();
        if (playerIgn != null && !playerIgn.isEmpty()) {
            payload.addProperty("player_ign", playerIgn);
        }
    }

    /**
     * Prefers the session user name, then the player entity name. Any missing piece or thrown
     * error yields an empty string, so identity lookup never breaks a send.
     */
    private static String getLocalPlayerIgn() {
        try {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc == null) {
                return "";
            }
            if (mc.getUser() != null) {
                String name = mc.getUser().getName();
                if (name != null && !name.isEmpty()) {
                    return name;
                }
            }
            if (mc.player == null) {
                return "";
            }
            String entityName = mc.player.getName().getString();
            if (entityName == null || entityName.isEmpty()) {
                return "";
            }
            return entityName;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Sends nothing unless a socket is held and marked connected. The payload is built on the
     * calling thread.
     */
    public static void sendTelemetry(long purse, String location, boolean inDungeon, boolean afk) {
        WebSocket ws = webSocket;
        if (ws == null || !IS_CONNECTED.get()) {
            return;
        }

        safeSendText(ws, buildTelemetryPayload(purse, location, inDungeon, afk).toString());
    }

    /**
     * Sent right after a connection opens. Skipped entirely when neither identity field could be
     * filled, so the server never receives an empty telemetry frame.
     */
    private static void sendIdentityTelemetry(WebSocket targetWs) {
        if (targetWs == null) {
            return;
        }
        JsonObject tel = new JsonObject();
        tel.addProperty("type", "telemetry");
        addIdentityFields(tel);
        if (tel.has("mojang_uuid") || tel.has("player_ign")) {
            safeSendText(targetWs, tel.toString());
        }
    }

    /**
     * The public overload targets the current socket and only while connected. The private
     * overload takes an explicit socket, so onOpen can send before or regardless of other threads'
     * view.
     */
    public static void sendMinProfitConfig(long minProfit) {
        WebSocket ws = webSocket;
        if (ws == null || !IS_CONNECTED.get()) {
            return;
        }
        sendMinProfitConfig(ws, minProfit);
    }

    private static void sendMinProfitConfig(WebSocket targetWs, long minProfit) {
        if (targetWs == null) {
            return;
        }
        JsonObject cfg = new JsonObject();
        cfg.addProperty("type", "set_min_profit");
        cfg.addProperty("min_profit", minProfit);
        safeSendText(targetWs, cfg.toString()).whenComplete((ignored, err) -> {
            if (err != null) {
                LOGGER.warn("[SkyFlips] Failed to send min_profit over WebSocket: {}", err.getMessage());
            } else {
                LOGGER.info("[SkyFlips] Sent dynamic min_profit {} to sniper backend", minProfit);
            }
        });
    }

    /**
     * A threshold of zero or less means no filter, and returns without touching the list. Sorting,
     * the revision increment and the GUI refresh happen only when at least one flip was removed.
     */
    public static synchronized void pruneFlipsBelowMinProfit(long minProfit) {
        if (minProfit <= 0) return;
        boolean removed = ACTIVE_FLIPS.removeIf(f -> extractNetProfit(f) < minProfit);
        if (removed) {
            sortActiveFlips();
            com.alberio.sniper.client.gui.FlipScreen.markDirty();
        }
    }

    /**
     * Removes every flip that SniperConfigManager reports as blacklisted, then re-sorts and marks
     * the GUI dirty only if something was removed.
     */
    public static synchronized void pruneBlacklistedFlips(String item) {
        boolean removed = ACTIVE_FLIPS.removeIf(SniperConfigManager::isBlacklisted);
        if (removed) {
            sortActiveFlips();
            com.alberio.sniper.client.gui.FlipScreen.markDirty();
        }
    }

    /** Sync full client blacklist to backend. */
    public static void sendBlacklistConfig() {
        WebSocket ws = webSocket;
        if (ws == null || !IS_CONNECTED.get()) {
            return;
        }
        sendBlacklistConfig(ws);
    }

    /**
     * Sends the whole blacklist each time, so the server sees the client's full current list
     * rather than a delta.
     */
    private static void sendBlacklistConfig(WebSocket targetWs) {
        if (targetWs == null) {
            return;
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("type", "set_blacklist");
        JsonArray arr = new JsonArray();
        for (String item : SniperConfigManager.getBlacklistedItems()) {
            arr.add(item);
        }
        msg.add("blacklist", arr);
        int count = arr.size();
        safeSendText(targetWs, msg.toString()).whenComplete((ignored, err) -> {
            if (err != null) {
                LOGGER.warn("[SkyFlips] Failed to send blacklist to server: {}", err.getMessage());
            } else {
                LOGGER.info("[SkyFlips] Synced blacklist to server: {} items", count);
            }
        });
    }

    public static String getCurrentWsUri() {
        return currentWsUri;
    }

    /**
     * Ensure explicit hosts without a port get protocol-appropriate defaults.
     * wss://host should target HTTPS/WSS 443, not the LAN WS port 8765.
     */
    public static String normalizeWsUri(String raw) {
        String s = raw == null ? "" : raw.trim();
        if (s.isEmpty()) return DEFAULT_WS_URI;
        if (!s.startsWith("ws://") && !s.startsWith("wss://")) {
            s = "ws://" + s;
        }
        try {
            java.net.URI parsed = java.net.URI.create(s);
            // Returns early when the URI has no parsed host or already carries an explicit port;
            // only host-without-port URIs get a default port.
            if (parsed.getHost() == null || parsed.getPort() != -1) {
                return s;
            }
            int defaultPort = "wss".equalsIgnoreCase(parsed.getScheme()) ? 443 : 8765;
            String path = parsed.getRawPath() != null ? parsed.getRawPath() : "";
            String query = parsed.getRawQuery() != null ? "?" + parsed.getRawQuery() : "";
            return parsed.getScheme() + "://" + parsed.getHost() + ":" + defaultPort + path + query;
        } catch (Exception ignored) {
            return s;
        }
    }

    // ─── WebSocket Initialization ─────────────────────────────────────────

    /**
     * Force-tears down any existing connection and forces an instant fresh connection attempt.
     */
    public static synchronized void reconnectWebSocket() {
        // Cancels queued retries and zeroes every counter. It then increments the generation, so
        // callbacks from the aborted socket and from in-flight handshakes are ignored, and
        // connects immediately.
        cancelPendingReconnect();
        reconnectAttempts = 0;
        loopbackFailures = 0;
        wsRefreshAttempts = 0;
        WS_GENERATION.incrementAndGet();
        if (webSocket != null) {
            try { webSocket.abort(); } catch (Exception ignored) {}
            webSocket = null;
        }
        IS_CONNECTED.set(false);
        IS_CONNECTING.set(false);
        initWebSocketConnection();
    }

    /** Cancel any queued auto-reconnect so manual connect/sync does not race another attempt. */
    private static synchronized void cancelPendingReconnect() {
        // cancel(false) does not interrupt a task that is already running; such a task clears its
        // own field and rechecks the connection state.
        if (pendingReconnectFuture != null) {
            pendingReconnectFuture.cancel(false);
            pendingReconnectFuture = null;
        }
        if (pendingJwtRefreshFuture != null) {
            pendingJwtRefreshFuture.cancel(false);
            pendingJwtRefreshFuture = null;
        }
    }

    /**
     * Called from onOpen while holding the class monitor. Counters reset here, so backoff and
     * refresh limits restart after every successful connection.
     */
    private static void markConnectedSuccess(WebSocket ws, String targetUri) {
        webSocket = ws;
        IS_CONNECTED.set(true);
        IS_CONNECTING.set(false);
        loopbackFailures = 0;
        reconnectAttempts = 0;
        wsRefreshAttempts = 0;
        // 79 means the next tick reaches 80 and sends telemetry at once. -2 forces the first purse
        // to count as changed.
        telemetryTickCounter = 79;
        lastSentPurse = -2L;
        cancelPendingReconnect();

        // Discovery keeps running only in auto mode while connected to a wss target. A plain ws
        // connection or a fixed host stops it.
        if (!allowLanDiscovery || !shouldSendAuthHeader(targetUri)) {
            if (discoveryClient != null && discoveryClient.isRunning()) {
                discoveryClient.stop();
            }
        }

        LOGGER.info("[SkyFlips] Connected to WebSocket at {}", targetUri);
    }

    /** Only wss:// endpoints get the cloud Bearer session JWT; plain ws:// LAN hosts do not. */
    public static boolean shouldSendAuthHeader(String uri) {
        // Case-insensitive prefix check on the trimmed URI. Null returns false, so no auth header
        // is added.
        if (uri == null) return false;
        String u = uri.trim().toLowerCase(java.util.Locale.ROOT);
        return u.startsWith("wss://");
    }

    /**
     * Cloud sniper endpoints reject handshakes without a session JWT.
     * Defer the first connect until startup license sync completes instead of spamming 401s.
     */
    public static boolean shouldSkipUnauthenticatedWssConnect(String targetUri, LicenseManager lm) {
        // Applies only to wss targets. A missing, blank or already expired token (zero margin)
        // means skip. A null LicenseManager never skips.
        if (!shouldSendAuthHeader(targetUri) || lm == null) {
            return false;
        }
        String jwt = lm.getJwtToken();
        return jwt == null || jwt.trim().isEmpty()
                || lm.isJwtExpiredOrExpiring(0L);
    }

    /** Classify WebSocket close codes for reconnect policy. */
    public static WsCloseAction classifyWsClose(int statusCode, String reason, int priorRefreshAttempts) {
        // Examples: 4001, 4003 and 1008 stop for good. 4002 with reason "Token expired" and 0
        // prior refreshes gives REFRESH_JWT_AND_RECONNECT. "expired, superseded" or a third
        // attempt gives STOP_PERMANENT. Any other code, such as 1006, backs off and retries.
        if (statusCode == 4001 || statusCode == 4003 || statusCode == 1008) {
            return WsCloseAction.STOP_PERMANENT;
        }
        if (statusCode == 4002) {
            String r = reason != null ? reason.toLowerCase(java.util.Locale.ROOT) : "";
            boolean isExpired = r.contains("expired") && !r.contains("revoked") && !r.contains("superseded");
            if (isExpired && priorRefreshAttempts < MAX_WS_4002_REFRESH_ATTEMPTS) {
                return WsCloseAction.REFRESH_JWT_AND_RECONNECT;
            }
            return WsCloseAction.STOP_PERMANENT;
        }
        return WsCloseAction.RECONNECT_WITH_BACKOFF;
    }

    /**
     * Walks at most six links of the cause chain looking for a handshake response. It returns that
     * HTTP status, or -1 when none is found.
     */
    private static int unwrapHandshakeStatus(Throwable t) {
        int depth = 0;
        for (Throwable cur = t; cur != null && depth < 6; cur = cur.getCause(), depth++) {
            if (cur instanceof java.net.http.WebSocketHandshakeException wse
                    && wse.getResponse() != null) {
                return wse.getResponse().statusCode();
            }
        }
        return -1;
    }

    /**
     * Posts the chat line to the client thread via execute. Without a player, the message is
     * dropped silently.
     */
    private static void notifyWsStopChat(String message) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc == null || mc.player == null) return;
        mc.execute(() -> {
            if (mc.player != null) {
                mc.player.sendSystemMessage(net.minecraft.network.chat.Component.literal(message));
            }
        });
    }

    /** Refresh session JWT after cloud WS rejects our bearer (expiry, rotation, revoke). */
    private static synchronized void triggerJwtRefreshAfterReject(int statusCode, String reason) {
        // The attempt counter and timestamp are updated even when a refresh is already pending.
        // Repeated rejections therefore still reach the limit and stop retries.
        long now = System.currentTimeMillis();
        long elapsed = now - lastWsRefreshAttemptMs;
        wsRefreshAttempts++;
        lastWsRefreshAttemptMs = now;
        // The task clears its pending field under the monitor before refreshing, so a rejection
        // during the refresh can schedule the next one. Only a failed refresh is reported here.
        Runnable doRefresh = () -> {
            synchronized (AhSniperClient.class) {
                pendingJwtRefreshFuture = null;
            }
            LicenseManager.getInstance().forceRefreshAfterExpiryAsync().thenAccept(ok -> {
                if (!ok) {
                    LOGGER.warn("[SkyFlips] JWT refresh after WS close/reject ({}) failed or license inactive.", statusCode);
                    notifyWsStopChat("§c[SkyFlips] Session expired/rejected ("
                            + statusCode + "). Open §f[K] §c-> License tab to sync.");
                }
            });
        };
        if (pendingJwtRefreshFuture != null && !pendingJwtRefreshFuture.isDone()) {
            return;
        }
        // Example: the previous request was 2,000 ms ago, so this one waits 3,000 ms. On the first
        // call lastWsRefreshAttemptMs is 0, the elapsed time is huge, and the delay is 0.
        long delayMs = elapsed < WS_4002_REFRESH_COOLDOWN_MS
                ? WS_4002_REFRESH_COOLDOWN_MS - elapsed
                : 0L;
        pendingJwtRefreshFuture = RECONNECT_EXECUTOR.schedule(doRefresh, delayMs, TimeUnit.MILLISECONDS);
    }

    public static synchronized void initWebSocketConnection() {
        // Returns without effect while connected or while a handshake is in flight. Callers may
        // therefore invoke it freely.
        if (IS_CONNECTED.get() || IS_CONNECTING.get()) return;

        String targetUri = normalizeWsUri(currentWsUri);
        URI parsedUri;
        try {
            parsedUri = URI.create(targetUri);
            String scheme = parsedUri.getScheme();
            // Only ws or wss schemes with a non-blank host are attempted. Anything else is logged
            // and dropped without scheduling a retry.
            if ((!"ws".equalsIgnoreCase(scheme) && !"wss".equalsIgnoreCase(scheme))
                    || parsedUri.getHost() == null
                    || parsedUri.getHost().isBlank()) {
                LOGGER.warn("[SkyFlips] Invalid WebSocket URI '{}'; skipping connect.", targetUri);
                IS_CONNECTING.set(false);
                return;
            }
        } catch (Exception uriErr) {
            LOGGER.warn("[SkyFlips] Malformed WebSocket URI '{}': {}", targetUri, uriErr.getMessage());
            IS_CONNECTING.set(false);
            return;
        }

        // Deferred wss connects also schedule no retry; the license sync callback is what restarts
        // them.
        if (shouldSkipUnauthenticatedWssConnect(targetUri, LicenseManager.getInstance())) {
            IS_CONNECTING.set(false);
            return;
        }

        IS_CONNECTING.set(true);
        // Any leftover socket is aborted before the new generation is taken, so at most one socket
        // stays open per client.
        if (webSocket != null) {
            try { webSocket.abort(); } catch (Exception ignored) {}
            webSocket = null;
        }
        // The listener captures this generation. Any later increment makes both this attempt's
        // callbacks and its completed handshake stale.
        long attemptGen = WS_GENERATION.incrementAndGet();
        WebSocket.Builder wsBuilder = SHARED_HTTP_CLIENT.newWebSocketBuilder()
                .connectTimeout(Duration.ofMillis(2000));

        // Cloud sniper auth: Bearer <session JWT>. Never send LAN shared secrets to the cloud endpoint.
        if (shouldSendAuthHeader(targetUri)) {
            String jwt = LicenseManager.getInstance().getJwtToken();
            if (jwt != null && !jwt.trim().isEmpty()) {
                wsBuilder.header("Authorization", "Bearer " + jwt.trim());
            }
        } else {
            String lanToken = SniperConfigManager.getLanToken();
            if (lanToken != null && !lanToken.trim().isEmpty()) {
                wsBuilder.header("Authorization", "Bearer " + lanToken.trim());
            }
        }

        CompletableFuture<WebSocket> buildFuture = wsBuilder.buildAsync(parsedUri, new WebSocketListener(attemptGen, targetUri));
        // If the generation moved on while the handshake was in flight, the newly opened socket is
        // aborted here as well as in onOpen.
        buildFuture.thenAccept(ws -> {
            synchronized (AhSniperClient.class) {
                if (attemptGen != WS_GENERATION.get()) {
                    try { ws.abort(); } catch (Exception ignored) {}
                }
            }
        }).exceptionally(throwable -> {
            synchronized (AhSniperClient.class) {
                // Failures of a superseded attempt are ignored, so they cannot reset the state of
                // the current attempt.
                if (attemptGen != WS_GENERATION.get()) return null;
                IS_CONNECTED.set(false);
                IS_CONNECTING.set(false);

                int httpStatus = unwrapHandshakeStatus(throwable);
                // HTTP 401 or 403 on a wss target does not back off. It requests up to two JWT
                // refreshes, then stops retrying and tells the player in chat.
                if ((httpStatus == 401 || httpStatus == 403) && shouldSendAuthHeader(targetUri)) {
                    if (wsRefreshAttempts < MAX_WS_4002_REFRESH_ATTEMPTS) {
                        LOGGER.warn("[SkyFlips] WSS handshake rejected (HTTP {}). Refreshing session JWT...", httpStatus);
                        triggerJwtRefreshAfterReject(httpStatus, "Handshake HTTP " + httpStatus);
                    } else {
                        LOGGER.warn("[SkyFlips] WSS handshake rejected (HTTP {}). Refresh limit reached; auto-reconnect paused.", httpStatus);
                        notifyWsStopChat("§c[SkyFlips] Cloud auth rejected (HTTP " + httpStatus
                                + "). Open §f[K] §c-> License tab to verify PREMIUM/VIP.");
                    }
                    return null;
                }

                // Example in auto mode: the first failed loopback connect only counts; the second
                // starts discovery. startDiscovery does nothing if discovery is already running.
                if (allowLanDiscovery && (targetUri.contains("127.0.0.1") || targetUri.contains("localhost"))) {
                    loopbackFailures++;
                    if (loopbackFailures >= 2) {
                        startDiscovery();
                    }
                }
                scheduleReconnect();
                return null;
            }
        });
    }

    private static synchronized void startDiscovery() {
        if (!allowLanDiscovery) return;
        if (discoveryClient == null) {
            // Created once, on port 8766. A discovered URI replaces currentWsUri and forces a
            // reconnect. The supplier lets the discovery client check whether a connection already
            // exists.
            discoveryClient = new LanDiscoveryClient(8766, discoveredUri -> {
                LOGGER.info("[SkyFlips] Discovered active sniper host at {}", discoveredUri);
                currentWsUri = discoveredUri;
                reconnectWebSocket();
            }, () -> IS_CONNECTED.get());
        }
        if (!discoveryClient.isRunning()) {
            LOGGER.info("[SkyFlips] Starting UDP LAN discovery fallback...");
            discoveryClient.start();
        }
    }

    private static synchronized void scheduleReconnect() {
        // No retry while connected, while connecting, or while another retry is still queued.
        if (IS_CONNECTED.get() || IS_CONNECTING.get()) return;
        if (pendingReconnectFuture != null && !pendingReconnectFuture.isDone()) return;

        // Delays for successive attempts are 1, 2, 4 and then 8 seconds for every later attempt,
        // each plus 0 to 499 ms of random jitter, so clients do not retry in lockstep.
        long baseDelaySec = Math.min(10, (long) Math.pow(2, Math.min(reconnectAttempts++, 3)));
        long jitterMs = (long) (Math.random() * 500); // 0-500ms jitter
        long totalDelayMs = baseDelaySec * 1000L + jitterMs;

        // The task clears its field first so a later failure can schedule again. It then rechecks
        // the connection, because a manual reconnect may have succeeded meanwhile.
        pendingReconnectFuture = RECONNECT_EXECUTOR.schedule(() -> {
            synchronized (AhSniperClient.class) {
                pendingReconnectFuture = null;
            }
            if (!IS_CONNECTED.get()) {
                LOGGER.debug("[SkyFlips] Attempting to reconnect to {} in {}ms...", currentWsUri, totalDelayMs);
                initWebSocketConnection();
            }
        }, totalDelayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * One listener per connect attempt. The buffer joins fragmented text frames, and generation
     * and targetUri tie callbacks to the attempt that created them.
     */
    private static class WebSocketListener implements WebSocket.Listener {
        private final StringBuilder buffer = new StringBuilder();
        private final long generation;
        private final String targetUri;

        WebSocketListener(long generation, String targetUri) {
            this.generation = generation;
            this.targetUri = targetUri;
        }

        @Override
        public void onOpen(WebSocket ws) {
            // Marks success under the monitor, then pushes min profit, blacklist and identity to
            // the server. request(1) is last: without it this socket delivers no messages.
            synchronized (AhSniperClient.class) {
                if (generation != WS_GENERATION.get()) {
                    try { ws.abort(); } catch (Exception ignored) {}
                    return;
                }
                markConnectedSuccess(ws, targetUri);
            }
            sendMinProfitConfig(ws, SniperConfigManager.getMinProfit());
            sendBlacklistConfig(ws);
            sendIdentityTelemetry(ws);
            ws.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            // A stale listener returns without requesting more, so the old socket stops delivering
            // messages.
            if (generation != WS_GENERATION.get()) return null;
            buffer.append(data);
            // Fragments are buffered until the last one. Each complete message is parsed once and
            // the buffer is cleared for the next one.
            if (last) {
                String completeMessage = buffer.toString();
                buffer.setLength(0);
                processIncomingFlip(completeMessage);
            }
            // Requests one more message after every fragment, keeping exactly one message of
            // demand outstanding.
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            synchronized (AhSniperClient.class) {
                if (generation != WS_GENERATION.get()) return null;
                // The shared field is cleared only if it still points to this socket, so a newer
                // socket is never dropped.
                if (webSocket == ws) {
                    webSocket = null;
                }
                IS_CONNECTED.set(false);
                IS_CONNECTING.set(false);

                // Classification uses the refresh count since the last success, which caps 4002
                // refreshes at MAX_WS_4002_REFRESH_ATTEMPTS.
                WsCloseAction action = classifyWsClose(statusCode, reason, wsRefreshAttempts);
                if (action == WsCloseAction.REFRESH_JWT_AND_RECONNECT) {
                    LOGGER.info("[SkyFlips] WebSocket closed (4002: {}). Refreshing session JWT...", reason);
                    triggerJwtRefreshAfterReject(statusCode, reason);
                } else if (action == WsCloseAction.STOP_PERMANENT) {
                    LOGGER.warn("[SkyFlips] WebSocket closed permanently (code {}): {}. Auto-reconnect disabled.",
                            statusCode, reason);
                    notifyWsStopChat("§c[SkyFlips] Disconnected (code " + statusCode + "): "
                            + (reason != null && !reason.isEmpty() ? reason : "Session replaced/rejected")
                            + ". Press §f[K] §c-> Settings/License to reconnect.");
                } else {
                    LOGGER.warn("[SkyFlips] WebSocket closed (code {}): {}. Scheduling reconnect...", statusCode, reason);
                    scheduleReconnect();
                }
                return null;
            }
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            // Errors are not classified; a current-generation error always clears state and backs
            // off.
            synchronized (AhSniperClient.class) {
                if (generation != WS_GENERATION.get()) return;
                if (webSocket == ws) {
                    webSocket = null;
                }
                IS_CONNECTED.set(false);
                IS_CONNECTING.set(false);
                LOGGER.warn("[SkyFlips] WebSocket error: {}. Scheduling reconnect...", error != null ? error.getMessage() : "unknown");
                scheduleReconnect();
            }
        }
    }

    // ─── Incoming Message Stream Handler ──────────────────────────────────

    /**
     * Local payload optimization: pre-assign clean UUIDs and strip raw NBT structs on intake,
     * avoiding repeated sanitizing in rendering thread ticks.
     */
    public static void compactFlipPayload(JsonObject flip) {
        // Mutates the given object in place, adding _clean_uuid and _ultra_tier and removing bulky
        // fields. processIncomingFlip calls it only on the UI copy, never on the relayed object.
        if (flip == null) return;

        // 1. Pre-clean UUIDs (runs once on packet intake)
        String rawUuid = JsonUtil.getString(flip, "uuid", "");
        String cleanUuid = AutoInspectManager.sanitizeUuid(rawUuid);
        flip.addProperty("_clean_uuid", cleanUuid);

        // 1b. Ultra tier; stable accessories with large profit are promoted to tier 1.
        long profit = extractNetProfit(flip);
        String confidence = JsonUtil.getString(flip, "confidence_label", "MEDIUM");
        double confScore = JsonUtil.getDouble(flip, "confidence_score", 50.0);
        int ultraTier = AutoInspectManager.evaluateUltraTier(flip, profit, confidence, confScore);
        // Example: a tier-0 stable accessory with profit 2,500,000 that is not hard-blacklisted is
        // promoted to tier 1. At 1,999,999 it stays 0.
        if (ultraTier == 0
                && AutoInspectManager.isStableAccessoryItem(flip)
                && profit >= 2_000_000L
                && !AutoInspectManager.isUltraHardBlacklisted(flip)) {
            ultraTier = 1;
        }
        flip.addProperty("_ultra_tier", ultraTier);

        // 2. Drop heavyweight audit/raw metadata early to save RAM
        flip.remove("lore");
        flip.remove("item_bytes");
        flip.remove("raw_nbt");
        flip.remove("debug_trace");
        flip.remove("full_lore");
    }

    /** Prefer backend {@code net_profit}; fall back to legacy {@code profit} only when missing. */
    public static long extractNetProfit(JsonObject flip) {
        // Example: {net_profit: 5, profit: 9} gives 5; {profit: 9} gives 9; neither field gives 0.
        // A null flip gives 0.
        if (flip == null) return 0L;
        return JsonUtil.getLong(flip, "net_profit", JsonUtil.getLong(flip, "profit", 0L));
    }

    /**
     * Stamp a monotonically increasing arrival sequence + wall-clock receive time on an incoming
     * flip, unless already present. Called once per flip in {@link #processIncomingFlip}.
     */
    public static void stampArrivalOrder(JsonObject flip) {
        // Fields already present are kept, so stamping twice is harmless.
        if (flip == null) return;
        if (!flip.has("_received_ms") || flip.get("_received_ms").isJsonNull()) {
            // max keeps stamps non-decreasing: if the clock steps back from 1,000 to 990, this
            // flip is stamped 1,000 again, and the sequence number breaks the tie.
            long monoMs = LAST_RECEIVED_MS.accumulateAndGet(System.currentTimeMillis(), Math::max);
            flip.addProperty("_received_ms", monoMs);
        }
        if (!flip.has("_received_seq") || flip.get("_received_seq").isJsonNull()) {
            flip.addProperty("_received_seq", FLIP_RECEIVE_SEQ.incrementAndGet());
        }
    }

    /**
     * Chronological sort key for NEWEST-FIRST flip ordering: prefers client arrival time, then
     * listing start time. Using one fallback chain everywhere prevents sort/prune mismatches when
     * {@code auction_start_ms} is absent but {@code timestamp} exists, or vice versa.
     */
    public static long extractFlipOrderTimestamp(JsonObject flip) {
        // Fallback chain: _received_ms if positive, otherwise auction_start_ms, otherwise
        // timestamp, otherwise 0. A 0 sorts last among the newest-first keys.
        if (flip == null) return 0L;
        long receivedMs = JsonUtil.getLong(flip, "_received_ms", 0L);
        if (receivedMs > 0) return receivedMs;
        return JsonUtil.getLong(flip, "auction_start_ms", JsonUtil.getLong(flip, "timestamp", 0L));
    }

    /**
     * Strict deterministic ordering used by the sliding window and the GUI renderer. Any code that
     * sorts OR caps the flip window MUST use this single comparator so the renderer only ever paints
     * elements that are guaranteed to remain in {@link #ACTIVE_FLIPS} after the next sort tick.
     *
     * <p>Keys, in order:
     * <ol>
     *   <li>Vanished flips sink to the bottom (UUID match OR flip-level {@code vanished} flag).</li>
     *   <li>Chronological order — NEWEST first ({@code _received_ms}, then start/listing time).</li>
     *   <li>Higher {@code _received_seq} wins ties.</li>
     *   <li>Higher net_profit wins ties.</li>
     *   <li>Ultra flips win ties.</li>
     *   <li>Newer listing start time as final fallback.</li>
     * </ol>
     */
    public static final java.util.Comparator<JsonObject> FLIP_PRIORITY_COMPARATOR = (a, b) -> {
        // A null or missing uuid becomes an empty string, so isVanished is always called with a
        // non-null value.
        String uuidA = (a != null && a.has("uuid") && !a.get("uuid").isJsonNull()) ? a.get("uuid").getAsString() : "";
        String uuidB = (b != null && b.has("uuid") && !b.get("uuid").isJsonNull()) ? b.get("uuid").getAsString() : "";

        boolean vanA = com.alberio.sniper.client.gui.FlipScreen.isVanished(uuidA)
                || (a != null && JsonUtil.getBoolean(a, "vanished", false));
        boolean vanB = com.alberio.sniper.client.gui.FlipScreen.isVanished(uuidB)
                || (b != null && JsonUtil.getBoolean(b, "vanished", false));
        // Returning 1 for a vanished a places it after any live b, whatever their times.
        if (vanA != vanB) return vanA ? 1 : -1;

        long timeA = extractFlipOrderTimestamp(a);
        long timeB = extractFlipOrderTimestamp(b);
        // Arguments are swapped relative to Long.compare(a, b) to get descending (newest-first)
        // order; the same pattern is used for the keys below.
        int tComp = Long.compare(timeB, timeA);
        if (tComp != 0) return tComp;

        long seqA = JsonUtil.getLong(a, "_received_seq", 0);
        long seqB = JsonUtil.getLong(b, "_received_seq", 0);
        int seqComp = Long.compare(seqB, seqA);
        if (seqComp != 0) return seqComp;

        long profitA = extractNetProfit(a);
        long profitB = extractNetProfit(b);
        int pComp = Long.compare(profitB, profitA);
        if (pComp != 0) return pComp;

        // ultra_tier wins over _ultra_tier; -1 means neither is set. An explicit 0 means not ultra
        // and skips the is_ultra and isUltraFlip checks. Example: tier 2 gives ultra; tier 0 with
        // is_ultra true gives not ultra.
        int tierA = JsonUtil.getInt(a, "ultra_tier", JsonUtil.getInt(a, "_ultra_tier", -1));
        boolean ultraA = tierA > 0 || (tierA < 0 && (JsonUtil.getBoolean(a, "is_ultra", false) || AutoInspectManager.isUltraFlip(a)));
        int tierB = JsonUtil.getInt(b, "ultra_tier", JsonUtil.getInt(b, "_ultra_tier", -1));
        boolean ultraB = tierB > 0 || (tierB < 0 && (JsonUtil.getBoolean(b, "is_ultra", false) || AutoInspectManager.isUltraFlip(b)));
        if (ultraA != ultraB) return ultraA ? -1 : 1;

        // The last tiebreak uses listing time only, ignoring _received_ms, so two equal entries
        // still order by the newer listing.
        long startA = JsonUtil.getLong(a, "auction_start_ms", JsonUtil.getLong(a, "timestamp", 0L));
        long startB = JsonUtil.getLong(b, "auction_start_ms", JsonUtil.getLong(b, "timestamp", 0L));
        return Long.compare(startB, startA);
    };

    /**
     * Sort the current flip list using {@link #FLIP_PRIORITY_COMPARATOR} and publish a new UI
     * revision. Synchronized to share a lock with {@link #processIncomingFlip}.
     */
    public static synchronized void sortActiveFlips() {
        // Holds the class monitor, so it cannot interleave with the insert-sort-trim block in
        // processIncomingFlip. Readers already iterating the copy-on-write list keep their old
        // snapshot.
        ACTIVE_FLIPS.sort(FLIP_PRIORITY_COMPARATOR);
        FLIPS_REVISION.incrementAndGet();
    }

    /**
     * Snapshot of the active flips in priority order for safe rendering outside of the
     * incoming-message lock (e.g. the GUI thread). Callers can iterate the returned list without
     * holding the monitor.
     */
    public static synchronized List<JsonObject> getSortedFlips() {
        // Copies first, then sorts the copy. The caller gets an independent list that later
        // changes to ACTIVE_FLIPS do not affect.
        List<JsonObject> list = new ArrayList<>(ACTIVE_FLIPS);
        list.sort(FLIP_PRIORITY_COMPARATOR);
        return list;
    }

    /**
     * Parses incoming WebSocket flip JSON, performs sliding window pruning to prevent memory 
     * leak growth, compacts the data structures, and triggers audio alerts.
     */
    public static void processIncomingFlip(String jsonPayload) {
        try {
            JsonObject flip = JsonParser.parseString(jsonPayload).getAsJsonObject();
            // Frames with a type but no uuid are control messages. Acks are logged, undercut
            // alerts are shown, and any other type is dropped without touching the flip list.
            if (flip.has("type") && !flip.has("uuid")) {
                String type = JsonUtil.getString(flip, "type", "");
                if ("config_ack".equals(type) || "blacklist_ack".equals(type)) {
                    if (flip.has("blacklist_count")) {
                        LOGGER.info("[SkyFlips] Server confirmed blacklist sync: {} items",
                                JsonUtil.getInt(flip, "blacklist_count", 0));
                    } else if (flip.has("min_profit")) {
                        LOGGER.info("[SkyFlips] Server confirmed min_profit sync: {}",
                                JsonUtil.getLong(flip, "min_profit", 0));
                    }
                } else if ("undercut_alert".equals(type)) {
                    handleUndercutAlert(flip);
                }
                return;
            }

            String rawUuid = JsonUtil.getString(flip, "uuid", "");
            String cleanUuid = AutoInspectManager.sanitizeUuid(rawUuid);
            // Flips whose UUID sanitizes to an empty string are dropped, because deduplication
            // depends on that value.
            if (cleanUuid.isEmpty()) return;

            if (SniperConfigManager.isBlacklisted(flip)) return;

            // Apply user's minimum profit threshold
            long profit = extractNetProfit(flip);
            long minProfit = SniperConfigManager.getMinProfit();
            // A threshold of 0 or less disables the filter. Otherwise, example: min 1,000,000 with
            // profit 999,999 drops the flip before relay or display.
            if (minProfit > 0 && profit < minProfit) return;

            // Check if this is a VIP-locked flip
            boolean vipLocked = SniperConfigManager.isFlipVipLocked(flip);

            // In-game relay with the original, unmodified payload
            if (!vipLocked) {
                // VIP-locked flips skip the relay but are still shown in the list and can still
                // trigger alerts.
                WebSocketClientHandler.onMessage(flip);
            }

            // Deep copy for UI priority queue — never mutate the object handed to the relay
            // (clean Uuid is stored separately via compactFlipPayload).
            JsonObject uiFlip = flip.deepCopy();
            compactFlipPayload(uiFlip);
            stampArrivalOrder(uiFlip);

            // Synchronized thread-safe addition / UUID deduplication in flat memory window
            synchronized (AhSniperClient.class) {
                // Deduplicate UUID safely using pre-cleaned fields
                ACTIVE_FLIPS.removeIf(existing -> {
                    // A repeat of a UUID replaces the old entry. Because the new copy carries a
                    // fresh arrival stamp, it moves to the top after sorting.
                    return cleanUuid.equals(extractCleanUuid(existing));
                });

                // Insert and sort using the shared priority comparator so the cap below keeps the
                // same entries (and ordering) the GUI renders.
                ACTIVE_FLIPS.add(uiFlip);
                // Sorting before trimming means the cut drops the lowest-priority entries:
                // vanished flips first, then the oldest.
                ACTIVE_FLIPS.sort(FLIP_PRIORITY_COMPARATOR);

                // Hard-cap the list to prevent unbounded growth in long-running game sessions
                while (ACTIVE_FLIPS.size() > MAX_SLIDING_WINDOW_SIZE) {
                    // Example: 31 entries after the insert causes index 30 to be removed, leaving
                    // 30.
                    ACTIVE_FLIPS.remove(ACTIVE_FLIPS.size() - 1);
                }
                // The revision is incremented inside the lock, so a reader that sees the new value
                // also sees the trimmed list.
                FLIPS_REVISION.incrementAndGet();
            }

            // Mark the GUI dirty so it picks up the new list order.
            com.alberio.sniper.client.gui.FlipScreen.markDirty();

            // Trigger audio cues if net profit exceeds high thresholds or confidence is high
            double margin = JsonUtil.getDouble(uiFlip, "margin_pct", 0.0);
            // Prefers item_name, then name, then "Item". VIP-locked flips show a fixed label in
            // alerts but are recorded under the real name.
            String rawName = JsonUtil.getString(uiFlip, "item_name", JsonUtil.getString(uiFlip, "name", "Item"));

            SessionStatsTracker.recordFlipSeen(
                    cleanUuid, rawName, profit, AutoInspectManager.isUltraFlip(uiFlip));

            String alertName = vipLocked
                    ? "§d§l🔒 [VIP LOCKED FLIP]"
                    : rawName;

            String confidence = JsonUtil.getString(uiFlip, "confidence_label", "MEDIUM");
            // Examples: 12,000,000 profit plays the jackpot chime; 3,000,000 plays the normal
            // chime; 500,000 with a HIGH label also chimes; 500,000 with MEDIUM is silent. Both
            // audible cases show the action-bar alert.
            if (profit >= 10_000_000) { // Jackpot trigger
                SoundHelper.playSnipeReadyChime();
                SoundHelper.sendActionBarAlert(alertName, profit, margin);
            } else if (profit >= 1_000_000 || "HIGH".equalsIgnoreCase(confidence)) { // Premium alert
                SoundHelper.playAlertChime();
                SoundHelper.sendActionBarAlert(alertName, profit, margin);
            }

        } catch (Exception err) {
            // Any failure, such as invalid JSON or a non-object payload, is logged and the message
            // is dropped. The listener keeps requesting further messages.
            LOGGER.error("[SkyFlips] Failed to parse incoming flip payload: {}", err.getMessage());
        }
    }

    /**
     * The chime always plays. The chat line needs a player and is posted to the client thread. The
     * US locale groups digits, so 1234567 prints as 1,234,567.
     */
    private static void handleUndercutAlert(JsonObject alert) {
        String itemName = JsonUtil.getString(alert, "item_name", "Auction");
        long myPrice = JsonUtil.getLong(alert, "my_price", 0);
        long recPrice = JsonUtil.getLong(alert, "recommended_price", 0);
        String verdict = JsonUtil.getString(alert, "verdict", "UNDERCUT");
        SoundHelper.playAlertChime();
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc != null && mc.player != null) {
            String msg = String.format(java.util.Locale.US, "§e[⚠ Undercut] §f%s §7(%s) §c%,d §7-> §aRec: %,d",
                itemName, verdict, myPrice, recPrice);
            mc.execute(() -> { if (mc.player != null) mc.player.sendSystemMessage(net.minecraft.network.chat.Component.literal(msg)); });
        }
    }

    /**
     * Uses the _clean_uuid added on intake. For entries without it, the raw uuid is sanitized
     * again, so both kinds compare the same way.
     */
    private static String extractCleanUuid(JsonObject f) {
        if (f == null) return "";
        String u = JsonUtil.getString(f, "_clean_uuid", "");
        if (u.isEmpty()) {
            u = AutoInspectManager.sanitizeUuid(JsonUtil.getString(f, "uuid", ""));
        }
        return u;
    }

    /**
     * Tags every entry with a matching UUID, re-sorts so they sink to the bottom, then records the
     * vanish in FlipScreen outside the lock. A blank or unsanitizable uuid does nothing.
     */
    public static void markFlipVanished(String uuid) {
        if (uuid == null || uuid.trim().isEmpty()) return;
        String clean = AutoInspectManager.sanitizeUuid(uuid);
        if (clean.isEmpty()) return;
        synchronized (AhSniperClient.class) {
            for (int i = 0; i < ACTIVE_FLIPS.size(); i++) {
                JsonObject f = ACTIVE_FLIPS.get(i);
                if (f == null) continue;
                String u = extractCleanUuid(f);
                if (!u.isEmpty() && clean.equals(u)) {
                    // JsonObjects iterated by AuctionOverlayRenderer / FlipScreen on the render thread
                    // must not be mutated in place — copy, tag, and swap so readers keep a stable snapshot.
                    JsonObject copy = f.deepCopy();
                    copy.addProperty("vanished", true);
                    // set replaces the entry with the tagged copy, so readers holding the old
                    // object keep seeing it without the tag.
                    ACTIVE_FLIPS.set(i, copy);
                }
            }
            sortActiveFlips();
        }
        com.alberio.sniper.client.gui.FlipScreen.markVanished(uuid);
    }

    /**
     * Returns the first matching entry, and it is the object held in the list rather than a copy.
     * Returns null when the input is blank or sanitizes to empty, or when nothing matches.
     */
    public static JsonObject findFlipByUuid(String uuid) {
        if (uuid == null || uuid.trim().isEmpty()) return null;
        String clean = AutoInspectManager.sanitizeUuid(uuid);
        if (clean.isEmpty()) return null;
        synchronized (AhSniperClient.class) {
            for (JsonObject f : ACTIVE_FLIPS) {
                if (f == null) continue;
                if (clean.equals(extractCleanUuid(f))) {
                    return f;
                }
            }
        }
        return null;
    }

}

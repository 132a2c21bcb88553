package com.alberio.sniper.client.mobile;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alberio.sniper.client.mobile.gui.MobileAuctionOverlayRenderer;
import com.alberio.sniper.client.mobile.gui.MobileFlipScreen;
import com.alberio.sniper.client.mobile.gui.MobileHudRenderer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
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
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public class AhSniperMobileClient implements ClientModInitializer {
    public static final String MOD_ID = "ah_sniper_mobile";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public static final int MAX_SLIDING_WINDOW_SIZE = 30;

    public static final CopyOnWriteArrayList<JsonObject> ACTIVE_FLIPS = new CopyOnWriteArrayList<>();
    public static final AtomicInteger FLIPS_REVISION = new AtomicInteger(0);
    private static final AtomicLong  FLIP_RECEIVE_SEQ = new AtomicLong(0);
    private static final AtomicLong  LAST_RECEIVED_MS = new AtomicLong(0);

    public static final AtomicBoolean IS_CONNECTED = new AtomicBoolean(false);
    private static final AtomicBoolean IS_CONNECTING = new AtomicBoolean(false);
   private static final AtomicLong WS_GENERATION = new AtomicLong(0L);

    private static ScheduledFuture<?> pendingReconnectFuture = null;
    private static ScheduledFuture<?> pendingJwtRefreshFuture = null;

    public static final String DEFAULT_WS_URI = "wss://ws-relay.example";
    private static volatile String currentWsUri = DEFAULT_WS_URI;
    private static volatile WebSocket webSocket;
    private static final Object WS_SEND_LOCK = new Object();
    private static WebSocket wsSendSocket;
    private static CompletableFuture<WebSocket> wsSendChain = CompletableFuture.completedFuture(null);

    private static LanDiscoveryClient discoveryClient;
       private static volatile boolean allowLanDiscovery = false;

    private static volatile int loopbackFailures = 0;
    private static volatile int reconnectAttempts = 0;
    private static volatile int wsRefreshAttempts = 0;
    private static volatile long lastWsRefreshAttemptMs = 0L;
    public static final int MAX_WS_4002_REFRESH_ATTEMPTS = 2;
    private static final long WS_4002_REFRESH_COOLDOWN_MS = 5000L;

       private static int telemetryTickCounter = 0;
    private static volatile long lastSentPurse = -2L;
    private static volatile long lastTelemetrySentMs = 0L;
    private static long lastPlayerActivityMs = System.currentTimeMillis();

    private static final HttpClient SHARED_HTTP_CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofMillis(2000))
            .executor(Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "ah-sniper-mobile-ws-worker");
                t.setDaemon(true);
                return t;
            }))
            .build();

    private static final ScheduledExecutorService RECONNECT_EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ah-sniper-mobile-reconnect");
        t.setDaemon(true);
        return t;
    });

    public void onInitializeClient() {
        LOGGER.info("[SkyFlips Mobile] Initializing PojavLauncher Mobile Mod...");

        MobileConfigManager.load();
        ModKeybindings.register();
        MobileHudRenderer.register();
        MobileAuctionOverlayRenderer.register();
        InspectCloseSafeguard.register();
        registerFastContainerHooks();

        AutoInspectManager.setInspectAckSender(AhSniperMobileClient::sendInspectAck);

        LicenseManager.getInstance().setOnSessionSyncedCallback(AhSniperMobileClient::reconnectWebSocket);

        String configuredHost = MobileConfigManager.getServerHost();
        if ("auto".equalsIgnoreCase(configuredHost)) {
            LOGGER.info("[SkyFlips Mobile] Starting UDP auto-discovery on LAN...");
            allowLanDiscovery = true;
            currentWsUri = "ws://127.0.0.1:8765";
            startDiscovery();
            initWebSocketConnection();
        } else {
            allowLanDiscovery = false;
            currentWsUri = normalizeWsUri(configuredHost);
            if (!shouldSkipUnauthenticatedWssConnect(currentWsUri, LicenseManager.getInstance())) {
                initWebSocketConnection();
            } else {
                LOGGER.info("[SkyFlips Mobile] Deferring initial WSS connect until startup license sync completes.");
            }
        }
        LicenseManager.getInstance().runStartupSyncAsync();

        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (!overlay && message != null) {
                String text = message.getString();
                AutoInspectManager.onChatMessage(text);
                AutoFishingManager.onChatMessage(text);
                MacroFailsafeManager.onChatMessage(text);
            }
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            ScoreboardHelper.refreshSnapshot(client);

            while (ModKeybindings.keyOpenGui != null && ModKeybindings.keyOpenGui.consumeClick()) {
                if (client.player != null) {
                    client.setScreen(new MobileFlipScreen());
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

            MacroFailsafeManager.tickMonitor(client);
            FarmingMacroManager.tick();
            AutoFishingManager.tick();
            AutoInspectManager.tick();
            AutoExperimentManager.tick(client);
            AutoTerminalManager.tick(client);
            RamOptimizer.tick(client);

            if (IS_CONNECTED.get() && client.player != null) {
                long nowMs = System.currentTimeMillis();

                if (client.player.getDeltaMovement().lengthSqr() >= 1.0e-5D
                        || client.player.swinging
                        || client.screen != null
                        || FarmingMacroManager.isActive()
                        || AutoFishingManager.isActive()
                        || AutoInspectManager.isSniperSessionActive()) {
                    lastPlayerActivityMs = nowMs;
                }

                telemetryTickCounter++;
                long purse = ScoreboardHelper.getPurseCoins();
                boolean purseChanged = purse >= 0L
                        && purse != lastSentPurse
                        && (nowMs - lastTelemetrySentMs) >= 1000L;
                if (telemetryTickCounter >= 80 || purseChanged) {
                    telemetryTickCounter = 0;
                    boolean afk = !FarmingMacroManager.isActive()
                            && !AutoFishingManager.isActive()
                            && !AutoInspectManager.isSniperSessionActive()
                            && (nowMs - lastPlayerActivityMs) >= 60000L;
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
                telemetryTickCounter = 0;
                lastSentPurse = -2L;
            }
        });

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            lastPlayerActivityMs = System.currentTimeMillis();
            LicenseManager.getInstance().runStartupSyncAsync();
        });

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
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
            MobileAuctionOverlayRenderer.clearCache();
        });

       ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            LOGGER.info("[SkyFlips Mobile] Minecraft client stopping. Cleaning up resources...");
                       RamOptimizer.restoreBaseline(client);

            RamOptimizer.shutdown();
            if (discoveryClient != null) discoveryClient.stop();
            cancelPendingReconnect();
            if (webSocket != null) {
                try { webSocket.abort(); } catch (Exception ignored) {}
                webSocket = null;
            }
            RECONNECT_EXECUTOR.shutdownNow();
            LicenseManager.getInstance().shutdown();
            // Settings the managers hold (Macros tab, dock, key M) are saved here, then flushed.
            MobileConfigManager.save();
            MobileConfigManager.flushSaves();
        });

        LOGGER.info("[SkyFlips Mobile] Initialized. GUI controls active (zero chat commands).");
    }


       private static final java.util.Set<net.minecraft.client.gui.screens.Screen> HOOKED_SCREENS =
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

       private static final java.util.Set<net.minecraft.world.inventory.AbstractContainerMenu> HOOKED_MENUS =
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

       private static void registerFastContainerHooks() {
        net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
                            if (!(screen instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> containerScreen)
                    || containerScreen.getMenu() == null) {
                return;
            }
            net.minecraft.world.inventory.AbstractContainerMenu menu = containerScreen.getMenu();
            net.minecraft.network.chat.Component titleComp = containerScreen.getTitle();
            String titleStr = titleComp != null ? titleComp.getString() : "";

            boolean isInspect = AutoInspectManager.isAuctionInspectOrConfirmTitle(titleStr);
            boolean isTerminal = !isInspect && AutoTerminalManager.isTerminalScreen(titleStr);
            AutoExperimentManager.MinigameType expType =
                    !isInspect && !isTerminal
                            ? AutoExperimentManager.detectMinigame(titleStr)
                            : AutoExperimentManager.MinigameType.NONE;
            boolean isExperiment = expType != AutoExperimentManager.MinigameType.NONE;
            if (!isInspect && !isTerminal && !isExperiment) {
                return;
            }

                                    if (HOOKED_MENUS.add(menu)) {
                menu.addSlotListener(new net.minecraft.world.inventory.ContainerListener() {
                    @Override
                    public void slotChanged(net.minecraft.world.inventory.AbstractContainerMenu container, int slotIndex, net.minecraft.world.item.ItemStack itemStack) {
                                                if (isInspect) {
                            if (slotIndex == 31 || slotIndex == 11 || slotIndex == 13) {
                                AutoInspectManager.onFastGuiUpdate();
                            }
                        } else if (isTerminal) {
                            AutoTerminalManager.onServerSlotUpdate(slotIndex, itemStack);
                            AutoTerminalManager.processContainer(container, titleStr);
                        } else if (isExperiment) {
                            AutoExperimentManager.onServerSlotUpdate(slotIndex, itemStack);
                            AutoExperimentManager.processContainer(client, container, container.containerId, expType);
                        }
                    }
                    @Override
                    public void dataChanged(net.minecraft.world.inventory.AbstractContainerMenu container, int slotIndex, int value) {}
                });
            }

                        if (HOOKED_SCREENS.add(screen)) {
                                                                net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.beforeExtract(screen).register((scr, extractor, mouseX, mouseY, tickDelta) -> {
                    if (isInspect) {
                        AutoInspectManager.onFastGuiUpdate();
                    } else if (isTerminal) {
                        AutoTerminalManager.processContainer(containerScreen.getMenu(), titleStr);
                    } else if (isExperiment) {
                        AutoExperimentManager.processContainer(client, containerScreen.getMenu(), containerScreen.getMenu().containerId, expType);
                    }
                });

                                                if (isTerminal) {
                    net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.remove(screen).register(scr -> AutoTerminalManager.resetState());
                } else if (isExperiment) {
                    net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.remove(screen).register(scr -> AutoExperimentManager.resetState());
                }
            }

                        if (isInspect) {
                AutoInspectManager.onFastGuiUpdate();
            }
        });
    }

    public static String configureServerHost(String rawAddress) {
        String raw = rawAddress != null ? rawAddress.trim() : "";
        if (raw.isEmpty() || "auto".equalsIgnoreCase(raw)) {
            MobileConfigManager.setServerHost("auto");
            currentWsUri = "ws://127.0.0.1:8765";
            allowLanDiscovery = true;
            startDiscovery();
            reconnectWebSocket();
            return "auto (LAN Discovery)";
        } else {
            String uri = normalizeWsUri(raw);
            allowLanDiscovery = false;
            if (discoveryClient != null && discoveryClient.isRunning()) {
                discoveryClient.stop();
            }
            MobileConfigManager.setServerHost(uri);
            currentWsUri = uri;
            reconnectWebSocket();
            return uri;
        }
    }

    public static String reconnectFromGui() {
        if ("auto".equalsIgnoreCase(MobileConfigManager.getServerHost())) {
            allowLanDiscovery = true;
            if (currentWsUri == null || DEFAULT_WS_URI.equals(currentWsUri)) {
                currentWsUri = "ws://127.0.0.1:8765";
            }
            startDiscovery();
        }
        if (shouldSkipUnauthenticatedWssConnect(currentWsUri, LicenseManager.getInstance())) {
            LicenseManager.getInstance().runStartupSyncAsync();
            return currentWsUri;
        }
        reconnectWebSocket();
        return currentWsUri;
    }

    public static synchronized void reconnectWebSocket() {
        cancelPendingReconnect();
        reconnectAttempts = 0;
        loopbackFailures = 0;
        wsRefreshAttempts = 0;
        WS_GENERATION.incrementAndGet();
        if (webSocket != null) {
            try {
                webSocket.abort();
            } catch (Exception ignored) {
            }
            webSocket = null;
        }
        IS_CONNECTED.set(false);
        IS_CONNECTING.set(false);
        initWebSocketConnection();
    }

    private static synchronized void cancelPendingReconnect() {
        if (pendingReconnectFuture != null) {
            pendingReconnectFuture.cancel(false);
            pendingReconnectFuture = null;
        }
        if (pendingJwtRefreshFuture != null) {
            pendingJwtRefreshFuture.cancel(false);
            pendingJwtRefreshFuture = null;
        }
    }

    private static void markConnectedSuccess(WebSocket ws, String targetUri) {
        webSocket = ws;
        IS_CONNECTED.set(true);
        IS_CONNECTING.set(false);
        loopbackFailures = 0;
        reconnectAttempts = 0;
        wsRefreshAttempts = 0;
        telemetryTickCounter = 79;
        lastSentPurse = -2L;
        cancelPendingReconnect();
        if (!allowLanDiscovery || !shouldSendAuthHeader(targetUri)) {
            if (discoveryClient != null && discoveryClient.isRunning()) {
                discoveryClient.stop();
            }
        }
        LOGGER.info("[SkyFlips Mobile] Connected to PC WebSocket at {}", targetUri);
    }

    public static boolean shouldSendAuthHeader(String uri) {
        return uri != null && uri.trim().toLowerCase(java.util.Locale.ROOT).startsWith("wss://");
    }

    public static boolean shouldSkipUnauthenticatedWssConnect(String targetUri, LicenseManager lm) {
        if (!shouldSendAuthHeader(targetUri) || lm == null) {
            return false;
        }
        String jwt = lm.getJwtToken();
        return jwt == null
                || jwt.trim().isEmpty()
                || lm.isJwtExpiredOrExpiring(0L);
    }

    public enum WsCloseAction {
        STOP_PERMANENT,
        REFRESH_JWT_AND_RECONNECT,
        RECONNECT_WITH_BACKOFF
    }

       public static WsCloseAction classifyWsClose(int statusCode, String reason, int priorRefreshAttempts) {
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

   private static void notifyWsStopChat(String message) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc == null || mc.player == null) return;
        mc.execute(() -> {
            if (mc.player != null) {
                mc.player.sendSystemMessage(net.minecraft.network.chat.Component.literal(message));
            }
        });
    }

   private static synchronized void triggerJwtRefreshAfterReject(int statusCode, String reason) {
        long now = System.currentTimeMillis();
        long elapsed = now - lastWsRefreshAttemptMs;
        wsRefreshAttempts++;
        lastWsRefreshAttemptMs = now;
        final Runnable doRefresh = () -> {
            synchronized (AhSniperMobileClient.class) {
                pendingJwtRefreshFuture = null;
            }
            LicenseManager.getInstance().forceRefreshAfterExpiryAsync().thenAccept(ok -> {
                if (!ok) {
                    LOGGER.warn("[SkyFlips Mobile] JWT refresh after WS close/reject ({}) failed or license inactive.", statusCode);
                    notifyWsStopChat("\u00a7c[SkyFlips Mobile] Session expired/rejected (" + statusCode
                            + "). Open \u00a7f[K] \u00a7c-> License tab to sync.");
                }
            });
        };
        if (pendingJwtRefreshFuture != null && !pendingJwtRefreshFuture.isDone()) {
            return;
        }
        long delayMs = elapsed < WS_4002_REFRESH_COOLDOWN_MS
                ? (WS_4002_REFRESH_COOLDOWN_MS - elapsed)
                : 0L;
        pendingJwtRefreshFuture = RECONNECT_EXECUTOR.schedule(doRefresh, delayMs, TimeUnit.MILLISECONDS);
    }

    public static synchronized void initWebSocketConnection() {
        if (IS_CONNECTED.get() || IS_CONNECTING.get()) {
            return;
        }

        String targetUri = normalizeWsUri(currentWsUri);
        URI parsedUri;
        try {
            parsedUri = URI.create(targetUri);
            String scheme = parsedUri.getScheme();
            if (!("ws".equalsIgnoreCase(scheme) || "wss".equalsIgnoreCase(scheme))
                    || parsedUri.getHost() == null || parsedUri.getHost().isBlank()) {
                LOGGER.warn("[SkyFlips Mobile] Invalid WebSocket URI '{}'; skipping connect.", targetUri);
                IS_CONNECTING.set(false);
                return;
            }
        } catch (Exception uriErr) {
            LOGGER.warn("[SkyFlips Mobile] Malformed WebSocket URI '{}': {}", targetUri, uriErr.getMessage());
            IS_CONNECTING.set(false);
            return;
        }

        if (shouldSkipUnauthenticatedWssConnect(targetUri, LicenseManager.getInstance())) {
            IS_CONNECTING.set(false);
            return;
        }

        IS_CONNECTING.set(true);

        if (webSocket != null) {
            try {
                webSocket.abort();
            } catch (Exception ignored) {
            }
            webSocket = null;
        }

        // Each attempt gets its own generation; callbacks from older attempts are ignored.
     final long attemptGen = WS_GENERATION.incrementAndGet();
        WebSocket.Builder wsBuilder = SHARED_HTTP_CLIENT.newWebSocketBuilder()
                .connectTimeout(Duration.ofMillis(2000));
        if (shouldSendAuthHeader(targetUri)) {
            String jwt = LicenseManager.getInstance().getJwtToken();
            if (jwt != null && !jwt.trim().isEmpty()) {
                wsBuilder.header("Authorization", "Bearer " + jwt.trim());
            }
        } else {
            String lanToken = MobileConfigManager.getLanToken();
            if (lanToken != null && !lanToken.trim().isEmpty()) {
                wsBuilder.header("Authorization", "Bearer " + lanToken.trim());
            }
        }

        wsBuilder.buildAsync(parsedUri, new WebSocketListener(attemptGen, targetUri))
                .thenAccept(ws -> {
                    synchronized (AhSniperMobileClient.class) {
                        if (attemptGen != WS_GENERATION.get()) {
                            try { ws.abort(); } catch (Exception ignored) {}
                        }
                    }
                })
                .exceptionally(throwable -> {
                    synchronized (AhSniperMobileClient.class) {
                        if (attemptGen != WS_GENERATION.get()) {
                            return null;
                        }
                        IS_CONNECTED.set(false);
                        IS_CONNECTING.set(false);

                        int httpStatus = unwrapHandshakeStatus(throwable);
                        if ((httpStatus == 401 || httpStatus == 403) && shouldSendAuthHeader(targetUri)) {
                            if (wsRefreshAttempts < MAX_WS_4002_REFRESH_ATTEMPTS) {
                                LOGGER.warn("[SkyFlips Mobile] WSS handshake rejected (HTTP {}). Refreshing session JWT...", httpStatus);
                                triggerJwtRefreshAfterReject(httpStatus, "Handshake HTTP " + httpStatus);
                            } else {
                                LOGGER.warn("[SkyFlips Mobile] WSS handshake rejected (HTTP {}). Refresh limit reached; auto-reconnect paused.", httpStatus);
                                notifyWsStopChat("\u00a7c[SkyFlips Mobile] Cloud auth rejected (HTTP " + httpStatus
                                        + "). Open \u00a7f[K] \u00a7c-> License tab to verify PREMIUM/VIP.");
                            }
                            return null;
                        }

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


       public static String normalizeWsUri(String raw) {
        String s = raw == null ? "" : raw.trim();
        if (s.isEmpty()) return DEFAULT_WS_URI;

                if (!s.startsWith("ws://") && !s.startsWith("wss://")) {
            s = "ws://" + s;
        }

                try {
            java.net.URI parsed = java.net.URI.create(s);
            if (parsed.getHost() == null) return s;
            if (parsed.getPort() != -1) return s;

                                                String scheme = parsed.getScheme();
            int defaultPort = "wss".equalsIgnoreCase(scheme) ? 443 : 8765;
            String path = parsed.getRawPath() != null ? parsed.getRawPath() : "";
            String query = parsed.getRawQuery() != null ? "?" + parsed.getRawQuery() : "";
            return scheme + "://" + parsed.getHost() + ":" + defaultPort + path + query;
        } catch (Exception ignored) {
            return s;
        }
    }

   private static java.util.concurrent.CompletableFuture<WebSocket> safeSendText(WebSocket targetWs, String payload) {
        if (targetWs == null || payload == null) {
            return java.util.concurrent.CompletableFuture.completedFuture(null);
        }

        synchronized (WS_SEND_LOCK) {
            if (wsSendSocket != targetWs) {
                wsSendSocket = targetWs;
                wsSendChain = java.util.concurrent.CompletableFuture.completedFuture(targetWs);
            }

            // Sends are chained per socket; a failed send does not block the following ones.
            wsSendChain = wsSendChain.handle((ignored, err) -> null)
                    .thenCompose(ignored -> {
                        try {
                            return targetWs.sendText(payload, true);
                        } catch (Throwable err) {
                            return java.util.concurrent.CompletableFuture.failedFuture(err);
                        }
                    });

            return wsSendChain;
        }
    }

    public static void sendInspectAck(String auctionUuid) {
        WebSocket ws = webSocket;
        if (ws == null || !IS_CONNECTED.get()) return;

        if (auctionUuid == null || auctionUuid.isEmpty()) return;

        JsonObject ack = new JsonObject();
        ack.addProperty("type", "inspect_ack");
        ack.addProperty("auction_uuid", auctionUuid);
        safeSendText(ws, ack.toString());
    }

    public static JsonObject buildTelemetryPayload(long purse, String location, boolean inDungeon, boolean afk) {
        JsonObject tel = new JsonObject();
        tel.addProperty("type", "telemetry");
        if (purse >= 0L) {
            tel.addProperty("purse", purse);
        }
        tel.addProperty("location", location != null ? location : "");
        tel.addProperty("in_dungeon", inDungeon);
        tel.addProperty("afk", afk);
        addIdentityFields(tel);
        return tel;
    }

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
        }
        return "";
    }

   public static void sendTelemetry(long purse, String location, boolean inDungeon, boolean afk) {
        WebSocket ws = webSocket;
        if (ws == null || !IS_CONNECTED.get()) {
            return;
        }
        safeSendText(ws, buildTelemetryPayload(purse, location, inDungeon, afk).toString());
    }

    private static void sendIdentityTelemetry(WebSocket targetWs) {
        if (targetWs == null) return;
        JsonObject tel = new JsonObject();
        tel.addProperty("type", "telemetry");
        addIdentityFields(tel);
        if (tel.has("mojang_uuid") || tel.has("player_ign")) {
            safeSendText(targetWs, tel.toString());
        }
    }

   private static synchronized void scheduleReconnect() {
        if (IS_CONNECTED.get() || IS_CONNECTING.get()) {
            return;
        }
        if (pendingReconnectFuture != null && !pendingReconnectFuture.isDone()) {
            return;
        }
                long baseDelaySec = Math.min(10, (long) Math.pow(2, Math.min(reconnectAttempts++, 3)));
                long jitterMs = (long) (Math.random() * 500.0);
        final long totalDelayMs = baseDelaySec * 1000L + jitterMs;

        pendingReconnectFuture = RECONNECT_EXECUTOR.schedule(() -> {
            synchronized (AhSniperMobileClient.class) {
                pendingReconnectFuture = null;
            }
            if (!IS_CONNECTED.get()) {
                LOGGER.debug("[SkyFlips Mobile] Attempting reconnect to {} in {}ms...", currentWsUri, totalDelayMs);
                initWebSocketConnection();
            }
        }, totalDelayMs, TimeUnit.MILLISECONDS);
    }

    public static String getCurrentWsUri() {
        return currentWsUri;
    }

    public static void sendMinProfitConfig(long minProfit) {
        WebSocket ws = webSocket;
        if (ws != null && IS_CONNECTED.get()) {
            sendMinProfitConfig(ws, minProfit);
        }
    }

    private static void sendMinProfitConfig(WebSocket targetWs, long minProfit) {
        if (targetWs == null) return;
        JsonObject cfg = new JsonObject();
        cfg.addProperty("type", "set_min_profit");
        cfg.addProperty("min_profit", minProfit);
        safeSendText(targetWs, cfg.toString()).whenComplete((ignored, err) -> {
            if (err != null) {
                LOGGER.warn("[SkyFlips Mobile] Failed to send min_profit over WebSocket: {}", err.getMessage());
            } else {
                LOGGER.info("[SkyFlips Mobile] Sent dynamic min_profit {} to sniper backend", minProfit);
            }
        });
    }

       public static synchronized void pruneFlipsBelowMinProfit(long minProfit) {
        if (minProfit <= 0L) return;
        boolean removed = ACTIVE_FLIPS.removeIf(f -> extractNetProfit(f) < minProfit);
        if (removed) {
            sortActiveFlips();
            MobileFlipScreen.markDirty();
        }
    }

       public static synchronized void pruneBlacklistedFlips(String item) {
                boolean removed = ACTIVE_FLIPS.removeIf(MobileConfigManager::isBlacklisted);
        if (removed) {
            sortActiveFlips();
            MobileFlipScreen.markDirty();
        }
    }

    public static void sendBlacklistConfig() {
        WebSocket ws = webSocket;
        if (ws != null && IS_CONNECTED.get()) {
            sendBlacklistConfig(ws);
        }
    }

    private static void sendBlacklistConfig(WebSocket targetWs) {
        if (targetWs == null) return;
        JsonObject msg = new JsonObject();
        msg.addProperty("type", "set_blacklist");
        JsonArray arr = new JsonArray();
        for (String item : MobileConfigManager.getBlacklistedItems()) {
            arr.add(item);
        }
        msg.add("blacklist", arr);
        final int count = arr.size();
        safeSendText(targetWs, msg.toString()).whenComplete((ignored, err) -> {
            if (err != null) {
                LOGGER.warn("[SkyFlips Mobile] Failed to send blacklist to server: {}", err.getMessage());
            } else {
                LOGGER.info("[SkyFlips Mobile] Synced blacklist to server: {} items", count);
            }
        });
    }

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
            synchronized (AhSniperMobileClient.class) {
                if (generation != WS_GENERATION.get()) {
                    try { ws.abort(); } catch (Exception ignored) {}
                    return;
                }
                markConnectedSuccess(ws, targetUri);
            }
            sendMinProfitConfig(ws, MobileConfigManager.getMinProfit());
            sendBlacklistConfig(ws);
            sendIdentityTelemetry(ws);
            ws.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            if (generation != WS_GENERATION.get()) return null;
            buffer.append(data);
            if (last) {
                String msg = buffer.toString();
                buffer.setLength(0);
                processIncomingFlip(msg);
            }
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            synchronized (AhSniperMobileClient.class) {
                if (generation != WS_GENERATION.get()) return null;
                if (webSocket == ws) webSocket = null;
                IS_CONNECTED.set(false);
                IS_CONNECTING.set(false);

                WsCloseAction action = classifyWsClose(statusCode, reason, wsRefreshAttempts);
                if (action == WsCloseAction.REFRESH_JWT_AND_RECONNECT) {
                    LOGGER.info("[SkyFlips Mobile] WebSocket closed (4002: {}). Refreshing session JWT...", reason);
                    triggerJwtRefreshAfterReject(statusCode, reason);
                } else if (action == WsCloseAction.STOP_PERMANENT) {
                    LOGGER.warn("[SkyFlips Mobile] WebSocket closed permanently (code {}): {}. Auto-reconnect disabled.", statusCode, reason);
                    notifyWsStopChat("\u00a7c[SkyFlips Mobile] Disconnected (code " + statusCode + "): "
                            + (reason != null && !reason.isEmpty() ? reason : "Session replaced/rejected")
                            + ". Open the SkyFlips GUI [K] to reconnect.");
                } else {
                    LOGGER.warn("[SkyFlips Mobile] WebSocket closed (code {}): {}. Reconnecting...", statusCode, reason);
                    scheduleReconnect();
                }
            }
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            synchronized (AhSniperMobileClient.class) {
                if (generation != WS_GENERATION.get()) return;
                if (webSocket == ws) webSocket = null;
                IS_CONNECTED.set(false);
                IS_CONNECTING.set(false);
                LOGGER.warn("[SkyFlips Mobile] WebSocket error: {}. Reconnecting...", error != null ? error.getMessage() : "unknown");
                scheduleReconnect();
            }
        }
    }

    private static synchronized void startDiscovery() {
        if (!allowLanDiscovery) return;
        if (discoveryClient == null) {
            discoveryClient = new LanDiscoveryClient(8766, discoveredUri -> {
                LOGGER.info("[SkyFlips Mobile] Discovered sniper host via UDP at {}", discoveredUri);
                currentWsUri = discoveredUri;
                reconnectWebSocket();
            }, () -> IS_CONNECTED.get());
        }
        if (!discoveryClient.isRunning()) {
            discoveryClient.start();
        }
    }

       public static void compactFlipPayload(JsonObject flip) {
        if (flip == null) return;

        String rawUuid = JsonUtil.getString(flip, "uuid", "");
        String cleanUuid = AutoInspectManager.sanitizeUuid(rawUuid);
        flip.addProperty("_clean_uuid", cleanUuid);

                long profit = extractNetProfit(flip);
        String confidence = JsonUtil.getString(flip, "confidence_label", "MEDIUM");
        double confScore = JsonUtil.getDouble(flip, "confidence_score", 50.0);
        int ultraTier = AutoInspectManager.evaluateUltraTier(flip, profit, confidence, confScore);
        if (ultraTier == 0 && AutoInspectManager.isStableAccessoryItem(flip)
                && profit >= 2_000_000L && !AutoInspectManager.isUltraHardBlacklisted(flip)) {
            ultraTier = 1;
        }
        flip.addProperty("_ultra_tier", ultraTier);

               flip.remove("lore");
        flip.remove("item_bytes");
        flip.remove("raw_nbt");
        flip.remove("debug_trace");
        flip.remove("full_lore");
    }

   public static long extractNetProfit(JsonObject flip) {
        if (flip == null) return 0L;
        return JsonUtil.getLong(flip, "net_profit", JsonUtil.getLong(flip, "profit", 0L));
    }

   public static void stampArrivalOrder(JsonObject flip) {
        if (flip == null) return;
        if (!flip.has("_received_ms") || flip.get("_received_ms").isJsonNull()) {
            long monoMs = LAST_RECEIVED_MS.accumulateAndGet(System.currentTimeMillis(), Math::max);
            flip.addProperty("_received_ms", monoMs);
        }
        if (!flip.has("_received_seq") || flip.get("_received_seq").isJsonNull()) {
            flip.addProperty("_received_seq", FLIP_RECEIVE_SEQ.incrementAndGet());
        }
    }

   public static long extractFlipOrderTimestamp(JsonObject flip) {
        if (flip == null) return 0L;
                long receivedMs = JsonUtil.getLong(flip, "_received_ms", 0L);
        if (receivedMs > 0L) return receivedMs;
                return JsonUtil.getLong(flip, "auction_start_ms", JsonUtil.getLong(flip, "timestamp", 0L));
    }

    public static final Comparator<JsonObject> FLIP_PRIORITY_COMPARATOR = (a, b) -> {
        String uuidA = JsonUtil.getString(a, "uuid", "");
        String uuidB = JsonUtil.getString(b, "uuid", "");
        boolean vanA = MobileFlipScreen.isVanished(uuidA) || (a != null && JsonUtil.getBoolean(a, "vanished", false));
        boolean vanB = MobileFlipScreen.isVanished(uuidB) || (b != null && JsonUtil.getBoolean(b, "vanished", false));
        if (vanA != vanB) return vanA ? 1 : -1;

                       long timeA = extractFlipOrderTimestamp(a);
        long timeB = extractFlipOrderTimestamp(b);
        int tComp = Long.compare(timeB, timeA);
        if (tComp != 0) return tComp;

        long seqA = JsonUtil.getLong(a, "_received_seq", 0L);
        long seqB = JsonUtil.getLong(b, "_received_seq", 0L);
        int seqComp = Long.compare(seqB, seqA);
        if (seqComp != 0) return seqComp;

       long profitA = extractNetProfit(a);
        long profitB = extractNetProfit(b);
        int pComp = Long.compare(profitB, profitA);
        if (pComp != 0) return pComp;

        int tierA = JsonUtil.getInt(a, "ultra_tier", JsonUtil.getInt(a, "_ultra_tier", -1));
        boolean ultraA = (tierA > 0)
                || (tierA < 0 && ((a != null && JsonUtil.getBoolean(a, "is_ultra", false))
                || AutoInspectManager.isUltraFlip(a)));
        int tierB = JsonUtil.getInt(b, "ultra_tier", JsonUtil.getInt(b, "_ultra_tier", -1));
        boolean ultraB = (tierB > 0)
                || (tierB < 0 && ((b != null && JsonUtil.getBoolean(b, "is_ultra", false))
                || AutoInspectManager.isUltraFlip(b)));
        if (ultraA != ultraB) return ultraA ? -1 : 1;

        long startA = a != null ? JsonUtil.getLong(a, "auction_start_ms",
                JsonUtil.getLong(a, "timestamp", 0L)) : 0L;
        long startB = b != null ? JsonUtil.getLong(b, "auction_start_ms",
                JsonUtil.getLong(b, "timestamp", 0L)) : 0L;
        return Long.compare(startB, startA);
    };

    public static synchronized void sortActiveFlips() {
        ACTIVE_FLIPS.sort(FLIP_PRIORITY_COMPARATOR);
        FLIPS_REVISION.incrementAndGet();
    }

    public static synchronized List<JsonObject> getSortedFlips() {
        List<JsonObject> list = new ArrayList<>(ACTIVE_FLIPS);
        list.sort(FLIP_PRIORITY_COMPARATOR);
        return list;
    }

       public static void processIncomingFlip(String jsonPayload) {
        try {
            JsonObject flip = JsonParser.parseString(jsonPayload).getAsJsonObject();

                        if (flip.has("type") && !flip.has("uuid")) {
                String type = JsonUtil.getString(flip, "type", "");
                if ("config_ack".equals(type) || "blacklist_ack".equals(type)) {
                    if (flip.has("blacklist_count")) {
                        LOGGER.info("[SkyFlips Mobile] Server confirmed blacklist sync: {} items", JsonUtil.getInt(flip, "blacklist_count", 0));
                    } else if (flip.has("min_profit")) {
                        LOGGER.info("[SkyFlips Mobile] Server confirmed min_profit sync: {}", JsonUtil.getLong(flip, "min_profit", 0L));
                    }
                } else if ("undercut_alert".equals(type)) {
                    handleUndercutAlert(flip);
                }
                return;
            }

                       String rawUuid = JsonUtil.getString(flip, "uuid", "");
            String cleanUuid = AutoInspectManager.sanitizeUuid(rawUuid);
            if (cleanUuid.isEmpty()) return;

            if (MobileConfigManager.isBlacklisted(flip)) return;

                                    long profit = extractNetProfit(flip);
            long minProfit = MobileConfigManager.getMinProfit();
            if (minProfit > 0 && profit < minProfit) return;

            boolean vipLocked = MobileConfigManager.isFlipVipLocked(flip);

                                    if (!vipLocked) {
                AutoInspectManager.processFlipJson(flip);
            }

            JsonObject uiFlip = flip.deepCopy();
            compactFlipPayload(uiFlip);
            stampArrivalOrder(uiFlip);

            String rawName = JsonUtil.getString(uiFlip, "item_name",
                    JsonUtil.getString(uiFlip, "name", "Auction Item"));
            String alertName = vipLocked ? "§d§l🔒 [VIP LOCKED FLIP]" : rawName;
            double margin = JsonUtil.getDouble(uiFlip, "margin_pct", 0.0);
            String confidence = JsonUtil.getString(uiFlip, "confidence_label", "MEDIUM");

                                    synchronized (AhSniperMobileClient.class) {
                ACTIVE_FLIPS.removeIf(existing -> cleanUuid.equals(extractCleanUuid(existing)));
                ACTIVE_FLIPS.add(uiFlip);
                ACTIVE_FLIPS.sort(FLIP_PRIORITY_COMPARATOR);
                while (ACTIVE_FLIPS.size() > MAX_SLIDING_WINDOW_SIZE) {
                    ACTIVE_FLIPS.remove(ACTIVE_FLIPS.size() - 1);
                }
                FLIPS_REVISION.incrementAndGet();
            }

            MobileFlipScreen.markDirty();

                        SessionStatsTracker.recordFlipSeen(cleanUuid, rawName, profit, AutoInspectManager.isUltraFlip(uiFlip));

            if (profit >= 10_000_000L) {
                SoundHelper.playSnipeReadyChime();
                SoundHelper.sendActionBarAlert(alertName, profit, margin);
            } else if (profit >= 1_000_000L || "HIGH".equalsIgnoreCase(confidence)) {
                SoundHelper.playAlertChime();
                SoundHelper.sendActionBarAlert(alertName, profit, margin);
            }

        } catch (Exception err) {
            LOGGER.error("[SkyFlips Mobile] Failed to parse flip: {}", err.getMessage());
        }
    }

       private static void handleUndercutAlert(JsonObject alert) {
        String itemName = JsonUtil.getString(alert, "item_name", "Auction");
        long myPrice = JsonUtil.getLong(alert, "my_price", 0L);
        long recPrice = JsonUtil.getLong(alert, "recommended_price", 0L);
        String verdict = JsonUtil.getString(alert, "verdict", "UNDERCUT");

        SoundHelper.playAlertChime();
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc == null || mc.player == null) return;
        String msg = String.format(java.util.Locale.US,
                "§e[⚠ Undercut] §f%s §7(%s) §c%,d §7-> §aRec: %,d",
                itemName, verdict, myPrice, recPrice);
        mc.execute(() -> {
            if (mc.player != null) {
                mc.player.sendSystemMessage(net.minecraft.network.chat.Component.literal(msg));
            }
        });
    }

    private static String extractCleanUuid(JsonObject f) {
        if (f == null) return "";
        String u = JsonUtil.getString(f, "_clean_uuid", "");
        if (u.isEmpty()) u = AutoInspectManager.sanitizeUuid(JsonUtil.getString(f, "uuid", ""));
        return u;
    }

   public static void markFlipVanished(String uuid) {
        if (uuid == null || uuid.trim().isEmpty()) return;
        String clean = AutoInspectManager.sanitizeUuid(uuid);
        if (clean.isEmpty()) return;

        synchronized (AhSniperMobileClient.class) {
            for (int i = 0; i < ACTIVE_FLIPS.size(); i++) {
                JsonObject f = ACTIVE_FLIPS.get(i);
                if (f == null) continue;
                String u = extractCleanUuid(f);
                if (!u.isEmpty() && clean.equals(u)) {
                    JsonObject copy = f.deepCopy();
                    copy.addProperty("vanished", true);
                    ACTIVE_FLIPS.set(i, copy);
                }
            }
            sortActiveFlips();
        }

        MobileFlipScreen.markVanished(uuid);
    }

   public static JsonObject findFlipByUuid(String uuid) {
        if (uuid == null || uuid.trim().isEmpty()) return null;
        String clean = AutoInspectManager.sanitizeUuid(uuid);
        if (clean.isEmpty()) return null;

        synchronized (AhSniperMobileClient.class) {
            for (JsonObject f : ACTIVE_FLIPS) {
                if (f == null) continue;
                if (clean.equals(extractCleanUuid(f))) return f;
            }
            return null;
        }
    }
}

// Stand-in for the outside flip backend server (WebSocket feed + LAN beacon). It is NOT the mods'
// code: it only plays the server side so that the mods can be run and tested without it.
package com.alberio.sniper.standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Flip backend stand-in: a WebSocket server that keeps each client's {@code set_min_profit} and
 * {@code set_blacklist}, prints the {@code telemetry} / {@code inspect_ack} it receives, sends feed
 * lines (JSON objects) to the clients they pass, and sends a UDP beacon with its URI every 2 s.
 */
public final class FlipBackend {

    /** What the backend keeps per connection. */
    private static final class ClientState {
        volatile long minProfit;
        volatile List<String> blacklist = List.of();
    }

    private final String host;
    private final int requestedPort;
    private final String token;
    private final String beaconTarget;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private Server server;
    private ScheduledExecutorService beacon;
    private DatagramSocket beaconSocket;

    /**
     * @param host         bind address, e.g. "127.0.0.1"
     * @param port         port, 0 = a free one (see {@link #getPort()})
     * @param token        LAN token; null/empty = no check, else a handshake needs "Authorization: Bearer <token>"
     * @param beaconTarget "host:port" for the UDP beacon, or null/"off" for none
     */
    public FlipBackend(String host, int port, String token, String beaconTarget) {
        this.host = host == null || host.isBlank() ? "127.0.0.1" : host;
        this.requestedPort = port;
        this.token = token == null || token.isBlank() ? null : token;
        this.beaconTarget = beaconTarget == null || beaconTarget.isBlank()
                || beaconTarget.equalsIgnoreCase("off") ? null : beaconTarget;
    }

    /** Starts the server (and the beacon); returns once the port is bound. */
    public synchronized void start() throws IOException {
        if (server != null) throw new IllegalStateException("already started");
        server = new Server(new InetSocketAddress(host, requestedPort));
        server.setReuseAddr(true);
        server.start();
        try {
            if (!server.started.await(10, TimeUnit.SECONDS)) throw new IOException("backend did not start in 10 s");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while starting", e);
        }
        if (server.startError != null) {
            Server failed = server;
            server = null;
            try { failed.stop(100); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
            throw new IOException("backend could not bind " + host + ":" + requestedPort + ": "
                    + failed.startError.getMessage(), failed.startError);
        }
        log("listening on " + getUri());
        if (beaconTarget != null) startBeacon();
    }

    /** Stops the beacon and the server, closing all connections. */
    public synchronized void stop() {
        if (beacon != null) beacon.shutdownNow();
        if (beaconSocket != null) beaconSocket.close();
        beacon = null;
        beaconSocket = null;
        if (server != null) {
            try {
                server.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            server = null;
            log("stopped");
        }
    }

    /** The bound port (the chosen one when constructed with port 0). */
    public int getPort() {
        Server s = server;
        return s != null ? s.getPort() : requestedPort;
    }

    /** The URI clients connect to, e.g. "ws://127.0.0.1:8765". */
    public String getUri() {
        String h = host;
        if (h.equals("0.0.0.0") || h.equals("::")) {
            try {
                h = InetAddress.getLocalHost().getHostAddress();
            } catch (IOException e) {
                h = "127.0.0.1";
            }
        }
        if (h.contains(":")) h = "[" + h + "]";
        return "ws://" + h + ":" + getPort();
    }

    /** Number of open client connections. */
    public int clientCount() {
        Server s = server;
        return s != null ? s.getConnections().size() : 0;
    }

    /** Waits until at least {@code n} clients are connected; false on timeout. */
    public boolean awaitClients(int n, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (clientCount() < n) {
            if (System.currentTimeMillis() >= end) return false;
            Thread.sleep(20);
        }
        return true;
    }

    /** A copy of every text frame received so far, in arrival order. */
    public List<String> received() {
        return new ArrayList<>(received);
    }

    /**
     * Sends one JSON object to the clients: an object with a "uuid" goes only to clients whose min
     * profit and blacklist let it through, any other object goes to all. Returns the number of
     * clients it was sent to.
     *
     * @throws IllegalArgumentException if the line is not a JSON object
     */
    public int broadcast(String jsonLine) {
        JsonObject obj;
        try {
            JsonElement el = JsonParser.parseString(jsonLine);
            if (!el.isJsonObject()) throw new IllegalArgumentException("not a JSON object: " + jsonLine);
            obj = el.getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("not a JSON object: " + jsonLine, e);
        }
        String text = jsonLine.trim();
        boolean isFlip = obj.has("uuid");
        int sent = 0;
        Server s = server;
        if (s != null) {
            for (WebSocket conn : s.getConnections()) {
                ClientState st = conn.getAttachment();
                if (!conn.isOpen() || st == null) continue;
                if (isFlip && !passes(obj, st)) continue;
                conn.send(text);
                sent++;
            }
        }
        String label = isFlip ? getString(obj, "uuid") : getString(obj, "type");
        log("sent " + (label.isEmpty() ? "object" : label) + " to " + sent + " client(s)");
        return sent;
    }

    // ------------------------------------------------------------------ filtering

    private static boolean passes(JsonObject flip, ClientState st) {
        long minProfit = st.minProfit;
        if (minProfit > 0 && profitOf(flip) < minProfit) return false;
        String id = getString(flip, "internal_id").trim();
        String name = getString(flip, "item_name").replaceAll("(?i)§[0-9a-fk-or]", "").trim();
        for (String entry : st.blacklist) {
            if (matches(entry, id) || matches(entry, name)) return false;
        }
        return true;
    }

    private static long profitOf(JsonObject flip) {
        String key = flip.has("net_profit") ? "net_profit" : "profit";
        try {
            return flip.has(key) && !flip.get(key).isJsonNull() ? flip.get(key).getAsLong() : 0L;
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    /** Case-insensitive equality; an entry ending in '*' matches by prefix. */
    private static boolean matches(String entry, String value) {
        if (entry == null || value.isEmpty()) return false;
        String e = entry.trim().toLowerCase(Locale.ROOT);
        String v = value.toLowerCase(Locale.ROOT);
        if (e.endsWith("*")) {
            String prefix = e.substring(0, e.length() - 1);
            return !prefix.isEmpty() && v.startsWith(prefix);
        }
        return !e.isEmpty() && v.equals(e);
    }

    private static String getString(JsonObject o, String key) {
        JsonElement el = o.get(key);
        return el != null && el.isJsonPrimitive() ? el.getAsString() : "";
    }

    // ------------------------------------------------------------------ beacon

    private void startBeacon() throws IOException {
        int colon = beaconTarget.lastIndexOf(':');
        if (colon <= 0) throw new IllegalArgumentException("beacon target must be host:port or off: " + beaconTarget);
        InetSocketAddress target = new InetSocketAddress(beaconTarget.substring(0, colon),
                Integer.parseInt(beaconTarget.substring(colon + 1)));
        byte[] payload = getUri().getBytes(StandardCharsets.UTF_8);
        beaconSocket = new DatagramSocket();
        DatagramSocket socket = beaconSocket;
        beacon = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "backend-beacon");
            t.setDaemon(true);
            return t;
        });
        beacon.scheduleAtFixedRate(() -> {
            try {
                socket.send(new DatagramPacket(payload, payload.length, target));
            } catch (IOException e) {
                if (!socket.isClosed()) log("beacon send failed: " + e.getMessage());
            }
        }, 0, 2, TimeUnit.SECONDS);
        log("beacon " + getUri() + " -> " + beaconTarget + " every 2 s");
    }

    // ------------------------------------------------------------------ server

    private final class Server extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception startError;

        Server(InetSocketAddress address) {
            super(address);
        }

        @Override
        public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
                ClientHandshake request) throws InvalidDataException {
            ServerHandshakeBuilder builder = super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
            if (token != null && !("Bearer " + token).equals(request.getFieldValue("Authorization"))) {
                log("refused " + conn.getRemoteSocketAddress() + ": bad or missing token -> 401");
                writeUnauthorized(conn);
                throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "401 Unauthorized");
            }
            return builder;
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            conn.setAttachment(new ClientState());
            log("connect " + conn.getRemoteSocketAddress() + " (" + getConnections().size() + " client(s))");
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            log("close " + conn.getRemoteSocketAddress() + " code=" + code
                    + (reason == null || reason.isEmpty() ? "" : " reason=" + reason)
                    + " (" + getConnections().size() + " client(s))");
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            received.add(message);
            ClientState st = conn.getAttachment();
            JsonObject msg;
            try {
                msg = JsonParser.parseString(message).getAsJsonObject();
            } catch (RuntimeException e) {
                log("message (not a JSON object) " + message);
                return;
            }
            String type = getString(msg, "type");
            switch (type) {
                case "set_min_profit" -> {
                    long min;
                    try {
                        min = msg.get("min_profit").getAsLong();
                    } catch (RuntimeException e) {
                        min = 0L;
                    }
                    if (st != null) st.minProfit = min;
                    JsonObject ack = new JsonObject();
                    ack.addProperty("type", "config_ack");
                    ack.addProperty("min_profit", min);
                    log("set_min_profit " + min + " from " + conn.getRemoteSocketAddress());
                    conn.send(ack.toString());
                }
                case "set_blacklist" -> {
                    List<String> list = new ArrayList<>();
                    JsonElement arr = msg.get("blacklist");
                    if (arr != null && arr.isJsonArray()) {
                        for (JsonElement e : (JsonArray) arr) {
                            if (e.isJsonPrimitive() && !e.getAsString().isBlank()) list.add(e.getAsString());
                        }
                    }
                    if (st != null) st.blacklist = List.copyOf(list);
                    JsonObject ack = new JsonObject();
                    ack.addProperty("type", "blacklist_ack");
                    ack.addProperty("blacklist_count", list.size());
                    log("set_blacklist " + list + " from " + conn.getRemoteSocketAddress());
                    conn.send(ack.toString());
                }
                case "telemetry", "inspect_ack" -> log(type + " " + message);
                default -> log("message " + message);
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                // Server-level error: while starting it means the port could not be bound.
                if (started.getCount() > 0) {
                    startError = ex;
                    started.countDown();
                } else {
                    log("error " + ex);
                }
                return;
            }
            log("error " + conn.getRemoteSocketAddress() + ": " + ex);
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    /**
     * Java-WebSocket answers a refused handshake with "404"; to give the client the HTTP 401 the
     * real backend sends, the 401 response is written to the socket first.
     */
    private static void writeUnauthorized(WebSocket conn) {
        if (!(conn instanceof WebSocketImpl impl)) return;
        String body = "Unauthorized\n";
        String resp = "HTTP/1.1 401 Unauthorized\r\n"
                + "Content-Type: text/plain; charset=utf-8\r\n"
                + "Content-Length: " + body.length() + "\r\n"
                + "Connection: close\r\n\r\n" + body;
        ByteBuffer buf = ByteBuffer.wrap(resp.getBytes(StandardCharsets.US_ASCII));
        try {
            ByteChannel ch = impl.getChannel();
            for (int i = 0; i < 50 && buf.hasRemaining(); i++) {
                if (ch.write(buf) == 0) Thread.sleep(2);
            }
        } catch (IOException e) {
            // the client is gone; nothing to answer
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void log(String line) {
        System.out.println("[backend] " + line);
        System.out.flush();
    }

    // ------------------------------------------------------------------ command line

    private static final String USAGE = """
            usage: FlipBackend [--host ADDR] [--port N] [--token T] [--feed FILE]
                               [--beacon HOST:PORT|off] [--wait-clients N] [--interval MS]
              --host          bind address (default 127.0.0.1)
              --port          port (default 8765; 0 = a free port)
              --token         LAN token: handshakes without "Authorization: Bearer T" get HTTP 401
              --feed          file of JSON objects, one a line (default: standard input)
              --beacon        UDP beacon target, every 2 s (default 127.0.0.1:8766; off = none)
              --wait-clients  before each feed line, wait until N clients are connected (default 1)
              --interval      pause in ms before each feed line (default 500)
            Blank lines and lines starting with '#' in the feed are skipped. After the feed ends the
            server keeps running until it is stopped (Ctrl-C / SIGTERM).""";

    public static void main(String[] args) throws Exception {
        String host = "127.0.0.1";
        int port = 8765;
        String token = null;
        String feed = null;
        String beaconTarget = "127.0.0.1:8766";
        int waitClients = 1;
        long interval = 500;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("-h") || a.equals("--help")) {
                System.out.println(USAGE);
                return;
            }
            if (i + 1 >= args.length) {
                System.err.println("missing value for " + a + "\n" + USAGE);
                System.exit(2);
            }
            String v = args[++i];
            switch (a) {
                case "--host" -> host = v;
                case "--port" -> port = Integer.parseInt(v);
                case "--token" -> token = v;
                case "--feed" -> feed = v;
                case "--beacon" -> beaconTarget = v;
                case "--wait-clients" -> waitClients = Integer.parseInt(v);
                case "--interval" -> interval = Long.parseLong(v);
                default -> {
                    System.err.println("unknown option " + a + "\n" + USAGE);
                    System.exit(2);
                }
            }
        }

        FlipBackend backend = new FlipBackend(host, port, token, beaconTarget);
        backend.start();
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop, "backend-shutdown"));

        try (BufferedReader in = feed != null
                ? Files.newBufferedReader(Path.of(feed), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String t = line.trim();
                if (t.isEmpty() || t.startsWith("#")) continue;
                if (backend.clientCount() < waitClients) {
                    log("waiting for " + waitClients + " client(s)");
                    while (!backend.awaitClients(waitClients, 60_000)) { /* keep waiting */ }
                }
                if (interval > 0) Thread.sleep(interval);
                try {
                    backend.broadcast(t);
                } catch (IllegalArgumentException e) {
                    log("skipped (not a JSON object): " + t);
                }
            }
        }
        log("feed ended; still serving (stop with Ctrl-C)");
        Thread.currentThread().join();
    }
}

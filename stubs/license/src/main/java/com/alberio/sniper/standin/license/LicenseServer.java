// Stand-in for the outside licence server. It is NOT the mods' code: it only plays the server
// side, and it refuses every licence request (there is no key that passes).
package com.alberio.sniper.standin.license;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Licence server stand-in: an HTTP server on 127.0.0.1 that answers every
 * {@code POST /api/v1/auth/*} with HTTP 403 and {@code {"detail": "License refused"}}, and
 * anything else with 404.
 */
public final class LicenseServer {

    private static final String AUTH_PREFIX = "/api/v1/auth/";

    private final int requestedPort;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    private HttpServer server;

    /** @param port port on 127.0.0.1; 0 = a free one (see {@link #getPort()}) */
    public LicenseServer(int port) {
        this.requestedPort = port;
    }

    /** Binds 127.0.0.1 and starts answering; returns once bound. */
    public synchronized void start() throws IOException {
        if (server != null) throw new IllegalStateException("already started");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext("/", this::handle);
        server.start();
        log("listening on " + getUrl());
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            log("stopped");
        }
    }

    /** The bound port (the chosen one when constructed with port 0). */
    public int getPort() {
        HttpServer s = server;
        return s != null ? s.getAddress().getPort() : requestedPort;
    }

    /** Base URL to use as the mods' auth server URL, e.g. "http://127.0.0.1:8780". */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Every request so far as "METHOD path", in arrival order. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The request bodies, in the same order as {@link #requests()}. */
    public List<String> bodies() {
        return new ArrayList<>(bodies);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String body;
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            requests.add(method + " " + path);
            bodies.add(body);

            int code;
            JsonObject resp = new JsonObject();
            if ("POST".equals(method) && path.startsWith(AUTH_PREFIX) && path.length() > AUTH_PREFIX.length()) {
                code = 403;
                resp.addProperty("detail", "License refused");
            } else {
                code = 404;
                resp.addProperty("detail", "Not Found");
            }
            byte[] out = resp.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(code, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
            log(method + " " + path + " -> " + code);
        }
    }

    private static void log(String line) {
        System.out.println("[license] " + line);
        System.out.flush();
    }

    public static void main(String[] args) throws Exception {
        int port = 8780;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port") && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else {
                System.out.println("usage: LicenseServer [--port N]   (default 8780; 0 = a free port; binds 127.0.0.1)");
                System.exit(args[i].equals("-h") || args[i].equals("--help") ? 0 : 2);
            }
        }
        LicenseServer server = new LicenseServer(port);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "license-shutdown"));
        Thread.currentThread().join();
    }
}

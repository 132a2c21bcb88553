package com.alberio.sniper.client;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens for the backend's LAN beacon: a UDP datagram that holds its ws:// or wss:// URI. While
 * the feed is not connected, each beacon hands that URI to the callback; a datagram holding none
 * gives ws://sender:8765. It only listens and never sends.
 */
public class LanDiscoveryClient {
    private static final Pattern WS_URI = Pattern.compile("wss?://[^\\s\"']+");

    private final int port;
    private final Consumer<String> onFound;
    private final BooleanSupplier isConnected;
    private volatile DatagramSocket socket;

    public LanDiscoveryClient(int port, Consumer<String> onFound, BooleanSupplier isConnected) {
        this.port = port;
        this.onFound = onFound;
        this.isConnected = isConnected;
    }

    /**
     * Opens the UDP port and starts the daemon listener thread. Works again after stop().
     */
    public synchronized void start() {
        if (isRunning()) return;
        DatagramSocket s;
        try {
            s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(port));
        } catch (SocketException e) {
            AhSniperClient.LOGGER.warn("[SkyFlips] LAN discovery cannot listen on UDP {}: {}", port, e.getMessage());
            return;
        }
        socket = s;
        Thread t = new Thread(() -> listen(s), "ah-sniper-lan-discovery");
        t.setDaemon(true);
        t.start();
    }

    private void listen(DatagramSocket s) {
        byte[] buf = new byte[1024];
        while (!s.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                s.receive(packet);
            } catch (IOException e) {
                return;
            }
            if (isConnected.getAsBoolean()) continue;
            String text = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
            Matcher m = WS_URI.matcher(text);
            onFound.accept(m.find() ? m.group() : "ws://" + packet.getAddress().getHostAddress() + ":8765");
        }
    }

    public synchronized void stop() {
        if (socket != null) socket.close();
        socket = null;
    }

    public boolean isRunning() {
        DatagramSocket s = socket;
        return s != null && !s.isClosed();
    }
}

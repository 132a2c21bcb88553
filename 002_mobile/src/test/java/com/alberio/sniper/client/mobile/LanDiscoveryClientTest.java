package com.alberio.sniper.client.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class LanDiscoveryClientTest {
    private static void beacon(int port, String text) throws Exception {
        try (DatagramSocket s = new DatagramSocket()) {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            s.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
        }
    }

    @Test
    void beaconReachesTheCallbackOnlyWhileNotConnected() throws Exception {
        int port;
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        BlockingQueue<String> found = new LinkedBlockingQueue<>();
        AtomicBoolean connected = new AtomicBoolean(true);
        LanDiscoveryClient client = new LanDiscoveryClient(port, found::add, connected::get);
        client.start();

        beacon(port, "ws://127.0.0.1:9001");
        assertNull(found.poll(300, TimeUnit.MILLISECONDS));

        connected.set(false);
        beacon(port, "{\"uri\":\"ws://127.0.0.1:9001\"}");
        assertEquals("ws://127.0.0.1:9001", found.poll(2, TimeUnit.SECONDS));
        beacon(port, "sniper here");
        assertEquals("ws://127.0.0.1:8765", found.poll(2, TimeUnit.SECONDS));

        client.stop();
        client.start();
        beacon(port, "wss://127.0.0.1:9002");
        assertEquals("wss://127.0.0.1:9002", found.poll(2, TimeUnit.SECONDS));
        client.stop();
    }
}

package com.alberio.sniper.client.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.alberio.sniper.standin.backend.FlipBackend;

import net.minecraft.client.Minecraft;

/** J2: host "auto" connects to the backend stand-in on loopback, with the LAN token, and reconnects with backoff. */
class FeedConnectionTest {
    private static final List<String> STDOUT = new CopyOnWriteArrayList<>();

    /** Keeps a copy of the lines printed to standard output (the backend stand-in prints there). */
    private static void teeStdout() {
        PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                out.write(b);
                if (b == '\n') {
                    STDOUT.add(line.toString(StandardCharsets.UTF_8));
                    line.reset();
                } else {
                    line.write(b);
                }
            }

            @Override
            public void flush() {
                out.flush();
            }
        }, true, StandardCharsets.UTF_8));
    }

    private static int printedCount(String start) {
        return (int) STDOUT.stream().filter(l -> l.startsWith(start)).count();
    }

    private static void waitUntil(String what, java.util.function.BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    private static FlipBackend backend(String token) throws Exception {
        FlipBackend b = new FlipBackend("127.0.0.1", 8765, token, "off");
        b.start();
        return b;
    }

    @Test
    void autoHostConnectsSendsItsConfigCarriesTheLanTokenAndReconnects() throws Exception {
        teeStdout();
        FlipBackend open = backend(null);
        Minecraft mc = TestHost.start();
        assertTrue(open.awaitClients(1, 5000));
        waitUntil("the config frames", () -> open.received().size() >= 2, 5000);
        List<String> frames = open.received();
        assertTrue(frames.get(0).contains("\"type\":\"set_min_profit\""), frames.get(0));
        assertTrue(frames.get(1).contains("\"type\":\"set_blacklist\""), frames.get(1));
        assertEquals("ws://127.0.0.1:8765", AhSniperMobileClient.getCurrentWsUri());

        // The backend goes away and comes back wanting a token: the mod's retry has none and is refused.
        open.stop();
        FlipBackend guarded = backend("secret");
        try {
            waitUntil("a refused retry", () -> printedCount("[backend] refused") >= 1, 10000);
            assertFalse(AhSniperMobileClient.IS_CONNECTED.get());

            // The player saves the LAN token in the Filters & Host tab; the handshake now carries it.
            TestHost.run(mc, "key K", "click Filters", "click LAN Token", "type secret", "click Save Token");
            assertEquals("secret", MobileConfigManager.getLanToken());
            assertTrue(guarded.awaitClients(1, 5000));
            waitUntil("the identity telemetry", () -> guarded.received().stream().anyMatch(m -> m.contains("\"type\":\"telemetry\"")
                    && m.contains("\"player_ign\":\"Player\"") && !m.contains("location")), 5000);
        } finally {
            guarded.stop();
        }

        // A backend with another token refuses it; once the right one is back, the backoff retry connects.
        int refused = printedCount("[backend] refused");
        FlipBackend other = backend("other");
        try {
            waitUntil("a refused retry", () -> printedCount("[backend] refused") > refused, 10000);
            assertEquals(0, other.clientCount());
        } finally {
            other.stop();
        }
        FlipBackend back = backend("secret");
        try {
            assertTrue(back.awaitClients(1, 15000));
            waitUntil("the config frames again", () -> back.received().size() >= 3, 5000);
        } finally {
            back.stop();
        }
    }
}

package com.alberio.sniper.client.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import com.alberio.sniper.standin.backend.FlipBackend;

import net.minecraft.client.Minecraft;

class FiltersTabTest {
    private static List<String> heldNames() {
        return AhSniperMobileClient.ACTIVE_FLIPS.stream().map(f -> f.get("item_name").getAsString()).sorted().toList();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static long received(FlipBackend backend, String type) {
        return backend.received().stream().filter(m -> m.contains("\"type\":\"" + type + "\"")).count();
    }

    private static String savedConfig() throws Exception {
        MobileConfigManager.flushSaves();
        return Files.readString(Path.of("config/ah_sniper_mobile.json"));
    }

    @Test
    void minProfitBlacklistAndHostControls() throws Exception {
        FlipBackend backend = new FlipBackend("127.0.0.1", 8765, null, "off");
        backend.start();
        try {
            Minecraft mc = TestHost.start();
            LicenseManager.getInstance().setTierForTesting("VIP", System.currentTimeMillis() + 3_600_000L);
            assertTrue(backend.awaitClients(1, 5000));
            AhSniperMobileClient.processIncomingFlip(TestHost.flip("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa1", "Hyperion", 1_500_000L));
            AhSniperMobileClient.processIncomingFlip(TestHost.flip("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa2", "Terminator", 3_000_000L));
            AhSniperMobileClient.processIncomingFlip(TestHost.flip("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa3", "Juju Shortbow", 6_000_000L));

            // Apply 2m: the flip below it leaves the list and the backend is told.
            TestHost.run(mc, "key K", "click Filters", "click 5m, 500k", "key BACKSPACE", "type 2m", "click Apply");
            assertEquals(2_000_000L, MobileConfigManager.getMinProfit());
            assertEquals(List.of("Juju Shortbow", "Terminator"), heldNames());
            await(() -> backend.received().contains("{\"type\":\"set_min_profit\",\"min_profit\":2000000}"));

            // Not a number, then empty: nothing changes and nothing more is sent.
            long minProfitSends = received(backend, "set_min_profit");
            TestHost.run(mc, "click 5m, 500k", "type x", "click Apply");
            TestHost.run(mc, "click 5m, 500k", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "click Apply");
            assertEquals(2_000_000L, MobileConfigManager.getMinProfit());
            assertEquals(2, heldNames().size());
            assertEquals(minProfitSends, received(backend, "set_min_profit"));

            // Blacklist add prunes the list and is saved; remove and clear empty it again.
            TestHost.run(mc, "click Blacklist item", "type Terminator", "click + Add");
            assertEquals(Set.of("Terminator"), MobileConfigManager.getBlacklistedItems());
            assertEquals(List.of("Juju Shortbow"), heldNames());
            assertTrue(savedConfig().contains("\"blacklistedItems\":[\"Terminator\"]"));
            TestHost.run(mc, "click ✕ Remove");
            assertEquals(Set.of(), MobileConfigManager.getBlacklistedItems());
            assertTrue(savedConfig().contains("\"blacklistedItems\":[]"));
            TestHost.run(mc, "click Blacklist item", "type Juju", "click + Add", "click Blacklist item", "type Hyperion", "click + Add");
            assertTrue(savedConfig().contains("\"blacklistedItems\":[\"Juju\",\"Hyperion\"]"));
            TestHost.run(mc, "click Clear All");
            assertEquals(Set.of(), MobileConfigManager.getBlacklistedItems());
            assertTrue(savedConfig().contains("\"blacklistedItems\":[]"));
            await(() -> backend.received().get(backend.received().size() - 1).contains("\"blacklist\":[]"));

            // A host with another scheme is refused with its message and nothing is saved.
            TestHost.run(mc, "click wss://sniper", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE",
                    "type ftp://example.org", "click Set & Conn");
            assertTrue(TestHost.printed("[actionbar] [SkyFlips Mobile] Invalid WebSocket host URL (use ws://, wss://, or auto)."));
            assertEquals("auto", MobileConfigManager.getServerHost());

            // Cloud leaves the LAN backend, LAN comes back to it, Reconnect opens a new connection.
            TestHost.run(mc, "click Cloud");
            assertEquals("wss://sniper.auctionhub.example:443", AhSniperMobileClient.getCurrentWsUri());
            await(() -> backend.clientCount() == 0);
            long opens = received(backend, "set_min_profit");
            TestHost.run(mc, "click LAN");
            assertEquals("auto", MobileConfigManager.getServerHost());
            assertEquals("ws://127.0.0.1:8765", AhSniperMobileClient.getCurrentWsUri());
            await(() -> received(backend, "set_min_profit") == opens + 1);
            TestHost.run(mc, "click Reconn");
            await(() -> received(backend, "set_min_profit") == opens + 2);
            assertTrue(backend.awaitClients(1, 5000));
        } finally {
            backend.stop();
        }
    }
}

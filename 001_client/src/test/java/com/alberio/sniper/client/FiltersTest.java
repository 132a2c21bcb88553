/*
 * Walks the Filters & Host tab (key K, then key 2) under a VIP tier with a FlipBackend on a free
 * port. Each control is checked against the flip list, the saved config/ah_sniper.json and the
 * frames the backend receives. Two flips, at 1.5M and 3M, are fed first so that pruning can be
 * seen. The steps run in order in one test, because each depends on the host and the filters left
 * by the previous ones.
 */
package com.alberio.sniper.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alberio.sniper.standin.backend.FlipBackend;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;

/** J7: the Filters & Host tab. */
class FiltersTest {
    /**
     * Each use deletes one character from the focused field; the runs below repeat it to clear
     * text before typing.
     */
    private static final String BACKSPACE = "key BACKSPACE";

    @Test
    void minProfitBlacklistAndHostButtonsChangeTheListTheConfigAndTheTarget() throws Exception {
        // VIP tier valid for one hour, 3,600,000 ms from now.
        LicenseManager.getInstance().setTierForTesting("VIP", System.currentTimeMillis() + 3_600_000L);
        // Port 0 lets the system pick a free port; getUri then gives the address typed into the
        // host field.
        FlipBackend backend = new FlipBackend("127.0.0.1", 0, null, "off");
        backend.start();
        try {
            Minecraft mc = TestHost.start();
            AhSniperClient.processIncomingFlip(TestHost.flip("0123456789abcdef0123456789abcdef", "Hyperion", 1_500_000));
            AhSniperClient.processIncomingFlip(TestHost.flip("fedcba9876543210fedcba9876543210", "Giant's Sword", 3_000_000));
            TestHost.run(mc, "key K", "key 2");

            // A host with another scheme is refused with its message and nothing is saved.
            TestHost.run(mc, "click wss://stream", BACKSPACE, BACKSPACE, BACKSPACE, BACKSPACE, "type http://bad.example",
                    "click Set & Conn", "key ESCAPE", "key K", "key 2");
            // The http scheme is refused, and the saved host is still auto.
            assertTrue(TestHost.printed("[actionbar] [SkyFlips] Invalid WebSocket host URL (use ws://, wss://, or auto)."));
            assertEquals("auto", SniperConfigManager.getServerHost());

            // Set & Conn: the typed host becomes the target and the mod connects to it.
            TestHost.run(mc, "click wss://stream", BACKSPACE, BACKSPACE, BACKSPACE, BACKSPACE,
                    "type " + backend.getUri(), "click Set & Conn");
            // The typed URI becomes the current target, and the backend sees a client within 5 s.
            assertEquals(backend.getUri(), AhSniperClient.getCurrentWsUri());
            assertTrue(backend.awaitClients(1, 5000));

            // Values the code rejects change nothing.
            TestHost.run(mc, "click e.g. 5m", BACKSPACE, "type lots", "click Apply");
            // "lots" and an emptied field are both rejected, so min profit stays 0 and both flips
            // remain.
            TestHost.run(mc, "click e.g. 5m", BACKSPACE, BACKSPACE, BACKSPACE, BACKSPACE, "click Apply");
            assertEquals(0L, SniperConfigManager.getMinProfit());
            assertEquals(2, AhSniperClient.getSortedFlips().size());

            // A good value prunes the list below it and goes to the backend.
            TestHost.run(mc, "click e.g. 5m", "type 2m", "click Apply");
            assertEquals(2_000_000L, SniperConfigManager.getMinProfit());
            assertEquals(List.of("Giant's Sword"), names());
            // The backend receives the new minimum on another thread, so the check polls.
            waitFor(() -> backend.received().stream().anyMatch(m -> m.contains("\"min_profit\":2000000")));

            // Blacklist add prunes the list, Remove and Clear All empty the saved list.
            TestHost.run(mc, "click Blacklist item", "type Giant's Sword", "click + Add");
            assertEquals(List.of(), names());
            // The saved list is read through savedConfig, which flushes pending saves first.
            assertEquals("[\"Giant's Sword\"]", savedConfig().get("blacklistedItems").toString());
            waitFor(() -> backend.received().stream().anyMatch(m -> m.contains("set_blacklist") && m.contains("Giant's Sword")));
            TestHost.run(mc, "click ✕ Remove");
            // Remove deletes the single entry, leaving an empty saved array.
            assertEquals("[]", savedConfig().get("blacklistedItems").toString());
            // Two entries are added so that Clear All is shown to empty more than one.
            TestHost.run(mc, "click Blacklist item", "type Hyperion", "click + Add", "click Blacklist item", "type Wand",
                    "click + Add", "click Clear All");
            assertTrue(SniperConfigManager.getBlacklistedItems().isEmpty());
            assertEquals("[]", savedConfig().get("blacklistedItems").toString());

            // Reconn opens a fresh connection to the target; LAN switches the target to auto discovery on loopback.
            long opens = backend.received().stream().filter(m -> m.contains("set_min_profit")).count();
            TestHost.run(mc, "click Reconn");
            waitFor(() -> backend.received().stream().filter(m -> m.contains("set_min_profit")).count() > opens);
            TestHost.run(mc, "click LAN");
            assertEquals("ws://127.0.0.1:8765", AhSniperClient.getCurrentWsUri());
            assertEquals("auto", savedConfig().get("serverHost").getAsString());
        } finally {
            backend.stop();
        }
    }

    private static List<String> names() {
        return AhSniperClient.getSortedFlips().stream().map(f -> f.get("item_name").getAsString()).toList();
    }

    private static JsonObject savedConfig() throws Exception {
        // Pending writes are flushed first, or the file could still hold an older config than
        // memory.
        SniperConfigManager.flushSaves();
        return JsonParser.parseString(Files.readString(Path.of("config/ah_sniper.json"))).getAsJsonObject();
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 5 s and fails the test on timeout.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }
}

package com.alberio.sniper.client.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alberio.sniper.standin.backend.FlipBackend;

import net.minecraft.client.Minecraft;

/** J4: flips fed to the backend stand-in reach the mod's list: filtered, de-duplicated, sorted, capped at 30. */
class FlipFeedTest {
    private static String flip(int n, String name, long profit) {
        return String.format("{\"uuid\":\"%032x\",\"item_name\":\"%s\",\"internal_id\":\"ITEM_%d\",\"net_profit\":%d,\"price\":2000000}",
                n, name, n, profit);
    }

    private static List<String> uuids() {
        return AhSniperMobileClient.ACTIVE_FLIPS.stream().map(f -> f.get("uuid").getAsString()).toList();
    }

    @Test
    void fedFlipsAreFilteredDeduplicatedSortedAndCapped() throws Exception {
        FlipBackend backend = new FlipBackend("127.0.0.1", 8765, null, "off");
        backend.start();
        try {
            Minecraft mc = TestHost.start();
            TestHost.until(mc, "the connection", () -> backend.received().size() >= 3);

            // The player blacklists "Hyperion" and cycles the min profit to 500K; both go to the backend.
            TestHost.run(mc, "key K", "click Filters", "click Blacklist item", "type Hyperion", "click + Add", "click Min: 0");
            TestHost.until(mc, "the new filters", () -> backend.received().stream().anyMatch(m -> m.contains("\"min_profit\":500000"))
                    && backend.received().stream().anyMatch(m -> m.contains("[\"Hyperion\"]")));

            for (int n = 1; n <= 32; n++) {
                backend.broadcast(flip(n, "Item " + n, 600_000 + n));
            }
            backend.broadcast(flip(40, "Heroic Hyperion", 900_000));
            backend.broadcast(flip(41, "Cheap Item", 100_000));
            backend.broadcast(flip(42, "Last Item", 700_000));
            TestHost.until(mc, "the last flip", () -> uuids().contains(String.format("%032x", 42)));

            List<String> list = uuids();
            assertEquals(30, list.size());
            assertFalse(list.contains(String.format("%032x", 40)), "blacklisted by the mod");
            assertFalse(list.contains(String.format("%032x", 41)), "below the min profit");
            for (int i = 0; i < 29; i++) {
                assertEquals(String.format("%032x", 32 - i), list.get(i + 1), "newest first");
            }

            // The same uuid again replaces the old entry and, newest, goes on top.
            backend.broadcast(flip(10, "Item 10", 777_000));
            TestHost.until(mc, "the replaced flip", () -> AhSniperMobileClient.extractNetProfit(AhSniperMobileClient.ACTIVE_FLIPS.get(0)) == 777_000);
            assertEquals(1, uuids().stream().filter(u -> u.equals(String.format("%032x", 10))).count());
            assertEquals(30, uuids().size());

            backend.broadcast("{\"type\":\"undercut_alert\",\"item_name\":\"Juju Shortbow\",\"my_price\":12000000,"
                    + "\"recommended_price\":11500000,\"verdict\":\"UNDERCUT\"}");
            TestHost.until(mc, "the undercut chat line", () -> TestHost.printed("[chat] [⚠ Undercut] Juju Shortbow (UNDERCUT) 12,000,000 -> Rec: 11,500,000"));

            TestHost.run(mc, "key ESCAPE", "key K", "show");
            assertTrue(TestHost.printed("[show] Item 10"));
        } finally {
            backend.stop();
        }
    }
}

/*
 * Tests the ESC guard on an auction view that the mod opens for a flip. Within the grace period, a
 * plain ESC is swallowed. After it, ESC closes the view, and shift+ESC or a second quick tap also
 * closes it and ends the inspect session. A view opened by hand is not guarded. One client with
 * the licence bypass is shared.
 */
package com.alberio.sniper.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

class InspectCloseSafeguardTest {
    private static Minecraft mc;
    /**
     * Incremented before each use, so that every inspected auction has a uuid not yet seen by this
     * client.
     */
    private static int flips;

    @BeforeAll
    static void start() throws Exception {
        mc = TestHost.start();
        LicenseManager.setBypassForTesting(true);
    }

    @Test
    void escRightAfterAnInspectOpensIsSwallowedAndLaterCloses() throws Exception {
        openInspectedAuction();
        long swallowed = count("[host] key swallowed");

        TestHost.run(mc, "key ESC");
        assertEquals(swallowed + 1, count("[host] key swallowed"));
        assertNotNull(mc.screen);

        // Waiting past the grace period, plus a 50 ms margin, makes the next ESC close normally.
        Thread.sleep(InspectCloseSafeguard.DEFAULT_GRACE_PERIOD_MS + 50);
        TestHost.run(mc, "key ESC");
        assertNull(mc.screen);
    }

    @Test
    void shiftOrASecondTapClosesAtOnceAndEndsTheSessionAndAnAuctionOpenedByHandIsNotGuarded() throws Exception {
        openInspectedAuction();
        TestHost.run(mc, "key shift+ESC");
        assertNull(mc.screen);
        assertFalse(AutoInspectManager.isSniperSessionActive());

        openInspectedAuction();
        long swallowed = count("[host] key swallowed");
        // Only the first of two quick taps is swallowed; the second closes the view.
        TestHost.run(mc, "key ESC", "key ESC");
        assertEquals(swallowed + 1, count("[host] key swallowed"));
        assertNull(mc.screen);
        assertFalse(AutoInspectManager.isSniperSessionActive());

        // This view is opened without a flip, so the first ESC closes it.
        TestHost.run(mc, "open 6 BIN Auction View", "key ESC");
        assertNull(mc.screen);
    }

    /** A flip arrives, the mod sends /viewauction, and the server opens the auction view. */
    private static void openInspectedAuction() throws InterruptedException {
        String uuid = String.format("%032x", ++flips);
        AhSniperClient.processIncomingFlip("{\"uuid\":\"" + uuid + "\",\"item_name\":\"Aspect of the End\",\"net_profit\":500000,\"buy_price\":900000}");
        // Polls for up to 2 s, ticking every 10 ms, because the viewauction command may take
        // several ticks to be sent.
        long end = System.currentTimeMillis() + 2000;
        while (!TestHost.printed("[command] viewauction " + uuid)) {
            assertTrue(System.currentTimeMillis() < end, "output: " + Main.OUTPUT);
            Thread.sleep(10);
            TestHost.ticks(mc, 1);
        }
        TestHost.run(mc, "open 6 BIN Auction View");
    }

    private static long count(String line) {
        // Reads under the list's lock, so the stream never overlaps an append.
        synchronized (Main.OUTPUT) {
            return Main.OUTPUT.stream().filter(line::equals).count();
        }
    }
}

package com.alberio.sniper.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

/** J22: session counts, with inspected flips, shown in the ledger and reset from the Atelier tab. */
class SessionStatsTest {
    private static final String HYPERION = "0123456789abcdef0123456789abcdef";

    @Test
    void flipsSeenOnceAndInspectedFromTheScreenAreCountedAndResetClearsThem() throws Exception {
        Minecraft mc = TestHost.start();
        AhSniperClient.processIncomingFlip(TestHost.flip("fedcba9876543210fedcba9876543210", "Aspect of the End", 1_200_000));
        AhSniperClient.processIncomingFlip(TestHost.flip(HYPERION, "Hyperion", 1_500_000));
        AhSniperClient.processIncomingFlip(TestHost.flip(HYPERION, "Hyperion", 1_500_000));
        assertEquals(2, SessionStatsTracker.getFlipsSeen());
        assertEquals(1_500_000L, SessionStatsTracker.getPeakProfitSeen());
        assertEquals("Hyperion", SessionStatsTracker.getPeakItemName());
        assertEquals(0, SessionStatsTracker.getFlipsInspected());

        // VIP (for the ledger) only now, so that auto-inspect has not opened the flips itself.
        LicenseManager.getInstance().setTierForTesting("VIP", System.currentTimeMillis() + 3_600_000L);

        // With VIP the ledger strip moves the list down to y=105: the first (newest) card spans y 107..141.
        TestHost.run(mc, "key K", "click 100 120");
        assertTrue(TestHost.printed("[command] viewauction " + HYPERION));
        assertEquals(1, SessionStatsTracker.getFlipsInspected());
        assertEquals(1_500_000L, SessionStatsTracker.getEstimatedProfitInspected());

        TestHost.run(mc, "key K");
        assertTrue(Main.lastFrameText().stream().anyMatch(t -> t.contains("Seen: 2 (Ultra 0)  |  Inspected: 1 (+1.5M)")));

        TestHost.run(mc, "key 5", "click Reset Session");
        assertEquals(0, SessionStatsTracker.getFlipsSeen());
        assertEquals(0, SessionStatsTracker.getFlipsInspected());
    }
}

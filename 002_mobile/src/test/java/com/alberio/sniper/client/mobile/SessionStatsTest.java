/*
 * Feeds three flips through processIncomingFlip, opens the screen and taps the top card, then
 * reads the session counters and the VIP ledger line they feed.
 */
package com.alberio.sniper.client.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

class SessionStatsTest {
    @Test
    void seenAndInspectedFlipsAreCountedOnceAndShownInTheLedger() throws Exception {
        Minecraft mc = TestHost.start();
        AhSniperMobileClient.processIncomingFlip(TestHost.flip("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa1", "Terminator", 1_500_000L));
        AhSniperMobileClient.processIncomingFlip(TestHost.flip("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa2", "Hyperion", 3_000_000L));
        // Same 32 hex digits as the previous uuid, only in hyphenated form; the count of 2 shows
        // both forms are taken as one flip.
        AhSniperMobileClient.processIncomingFlip(TestHost.flip("aaaaaaaa-aaaa-aaaa-aaaa-aaaaaaaaaaa2", "Hyperion", 3_000_000L));
        assertEquals(2, SessionStatsTracker.getFlipsSeen());
        assertEquals(3_000_000L, SessionStatsTracker.getPeakProfitSeen());
        assertEquals("Hyperion", SessionStatsTracker.getPeakItemName());

        // Tapping the top card inspects the newest flip.
        TestHost.run(mc, "key K", "click 100 110");
        assertEquals(1, SessionStatsTracker.getFlipsInspected());
        assertEquals(3_000_000L, SessionStatsTracker.getEstimatedProfitInspected());

        // A VIP sees the counts in the ledger strip above the list.
        LicenseManager.getInstance().setTierForTesting("VIP", System.currentTimeMillis() + 3_600_000L);
        TestHost.run(mc, "key K");
        // The 3,000,000 profit appears as +3M in both the inspected total and the peak.
        assertTrue(Main.lastFrameText().stream().anyMatch(t -> t.startsWith("✦ Ledger · Seen: 2 (Ultra 0)  |  Inspected: 1 (+3M)  |  Peak: +3M")));
    }
}

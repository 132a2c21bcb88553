package com.alberio.sniper.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

/** J13: the valuation panel beside an auction screen holding a known flip's item. */
class AuctionOverlayTest {
    @Test
    void aBinAuctionViewOfAKnownFlipGetsThePanelAndCompactDrawsTheShortOne() throws Exception {
        Minecraft mc = TestHost.start();
        AhSniperClient.processIncomingFlip("{\"uuid\":\"0123456789abcdef0123456789abcdef\",\"item_name\":\"Hyperion\","
                + "\"buy_price\":800000,\"net_profit\":1500000,\"margin_pct\":5.0,"
                + "\"calculations\":[{\"label\":\"Wither Impact\",\"value\":2000000}]}");

        TestHost.run(mc, "open 6 BIN Auction View", "slot 13 diamond_sword Hyperion | Buy it now: 800,000 coins");
        assertTrue(shown("✦ SKYBLOCK VALUATION ✦"));
        assertTrue(shown("Net Profit: +1.5M (5.0%)"));
        assertTrue(shown("Calculations:"));
        assertTrue(shown("• Wither Impact: +2M"));
        assertEquals(1, SessionStatsTracker.getFlipsInspected());

        TestHost.run(mc, "close", "key K", "key 5", "click Auction Overlay: Full Valuation", "key ESCAPE");
        assertTrue(SniperConfigManager.isUiMinimalOverlay());
        TestHost.run(mc, "open 6 BIN Auction View", "slot 13 diamond_sword Hyperion | Buy it now: 800,000 coins");
        assertTrue(shown("✦ SKYBLOCK VALUATION ✦"));
        assertTrue(shown("Net Profit: +1.5M (5.0%)"));
        assertFalse(shown("Calculations:"));
        assertFalse(shown("• Wither Impact: +2M"));
    }

    private static boolean shown(String text) {
        return Main.lastFrameText().contains(text);
    }
}

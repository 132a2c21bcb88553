/*
 * Checks that viewing a BIN auction of an item that came in as a flip draws the valuation panel
 * with its net profit, and that a different item on the same screen draws no panel.
 */
package com.alberio.sniper.client.mobile;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

class AuctionOverlayTest {
    @Test
    void binAuctionViewOfAKnownFlipGetsTheValuationPanel() throws Exception {
        Minecraft mc = TestHost.start();
        AhSniperMobileClient.processIncomingFlip("{\"uuid\":\"aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa1\",\"item_name\":\"Hyperion\","
                + "\"buy_price\":900000,\"net_profit\":1200000,\"margin_pct\":20.0,\"confidence_label\":\"HIGH\"}");

        // The item in slot 13 has the same name as the flip sent above.
        TestHost.run(mc, "open 6 BIN Auction View", "slot 13 diamond_sword Hyperion | Buy it now: 900,000 coins");
        List<String> frame = Main.lastFrameText();
        assertTrue(frame.contains("◆ SKYFLIPS VALUATION"));
        assertTrue(frame.contains("Hyperion"));
        // A net_profit of 1200000 is shown as +1.2M, followed by the flip's margin_pct of 20.0 in
        // brackets.
        assertTrue(frame.contains("Net Profit: +1.2M (20.0%)"));

        // Another item on the same screen drops the remembered flip: no panel.
        TestHost.run(mc, "open 6 BIN Auction View", "slot 13 diamond_sword Necron's Blade | Buy it now: 5,000,000 coins");
        assertFalse(Main.lastFrameText().contains("◆ SKYFLIPS VALUATION"));
    }
}

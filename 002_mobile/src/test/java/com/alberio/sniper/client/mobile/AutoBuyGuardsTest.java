/*
 * Checks the two price guards on auto-buy for ultra flips under a VIP tier. A flip priced above
 * the purse is skipped before its auction is viewed. A listing whose buy button asks more than the
 * flip's price is not clicked, and its screen is closed.
 */
package com.alberio.sniper.client.mobile;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;

class AutoBuyGuardsTest {
    /**
     * Builds an ultra flip with a fixed 3M net profit, so only the buy price changes between
     * calls.
     */
    private static String ultraFlip(String uuid, long buyPrice) {
        return "{\"uuid\":\"" + uuid + "\",\"item_name\":\"Hyperion\",\"buy_price\":" + buyPrice
                + ",\"net_profit\":3000000,\"is_ultra\":true}";
    }

    @Test
    void autoBuyNeitherViewsAFlipAbovePurseNorClicksAListingAboveTheFlipPrice() throws Exception {
        Minecraft mc = TestHost.start();
        LicenseManager.getInstance().setTierForTesting("VIP", System.currentTimeMillis() + 3_600_000L);
        TestHost.ticks(mc, 1);

        // At 5M the flip costs more than the purse, so no viewauction command is sent.
        AhSniperMobileClient.processIncomingFlip(ultraFlip("11111111111111111111111111111111", 5_000_000L));
        assertFalse(TestHost.printed("[command] viewauction"));
        assertTrue(TestHost.printed("[actionbar] [SkyFlips Mobile] Skipped: Insufficient funds"));

        // A 1M flip passes the purse check and is viewed by its uuid.
        AhSniperMobileClient.processIncomingFlip(ultraFlip("22222222222222222222222222222222", 1_000_000L));
        assertTrue(TestHost.printed("[command] viewauction 22222222222222222222222222222222"));
        // The buy button asks 1,200,000 coins against the flip's 1,000,000, so slot 31 must not be
        // clicked.
        TestHost.run(mc, "open 6 BIN Auction View", "slot 13 diamond_sword Hyperion",
                "slot 31 gold_nugget Buy Item Right Now | Price: 1,200,000 coins");
        assertFalse(TestHost.printed("[click]"));
        assertTrue(TestHost.printed("[actionbar] [Sniper] Price desync!"));
        // After the desync message the auction screen is closed.
        assertNull(mc.screen);
    }
}

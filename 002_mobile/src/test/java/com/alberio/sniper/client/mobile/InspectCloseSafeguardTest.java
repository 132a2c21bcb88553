package com.alberio.sniper.client.mobile;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;

class InspectCloseSafeguardTest {
    @Test
    void escRightAfterTheAuctionOpensIsSwallowedAndClosesLater() throws Exception {
        Minecraft mc = TestHost.start();
        LicenseManager.getInstance().setTierForTesting("VIP", System.currentTimeMillis() + 3_600_000L);
        TestHost.ticks(mc, 1);
        AhSniperMobileClient.processIncomingFlip("{\"uuid\":\"00112233445566778899aabbccddeeff\","
                + "\"item_name\":\"Aspect of the End\",\"buy_price\":900000,\"net_profit\":300000}");
        assertTrue(TestHost.printed("[command] viewauction 00112233445566778899aabbccddeeff"));

        TestHost.run(mc, "open 6 BIN Auction View", "key ESC");
        assertTrue(TestHost.printed("[host] key swallowed"));
        assertNotNull(mc.screen);

        Thread.sleep(InspectCloseSafeguard.DEFAULT_GRACE_PERIOD_MS + 100);
        TestHost.run(mc, "key ESC");
        assertNull(mc.screen);
    }
}

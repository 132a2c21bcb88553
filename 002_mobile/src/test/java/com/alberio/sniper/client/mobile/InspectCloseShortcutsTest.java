package com.alberio.sniper.client.mobile;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;

class InspectCloseShortcutsTest {
    /** A flip arrives and is viewed (after the 20 ms pause between views), then the server opens its auction. */
    private static void inspect(Minecraft mc, String uuid) throws InterruptedException {
        AhSniperMobileClient.processIncomingFlip("{\"uuid\":\"" + uuid + "\","
                + "\"item_name\":\"Juju Shortbow\",\"buy_price\":900000,\"net_profit\":300000}");
        long end = System.currentTimeMillis() + 1000;
        while (!TestHost.printed("[command] viewauction " + uuid) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            TestHost.ticks(mc, 1);
        }
        assertTrue(TestHost.printed("[command] viewauction " + uuid));
        TestHost.run(mc, "open 6 BIN Auction View");
    }

    @Test
    void aSecondEscAndShiftEscCloseWithinTheGracePeriod() throws Exception {
        Minecraft mc = TestHost.start();
        LicenseManager.getInstance().setTierForTesting("VIP", System.currentTimeMillis() + 3_600_000L);
        TestHost.ticks(mc, 1);

        inspect(mc, "33333333333333333333333333333333");
        TestHost.run(mc, "key ESC", "key ESC");
        assertTrue(TestHost.printed("[host] key swallowed"));
        assertNull(mc.screen);

        inspect(mc, "44444444444444444444444444444444");
        TestHost.run(mc, "key shift+ESC");
        assertNull(mc.screen);
    }
}

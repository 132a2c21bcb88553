/*
 * Checks how auto-inspect reacts to two server chat lines. A too-fast warning holds back the
 * viewauction command and resends it after a backoff. A not-found line closes the auction screen,
 * ends the session and marks the flip as vanished.
 */
package com.alberio.sniper.client.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alberio.sniper.client.mobile.gui.MobileFlipScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

class AutoInspectChatLinesTest {
    private static final String UUID = "0a1b2c3d4e5f60718293a4b5c6d7e8f9";

    /**
     * Counts every viewauction command sent for this test's uuid in the shared output.
     */
    private static long views() {
        synchronized (Main.OUTPUT) {
            return Main.OUTPUT.stream().filter(("[command] viewauction " + UUID)::equals).count();
        }
    }

    @Test
    void tooFastViewsTheAuctionAgainAfterTheBackoffAndNotFoundClosesAndDropsIt() throws Exception {
        Minecraft mc = TestHost.start();
        LicenseManager.getInstance().setTierForTesting("VIP", System.currentTimeMillis() + 3_600_000L);
        TestHost.ticks(mc, 1);
        // Under VIP this plain flip, with no is_ultra field, is still viewed at once.
        AhSniperMobileClient.processIncomingFlip("{\"uuid\":\"" + UUID + "\","
                + "\"item_name\":\"Livid Dagger\",\"buy_price\":600000,\"net_profit\":250000}");
        assertEquals(1, views());

        TestHost.run(mc, "chat You are sending commands too fast! Please slow down.");
        // Nothing is resent straight after the warning; the second view comes after 450 ms and one
        // tick, so the backoff is shorter than 450 ms.
        assertEquals(1, views());
        Thread.sleep(450);
        TestHost.ticks(mc, 1);
        assertEquals(2, views());

        TestHost.run(mc, "open 6 BIN Auction View", "chat This auction wasn't found!");
        assertNull(mc.screen);
        assertFalse(AutoInspectManager.isSniperSessionActive());
        assertTrue(MobileFlipScreen.isVanished(UUID));
    }
}

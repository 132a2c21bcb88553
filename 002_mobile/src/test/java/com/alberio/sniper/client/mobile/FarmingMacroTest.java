/*
 * With the VIP tier, key GRAVE must start the farming macro holding forward, left and attack but
 * not right. After a flip arrives and the BIN Auction View screen opens, the macro pauses with all
 * three keys released, and closing that screen resumes it with them held again.
 */
package com.alberio.sniper.client.mobile;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;

class FarmingMacroTest {
    /**
     * True only while all three preset keys are down together; a single released key makes it
     * false.
     */
    private static boolean held(Options o) {
        return o.keyUp.isDown() && o.keyLeft.isDown() && o.keyAttack.isDown();
    }

    @Test
    void graveHoldsThePresetKeysWhichPauseOnAnInspectedAuctionAndResume() throws Exception {
        Minecraft mc = TestHost.start();
        LicenseManager.getInstance().setTierForTesting("VIP", System.currentTimeMillis() + 3_600_000L);

        TestHost.run(mc, "key GRAVE");
        assertTrue(held(mc.options));
        assertFalse(mc.options.keyRight.isDown());

        AhSniperMobileClient.processIncomingFlip("{\"uuid\":\"ffeeddccbbaa99887766554433221100\","
                + "\"item_name\":\"Wise Dragon Helmet\",\"buy_price\":800000,\"net_profit\":200000}");
        TestHost.run(mc, "open 6 BIN Auction View");
        assertTrue(FarmingMacroManager.isPausedForAuction());
        assertFalse(mc.options.keyUp.isDown() || mc.options.keyLeft.isDown() || mc.options.keyAttack.isDown());

        TestHost.run(mc, "close");
        assertTrue(FarmingMacroManager.isActive());
        assertTrue(held(mc.options));
    }
}

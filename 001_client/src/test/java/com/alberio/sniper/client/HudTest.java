/*
 * Checks that the mini-HUD draws only with VIP and no screen open. One flip is fed, nothing shows
 * at the default tier, and a one-hour VIP tier adds the two HUD lines on the next tick. Opening
 * the K screen hides them again.
 */
package com.alberio.sniper.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

/** J12: the VIP mini-HUD. */
class HudTest {
    @Test
    void withVipAndNoScreenOpenTheMiniHudDrawsItsLines() throws Exception {
        Minecraft mc = TestHost.start();
        AhSniperClient.processIncomingFlip("{\"uuid\":\"0123456789abcdef0123456789abcdef\",\"item_name\":\"Hyperion\","
                + "\"buy_price\":10000000,\"net_profit\":1500000,\"margin_pct\":5.0}");
        TestHost.ticks(mc, 1);
        assertFalse(hudShown());

        LicenseManager.getInstance().setTierForTesting("VIP", System.currentTimeMillis() + 3_600_000L);
        TestHost.ticks(mc, 1);
        // The net profit of 1,500,000 shows as +1.5M, Seen counts the one flip, and Offline is
        // shown with no backend running.
        assertEquals(List.of("✦ SkyFlips · Auto-Buy · Offline", "Top: +1.5M  |  Seen: 1"), Main.lastFrameText());

        TestHost.run(mc, "key K");
        assertFalse(hudShown());
    }

    private static boolean hudShown() {
        return Main.lastFrameText().stream().anyMatch(t -> t.startsWith("✦ SkyFlips ·"));
    }
}

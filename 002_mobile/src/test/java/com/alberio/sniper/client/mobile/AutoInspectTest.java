/*
 * Runs a full auto-inspect purchase against a local FlipBackend on port 8765. Once the client is
 * connected and auto-inspect is enabled, an ultra flip is viewed and acknowledged to the backend.
 * The buy button is clicked, then the confirm button, and the purchase chat line ends the session
 * and closes the screen. The backend is stopped in finally, so a failing assertion does not leave
 * it running.
 */
package com.alberio.sniper.client.mobile;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alberio.sniper.standin.backend.FlipBackend;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

class AutoInspectTest {
    private static final String UUID = "0123456789abcdef0123456789abcdef";
    private static final String FLIP = "{\"uuid\":\"" + UUID + "\",\"item_name\":\"Hyperion\",\"internal_id\":\"HYPERION\","
            + "\"buy_price\":1000000,\"net_profit\":3000000,\"is_ultra\":true,\"confidence_label\":\"HIGH\"}";

    /**
     * Reads the id of the open container so that click lines can be matched to the screen shown;
     * it throws a cast error if no container screen is open.
     */
    private static int containerId(Minecraft mc) {
        return ((AbstractContainerScreen<?>) mc.screen).getMenu().containerId;
    }

    @Test
    void aQueuedFlipIsViewedBoughtAndTheSessionEndsOnThePurchaseLine() throws Exception {
        FlipBackend backend = new FlipBackend("127.0.0.1", 8765, null, "off");
        backend.start();
        try {
            Minecraft mc = TestHost.start();
            LicenseManager.getInstance().setTierForTesting("VIP", System.currentTimeMillis() + 3_600_000L);
            // Waits up to 5 seconds for the connection; the loop itself does not fail on timeout,
            // the later assertions do.
            long end = System.currentTimeMillis() + 5000;
            while (!AhSniperMobileClient.IS_CONNECTED.get() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // Semicolon is pressed twice; the assertion only needs one of the presses to have
            // printed ENABLED.
            TestHost.run(mc, "key SEMICOLON", "key SEMICOLON");
            assertTrue(TestHost.printed("[actionbar] [SkyFlips Mobile] Auto-Inspect: ENABLED"));

            AhSniperMobileClient.processIncomingFlip(FLIP);
            assertTrue(TestHost.printed("[command] viewauction " + UUID));
            end = System.currentTimeMillis() + 3000;
            // The acknowledgement comes back asynchronously, so the backend's received messages
            // are polled for up to 3 seconds for an inspect_ack that names the uuid.
            while (backend.received().stream().noneMatch(m -> m.contains("inspect_ack") && m.contains(UUID))
                    && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertTrue(backend.received().stream().anyMatch(m -> m.contains("inspect_ack") && m.contains(UUID)));

            // The listing asks 1,000,000 coins, equal to the flip's buy_price, so the buy button
            // in slot 31 is clicked.
            TestHost.run(mc, "open 6 BIN Auction View", "slot 13 diamond_sword Hyperion",
                    "slot 31 gold_nugget Buy Item Right Now | Price: 1,000,000 coins");
            assertTrue(TestHost.printed("[click] container=" + containerId(mc) + " slot=31 "));

            // The confirm screen is a new container, which is why containerId is read again here.
            TestHost.run(mc, "open 3 Confirm Purchase", "slot 11 lime_terracotta Confirm | Cost: 1,000,000 coins");
            assertTrue(TestHost.printed("[click] container=" + containerId(mc) + " slot=11 "));

            TestHost.run(mc, "chat You purchased Hyperion for 1,000,000 coins!");
            assertFalse(AutoInspectManager.isSniperSessionActive());
            assertNull(mc.screen);
        } finally {
            backend.stop();
        }
    }
}

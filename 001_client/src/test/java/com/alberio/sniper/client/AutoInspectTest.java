package com.alberio.sniper.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import com.alberio.sniper.standin.backend.FlipBackend;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

class AutoInspectTest {
    private static final String UUID = "0123456789abcdef0123456789abcdef";

    @Test
    void aQueuedFlipIsInspectedBoughtAndConfirmedAndThePurchaseLineEndsTheSession() throws Exception {
        FlipBackend backend = new FlipBackend("127.0.0.1", 8765, null, "off");
        backend.start();
        try {
            Minecraft mc = TestHost.start();
            LicenseManager.setBypassForTesting(true);
            assertTrue(backend.awaitClients(1, 5000));
            waitFor(mc, AhSniperClient.IS_CONNECTED::get);
            assertTrue(AutoInspectManager.isEnabled());
            TestHost.run(mc, "key M", "key M"); // Semi-Ultra -> Ultra Only -> All Flips

            backend.broadcast("{\"uuid\":\"" + UUID + "\",\"item_name\":\"Hyperion\",\"net_profit\":2000000,"
                    + "\"buy_price\":1000000,\"confidence_label\":\"HIGH\"}");
            waitFor(mc, () -> TestHost.printed("[command] viewauction " + UUID));
            waitFor(mc, () -> backend.received().stream().anyMatch(m -> m.contains("\"inspect_ack\"") && m.contains(UUID)));

            TestHost.run(mc, "open 6 BIN Auction View",
                    "slot 13 diamond_sword Hyperion | Buy it now: 1,000,000 coins",
                    "slot 31 gold_nugget Buy Item Right Now | Price: 1,000,000 coins");
            int view = mc.player.containerMenu.containerId;
            assertTrue(TestHost.printed("[click] container=" + view + " slot=31 "));

            TestHost.run(mc, "open 3 Confirm Purchase", "slot 11 green_terracotta Confirm | Cost: 1,000,000 coins");
            int confirm = mc.player.containerMenu.containerId;
            assertTrue(TestHost.printed("[click] container=" + confirm + " slot=11 "));

            TestHost.run(mc, "chat You purchased Hyperion for 1,000,000 coins!");
            assertFalse(AutoInspectManager.isSniperSessionActive());
            assertNull(mc.screen);
        } finally {
            backend.stop();
        }
    }

    private static void waitFor(Minecraft mc, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out; output: " + Main.OUTPUT);
            Thread.sleep(10);
            TestHost.ticks(mc, 1);
        }
    }
}

package com.alberio.sniper.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alberio.sniper.client.gui.FlipScreen;
import com.alberio.sniper.standin.backend.FlipBackend;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

/** Auto-buy in "All Flips" mode (keys M M); the host's sidebar purse is 1,250,000. */
class AutoInspectTest {
    private static FlipBackend backend;
    private static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        backend = new FlipBackend("127.0.0.1", 8765, null, "off");
        backend.start();
        mc = TestHost.start();
        LicenseManager.setBypassForTesting(true);
        assertTrue(backend.awaitClients(1, 5000));
        waitFor(AhSniperClient.IS_CONNECTED::get);
        TestHost.run(mc, "key M", "key M"); // Semi-Ultra -> Ultra Only -> All Flips
    }

    @AfterAll
    static void stop() {
        backend.stop();
    }

    @Test
    void aQueuedFlipIsInspectedBoughtAndConfirmedAndThePurchaseLineEndsTheSession() throws Exception {
        String uuid = "0123456789abcdef0123456789abcdef";
        assertTrue(AutoInspectManager.isEnabled());
        backend.broadcast(flip(uuid, "Hyperion", 1_000_000));
        waitFor(() -> TestHost.printed("[command] viewauction " + uuid));
        waitFor(() -> backend.received().stream().anyMatch(m -> m.contains("\"inspect_ack\"") && m.contains(uuid)));

        TestHost.run(mc, "open 6 BIN Auction View",
                "slot 13 diamond_sword Hyperion | Buy it now: 1,000,000 coins",
                "slot 31 gold_nugget Buy Item Right Now | Price: 1,000,000 coins");
        assertTrue(TestHost.printed("[click] container=" + mc.player.containerMenu.containerId + " slot=31 "));

        TestHost.run(mc, "open 3 Confirm Purchase", "slot 11 green_terracotta Confirm | Cost: 1,000,000 coins");
        assertTrue(TestHost.printed("[click] container=" + mc.player.containerMenu.containerId + " slot=11 "));

        TestHost.run(mc, "chat You purchased Hyperion for 1,000,000 coins!");
        assertFalse(AutoInspectManager.isSniperSessionActive());
        assertNull(mc.screen);
    }

    @Test
    void anUnaffordableFlipIsSkippedAndAPricierOrEndedListingIsClosedWithoutBuying() throws Exception {
        AhSniperClient.processIncomingFlip(flip("c".repeat(32), "Terminator", 2_000_000));
        TestHost.ticks(mc, 2);
        assertTrue(TestHost.printed("[actionbar] [SkyFlips] Skipped: Insufficient funds"));
        assertFalse(TestHost.printed("[command] viewauction " + "c".repeat(32)));

        inspect("d".repeat(32), "Shadow Fury", "slot 13 diamond_sword Shadow Fury | Buy it now: 1,000,000 coins",
                "slot 31 gold_nugget Buy Item Right Now | Price: 1,200,000 coins");
        assertTrue(TestHost.printed("[actionbar] [Sniper] Price desync! Expected 1000000 but AH shows 1200000"));

        inspect("e".repeat(32), "Livid Dagger", "slot 13 diamond_sword Livid Dagger | Buy it now: 1,000,000 coins",
                "slot 31 barrier Auction Expired");
        assertTrue(TestHost.printed("[actionbar] [SkyFlips] Auction ended / already sold"));
        assertTrue(FlipScreen.isVanished("e".repeat(32)));
    }

    @Test
    void aMissingAuctionIsMarkedVanishedAndTooFastSendsTheSameAuctionAgainLater() throws Exception {
        String gone = "1".repeat(32);
        dispatch(gone, "Spirit Sceptre");
        TestHost.run(mc, "chat This auction wasn't found!");
        assertTrue(FlipScreen.isVanished(gone));
        assertFalse(AutoInspectManager.isSniperSessionActive());

        String busy = "2".repeat(32);
        dispatch(busy, "Midas Staff");
        TestHost.run(mc, "chat You are sending commands too fast! Please slow down.");
        assertEquals(1, AutoInspectManager.getQueueSize());
        waitFor(() -> count("[command] viewauction " + busy) == 2);
    }

    @Test
    void withTheSemicolonKeyOffNothingIsInspectedAndWithTheBKeyOffAnInspectedAuctionIsNotBought() throws Exception {
        TestHost.run(mc, "key SEMICOLON");
        assertFalse(AutoInspectManager.isEnabled());
        AhSniperClient.processIncomingFlip(flip("3".repeat(32), "Bonzo Staff", 1_000_000));
        TestHost.ticks(mc, 2);
        assertFalse(TestHost.printed("[command] viewauction " + "3".repeat(32)));
        TestHost.run(mc, "key SEMICOLON");
        assertTrue(AutoInspectManager.isEnabled());

        TestHost.run(mc, "key B");
        assertFalse(AutoInspectManager.isAutoBuyEnabled());
        dispatch("4".repeat(32), "Florid Zombie Sword");
        TestHost.run(mc, "open 6 BIN Auction View",
                "slot 13 diamond_sword Florid Zombie Sword | Buy it now: 1,000,000 coins",
                "slot 31 gold_nugget Buy Item Right Now | Price: 1,000,000 coins");
        assertFalse(TestHost.printed("[click] container=" + mc.player.containerMenu.containerId + " "));
        TestHost.run(mc, "close", "key B");
        assertTrue(AutoInspectManager.isAutoBuyEnabled());
    }

    /** A flip arrives and is inspected; the server opens its auction view with the slots; no slot is clicked and the view is closed. */
    private static void inspect(String uuid, String name, String slot13, String slot31) throws InterruptedException {
        dispatch(uuid, name);
        TestHost.run(mc, "open 6 BIN Auction View", slot13, slot31);
        assertFalse(TestHost.printed("[click] container=" + mc.player.containerMenu.containerId + " "));
        assertNull(mc.screen);
    }

    private static void dispatch(String uuid, String name) throws InterruptedException {
        AhSniperClient.processIncomingFlip(flip(uuid, name, 1_000_000));
        waitFor(() -> TestHost.printed("[command] viewauction " + uuid));
    }

    private static String flip(String uuid, String name, long buyPrice) {
        return "{\"uuid\":\"" + uuid + "\",\"item_name\":\"" + name + "\",\"net_profit\":2000000,\"buy_price\":" + buyPrice
                + ",\"confidence_label\":\"HIGH\"}";
    }

    private static long count(String line) {
        synchronized (Main.OUTPUT) {
            return Main.OUTPUT.stream().filter(line::equals).count();
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out; output: " + Main.OUTPUT);
            Thread.sleep(10);
            TestHost.ticks(mc, 1);
        }
    }
}

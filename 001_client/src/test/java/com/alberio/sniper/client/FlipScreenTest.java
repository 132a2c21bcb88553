package com.alberio.sniper.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alberio.sniper.client.gui.FlipScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

/** J6: the Live Flips tab of the screen that key K opens. */
class FlipScreenTest {
    private static final String HYPERION = "0123456789abcdef0123456789abcdef";
    private static final String AOTE = "fedcba9876543210fedcba9876543210";

    @Test
    void keyKListsTheFlipsSearchNarrowsAClickInspectsAndTheCrossBlacklists() throws Exception {
        Minecraft mc = TestHost.start();
        AhSniperClient.processIncomingFlip(TestHost.flip(HYPERION, "Hyperion", 1_500_000));
        AhSniperClient.processIncomingFlip(TestHost.flip(AOTE, "Aspect of the End", 1_200_000));

        TestHost.run(mc, "key K");
        assertInstanceOf(FlipScreen.class, mc.screen);
        assertTrue(shown("Hyperion"));
        assertTrue(shown("Aspect of the End"));

        TestHost.run(mc, "click Filter item", "type hyper");
        assertTrue(shown("Hyperion"));
        assertFalse(shown("Aspect of the End"));

        // At 480x270 the list starts at x=16, y=90 and each card is 38 high: the first card spans y 92..126.
        TestHost.run(mc, "click 100 110");
        assertTrue(TestHost.printed("[command] viewauction " + HYPERION));
        assertNull(mc.screen);

        // Newest first, so the first card is now Aspect of the End; its cross is the 22 px at the card's right end (x 442..464).
        TestHost.run(mc, "key K", "click 452 110");
        assertTrue(SniperConfigManager.getBlacklistedItems().contains("Aspect of the End"));
        assertFalse(shown("Aspect of the End"));
        assertTrue(shown("Hyperion"));
        assertEquals(1, AhSniperClient.getSortedFlips().size());
    }

    private static boolean shown(String text) {
        return Main.lastFrameText().contains(text);
    }
}

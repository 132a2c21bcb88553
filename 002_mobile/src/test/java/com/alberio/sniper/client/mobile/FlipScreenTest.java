package com.alberio.sniper.client.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alberio.sniper.client.mobile.gui.MobileFlipScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

class FlipScreenTest {
    @Test
    void liveFlipsListSearchInspectAndBlacklist() throws Exception {
        Minecraft mc = TestHost.start();
        AhSniperMobileClient.processIncomingFlip(TestHost.flip("bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb2", "Terminator", 1_500_000L));
        AhSniperMobileClient.processIncomingFlip(TestHost.flip("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa1", "Hyperion", 2_000_000L));

        TestHost.run(mc, "key K");
        assertInstanceOf(MobileFlipScreen.class, mc.screen);
        List<String> frame = Main.lastFrameText();
        assertTrue(frame.contains("Hyperion") && frame.contains("Terminator"));

        TestHost.run(mc, "click Filter item", "type hyp");
        frame = Main.lastFrameText();
        assertTrue(frame.contains("Hyperion"));
        assertFalse(frame.contains("Terminator"));

        // Cards are 40 px rows from y=93 in the 480x270 GUI; the first card is the newest flip.
        TestHost.run(mc, "click 100 110");
        assertTrue(TestHost.printed("[command] viewauction aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa1"));
        assertNull(mc.screen);

        // The cross sits in the last 26 px of the card.
        TestHost.run(mc, "key K", "click 457 110");
        assertEquals(Set.of("Hyperion"), MobileConfigManager.getBlacklistedItems());
        assertEquals(1, AhSniperMobileClient.ACTIVE_FLIPS.size());
        frame = Main.lastFrameText();
        assertFalse(frame.contains("Hyperion"));
        assertTrue(frame.contains("Terminator"));
    }
}

/*
 * Starts the host in a fresh config and checks that it printed the loading line for the mod, and
 * that key K followed by one tick leaves the mod's flip screen open.
 */
package com.alberio.sniper.client.mobile;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alberio.sniper.client.mobile.gui.MobileFlipScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

class StartTest {
    @Test
    void hostLoadsTheModAndKeyKOpensItsScreen() throws Exception {
        Minecraft mc = TestHost.start();
        assertTrue(Main.OUTPUT.contains("[host] loading ah_sniper_mobile"));

        TestHost.run(mc, "key K");

        assertInstanceOf(MobileFlipScreen.class, mc.screen);
    }
}

package com.alberio.sniper.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alberio.sniper.client.gui.FlipScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

class StartTest {
    @Test
    void hostLoadsTheModAndKeyKOpensItsScreen() throws Exception {
        Minecraft mc = TestHost.start();
        assertTrue(Main.OUTPUT.contains("[host] loading ah_sniper"));

        TestHost.run(mc, "key K");

        assertInstanceOf(FlipScreen.class, mc.screen);
    }
}

package com.alberio.sniper.client.mobile;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alberio.sniper.client.mobile.gui.MobileFlipScreen;
import com.alberio.sniper.client.mobile.gui.MobileHudRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

class HudPillTest {
    @Test
    void pillIsDrawnAndATapOnItOpensTheScreen() throws Exception {
        Minecraft mc = TestHost.start();
        TestHost.ticks(mc, 1);
        assertTrue(Main.lastFrameText().contains("◆ AH ●"));

        // The mixin hands window pixels (GUI scale 4): the pill is GUI x 398..474, y 6..30.
        assertFalse(MobileHudRenderer.handleGameplayTouch(mc, 400, 400));
        assertNull(mc.screen);
        assertTrue(MobileHudRenderer.handleGameplayTouch(mc, 436 * 4, 18 * 4));
        assertInstanceOf(MobileFlipScreen.class, mc.screen);
    }
}

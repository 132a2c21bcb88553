package com.alberio.sniper.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

class AutoExperimentTest {
    private static final String[] ULTRASEQUENCER = {
            "open 6 Ultrasequencer (Metaphysical)",
            "slot 12 lime_dye 1",
            "slot 30 lime_dye 2",
            "slot 49 glowstone Remember the pattern!",
            "slot 49 clock Timer: 10s"};

    @Test
    void keyOTurnsTheSolverOffAndOnAndItClicksTheUltrasequencerNumbersInOrder() throws Exception {
        Minecraft mc = TestHost.start();

        TestHost.run(mc, "key O");
        assertFalse(AutoExperimentManager.isEnabled());
        TestHost.run(mc, ULTRASEQUENCER);
        Thread.sleep(400);
        TestHost.run(mc, "wait 2", "close");
        assertFalse(TestHost.printed("[click]"));

        TestHost.run(mc, "key O");
        TestHost.run(mc, ULTRASEQUENCER);
        int board = mc.player.containerMenu.containerId;
        String second = "[click] container=" + board + " slot=30 ";
        long end = System.currentTimeMillis() + 3000;
        while (!TestHost.printed(second)) {
            assertTrue(System.currentTimeMillis() < end, "output: " + Main.OUTPUT);
            Thread.sleep(20);
            TestHost.ticks(mc, 1);
        }
        int first = Main.OUTPUT.indexOf("[click] container=" + board + " slot=12 button=0 input=PICKUP");
        assertTrue(first >= 0 && first < Main.OUTPUT.indexOf(second + "button=0 input=PICKUP"));
    }
}

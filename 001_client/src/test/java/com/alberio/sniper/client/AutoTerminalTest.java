package com.alberio.sniper.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

class AutoTerminalTest {
    private static final String[] STARTS_WITH_B = {
            "open 6 What starts with: 'B'?",
            "slot 0 black_stained_glass_pane",
            "slot 10 apple Apple",
            "slot 11 bread Bread",
            "slot 12 bone Bone",
            "slot 13 stone Stone"};

    @Test
    void keyPTurnsTheSolverOffAndOnAndItClicksOnlyTheItemsThatStartWithTheLetter() throws Exception {
        Minecraft mc = TestHost.start();

        TestHost.run(mc, "key P");
        assertFalse(AutoTerminalManager.isEnabled());
        TestHost.run(mc, STARTS_WITH_B);
        Thread.sleep(100);
        TestHost.run(mc, "wait 2", "close");
        assertFalse(TestHost.printed("[click]"));

        TestHost.run(mc, "key P");
        TestHost.run(mc, STARTS_WITH_B);
        String prefix = "[click] container=" + mc.player.containerMenu.containerId + " slot=";
        long end = System.currentTimeMillis() + 3000;
        while (!TestHost.printed(prefix + "12 ")) {
            assertTrue(System.currentTimeMillis() < end, "output: " + Main.OUTPUT);
            Thread.sleep(10);
            TestHost.ticks(mc, 1);
        }
        assertTrue(TestHost.printed(prefix + "11 button=2 input=CLONE"));
        assertFalse(TestHost.printed(prefix + "10 "));
        assertFalse(TestHost.printed(prefix + "13 "));
    }
}

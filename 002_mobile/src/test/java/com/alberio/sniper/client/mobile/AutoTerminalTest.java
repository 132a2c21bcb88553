/*
 * Checks that key P toggles the terminal solver, which is enabled after two presses, and that on a
 * 'What starts with' terminal it clicks each item whose name starts with the asked letter.
 */
package com.alberio.sniper.client.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

class AutoTerminalTest {
    private static List<String> clicks() {
        synchronized (Main.OUTPUT) {
            return Main.OUTPUT.stream().filter(l -> l.startsWith("[click] ")).toList();
        }
    }

    @Test
    void keyPTogglesTheSolverThatClicksTheItemsStartingWithTheLetter() throws Exception {
        Minecraft mc = TestHost.start();
        TestHost.run(mc, "key P", "key P");
        assertTrue(TestHost.printed("[actionbar] [Auto-Terminal] DISABLED"));
        assertTrue(AutoTerminalManager.isEnabled());

        // The S prompt matches Stone in slot 11 and Sugar Cane in slot 20; Diamond, Emerald and
        // the blank pane in slot 0 are left alone.
        TestHost.run(mc, "open 4 What starts with: 'S'?", "slot 0 black_stained_glass_pane  ",
                "slot 10 diamond Diamond", "slot 11 stone Stone", "slot 12 emerald Emerald", "slot 20 sugar_cane Sugar Cane");
        // Polls for up to 3 seconds, ticking every 20 ms, until two clicks appear.
        long end = System.currentTimeMillis() + 3000;
        while (clicks().size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            TestHost.ticks(mc, 1);
        }
        // Both are middle-button CLONE clicks, made in slot order.
        assertEquals(List.of("[click] container=1 slot=11 button=2 input=CLONE",
                "[click] container=1 slot=20 button=2 input=CLONE"), clicks());
    }
}

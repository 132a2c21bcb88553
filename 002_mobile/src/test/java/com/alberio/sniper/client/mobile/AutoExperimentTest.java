/*
 * Checks that key O toggles the Ultrasequencer solver, which starts enabled because one press
 * prints DISABLED. Once it is enabled again, it clicks the numbered slots in ascending order after
 * slot 49 turns from the pattern prompt into a timer.
 */
package com.alberio.sniper.client.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

class AutoExperimentTest {
    private static List<String> clicks() {
        synchronized (Main.OUTPUT) {
            return Main.OUTPUT.stream().filter(l -> l.startsWith("[click] ")).toList();
        }
    }

    @Test
    void keyOTogglesTheSolverThatClicksTheUltrasequencerNumbersInOrder() throws Exception {
        Minecraft mc = TestHost.start();
        // Slot 10 holds 1 and slot 20 holds 2, and slot 49 changes from the remember-the-pattern
        // glowstone to a timer clock.
        String[] board = {"open 6 Ultrasequencer (Supreme)", "slot 20 lime_dye 2", "slot 10 red_dye 1",
                "slot 49 glowstone Remember the pattern!", "slot 49 clock Timer: 10s"};
        TestHost.run(mc, "key O");
        assertTrue(TestHost.printed("[actionbar] [Auto-Experiment Mobile] DISABLED"));
        TestHost.run(mc, board);
        // The sleep and the two waits give the disabled solver time in which it could have
        // clicked, so the empty result below means something.
        Thread.sleep(400);
        TestHost.run(mc, "wait 2", "close");
        assertTrue(clicks().isEmpty());

        TestHost.run(mc, "key O");
        assertTrue(AutoExperimentManager.isEnabled());
        TestHost.run(mc, board);
        // Polls for up to 3 seconds, ticking the client every 20 ms, until two clicks appear.
        long end = System.currentTimeMillis() + 3000;
        while (clicks().size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            TestHost.ticks(mc, 1);
        }
        // Slot 10 (number 1) is clicked before slot 20 (number 2), both as left-button PICKUP
        // clicks in container 2.
        assertEquals(List.of("[click] container=2 slot=10 button=0 input=PICKUP",
                "[click] container=2 slot=20 button=0 input=PICKUP"), clicks());
    }
}

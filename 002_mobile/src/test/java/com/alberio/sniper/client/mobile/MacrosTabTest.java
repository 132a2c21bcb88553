package com.alberio.sniper.client.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;

class MacrosTabTest {
    private static String savedConfig() throws Exception {
        MobileConfigManager.flushSaves();
        return Files.readString(Path.of("config/ah_sniper_mobile.json"));
    }

    @Test
    void presetSaveReloadDeleteAndSolverDelaySteppers() throws Exception {
        Minecraft mc = TestHost.start();
        TestHost.run(mc, "key K", "click Macros");

        TestHost.run(mc, "click Primary", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "type S+D",
                "click New preset name", "type My Wart", "click Save");
        assertTrue(savedConfig().contains("{\"name\":\"My Wart\",\"primaryKeys\":\"S+D\""));
        MobileConfigManager.load();
        FarmingPreset reloaded = MobileConfigManager.findPreset("My Wart");
        assertNotNull(reloaded);
        assertEquals("S+D", reloaded.getPrimaryKeys());
        assertEquals("My Wart", MobileConfigManager.getActiveFarmingPreset().getName());

        TestHost.run(mc, "click Del");
        assertNull(MobileConfigManager.findPreset("My Wart"));
        assertFalse(savedConfig().contains("My Wart"));

        int expDelay = AutoExperimentManager.getBaseDelayMs();
        int termDelay = AutoTerminalManager.getBaseDelayMs();
        // "-25" is the experiment stepper; the terminal "+10" is the right column's, at (445, 162).
        TestHost.run(mc, "click -25", "click 445 162");
        assertEquals(expDelay - 25, AutoExperimentManager.getBaseDelayMs());
        assertEquals(termDelay + 10, AutoTerminalManager.getBaseDelayMs());
    }
}

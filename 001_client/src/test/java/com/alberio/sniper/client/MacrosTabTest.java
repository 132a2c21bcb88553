package com.alberio.sniper.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;

/** J8: the Macros & Solvers tab. */
class MacrosTabTest {
    @Test
    void aSavedPresetIsInTheConfigAndReloadsDeleteRemovesItAndTheDelayStepsSetTheManagers() throws Exception {
        Minecraft mc = TestHost.start();
        TestHost.run(mc, "key K", "key 3");

        TestHost.run(mc, "click Yaw", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "type 12.5",
                "click New preset name", "type My Cane", "click Save");
        JsonObject saved = savedPreset("My Cane");
        assertEquals(12.5f, saved.get("targetYaw").getAsFloat());
        assertTrue(saved.get("custom").getAsBoolean());

        SniperConfigManager.load();
        assertEquals("My Cane", SniperConfigManager.getActiveFarmingPreset().getName());
        assertEquals(12.5f, SniperConfigManager.getActiveFarmingPreset().getTargetYaw());

        TestHost.run(mc, "click Del");
        assertTrue(SniperConfigManager.getFarmingPresets().stream().noneMatch(p -> p.getName().equals("My Cane")));
        assertNull(savedPreset("My Cane"));

        int expDelay = AutoExperimentManager.getBaseDelayMs();
        TestHost.run(mc, "click +25");
        assertEquals(expDelay + 25, AutoExperimentManager.getBaseDelayMs());

        // The terminal stepper shares its "-10"/"+10" labels with the farm speed stepper, so it is
        // clicked where it lies at 480x270: right column x 244..460, row y 155..170.
        int termDelay = AutoTerminalManager.getBaseDelayMs();
        TestHost.run(mc, "click 443 162");
        assertEquals(termDelay + 10, AutoTerminalManager.getBaseDelayMs());
        TestHost.run(mc, "click 261 162", "click 261 162");
        assertEquals(termDelay - 10, AutoTerminalManager.getBaseDelayMs());
    }

    private static JsonObject savedPreset(String name) throws Exception {
        SniperConfigManager.flushSaves();
        JsonObject config = JsonParser.parseString(Files.readString(Path.of("config/ah_sniper.json"))).getAsJsonObject();
        for (JsonElement p : config.getAsJsonArray("farmingPresets")) {
            if (p.getAsJsonObject().get("name").getAsString().equals(name)) {
                return p.getAsJsonObject();
            }
        }
        return null;
    }
}

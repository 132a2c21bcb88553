package com.alberio.sniper.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;

/** J23: settings changed in the screen are saved, also at the stop, and come back on the next load. */
class ConfigTest {
    @Test
    void settingsChangedInTheScreenAreSavedAndLoadBackIncludingTheAutoBuyMode() throws Exception {
        LicenseManager.getInstance().setTierForTesting("VIP", System.currentTimeMillis() + 3_600_000L);
        Minecraft mc = TestHost.start();
        TestHost.run(mc, "key K", "key 2", "click Sounds: ON", "click Cycle:", "click Blacklist item", "type Hyperion",
                "click + Add", "key ESCAPE");
        SniperConfigManager.flushSaves();
        JsonObject saved = JsonParser.parseString(Files.readString(Path.of("config/ah_sniper.json"))).getAsJsonObject();
        assertFalse(saved.get("soundAlerts").getAsBoolean());
        assertEquals(500_000L, saved.get("minProfit").getAsLong());
        assertEquals("SEMI_ULTRA", saved.get("autoBuyMode").getAsString());
        assertFalse(saved.get("autoBuyOnly").getAsBoolean());

        // Key M and the Macros tab change the managers; the stop saves them, and a fresh load takes them back.
        int expDelay = AutoExperimentManager.getBaseDelayMs();
        TestHost.run(mc, "key M", "key K", "key 3", "click +25", "quit");
        AutoInspectManager.setAutoBuyMode(AutoInspectManager.AutoBuyMode.SEMI_ULTRA);
        AutoExperimentManager.setBaseDelayMs(expDelay);
        SniperConfigManager.resetDefaults();
        SniperConfigManager.load();
        assertEquals(AutoInspectManager.AutoBuyMode.ULTRA_ONLY, AutoInspectManager.getAutoBuyMode());
        assertEquals(expDelay + 25, AutoExperimentManager.getBaseDelayMs());
        assertFalse(SniperConfigManager.isSoundAlerts());
        assertEquals(500_000L, SniperConfigManager.getMinProfit());
        assertEquals(Set.of("Hyperion"), SniperConfigManager.getBlacklistedItems());
    }
}

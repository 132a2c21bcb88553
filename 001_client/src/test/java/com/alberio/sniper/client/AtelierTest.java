package com.alberio.sniper.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;

/** J10: the Atelier tab's themes. */
class AtelierTest {
    @Test
    void aThemeChangeIsRefusedWithoutVipAndSavedWithIt() throws Exception {
        Minecraft mc = TestHost.start();
        TestHost.run(mc, "key K", "key 5", "click Velvet");
        assertEquals("IMPERIAL_OBSIDIAN", SniperConfigManager.getConfiguredUiTheme());
        assertNull(savedTheme());

        LicenseManager.getInstance().setTierForTesting("VIP", System.currentTimeMillis() + 3_600_000L);
        TestHost.run(mc, "key 1", "key 5", "click Velvet");
        assertEquals("ROYAL_VELVET", SniperConfigManager.getConfiguredUiTheme());
        assertEquals("ROYAL_VELVET", savedTheme());
    }

    private static String savedTheme() throws Exception {
        SniperConfigManager.flushSaves();
        JsonObject config = JsonParser.parseString(Files.readString(Path.of("config/ah_sniper.json"))).getAsJsonObject();
        return config.has("uiTheme") ? config.get("uiTheme").getAsString() : null;
    }
}

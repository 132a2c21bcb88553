package com.alberio.sniper.client.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;

class ConfigRoundTripTest {
    private static final Path CONFIG = Path.of("config/ah_sniper_mobile.json");

    @Test
    void savedSettingsComeBackOnLoadAndTheOlderAutoBuyKeyOnlyWithoutAMode() throws Exception {
        Minecraft mc = TestHost.start();
        LicenseManager.getInstance().setTierForTesting("VIP", System.currentTimeMillis() + 3_600_000L);
        TestHost.run(mc, "key K", "click Filters", "click Snd:ON", "click Pos:TR", "click Blacklist item", "type Terminator", "click + Add");
        MobileConfigManager.flushSaves();
        assertTrue(Files.readString(CONFIG).contains("\"autoBuyMode\":\"SEMI_ULTRA\",\"autoBuyOnly\":false"));

        MobileConfigManager.resetDefaults();
        AutoInspectManager.setAutoBuyMode(AutoInspectManager.AutoBuyMode.ULTRA_ONLY);
        MobileConfigManager.load();
        assertFalse(MobileConfigManager.isSoundAlerts());
        assertEquals("TOP_LEFT", MobileConfigManager.getHudCorner());
        assertEquals(Set.of("Terminator"), MobileConfigManager.getBlacklistedItems());
        assertEquals("auto", MobileConfigManager.getServerHost());
        assertEquals(AutoInspectManager.AutoBuyMode.SEMI_ULTRA, AutoInspectManager.getAutoBuyMode());

        Files.writeString(CONFIG, "{\"serverHost\":\"auto\",\"autoBuyOnly\":true}");
        MobileConfigManager.load();
        assertEquals(AutoInspectManager.AutoBuyMode.ULTRA_ONLY, AutoInspectManager.getAutoBuyMode());
    }
}

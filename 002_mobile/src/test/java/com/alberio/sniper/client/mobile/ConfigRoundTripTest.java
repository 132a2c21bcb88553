/*
 * Checks that settings written to config/ah_sniper_mobile.json come back on load: sound, HUD
 * corner and item blacklist changed in the menu, the auto-buy mode, and the macro settings saved
 * on quit. It also checks that the older autoBuyOnly key maps to ULTRA_ONLY when the file has no
 * autoBuyMode. After each save the live values are changed, so only a load can bring back the
 * expected ones.
 */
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
        // Snd:ON turns sound off, one click on Pos:TR leaves the corner at TOP_LEFT as the load
        // below shows, and Terminator is typed and added to the blacklist.
        TestHost.run(mc, "key K", "click Filters", "click Snd:ON", "click Pos:TR", "click Blacklist item", "type Terminator", "click + Add");
        MobileConfigManager.flushSaves();
        // The saved file holds both keys, with SEMI_ULTRA as the mode at this point.
        assertTrue(Files.readString(CONFIG).contains("\"autoBuyMode\":\"SEMI_ULTRA\",\"autoBuyOnly\":false"));

        MobileConfigManager.resetDefaults();
        // Setting ULTRA_ONLY after the reset shows that the load below takes SEMI_ULTRA from the
        // file.
        AutoInspectManager.setAutoBuyMode(AutoInspectManager.AutoBuyMode.ULTRA_ONLY);
        MobileConfigManager.load();
        assertFalse(MobileConfigManager.isSoundAlerts());
        assertEquals("TOP_LEFT", MobileConfigManager.getHudCorner());
        assertEquals(Set.of("Terminator"), MobileConfigManager.getBlacklistedItems());
        // serverHost stays auto, since no click changed it.
        assertEquals("auto", MobileConfigManager.getServerHost());
        assertEquals(AutoInspectManager.AutoBuyMode.SEMI_ULTRA, AutoInspectManager.getAutoBuyMode());

        // Key M and the Macros tab change the settings; the stop saves them, a reset brings back the defaults and a fresh load the saved values.
        int expDelay = AutoExperimentManager.getBaseDelayMs();
        // The -25 click lowers the experiment base delay by 25, Mousemat: ON switches mousemat
        // off, and key M is the change that leaves the saved mode at ULTRA_ONLY.
        TestHost.run(mc, "key ESCAPE", "key M", "key K", "click Macros", "click -25", "click Mousemat: ON", "quit");
        // Putting back the mode and delay after the save means only the load can restore
        // ULTRA_ONLY and expDelay - 25.
        AutoInspectManager.setAutoBuyMode(AutoInspectManager.AutoBuyMode.SEMI_ULTRA);
        AutoExperimentManager.setBaseDelayMs(expDelay);
        MobileConfigManager.resetDefaults();
        // The default is mousemat on, so the false after loading comes from the saved file.
        assertTrue(MobileConfigManager.isFarmingAutoMousemat());
        MobileConfigManager.load();
        assertFalse(MobileConfigManager.isFarmingAutoMousemat());
        assertEquals(AutoInspectManager.AutoBuyMode.ULTRA_ONLY, AutoInspectManager.getAutoBuyMode());
        assertEquals(expDelay - 25, AutoExperimentManager.getBaseDelayMs());

        // A file with autoBuyOnly true and no autoBuyMode, loaded over a SEMI_ULTRA mode, gives
        // ULTRA_ONLY.
        Files.writeString(CONFIG, "{\"serverHost\":\"auto\",\"autoBuyOnly\":true}");
        AutoInspectManager.setAutoBuyMode(AutoInspectManager.AutoBuyMode.SEMI_ULTRA);
        MobileConfigManager.load();
        assertEquals(AutoInspectManager.AutoBuyMode.ULTRA_ONLY, AutoInspectManager.getAutoBuyMode());
    }
}

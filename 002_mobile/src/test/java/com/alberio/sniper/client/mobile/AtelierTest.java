/*
 * Checks that choosing a Bespoke Atelier theme is refused without VIP and, once VIP is set, is
 * both applied and written to the config file.
 */
package com.alberio.sniper.client.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alberio.sniper.client.mobile.gui.SkyFlipsTheme;

import net.minecraft.client.Minecraft;

class AtelierTest {
    /**
     * flushSaves runs first so that any pending save reaches the file before it is read.
     */
    private static String savedConfig() throws Exception {
        MobileConfigManager.flushSaves();
        return Files.readString(Path.of("config/ah_sniper_mobile.json"));
    }

    @Test
    void themeChangeIsSavedOnlyWithVip() throws Exception {
        Minecraft mc = TestHost.start();
        TestHost.run(mc, "key K", "click Themes", "click Velvet");
        assertTrue(TestHost.printed("[actionbar] [SkyFlips] Bespoke Atelier themes require VIP."));
        // After the refused pick, the configured theme is IMPERIAL_OBSIDIAN while SLATE_TERMINAL
        // is the active one, so the two differ without VIP.
        assertEquals("IMPERIAL_OBSIDIAN", MobileConfigManager.getConfiguredUiTheme());
        assertEquals(SkyFlipsTheme.SLATE_TERMINAL, MobileConfigManager.getActiveTheme());

        LicenseManager.getInstance().setTierForTesting("VIP", System.currentTimeMillis() + 3_600_000L);
        // There is no key K here: these clicks land in the menu that the first run left open.
        TestHost.run(mc, "click Atelier", "click Velvet");
        assertEquals(SkyFlipsTheme.ROYAL_VELVET, MobileConfigManager.getActiveTheme());
        assertTrue(savedConfig().contains("\"uiTheme\":\"ROYAL_VELVET\""));
    }
}

package com.alberio.sniper.client.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import com.alberio.sniper.standin.license.LicenseServer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

/** J11 / J24: the startup sync and the License tab reach the licence stand-in, which refuses; the tier stays BASIC. */
class LicenseTest {
    private static void until(Minecraft mc, String what, BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 400 && !cond.getAsBoolean(); i++) {
            if (mc != null) {
                TestHost.ticks(mc, 1);
            }
            Thread.sleep(20);
        }
        assertTrue(cond.getAsBoolean(), "timed out waiting for " + what);
    }

    @Test
    void everyLicenceCallReachesTheStandInAndIsRefused() throws Exception {
        LicenseServer first = new LicenseServer(0);
        LicenseServer second = new LicenseServer(0);
        first.start();
        second.start();
        try {
            // A key stored by an earlier activation, so that the startup sync calls the server.
            Files.createDirectories(Path.of("config"));
            Files.writeString(Path.of("config", "ah_sniper_mobile.json"), "{\"serverHost\":\"auto\"}");
            Files.writeString(Path.of("config", "sb-sniper-license.json"),
                    "{\"licenseKey\":\"SB-TEST-0000-0000\",\"authServerUrl\":\"" + first.getUrl() + "\"}");
            Minecraft mc = Main.start();
            until(mc, "the startup sync", () -> first.requests().contains("POST /api/v1/auth/verify"));

            // The player points the License tab at the other stand-in, then syncs, activates a key and resets the HWID.
            List<String> lines = new ArrayList<>(List.of("key K", "click License", "click " + first.getUrl()));
            for (int i = 0; i < first.getUrl().length(); i++) {
                lines.add("key BACKSPACE");
            }
            lines.addAll(List.of("type " + second.getUrl() + "/", "click Save Auth URL"));
            TestHost.run(mc, lines.toArray(String[]::new));
            assertTrue(TestHost.printed("[actionbar] [SkyFlips] Auth URL set to: " + second.getUrl()));
            assertTrue(Files.readString(Path.of("config", "sb-sniper-license.json")).contains("\"authServerUrl\": \"" + second.getUrl() + "\""));

            TestHost.run(mc, "click Sync Account License");
            until(mc, "the sync refusal", () -> TestHost.printed("[actionbar] Verification failed: License refused"));
            TestHost.run(mc, "click SB-XXXX", "type SB-TEST-1111-2222", "click Activate Key");
            until(mc, "the activation refusal", () -> TestHost.printed("[actionbar] Activation error: License refused"));
            TestHost.run(mc, "click Reset HWID");
            until(mc, "the reset refusal", () -> TestHost.printed("[actionbar] Reset error: License refused"));
            assertTrue(second.requests().containsAll(List.of(
                    "POST /api/v1/auth/verify", "POST /api/v1/auth/activate", "POST /api/v1/auth/reset-hwid")));

            LicenseManager lm = LicenseManager.getInstance();
            assertEquals("BASIC", lm.getTier());
            assertEquals("", lm.getJwtToken());
            TestHost.run(mc, "key ESCAPE", "key B", "key GRAVE");
            assertTrue(TestHost.printed("[actionbar] [SkyFlips Mobile] Auto-Buy requires VIP"));
            assertTrue(TestHost.printed("[actionbar] [🌾 Farming Macro] Requires ADVANCED"));
            assertFalse(AutoInspectManager.isAutoBuyEnabled());
            assertFalse(FarmingMacroManager.isActive());
        } finally {
            first.stop();
            second.stop();
        }
    }
}

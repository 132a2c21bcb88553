package com.alberio.sniper.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alberio.sniper.standin.backend.FlipBackend;

import net.minecraft.client.Minecraft;

/** J5: once connected and ticking, the mod sends telemetry with the purse and area of the host's scoreboard. */
class TelemetryTest {
    @Test
    void telemetryCarriesThePurseAndAreaAndFollowsAPurseChange() throws Exception {
        FlipBackend backend = new FlipBackend("127.0.0.1", 8765, null, "off");
        backend.start();
        try {
            Minecraft mc = TestHost.start();
            TestHost.until(mc, "telemetry from the scoreboard", () -> backend.received().stream()
                    .anyMatch(m -> m.contains("\"purse\":1250000") && m.contains("\"location\":\"Hub\"")));

            mc.level.getScoreboard().setSidebar("\u00a7e\u00a7lSKYBLOCK", List.of(
                    " \u00a77\u23e3 \u00a7bHub", "Purse: \u00a761,300,000"));
            TestHost.until(mc, "telemetry after the purse change", () -> backend.received().stream()
                    .anyMatch(m -> m.contains("\"purse\":1300000") && m.contains("\"location\":\"Hub\"")));
        } finally {
            backend.stop();
        }
    }
}

/*
 * Checks that a disconnect stops the farming macro, releases its forward key, ends the
 * auto-inspect session, and puts back the particle and entity-distance settings that were lowered
 * while the macro ran.
 */
package com.alberio.sniper.client.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.entity.decoration.ArmorStand;

class DisconnectTest {
    @Test
    void disconnectStopsTheMacroEndsTheInspectSessionAndRestoresTheThrottledSettings() throws Exception {
        Minecraft mc = TestHost.start();
        LicenseManager.getInstance().setTierForTesting("VIP", System.currentTimeMillis() + 3_600_000L);
        // 121 armor stands crowd the level before the macro starts; the MINIMAL particle check
        // below runs with them present.
        for (int i = 0; i < 121; i++) {
            mc.level.addEntity(new ArmorStand(mc.level, 100 + i, 70, 100));
        }
        // Key GRAVE starts the farming macro, as the isActive check below confirms.
        TestHost.run(mc, "key GRAVE");
        AhSniperMobileClient.processIncomingFlip("{\"uuid\":\"aabbccddeeff00112233445566778899\","
                + "\"item_name\":\"Midas Staff\",\"buy_price\":700000,\"net_profit\":400000}");
        // Nine ticks let the macro start and the flip's inspect session begin before the checks.
        TestHost.ticks(mc, 9);
        assertTrue(FarmingMacroManager.isActive());
        assertTrue(AutoInspectManager.isSniperSessionActive());
        assertEquals(ParticleStatus.MINIMAL, mc.options.particles().get());

        TestHost.run(mc, "disconnect");
        assertFalse(FarmingMacroManager.isActive());
        assertFalse(mc.options.keyUp.isDown());
        assertFalse(AutoInspectManager.isSniperSessionActive());
        assertEquals(ParticleStatus.ALL, mc.options.particles().get());
        // Entity distance scaling goes back to 1.0 along with the particles.
        assertEquals(1.0, mc.options.entityDistanceScaling().get());
    }
}

package com.alberio.sniper.client.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

class MacroFailsafeTest {
    private static long warps() {
        synchronized (Main.OUTPUT) {
            return Main.OUTPUT.stream().filter("[command] is"::equals).count();
        }
    }

    /** Starts the macro, then the server moves the player 10 blocks and turns him 90 degrees; waits for the failsafe to end. */
    private static void teleportDuringMacro(Minecraft mc) throws InterruptedException {
        TestHost.run(mc, "key GRAVE");
        assertTrue(FarmingMacroManager.isActive());
        mc.player.setPos(mc.player.getX() + 10, mc.player.getY(), mc.player.getZ());
        mc.player.setYRot(mc.player.getYRot() + 90);
        TestHost.ticks(mc, 1);
        assertTrue(MacroFailsafeManager.isFailsafeActive());
        assertFalse(FarmingMacroManager.isActive());
        long end = System.currentTimeMillis() + 5000;
        while (MacroFailsafeManager.isFailsafeActive() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            TestHost.ticks(mc, 1);
        }
        assertFalse(MacroFailsafeManager.isFailsafeActive());
    }

    @Test
    void aJumpWithATurnStopsTheMacroAndWarpsOnlyWhileSafeWarpIsOn() throws Exception {
        Minecraft mc = TestHost.start();
        LicenseManager.getInstance().setTierForTesting("ADVANCED", System.currentTimeMillis() + 3_600_000L);

        teleportDuringMacro(mc);
        assertEquals(1, warps());

        TestHost.run(mc, "key K", "click Macros", "click SafeWarp: ON", "key ESC");
        assertFalse(MobileConfigManager.isFailsafeAutoWarp());
        teleportDuringMacro(mc);
        assertEquals(1, warps());
    }
}

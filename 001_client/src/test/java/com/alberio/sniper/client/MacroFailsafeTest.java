package com.alberio.sniper.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class MacroFailsafeTest {
    @Test
    void aJumpWithATurnStopsTheMacroAndIsWarpsOnlyWhileSafeWarpIsOn() throws Exception {
        Minecraft mc = TestHost.start();
        LicenseManager.setBypassForTesting(true);
        mc.player.getInventory().setItem(0, new ItemStack(Items.FISHING_ROD));

        TestHost.run(mc, "key K", "click Macros", "click SafeWarp: ON", "key ESC");
        assertFalse(SniperConfigManager.isFailsafeAutoWarp());
        jumpAndTurnWhileFishing(mc);
        assertFalse(TestHost.printed("[command] is"));

        TestHost.run(mc, "key K", "click Macros", "click SafeWarp: OFF", "key ESC");
        assertTrue(SniperConfigManager.isFailsafeAutoWarp());
        jumpAndTurnWhileFishing(mc);
        assertTrue(TestHost.printed("[command] is"));
    }

    /** Fishing runs, the server moves the player 10 blocks and turns them 90 degrees; waits until the failsafe is done. */
    private static void jumpAndTurnWhileFishing(Minecraft mc) throws InterruptedException {
        TestHost.run(mc, "key J", "wait 1");
        assertTrue(AutoFishingManager.isActive());
        mc.player.setPos(mc.player.getX() + 10, mc.player.getY(), mc.player.getZ());
        mc.player.setYRot(mc.player.getYRot() + 90);
        TestHost.ticks(mc, 1);
        assertTrue(MacroFailsafeManager.isFailsafeActive());
        long end = System.currentTimeMillis() + 5000;
        while (MacroFailsafeManager.isFailsafeActive()) {
            assertTrue(System.currentTimeMillis() < end, "output: " + Main.OUTPUT);
            Thread.sleep(20);
            TestHost.ticks(mc, 1);
        }
        assertFalse(AutoFishingManager.isActive());
        assertTrue(TestHost.printed("[actionbar] [🎣 Auto-Fish] Failsafe Triggered"));
    }
}

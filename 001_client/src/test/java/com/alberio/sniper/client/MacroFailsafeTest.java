package com.alberio.sniper.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

class MacroFailsafeTest {
    private static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        mc = TestHost.start();
        LicenseManager.setBypassForTesting(true);
        mc.player.getInventory().setItem(0, new ItemStack(Items.FISHING_ROD));
    }

    @Test
    void aJumpWithATurnStopsTheMacroAndIsWarpsOnlyWhileSafeWarpIsOn() throws Exception {
        awaitFailsafeDone();
        TestHost.run(mc, "key K", "click Macros", "click SafeWarp: ON", "key ESC");
        assertFalse(SniperConfigManager.isFailsafeAutoWarp());
        long warps = warps();
        startFishing();
        jumpAndTurn();
        TestHost.ticks(mc, 1);
        assertTrue(MacroFailsafeManager.isFailsafeActive());
        awaitFailsafeDone();
        assertFalse(AutoFishingManager.isActive());
        assertEquals(warps, warps());

        TestHost.run(mc, "key K", "click Macros", "click SafeWarp: OFF", "key ESC");
        assertTrue(SniperConfigManager.isFailsafeAutoWarp());
        startFishing();
        jumpAndTurn();
        TestHost.ticks(mc, 1);
        awaitFailsafeDone();
        assertFalse(AutoFishingManager.isActive());
        assertEquals(warps + 1, warps());
    }

    @Test
    void aWarpAnnouncedInChatIsNoForcedRotationButABedrockCageTriggersTheFailsafe() throws Exception {
        awaitFailsafeDone();
        startFishing();
        Main.input(mc, "chat Warping..."); // the warp's move arrives in the same tick as its chat line
        jumpAndTurn();
        TestHost.ticks(mc, 1);
        assertFalse(MacroFailsafeManager.isFailsafeActive());
        assertTrue(AutoFishingManager.isActive());

        BlockPos feet = mc.player.blockPosition();
        int[][] sides = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] side : sides) {
            mc.level.setBlockAndUpdate(feet.offset(side[0], 0, side[1]), Blocks.BEDROCK.defaultBlockState());
        }
        TestHost.ticks(mc, 4);
        assertTrue(MacroFailsafeManager.isFailsafeActive());
        for (int[] side : sides) {
            mc.level.setBlockAndUpdate(feet.offset(side[0], 0, side[1]), Blocks.AIR.defaultBlockState());
        }
        long end = System.currentTimeMillis() + 2000;
        while (AutoFishingManager.isActive()) {
            assertTrue(System.currentTimeMillis() < end, "output: " + Main.OUTPUT);
            Thread.sleep(20);
            TestHost.ticks(mc, 1);
        }
    }

    private static long warps() {
        synchronized (Main.OUTPUT) {
            return Main.OUTPUT.stream().filter("[command] is"::equals).count();
        }
    }

    private static void startFishing() {
        TestHost.run(mc, "key J", "wait 1");
        assertTrue(AutoFishingManager.isActive());
    }

    /** The server moves the player 10 blocks and turns them 90 degrees. */
    private static void jumpAndTurn() {
        mc.player.setPos(mc.player.getX() + 10, mc.player.getY(), mc.player.getZ());
        mc.player.setYRot(mc.player.getYRot() + 90);
    }

    private static void awaitFailsafeDone() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (MacroFailsafeManager.isFailsafeActive()) {
            assertTrue(System.currentTimeMillis() < end, "output: " + Main.OUTPUT);
            Thread.sleep(20);
            TestHost.ticks(mc, 1);
        }
    }
}

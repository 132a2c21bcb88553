/*
 * Starts auto fishing with key J and a rod in slot 0, then walls the player in with bedrock on the
 * four side blocks at foot level, and checks that the failsafe turns on within four ticks and that
 * fishing then stops.
 */
package com.alberio.sniper.client.mobile;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

class FailsafeBedrockTest {
    @Test
    void aBedrockCageAroundTheFisherTriggersTheFailsafeThatStopsFishing() throws Exception {
        Minecraft mc = TestHost.start();
        LicenseManager.getInstance().setTierForTesting("ADVANCED", System.currentTimeMillis() + 3_600_000L);
        mc.player.getInventory().setItem(0, new ItemStack(Items.FISHING_ROD));
        TestHost.run(mc, "key J");
        assertTrue(AutoFishingManager.isActive());

        BlockPos feet = mc.player.blockPosition();
        for (BlockPos p : new BlockPos[] {feet.offset(1, 0, 0), feet.offset(-1, 0, 0), feet.offset(0, 0, 1), feet.offset(0, 0, -1)}) {
            mc.level.setBlockAndUpdate(p, Blocks.BEDROCK.defaultBlockState());
        }
        TestHost.ticks(mc, 4);
        assertTrue(MacroFailsafeManager.isFailsafeActive());

        long end = System.currentTimeMillis() + 2000;
        // With a 50 ms sleep before each tick, the 2000 ms window allows about 40 ticks, and the
        // loop leaves as soon as fishing is off.
        while (AutoFishingManager.isActive() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            TestHost.ticks(mc, 1);
        }
        assertFalse(AutoFishingManager.isActive());
    }
}

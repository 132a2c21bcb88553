/*
 * Checks auto-fishing under an ADVANCED tier. Key J casts the rod once, and a hook on its own
 * causes no reel. A named armor stand above the hook counts as a bite and reels in. A sea creature
 * chat line makes the killer select the weapon in hotbar slot 1 and use it.
 */
package com.alberio.sniper.client.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class AutoFishingTest {
    @Test
    void keyJCastsReelsInOnABiteAndTheScKillerSwingsTheWeapon() throws Exception {
        Minecraft mc = TestHost.start();
        LicenseManager.getInstance().setTierForTesting("ADVANCED", System.currentTimeMillis() + 3_600_000L);
        // The rod is in slot 0 and the sword in slot 1, so the later selected-slot check can tell
        // which item was picked.
        mc.player.getInventory().setItem(0, new ItemStack(Items.FISHING_ROD));
        mc.player.getInventory().setItem(1, new ItemStack(Items.DIAMOND_SWORD));

        TestHost.run(mc, "key J");
        assertTrue(AutoFishingManager.isActive());
        assertEquals(1, TestHost.count("[use] MAIN_HAND"));

        FishingHook hook = new FishingHook(mc.player, mc.level);
        mc.level.addEntity(hook);
        // Thirty ticks with a hook and no bite leave the use count at the single cast.
        TestHost.ticks(mc, 30);
        assertEquals(1, TestHost.count("[use] MAIN_HAND"));

        // The stand is one block above the hook and named !!!, the bite marker this test uses.
        ArmorStand bite = new ArmorStand(mc.level, hook.getX(), hook.getY() + 1, hook.getZ());
        bite.setCustomName(Component.literal("!!!"));
        mc.level.addEntity(bite);
        TestHost.ticks(mc, 1);
        assertEquals(2, TestHost.count("[use] MAIN_HAND"));
        assertTrue(TestHost.printed("[actionbar] [🎣 Auto-Fish] Bite! Reeling in..."));

        TestHost.run(mc, "chat A Sea Emperor arises from the depths!");
        // The chat line selects slot 1, the sword, and uses it, which makes the third use.
        assertEquals(1, mc.player.getInventory().getSelectedSlot());
        assertEquals(3, TestHost.count("[use] MAIN_HAND"));
    }
}

/*
 * Turns the SC Killer on with key J while only a fishing rod sits in the hotbar, then adds a hook
 * that gets no bite. Checks that the warning is shown and that use actions keep coming after the
 * no-bite timeout and again after the recast delay.
 */
package com.alberio.sniper.client.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class ScKillerNoWeaponTest {
    @Test
    void withTheScKillerOnButNoWeaponANoBiteTimeoutStillReelsInAndRecasts() throws Exception {
        Minecraft mc = TestHost.start();
        // Valid for one hour (3,600,000 ms) from now.
        LicenseManager.getInstance().setTierForTesting("ADVANCED", System.currentTimeMillis() + 3_600_000L);
        mc.player.getInventory().setItem(0, new ItemStack(Items.FISHING_ROD));
        TestHost.run(mc, "key J");
        mc.level.addEntity(new FishingHook(mc.player, mc.level));
        TestHost.ticks(mc, AutoFishingManager.NO_BITE_TIMEOUT_TICKS);
        assertTrue(TestHost.printed("[actionbar] [⚔ SC Killer] No combat weapon found in hotbar!"));
        assertEquals(2, TestHost.count("[use]"));
        TestHost.ticks(mc, AutoFishingManager.DEFAULT_RECAST_DELAY);
        assertEquals(3, TestHost.count("[use]"));
    }
}

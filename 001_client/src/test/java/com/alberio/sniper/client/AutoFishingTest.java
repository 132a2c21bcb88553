package com.alberio.sniper.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class AutoFishingTest {
    @Test
    void keyJCastsABiteReelsInAndRecastsAndACaughtSeaCreatureBringsOutTheWeapon() throws Exception {
        Minecraft mc = TestHost.start();
        LicenseManager.setBypassForTesting(true);
        mc.player.getInventory().setItem(0, new ItemStack(Items.FISHING_ROD));
        ItemStack weapon = new ItemStack(Items.DIAMOND_SWORD);
        weapon.set(DataComponents.CUSTOM_NAME, Component.literal("Hyperion"));
        mc.player.getInventory().setItem(1, weapon);

        TestHost.run(mc, "key J");
        assertTrue(AutoFishingManager.isActive());
        assertEquals(1, TestHost.count("[use]"));

        FishingHook hook = new FishingHook(mc.player, mc.level);
        mc.level.addEntity(hook);
        ArmorStand alert = new ArmorStand(mc.level, hook.getX(), hook.getY() + 0.5, hook.getZ());
        alert.setCustomName(Component.literal("§c§l!!!"));
        mc.level.addEntity(alert);
        TestHost.ticks(mc, 25);
        assertEquals(2, TestHost.count("[use]"));
        assertTrue(TestHost.printed("[actionbar] [🎣 Auto-Fish] Bite! Reeling in..."));

        alert.discard();
        TestHost.ticks(mc, 12);
        assertEquals(3, TestHost.count("[use]"));

        TestHost.run(mc, "chat A Sea Emperor has arisen from the depths!");
        assertEquals(1, mc.player.getInventory().getSelectedSlot());
        assertEquals(4, TestHost.count("[use]"));
    }
}

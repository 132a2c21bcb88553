package com.alberio.sniper.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class DisconnectTest {
    @Test
    void disconnectStopsFishingEndsTheSniperSessionClearsTheQueueAndRestoresTheRamBaseline() throws Exception {
        Minecraft mc = TestHost.start();
        LicenseManager.setBypassForTesting(true);
        mc.player.getInventory().setItem(0, new ItemStack(Items.FISHING_ROD));
        TestHost.run(mc, "key J");
        for (int i = 0; i < 125; i++) {
            mc.level.addEntity(new ArmorStand(mc.level, 100 + i, 70, 100));
        }
        AhSniperClient.processIncomingFlip("{\"uuid\":\"" + "a".repeat(32) + "\",\"item_name\":\"Necron's Handle\",\"net_profit\":900000,\"buy_price\":1000000}");
        AhSniperClient.processIncomingFlip("{\"uuid\":\"" + "b".repeat(32) + "\",\"item_name\":\"Giant's Sword\",\"net_profit\":800000,\"buy_price\":1100000}");
        TestHost.ticks(mc, 1);
        assertTrue(TestHost.printed("[command] viewauction " + "a".repeat(32)), "output: " + Main.OUTPUT);
        assertTrue(AutoFishingManager.isActive());
        assertTrue(AutoInspectManager.isSniperSessionActive());
        assertEquals(1, AutoInspectManager.getQueueSize());
        assertEquals(ParticleStatus.MINIMAL, mc.options.particles().get());

        Main.disconnect(mc);

        assertFalse(AutoFishingManager.isActive());
        assertFalse(AutoInspectManager.isSniperSessionActive());
        assertEquals(0, AutoInspectManager.getQueueSize());
        assertEquals(ParticleStatus.ALL, mc.options.particles().get());
        assertEquals(1.0, mc.options.entityDistanceScaling().get());
    }
}

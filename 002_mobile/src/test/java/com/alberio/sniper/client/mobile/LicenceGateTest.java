package com.alberio.sniper.client.mobile;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class LicenceGateTest {
    @Test
    void belowTheirTierAutoInspectFishingAndFarmingRefuseToStart() throws Exception {
        Minecraft mc = TestHost.start();
        TestHost.ticks(mc, 1);
        mc.player.getInventory().setItem(0, new ItemStack(Items.FISHING_ROD));

        TestHost.run(mc, "key SEMICOLON", "key J", "key GRAVE");
        assertTrue(TestHost.printed("[actionbar] [SkyFlips Mobile] Auto-Inspect requires VIP Supporter!"));
        assertTrue(TestHost.printed("[actionbar] [🎣 Auto-Fish] Requires ADVANCED or PREMIUM tier!"));
        assertTrue(TestHost.printed("[actionbar] [🌾 Farming Macro] Requires ADVANCED or PREMIUM tier!"));
        assertFalse(AutoFishingManager.isActive());
        assertFalse(FarmingMacroManager.isActive());

        AhSniperMobileClient.processIncomingFlip("{\"uuid\":\"0123456789abcdef0123456789abcdef\","
                + "\"item_name\":\"Hyperion\",\"buy_price\":1000000,\"net_profit\":900000}");
        TestHost.ticks(mc, 1);
        assertFalse(TestHost.printed("[command] viewauction"));
    }
}

package com.alberio.sniper.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

/** J26: the chimes an incoming flip plays. */
class SoundTest {
    @Test
    void aBigFlipChimesASmallOneDoesNotAndSoundsOffSilencesIt() throws Exception {
        Minecraft mc = TestHost.start();
        AhSniperClient.processIncomingFlip(flip("0123456789abcdef0123456789abcdef", 12_000_000));
        AhSniperClient.processIncomingFlip(flip("11111111111111111111111111111111", 1_500_000));
        AhSniperClient.processIncomingFlip(flip("22222222222222222222222222222222", 400_000));
        assertEquals(List.of("[sound] minecraft:entity.experience_orb.pickup pitch=2.0",
                "[sound] minecraft:block.note_block.pling pitch=1.2"), sounds());

        TestHost.run(mc, "key K", "key 2", "click Sounds: ON", "key ESCAPE");
        AhSniperClient.processIncomingFlip(flip("33333333333333333333333333333333", 12_000_000));
        assertEquals(2, sounds().size());
    }

    private static List<String> sounds() {
        synchronized (Main.OUTPUT) {
            return Main.OUTPUT.stream().filter(l -> l.startsWith("[sound]")).toList();
        }
    }

    private static String flip(String uuid, long profit) {
        return "{\"uuid\":\"" + uuid + "\",\"item_name\":\"Item " + uuid.charAt(0) + "\",\"buy_price\":100000000,\"net_profit\":"
                + profit + ",\"margin_pct\":5.0}";
    }
}

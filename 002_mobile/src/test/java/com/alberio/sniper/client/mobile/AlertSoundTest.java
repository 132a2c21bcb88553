/*
 * Checks that each incoming flip plays a chime picked by its profit, that a VIP tier switches to
 * the chosen profile sound, and that turning sound off in the Filters tab silences alerts.
 * newSounds reads the shared console output and returns only the sound lines added since its last
 * call, so each assertion sees just the sounds of the flips sent right before it.
 */
package com.alberio.sniper.client.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

class AlertSoundTest {
    /**
     * Count of sound lines already handed out; it is static, so it carries over from one newSounds
     * call to the next.
     */
    private static int seen;

    private static List<String> newSounds() {
        synchronized (Main.OUTPUT) {
            List<String> all = Main.OUTPUT.stream().filter(l -> l.startsWith("[sound]")).toList();
            // Only the tail after the lines already seen is new, and it is copied while the lock
            // on OUTPUT is still held.
            List<String> fresh = all.subList(seen, all.size());
            seen = all.size();
            return List.copyOf(fresh);
        }
    }

    private static void flip(String uuid, long profit) {
        AhSniperMobileClient.processIncomingFlip("{\"uuid\":\"" + uuid + "\",\"item_name\":\"Hyperion\",\"net_profit\":" + profit
                + ",\"confidence_label\":\"MEDIUM\"}");
    }

    @Test
    void alertChimesFollowProfitProfileAndTheSoundSetting() throws Exception {
        Minecraft mc = TestHost.start();
        // Drains any sounds left from startup so that the next assertion counts only these three
        // flips.
        newSounds();
        flip("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa1", 12_000_000L);
        flip("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa2", 1_500_000L);
        flip("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa3", 200_000L);
        // Three flips give two sounds: 12M plays the orb pickup at pitch 2.0, 1.5M plays the pling
        // at 1.2, and 200k plays nothing.
        assertEquals(List.of("[sound] minecraft:entity.experience_orb.pickup pitch=2.0",
                "[sound] minecraft:block.note_block.pling pitch=1.2"), newSounds());

        // A VIP hears the chosen profile (SOVEREIGN by default).
        LicenseManager.getInstance().setTierForTesting("VIP", System.currentTimeMillis() + 3_600_000L);
        flip("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa4", 1_500_000L);
        assertEquals(List.of("[sound] minecraft:block.amethyst_block.chime pitch=1.35"), newSounds());

        // Key K opens the menu, and the Snd:ON button in Filters switches alert sounds off.
        TestHost.run(mc, "key K", "click Filters", "click Snd:ON");
        newSounds();
        flip("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa5", 12_000_000L);
        // A 12M flip, which chimed above, is now silent.
        assertEquals(List.of(), newSounds());
    }
}

/*
 * Runs one host session through the mod's throttling cycle. On the first tick, leftover lowered
 * settings plus a baseline file are restored. A crowd of armor stands then lowers particles and
 * entity distance again, and a name tag showing 0 health is removed. Discarding the crowd brings
 * the baseline back within 60 ticks.
 */
package com.alberio.sniper.client.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.entity.decoration.ArmorStand;

class RamOptimizerTest {
    @Test
    void leftoverSettingsAreRecoveredACrowdThrottlesThemUntilItIsGoneAndDeadMobTagsAreRemoved() throws Exception {
        Minecraft mc = TestHost.start();
        // A session that ended while throttled left lowered settings and its baseline file.
        mc.options.particles().set(ParticleStatus.MINIMAL);
        mc.options.entityDistanceScaling().set(0.5);
        Path baseline = Path.of("config", "sb-sniper-mobile-ram-baseline.json");
        // Written after TestHost.start has wiped config, so this file is the only baseline the
        // first tick can read.
        Files.writeString(baseline, "{\"particles\":\"DECREASED\",\"entityDistanceScaling\":0.75}");
        TestHost.ticks(mc, 1);
        assertEquals(ParticleStatus.DECREASED, mc.options.particles().get());
        assertEquals(0.75, mc.options.entityDistanceScaling().get());

        List<ArmorStand> crowd = new ArrayList<>();
        for (int i = 0; i < 121; i++) {
            ArmorStand stand = new ArmorStand(mc.level, 100 + i, 70, 100);
            mc.level.addEntity(stand);
            crowd.add(stand);
        }
        ArmorStand deadTag = new ArmorStand(mc.level, 3, 70, 3);
        deadTag.setCustomName(Component.literal("Zombie 0/20\u2764"));
        ArmorStand liveTag = new ArmorStand(mc.level, 3, 70, 4);
        liveTag.setCustomName(Component.literal("Zombie 20/20\u2764"));
        mc.level.addEntity(deadTag);
        mc.level.addEntity(liveTag);

        // This makes ten ticks in all since the baseline file was written, and the throttled
        // values equal the leftover ones, MINIMAL and 0.5.
        TestHost.ticks(mc, 9);
        assertEquals(ParticleStatus.MINIMAL, mc.options.particles().get());
        assertEquals(0.5, mc.options.entityDistanceScaling().get());
        assertTrue(deadTag.isRemoved());
        assertFalse(liveTag.isRemoved());

        crowd.forEach(ArmorStand::discard);
        // Up to 60 ticks are allowed for the settings to return to DECREASED and 0.75.
        TestHost.ticks(mc, 60);
        assertEquals(ParticleStatus.DECREASED, mc.options.particles().get());
        assertEquals(0.75, mc.options.entityDistanceScaling().get());
    }
}

package com.alberio.sniper.client;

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
    void settingsLeftThrottledAreRecoveredAndACrowdThrottlesUntilItHasBeenGoneForTwoSecondsAndDeadMobTagsAreRemoved() throws Exception {
        Minecraft mc = TestHost.start();
        // An earlier session ended while throttled: its baseline is on disk and the options are still reduced.
        Files.writeString(Path.of("config", "sb-sniper-ram-baseline.json"), "{\"particles\":\"DECREASED\",\"entityDistanceScaling\":0.8}");
        mc.options.particles().set(ParticleStatus.MINIMAL);
        mc.options.entityDistanceScaling().set(0.45);
        TestHost.ticks(mc, 1);
        assertEquals(ParticleStatus.DECREASED, mc.options.particles().get());
        assertEquals(0.8, mc.options.entityDistanceScaling().get());

        List<ArmorStand> crowd = new ArrayList<>();
        for (int i = 0; i < 125; i++) {
            ArmorStand stand = new ArmorStand(mc.level, 100 + i, 70, 100);
            crowd.add(stand);
            mc.level.addEntity(stand);
        }
        ArmorStand deadTag = new ArmorStand(mc.level, 3, 71, 0);
        deadTag.setCustomName(Component.literal("§7Zombie §c0§f/§a100§c❤"));
        mc.level.addEntity(deadTag);

        TestHost.ticks(mc, 1);
        assertEquals(ParticleStatus.MINIMAL, mc.options.particles().get());
        assertEquals(0.45, mc.options.entityDistanceScaling().get());

        TestHost.ticks(mc, 10);
        assertTrue(deadTag.isRemoved());
        assertFalse(crowd.get(0).isRemoved());

        crowd.forEach(ArmorStand::discard);
        TestHost.ticks(mc, 40);
        assertEquals(ParticleStatus.MINIMAL, mc.options.particles().get());
        TestHost.ticks(mc, 1);
        assertEquals(ParticleStatus.DECREASED, mc.options.particles().get());
        assertEquals(0.8, mc.options.entityDistanceScaling().get());
    }
}

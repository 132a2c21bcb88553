// Stand-in for Minecraft's ArmorStand: servers use invisible ones as floating name tags.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    public ArmorStand(Level level, double x, double y, double z) {
        super(level);
        setPos(x, y, z);
    }
}

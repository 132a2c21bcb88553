// Stand-in for Minecraft's FishingHook: a bobber owned by a player (it becomes the player's
// "fishing" while it exists).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class FishingHook extends Entity {
    private final Player owner;
    private Entity hookedIn;

    public FishingHook(Player owner, Level level) {
        super(level);
        this.owner = owner;
        if (owner != null) {
            owner.fishing = this;
            setPos(owner.getX(), owner.getY() + 1.5, owner.getZ());
        }
    }

    public Player getPlayerOwner() {
        return owner;
    }

    public Entity getHookedIn() {
        return hookedIn;
    }

    /** Host-side: what the hook caught (null for nothing). */
    public void setHookedIn(Entity entity) {
        this.hookedIn = entity;
    }

    @Override
    public void discard() {
        super.discard();
        if (owner != null && owner.fishing == this) {
            owner.fishing = null;
        }
    }
}

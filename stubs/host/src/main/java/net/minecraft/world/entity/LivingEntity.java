// Stand-in for Minecraft's LivingEntity: arm swing and item use state.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm;
    private InteractionHand usingItemHand;

    protected LivingEntity(Level level) {
        super(level);
    }

    /** Starts an arm swing, which lasts 6 ticks. */
    public void swing(InteractionHand hand) {
        swinging = true;
        swingTime = 0;
        swingingArm = hand;
    }

    public boolean isUsingItem() {
        return usingItemHand != null;
    }

    public void startUsingItem(InteractionHand hand) {
        usingItemHand = hand;
    }

    public void stopUsingItem() {
        usingItemHand = null;
    }

    @Override
    public void tick() {
        super.tick();
        // Always 6 ticks here, where the game lengthens or shortens the swing with Haste and
        // Mining Fatigue.
        if (swinging && ++swingTime >= 6) {
            swinging = false;
            swingTime = 0;
        }
    }
}

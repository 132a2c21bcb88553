// Stand-in for Minecraft's net.minecraft.client.DeltaTracker: the host always passes ONE.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    DeltaTracker ONE = runsNormally -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}

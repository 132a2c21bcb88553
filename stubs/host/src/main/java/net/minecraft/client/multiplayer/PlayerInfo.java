// Stand-in for Minecraft's PlayerInfo: a tab-list entry; latency 0 unless the host sets it.
package net.minecraft.client.multiplayer;

import java.util.UUID;

public class PlayerInfo {
    private final UUID profileId;
    private volatile int latency;

    public PlayerInfo(UUID profileId) {
        this.profileId = profileId;
    }

    public UUID getProfileId() {
        return profileId;
    }

    public int getLatency() {
        return latency;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }
}

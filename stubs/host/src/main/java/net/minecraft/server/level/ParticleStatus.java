// Stand-in for Minecraft's net.minecraft.server.level.ParticleStatus.
package net.minecraft.server.level;

/**
 * Unknown ids give ALL here; the game wraps them.
 */
public enum ParticleStatus {
    ALL(0),
    DECREASED(1),
    MINIMAL(2);

    private final int id;

    ParticleStatus(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static ParticleStatus byId(int id) {
        for (ParticleStatus s : values()) {
            if (s.id == id) {
                return s;
            }
        }
        return ALL;
    }
}

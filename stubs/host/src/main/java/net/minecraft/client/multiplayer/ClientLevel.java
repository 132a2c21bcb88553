// Stand-in for Minecraft's ClientLevel: the world as the client sees it: entities and a scoreboard.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

public class ClientLevel extends Level {
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Scoreboard scoreboard = new Scoreboard();

    /** Adds an entity to the world (host-side: the server spawning it). */
    public void addEntity(Entity entity) {
        entity.setLevel(this);
        entities.add(entity);
    }

    /** Every entity in the world that has not been removed. */
    public Iterable<Entity> entitiesForRendering() {
        List<Entity> live = new ArrayList<>();
        for (Entity e : entities) {
            if (!e.isRemoved()) {
                live.add(e);
            }
        }
        return live;
    }

    /** Host-side: ticks every entity once and drops removed ones. */
    public void tickEntities() {
        entities.removeIf(Entity::isRemoved);
        for (Entity e : entities) {
            e.tick();
        }
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }
}

// Stand-in for Minecraft 26.1 (net.minecraft.client.multiplayer.ClientLevel): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The client's world: the level plus the entities in it, ticked each game tick. */
public class ClientLevel extends Level {
    private final List<Entity> entities = new ArrayList<>();

    public ClientLevel() {
    }

    public void addEntity(Entity entity) {
        if (!entities.contains(entity)) {
            entities.add(entity);
        }
    }

    public Iterable<Entity> entitiesForRendering() {
        return List.copyOf(entities);
    }

    /** Ticks every entity: vehicles and free entities first, then riders (which follow their vehicle). */
    public void tickEntities() {
        List<Entity> snapshot = List.copyOf(entities);
        for (Entity entity : snapshot) {
            if (!entity.isPassenger() && !entity.isRemoved()) {
                entity.tick();
            }
        }
        for (Entity entity : snapshot) {
            if (entity.isPassenger() && !entity.isRemoved()) {
                entity.rideTick();
            }
        }
        entities.removeIf(Entity::isRemoved);
    }
}

// Stand-in for Minecraft 26.1 (net.minecraft.world.entity.vehicle.boat.Boat): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.world.level.Level;

/** A plain boat. */
public class Boat extends AbstractBoat {
    public Boat(Level level) {
        super(level);
    }
}

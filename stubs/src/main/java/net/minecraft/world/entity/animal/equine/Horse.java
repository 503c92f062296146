// Stand-in for Minecraft 26.1 (net.minecraft.world.entity.animal.equine.Horse): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.level.Level;

/** A horse. */
public class Horse extends AbstractHorse {
    public Horse(Level level) {
        super(level);
    }
}

// Stand-in for Minecraft 26.1 (net.minecraft.world.phys.HitResult): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.phys;

/** What the crosshair or a ray hit. */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }

    public abstract Type getType();

    /** Kind of hit. */
    public enum Type {
        MISS, BLOCK, ENTITY
    }
}

// Stand-in for Minecraft 26.1 (net.minecraft.world.phys.Vec2): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.phys;

/** A float 2D vector. */
public class Vec2 {
    public static final Vec2 ZERO = new Vec2(0.0F, 0.0F);
    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vec2 normalized() {
        float len = (float) Math.sqrt(x * x + y * y);
        return len < 1.0E-4F ? ZERO : new Vec2(x / len, y / len);
    }

    public Vec2 scale(float f) {
        return new Vec2(x * f, y * f);
    }
}

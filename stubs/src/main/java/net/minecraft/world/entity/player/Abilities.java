// Stand-in for Minecraft 26.1 (net.minecraft.world.entity.player.Abilities): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.entity.player;

/** What the player may do: creative building, flight, invulnerability. */
public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    private float flyingSpeed = 0.05F;

    public float getFlyingSpeed() {
        return flyingSpeed;
    }
}

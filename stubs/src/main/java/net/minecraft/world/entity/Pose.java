// Stand-in for Minecraft 26.1 (net.minecraft.world.entity.Pose): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.entity;

/** Body pose, which sets the entity's box and eye height. */
public enum Pose {
    STANDING, FALL_FLYING, SLEEPING, SWIMMING, CROUCHING
}

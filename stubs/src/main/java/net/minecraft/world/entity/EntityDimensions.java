// Stand-in for Minecraft 26.1 (net.minecraft.world.entity.EntityDimensions): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.entity;

/** Box width and height, and eye height, of an entity in a pose. */
public record EntityDimensions(float width, float height, float eyeHeight) {
}

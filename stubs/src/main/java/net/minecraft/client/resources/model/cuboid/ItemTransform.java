// Stand-in for Minecraft 26.1 (net.minecraft.client.resources.model.cuboid.ItemTransform): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.resources.model.cuboid;

/** An item model's display transform for one context (the stand-in applies none). */
public record ItemTransform() {
    public static final ItemTransform NO_TRANSFORM = new ItemTransform();
}

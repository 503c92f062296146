// Stand-in for Minecraft 26.1 (net.minecraft.client.resources.model.cuboid.ItemTransform): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.resources.model.cuboid;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** An item model's display transform for one context: rotation (degrees), translation, scale. */
public record ItemTransform(Vector3fc rotation, Vector3fc translation, Vector3fc scale) {
    public static final ItemTransform NO_TRANSFORM = new ItemTransform(new Vector3f(), new Vector3f(), new Vector3f(1.0F, 1.0F, 1.0F));
}

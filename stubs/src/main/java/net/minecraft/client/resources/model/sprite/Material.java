// Stand-in for Minecraft 26.1 (net.minecraft.client.resources.model.sprite.Material): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.resources.model.sprite;

/** A texture in an atlas (the stand-in builds none). */
public record Material() {
    /** A material resolved to its sprite. */
    public record Baked() {
    }
}

// Stand-in for Minecraft 26.1 (net.minecraft.client.renderer.texture.SpriteContents): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** A sprite's source image: its id. */
public record SpriteContents(Identifier name) {
}

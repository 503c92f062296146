// Stand-in for Minecraft 26.1 (net.minecraft.client.resources.model.geometry.BakedQuad): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** One textured quad of a baked item or block model. */
public record BakedQuad(MaterialInfo materialInfo) {
    /** What a quad is drawn with. */
    public record MaterialInfo(TextureAtlasSprite sprite) {
    }
}

// Stand-in for Minecraft 26.1 (net.minecraft.client.renderer.texture.MissingTextureAtlasSprite): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** The id of the missing-texture sprite present in every atlas. */
public final class MissingTextureAtlasSprite {
    private static final Identifier LOCATION = Identifier.withDefaultNamespace("missingno");

    public static Identifier getLocation() {
        return LOCATION;
    }
}

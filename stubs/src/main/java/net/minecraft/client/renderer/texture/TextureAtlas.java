// Stand-in for Minecraft 26.1 (net.minecraft.client.renderer.texture.TextureAtlas): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * A texture atlas. The stand-in stitches every listed sprite (16x16) in one row, plus the missing sprite first;
 * an unknown sprite id gives the missing sprite.
 */
public class TextureAtlas {
    private final Map<Identifier, TextureAtlasSprite> sprites = new LinkedHashMap<>();
    private final TextureAtlasSprite missing;

    public TextureAtlas(List<Identifier> spriteIds) {
        int count = spriteIds.size() + 1;
        this.missing = sprite(MissingTextureAtlasSprite.getLocation(), 0, count);
        sprites.put(MissingTextureAtlasSprite.getLocation(), missing);
        for (int i = 0; i < spriteIds.size(); i++) {
            sprites.put(spriteIds.get(i), sprite(spriteIds.get(i), i + 1, count));
        }
    }

    private static TextureAtlasSprite sprite(Identifier id, int index, int count) {
        return new TextureAtlasSprite(new SpriteContents(id), (float) index / count, (float) (index + 1) / count, 0.0F, 1.0F);
    }

    public TextureAtlasSprite getSprite(Identifier id) {
        return sprites.getOrDefault(id, missing);
    }
}

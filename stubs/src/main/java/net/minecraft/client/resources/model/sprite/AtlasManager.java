// Stand-in for Minecraft 26.1 (net.minecraft.client.resources.model.sprite.AtlasManager): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.resources.model.sprite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The texture atlases: "minecraft:items", stitched on reload from the packs' PNG textures in textures/item and
 * textures/block (sprite ids drop "textures/" and ".png").
 */
public class AtlasManager {
    private final Map<Identifier, TextureAtlas> atlases = new HashMap<>();

    public void reload(ResourceManager manager) {
        atlases.clear();
        List<Identifier> items = sprites(manager, "textures/item");
        items.addAll(sprites(manager, "textures/block"));
        atlases.put(Identifier.withDefaultNamespace("items"), new TextureAtlas(items));
    }

    private static List<Identifier> sprites(ResourceManager manager, String folder) {
        List<Identifier> ids = new ArrayList<>();
        for (Identifier file : manager.listResources(folder, id -> id.getPath().endsWith(".png")).keySet()) {
            String path = file.getPath();
            ids.add(Identifier.fromNamespaceAndPath(file.getNamespace(), path.substring("textures/".length(), path.length() - ".png".length())));
        }
        return ids;
    }

    public TextureAtlas getAtlasOrThrow(Identifier id) {
        TextureAtlas atlas = atlases.get(id);
        if (atlas == null) {
            throw new IllegalArgumentException("Invalid atlas id: " + id);
        }
        return atlas;
    }
}

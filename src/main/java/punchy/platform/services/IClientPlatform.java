/*
 * Hooks each loader module must supply: a reload callback registered under an id, a Minecraft
 * handler for the client tick end, and key-mapping registration that returns a mapping.
 */
package punchy.platform.services;

import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Client hooks that each loader provides.
 */
public interface IClientPlatform {
    void registerReloadListener(Identifier id, Consumer<ResourceManager> onReload);

    void registerClientTickEnd(Consumer<Minecraft> handler);

    KeyMapping registerKeyMapping(KeyMapping mapping);
}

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
    /** Runs {@code onReload} on the client thread after each client resource reload. */
    void registerReloadListener(Identifier id, Consumer<ResourceManager> onReload);

    /** Runs {@code handler} at the end of every client tick. */
    void registerClientTickEnd(Consumer<Minecraft> handler);

    /** Registers a key mapping so that it shows in the controls screen and receives input. */
    KeyMapping registerKeyMapping(KeyMapping mapping);
}

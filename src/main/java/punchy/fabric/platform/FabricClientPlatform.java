/*
 * Fabric side of the client platform hooks. Reload callbacks are wrapped in a synchronous reload
 * listener for client resources. End-of-tick handlers are forwarded to Fabric's tick event, and
 * key mappings are handed to Fabric's helper.
 */
package punchy.fabric.platform;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

import punchy.platform.services.IClientPlatform;

public class FabricClientPlatform implements IClientPlatform {
    @Override
    public void registerReloadListener(Identifier id, Consumer<ResourceManager> onReload) {
        // Registered for client resources only. Fabric identifies the listener by the given id and
        // passes the current resource manager to the callback on each reload.
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override
            public Identifier getFabricId() {
                return id;
            }

            @Override
            public void onResourceManagerReload(ResourceManager manager) {
                onReload.accept(manager);
            }
        });
    }

    @Override
    public void registerClientTickEnd(Consumer<Minecraft> handler) {
        ClientTickEvents.END_CLIENT_TICK.register(handler::accept);
    }

    @Override
    public KeyMapping registerKeyMapping(KeyMapping mapping) {
        // Returns the mapping that Fabric's helper returns.
        return KeyMappingHelper.registerKeyMapping(mapping);
    }
}

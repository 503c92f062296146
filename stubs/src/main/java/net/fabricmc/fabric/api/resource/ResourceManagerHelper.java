// Stand-in for the Fabric API (net.fabricmc.fabric.api.resource.ResourceManagerHelper): plain state for the Punchy stand-in host.
package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.PackType;

/** Reload listener registration per pack type; the stand-in runs the client ones after each resource reload. */
public final class ResourceManagerHelper {
    private static final Map<PackType, ResourceManagerHelper> HELPERS = new EnumMap<>(PackType.class);

    private final List<SimpleSynchronousResourceReloadListener> listeners = new ArrayList<>();

    private ResourceManagerHelper() {
    }

    public static synchronized ResourceManagerHelper get(PackType type) {
        return HELPERS.computeIfAbsent(type, t -> new ResourceManagerHelper());
    }

    public void registerReloadListener(SimpleSynchronousResourceReloadListener listener) {
        listeners.add(listener);
    }

    /** Launcher side: the listeners in registration order. */
    public List<SimpleSynchronousResourceReloadListener> listeners() {
        return List.copyOf(listeners);
    }
}

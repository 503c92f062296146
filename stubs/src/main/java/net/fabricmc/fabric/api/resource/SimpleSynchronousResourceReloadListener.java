// Stand-in for the Fabric API (net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener): plain state for the Punchy stand-in host.
package net.fabricmc.fabric.api.resource;

import net.minecraft.server.packs.resources.ResourceManager;

/** A reload listener that runs on the client thread with the reloaded resource manager. */
public interface SimpleSynchronousResourceReloadListener extends IdentifiableResourceReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}

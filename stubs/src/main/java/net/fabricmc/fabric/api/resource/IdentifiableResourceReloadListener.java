// Stand-in for the Fabric API (net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener): plain state for the Punchy stand-in host.
package net.fabricmc.fabric.api.resource;

import net.minecraft.resources.Identifier;

/** A reload listener with an id. */
public interface IdentifiableResourceReloadListener {
    Identifier getFabricId();
}

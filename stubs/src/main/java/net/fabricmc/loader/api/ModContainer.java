// Stand-in for the Fabric loader (net.fabricmc.loader.api.ModContainer): plain state for the Punchy stand-in host.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

/** A loaded mod. */
public interface ModContainer {
    ModMetadata getMetadata();
}

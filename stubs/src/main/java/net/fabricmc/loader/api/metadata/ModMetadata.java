// Stand-in for the Fabric loader (net.fabricmc.loader.api.metadata.ModMetadata): plain state for the Punchy stand-in host.
package net.fabricmc.loader.api.metadata;

/** The display name of a loaded mod. */
public interface ModMetadata {
    String getName();
}

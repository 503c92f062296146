// Stand-in for the Fabric loader (net.fabricmc.api.ClientModInitializer): plain state for the Punchy stand-in host.
package net.fabricmc.api;

/** A "client" entrypoint named in fabric.mod.json; the launcher calls it once at start. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}

// Stand-in for the Fabric API (net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper): plain state for the Punchy stand-in host.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

/** Key mapping registration. Every KeyMapping is already known by name (KeyMapping.get), so this only hands it back. */
public final class KeyMappingHelper {
    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        return mapping;
    }
}

// Stand-in for the Fabric API (net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper): plain state for the Punchy stand-in host.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.client.KeyMapping;

/** Key mapping registration. Every KeyMapping is already known by name (KeyMapping.get), so this only hands it back. */
public final class KeyBindingHelper {
    public static KeyMapping registerKeyBinding(KeyMapping mapping) {
        return mapping;
    }
}

// Stand-in for Minecraft 26.1 (net.minecraft.client.gui.components.Tooltip): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** The hover text of a widget (the stand-in does not show it). */
public final class Tooltip {
    private Tooltip() {
    }

    public static Tooltip create(Component message) {
        return new Tooltip();
    }
}

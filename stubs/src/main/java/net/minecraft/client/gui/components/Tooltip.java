// Stand-in for Minecraft 26.1 (net.minecraft.client.gui.components.Tooltip): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** The hover text of a widget. */
public final class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }

    public Component message() {
        return message;
    }
}

// Stand-in for Minecraft 26.1 (net.minecraft.client.gui.components.ChatComponent): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** The chat log. */
public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void addMessage(Component message) {
        messages.add(message);
    }

    /** Stand-in side: every message so far, oldest first. */
    public List<Component> messages() {
        return List.copyOf(messages);
    }
}

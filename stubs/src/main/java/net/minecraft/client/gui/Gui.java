// Stand-in for Minecraft 26.1 (net.minecraft.client.gui.Gui): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

/** The in-game HUD: the chat and the action-bar message. */
public class Gui {
    private final ChatComponent chat = new ChatComponent();
    private Component overlayMessage;

    public ChatComponent getChat() {
        return chat;
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        overlayMessage = message;
    }

    /** Stand-in side: the last action-bar message, or null. */
    public Component getOverlayMessage() {
        return overlayMessage;
    }
}

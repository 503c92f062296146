// Stand-in for Minecraft 26.1 (net.minecraft.client.gui.screens.ConfirmLinkScreen): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.network.chat.Component;

/** Asks before opening a web link. */
public class ConfirmLinkScreen extends ConfirmScreen {
    public ConfirmLinkScreen(BooleanConsumer callback, String url, boolean trusted) {
        super(callback, Component.translatable(trusted ? "chat.link.confirmTrusted" : "chat.link.confirm"), Component.literal(url),
                Component.translatable("chat.link.open"), Component.translatable("gui.cancel"));
    }
}

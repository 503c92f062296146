// Stand-in for Minecraft 26.1 (net.minecraft.network.chat.Style): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.network.chat;

/** Text style; the stand-in keeps only the empty style. */
public record Style() {
    public static final Style EMPTY = new Style();
}

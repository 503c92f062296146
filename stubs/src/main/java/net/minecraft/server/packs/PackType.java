// Stand-in for Minecraft 26.1 (net.minecraft.server.packs.PackType): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.server.packs;

/** Client resource packs (assets). */
public enum PackType {
    CLIENT_RESOURCES
}

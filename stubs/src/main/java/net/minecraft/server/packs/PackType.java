// Stand-in for Minecraft 26.1 (net.minecraft.server.packs.PackType): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.server.packs;

/** Client resource packs (assets) or server data packs (data). */
public enum PackType {
    CLIENT_RESOURCES("assets"), SERVER_DATA("data");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }
}

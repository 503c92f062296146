// Stand-in for Minecraft 26.1 (net.minecraft.util.Util): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.util;

import java.nio.file.Path;

/** Platform helpers. */
public final class Util {
    public static OS getPlatform() {
        String name = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        return name.contains("win") ? OS.WINDOWS : name.contains("mac") ? OS.OSX : name.contains("linux") ? OS.LINUX : OS.UNKNOWN;
    }

    /** The host operating system; the stand-in opens nothing. */
    public enum OS {
        LINUX, WINDOWS, OSX, UNKNOWN;

        public void openPath(Path path) {
        }
    }
}

// Stand-in for Minecraft 26.1 (com.mojang.blaze3d.platform.InputConstants): plain state for the Punchy stand-in host, not Mojang code.
package com.mojang.blaze3d.platform;

/** Input device kinds. */
public final class InputConstants {
    /** Where a key code comes from. */
    public enum Type {
        KEYSYM
    }
}

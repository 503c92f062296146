// Stand-in for Minecraft 26.1 (net.minecraft.util.LightCoordsUtil): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.util;

/** Packed light coordinates: block light in bits 4-7, sky light in bits 20-23. */
public final class LightCoordsUtil {
    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public static int block(int packed) {
        return (packed & 0xFFFF) >> 4;
    }

    public static int sky(int packed) {
        return packed >>> 20 & 0xF;
    }

    /** Raises both block and sky light to at least the emission level. */
    public static int lightCoordsWithEmission(int packed, int emission) {
        if (emission == 0) {
            return packed;
        }
        return pack(Math.max(block(packed), emission), Math.max(sky(packed), emission));
    }
}

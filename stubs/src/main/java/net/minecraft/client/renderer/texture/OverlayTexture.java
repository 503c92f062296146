// Stand-in for Minecraft 26.1 (net.minecraft.client.renderer.texture.OverlayTexture): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.renderer.texture;

/** Packed overlay coordinates (hurt flash / white flash). */
public final class OverlayTexture {
    public static final int NO_OVERLAY = 10 << 16;
}

// Stand-in for Minecraft 26.1 (net.minecraft.client.renderer.texture.TextureAtlasSprite): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.renderer.texture;

/** A sprite placed in an atlas at [u0, u1] x [v0, v1]. */
public class TextureAtlasSprite {
    private final SpriteContents contents;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    public TextureAtlasSprite(SpriteContents contents, float u0, float u1, float v0, float v1) {
        this.contents = contents;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    public SpriteContents contents() {
        return contents;
    }

    /** The atlas u of a fraction [0, 1] across the sprite. */
    public float getU(float fraction) {
        return u0 + (u1 - u0) * fraction;
    }

    /** The atlas v of a fraction [0, 1] down the sprite. */
    public float getV(float fraction) {
        return v0 + (v1 - v0) * fraction;
    }
}

// Stand-in for Minecraft 26.1 (net.minecraft.client.resources.model.cuboid.CuboidFace): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.resources.model.cuboid;

import com.mojang.math.Quadrant;

/** Texture coordinates of a cuboid face. */
public final class CuboidFace {
    /** The u of a face vertex (0-3) as a fraction of the sprite, after the face rotation. */
    public static float getU(UVs uvs, Quadrant rotation, int vertexIndex) {
        return uvs.getVertexU(rotation.rotateVertexIndex(vertexIndex)) / 16.0F;
    }

    /** The v of a face vertex (0-3) as a fraction of the sprite, after the face rotation. */
    public static float getV(UVs uvs, Quadrant rotation, int vertexIndex) {
        return uvs.getVertexV(rotation.rotateVertexIndex(vertexIndex)) / 16.0F;
    }

    /** A face's UV rectangle in pixels (0-16). */
    public record UVs(float minU, float minV, float maxU, float maxV) {
        public float getVertexU(int vertexIndex) {
            return vertexIndex != 0 && vertexIndex != 1 ? maxU : minU;
        }

        public float getVertexV(int vertexIndex) {
            return vertexIndex != 0 && vertexIndex != 3 ? maxV : minV;
        }
    }
}

// Stand-in for Minecraft 26.1 (net.minecraft.client.renderer.FaceInfo): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.renderer;

import net.minecraft.core.Direction;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** The four corners of each cuboid face, in vertex order, as picks between the cuboid's min and max corner. */
public enum FaceInfo {
    DOWN(v(false, false, true), v(false, false, false), v(true, false, false), v(true, false, true)),
    UP(v(false, true, false), v(false, true, true), v(true, true, true), v(true, true, false)),
    NORTH(v(true, true, false), v(true, false, false), v(false, false, false), v(false, true, false)),
    SOUTH(v(false, true, true), v(false, false, true), v(true, false, true), v(true, true, true)),
    WEST(v(false, true, false), v(false, false, false), v(false, false, true), v(false, true, true)),
    EAST(v(true, true, true), v(true, false, true), v(true, false, false), v(true, true, false));

    private final VertexInfo[] infos;

    FaceInfo(VertexInfo... infos) {
        this.infos = infos;
    }

    private static VertexInfo v(boolean maxX, boolean maxY, boolean maxZ) {
        return new VertexInfo(maxX, maxY, maxZ);
    }

    public static FaceInfo fromFacing(Direction direction) {
        return valueOf(direction.name());
    }

    public VertexInfo getVertexInfo(int index) {
        return infos[index];
    }

    /** One corner: for each axis, the max or the min coordinate. */
    public record VertexInfo(boolean maxX, boolean maxY, boolean maxZ) {
        public Vector3f select(Vector3fc min, Vector3fc max) {
            return new Vector3f(maxX ? max.x() : min.x(), maxY ? max.y() : min.y(), maxZ ? max.z() : min.z());
        }
    }
}

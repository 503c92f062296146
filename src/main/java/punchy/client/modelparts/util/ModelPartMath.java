/*
 * Builds a ModelPart's local transform as a JOML matrix in the part's pixel units.
 */
package punchy.client.modelparts.util;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;

import punchy.client.access.TransformablePart;

/** Bone matrices for model-parts rendering, in pixel units. */
public final class ModelPartMath {
    private ModelPartMath() {
    }

    /**
     * An explicit transform wins and is copied into a new matrix. Otherwise the matrix applies
     * scale first, then X, Y and Z rotations, then the pivot offset, since JOML post-multiplies
     * each step.
     */
    public static Matrix4f getLocalMatrix(ModelPart part) {
        if (part instanceof TransformablePart transformable && transformable.punchy$getExplicitTransform() != null) {
            return new Matrix4f(transformable.punchy$getExplicitTransform());
        }
        return new Matrix4f()
                .translate(part.x, part.y, part.z)
                .rotateZ(part.zRot)
                .rotateY(part.yRot)
                .rotateX(part.xRot)
                .scale(part.xScale, part.yScale, part.zScale);
    }
}

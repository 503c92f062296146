/*
 * Builds JOML matrices for animated part poses and item grips, and blends two matrices by
 * splitting each into translation, rotation and scale. The methods keep no state and return
 * freshly built matrices. They copy any input vector they would otherwise modify, so callers can
 * reuse the vectors they pass in.
 */
package punchy.client.animation;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Pure transform composition helpers for animated part poses and item grips. */
final class AnimationPoseMatrices {
    private AnimationPoseMatrices() {}

    /**
     * Base rotation is added in radians, while the animated rotation is converted from degrees.
     * For example, base z 0.5 with 90° gives rotateZ(0.5 + 1.5708). The rotations compose as
     * Z·Y·X, so X acts on vertices first. Scale is the component-wise product of base and animated
     * scale.
     */
    static Matrix4f directV2(
        Vector3f basePosition, Vector3f baseRotation, Vector3f baseScale,
        Vector3f position, Vector3f rotationDegrees, Vector3f scale
    ) {
        return new Matrix4f()
            .translate(new Vector3f(basePosition).add(position))
            .rotateZ(baseRotation.z + (float) Math.toRadians(rotationDegrees.z))
            .rotateY(baseRotation.y + (float) Math.toRadians(rotationDegrees.y))
            .rotateX(baseRotation.x + (float) Math.toRadians(rotationDegrees.x))
            .scale(new Vector3f(baseScale).mul(scale));
    }

    static Matrix4f v2Grip(Vector3f position, Vector3f rotationDegrees, Vector3f totalScale) {
        // The authored rotation is conjugated by a fixed alignment into the item's frame, and the
        // translation is remapped with swapped and negated Y/Z axes.
        Quaternionf alignment = new Quaternionf().rotateX(-(float) Math.PI * 0.5F).rotateY((float) Math.PI);
        // rotationZYX takes the angles in z, y, x order, matching the Z-then-Y-then-X order used
        // in directV2.
        Quaternionf rotation = new Quaternionf().rotationZYX(
            (float) Math.toRadians(rotationDegrees.z),
            (float) Math.toRadians(rotationDegrees.y),
            (float) Math.toRadians(rotationDegrees.x)
        );
        // The copy is inverted instead of alignment itself, so the final mul still uses the
        // original alignment. Position (1, 2, 3) ends up translated by (-1, -3, -2).
        Quaternionf itemRotation = new Quaternionf(alignment).invert().mul(rotation).mul(alignment);
        return new Matrix4f().translate(-position.x, -position.z, -position.y)
            .rotate(itemRotation)
            .scale(totalScale);
    }

    static Matrix4f legacyGrip(Matrix4f base, Matrix4f local) {
        // Applying the inverse of base to local gives local's position expressed in base's frame.
        Vector3f translation = new Matrix4f(base).invert().mul(local).getTranslation(new Vector3f());
        // The grip uses the inverse of local's rotation. Scale is taken unchanged from local.
        Quaternionf rotation = local.getUnnormalizedRotation(new Quaternionf()).invert();
        return new Matrix4f().translate(translation).rotate(rotation).scale(local.getScale(new Vector3f()));
    }

    static Matrix4f blend(Matrix4f from, Matrix4f to, float progress) {
        // Progress outside 0..1 is clamped, and each endpoint returns a copy so callers never
        // share from or to.
        float t = Math.clamp(progress, 0F, 1F);
        if (t <= 0F) return new Matrix4f(from);
        if (t >= 1F) return new Matrix4f(to);

        // Translation and scale are lerped, and rotation is slerped. For example, from (0,0,0) to
        // (4,0,0) at t 0.25 gives (1,0,0).
        Vector3f position = from.getTranslation(new Vector3f()).lerp(to.getTranslation(new Vector3f()), t);
        Vector3f fromScale = from.getScale(new Vector3f());
        Vector3f toScale = to.getScale(new Vector3f());
        Quaternionf fromRotation = rotationOf(from, fromScale);
        Quaternionf toRotation = rotationOf(to, toScale);
        Quaternionf rotation = fromRotation.slerp(toRotation, t);
        // This runs after rotationOf, because lerp modifies fromScale in place and rotationOf
        // needs the original value.
        Vector3f scale = fromScale.lerp(toScale, t);
        return new Matrix4f().translate(position).rotate(rotation).scale(scale);
    }

    private static Quaternionf rotationOf(Matrix4f matrix, Vector3f scale) {
        // If any axis scale is near zero, the rotation cannot be recovered by normalizing, so
        // identity is used instead.
        if (scale.x < 1.0E-6F || scale.y < 1.0E-6F || scale.z < 1.0E-6F) return new Quaternionf();
        return matrix.getUnnormalizedRotation(new Quaternionf()).normalize();
    }
}

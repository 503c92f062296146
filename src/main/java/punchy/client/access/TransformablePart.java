/*
 * Declares the accessors a model part exposes for extra pose data: an explicit transform matrix, a
 * blended grip transform matrix, and a direct pose base made of position, rotation and scale per
 * axis that can be set, checked for presence, read back and cleared.
 */
package punchy.client.access;

import org.joml.Matrix4f;

public interface TransformablePart {
    void punchy$setExplicitTransform(Matrix4f transform);
    Matrix4f punchy$getExplicitTransform();
    void punchy$setBlendedGripTransform(Matrix4f transform);
    Matrix4f punchy$getBlendedGripTransform();
    /**
     * The nine values are set in one call and read back through the nine separate getters below.
     */
    void punchy$setDirectPoseBase(float x, float y, float z, float xRot, float yRot, float zRot, float xScale, float yScale, float zScale);
    boolean punchy$hasDirectPoseBase();
    float punchy$getDirectPoseBaseX(); float punchy$getDirectPoseBaseY(); float punchy$getDirectPoseBaseZ();
    float punchy$getDirectPoseBaseXRot(); float punchy$getDirectPoseBaseYRot(); float punchy$getDirectPoseBaseZRot();
    float punchy$getDirectPoseBaseXScale(); float punchy$getDirectPoseBaseYScale(); float punchy$getDirectPoseBaseZScale();
    void punchy$clearDirectPoseBase();
}

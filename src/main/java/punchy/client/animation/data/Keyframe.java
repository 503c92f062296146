/*
 * Holds one keyframe's channels as fixed vectors with optional per-axis expressions, and resolves
 * each channel at a given time through one shared sampler. Each sampled getter pairs a fixed value
 * with its matching expression. The shorter constructor leaves the V2 values and V2 expressions
 * null, so the V2 sampled getters return null for keyframes built that way.
 */
package punchy.client.animation.data;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * One keyframe of a bone; any channel may be absent. The V2 values are the unmapped file values that
 * use_keyframes_v2 clips play.
 */
public record Keyframe(float timeStamp, Vector3f position, Vector3f rotationEuler, Quaternionf rotation, Vector3f scale,
        String interpolation, Vector3f positionV2, Vector3f rotationPreEulerV2, Vector3f rotationPostEulerV2,
        VectorExpression positionExpression, VectorExpression rotationExpression, VectorExpression scaleExpression,
        VectorExpression positionExpressionV2, VectorExpression rotationPreExpressionV2,
        VectorExpression rotationPostExpressionV2) {

    public Keyframe(float timeStamp, Vector3f position, Vector3f rotationEuler, Quaternionf rotation, Vector3f scale,
            String interpolation, VectorExpression positionExpression, VectorExpression rotationExpression,
            VectorExpression scaleExpression) {
        this(timeStamp, position, rotationEuler, rotation, scale, interpolation, null, null, null,
                positionExpression, rotationExpression, scaleExpression, null, null, null);
    }

    public Vector3f sampledPosition(float evalTime) {
        return sample(position, positionExpression, evalTime);
    }

    public Vector3f sampledPositionV2(float evalTime) {
        return sample(positionV2, positionExpressionV2, evalTime);
    }

    public Vector3f sampledRotationEuler(float evalTime) {
        return sample(rotationEuler, rotationExpression, evalTime);
    }

    public Vector3f sampledScale(float evalTime) {
        return sample(scale, scaleExpression, evalTime);
    }

    public Vector3f sampledRotationPreEulerV2(float evalTime) {
        return sample(rotationPreEulerV2, rotationPreExpressionV2, evalTime);
    }

    public Vector3f sampledRotationPostEulerV2(float evalTime) {
        return sample(rotationPostEulerV2, rotationPostExpressionV2, evalTime);
    }

    /**
     * Returns null only when both the value and the expression are absent. Otherwise it starts
     * from a copy of the value, or from zero, and lets each non-null axis expression overwrite
     * that axis. For example, value (1,2,3) with only a y expression that evaluates to 5 gives
     * (1,5,3).
     */
    private static Vector3f sample(Vector3f value, VectorExpression expression, float evalTime) {
        if (value == null && expression == null) {
            return null;
        }
        // Copying leaves the stored record vector untouched when axes are overwritten.
        Vector3f result = value == null ? new Vector3f() : new Vector3f(value);
        if (expression != null) {
            if (expression.x() != null) result.x = (float) expression.x().evaluate(evalTime);
            if (expression.y() != null) result.y = (float) expression.y().evaluate(evalTime);
            if (expression.z() != null) result.z = (float) expression.z().evaluate(evalTime);
        }
        return result;
    }
}

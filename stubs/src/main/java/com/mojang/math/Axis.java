// Stand-in for Minecraft 26.1 (com.mojang.math.Axis): plain state for the Punchy stand-in host, not Mojang code.
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A rotation axis that builds quaternions. */
@FunctionalInterface
public interface Axis {
    /**
     * Unlike Minecraft's Axis, there are no negative-axis constants.
     */
    Axis XP = of(new Vector3f(1.0F, 0.0F, 0.0F));
    Axis YP = of(new Vector3f(0.0F, 1.0F, 0.0F));
    Axis ZP = of(new Vector3f(0.0F, 0.0F, 1.0F));

    static Axis of(Vector3f axis) {
        return radians -> new Quaternionf().rotationAxis(radians, axis);
    }

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation(degrees * ((float) Math.PI / 180.0F));
    }
}

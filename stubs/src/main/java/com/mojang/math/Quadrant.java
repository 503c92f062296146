// Stand-in for Minecraft 26.1 (com.mojang.math.Quadrant): plain state for the Punchy stand-in host, not Mojang code.
package com.mojang.math;

/** A rotation by a multiple of 90 degrees. */
public enum Quadrant {
    R0(0),
    R90(1),
    R180(2),
    R270(3);

    public final int shift;

    Quadrant(int shift) {
        this.shift = shift;
    }

    /** Parses a rotation in degrees (0, 90, 180 or 270, any multiple of 90). */
    public static Quadrant parseJson(int degrees) {
        if (Math.floorMod(degrees, 90) != 0) {
            throw new IllegalArgumentException("Invalid rotation " + degrees + " found, only -270/-180/-90/0/90/180/270 allowed");
        }
        return values()[Math.floorMod(degrees, 360) / 90];
    }

    public int rotateVertexIndex(int index) {
        return (index + this.shift) % 4;
    }
}

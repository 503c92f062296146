/*
 * Holds per-hand anchor profiles for each Kind, created on first access as identity profiles.
 * Index 0 is the right hand and index 1 is the left. get returns the stored instance, apply stores
 * the given instance, and mirror produces a left-right reflected copy.
 */
package punchy.client.render;

import java.util.EnumMap;
import java.util.Map;

/**
 * Per-hand offset, rotation and scale of the anchor the first-person fishing line starts from.
 */
public final class FishingLineProxyTuning {
    private static final Map<Kind, Profile[]> PROFILES = new EnumMap<>(Kind.class);

    public enum Kind { ROD }

    /**
     * Mutable fields; the instance returned by get is the stored one, so edits to it take effect
     * at once.
     */
    public static class Profile {
        public float offX, offY, offZ, rotX, rotY, rotZ, scale;

        public Profile(float offX, float offY, float offZ, float rotX, float rotY, float rotZ, float scale) {
            this.offX = offX;
            this.offY = offY;
            this.offZ = offZ;
            this.rotX = rotX;
            this.rotY = rotY;
            this.rotZ = rotZ;
            this.scale = scale;
        }
    }

    private FishingLineProxyTuning() {
    }

    private static Profile[] of(Kind kind) {
        // Both hands start as identity (no offset, no rotation, scale 1).
        return PROFILES.computeIfAbsent(kind, k -> new Profile[]{identity(), identity()});
    }

    private static Profile identity() {
        return new Profile(0, 0, 0, 0, 0, 0, 1.0f);
    }

    public static Profile get(Kind kind, boolean left) {
        return of(kind)[left ? 1 : 0];
    }

    public static void apply(Kind kind, boolean left, Profile profile) {
        // Stores the given object itself, so later changes by the caller also change the tuning.
        of(kind)[left ? 1 : 0] = profile;
    }

    public static void reset(Kind kind, boolean left) {
        of(kind)[left ? 1 : 0] = identity();
    }

    public static Profile mirror(Profile p) {
        // Reflects across the YZ plane by negating the X offset and the Y and Z rotations; for
        // example, offX 2 with rotY 30 becomes -2 with rotY -30.
        return new Profile(-p.offX, p.offY, p.offZ, p.rotX, -p.rotY, -p.rotZ, p.scale);
    }
}

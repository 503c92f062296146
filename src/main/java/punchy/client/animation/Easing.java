/*
 * Maps a progress value to a blend weight: each public curve clamps its input to [0, 1] first, and
 * the two out-back curves share one cubic that differs only in how far it overshoots 1.
 */
package punchy.client.animation;

/** Easing curves for blend weights; the input is clamped to [0, 1], the back curves overshoot. */
final class Easing {
    private static final float BACK = 1.70158F;
    private static final float BACK_STRONG = 2.5F;

    private Easing() {
    }

    static float smoothStep(float t) {
        t = clamp(t);
        return t * t * (3.0F - 2.0F * t);
    }

    static float easeOutBack(float t) {
        return outBack(clamp(t), BACK);
    }

    static float easeOutBackStrong(float t) {
        return outBack(clamp(t), BACK_STRONG);
    }

    static float easeInBack(float t) {
        t = clamp(t);
        return (BACK + 1.0F) * t * t * t - BACK * t * t;
    }

    private static float outBack(float t, float c1) {
        float u = t - 1.0F;
        // u runs from -1 to 0, so t = 0 gives 1 - (c1 + 1) + c1 = 0 and t = 1 gives exactly 1,
        // whatever c1 is.
        return 1.0F + (c1 + 1.0F) * u * u * u + c1 * u * u;
    }

    private static float clamp(float t) {
        return Math.clamp(t, 0.0F, 1.0F);
    }
}

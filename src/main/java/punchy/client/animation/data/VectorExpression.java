package punchy.client.animation.data;

/** Per-axis expressions of a vector channel; an absent axis is null. */
public record VectorExpression(AnimationExpression x, AnimationExpression y, AnimationExpression z) {

    public boolean isPresent() {
        return x != null || y != null || z != null;
    }
}

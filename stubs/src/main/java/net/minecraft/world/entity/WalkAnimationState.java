// Stand-in for Minecraft 26.1 (net.minecraft.world.entity.WalkAnimationState): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.entity;

/** Limb swing: speed eases toward the movement each tick and position accumulates it. */
public class WalkAnimationState {
    private float speed;
    private float position;
    private float positionScale = 1.0F;

    public void update(float targetSpeed, float factor, float positionScale) {
        this.speed += (targetSpeed - this.speed) * factor;
        this.position += this.speed;
        this.positionScale = positionScale;
    }

    public float speed() {
        return speed;
    }

    public float position() {
        return position * positionScale;
    }
}

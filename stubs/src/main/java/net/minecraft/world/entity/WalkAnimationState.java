// Stand-in for Minecraft 26.1 (net.minecraft.world.entity.WalkAnimationState): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.entity;

import net.minecraft.util.Mth;

/** Limb swing: speed eases toward the movement each tick and position accumulates it. */
public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;
    private float positionScale = 1.0F;

    public void update(float targetSpeed, float factor, float positionScale) {
        this.speedOld = this.speed;
        this.speed += (targetSpeed - this.speed) * factor;
        this.position += this.speed;
        this.positionScale = positionScale;
    }

    public void stop() {
        speedOld = 0.0F;
        speed = 0.0F;
        position = 0.0F;
    }

    public float speed() {
        return speed;
    }

    public float speed(float partialTick) {
        return Math.min(Mth.lerp(partialTick, speedOld, speed), 1.0F);
    }

    public float position() {
        return position * positionScale;
    }

    public float position(float partialTick) {
        return (position - speed * (1.0F - partialTick)) * positionScale;
    }

    public boolean isMoving() {
        return speed > 1.0E-5F;
    }
}

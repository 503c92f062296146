// Stand-in for Minecraft 26.1 (net.minecraft.world.entity.HumanoidArm): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.entity;

/** Left or right arm. */
public enum HumanoidArm {
    LEFT, RIGHT;

    public HumanoidArm getOpposite() {
        return this == LEFT ? RIGHT : LEFT;
    }
}

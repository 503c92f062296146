// Stand-in for Minecraft 26.1 (net.minecraft.client.player.ClientInput): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

/** The local player's movement input: keys held, and the move vector (x strafe left, y forward) they give. */
public class ClientInput {
    public Input keyPresses = Input.EMPTY;
    protected Vec2 moveVector = Vec2.ZERO;

    /** Recomputes the move vector from the keys. */
    public void tick() {
        // Minecraft's ClientInput.tick is empty; only KeyboardInput computes this.
        float strafe = (keyPresses.left() ? 1.0F : 0.0F) - (keyPresses.right() ? 1.0F : 0.0F);
        float forward = (keyPresses.forward() ? 1.0F : 0.0F) - (keyPresses.backward() ? 1.0F : 0.0F);
        moveVector = new Vec2(strafe, forward).normalized();
    }

    public Vec2 getMoveVector() {
        return moveVector;
    }

    public boolean hasForwardImpulse() {
        return moveVector.y > 1.0E-5F;
    }
}

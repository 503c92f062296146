/*
 * Each tick picks a paddle arm while the player rides a boat with neither forward nor back held
 * and exactly one turn key held: the right arm for left, the left arm for right. When the arm
 * changes, including to or from none, the clip is stopped first so its loop restarts on the new
 * side.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

/**
 * Loops the one-arm "boat_paddle" stroke on the side opposite the turn while the player only turns a boat.
 */
public class BoatPaddleStateMachine {
    private final MachineClip clip = new MachineClip("boat_paddle", true);
    private HumanoidArm paddleArm;

    public void tick(Minecraft client) {
        HumanoidArm arm = null;
        if (client.player.getVehicle() instanceof AbstractBoat
                && !client.options.keyUp.isDown() && !client.options.keyDown.isDown()) {
            boolean left = client.options.keyLeft.isDown();
            if (left != client.options.keyRight.isDown()) {
                arm = left ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
            }
        }
        if (arm != paddleArm) {
            clip.stop();
            paddleArm = arm;
        }
        clip.update(client, arm != null, arm, null);
    }
}

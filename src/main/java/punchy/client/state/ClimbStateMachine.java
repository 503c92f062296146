/*
 * Plays the looping climbing clip while its option is on and the player is on a climbable block
 * and off the ground.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;

import punchy.config.PunchyConfig;

public class ClimbStateMachine {
    private final MachineClip clip = new MachineClip("climbing", true);

    public void tick(Minecraft client) {
        clip.update(client, PunchyConfig.enableClimbAnimation()
                && client.player.onClimbable() && !client.player.onGround());
    }
}

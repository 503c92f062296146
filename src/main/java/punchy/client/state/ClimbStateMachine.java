package punchy.client.state;

import net.minecraft.client.Minecraft;

import punchy.config.PunchyConfig;

/**
 * Loops the "climbing" arm clip while the player hangs on a ladder, vine or other climbable block.
 */
public class ClimbStateMachine {
    private final MachineClip clip = new MachineClip("climbing", true);

    public void tick(Minecraft client) {
        clip.update(client, PunchyConfig.enableClimbAnimation()
                && client.player.onClimbable() && !client.player.onGround());
    }
}

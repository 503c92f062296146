/*
 * Plays the looping fall_arms clip while its option is on and the player is in a plain fall:
 * airborne, not in water, not gliding, flying, riding or climbing, and with a fall distance above
 * 3 blocks.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import punchy.config.PunchyConfig;

public class FallingStateMachine {
    private static final double MIN_FALL_DISTANCE = 3.0;

    private final MachineClip clip = new MachineClip("fall_arms", true);

    public void tick(Minecraft client) {
        LocalPlayer player = client.player;
        boolean falling = !player.onGround()
                && !player.isInWater()
                && !player.isFallFlying()
                && !player.getAbilities().flying
                && !player.isPassenger()
                && !player.onClimbable()
                && player.fallDistance > MIN_FALL_DISTANCE;
        clip.update(client, PunchyConfig.enableFallArmAnimation() && falling);
    }
}

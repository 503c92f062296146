/*
 * Plays the looping burning clip while the burn option is on and the player is on fire.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;

import punchy.config.PunchyConfig;

public class FireStateMachine {
    private final MachineClip clip = new MachineClip("burning", true);

    public void tick(Minecraft client) {
        clip.update(client, PunchyConfig.enableBurn() && client.player.isOnFire());
    }
}

package punchy.client.state;

import net.minecraft.client.Minecraft;

import punchy.config.PunchyConfig;

/**
 * Loops the "burning" arm clip while the player is on fire.
 */
public class FireStateMachine {
    private final MachineClip clip = new MachineClip("burning", true);

    public void tick(Minecraft client) {
        clip.update(client, PunchyConfig.enableBurn() && client.player.isOnFire());
    }
}

package punchy.client.state;

import net.minecraft.client.Minecraft;

/**
 * Plays the one-shot "wake_up" stretch when the player has just woken up.
 */
public class WakeUpStateMachine {
    private final MachineClip clip = new MachineClip("wake_up", false);
    private boolean wasSleeping;

    public void tick(Minecraft client) {
        boolean sleeping = client.player.isSleeping();
        if (wasSleeping && !sleeping) {
            clip.trigger();
        }
        wasSleeping = sleeping;
        clip.update(client, !sleeping);
    }
}

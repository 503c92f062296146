/*
 * Triggers the one-shot "wake_up" clip on the tick sleeping ends; while the player sleeps, the
 * clip is stopped and any pending trigger dropped.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;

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

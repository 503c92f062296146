/*
 * Triggers the one-shot dry_out clip on the tick the player leaves water, using the previous
 * tick's state in wasInWater; being out of water is passed as the clip's active condition.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;

public class DryOutStateMachine {
    private final MachineClip clip = new MachineClip("dry_out", false);
    private boolean wasInWater;

    public void tick(Minecraft client) {
        boolean inWater = client.player.isInWater();
        if (wasInWater && !inWater) {
            clip.trigger();
        }
        wasInWater = inWater;
        clip.update(client, !inWater);
    }
}

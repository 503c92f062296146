package punchy.client.state;

import net.minecraft.client.Minecraft;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.config.PunchyConfig;

/**
 * Loops the "mud" digging clip in place of the mining clip while the player mines a mud block.
 */
public class MudStateMachine {
    private final MachineClip clip = new MachineClip("mud", true)
            .takeOver(AnimationIntentCoordinator.Source.MINING);

    public void tick(Minecraft client) {
        clip.update(client, PunchyConfig.enableMud() && MiningActionTracker.isMiningMud());
    }
}

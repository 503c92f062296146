package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.animal.equine.AbstractHorse;

/**
 * Loops the "horse_riding" rein clip while the player rides; it ticks after the intent flush, so it plays directly.
 */
public class HorseRidingStateMachine {
    private final MachineClip clip = new MachineClip("horse_riding", true).direct();

    public void tick(Minecraft client) {
        clip.update(client, client.player.getVehicle() instanceof AbstractHorse);
    }
}

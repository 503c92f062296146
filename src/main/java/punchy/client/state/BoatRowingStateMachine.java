/*
 * Plays the looping boat_rowing clip while the player rides a boat and holds forward or back.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

public class BoatRowingStateMachine {
    private final MachineClip clip = new MachineClip("boat_rowing", true);

    public void tick(Minecraft client) {
        boolean rowing = client.player.getVehicle() instanceof AbstractBoat
                && (client.options.keyUp.isDown() || client.options.keyDown.isDown());
        clip.update(client, rowing);
    }
}

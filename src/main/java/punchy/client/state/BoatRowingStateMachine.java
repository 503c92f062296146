package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

/**
 * Loops the two-arm "boat_rowing" clip while the player rows a boat forward or back.
 * PunchyClient ticks it only while boat animations are enabled.
 */
public class BoatRowingStateMachine {
    private final MachineClip clip = new MachineClip("boat_rowing", true);

    public void tick(Minecraft client) {
        boolean rowing = client.player.getVehicle() instanceof AbstractBoat
                && (client.options.keyUp.isDown() || client.options.keyDown.isDown());
        clip.update(client, rowing);
    }
}

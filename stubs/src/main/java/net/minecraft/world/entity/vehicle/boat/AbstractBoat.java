// Stand-in for Minecraft 26.1 (net.minecraft.world.entity.vehicle.boat.AbstractBoat): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;

/** A boat: steered by its first rider's input (forward/back push, left/right turn), floating flat. */
public abstract class AbstractBoat extends Entity {
    protected AbstractBoat(Level level) {
        super(level);
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return new EntityDimensions(1.375F, 0.5625F, 0.5625F);
    }

    @Override
    protected double getPassengerRidingHeight() {
        return 0.3;
    }

    @Override
    public void tick() {
        super.tick();
        if (getFirstPassenger() instanceof LocalPlayer rider) {
            rider.input.tick();
            float turn = (rider.input.keyPresses.left() ? -1.0F : 0.0F) + (rider.input.keyPresses.right() ? 1.0F : 0.0F);
            setYRot(getYRot() + turn);
            float push = (rider.input.keyPresses.forward() ? 0.04F : 0.0F) - (rider.input.keyPresses.backward() ? 0.005F : 0.0F);
            float yaw = getYRot() * Mth.DEG_TO_RAD;
            setDeltaMovement(getDeltaMovement().add(-Mth.sin(yaw) * push, 0.0, Mth.cos(yaw) * push));
            rider.setYRot(rider.getYRot() + turn);
        }
        // Vertical motion is zeroed every tick, so this boat never falls or bobs, unlike
        // Minecraft, where boats have gravity and float on water.
        setDeltaMovement(getDeltaMovement().multiply(0.9, 0.0, 0.9));
        move(getDeltaMovement());
    }
}

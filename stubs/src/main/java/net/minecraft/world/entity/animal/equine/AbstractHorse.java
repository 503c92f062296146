// Stand-in for Minecraft 26.1 (net.minecraft.world.entity.animal.equine.AbstractHorse): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A rideable horse: walks where its rider steers (rider's yaw, forward/strafe input). */
public abstract class AbstractHorse extends LivingEntity {
    protected AbstractHorse(Level level) {
        super(level);
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return new EntityDimensions(1.3964844F, 1.6F, 1.52F);
    }

    @Override
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    @Override
    protected double getPassengerRidingHeight() {
        return 1.4;
    }

    @Override
    public float getSpeed() {
        // Fixed in this stub, whereas in the game each horse reads its own movement speed
        // attribute.
        return 0.225F;
    }

    @Override
    public void aiStep() {
        if (getFirstPassenger() instanceof LocalPlayer rider) {
            setYRot(rider.getYRot());
            xxa = rider.xxa * 0.5F;
            zza = rider.zza <= 0.0F ? rider.zza * 0.25F : rider.zza;
        } else {
            xxa = 0.0F;
            zza = 0.0F;
        }
        travel(new Vec3(xxa, 0.0, zza));
    }
}

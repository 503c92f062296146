// Stand-in for Minecraft 26.1 (net.minecraft.world.entity.projectile.FishingHook): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.level.Level;

/** A cast fishing bobber; the owner's {@code fishing} field points at it until it is reeled in. */
public class FishingHook extends Entity {
    private final Player owner;

    public FishingHook(Player owner, Level level) {
        super(level);
        this.owner = owner;
        owner.fishing = this;
        setPos(owner.getEyePosition().add(owner.getLookAngle().scale(3.0)));
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return new EntityDimensions(0.25F, 0.25F, 0.2125F);
    }

    /** Reeled in when the owner no longer holds a rod or is over 32 blocks away. */
    @Override
    public void tick() {
        super.tick();
        boolean rod = owner.getMainHandItem().getItem() instanceof FishingRodItem
                || owner.getOffhandItem().getItem() instanceof FishingRodItem;
        if (!rod || owner.isRemoved() || owner.position().distanceToSqr(position()) > 1024.0) {
            discard();
        }
    }

    @Override
    public void discard() {
        super.discard();
        if (owner.fishing == this) {
            owner.fishing = null;
        }
    }
}

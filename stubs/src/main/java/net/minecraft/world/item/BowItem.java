// Stand-in for Minecraft 26.1 (net.minecraft.world.item.BowItem): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A bow: drawn while held, shoots an arrow on release. */
public class BowItem extends Item {
    public BowItem(Properties properties) {
        super(properties.use(ItemUseAnimation.BOW, 72000));
    }

    /** Draw power 0..1 after the given draw ticks (full after 20). */
    public static float getPowerForTime(int ticks) {
        float f = ticks / 20.0F;
        f = (f * f + f * 2.0F) / 3.0F;
        return Math.min(f, 1.0F);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (!player.getAbilities().instabuild && player.getProjectile(player.getItemInHand(hand)).isEmpty()) {
            return InteractionResult.FAIL;
        }
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!(entity instanceof Player player)) {
            return false;
        }
        ItemStack ammo = player.getProjectile(stack);
        if (ammo.isEmpty() || getPowerForTime(getUseDuration(stack, entity) - timeLeft) < 0.1F) {
            return false;
        }
        ammo.consume(1, player);
        return true;
    }
}

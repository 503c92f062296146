// Stand-in for Minecraft 26.1 (net.minecraft.world.item.CrossbowItem): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;

/** A crossbow: charged while held, loaded on release after the charge time, fired by the next use. */
public class CrossbowItem extends Item {
    public CrossbowItem(Properties properties) {
        super(properties.use(ItemUseAnimation.CROSSBOW, 0));
    }

    public static boolean isCharged(ItemStack stack) {
        return !stack.getOrDefault(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY).isEmpty();
    }

    /** Ticks to charge: 25, less 5 per Quick Charge level. */
    public static int getChargeDuration(ItemStack stack, LivingEntity entity) {
        int quickCharge = stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(Enchantments.QUICK_CHARGE);
        return Math.max(0, 25 - 5 * quickCharge);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return getChargeDuration(stack, entity) + 3;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (isCharged(stack)) {
            // Firing only clears the loaded projectile here and spawns no arrow or rocket, whereas
            // the game's crossbow shoots what it holds and takes durability damage.
            stack.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY);
            return InteractionResult.CONSUME;
        }
        if (player.getProjectile(stack).isEmpty()) {
            return InteractionResult.FAIL;
        }
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        int ticks = getUseDuration(stack, entity) - timeLeft;
        int charge = getChargeDuration(stack, entity);
        if (ticks < charge || isCharged(stack) || !(entity instanceof Player player)) {
            return false;
        }
        ItemStack ammo = player.getProjectile(stack);
        if (ammo.isEmpty()) {
            return false;
        }
        // Only one projectile is loaded, even with Multishot, which in the game loads three.
        ItemStack loaded = player.getAbilities().instabuild ? ammo.copyWithCount(1) : ammo.split(1);
        stack.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.of(loaded));
        return true;
    }

    @Override
    public boolean useOnRelease(ItemStack stack) {
        return true;
    }
}

// Stand-in for Minecraft 26.1 (net.minecraft.world.item.TridentItem): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;

/** A trident: raised while held, thrown (or riptide-launched in water or rain) on release after 10 ticks. */
public class TridentItem extends Item {
    public static final int THROW_THRESHOLD_TIME = 10;

    public TridentItem(Properties properties) {
        super(properties.use(ItemUseAnimation.TRIDENT, 72000));
    }

    private static int riptide(ItemStack stack) {
        return stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(Enchantments.RIPTIDE);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (riptide(player.getItemInHand(hand)) > 0 && !player.isInWaterOrRain()) {
            return InteractionResult.FAIL;
        }
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (getUseDuration(stack, entity) - timeLeft < THROW_THRESHOLD_TIME) {
            return false;
        }
        if (riptide(stack) > 0) {
            return entity.isInWaterOrRain();
        }
        // No thrown trident is spawned and no durability is used; the stack just shrinks unless
        // the entity has infinite materials, whereas the game throws a trident entity.
        stack.consume(1, entity);
        return true;
    }
}

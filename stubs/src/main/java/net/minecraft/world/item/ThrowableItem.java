// The stand-in host's own class, not in Minecraft 26.1: one class for vanilla's thrown items (SnowballItem, EggItem, ...); not Mojang code.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Snowballs, eggs, pearls, eyes of ender, thrown potions, bottles o' enchanting: one is thrown per use. */
public class ThrowableItem extends Item {
    private final int cooldownTicks;

    public ThrowableItem(Properties properties, int cooldownTicks) {
        super(properties);
        this.cooldownTicks = cooldownTicks;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (cooldownTicks > 0) {
            player.getCooldowns().addCooldown(stack, cooldownTicks);
        }
        // Spawns no projectile, unlike vanilla; it only uses one up.
        stack.consume(1, player);
        return InteractionResult.SUCCESS;
    }
}

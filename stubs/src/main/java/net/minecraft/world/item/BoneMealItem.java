// Stand-in for Minecraft 26.1 (net.minecraft.world.item.BoneMealItem): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;

/** Bone meal: used up on a block it can grow. */
public class BoneMealItem extends Item {
    public BoneMealItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!context.getLevel().getBlockState(context.getClickedPos()).getBlock().isBonemealable()) {
            return InteractionResult.PASS;
        }
        context.getItemInHand().consume(1, context.getPlayer());
        return InteractionResult.SUCCESS;
    }
}

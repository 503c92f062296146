// Stand-in for Minecraft 26.1 (net.minecraft.world.item.FishingRodItem): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.level.Level;

/** A fishing rod: each use casts a hook or reels it back in. */
public class FishingRodItem extends Item {
    public FishingRodItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (player.fishing != null) {
            player.fishing.discard();
        } else {
            new FishingHook(player, level);
        }
        return InteractionResult.SUCCESS;
    }
}

package punchy.mixin.client.accessor;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the player's fishing bobber (non-null while one is out). */
@Mixin(Player.class)
public interface PlayerFishingAccessor {
    @Accessor("fishing")
    FishingHook punchy$getFishing();
}

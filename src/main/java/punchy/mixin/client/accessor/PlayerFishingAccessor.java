/*
 * Generated getter for Player's private fishing field, used by casting a Player to this interface.
 */
package punchy.mixin.client.accessor;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Player.class)
public interface PlayerFishingAccessor {
    @Accessor("fishing")
    FishingHook punchy$getFishing();
}

/*
 * Intercepts the start of every living-entity arm swing on the client and decides, only for the
 * local player, whether that swing is recorded in AttackActionTracker. While the spatial GUI
 * compat layer is handling a screen, client-initiated swings are cancelled outright. Otherwise a
 * swing is passed over without recording when it looks like part of a use action or is a non-spear
 * swing at a targeted block.
 */
package punchy.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.state.AttackActionTracker;
import punchy.client.state.SpearStateMachine;
import punchy.client.state.UseActionTracker;
import punchy.compat.SpatialGuiCompat;

@Mixin(LivingEntity.class)
public class LivingEntitySwingMixin {
  /**
   * 250,000,000 ns is 250 ms; a swing within that window after a recorded use counts as part of
   * the use.
   */
  private static final long USE_SWING_GUARD_NANOS = 250_000_000L;

  @Inject(method = "swing(Lnet/minecraft/world/InteractionHand;Z)V", at = @At("HEAD"), cancellable = true)
  private void punchy$onSwing(InteractionHand hand, boolean fromServer, CallbackInfo ci) {
    Minecraft mc = Minecraft.getInstance();
    if (mc == null || mc.player == null) {
      return;
    }
    // The hook fires for every LivingEntity, so other mobs and remote players return here
    // untouched.
    if (((Object) this) != mc.player) {
      return;
    }
    if (SpatialGuiCompat.isHandlingScreen(mc)) {
      // Only client-initiated swings are cancelled; swings with fromServer true still run.
      if (!fromServer) {
        ci.cancel();
      }
      return;
    }
    if (UseActionTracker.peekTrigger() != null) {
      return;
    }
    if (UseActionTracker.wasRecentUse(USE_SWING_GUARD_NANOS)) {
      return;
    }
    // Holding use without attack marks the swing as use-driven, even when no use was recorded yet.
    if (mc.options != null && mc.options.keyUse.isDown() && !mc.options.keyAttack.isDown()) {
      return;
    }
    if (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK
        && shouldIgnoreBlockSwing(mc.player.getItemInHand(hand))) {
      return;
    }
    AttackActionTracker.recordAttack(hand);
  }

  private static boolean shouldIgnoreBlockSwing(ItemStack stack) {
    return !SpearStateMachine.isSpearStack(stack);
  }
}

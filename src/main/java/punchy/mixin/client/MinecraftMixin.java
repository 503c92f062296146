/*
 * Hooks three points of the client's input handling to feed the action trackers. When the drop key
 * makes the player drop an item, the main-hand stack is snapshotted and a DROP_ITEM use is
 * recorded before the drop runs. Around startAttack, the head opens a new input gesture and notes
 * a critical-hit candidate. The return hook then uses vanilla's result and the crosshair target to
 * decide whether to record an attack, keep the pending critical or clear it.
 */
package punchy.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.state.AttackActionTracker;
import punchy.client.state.MiningActionTracker;
import punchy.client.state.MiningStateMachine;
import punchy.client.state.UseActionTracker;
import punchy.client.state.UseItemStateMachine;
import punchy.config.PunchyTuningConfig;

@Mixin(Minecraft.class)
public class MinecraftMixin {
  /**
   * Injected just before the LocalPlayer.drop call, so the captured stack is still the one in hand
   * before anything leaves it.
   */
  @Inject(method = "handleKeybinds",
      at = @At(value = "INVOKE",
          target = "Lnet/minecraft/client/player/LocalPlayer;drop(Z)Z"))
  private void punchy$onDropKeyUse(CallbackInfo ci) {
    Minecraft mc = (Minecraft) (Object) this;
    if (mc.player == null) {
      return;
    }

    LocalPlayer player = mc.player;
    ItemStack stack = player.getMainHandItem();
    // An empty hand records nothing, so no DROP_ITEM use exists for it.
    if (stack == null || stack.isEmpty()) {
      return;
    }

    UseItemStateMachine.capturePendingDropSnapshot(InteractionHand.MAIN_HAND, stack);
    UseActionTracker.recordUse(InteractionHand.MAIN_HAND, UseActionTracker.TriggerType.DROP_ITEM);
  }

  /**
   * Runs before vanilla's attack logic, so the gesture and critical candidate exist before
   * anything startAttack triggers reaches the trackers.
   */
  @Inject(method = "startAttack", at = @At("HEAD"))
  private void punchy$onStartAttackHead(CallbackInfoReturnable<Boolean> cir) {
    Minecraft mc = (Minecraft) (Object) this;
    AttackActionTracker.beginInputGesture();
    AttackActionTracker.recordCriticalCandidate(mc);
  }

  @Inject(method = "startAttack", at = @At("RETURN"))
  private void punchy$onStartAttackReturn(CallbackInfoReturnable<Boolean> cir) {
    Minecraft mc = (Minecraft) (Object) this;
    // Computed before the branch because both paths use it: a block target with a main-hand stack
    // whose mining animation the tuning config disables.
    boolean disabledMiningBlock = mc.player != null
        && mc.hitResult != null
        && mc.hitResult.getType() == HitResult.Type.BLOCK
        && PunchyTuningConfig.isMiningAnimationDisabledForStack(mc.player.getMainHandItem());
    if (cir.getReturnValue() != null && cir.getReturnValue()) {
      // A block hit whose animation belongs to the mining state machine is not recorded as an attack.
      if (mc.player != null
          && mc.hitResult != null
          && mc.hitResult.getType() == HitResult.Type.BLOCK
          && MiningStateMachine.ownsBlockAnimation(mc.player.getMainHandItem())) {
        AttackActionTracker.clearPendingCritical();
        return;
      }
      // With that animation disabled, a block hit that is part of active mining or of the current
      // gesture's mining is not recorded, and the pending critical is left in place.
      if (disabledMiningBlock && (MiningActionTracker.isMiningActive()
          || MiningActionTracker.belongsToCurrentInputGesture())) {
        return;
      }
      AttackActionTracker.recordAttack();
    } else {
      // On a false or null return the pending critical is dropped, except for a disabled-mining
      // block hit, where it is kept.
      if (!disabledMiningBlock) {
        AttackActionTracker.clearPendingCritical();
      }
    }
  }
}

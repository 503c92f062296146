/*
 * Hooks the client's item, block and entity use calls to feed the use tracking state. At the head
 * of each item or block use, the held stack is snapshotted into UseItemStateMachine. Block uses
 * also record a fallback use and a close-animation candidate before the game acts. At return, a
 * result that consumes the action confirms the use through recordUse. Otherwise the hand's
 * fallback is discarded, except that block uses still count when a bone meal snapshot is pending
 * or bone meal is in hand. Entity interactions are only ever recorded, never discarded.
 */
package punchy.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.state.UseActionTracker;
import punchy.client.state.UseItemStateMachine;

/**
 * Records item, block and entity interactions for the use action tracker.
 */
@Mixin(MultiPlayerGameMode.class)
public class MultiPlayerGameModeMixin {

    @Inject(
        method = "useItem",
        at = @At("HEAD")
    )
    private void punchy$onUseItemHead(Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir) {
        // A null player yields an empty stack, so a snapshot is still taken.
        ItemStack stack = player == null ? ItemStack.EMPTY : player.getItemInHand(hand);
        UseItemStateMachine.capturePendingThrowableSnapshot(hand, stack);
    }

    @Inject(
        method = "useItemOn",
        at = @At("HEAD")
    )
    private void punchy$onUseItemOnHead(LocalPlayer player, InteractionHand hand, BlockHitResult hit, CallbackInfoReturnable<InteractionResult> cir) {
        // The hand is also checked here, since getItemInHand needs a hand.
        ItemStack stack = player == null || hand == null ? ItemStack.EMPTY : player.getItemInHand(hand);
        UseItemStateMachine.capturePendingBoneMealUseOnSnapshot(hand, stack);
        // Recorded before the game resolves the use, so the return hook can confirm or drop it.
        UseActionTracker.recordFallbackUse(hand, UseActionTracker.TriggerType.USE_ITEM_ON, hit);
        UseItemStateMachine.captureCloseAnimationCandidate(Minecraft.getInstance(), hand, hit);
    }

    @Inject(
        method = "useItemOn",
        at = @At("RETURN")
    )
    private void punchy$onUseItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit, CallbackInfoReturnable<InteractionResult> cir) {
        InteractionResult result = cir.getReturnValue();
        if (shouldTrackUse(result)) {
            UseActionTracker.recordUse(hand, UseActionTracker.TriggerType.USE_ITEM_ON, hit);
        } else if (!UseItemStateMachine.hasPendingBoneMealUseOnSnapshot(hand) && !isBoneMealUse(player, hand)) {
            UseActionTracker.discardFallbackForHand(hand);
        } else {
            // Bone meal uses that the game did not report as consuming are still counted as uses.
            UseActionTracker.recordUse(hand, UseActionTracker.TriggerType.USE_ITEM_ON, hit);
        }
    }

    @Inject(
        method = "useItem",
        at = @At("RETURN")
    )
    private void punchy$onUseItem(Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir) {
        InteractionResult result = cir.getReturnValue();
        if (shouldTrackUse(result)) {
            UseActionTracker.recordUse(hand, UseActionTracker.TriggerType.USE_ITEM);
        } else {
            // Unlike block uses, item uses have no bone meal exception.
            UseActionTracker.discardFallbackForHand(hand);
        }
    }

    @Inject(
        method = "interact",
        at = @At("RETURN")
    )
    private void punchy$onInteract(Player player, Entity entity, EntityHitResult hit, InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir) {
        InteractionResult result = cir.getReturnValue();
        // Entity interactions have no fallback, so a failed result leaves the tracker untouched.
        if (shouldTrackUse(result)) {
            UseActionTracker.recordUse(hand, UseActionTracker.TriggerType.INTERACT);
        }
    }

    private boolean shouldTrackUse(InteractionResult result) {
        // A null result counts as not consuming the action.
        return result != null && result.consumesAction();
    }

    private boolean isBoneMealUse(Player player, InteractionHand hand) {
        if (player == null || hand == null) {
            return false;
        }
        // This reads the hand after the call returns, so it can differ from the snapshot taken at
        // the head.
        ItemStack stack = player.getItemInHand(hand);
        return stack != null && stack.is(Items.BONE_MEAL);
    }
}

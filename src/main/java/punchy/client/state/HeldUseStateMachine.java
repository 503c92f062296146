/*
 * Each tick checks whether the player is using a matching item in a hand that is not blacklisted.
 * If not, it ends a running hold. Otherwise it marks that hand with the persistent "useItem" type
 * and starts the clip whenever this machine no longer owns the pose handler's playback. Ownership
 * means both the clip object and the playback id recorded inside the deferred request still match,
 * so a playback that another source replaced is never stopped from here. Switching hands stops the
 * old hold before the new one starts, and subclasses supply only the item test, the type name and
 * the intent source.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

/**
 * Plays a held pose on the main pose handler for as long as the player uses a kind of item (spear charge,
 * shield block), and blends it out on release.
 */
abstract class HeldUseStateMachine {
    /**
     * Type name used both to find the stack's tuning entry and to resolve the built-in fallback
     * clip.
     */
    private final String type;
    private final AnimationIntentCoordinator.Source source;
    private boolean wasUsing;
    private InteractionHand activeHand;
    private AnimationClip activeClip;
    /**
     * Playback id captured when the request actually ran; together with activeClip it proves the
     * handler still plays this hold.
     */
    private long activePlaybackId;

    HeldUseStateMachine(String type, AnimationIntentCoordinator.Source source) {
        this.type = type;
        this.source = source;
    }

    abstract boolean isUseStack(ItemStack stack);

    public void tick(Minecraft client) {
        boolean using = client.player.isUsingItem() && isUseStack(client.player.getUseItem());
        InteractionHand hand = client.player.getUsedItemHand();
        if (!using || PunchyAnimationManager.isHandBlacklisted(client, hand)) {
            if (wasUsing) {
                stop();
            }
            return;
        }
        // While an equip animation runs and cannot be aborted for this hand, state is left
        // untouched and the next tick tries again.
        if (HandEquipStateMachine.isEquipInProgress() && !HandEquipStateMachine.abortEquipForAction(client, hand)) {
            return;
        }
        if (wasUsing && activeHand != hand) {
            stop();
        }
        ItemAnimationManager.setPersistentType(hand, "useItem", Boolean.TRUE, true);
        wasUsing = true;
        activeHand = hand;
        // Restarts the hold whenever ownership was lost, so a long shield block interrupted by
        // another clip resumes on the following tick.
        if (!ownsPlayback()) {
            play(client, hand, client.player.getUseItem());
        }
    }

    private void play(Minecraft client, InteractionHand hand, ItemStack stack) {
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, type);
        CustomAnimationResolver.ClipLookup lookup =
                CustomAnimationResolver.resolveNamedOrTypeFallback(stack, type, entry, client, hand);
        // A named or configured clip wins; otherwise the built-in handed clip for the type, picked
        // with the stack's preferred mix option.
        AnimationClip clip = lookup.clip() != null ? lookup.clip() : PunchyAnimationManager.resolveHandedClip(
                type, client, hand, PunchyTuningConfig.getMixPreferredOptionForStack(stack));
        if (clip == null) {
            return;
        }
        boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, clip, 0.0f);
        // A dual-handed clip gets a null arm; otherwise the arm of the hand doing the use.
        HumanoidArm arm = dualHanded ? null : PunchyAnimationManager.getUseArm(client, hand);
        boolean hold = clip.isHoldOnLastFrame();
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        PunchyTuningConfig.CustomAnimationEntry playbackEntry = lookup.entry();
        AnimationIntentCoordinator.request(source, () -> {
            PoseHandler poseHandler = PunchyAnimationManager.POSE_HANDLER;
            PunchyAnimationManager.setSourceHand(client, hand);
            poseHandler.setActiveArm(arm);
            // A clip that holds on its last frame is not looped, so it stays in the held pose
            // until stop().
            poseHandler.setLooping(!hold);
            CustomAnimationResolver.playConfiguredClip(clip, playbackEntry, speedMultiplier, false, hold);
            // Set inside the request, so ownership is claimed only once the coordinator runs it.
            activeClip = clip;
            activePlaybackId = poseHandler.getPlaybackId();
        });
    }

    private boolean ownsPlayback() {
        PoseHandler poseHandler = PunchyAnimationManager.POSE_HANDLER;
        return activeClip != null && poseHandler.isPlaying()
                && poseHandler.getCurrentClip() == activeClip
                && poseHandler.getPlaybackId() == activePlaybackId;
    }

    private void stop() {
        if (ownsPlayback()) {
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            PunchyAnimationManager.clearSourceHand();
        }
        // Cleared even when playback was already lost, so the persistent type never outlives the
        // use.
        if (activeHand != null) {
            ItemAnimationManager.clearPersistentType(activeHand, "useItem");
        }
        wasUsing = false;
        activeHand = null;
        activeClip = null;
    }
}

package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

/**
 * Per-tick client state for bow use. While the bow is drawn, it keeps the draw clip playing and
 * records the draw progress and stack. When use ends with enough power, it plays a "use_bow_shot"
 * release clip, and it tracks that clip until it ends or is interrupted.
 */
public class BowStateMachine {
    private static final float MIN_SHOT_POWER = 0.1F;
    private static final float VARIATION_BLEND_SECONDS = 0.25F;
    private static final float RELEASE_BLEND_SECONDS = 0.05F;
    private boolean wasUsing;
    private AnimationClip activeClip;
    private InteractionHand lastUsedHand;
    private int lastDrawTicks;
    private ItemStack lastBowStack = ItemStack.EMPTY;
    private AnimationClip releaseClip;
    private InteractionHand releaseHand;
    private ItemStack releaseStack = ItemStack.EMPTY;
    private PunchyTuningConfig.CustomAnimationEntry releaseEntry;
    private long releasePlaybackId;
    private float releaseSpeedMultiplier;

    public void tick(Minecraft client) {
        if (client == null || client.player == null) {
            clearReleasePlayback();
            return;
        }

        ItemStack usingStack = client.player.getUseItem();
        boolean isBow = usingStack.getItem() instanceof BowItem;
        boolean useDown = client.options != null && client.options.keyUse.isDown();
        // The use key must also be held, so letting go of the key is treated as a release even
        // while the player still reports using the item.
        boolean usingBow = client.player.isUsingItem() && isBow && useDown;
        InteractionHand usedHand = client.player.getUsedItemHand();

        // Per-hand blacklist gate. A blacklisted hand keeps Vanilla
        // rendering, so its bow-use handling is skipped entirely, including
        // any active draw/release. Evaluated before the equip gate so a bow
        // drawn in a blacklisted hand never waits on an equip.
        if (usingBow && PunchyAnimationManager.isHandBlacklisted(client, usedHand)) {
            // Drop the in-progress draw/release this tick with a blend-out.
            clearReleasePlayback();
            if (wasUsing) {
                PoseHandler poseHandler = PunchyAnimationManager.POSE_HANDLER;
                poseHandler.setLooping(false);
                poseHandler.stopImmediateWithBlendOut();
                activeClip = null;
                PunchyAnimationManager.clearSourceHand();
            }
            wasUsing = false;
            return;
        }

        // An equip in progress blocks the draw unless it can be aborted in
        // favour of this action.
        if (usingBow && HandEquipStateMachine.isEquipInProgress()
                && !HandEquipStateMachine.abortEquipForAction(client, usedHand)) {
            return;
        }

        if (usingBow) {
            // Draw owns the arms again: discard any in-progress shot playback.
            clearReleasePlayback();
            int useDuration = usingStack.getUseDuration(client.player);
            // Elapsed draw ticks. For example, a duration of 72000 with 71980 remaining gives 20
            // ticks, and BowItem.getPowerForTime(20) is 1.0 (full power).
            lastDrawTicks = useDuration - client.player.getUseItemRemainingTicks();
            // Copied because the use item is no longer available on the tick the draw ends, and
            // the release still needs this stack.
            lastBowStack = usingStack.copy();
            ItemAnimationManager.setPersistentType(usedHand, "useItem", Boolean.TRUE, true);
            if (wasUsing && lastUsedHand != null && lastUsedHand != usedHand) {
                PoseHandler poseHandler = PunchyAnimationManager.POSE_HANDLER;
                poseHandler.setLooping(false);
                // Hand switch: stop the current draw right away.
                poseHandler.stopImmediateWithBlendOut();
                activeClip = null;
                PunchyAnimationManager.clearSourceHand();
                HandEquipStateMachine.requestRenderedSync();
            }
            // A mid-draw hand switch may have cleared the draw pose above;
            // the playback is started again below (activeClip is null).
            BowSelection selection = resolveBowClip(client, usedHand, usingStack);
            if (selection.clip() != null) {
                // Skip restarting when the same clip is already running for the same hand, so the
                // draw is not reset every tick.
                boolean sameClipPlaying = wasUsing && lastUsedHand == usedHand
                        && PunchyAnimationManager.POSE_HANDLER.isPlaying()
                        && activeClip == selection.clip();
                if (!sameClipPlaying) {
                    playBow(client, usedHand, selection);
                }
            }
        } else if (wasUsing) {
            clearReleasePlayback();
            // Clear the use state right away; the release plays independently.
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
            ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
            PoseHandler poseHandler = PunchyAnimationManager.POSE_HANDLER;
            // Stop looping: if hold_on_last_frame was false, we want the playback to stop
            // and blend out, allowing idle to resume. If it was true (last frame held infinitely),
            // the idle clip won't be playing anyway, so we don't care about resuming it.
            poseHandler.setLooping(false);
            // lastUsedHand, lastBowStack and lastDrawTicks still hold the previous tick's values
            // here; they are only reset at the end of tick(), so this must run before that reset.
            if (!playReleaseShot(client, lastUsedHand, lastBowStack, lastDrawTicks)) {
                finishDrawWithoutShot(poseHandler);
                PunchyAnimationManager.clearSourceHand();
            }
            activeClip = null;
            lastUsedHand = null;
        } else {
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
            ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
            updateReleaseShot(client);
        }
        // These fields describe this tick's state and are read by the next tick to detect a start,
        // a hand switch or a release.
        wasUsing = usingBow;
        lastUsedHand = usingBow ? usedHand : null;
        if (!usingBow) {
            lastDrawTicks = 0;
            lastBowStack = ItemStack.EMPTY;
        }
    }

    void finishDrawWithoutShot(PoseHandler poseHandler) {
        // No shot follows: drop any release tracking and fade the draw out.
        clearReleasePlayback();
        poseHandler.setLooping(false);
        poseHandler.stopImmediateWithSmoothBlendOut(VARIATION_BLEND_SECONDS);
    }

    private void playBow(Minecraft client, InteractionHand hand, BowSelection selection) {
        AnimationClip clip = selection.clip();
        boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, clip, 0.0F);
        HumanoidArm arm = dualHanded ? null : PunchyAnimationManager.getUseArm(client, hand);
        // A variation clip blends in when the draw starts fresh or after a hand change.
        boolean startingWithVariation = selection.variation()
                && (!wasUsing || lastUsedHand != hand || activeClip == null);
        boolean switchingDrawClip = wasUsing && lastUsedHand == hand
                && activeClip != null && activeClip != clip;
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.TWO_HANDED_USE, () -> {
            PoseHandler poseHandler = PunchyAnimationManager.POSE_HANDLER;
            PunchyAnimationManager.setSourceHand(client, hand);
            poseHandler.setActiveArm(arm);
            poseHandler.setFrozen(false);
            playDrawPlayback(poseHandler, clip, switchingDrawClip, startingWithVariation);
        });
    }

    void playDrawPlayback(PoseHandler poseHandler, AnimationClip clip,
            boolean switchingDrawClip, boolean startingWithVariation) {
        boolean hold = clip.isHoldOnLastFrame();
        // Playback runs at the inverse of the global animation speed. For example, 0.5 gives 2.0.
        // The 0.01 floor keeps a zero or negative speed from dividing by zero; the result is
        // capped at 100.
        float speedMultiplier = 1.0F / Math.max(0.01F, PunchyAnimationManager.ANIMATION_SPEED);
        float nextTime = 0.0F;
        float nextExpressionTime = 0.0F;
        // When switching draw clips mid-draw, pose and expression continue
        // from the current playhead; otherwise they start at the draw progress.
        boolean continuingAction = switchingDrawClip && poseHandler.isPlaying()
                && poseHandler.getCurrentClip() == activeClip;
        if (continuingAction) {
            nextTime = poseHandler.getCurrentTime();
            nextExpressionTime = poseHandler.getExpressionTime();
        } else if (switchingDrawClip && clip.getLength() > 0.0F) {
            // Ticks to seconds at 20 ticks per second, clamped to the clip length. For example, 30
            // ticks gives 1.5 s.
            nextTime = Math.min(clip.getLength(), lastDrawTicks / 20.0F);
            nextExpressionTime = nextTime;
        }
        // Any clip already playing or blending out is crossfaded over 0.25 s instead of being cut.
        if (switchingDrawClip || startingWithVariation || poseHandler.isPlaying() || poseHandler.isBlendOutActive()) {
            poseHandler.setBlendInDurationNext(VARIATION_BLEND_SECONDS);
            poseHandler.setBlendInEasingNext(PoseHandler.BlendInEasing.SMOOTH);
            poseHandler.setBlendInRealTimeNext();
            poseHandler.playVariationAtTime(clip, speedMultiplier, hold, nextTime, nextExpressionTime, continuingAction);
        } else {
            poseHandler.play(clip, speedMultiplier, true, hold);
        }
        // A clip that holds its last frame must not loop; any other draw clip loops until release.
        poseHandler.setLooping(!hold);
        activeClip = clip;
    }

    private BowSelection resolveBowClip(Minecraft client, InteractionHand hand, ItemStack usingStack) {
        PunchyTuningConfig.CustomAnimationEntry entry =
                CustomAnimationResolver.findEntry(usingStack, "use_bow");
        PunchyTuningConfig.AnimationVariation variation =
                CustomAnimationResolver.selectVariation(entry, client);
        CustomAnimationResolver.ClipLookup selection =
                CustomAnimationResolver.resolveNamedOrTypeFallback(usingStack, "use_bow", entry, client, hand);
        if (selection.clip() != null) {
            // The selection counts as a variation only when the resolved clip name equals the
            // trimmed name of the chosen variation.
            boolean variationResolved = variation != null && variation.name != null
                    && variation.name.trim().equals(selection.resolvedName());
            return new BowSelection(selection.clip(), variationResolved);
        }
        // No custom clip: fall back to the handed clip lookup with the
        // stack's preferred mix option.
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(usingStack);
        return new BowSelection(
                PunchyAnimationManager.resolveHandedClip("use_bow", client, hand, preferredOption),
                false);
    }

    private boolean playReleaseShot(Minecraft client, InteractionHand hand, ItemStack stack, int drawTicks) {
        // Under vanilla's power curve, MIN_SHOT_POWER 0.1 needs at least 3 draw ticks. Two ticks
        // give about 0.07 power and produce no shot animation.
        if (client == null || client.player == null || hand == null || stack.isEmpty()
                || BowItem.getPowerForTime(drawTicks) < MIN_SHOT_POWER) {
            return false;
        }
        // With no ammunition and outside creative (instabuild), no arrow is fired, so no shot is
        // shown.
        if (client.player.getProjectile(stack).isEmpty() && !client.player.getAbilities().instabuild) {
            return false;
        }
        PunchyTuningConfig.CustomAnimationEntry entry =
                CustomAnimationResolver.findEntry(stack, "use_bow_shot");
        // Without a "use_bow_shot" entry, the draw just fades out through finishDrawWithoutShot.
        if (entry == null) {
            return false;
        }
        CustomAnimationResolver.ClipLookup selection =
                CustomAnimationResolver.resolveNamedOrTypeFallback(stack, "use_bow_shot", entry, client, hand);
        AnimationClip clip = selection.clip();
        if (clip == null) {
            return false;
        }
        AnimationClip requestedClip = clip;
        boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, clip, 0.0F);
        HumanoidArm arm = dualHanded ? null : PunchyAnimationManager.getUseArm(client, hand);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.TWO_HANDED_USE, () -> {
            PunchyAnimationManager.setSourceHand(client, hand);
            PoseHandler poseHandler = PunchyAnimationManager.POSE_HANDLER;
            poseHandler.setActiveArm(arm);
            startReleasePlayback(poseHandler, requestedClip, speedMultiplier);
            // Only track playbacks the handler actually accepted.
            if (isReleasePlaying(poseHandler)) {
                releaseHand = hand;
                releaseStack = stack.copy();
                releaseEntry = entry;
            }
        });
        // Returns true once the release is requested, even if the pose handler later refuses the
        // clip. The caller then does not run the fallback fade-out.
        return true;
    }

    private void updateReleaseShot(Minecraft client) {
        PoseHandler poseHandler = PunchyAnimationManager.POSE_HANDLER;
        // Release tracking ends when the clip stopped or was replaced, when an equip starts, when
        // the hand becomes blacklisted, or when the item in that hand changes.
        if (!isReleasePlaying(poseHandler) || releaseHand == null || releaseEntry == null
                || HandEquipStateMachine.isEquipInProgress()
                || PunchyAnimationManager.isHandBlacklisted(client, releaseHand)
                || releaseStack.getItem() != client.player.getItemInHand(releaseHand).getItem()) {
            clearReleasePlayback();
            return;
        }
        CustomAnimationResolver.ClipLookup selection =
                CustomAnimationResolver.resolveNamedOrTypeFallback(releaseStack, "use_bow_shot", releaseEntry, client, releaseHand);
        AnimationClip next = selection.clip();
        // The variation is unchanged, so nothing is requested.
        if (next == null || next == releaseClip) return;
        // Capture the current clip and hand for the deferred action.
        AnimationClip expected = releaseClip;
        InteractionHand hand = releaseHand;
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.ACTION_VARIATION, () -> {
            // Re-check at apply time: the release playback may have been
            // cleared or replaced since the request was scheduled.
            if (!isReleasePlaying(poseHandler) || releaseClip != expected) {
                return;
            }
            boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, next, poseHandler.getCurrentTime());
            PunchyAnimationManager.setSourceHand(client, hand);
            poseHandler.setActiveArm(dualHanded ? null : PunchyAnimationManager.getUseArm(client, hand));
            switchReleaseVariation(poseHandler, next);
        });
    }

    /**
     * Also called after a refused start. Clearing first means isReleasePlaying stays false in that
     * case.
     */
    void startReleasePlayback(PoseHandler poseHandler, AnimationClip clip, float speedMultiplier) {
        // Drop any previous release tracking first so that a refused
        // playback is not mistaken for the prior shot.
        clearReleasePlayback();
        // Short blend-in from the current pose into the shot.
        poseHandler.setBlendInDurationNext(RELEASE_BLEND_SECONDS);
        poseHandler.setBlendInEasingNext(PoseHandler.BlendInEasing.SMOOTH);
        poseHandler.setBlendInRealTimeNext();
        poseHandler.playAtTimeWithBlendFromCurrent(clip, speedMultiplier, false, 0.0F);
        // A shot clip plays once and is never looped.
        poseHandler.setLooping(false);
        // Only claim the playback when the handler is actually playing this clip.
        if (poseHandler.isPlaying() && poseHandler.getCurrentClip() == clip) {
            releaseClip = clip;
            // The playback id separates this playback from a later replay of the same clip by
            // another source.
            releasePlaybackId = poseHandler.getPlaybackId();
            releaseSpeedMultiplier = speedMultiplier;
        }
    }

    /**
     * All three checks must match. Another playback of the same clip object, with a different id,
     * is not treated as this shot.
     */
    boolean isReleasePlaying(PoseHandler poseHandler) {
        return releaseClip != null && poseHandler.isPlaying()
                && poseHandler.getCurrentClip() == releaseClip
                && poseHandler.getPlaybackId() == releasePlaybackId;
    }

    boolean switchReleaseVariation(PoseHandler poseHandler, AnimationClip next) {
        // Only switch a playback this shot owns.
        if (!isReleasePlaying(poseHandler) || next == null || next == releaseClip) {
            return false;
        }
        // The new variation continues from the current playhead, so the shot does not restart.
        float time = poseHandler.getCurrentTime();
        float expressionTime = poseHandler.getExpressionTime();
        poseHandler.setBlendInDurationNext(VARIATION_BLEND_SECONDS);
        poseHandler.setBlendInEasingNext(PoseHandler.BlendInEasing.SMOOTH);
        poseHandler.setBlendInRealTimeNext();
        poseHandler.playVariationAtTime(next, releaseSpeedMultiplier, false, time, expressionTime, true);
        poseHandler.setLooping(false);
        // The handler refused the switch, so releaseClip keeps pointing at the old clip.
        if (poseHandler.getCurrentClip() != next) {
            return false;
        }
        releaseClip = next;
        return true;
    }

    private void clearReleasePlayback() {
        releaseClip = null;
        releaseHand = null;
        releaseStack = ItemStack.EMPTY;
        releaseEntry = null;
        releasePlaybackId = 0L;
        // 1.0 is the neutral speed for the next release.
        releaseSpeedMultiplier = 1.0F;
    }

    private record BowSelection(AnimationClip clip, boolean variation) {
    }
}

/*
 * Drives client-side crossbow animations on the shared pose handler: a charge clip while the use
 * key draws an uncharged crossbow, and a single-pass shot clip when a crossbow is fired. tick runs
 * once per client tick. It reads the player's use state and starts, continues, finishes or cancels
 * the charge playback. When not charging, it keeps a finishing charge or a running shot in sync
 * with the currently resolved clip, then detects shots for each hand. Ownership of the handler is
 * tracked by remembering the clip and playback id this class started, and checking both before
 * stopping or changing anything. Playback starts are handed to AnimationIntentCoordinator as
 * callbacks, and hand and stack fields are recorded only once the callback confirms that playback
 * began.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

public class CrossbowStateMachine {
    /**
     * Blend-in time for charge playback and shot variation switches, and blend-out time when
     * charge or shot clips end or are cancelled.
     */
    private static final float TRANSITION_SECONDS = 0.25f;
    /**
     * Much shorter blend-in for a fresh shot, so the firing pose appears almost at once.
     */
    private static final float SHOT_ENTRANCE_SECONDS = 0.05f;
    private boolean wasUsing = false;
    private boolean lastChargedMain = false;
    private boolean lastChargedOff = false;
    /**
     * Set when a local press on a charged crossbow already played the shot, so the later
     * charged-to-uncharged change does not play it again; cleared once that hand reads uncharged.
     */
    private boolean predictedShotMain = false;
    private boolean predictedShotOff = false;
    private boolean lastUseDown = false;
    /**
     * Set once the locally computed draw time reaches the charge duration. It blocks restarting
     * the charge clip until the use key is released or the used item is no longer a crossbow.
     */
    private boolean suppressChargeLoop = false;
    /**
     * activeClip and chargePlaybackId together identify the charge playback this class started;
     * isChargePlaying requires both to match the handler.
     */
    private AnimationClip activeClip;
    private long chargePlaybackId;
    private InteractionHand chargeHand;
    /**
     * Copy taken at start, compared by item in canContinue to notice the hand's item changing.
     */
    private ItemStack chargeStack = ItemStack.EMPTY;
    /**
     * True once the charge is done: the clip plays to its end with looping and hold disabled.
     */
    private boolean chargeCompleting;
    private AnimationClip shotClip;
    private long shotPlaybackId;
    private InteractionHand shotHand;
    private ItemStack shotStack = ItemStack.EMPTY;
    private PunchyTuningConfig.CustomAnimationEntry shotEntry;
    /**
     * Speed used at shot start, reused so a variation switch keeps the same pace.
     */
    private float shotSpeedMultiplier;

    public void tick(Minecraft client) {
        // With no player, every field is reset so the next session starts from a clean state.
        if (client == null || client.player == null) {
            clearChargePlayback();
            clearShotPlayback();
            lastChargedOff = false;
            lastChargedMain = false;
            lastUseDown = false;
            wasUsing = false;
            suppressChargeLoop = false;
            predictedShotOff = false;
            predictedShotMain = false;
            return;
        }

        PoseHandler poseHandler = PunchyAnimationManager.POSE_HANDLER;
        ItemStack useStack = client.player.getUseItem();
        boolean isCrossbowUse = useStack.getItem() instanceof CrossbowItem;
        boolean isCharged = isCrossbowUse && CrossbowItem.isCharged(useStack);
        boolean localCharged = false;
        // The draw counts as finished locally when elapsed use reaches the charge duration, even
        // if the stack is not yet marked charged. For example, use duration 100, remaining 70 and
        // charge duration 25 give elapsed 30 ≥ 25.
        if (isCrossbowUse && client.player.isUsingItem()) {
            int chargeTicks = CrossbowItem.getChargeDuration(useStack, client.player);
            int useDuration = useStack.getUseDuration(client.player);
            int remaining = client.player.getUseItemRemainingTicks();
            int elapsed = useDuration - remaining;
            if (chargeTicks > 0 && elapsed >= chargeTicks) {
                localCharged = true;
                isCharged = true;
                suppressChargeLoop = true;
                // Finishing rather than cancelling lets the clip play out to its end.
                finishChargePlayback(poseHandler);
            }
        }
        boolean useDown = client.options != null && client.options.keyUse.isDown();
        boolean usingCrossbow = client.player.isUsingItem() && isCrossbowUse && useDown && !isCharged;
        InteractionHand useHand = client.player.getUsedItemHand();
        // A blacklisted hand drops the charge and ends the tick early, skipping shot handling.
        // lastUseDown is still stored so the next press edge is detected correctly.
        if (usingCrossbow && PunchyAnimationManager.isHandBlacklisted(client, useHand)) {
            cancelChargePlayback(poseHandler);
            wasUsing = false;
            suppressChargeLoop = false;
            lastUseDown = useDown;
            return;
        }
        // If an equip animation is running and cannot be aborted, the whole tick is skipped,
        // leaving wasUsing and lastUseDown unchanged.
        if (usingCrossbow && HandEquipStateMachine.isEquipInProgress()
                && !HandEquipStateMachine.abortEquipForAction(client, useHand)) return;
        // Releasing the key, or using something other than a crossbow, re-enables the charge loop
        // for the next draw.
        if (!useDown || !isCrossbowUse) {
            suppressChargeLoop = false;
        }
        // Rising edge of the use key: down now, up on the previous tick.
        boolean usePressed = useDown && !lastUseDown;
        boolean allowCharge = !suppressChargeLoop;
        if (!allowCharge) {
            usingCrossbow = false;
        }
        if (usingCrossbow) {
            ItemAnimationManager.setPersistentType(useHand, "useItem", true, true);
            PunchyTuningConfig.CustomAnimationEntry chargeEntry =
                    CustomAnimationResolver.findEntry(useStack, "use_crossbow");
            AnimationClip chargeClip = resolveClip(client, useHand, useStack, "use_crossbow", chargeEntry);
            // Continuing means the same hand was charging last tick and the handler still plays
            // our charge. In that case playCharge runs only when the resolved clip changed, and it
            // keeps the current time.
            boolean continueLoop = wasUsing && chargeHand == useHand && isChargePlaying(poseHandler);
            if (chargeClip != null && (!continueLoop || activeClip != chargeClip)) {
                playCharge(client, useHand, useStack, chargeClip, continueLoop);
            }
        } else {
            // Both hands are cleared because the hand that set the type may differ from the
            // current one.
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
            ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
            // Use just stopped without a local completion. If the use stack or the item in the
            // charge hand is charged, the clip is allowed to finish; otherwise it is cancelled.
            if (wasUsing && !localCharged) {
                boolean chargedResult = isCharged || (chargeHand != null
                        && CrossbowItem.isCharged(client.player.getItemInHand(chargeHand)));
                if (!chargedResult) {
                    cancelChargePlayback(poseHandler);
                } else {
                    finishChargePlayback(poseHandler);
                }
            }
            updateCompletingCharge(client);
            updateShotVariation(client);
        }

        // Counting last tick's key state keeps the crossbow armed on the tick the key is released,
        // so a shot seen on that tick is still detected.
        boolean wasDown = useDown || lastUseDown;
        handleShots(client, wasDown, usePressed);
        wasUsing = usingCrossbow;
        lastUseDown = useDown;
    }

    private void playCharge(Minecraft client, InteractionHand hand, ItemStack stack, AnimationClip clip, boolean continueLoop) {
        boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, clip, 0f);
        HumanoidArm arm = dualHanded ? null : PunchyAnimationManager.getUseArm(client, hand);
        int chargeTicks = CrossbowItem.getChargeDuration(stack, client.player);
        // The clip loops only if it is shorter than the draw. For example, 25 ticks is 1.25 s, so
        // a 1.0 s clip loops and a 1.5 s clip does not. With no charge duration, the clip loops
        // unless it holds its last frame.
        boolean loop = chargeTicks > 0 ? clip.getLength() < chargeTicks / 20f : !clip.isHoldOnLastFrame();
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.TWO_HANDED_USE, () -> {
            PoseHandler poseHandler = PunchyAnimationManager.POSE_HANDLER;
            HumanoidArm mainArm = client.player.getMainArm();
            HumanoidArm offArm = mainArm == HumanoidArm.RIGHT ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
            HumanoidArm enteringArm = null;
            // On a fresh dual-handed start with an empty offhand, the off arm is passed as
            // entering so the handler can bring it in. This is skipped during an offhand equip
            // transition, flying, elytra flight, riding, or a swim pose on that arm, and when the
            // off arm is already owned dual-handed without the hide-if-empty pose.
            if (!continueLoop && dualHanded && client.player.getOffhandItem().isEmpty()
                    && !HandEquipStateMachine.isOffhandEquipTransitionActive()
                    && !client.player.getAbilities().flying && !client.player.isFallFlying()
                    && !client.player.isPassenger() && !PunchyAnimationManager.SWIM_HANDLER.isArmPoseActive(offArm, 1f)
                    && (poseHandler.isOffhandHiddenIfEmptyActive(1f)
                    || !poseHandler.resolveArmPoseOwnership(offArm, 1f).dualHanded())) {
                enteringArm = offArm;
            }
            PunchyAnimationManager.setSourceHand(client, hand);
            poseHandler.setActiveArm(arm);
            poseHandler.setFrozen(false);
            if (dualHanded) {
                poseHandler.hideOffhandIfEmptyAfterNaturalFinish(clip);
            }
            playChargePlayback(poseHandler, clip, loop, continueLoop, enteringArm);
            // Hand and stack are recorded only if the handler actually started our clip.
            if (isChargePlaying(poseHandler)) {
                chargeHand = hand;
                chargeStack = stack.copy();
            }
        });
    }

    void playChargePlayback(PoseHandler poseHandler, AnimationClip clip, boolean looping, boolean checkContinue) {
        playChargePlayback(poseHandler, clip, looping, checkContinue, null);
    }

    void playChargePlayback(PoseHandler poseHandler, AnimationClip clip, boolean looping, boolean checkContinue,
                            HumanoidArm enteringHiddenArm) {
        // When continuing, the new clip starts at the current clip and expression times, so
        // swapping a variation does not restart the motion.
        boolean sameAction = checkContinue && isChargePlaying(poseHandler);
        float startTime = sameAction ? poseHandler.getCurrentTime() : 0f;
        float expressionTime = sameAction ? poseHandler.getExpressionTime() : 0f;
        if (!sameAction) chargeCompleting = false;
        // Shot fields are dropped because the charge now takes over the handler.
        clearShotPlayback();
        configureEntrance(poseHandler, TRANSITION_SECONDS);
        // Speed is the inverse of ANIMATION_SPEED, with the divisor clamped to 0.01, so it is at
        // most 100. For example, ANIMATION_SPEED 2 gives 0.5.
        float speed = 1f / Math.max(0.01f, PunchyAnimationManager.ANIMATION_SPEED);
        poseHandler.playVariationAtTime(clip, speed,
                clip.isHoldOnLastFrame() && !chargeCompleting, startTime, expressionTime, sameAction, sameAction ? null : enteringHiddenArm);
        poseHandler.setLooping(looping && !chargeCompleting);
        poseHandler.setSmoothBlendOutOnFinish(TRANSITION_SECONDS);
        // A variation swapped in during completion must not hold or loop, so it is released and
        // stopped after its current pass.
        if (chargeCompleting) {
            poseHandler.releaseHold();
            poseHandler.requestStopAfterCurrent();
        }
        // Ownership is recorded only if the handler now plays this clip; otherwise the previous
        // ids stay.
        if (poseHandler.isPlaying() && poseHandler.getCurrentClip() == clip) {
            activeClip = clip;
            chargePlaybackId = poseHandler.getPlaybackId();
        }
    }

    boolean isChargePlaying(PoseHandler poseHandler) {
        // The playback id check tells our playback apart from a later restart of the same clip by
        // other code.
        return activeClip != null && poseHandler.isPlaying()
                && poseHandler.getCurrentClip() == activeClip
                && poseHandler.getPlaybackId() == chargePlaybackId;
    }

    void finishChargePlayback(PoseHandler poseHandler) {
        // Does nothing unless the handler still plays our charge.
        if (!isChargePlaying(poseHandler)) return;
        chargeCompleting = true;
        poseHandler.releaseHold();
        poseHandler.requestStopAfterCurrent();
    }

    void cancelChargePlayback(PoseHandler poseHandler) {
        // The handler is stopped only if it still plays our charge; the fields are reset either
        // way.
        if (isChargePlaying(poseHandler)) {
            poseHandler.setLooping(false);
            poseHandler.stopImmediateWithSmoothBlendOut(TRANSITION_SECONDS);
            PunchyAnimationManager.clearSourceHand();
        }
        clearChargePlayback();
    }

    private void updateCompletingCharge(Minecraft client) {
        PoseHandler poseHandler = PunchyAnimationManager.POSE_HANDLER;
        // If nothing is completing, the playback was replaced, or the hand or item changed, only
        // the fields are cleared; the handler is not stopped.
        if (!chargeCompleting || !isChargePlaying(poseHandler) || !canContinue(client, chargeHand, chargeStack)) {
            clearChargePlayback();
            return;
        }
        AnimationClip clip = resolveClip(client, chargeHand, chargeStack, "use_crossbow",
                CustomAnimationResolver.findEntry(chargeStack, "use_crossbow"));
        if (clip != null && clip != activeClip) {
            AnimationClip expectedCurrent = activeClip;
            InteractionHand hand = chargeHand;
            AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.ACTION_VARIATION, () -> {
                // Re-checked inside the callback because the charge may have ended or changed
                // between the request and its run.
                if (!isChargePlaying(poseHandler) || activeClip != expectedCurrent) return;
                setSourceArm(client, hand, clip, poseHandler.getCurrentTime());
                playChargePlayback(poseHandler, clip, false, true);
            });
        }
    }

    private static AnimationClip resolveClip(Minecraft client, InteractionHand hand, ItemStack stack,
                                             String type, PunchyTuningConfig.CustomAnimationEntry entry) {
        CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(
                stack, type, entry, client, hand);
        // Falls back to the handed default clip for the type when no named or type clip resolves.
        return lookup.clip() != null ? lookup.clip() : PunchyAnimationManager.resolveHandedClip(type, client, hand);
    }

    private void handleShots(Minecraft client, boolean useDown, boolean usePressed) {
        ItemStack mainStack = client.player.getMainHandItem();
        ItemStack offStack = client.player.getOffhandItem();
        boolean mainHasCrossbow = mainStack.getItem() instanceof CrossbowItem;
        boolean offHasCrossbow = offStack.getItem() instanceof CrossbowItem;
        boolean mainIsCharged = mainHasCrossbow && CrossbowItem.isCharged(mainStack);
        boolean offIsCharged = offHasCrossbow && CrossbowItem.isCharged(offStack);
        if (observeShot(InteractionHand.MAIN_HAND, mainIsCharged, useDown && mainHasCrossbow,
                usePressed && mainIsCharged)) {
            playShot(client, InteractionHand.MAIN_HAND);
        }
        if (observeShot(InteractionHand.OFF_HAND, offIsCharged, useDown && offHasCrossbow,
                usePressed && !mainIsCharged && offIsCharged)) {
            playShot(client, InteractionHand.OFF_HAND);
        }
    }

    boolean observeShot(InteractionHand hand, boolean charged, boolean armed, boolean localPress) {
        boolean main = hand == InteractionHand.MAIN_HAND;
        boolean previous = main ? lastChargedMain : lastChargedOff;
        boolean predicted = main ? predictedShotMain : predictedShotOff;
        // A shot is a local press not yet predicted, or an armed crossbow that was charged last
        // tick and is not charged now. Trace: a press on a charged crossbow plays the shot and
        // sets predicted; next tick it reads uncharged, predicted blocks a second shot, and
        // predicted is then cleared.
        boolean shot = (localPress && !predicted) || (armed && previous && !charged && !predicted);
        if (localPress) predicted = true;
        if (!charged) predicted = false;
        if (main) {
            lastChargedMain = charged;
            predictedShotMain = predicted;
        } else {
            lastChargedOff = charged;
            predictedShotOff = predicted;
        }
        return shot;
    }

    private void playShot(Minecraft client, InteractionHand hand) {
        if (PunchyAnimationManager.isHandBlacklisted(client, hand)) return;
        ItemStack stack = client.player.getItemInHand(hand);
        PunchyTuningConfig.CustomAnimationEntry entry =
                CustomAnimationResolver.findEntry(stack, "use_crossbow_shot");
        AnimationClip clip = resolveClip(client, hand, stack, "use_crossbow_shot", entry);
        // With no shot clip, the charge pose is cancelled instead of being left running.
        if (clip == null) {
            cancelChargePlayback(PunchyAnimationManager.POSE_HANDLER);
            return;
        }
        if (HandEquipStateMachine.isEquipInProgress()
                && !HandEquipStateMachine.abortEquipForAction(client, hand)) return;
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.TWO_HANDED_USE, () -> {
            PoseHandler poseHandler = PunchyAnimationManager.POSE_HANDLER;
            setSourceArm(client, hand, clip, 0f);
            startShotPlayback(poseHandler, clip);
            // Hand, stack and entry are kept only if the shot actually started, for later
            // variation checks.
            if (isShotPlaying(poseHandler)) {
                shotHand = hand;
                shotStack = stack.copy();
                shotEntry = entry;
            }
        });
    }

    void startShotPlayback(PoseHandler poseHandler, AnimationClip clip) {
        // Both ownerships are dropped first, so a charge check no longer matches after the shot
        // takes the handler.
        clearChargePlayback();
        clearShotPlayback();
        configureEntrance(poseHandler, SHOT_ENTRANCE_SECONDS);
        float speed = 1f / Math.max(0.01f, PunchyAnimationManager.ANIMATION_SPEED);
        poseHandler.playVariationAtTime(clip, speed, false, 0f, 0f, false);
        poseHandler.setLooping(false);
        // A shot plays once and stops after its current pass.
        poseHandler.requestStopAfterCurrent();
        poseHandler.setSmoothBlendOutOnFinish(TRANSITION_SECONDS);
        if (poseHandler.isPlaying() && poseHandler.getCurrentClip() == clip) {
            shotClip = clip;
            shotPlaybackId = poseHandler.getPlaybackId();
            shotSpeedMultiplier = speed;
        }
    }

    boolean isShotPlaying(PoseHandler poseHandler) {
        return shotClip != null && poseHandler.isPlaying()
                && poseHandler.getCurrentClip() == shotClip
                && poseHandler.getPlaybackId() == shotPlaybackId;
    }

    private void updateShotVariation(Minecraft client) {
        PoseHandler poseHandler = PunchyAnimationManager.POSE_HANDLER;
        // If the shot ended, was replaced, or the hand or item changed, only the shot fields are
        // cleared.
        if (!isShotPlaying(poseHandler) || !canContinue(client, shotHand, shotStack)) {
            clearShotPlayback();
            return;
        }
        AnimationClip next = resolveClip(client, shotHand, shotStack, "use_crossbow_shot", shotEntry);
        if (next != null && next != shotClip) {
            AnimationClip expectedCurrent = shotClip;
            InteractionHand hand = shotHand;
            AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.ACTION_VARIATION, () -> {
                if (!isShotPlaying(poseHandler) || shotClip != expectedCurrent) return;
                setSourceArm(client, hand, next, poseHandler.getCurrentTime());
                switchShotVariation(poseHandler, next);
            });
        }
    }

    boolean switchShotVariation(PoseHandler poseHandler, AnimationClip next) {
        if (!isShotPlaying(poseHandler) || next == null || next == shotClip) return false;
        configureEntrance(poseHandler, TRANSITION_SECONDS);
        // The switch keeps the start speed and current times, so the new variation continues
        // mid-motion.
        poseHandler.playVariationAtTime(next, shotSpeedMultiplier, false,
                poseHandler.getCurrentTime(), poseHandler.getExpressionTime(), true);
        poseHandler.setLooping(false);
        poseHandler.requestStopAfterCurrent();
        poseHandler.setSmoothBlendOutOnFinish(TRANSITION_SECONDS);
        // Returns false without adopting the clip if the handler did not switch to it.
        if (poseHandler.getCurrentClip() != next) return false;
        shotClip = next;
        return true;
    }

    private static void configureEntrance(PoseHandler poseHandler, float seconds) {
        // Sets up the blend-in used by the next play call and unfreezes the pose.
        poseHandler.setBlendInDurationNext(seconds);
        poseHandler.setBlendInEasingNext(PoseHandler.BlendInEasing.SMOOTH);
        poseHandler.setBlendInRealTimeNext();
        poseHandler.setFrozen(false);
    }

    private static boolean canContinue(Minecraft client, InteractionHand hand, ItemStack stack) {
        // Only the item type is compared, so a change in count or other stack data still
        // continues.
        return hand != null && !HandEquipStateMachine.isEquipInProgress()
                && !PunchyAnimationManager.isHandBlacklisted(client, hand)
                && stack.getItem() == client.player.getItemInHand(hand).getItem();
    }

    private static void setSourceArm(Minecraft client, InteractionHand hand, AnimationClip clip, float time) {
        PunchyAnimationManager.setSourceHand(client, hand);
        // A dual-handed clip clears the active arm with null; otherwise the arm for the hand is
        // used.
        boolean dual = PunchyAnimationManager.isDualHandedActive(client, clip, time);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(
                dual ? null : PunchyAnimationManager.getUseArm(client, hand));
    }

    private void clearChargePlayback() {
        // Resets charge fields only; the pose handler itself is left untouched.
        activeClip = null;
        chargePlaybackId = 0L;
        chargeHand = null;
        chargeStack = ItemStack.EMPTY;
        chargeCompleting = false;
    }

    private void clearShotPlayback() {
        shotClip = null;
        shotPlaybackId = 0L;
        shotHand = null;
        shotStack = ItemStack.EMPTY;
        shotEntry = null;
        // Reset to 1, the neutral speed.
        shotSpeedMultiplier = 1f;
    }
}

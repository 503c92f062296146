/*
 * Drives first-person "useItem" pose animations on each client tick. It works from the use key,
 * the player's active item use and triggers recorded by UseActionTracker, picks a clip for a hand,
 * and hands playback to PunchyAnimationManager's pose handler through AnimationIntentCoordinator.
 * tick is the per-frame entry point: it first plays any queued container-close animation, then
 * yields to consume, shield, bow, crossbow and spear use, to sword-blocking compat and to goat
 * horns, and only then decides whether to start, hold or stop the use pose. Static methods called
 * from elsewhere stash one-shot state that tick and the clip resolvers later read or consume: hand
 * snapshots of thrown, dropped and bone-meal stacks, a pending close animation and a pending
 * sword-blocking hand. Instance fields remember the previous tick's key and use state and the clip
 * being driven, so that releasing the key is seen as a transition.
 */
package punchy.client.state;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolKindResolver;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.compat.BetterCombatCompat;
import punchy.compat.SpatialGuiCompat;
import punchy.compat.SwordBlockingMechanicsCompat;
import punchy.config.PunchyTuningConfig;
import punchy.config.PunchyTuningConfig.CustomAnimationEntry;
import punchy.mixin.client.accessor.PlayerFishingAccessor;

public class UseItemStateMachine {
    private static final long FAST_TRIGGER_WINDOW_TICKS = 4;
    /**
     * Blend-out length in seconds for entries that ask to stop immediately; it is set just before
     * stopImmediateWithBlendOut, so even an abrupt stop fades over 0.3 s.
     */
    private static final float STOP_IMMEDIATE_BLEND_OUT_SECONDS = 0.3f;
    /**
     * Per-hand copies of throwable stacks captured before the throw empties the hand.
     * resolveThrowableContextStack consumes them once, so the throw clip can still be chosen after
     * the live stack is gone.
     */
    private static ItemStack pendingThrowableMain = ItemStack.EMPTY;
    private static ItemStack pendingThrowableOff = ItemStack.EMPTY;
    /**
     * Per-hand copies of dropped stacks. resolveDropContextStack peeks them for DROP_ITEM triggers
     * without clearing them; playInteract clears them after it resolves that trigger.
     */
    private static ItemStack pendingDropMain = ItemStack.EMPTY;
    private static ItemStack pendingDropOff = ItemStack.EMPTY;
    /**
     * Per-hand bone meal copies. For USE_ITEM_ON triggers they are peeked when the live stack is
     * no longer bone meal, for example after the last piece was used, and playInteract clears them
     * after resolving.
     */
    private static ItemStack pendingBoneMealUseOnMain = ItemStack.EMPTY;
    private static ItemStack pendingBoneMealUseOnOff = ItemStack.EMPTY;
    /**
     * Close animation set by queueCloseAnimation and read by the next tick at most once; it is
     * discarded when it is older than two seconds or belongs to another level or player.
     */
    private static PendingCloseAnimation pendingCloseAnimation;
    /**
     * Hand set by requestSwordBlockingCompat. tick takes it on each call and puts it back only
     * when an equip animation that cannot be aborted delays the blocking pose.
     */
    private static InteractionHand pendingSwordBlockingCompatHand;
    /**
     * Incremented each time playInteract picks a non-null clip; callers compare values from
     * getVisualUseItemEpoch to tell that a new use animation began.
     */
    private static long visualUseItemEpoch;

    /**
     * Key state from the previous tick. usePressed is its rising edge, so early returns that must
     * not turn a still-held key into a new press refresh it before leaving.
     */
    private boolean wasUseDown;
    /**
     * True while this machine is driving the use pose. Its change from true to false is what sends
     * tick into the stop branch, and resetState only stops the pose handler when it is set.
     */
    private boolean wasUsing;
    /**
     * Game time of the last clip start; -1 until the first one.
     */
    private long lastTriggerTick = -1L;
    /**
     * Copied from the clip last started. A hold clip freezes on its last frame while the key stays
     * down and is stopped with a blend-out on release instead of finishing its cycle.
     */
    private boolean holdOnLastFrame;
    /**
     * Clip last started by playInteract, or null when no use pose is driven. It is compared by
     * name with "sword_blocking_compat" to recognise the blocking pose.
     */
    private AnimationClip activeClip;
    /**
     * Copied from the custom entry of the clip last started and read when the pose is stopped.
     */
    private boolean stopImmediate;
    private boolean skipBlendOut;
    /**
     * Set when the sword-blocking compat pose was stopped while the key was still held. Until
     * release it keeps resolveUseSelection from choosing the compat clip again, and tick clears
     * use state on every held tick instead of playing anything.
     */
    private boolean swordBlockingSuppressed;
    /**
     * Hand that was using an item while the compat clip played. If the used hand changes, tick
     * stops the clip so it can restart on the new arm.
     */
    private InteractionHand lastSwordBlockingHand;
    /**
     * Set once a goat horn clip starts. While the key stays held it makes tick skip all further
     * use handling, so the horn plays a single time per press; releasing the key clears it.
     */
    private boolean hornUseLatch;
    private InteractionHand hornUseHand;

    /**
     * Order matters here. The close animation and the consume, shield, charge and blocking checks
     * all return early before triggers are read, so on those ticks the triggers stay queued unless
     * UseActionTracker is cleared or discarded explicitly.
     */
    public void tick(Minecraft client) {
        if (client == null || client.player == null || client.gameMode == null) {
            return;
        }

        // A pending close animation takes over the whole tick. The useItem flags are cleared and
        // wasUsing is dropped so that no stop branch fires later, then the clip is played by name
        // through the animationOverride path.
        PendingCloseAnimation closeAnimation = consumePendingCloseAnimation(client);
        if (closeAnimation != null) {
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
            ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
            wasUsing = false;
            // Refreshing the key state keeps a use key that is still held from counting as a fresh
            // press on the next tick.
            wasUseDown = client.options != null && client.options.keyUse.isDown();
            playInteract(client, closeAnimation.hand(), null, null, false, closeAnimation.animation());
            return;
        }

        // While use is suppressed after eating or drinking, all triggers and throwable snapshots
        // are discarded and the pose is forgotten without stopping the pose handler, so the
        // consume animation keeps control.
        if (ConsumeStateMachine.isUseSuppressedAfterConsume()) {
            clearPendingThrowableSnapshot(null);
            UseActionTracker.clear();
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
            ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
            holdOnLastFrame = false;
            activeClip = null;
            stopImmediate = false;
            skipBlendOut = false;
            wasUsing = false;
            swordBlockingSuppressed = false;
            lastSwordBlockingHand = null;
            wasUseDown = client.options != null && client.options.keyUse.isDown();
            return;
        }

        // Same reset as above, applied while the consume animation blocks equipping.
        if (ConsumeStateMachine.isEquipBlockedByConsumeAnimation()) {
            clearPendingThrowableSnapshot(null);
            UseActionTracker.clear();
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
            ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
            holdOnLastFrame = false;
            activeClip = null;
            stopImmediate = false;
            skipBlendOut = false;
            wasUsing = false;
            swordBlockingSuppressed = false;
            lastSwordBlockingHand = null;
            wasUseDown = client.options != null && client.options.keyUse.isDown();
            return;
        }

        if (client.player.isUsingItem()) {
            InteractionHand usedHand = client.player.getUsedItemHand();
            // resetState stops the pose only if this machine was driving it, then clears all
            // state, including sword-blocking suppression.
            if (PunchyAnimationManager.isHandBlacklisted(client, usedHand)) {
                resetState();
                return;
            }
        }

        ItemStack usingStack = client.player.getUseItem();
        // Consumable stacks belong to ConsumeStateMachine, so this machine only lets go of them
        // here.
        if (ConsumeStateMachine.isConsumeStack(usingStack)) {
            resetState();
            return;
        }
        // During shield use the triggers queued for that hand are dropped and state is forgotten
        // without stopping the pose handler, leaving the shield animation in charge.
        if (client.player.isUsingItem() && usingStack.getItem() instanceof ShieldItem) {
            UseActionTracker.discardForHand(client.player.getUsedItemHand());
            relinquishToShield(client);
            return;
        }
        // While a bow, crossbow or spear is drawn with the key held, those handlers own the pose.
        // Only this machine's own pose is stopped, and the item-layer flags and the source hand
        // are left alone.
        if (isBowUseActive(client)) {
            resetPoseStateOnly();
            return;
        }
        if (isCrossbowUseActive(client)) {
            resetPoseStateOnly();
            return;
        }
        if (isSpearUseActive(client)) {
            resetPoseStateOnly();
            return;
        }

        // If the compat clip is active but the key was released or compat no longer wants
        // blocking, it is stopped here. Suppression is set when the key is still down.
        if (shouldStopSwordBlockingCompat(client)) {
            stopSwordBlockingCompat(client);
            return;
        }

        boolean usingItem = client.player.isUsingItem();
        boolean useDown = client.options != null && client.options.keyUse.isDown();
        boolean usePressed = useDown && !wasUseDown;

        // Releasing the key ends the per-press latches, so both suppression and the horn latch
        // last exactly one hold of the key.
        if (!useDown) {
            swordBlockingSuppressed = false;
            hornUseLatch = false;
            hornUseHand = null;
        }

        // While the key is held and the active clip is the compat block, using stays true even
        // when isUsingItem is false, so the block pose does not drop between ticks.
        boolean forceSwordBlockHold = useDown
            && activeClip != null
            && PunchyAnimationManager.isClipNamed(activeClip, "sword_blocking_compat");

        InteractionHand swordBlockingCompatHand = consumePendingSwordBlockingCompatHand();
        // The request is consumed above; when equipping cannot be aborted it is stored again so
        // the next tick retries. wasUsing is only set when the compat clip really started, so a
        // clip that fails to resolve does not trigger a later stop.
        if (!swordBlockingSuppressed && swordBlockingCompatHand != null && SwordBlockingMechanicsCompat.shouldUseBlockingAnimation(swordBlockingCompatHand)) {
            if (PunchyAnimationManager.isHandBlacklisted(client, swordBlockingCompatHand)) {
                resetState();
                wasUseDown = useDown;
                return;
            }
            if (HandEquipStateMachine.isEquipInProgress() && !HandEquipStateMachine.abortEquipForAction(client, swordBlockingCompatHand)) {
                pendingSwordBlockingCompatHand = swordBlockingCompatHand;
                wasUseDown = useDown;
                return;
            }
            if (playPendingSwordBlockingCompat(client, swordBlockingCompatHand)) {
                wasUsing = true;
            }
            wasUseDown = useDown;
            return;
        }

        // The newest trigger is taken first. A fallback trigger that shouldUseFallbackTrigger
        // rejects is replaced with whatever UseActionTracker.consumeTrigger returns, which may be
        // null.
        UseActionTracker.Trigger trigger = UseActionTracker.consumeLatestTrigger();
        if (trigger != null && trigger.fallback() && !shouldUseFallbackTrigger(client, trigger)) {
            trigger = UseActionTracker.consumeTrigger();
        }
        // With no recorded trigger but a fresh press, no active use and no open screen, a USE_ITEM
        // trigger is made for the first hand that is not blacklisted (main hand before off hand)
        // whose custom useItem entry has trigger_on_input true and a resolvable single name.
        if (trigger == null && usePressed && !usingItem && client.screen == null && !ConsumeStateMachine.isUseSuppressedAfterConsume()) {
            for (InteractionHand hand : InteractionHand.values()) {
                if (PunchyAnimationManager.isHandBlacklisted(client, hand)) {
                    continue;
                }
                CustomAnimationEntry entry = CustomAnimationResolver.findEntry(client.player.getItemInHand(hand), "useItem");
                if (entry == null || !Boolean.TRUE.equals(entry.trigger_on_input) || CustomAnimationResolver.resolveSingleName(entry) == null) {
                    continue;
                }
                trigger = new UseActionTracker.Trigger(hand, UseActionTracker.TriggerType.USE_ITEM, null, false, System.nanoTime());
                break;
            }
        }
        // A goat horn on cooldown plays nothing for the press; this check applies only when no
        // item is being used.
        if (trigger != null && !usingItem && isHornOnCooldown(client, trigger.hand())) {
            trigger = null;
        }

        // While the horn latch holds and the key is down, the horn hand's useItem flag stays off
        // and the key is recorded as down, so that only a release can end the latch.
        if (hornUseLatch) {
            if (useDown) {
                ItemAnimationManager.clearPersistentType(hornUseHand, "useItem");
                wasUsing = false;
                wasUseDown = true;
                return;
            }
        }

        // During sustained use, the used hand wins if it holds a horn; otherwise the trigger's
        // hand counts when it holds a horn.
        InteractionHand hornHand = resolveHornUseHand(client, usingItem && useDown, trigger);
        if (hornHand != null) {
            // Equip animation on that arm cannot be aborted: the trigger is pushed back so it is
            // retried next tick.
            if (HandEquipStateMachine.isEquipInProgress() && !HandEquipStateMachine.abortEquipForAction(client, hornHand)) {
                if (trigger != null) {
                    UseActionTracker.pushBack(trigger);
                }
                wasUseDown = useDown;
                return;
            }
            // Latch the horn, then discard older triggers for the other hand so they do not play
            // after it. playInteract marks the horn as one-shot, and wasUsing stays false so that
            // release does not cut the clip.
            hornUseLatch = true;
            hornUseHand = hornHand;
            ItemAnimationManager.clearPersistentType(hornHand, "useItem");
            if (trigger != null) {
                UseActionTracker.discardOppositeOlderThan(hornHand, trigger.recordNano());
            }
            playInteract(
                client,
                hornHand,
                trigger == null ? null : trigger.type(),
                resolveBlockState(client, trigger == null ? null : trigger.blockHit()),
                trigger != null && trigger.fallback());
            wasUsing = false;
            wasUseDown = useDown;
            return;
        }

        InteractionHand triggerHand = trigger == null ? null : trigger.hand();
        UseActionTracker.TriggerType triggerType = trigger == null ? null : trigger.type();
        BlockHitResult triggerBlockHit = trigger == null ? null : trigger.blockHit();
        BlockState triggerBlockState = resolveBlockState(client, triggerBlockHit);
        // After the compat pose was stopped mid-hold, each held tick only clears use state and
        // keeps the suppression, so blocking cannot restart until release.
        if (swordBlockingSuppressed && useDown) {
            clearUseItemState(false);
            return;
        }

        if (triggerHand != null && PunchyAnimationManager.isHandBlacklisted(client, triggerHand)) {
            resetState();
            wasUseDown = useDown;
            return;
        }

        if (triggerHand != null) {
            ItemStack triggerStack = client.player.getItemInHand(triggerHand);
            // A trigger on a hand holding a consumable is left to ConsumeStateMachine, except for
            // drops and block or entity interactions.
            if (ConsumeStateMachine.isConsumeStack(triggerStack) && triggerType != UseActionTracker.TriggerType.DROP_ITEM && !isInteractionAwareTrigger(triggerType)) {
                wasUsing = false;
                return;
            }
        }

        // Using is true when a trigger arrived, when an item is in sustained use with the key
        // held, or during a compat hold. For example, holding the key with a hold clip active and
        // no item in use keeps using true, so the frozen last frame stays on screen.
        boolean using = triggerHand != null || (usingItem && useDown) || forceSwordBlockHold;
        if (holdOnLastFrame && activeClip != null) {
            if (useDown) {
                using = true;
            }
        }
        // Hand for this tick: the trigger's hand, else the hand in use, else the main hand.
        InteractionHand activeHand = triggerHand != null ? triggerHand : (usingItem ? client.player.getUsedItemHand() : InteractionHand.MAIN_HAND);
        // An equip on the same arm as the action that refuses to abort delays the action: the
        // trigger is pushed back for the next tick.
        if (using && HandEquipStateMachine.isEquipInProgress() && shouldAbortEquipForHand(client, activeHand)
            && !HandEquipStateMachine.abortEquipForAction(client, activeHand)) {
            if (trigger != null) {
                UseActionTracker.pushBack(trigger);
            }
            return;
        }
        if (using) {
            InteractionHand usedHandNow = usingItem ? client.player.getUsedItemHand() : null;
            // The compat block moved to the other hand. It is stopped at once and the rendered
            // equip state is resynced, so the following play starts fresh on the new arm.
            if (activeClip != null
                && PunchyAnimationManager.isClipNamed(activeClip, "sword_blocking_compat")
                && usedHandNow != null
                && lastSwordBlockingHand != null
                && lastSwordBlockingHand != usedHandNow) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                PunchyAnimationManager.clearSourceHand();
                HandEquipStateMachine.requestRenderedSync();
                activeClip = null;
                holdOnLastFrame = false;
                stopImmediate = false;
            }
            if (PunchyAnimationManager.isHandBlacklisted(client, activeHand)) {
                resetState();
                wasUseDown = useDown;
                return;
            }
            // The compat hold clears the useItem item-layer flag on both hands; other use keeps
            // the flag on the active hand.
            if (forceSwordBlockHold) {
                ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
                ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
            } else {
                // The loop override makes a sustained use loop unless its clip holds on the last
                // frame, and forces one-shot triggers not to loop. For example, tapping use on a
                // block gives FALSE, while holding use on an item whose clip does not hold gives
                // TRUE.
                boolean sustainedUseFlow = usingItem && useDown;
                Boolean useItemLoopOverride = sustainedUseFlow ? !holdOnLastFrame : Boolean.FALSE;
                ItemAnimationManager.setPersistentType(activeHand, "useItem", useItemLoopOverride, true);
            }
            // Playback priority: a trigger that is not ignored; then compat blocking that replaces
            // a running attack clip; then a fresh start when the pose is idle or during a
            // main-hand use inside an off-hand equip. Otherwise the running clip simply continues.
            if (triggerHand != null && !shouldIgnoreTrigger(client, triggerHand, triggerType, triggerBlockState)) {
                UseActionTracker.discardOppositeOlderThan(triggerHand, trigger.recordNano());
                playInteract(client, triggerHand, triggerType, triggerBlockState, trigger.fallback());
            } else if (shouldForceSwordBlockingPlay(client)) {
                playInteract(client, activeHand, null, null, false);
            } else if (!PunchyAnimationManager.POSE_HANDLER.isPlaying()
                || shouldPlayUseDuringOffhandEquip(client, activeHand, usingItem, usedHandNow)) {
                playInteract(client, usingItem ? client.player.getUsedItemHand() : InteractionHand.MAIN_HAND, null, null, false);
            }
        } else if (wasUsing) {
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
            ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            if (skipBlendOut) {
                PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0f);
            }
            if (holdOnLastFrame) {
                if (!useDown) {
                    PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                }
            } else if (stopImmediate) {
                PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(STOP_IMMEDIATE_BLEND_OUT_SECONDS);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            } else {
                PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
            }
            clearUseItemState(false);
        } else {
            // Idle ticks keep both useItem flags cleared.
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
            ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
        }
        wasUseDown = useDown;
        wasUsing = using;
        // The compat hand is remembered only while blocking. When no item is in use the previous
        // hand is kept, so shouldStopSwordBlockingCompat still checks the right arm.
        if (using && activeClip != null && PunchyAnimationManager.isClipNamed(activeClip, "sword_blocking_compat")) {
            lastSwordBlockingHand = usingItem ? client.player.getUsedItemHand() : lastSwordBlockingHand;
        } else {
            lastSwordBlockingHand = null;
        }
    }

    /**
     * Stops the pose the same way the release branch of tick does, but only if this machine was
     * driving it, then clears every field, including suppression, plus the item-layer flags and
     * the source hand.
     */
    private void resetState() {
        if (wasUsing) {
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            if (stopImmediate) {
                PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(STOP_IMMEDIATE_BLEND_OUT_SECONDS);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            } else {
                PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
            }
        }
        clearUseItemState(true);
    }

    /**
     * Like resetState, but the useItem item-layer flags and the source hand are left alone for the
     * bow, crossbow or spear handler that takes over.
     */
    private void resetPoseStateOnly() {
        if (wasUsing) {
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            if (stopImmediate) {
                PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(STOP_IMMEDIATE_BLEND_OUT_SECONDS);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            } else {
                PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
            }
        }
        holdOnLastFrame = false;
        activeClip = null;
        stopImmediate = false;
        skipBlendOut = false;
        wasUsing = false;
        swordBlockingSuppressed = false;
        lastSwordBlockingHand = null;
    }

    /**
     * Forgets all use state without stopping the pose handler, so the shield animation is not
     * interrupted.
     */
    private void relinquishToShield(Minecraft client) {
        ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
        ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
        holdOnLastFrame = false;
        activeClip = null;
        stopImmediate = false;
        skipBlendOut = false;
        wasUsing = false;
        swordBlockingSuppressed = false;
        lastSwordBlockingHand = null;
        wasUseDown = client.options != null && client.options.keyUse.isDown();
    }

    /**
     * True when the compat clip is ours and either the key is up (or options are missing) or
     * compat no longer wants blocking for the hand. That hand is the last blocking hand, else the
     * hand in use, else the main hand.
     */
    private boolean shouldStopSwordBlockingCompat(Minecraft client) {
        if (client == null || client.player == null || activeClip == null) {
            return false;
        }
        if (!PunchyAnimationManager.isClipNamed(activeClip, "sword_blocking_compat")) {
            return false;
        }
        if (client.options == null) {
            return true;
        }
        if (!client.options.keyUse.isDown()) {
            return true;
        }
        InteractionHand blockingHand = lastSwordBlockingHand != null
            ? lastSwordBlockingHand
            : (client.player.isUsingItem() ? client.player.getUsedItemHand() : InteractionHand.MAIN_HAND);
        return !SwordBlockingMechanicsCompat.shouldUseBlockingAnimation(blockingHand);
    }

    /**
     * Stops at once and clears state but keeps suppression; setting it while the key is still down
     * keeps the same hold from restarting the block.
     */
    private void stopSwordBlockingCompat(Minecraft client) {
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        clearUseItemState(false);
        if (client != null && client.options != null && client.options.keyUse.isDown()) {
            swordBlockingSuppressed = true;
        }
    }

    private void playInteract(
        Minecraft client,
        InteractionHand hand,
        UseActionTracker.TriggerType triggerType,
        BlockState blockState,
        boolean fallbackOnly) {
        playInteract(client, hand, triggerType, blockState, fallbackOnly, null);
    }

    /**
     * A non-blank animationOverride, used for close animations, is resolved by name with no entry;
     * otherwise resolveUseSelection picks both the clip and its custom entry.
     */
    private void playInteract(
        Minecraft client,
        InteractionHand hand,
        UseActionTracker.TriggerType triggerType,
        BlockState blockState,
        boolean fallbackOnly,
        String animationOverride) {
        UseSelection selection = animationOverride != null && !animationOverride.isBlank()
            ? new UseSelection(PunchyAnimationManager.resolveNamedClip(animationOverride, client, hand), null)
            : resolveUseSelection(client, hand, triggerType, blockState, fallbackOnly);
        // Snapshots are cleared only after resolution has peeked them, so each drop or bone-meal
        // snapshot serves one trigger.
        if (triggerType == UseActionTracker.TriggerType.DROP_ITEM) {
            clearPendingDropSnapshot(hand);
        } else if (triggerType == UseActionTracker.TriggerType.USE_ITEM_ON) {
            clearPendingBoneMealUseOnSnapshot(hand);
        }
        AnimationClip clip = selection.clip();
        // Interaction entries on block use may delay the interface opening by interfaceDelay;
        // values of zero or below schedule nothing.
        if (triggerType == UseActionTracker.TriggerType.USE_ITEM_ON
            && CustomAnimationResolver.isInteractionEntry(selection.entry())) {
            Float delay = selection.entry().interfaceDelay;
            if (delay != null && delay > 0.0f) {
                InterfaceDelayState.schedule(delay);
            }
        }
        // With no clip, none of the fields change and the previous activeClip stays in place.
        if (clip != null) {
            boolean openingInteraction = isInteractionAwareTrigger(triggerType);
            visualUseItemEpoch++;
            HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand);

            boolean hornOneShot = isGoatHornInHand(client, hand);
            boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, clip, 0f);
            // A goat horn never holds; anything else holds when the clip says so or when it is the
            // compat block.
            boolean hold = !hornOneShot
                && (clip.isHoldOnLastFrame()
                    || PunchyAnimationManager.isClipNamed(clip, "sword_blocking_compat"));
            float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
            // Blend-in is skipped for use_bow or when the entry requests it.
            boolean skipBlendIn = PunchyAnimationManager.isClipNamed(clip, "use_bow");
            if (CustomAnimationResolver.shouldSkipBlendIn(selection.entry())) {
                skipBlendIn = true;
            }
            // Fields are set before the request so the next tick sees the new clip even if the
            // coordinator defers running it.
            lastTriggerTick = currentTick(client);
            holdOnLastFrame = hold;
            activeClip = clip;
            stopImmediate = CustomAnimationResolver.shouldStopImmediately(selection.entry());
            skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(selection.entry());
            boolean blendFromCurrentOrigin =
                CustomAnimationResolver.shouldBlendFromCurrentOrigin(selection.entry(), clip);
            boolean blendFromAttackToBlocking = shouldBlendFromAttackToBlocking(clip);
            boolean requestedSkipBlendIn = skipBlendIn;
            var entry = selection.entry();
            // The lambda captures effectively final copies of the values chosen above and runs
            // under the SUSTAINED_USE intent source.
            AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.SUSTAINED_USE, () -> {
                CustomAnimationResolver.applyLoopSpeed(entry);
                PunchyAnimationManager.setSourceHand(client, hand);
                // A dual-handed main-hand clip cancels an off-hand equip transition so the pose
                // can drive both arms.
                if (dualHanded && hand == InteractionHand.MAIN_HAND
                    && HandEquipStateMachine.isOffhandEquipTransitionActive()) {
                    HandEquipStateMachine.cancelOffhandTransitionForPoseOverride(client.player);
                }
                // The other arm's motion is preserved when a main-hand action runs during an
                // off-hand equip, or when a dual-handed clip starts while a clip on the other arm
                // is playing. For example, with arm RIGHT the LEFT arm is then skipped on the next
                // play.
                boolean preserveOppositeUseFlow = hand == InteractionHand.MAIN_HAND
                    && HandEquipStateMachine.isOffhandEquipTransitionActive()
                    && arm != null;
                if (!preserveOppositeUseFlow) {
                    preserveOppositeUseFlow = dualHanded && arm != null
                        && PunchyAnimationManager.POSE_HANDLER.isPlaying()
                        && PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null
                        && PunchyAnimationManager.POSE_HANDLER.getActiveArm() != arm;
                }
                HumanoidArm opposite = arm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
                PunchyAnimationManager.POSE_HANDLER.setForcedSkipArmForNextPlay(
                    preserveOppositeUseFlow ? opposite : null);
                // A dual-handed clip that preserves nothing drives both arms (null active arm);
                // otherwise only the action's arm is driven.
                if (dualHanded && !preserveOppositeUseFlow) {
                    PunchyAnimationManager.POSE_HANDLER.setActiveArm(null);
                } else {
                    primeOppositeArmOverlapDuringEquip(client, hand, arm);
                    PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
                }
                // Looping is the inverse of hold: held clips freeze and other clips repeat until
                // they are stopped.
                PunchyAnimationManager.POSE_HANDLER.setLooping(!hold);
                // A changed playback id shows that a new playback really began; only then is the
                // item layer forced once to the useItem type.
                long previousPlayback = PunchyAnimationManager.POSE_HANDLER.getPlaybackId();
                // Both the current-origin branch and the default branch call playConfiguredClip in
                // the same way; only the attack-to-blocking case blends dynamically from the
                // current pose.
                if (blendFromCurrentOrigin) {
                    CustomAnimationResolver.playConfiguredClip(clip, entry, speedMultiplier, requestedSkipBlendIn, hold);
                } else if (blendFromAttackToBlocking) {
                    if (requestedSkipBlendIn) {
                        PunchyAnimationManager.POSE_HANDLER.setBlendInDurationNext(0f);
                    }
                    PunchyAnimationManager.POSE_HANDLER.playWithBlendFromCurrentDynamic(clip, speedMultiplier, hold);
                } else {
                    CustomAnimationResolver.playConfiguredClip(clip, entry, speedMultiplier, requestedSkipBlendIn, hold);
                }
                // Opening a block or entity interaction reports the clip to SpatialGuiCompat.
                if (openingInteraction) {
                    SpatialGuiCompat.recordInteraction(client, clip);
                }
                if (PunchyAnimationManager.POSE_HANDLER.getPlaybackId() != previousPlayback) {
                    ItemAnimationManager.forceTypeOnce(hand, "useItem", true);
                }
                if (hornOneShot) {
                    // Goat horn plays once: stop after the current cycle.
                    PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
                }
            });
        }
    }

    /**
     * Clears queued triggers and item flags, then relies on resolveUseSelection picking the compat
     * clip. It returns whether that clip is now active, which tells the caller whether to set
     * wasUsing.
     */
    private boolean playPendingSwordBlockingCompat(Minecraft client, InteractionHand hand) {
        AnimationClip clip = PunchyAnimationManager.resolveNamedClip("sword_blocking_compat", client, hand);
        if (clip == null) {
            return false;
        }
        UseActionTracker.clear();
        ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
        ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
        playInteract(client, hand, null, null, false);
        return activeClip != null
            && PunchyAnimationManager.isClipNamed(activeClip, "sword_blocking_compat");
    }

    public static long getVisualUseItemEpoch() {
        return visualUseItemEpoch;
    }

    /**
     * Runs on a block interaction to record which animation should play when the container closes.
     * The closing entry's name is preferred, then the opening entry's trimmed close_animation. The
     * candidate is cleared first, so a miss leaves none behind; when only one of the entries
     * exists, the recorded name may be null.
     */
    public static void captureCloseAnimationCandidate(Minecraft client, InteractionHand hand, BlockHitResult hit) {
        ContainerCloseAnimationState.clearCandidate();
        if (client == null || client.player == null || client.level == null || hand == null || hit == null) {
            return;
        }
        ItemStack stack = client.player.getItemInHand(hand);
        BlockState blockState = client.level.getBlockState(hit.getBlockPos());
        CustomAnimationEntry openingEntry = CustomAnimationResolver.findInteractionEntry(stack, blockState);
        CustomAnimationEntry closingEntry = CustomAnimationResolver.findInteractionCloseEntry(stack, blockState);
        if (openingEntry == null && closingEntry == null) {
            return;
        }
        String closeAnimation = CustomAnimationResolver.resolveInteractionName(closingEntry);
        if ((closeAnimation == null || closeAnimation.isBlank()) && openingEntry != null && openingEntry.close_animation != null) {
            closeAnimation = openingEntry.close_animation.trim();
        }
        ContainerCloseAnimationState.recordCandidate(client, hand, closeAnimation);
    }

    /**
     * Stores the trimmed name together with the level, the player's UUID and a nanoTime stamp, so
     * that consumePendingCloseAnimation can reject stale or foreign requests; null or blank input
     * stores nothing.
     */
    public static void queueCloseAnimation(Minecraft client, InteractionHand hand, String animation) {
        if (client == null || client.player == null || client.level == null || hand == null
            || animation == null || animation.isBlank()) {
            return;
        }
        pendingCloseAnimation = new PendingCloseAnimation(
            animation.trim(),
            hand,
            client.level,
            client.player.getUUID(),
            System.nanoTime()
        );
    }

    /**
     * The field is always cleared, even when the request is rejected. Requests older than
     * 2,000,000,000 ns are dropped: one queued 2.5 s before the tick plays nothing.
     */
    private static PendingCloseAnimation consumePendingCloseAnimation(Minecraft client) {
        PendingCloseAnimation request = pendingCloseAnimation;
        pendingCloseAnimation = null;
        if (request == null
            || request.level() != client.level
            || client.player == null
            || !request.playerId().equals(client.player.getUUID())
            || System.nanoTime() - request.recordedAtNanos() > 2000000000L) {
            return null;
        }
        return request;
    }

    private boolean shouldSkipBlendIn(Minecraft client) {
        long now = currentTick(client);
        return lastTriggerTick > 0 && now - lastTriggerTick <= FAST_TRIGGER_WINDOW_TICKS;
    }

    /**
     * Game time in ticks, or 0 when no level is loaded.
     */
    private long currentTick(Minecraft client) {
        return client.level == null ? 0L : client.level.getGameTime();
    }

    /**
     * Decides whether an equip running on an arm should give way to this action. Null input gives
     * true; an opposite-hand shield equip keeps running; no active arm gives false. Otherwise it
     * aborts when the action's arm is unknown or matches the equip arm, for example main hand
     * mapped to RIGHT while the right arm is equipping.
     */
    private boolean shouldAbortEquipForHand(Minecraft client, InteractionHand hand) {
        if (client == null || hand == null) {
            return true;
        }
        if (HandEquipStateMachine.isOppositeShieldEquipInProgress(hand)) {
            return false;
        }
        var equipArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        if (equipArm == null) {
            return false;
        }
        var actionArm = PunchyAnimationManager.getUseArm(client, hand);
        return actionArm == null || actionArm == equipArm;
    }

    /**
     * Allows a main-hand start while an off-hand equip transition runs, unless the player is using
     * an item in the off hand.
     */
    private boolean shouldPlayUseDuringOffhandEquip(
        Minecraft client,
        InteractionHand activeHand,
        boolean usingItem,
        InteractionHand usedHandNow) {
        if (client == null || activeHand != InteractionHand.MAIN_HAND) {
            return false;
        }
        if (!HandEquipStateMachine.isOffhandEquipTransitionActive()) {
            return false;
        }
        if (usingItem && usedHandNow != InteractionHand.MAIN_HAND) {
            return false;
        }
        return true;
    }

    /**
     * Only acts during an equip. A main-hand action first prepares the off hand; then, if the pose
     * handler has no active arm, the arm opposite the action arm is set as the active arm.
     */
    private void primeOppositeArmOverlapDuringEquip(Minecraft client, InteractionHand hand, HumanoidArm actionArm) {
        if (client == null || hand == null || actionArm == null) {
            return;
        }
        if (!HandEquipStateMachine.isEquipInProgress()) {
            return;
        }
        if (hand == InteractionHand.MAIN_HAND) {
            HandEquipStateMachine.prepareOffhandForMainhandAction(client);
        }
        if (PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null) {
            return;
        }
        HumanoidArm opposite = actionArm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(opposite);
    }

    private AnimationClip resolveUseClip(
        Minecraft client,
        InteractionHand hand,
        UseActionTracker.TriggerType triggerType,
        BlockState blockState) {
        if (client == null || client.player == null) {
            return PunchyAnimationManager.INTERACT_CLIP;
        }
        ItemStack stack = resolveUseContextStack(client.player.getItemInHand(hand), hand, triggerType);
        if (isChargeItem(stack) && shouldBlockChargeForTrigger(triggerType)) {
            return null;
        }
        if (shouldResolveThrowableUse(triggerType)) {
            AnimationClip throwable = resolveThrowableUseClip(client, hand, stack, triggerType);
            if (throwable != null) {
                return throwable;
            }
        }
        if (isInteractionAwareTrigger(triggerType)) {
            CustomAnimationEntry interactionEntry = CustomAnimationResolver.findInteractionEntry(stack, blockState);
            String interactionName = CustomAnimationResolver.resolveInteractionName(interactionEntry);
            if (interactionName != null && !interactionName.isBlank()) {
                AnimationClip override = PunchyAnimationManager.resolveNamedClip(interactionName, client, hand);
                if (override != null) {
                    return override;
                }
            }
        }
        if (isBoneMealStack(stack) && triggerType == UseActionTracker.TriggerType.USE_ITEM_ON) {
            return PunchyAnimationManager.resolveTypeFallbackClip(
                "useItem",
                client,
                hand,
                PunchyTuningConfig.getMixPreferredOptionForStack(stack));
        }
        CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "useItem");
        if (entry != null) {
            var lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(stack, "useItem", entry, client, hand);
            if (lookup.clip() != null) {
                return lookup.clip();
            }
        }
        AnimationClip fishingRodClip = resolveFishingRodUseClip(client, hand, stack);
        if (fishingRodClip != null) {
            return fishingRodClip;
        }
        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
        if (kind == VanillaFirstPersonItemLayer.ToolKind.HOE || kind == VanillaFirstPersonItemLayer.ToolKind.AXE) {
            return PunchyAnimationManager.resolveHandedClip("mining_use_foward", client, hand, preferredOption);
        }
        if (kind == VanillaFirstPersonItemLayer.ToolKind.SHOVEL) {
            return PunchyAnimationManager.resolveHandedClip("mining_use_digging", client, hand, preferredOption);
        }
        return PunchyAnimationManager.resolveHandedClip("interact", client, hand, preferredOption);
    }

    /**
     * Typed triggers are never ignored. An untyped one is skipped while a hold clip is playing and
     * resolving again would give the same clip, since restarting it would only reset the frozen
     * pose.
     */
    private boolean shouldIgnoreTrigger(
        Minecraft client,
        InteractionHand hand,
        UseActionTracker.TriggerType triggerType,
        BlockState blockState) {
        if (triggerType != null) {
            return false;
        }
        if (holdOnLastFrame && PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            AnimationClip clip = resolveUseSelection(client, hand, triggerType, blockState).clip();
            return clip != null && clip == activeClip;
        }
        return false;
    }

    /**
     * Only fallback USE_ITEM_ON triggers with a block hit qualify, and any non-empty stack that is
     * not a consumable or charge item passes. For an empty hand, the main hand passes as a punch;
     * the off hand passes only if an interaction entry, a useItem entry or a hoe, axe or shovel
     * kind resolves for the empty stack.
     */
    private boolean shouldUseFallbackTrigger(Minecraft client, UseActionTracker.Trigger trigger) {
        if (client == null || client.player == null || trigger == null) {
            return false;
        }
        if (!trigger.fallback() || trigger.type() != UseActionTracker.TriggerType.USE_ITEM_ON || trigger.blockHit() == null) {
            return false;
        }
        InteractionHand hand = trigger.hand();
        if (hand == null || PunchyAnimationManager.isHandBlacklisted(client, hand)) {
            return false;
        }
        ItemStack stack = client.player.getItemInHand(hand);
        if (stack == null || ConsumeStateMachine.isConsumeStack(stack) || isChargeItem(stack)) {
            return false;
        }
        if (!stack.isEmpty()) {
            return true;
        }
        BlockState blockState = resolveBlockState(client, trigger.blockHit());
        if (isFallbackAttackCandidate(client, hand, stack)) {
            return true;
        }
        CustomAnimationEntry interactionEntry = CustomAnimationResolver.findInteractionEntry(stack, blockState);
        if (interactionEntry != null) {
            return true;
        }
        CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "useItem");
        if (entry != null) {
            return true;
        }
        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        return kind == VanillaFirstPersonItemLayer.ToolKind.HOE
            || kind == VanillaFirstPersonItemLayer.ToolKind.AXE
            || kind == VanillaFirstPersonItemLayer.ToolKind.SHOVEL;
    }

    private UseSelection resolveUseSelection(
        Minecraft client,
        InteractionHand hand,
        UseActionTracker.TriggerType triggerType,
        BlockState blockState) {
        return resolveUseSelection(client, hand, triggerType, blockState, false);
    }

    /**
     * Priority order: charge items under a USE_ITEM or null trigger give no clip; then throwables;
     * compat blocking; fallback attacks; block interaction entries; bone meal; the custom useItem
     * entry; fishing rods; tool kinds; and finally "interact". For example, a hoe used on a block
     * with no entries resolves to mining_use_foward.
     */
    private UseSelection resolveUseSelection(
        Minecraft client,
        InteractionHand hand,
        UseActionTracker.TriggerType triggerType,
        BlockState blockState,
        boolean fallbackOnly) {
        if (client == null || client.player == null) {
            return new UseSelection(PunchyAnimationManager.INTERACT_CLIP, null);
        }
        ItemStack stack = resolveUseContextStack(client.player.getItemInHand(hand), hand, triggerType);
        if (isChargeItem(stack) && shouldBlockChargeForTrigger(triggerType)) {
            return new UseSelection(null, null);
        }
        if (shouldResolveThrowableUse(triggerType)) {
            // Resolve once: the pending throwable snapshot is consumed on read.
            ItemStack resolvedStack = resolveThrowableContextStack(stack, hand, triggerType);
            // A snapshot found here makes resolvedStack non-empty, so the second
            // resolveThrowableContextStack call inside resolveThrowableUseClip returns it
            // unchanged.
            AnimationClip throwable = resolveThrowableUseClip(client, hand, resolvedStack, triggerType);
            if (throwable != null) {
                CustomAnimationEntry entry = CustomAnimationResolver.findEntry(resolvedStack, "useItem");
                return new UseSelection(throwable, entry);
            }
        }
        // Suppression keeps the compat clip from being reselected after it was stopped mid-hold.
        if (!swordBlockingSuppressed && SwordBlockingMechanicsCompat.shouldUseBlockingAnimation(hand)) {
            AnimationClip compatClip = PunchyAnimationManager.resolveNamedClip("sword_blocking_compat", client, hand);
            if (compatClip != null) {
                return new UseSelection(compatClip, null);
            }
        }
        // A fallback block use with a weapon or an empty main hand plays an attack or punch
        // instead of a use clip.
        if (fallbackOnly && triggerType == UseActionTracker.TriggerType.USE_ITEM_ON && isFallbackAttackCandidate(client, hand, stack)) {
            return new UseSelection(resolveFallbackAttackClip(client, hand, stack), null);
        }
        if (isInteractionAwareTrigger(triggerType)) {
            CustomAnimationEntry interactionEntry = CustomAnimationResolver.findInteractionEntry(stack, blockState);
            String interactionName = CustomAnimationResolver.resolveInteractionName(interactionEntry);
            if (interactionName != null && !interactionName.isBlank()) {
                AnimationClip override = PunchyAnimationManager.resolveNamedClip(interactionName, client, hand);
                if (override != null) {
                    return new UseSelection(override, interactionEntry);
                }
            }
        }
        if (isBoneMealStack(stack) && triggerType == UseActionTracker.TriggerType.USE_ITEM_ON) {
            return new UseSelection(
                PunchyAnimationManager.resolveTypeFallbackClip(
                    "useItem",
                    client,
                    hand,
                    PunchyTuningConfig.getMixPreferredOptionForStack(stack)),
                null);
        }
        CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "useItem");
        if (entry != null) {
            var lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(stack, "useItem", entry, client, hand);
            if (lookup.clip() != null) {
                return new UseSelection(lookup.clip(), entry);
            }
        }
        // The fishing rod clip carries the fishingrod entry, not the useItem one, so that entry's
        // stop and blend flags apply.
        AnimationClip fishingRodClip = resolveFishingRodUseClip(client, hand, stack);
        if (fishingRodClip != null) {
            return new UseSelection(fishingRodClip, CustomAnimationResolver.findEntry(stack, "fishingrod"));
        }
        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
        if (kind == VanillaFirstPersonItemLayer.ToolKind.HOE || kind == VanillaFirstPersonItemLayer.ToolKind.AXE) {
            return new UseSelection(PunchyAnimationManager.resolveHandedClip("mining_use_foward", client, hand, preferredOption), null);
        }
        if (kind == VanillaFirstPersonItemLayer.ToolKind.SHOVEL) {
            return new UseSelection(PunchyAnimationManager.resolveHandedClip("mining_use_digging", client, hand, preferredOption), null);
        }
        return new UseSelection(PunchyAnimationManager.resolveHandedClip("interact", client, hand, preferredOption), null);
    }

    /**
     * An empty main hand counts (it punches) but an empty off hand does not; otherwise swords,
     * maces, spears, tridents and BetterCombat weapons count.
     */
    private boolean isFallbackAttackCandidate(Minecraft client, InteractionHand hand, ItemStack stack) {
        if (client == null || hand == null) {
            return false;
        }
        if (stack == null || stack.isEmpty()) {
            return hand == InteractionHand.MAIN_HAND;
        }
        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        return kind == VanillaFirstPersonItemLayer.ToolKind.SWORD
            || kind == VanillaFirstPersonItemLayer.ToolKind.MACE
            || kind == VanillaFirstPersonItemLayer.ToolKind.SPEAR
            || kind == VanillaFirstPersonItemLayer.ToolKind.TRIDENT
            || BetterCombatCompat.isWeaponStack(stack);
    }

    /**
     * Falls back in steps: mace, trident and spear clips are tried by item or kind, then "attack";
     * an empty hand uses "punch" or the built-in PUNCH_CLIP.
     */
    private AnimationClip resolveFallbackAttackClip(Minecraft client, InteractionHand hand, ItemStack stack) {
        if (client == null) {
            return PunchyAnimationManager.ATTACK_CLIP;
        }
        if (stack == null || stack.isEmpty()) {
            AnimationClip punch = PunchyAnimationManager.resolveHandedClip("punch", client, hand);
            return punch != null ? punch : PunchyAnimationManager.PUNCH_CLIP;
        }
        if (stack.getItem() instanceof MaceItem) {
            AnimationClip mace = PunchyAnimationManager.resolveHandedClip("attack_mace", client, hand);
            if (mace != null) {
                return mace;
            }
        }
        if (stack.getItem() instanceof TridentItem) {
            AnimationClip trident = PunchyAnimationManager.resolveHandedClip("attack_trident", client, hand);
            if (trident != null) {
                return trident;
            }
        }
        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        if (kind == VanillaFirstPersonItemLayer.ToolKind.SPEAR) {
            AnimationClip spear = PunchyAnimationManager.resolveHandedClip("attack_spear", client, hand);
            if (spear != null) {
                return spear;
            }
        }
        return PunchyAnimationManager.resolveHandedClip("attack", client, hand);
    }

    /**
     * A useItem entry's throw_animation is preferred, then its single name; if neither resolves to
     * a clip, the handed "throw_item" clip is used with the stack's preferred mix option.
     */
    private AnimationClip resolveThrowableUseClip(
        Minecraft client,
        InteractionHand hand,
        ItemStack liveStack,
        UseActionTracker.TriggerType triggerType) {
        ItemStack stack = resolveThrowableContextStack(liveStack, hand, triggerType);
        if (client == null || hand == null || !isThrowableUseStack(stack)) {
            return null;
        }
        CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "useItem");
        if (entry != null) {
            String explicitName = null;
            if (entry.throw_animation != null && !entry.throw_animation.isBlank()) {
                explicitName = entry.throw_animation.trim();
            } else {
                explicitName = CustomAnimationResolver.resolveSingleName(entry);
            }
            AnimationClip explicit = PunchyAnimationManager.resolveNamedClip(explicitName, client, hand);
            if (explicit != null) {
                return explicit;
            }
        }
        return PunchyAnimationManager.resolveHandedClip(
            "throw_item",
            client,
            hand,
            PunchyTuningConfig.getMixPreferredOptionForStack(stack));
    }

    /**
     * A fixed set of seven thrown items: splash and lingering potions, experience bottles,
     * snowballs, eggs, ender pearls and eyes of ender.
     */
    private boolean isThrowableUseStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        return stack.is(Items.SPLASH_POTION)
            || stack.is(Items.LINGERING_POTION)
            || stack.is(Items.EXPERIENCE_BOTTLE)
            || stack.is(Items.SNOWBALL)
            || stack.is(Items.EGG)
            || stack.is(Items.ENDER_PEARL)
            || stack.is(Items.ENDER_EYE);
    }

    /**
     * A non-empty live stack always wins. When it is empty, only USE_ITEM consumes the hand's
     * snapshot, and a snapshot that is not throwable yields EMPTY; other trigger types never touch
     * it.
     */
    private ItemStack resolveThrowableContextStack(
        ItemStack liveStack,
        InteractionHand hand,
        UseActionTracker.TriggerType triggerType) {
        if (liveStack != null && !liveStack.isEmpty()) {
            return liveStack;
        }
        if (triggerType == UseActionTracker.TriggerType.USE_ITEM && hand != null) {
            ItemStack pending = consumePendingThrowableSnapshot(hand);
            return isThrowableUseStack(pending) ? pending : ItemStack.EMPTY;
        }
        return liveStack == null ? ItemStack.EMPTY : liveStack;
    }

    /**
     * Copies the stack so that later shrinking of the live stack cannot change the snapshot. A
     * non-throwable stack clears the hand's snapshot instead, and a null hand clears both.
     */
    public static void capturePendingThrowableSnapshot(InteractionHand hand, ItemStack stack) {
        if (hand == null || !isThrowableStatic(stack)) {
            clearPendingThrowableSnapshot(hand);
            return;
        }
        ItemStack copy = stack.copy();
        if (hand == InteractionHand.OFF_HAND) {
            pendingThrowableOff = copy;
        } else {
            pendingThrowableMain = copy;
        }
    }

    /**
     * Same pattern for drops: any non-empty stack is copied, while null or empty input clears the
     * hand, or both hands when the hand is null.
     */
    public static void capturePendingDropSnapshot(InteractionHand hand, ItemStack stack) {
        if (hand == null || stack == null || stack.isEmpty()) {
            clearPendingDropSnapshot(hand);
            return;
        }
        ItemStack copy = stack.copy();
        if (hand == InteractionHand.OFF_HAND) {
            pendingDropOff = copy;
        } else {
            pendingDropMain = copy;
        }
    }

    /**
     * Same pattern for bone meal: only a bone meal stack is copied, and anything else clears.
     */
    public static void capturePendingBoneMealUseOnSnapshot(InteractionHand hand, ItemStack stack) {
        if (hand == null || !isBoneMealStatic(stack)) {
            clearPendingBoneMealUseOnSnapshot(hand);
            return;
        }
        ItemStack copy = stack.copy();
        if (hand == InteractionHand.OFF_HAND) {
            pendingBoneMealUseOnOff = copy;
        } else {
            pendingBoneMealUseOnMain = copy;
        }
    }

    /**
     * True only when the hand's stored snapshot is still bone meal.
     */
    public static boolean hasPendingBoneMealUseOnSnapshot(InteractionHand hand) {
        return isBoneMealStatic(peekPendingBoneMealUseOnSnapshot(hand));
    }

    /**
     * A null hand is treated as the main hand.
     */
    public static void requestSwordBlockingCompat(InteractionHand hand) {
        pendingSwordBlockingCompatHand = hand == null ? InteractionHand.MAIN_HAND : hand;
    }

    private static InteractionHand consumePendingSwordBlockingCompatHand() {
        InteractionHand hand = pendingSwordBlockingCompatHand;
        pendingSwordBlockingCompatHand = null;
        return hand;
    }

    /**
     * A null hand clears both hands' snapshots.
     */
    public static void clearPendingThrowableSnapshot(InteractionHand hand) {
        if (hand == null || hand == InteractionHand.MAIN_HAND) {
            pendingThrowableMain = ItemStack.EMPTY;
        }
        if (hand == null || hand == InteractionHand.OFF_HAND) {
            pendingThrowableOff = ItemStack.EMPTY;
        }
    }

    /**
     * Read and clear in one step; any hand other than OFF_HAND, null included, reads the main-hand
     * slot.
     */
    private static ItemStack consumePendingThrowableSnapshot(InteractionHand hand) {
        if (hand == InteractionHand.OFF_HAND) {
            ItemStack snapshot = pendingThrowableOff;
            pendingThrowableOff = ItemStack.EMPTY;
            return snapshot == null ? ItemStack.EMPTY : snapshot;
        }
        ItemStack snapshot = pendingThrowableMain;
        pendingThrowableMain = ItemStack.EMPTY;
        return snapshot == null ? ItemStack.EMPTY : snapshot;
    }

    private static void clearPendingDropSnapshot(InteractionHand hand) {
        if (hand == null || hand == InteractionHand.MAIN_HAND) {
            pendingDropMain = ItemStack.EMPTY;
        }
        if (hand == null || hand == InteractionHand.OFF_HAND) {
            pendingDropOff = ItemStack.EMPTY;
        }
    }

    private static ItemStack peekPendingDropSnapshot(InteractionHand hand) {
        if (hand == InteractionHand.OFF_HAND) {
            return pendingDropOff == null ? ItemStack.EMPTY : pendingDropOff;
        }
        return pendingDropMain == null ? ItemStack.EMPTY : pendingDropMain;
    }

    /**
     * The drop snapshot is applied first; then, for USE_ITEM_ON, a bone meal snapshot replaces a
     * stack that is no longer bone meal. For example, after the last bone meal is used the hand is
     * empty, the snapshot is used, and the bone-meal clip is chosen.
     */
    private ItemStack resolveUseContextStack(
        ItemStack liveStack,
        InteractionHand hand,
        UseActionTracker.TriggerType triggerType) {
        ItemStack stack = resolveDropContextStack(liveStack, hand, triggerType);
        if (triggerType == UseActionTracker.TriggerType.USE_ITEM_ON && hand != null && !isBoneMealStack(stack)) {
            ItemStack pending = peekPendingBoneMealUseOnSnapshot(hand);
            return isBoneMealStack(pending) ? pending : stack;
        }
        return stack;
    }

    /**
     * For DROP_ITEM triggers a non-empty snapshot replaces the live stack; null always becomes
     * EMPTY.
     */
    private ItemStack resolveDropContextStack(
        ItemStack liveStack,
        InteractionHand hand,
        UseActionTracker.TriggerType triggerType) {
        if (triggerType == UseActionTracker.TriggerType.DROP_ITEM && hand != null) {
            ItemStack pending = peekPendingDropSnapshot(hand);
            return pending != null && !pending.isEmpty() ? pending : (liveStack == null ? ItemStack.EMPTY : liveStack);
        }
        return liveStack == null ? ItemStack.EMPTY : liveStack;
    }

    private static void clearPendingBoneMealUseOnSnapshot(InteractionHand hand) {
        if (hand == null || hand == InteractionHand.MAIN_HAND) {
            pendingBoneMealUseOnMain = ItemStack.EMPTY;
        }
        if (hand == null || hand == InteractionHand.OFF_HAND) {
            pendingBoneMealUseOnOff = ItemStack.EMPTY;
        }
    }

    private static ItemStack peekPendingBoneMealUseOnSnapshot(InteractionHand hand) {
        if (hand == InteractionHand.OFF_HAND) {
            return pendingBoneMealUseOnOff == null ? ItemStack.EMPTY : pendingBoneMealUseOnOff;
        }
        return pendingBoneMealUseOnMain == null ? ItemStack.EMPTY : pendingBoneMealUseOnMain;
    }

    /**
     * Null and USE_ITEM trigger types resolve throwables; drops and interactions do not.
     */
    private boolean shouldResolveThrowableUse(UseActionTracker.TriggerType triggerType) {
        return !isInteractionAwareTrigger(triggerType)
            && triggerType != UseActionTracker.TriggerType.DROP_ITEM;
    }

    private boolean isBoneMealStack(ItemStack stack) {
        return isBoneMealStatic(stack);
    }

    private static boolean isBoneMealStatic(ItemStack stack) {
        return stack != null && stack.is(Items.BONE_MEAL);
    }

    private static boolean isThrowableStatic(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        return stack.is(Items.SPLASH_POTION)
            || stack.is(Items.LINGERING_POTION)
            || stack.is(Items.EXPERIENCE_BOTTLE)
            || stack.is(Items.SNOWBALL)
            || stack.is(Items.EGG)
            || stack.is(Items.ENDER_PEARL)
            || stack.is(Items.ENDER_EYE);
    }

    /**
     * True when compat wants blocking for the used hand while an attack clip is current, so
     * blocking replaces the swing even though a clip is playing.
     */
    private boolean shouldForceSwordBlockingPlay(Minecraft client) {
        if (client == null || client.player == null) {
            return false;
        }
        if (!SwordBlockingMechanicsCompat.shouldUseBlockingAnimation(client.player.getUsedItemHand())) {
            return false;
        }
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (current == null) {
            return false;
        }
        return isAttackClip(current);
    }

    /**
     * Selects the dynamic blend when the compat block follows a playing attack clip, so the pose
     * moves smoothly from the swing into the block.
     */
    private boolean shouldBlendFromAttackToBlocking(AnimationClip nextClip) {
        if (nextClip == null) {
            return false;
        }
        if (!PunchyAnimationManager.isClipNamed(nextClip, "sword_blocking_compat")) {
            return false;
        }
        if (!PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (current == null) {
            return false;
        }
        return isAttackClip(current);
    }

    /**
     * Resets the pose fields and both useItem flags. The source hand is kept while a clip with
     * dual-handed effects is still playing, so that clip keeps its hand mapping; suppression is
     * cleared only on request.
     */
    private void clearUseItemState(boolean clearSuppression) {
        ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
        ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
        AnimationClip currentClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        boolean keepDualHandedSource =
            PunchyAnimationManager.POSE_HANDLER.isPlaying()
                && currentClip != null
                && PunchyAnimationManager.hasAnyDualHandedEffect(currentClip);
        holdOnLastFrame = false;
        activeClip = null;
        stopImmediate = false;
        skipBlendOut = false;
        wasUsing = false;
        if (clearSuppression) {
            swordBlockingSuppressed = false;
        }
        if (!keepDualHandedSource) {
            PunchyAnimationManager.clearSourceHand();
        }
    }

    /**
     * Bows, crossbows and tridents charge while held and get no use clip from a USE_ITEM or null
     * trigger.
     */
    private boolean isChargeItem(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        return stack.getItem() instanceof BowItem
            || stack.getItem() instanceof CrossbowItem
            || stack.getItem() instanceof TridentItem;
    }

    /**
     * Checks the item cooldown for a goat horn in the given hand; any other stack gives false.
     */
    private boolean isHornOnCooldown(Minecraft client, InteractionHand hand) {
        if (client == null || client.player == null || hand == null) {
            return false;
        }
        ItemStack stack = client.player.getItemInHand(hand);
        return isGoatHornStack(stack) && client.player.getCooldowns().isOnCooldown(stack);
    }

    private boolean isGoatHornInHand(Minecraft client, InteractionHand hand) {
        return client != null && client.player != null && hand != null
            && isGoatHornStack(client.player.getItemInHand(hand));
    }

    /**
     * The hand in use is checked before the trigger's hand.
     */
    private InteractionHand resolveHornUseHand(Minecraft client, boolean usingItem, UseActionTracker.Trigger trigger) {
        if (client == null || client.player == null) {
            return null;
        }
        if (usingItem) {
            InteractionHand usedHand = client.player.getUsedItemHand();
            if (isGoatHornInHand(client, usedHand)) {
                return usedHand;
            }
        }
        if (trigger != null && isGoatHornInHand(client, trigger.hand())) {
            return trigger.hand();
        }
        return null;
    }

    private static boolean isGoatHornStack(ItemStack stack) {
        return stack != null && stack.is(Items.GOAT_HORN);
    }

    /**
     * True only while the given hand is currently using a goat horn.
     */
    public static boolean shouldMaskVanillaHornUse(Player player, InteractionHand hand) {
        return player != null
            && hand != null
            && player.isUsingItem()
            && player.getUsedItemHand() == hand
            && isGoatHornStack(player.getUseItem());
    }

    private boolean shouldBlockChargeForTrigger(UseActionTracker.TriggerType triggerType) {
        return triggerType == null || triggerType == UseActionTracker.TriggerType.USE_ITEM;
    }

    /**
     * Block use, entity interaction and entity interaction at a position count as interaction
     * triggers.
     */
    private boolean isInteractionAwareTrigger(UseActionTracker.TriggerType triggerType) {
        return triggerType == UseActionTracker.TriggerType.USE_ITEM_ON
            || triggerType == UseActionTracker.TriggerType.INTERACT
            || triggerType == UseActionTracker.TriggerType.INTERACT_AT;
    }

    /**
     * Null when there is no level or hit.
     */
    private BlockState resolveBlockState(Minecraft client, BlockHitResult hit) {
        if (client == null || client.level == null || hit == null) {
            return null;
        }
        return client.level.getBlockState(hit.getBlockPos());
    }

    /**
     * Matches the named "attack" clip or any clip whose name contains "attack" in any case, such
     * as "attack_mace".
     */
    private boolean isAttackClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        if (PunchyAnimationManager.isClipNamed(clip, "attack")) {
            return true;
        }
        String name = clip.getName();
        return name != null && name.toLowerCase(Locale.ROOT).contains("attack");
    }

    /**
     * The chosen clip together with the custom entry whose flags drive playback (stop, blend, loop
     * speed, interface delay); the entry is null for built-in clips.
     */
    private record UseSelection(AnimationClip clip, CustomAnimationEntry entry) {
    }

    /**
     * Queued close animation plus the level, player UUID and nanoTime stamp used to validate it.
     */
    private record PendingCloseAnimation(
        String animation,
        InteractionHand hand,
        Level level,
        UUID playerId,
        long recordedAtNanos) {
    }

    /**
     * Requires a fishingrod entry. The pull animation plays while a hook is out and the throw
     * animation otherwise, falling back to the entry's single name; when no name remains, no clip
     * is returned.
     */
    private AnimationClip resolveFishingRodUseClip(Minecraft client, InteractionHand hand, ItemStack stack) {
        if (client == null || client.player == null || stack == null || stack.isEmpty()) {
            return null;
        }
        if (!(stack.getItem() instanceof FishingRodItem)) {
            return null;
        }
        CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "fishingrod");
        if (entry == null) {
            return null;
        }
        boolean castActive = isFishingRodCastActive(client);
        String explicitName = castActive ? entry.pull_animation : entry.throw_animation;
        if (explicitName == null || explicitName.isBlank()) {
            explicitName = CustomAnimationResolver.resolveSingleName(entry);
        }
        if (explicitName == null || explicitName.isBlank()) {
            return null;
        }
        return PunchyAnimationManager.resolveNamedClip(explicitName.trim(), client, hand);
    }

    private boolean isFishingRodCastActive(Minecraft client) {
        if (client == null || client.player == null) {
            return false;
        }
        // A cast is active when the player's fishing hook, read through the accessor, is non-null.
        return ((PlayerFishingAccessor) client.player).punchy$getFishing() != null;
    }

    /**
     * Needs the key to be held as well, so that once it is released tick falls through to the
     * normal stop path; the spear and crossbow checks below follow the same rule.
     */
    private boolean isBowUseActive(Minecraft client) {
        if (client == null || client.player == null) {
            return false;
        }
        ItemStack usingStack = client.player.getUseItem();
        return client.player.isUsingItem()
            && usingStack.getItem() instanceof BowItem
            && client.options != null
            && client.options.keyUse.isDown();
    }

    private boolean isSpearUseActive(Minecraft client) {
        if (client == null || client.player == null) {
            return false;
        }
        ItemStack usingStack = client.player.getUseItem();
        return client.player.isUsingItem()
            && SpearStateMachine.isSpearStack(usingStack)
            && client.options != null
            && client.options.keyUse.isDown();
    }

    private boolean isCrossbowUseActive(Minecraft client) {
        if (client == null || client.player == null) {
            return false;
        }
        ItemStack usingStack = client.player.getUseItem();
        return client.player.isUsingItem()
            && usingStack.getItem() instanceof CrossbowItem
            && client.options != null
            && client.options.keyUse.isDown();
    }
}

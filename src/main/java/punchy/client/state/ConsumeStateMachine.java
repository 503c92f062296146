/*
 * Drives the first-person eat and drink animation from the player's item-use state. It picks a
 * clip for the used stack, either a single clip or a start, loop and end trio from config entries,
 * falling back to the built-in use_eat or use_drink clip. It plays that clip on the shared
 * POSE_HANDLER through AnimationIntentCoordinator requests. When consuming stops, a finishing
 * state keeps equips blocked and a copied stack forced into rendering until the clip ends, then
 * asks HandEquipStateMachine to resync what is rendered. Ownership of playback is tracked by clip
 * identity plus playback id, so stop and phase calls only touch playback this instance started.
 * Static volatile flags publish the equip block, the use suppression and the forced render stack
 * through static getters.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Items;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

public class ConsumeStateMachine {
    // How long before the V2 start clip ends the loop handoff is requested.
    private static final float V2_LOOP_HANDOFF_REQUEST_LEAD_SECONDS = 0.25f;
    /**
     * Blend-in length for a fresh single clip and for the V2 start phase.
     */
    private static final float ENTRANCE_SECONDS = 0.25f;
    /**
     * Blend length for the V2 loop and end phases, and for the exact start-to-loop handoff.
     */
    private static final float PHASE_BLEND_SECONDS = 0.1f;
    /**
     * Blend-out length when playback finishes or is cancelled, unless the entry asks to skip the
     * blend-out, which gives zero.
     */
    private static final float RETURN_SECONDS = 0.25f;

    /**
     * True after a tick that handled an active consume; the next tick uses it to see consuming
     * stop, a hand swap, or the first consume tick.
     */
    private boolean wasConsuming = false;
    /**
     * Set by beginFinishing; while set, tick only runs the finishing branch and returns early as
     * long as this instance still owns the pose playback.
     */
    private boolean finishingConsume = false;
    /**
     * Only true when the consume completed; it tells the finishing branch to drop the forced stack
     * at the last frame of the finish clip.
     */
    private boolean swapOnLastFramePending = false;
    /**
     * Makes the last-frame drop and rendered sync happen only once per finish.
     */
    private boolean swappedOnLastFrame = false;
    /**
     * Together with consumePlaybackId, identifies the playback this instance started; both are
     * written only in trackPlayback, or cleared back to null and zero.
     */
    private AnimationClip activeClip = null;
    private long consumePlaybackId = 0L;
    /**
     * Hand of the consume in progress; a different hand on a later consuming tick triggers
     * interruptConsumeForHandSwap.
     */
    private InteractionHand activeHand = null;
    /**
     * Cached from the config entry and read when cancelling, so the cancel blend-out matches the
     * entry.
     */
    private boolean skipBlendOut = false;

    // V2 Consume State
    private ConsumeV2Phase consumeV2Phase = ConsumeV2Phase.NONE;
    /**
     * The three V2 clips are captured together on each restart and stay fixed until the next
     * restart or reset.
     */
    private AnimationClip consumeV2StartClip = null;
    private AnimationClip consumeV2LoopClip = null;
    private AnimationClip consumeV2EndClip = null;
    /**
     * Compared by reference in tickConsumeV2, so a different entry object forces a restart.
     */
    private PunchyTuningConfig.CustomAnimationEntry consumeV2Entry = null;
    /**
     * Copy of the stack from the last V2 tick, used to restart the V2 sequence when the item or
     * its components change.
     */
    private ItemStack lastConsumeV2Stack = ItemStack.EMPTY;
    /**
     * Stack in the consuming hand when a completed consume began finishing; the finishing branch
     * releases early if the held stack stops matching it.
     */
    private ItemStack finishingResultStack = ItemStack.EMPTY;

    /**
     * Static and volatile so other classes can read these flags through the static getters without
     * holding an instance.
     */
    private static volatile boolean equipBlockedByConsumeAnimation = false;
    /**
     * Raised while consuming and after a finish ends; cleared at the top of tick on any tick where
     * the use key is up.
     */
    private static volatile boolean suppressUseAfterConsume = false;
    /**
     * The forced stack applies only to this arm; the getters return nothing for the other arm.
     */
    private static volatile HumanoidArm forcedRenderArm = null;

    private static volatile net.minecraft.world.item.ItemStack forcedRenderStack =
        net.minecraft.world.item.ItemStack.EMPTY;

    public void tick(Minecraft client) {
        // With no client or player, every field goes back to its idle value, the static flags
        // included, so nothing stays blocked or forced.
        if (client == null || client.player == null) {
            equipBlockedByConsumeAnimation = false;
            swappedOnLastFrame = false;
            swapOnLastFramePending = false;
            finishingConsume = false;
            wasConsuming = false;
            activeClip = null;
            activeHand = null;
            consumePlaybackId = 0L;
            finishingResultStack = ItemStack.EMPTY;
            suppressUseAfterConsume = false;
            resetConsumeV2();
            clearForcedRenderStack();
            return;
        }

        // A null options object counts as the use key being up.
        boolean useDown = client.options != null && client.options.keyUse.isDown();
        if (!useDown) {
            suppressUseAfterConsume = false;
        }
        boolean usingItem = client.player.isUsingItem();
        ItemStack usingStack = client.player.getUseItem();
        // All three must hold: an item is in use, the use key is down, and the stack eats or
        // drinks without being one of the excluded throwables.
        boolean consuming = usingItem && useDown && isConsumeStack(usingStack);

        if (finishingConsume) {
            // After this reset activeClip is null, so ownsPlayback below is false and control
            // falls through to the cleanup and then to the consuming path in the same tick.
            if (consuming) {
                // Consuming again while the finish plays: drop the finishing state.
                finishingConsume = false;
                swapOnLastFramePending = false;
                swappedOnLastFrame = false;
                activeClip = null;
                skipBlendOut = false;
                resetConsumeV2();
                PunchyAnimationManager.clearSourceHand();
            }

            // Never true after the reset just above, because it returns false once
            // finishingConsume is cleared.
            if (shouldReleaseFinishingForEquip(client)) {
                cancelConsumePlayback(PunchyAnimationManager.POSE_HANDLER);
                // The held stack changed: release the consume playback
                finishingConsume = false;
                swapOnLastFramePending = false;
                swappedOnLastFrame = false;
                activeClip = null;
                skipBlendOut = false;
                resetConsumeV2();
                PunchyAnimationManager.clearSourceHand();
                clearForcedRenderStack();
                equipBlockedByConsumeAnimation = false;
            }

            // If we are in the "Post-Consume" phase, we need to block equips and handle the swap.
            UseActionTracker.clear();
            // Stays true through the blend-out too, because ownsPlayback accepts an active
            // blend-out as well as playing.
            boolean stillFinishing = ownsPlayback(PunchyAnimationManager.POSE_HANDLER);
            if (stillFinishing) {
                // On the last frame of the finish clip, drop the forced stack and sync the rendered items.
                if (swapOnLastFramePending && !swappedOnLastFrame) {
                    float time = PunchyAnimationManager.POSE_HANDLER.getCurrentTime();
                    float length = activeClip.getLength();
                    // A small tolerance lets the last frame count; for example, with a length of
                    // 1.5 and a time of 1.4999, 1.4999 >= 1.4999 passes. A zero or negative length
                    // swaps at once.
                    if (length <= 0f || time >= length - 0.0001f) {
                        clearForcedRenderStack();
                        HandEquipStateMachine.requestRenderedSync();
                        swappedOnLastFrame = true;
                    }
                }
                // The early return keeps the consume and transition logic below from running while
                // the finish clip is still owned.
                equipBlockedByConsumeAnimation = true;
                return;
            }

            // The finish clip is no longer owned, so all finishing state is dropped; suppression
            // stays raised until the use key is seen up on a later tick.
            finishingConsume = false;
            swapOnLastFramePending = false;
            swappedOnLastFrame = false;
            activeClip = null;
            activeHand = null;
            skipBlendOut = false;
            resetConsumeV2();
            PunchyAnimationManager.clearSourceHand();
            clearForcedRenderStack();
            suppressUseAfterConsume = true;
        }

        InteractionHand consumeHand = client.player.getUsedItemHand();
        // A null used-item hand defaults to the main hand, matching resolveConsumeClip.
        if (consumeHand == null) consumeHand = InteractionHand.MAIN_HAND;

        // Prevents POSE when switching between mainhand <-> offhand item during consume
        if (consuming && wasConsuming && activeHand != null && consumeHand != activeHand) {
            interruptConsumeForHandSwap(client, consumeHand);
            return;
        }

        // Prevents eating if the equip animation is still running and cannot be aborted
        if (consuming && HandEquipStateMachine.isEquipInProgress()) {
            // If the equip cannot be aborted, this tick does nothing and the check repeats next
            // tick, so no consume clip starts over a running equip.
            if (!HandEquipStateMachine.abortEquipForAction(client, consumeHand)) {
                return;
            }
        }

        if (consuming) {
            UseActionTracker.clear();
            suppressUseAfterConsume = true;
            equipBlockedByConsumeAnimation = true;
            InteractionHand hand = consumeHand;
            // On a blacklisted hand, any consume playback from earlier ticks is cancelled and all
            // state is cleared, so no consume pose plays for that hand.
            if (PunchyAnimationManager.isHandBlacklisted(client, hand)) {
                if (wasConsuming) {
                    cancelConsumePlayback(PunchyAnimationManager.POSE_HANDLER);
                    PunchyAnimationManager.clearSourceHand();
                }
                wasConsuming = false;
                finishingConsume = false;
                activeClip = null;
                activeHand = null;
                equipBlockedByConsumeAnimation = false;
                resetConsumeV2();
                clearForcedRenderStack();
                return;
            }
            // Resolved on every consuming tick, so config or item changes are picked up
            // mid-consume.
            ConsumeSelection selection = resolveConsumeClip(usingStack);
            // resolveConsumeClip only returns a trio that passes isV2Valid, so any V2 selection
            // reaching this point has all three clips.
            if (selection.isV2()) {
                // V2 consume
                tickConsumeV2(client, hand, usingStack, selection);
            } else {
                // Legacy single clip
                AnimationClip clip = selection.clip;
                // Playback is reissued on the first consuming tick, when the chosen clip changes,
                // or when the handler stopped; otherwise the running clip is left alone.
                if (clip != null && (!wasConsuming || activeClip != clip || !PunchyAnimationManager.POSE_HANDLER.isPlaying())) {
                    playConsume(client, hand, usingStack, clip, selection.entry);
                }

                // Switched from V2 to legacy mid-consume
                if (consumeV2Phase != ConsumeV2Phase.NONE) {
                    resetConsumeV2();
                }
            }
            // State is recorded even if no clip was found, so the next tick still sees a consume
            // in progress.
            wasConsuming = true;
            finishingConsume = false;
            swapOnLastFramePending = false;
            swappedOnLastFrame = false;
            activeHand = hand;
            return;
        }

        if (wasConsuming) {
            boolean functionalSwapDuringConsume = isFunctionalSwapDuringConsume(client);
            // Counts as completed only when use ended on its own while the key is still held and
            // the stack did not move to the other hand; releasing the key counts as an
            // interruption.
            boolean consumeCompleted = !usingItem && useDown && !functionalSwapDuringConsume;

            // V2 Transition to end phase
            if (consumeV2Phase != ConsumeV2Phase.NONE && consumeV2EndClip != null) {
                // With a V2 sequence, the end clip plays whether or not the consume completed;
                // completion only decides whether a last-frame swap is armed.
                transitionToConsumeV2End(activeHand);
                // The stack now in the consuming hand becomes the reference the finishing branch
                // compares against to detect an equip.
                beginFinishing(consumeCompleted, client.player.getItemInHand(activeHand));
            } else if (consumeCompleted) {
                // The single clip is allowed to play out to its end instead of stopping at once.
                finishConsumePlayback(PunchyAnimationManager.POSE_HANDLER);
                beginFinishing(true, client.player.getItemInHand(activeHand));
            } else {
                // Consume interrupted: cancel the playback
                cancelConsumePlayback(PunchyAnimationManager.POSE_HANDLER);
                finishingConsume = false;
                swapOnLastFramePending = false;
                swappedOnLastFrame = false;
                equipBlockedByConsumeAnimation = false;
                resetConsumeV2();
                clearForcedRenderStack();
                // When the consumed stack moved to the other hand, any pending offhand transition
                // is cancelled and rendering is resynced so the moved item shows correctly.
                if (functionalSwapDuringConsume) {
                    HandEquipStateMachine.cancelOffhandTransitionForPoseOverride(client.player);
                    HandEquipStateMachine.requestRenderedSync();
                }
            }
        }

        wasConsuming = false;
        // After an interruption or idle tick, equip blocking and the forced stack are cleared;
        // after beginFinishing they are kept for the finishing branch.
        if (!finishingConsume) {
            swapOnLastFramePending = false;
            swappedOnLastFrame = false;
            equipBlockedByConsumeAnimation = false;
            resetConsumeV2();
            clearForcedRenderStack();
        }
    }

    /**
     * Whether to prevent equip animations/transitions due to consume.
     */
    public static boolean isEquipBlockedByConsumeAnimation() {
        return equipBlockedByConsumeAnimation;
    }

    /**
     * Read by other code to hold back a new use right after a consume; see the flag for when it is
     * raised and cleared.
     */
    public static boolean isUseSuppressedAfterConsume() {
        return suppressUseAfterConsume;
    }

    /**
     * @return visual ItemStack override for rendering during consume
     */
    public static net.minecraft.world.item.ItemStack getForcedRenderStack(HumanoidArm arm) {
        // Returns EMPTY, never null, for a null arm, a different arm, or no forced stack.
        if (arm == null) {
            return net.minecraft.world.item.ItemStack.EMPTY;
        }
        if (forcedRenderArm != arm) {
            return net.minecraft.world.item.ItemStack.EMPTY;
        }
        if (forcedRenderStack != null && !forcedRenderStack.isEmpty()) {
            return forcedRenderStack;
        }
        return net.minecraft.world.item.ItemStack.EMPTY;
    }

    /**
     * Maps the forced stack's use animation to the type names useDrink and useEat that
     * resolveConsumeClip also uses; any other case gives null.
     */
    public static String getForcedConsumeTypeForArm(HumanoidArm arm) {
        if (arm == null) {
            return null;
        }
        if (forcedRenderArm != arm) {
            return null;
        }
        if (forcedRenderStack == null || forcedRenderStack.isEmpty()) {
            return null;
        }
        ItemUseAnimation useAnim = forcedRenderStack.getUseAnimation();
        if (useAnim == ItemUseAnimation.DRINK) {
            return "useDrink";
        }
        if (useAnim == ItemUseAnimation.EAT) {
            return "useEat";
        }
        return null;
    }

    /**
     * An empty or null source stack leaves the previous forced stack in place; otherwise the arm
     * is resolved from the hand and the stack is copied.
     */
    private void updateForcedRenderStack(InteractionHand hand, ItemStack sourceStack) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null || hand == null) {
            return;
        }

        HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand);

        // Don't use player.getItemInHand here to avoid picking up the offhand on the mainhand's request.
        ItemStack stack = sourceStack;
        if (stack == null || stack.isEmpty()) {
            return;
        }

        // The arm comes from the requested hand, so an offhand consume forces the offhand's arm.
        forcedRenderArm = arm;
        forcedRenderStack = stack.copy();
    }

    /**
     * The static fields are shared by every instance, so clearing here affects all readers.
     */
    private static void clearForcedRenderStack() {
        forcedRenderArm = null;
        forcedRenderStack = net.minecraft.world.item.ItemStack.EMPTY;
    }

    private void playConsume(Minecraft client, InteractionHand hand, ItemStack sourceStack, AnimationClip clip, PunchyTuningConfig.CustomAnimationEntry entry) {
        // Set Source hand
        PunchyAnimationManager.setSourceHand(client, hand);
        // Resolve Arm based on what we're actually using for THIS request
        HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand);
        // Computed before updateForcedRenderStack runs, because after the update the forced stack
        // would always match the source and every call would look like a continuation.
        boolean continuing = wasConsuming
                && activeHand == hand
                && consumeV2Phase == ConsumeV2Phase.NONE
                && ownsPlayback(PunchyAnimationManager.POSE_HANDLER)
                && ItemStack.isSameItemSameComponents(forcedRenderStack, sourceStack);
        // The stack is forced now and again inside the request callback, so it is set whether the
        // coordinator runs the callback at once or later.
        updateForcedRenderStack(hand, sourceStack);
        // Blend on intent for smooth transition from idle / other animations
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.SUSTAINED_USE, () -> {
            // Preserve the active arm
            PunchyAnimationManager.setSourceHand(client, hand);
            updateForcedRenderStack(hand, sourceStack);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            playConsumePlayback(PunchyAnimationManager.POSE_HANDLER, clip, entry, continuing);
        });
    }

    /**
     * Invalid trios reset the V2 state; tick still marks the consume active, so nothing plays
     * until a valid trio resolves.
     */
    private void tickConsumeV2(Minecraft client, InteractionHand hand, ItemStack stack, ConsumeSelection selection) {
        if (!selection.isV2Valid()) {
            resetConsumeV2();
            return;
        }

        // Restart when: V2 not started, entry changed, previous playback ended, item changed
        boolean needsRestart = consumeV2Phase == ConsumeV2Phase.NONE || consumeV2Entry != selection.entry || !ownsPlayback(PunchyAnimationManager.POSE_HANDLER) || hasConsumeStackChanged(lastConsumeV2Stack, stack);
        if (needsRestart) {
            consumeV2Entry = selection.entry;
            consumeV2StartClip = selection.start;
            consumeV2LoopClip = selection.loop;
            consumeV2EndClip = selection.end;
            skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(selection.entry);
            startConsumeV2(client, hand, stack, consumeV2StartClip, selection.entry);
            // Stored as a copy so later changes to the live stack do not hide an item change.
            lastConsumeV2Stack = copyStack(stack);
            return;
        }

        skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(selection.entry);
        // Normal phase transitions
        PoseHandlerWrapper handler = new PoseHandlerWrapper();
        switch (consumeV2Phase) {
            case START -> {
                // Ask for the loop near the end of the start clip.
                if (handler.isNearClipEnd(consumeV2StartClip, V2_LOOP_HANDOFF_REQUEST_LEAD_SECONDS)) {
                    transitionToConsumeV2Loop(client, hand, consumeV2LoopClip, selection.entry, true);
                }
            }
            case LOOP -> {
                // Restart the loop if it stopped playing
                if (!handler.isPlaying(consumeV2LoopClip)) {
                    // A loop that stopped is restarted with a normal blend, not the exact handoff.
                    transitionToConsumeV2Loop(client, hand, consumeV2LoopClip, selection.entry, false);
                } else {
                    // Looping is reasserted every tick in case other code turned it off.
                    PunchyAnimationManager.POSE_HANDLER.setLooping(true);
                }
            }
            case END -> {
                // Reset once the end clip is no longer current
                if (!handler.isPlaying(consumeV2EndClip) && !handler.isCurrentOrBlending(consumeV2EndClip)) {
                    resetConsumeV2();
                }
            }
            default -> {
            }
        }
        // Updated on non-restart ticks too, so only a change between two consecutive ticks
        // triggers a restart.
        lastConsumeV2Stack = copyStack(stack);
    }

    /**
     * Nothing happens without a start clip; the arm is resolved before the request so the callback
     * uses the arm for this hand.
     */
    private void startConsumeV2(Minecraft client, InteractionHand hand, ItemStack sourceStack, AnimationClip startClip, PunchyTuningConfig.CustomAnimationEntry entry) {
        if (client == null || startClip == null) return;
        PunchyAnimationManager.setSourceHand(client, hand);
        updateForcedRenderStack(hand, sourceStack);
        HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand);
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.SUSTAINED_USE, () -> {
            PunchyAnimationManager.setSourceHand(client, hand);
            updateForcedRenderStack(hand, sourceStack);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            startConsumeV2Playback(PunchyAnimationManager.POSE_HANDLER, startClip, entry);
        });
    }

    /**
     * With an exact handoff, the callback drops the request if this instance no longer owns the
     * playback when the callback runs.
     */
    private void transitionToConsumeV2Loop(Minecraft client, InteractionHand hand, AnimationClip loopClip, PunchyTuningConfig.CustomAnimationEntry entry, boolean exactStartHandoff) {
        if (client == null || loopClip == null) return;
        HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand);
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.SUSTAINED_USE, () -> {
            if (exactStartHandoff && !ownsPlayback(PunchyAnimationManager.POSE_HANDLER)) {
                return;
            }
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            transitionToConsumeV2LoopPlayback(PunchyAnimationManager.POSE_HANDLER, loopClip, entry, exactStartHandoff);
        });
    }

    /**
     * The end clip is copied to a local so the callback uses the clip chosen now; the entry is
     * read when the callback runs.
     */
    private void transitionToConsumeV2End(InteractionHand hand) {
        if (consumeV2EndClip == null) return;
        Minecraft client = Minecraft.getInstance();
        InteractionHand targetHand = hand == null ? InteractionHand.MAIN_HAND : hand;
        HumanoidArm arm = client == null ? null : PunchyAnimationManager.getUseArm(client, targetHand);
        AnimationClip endClip = consumeV2EndClip;
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.SUSTAINED_USE, () -> {
            // If the consume playback was already replaced or stopped, the end clip is not played.
            if (!ownsPlayback(PunchyAnimationManager.POSE_HANDLER)) {
                return;
            }
            if (client != null) {
                PunchyAnimationManager.setSourceHand(client, targetHand);
                PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            }
            endConsumeV2Playback(PunchyAnimationManager.POSE_HANDLER, endClip, consumeV2Entry);
        });
    }

    /**
     * Requires the tracked clip and playback id to both match, and the handler to be playing or
     * blending out, so another playback of the same clip is not treated as owned.
     */
    boolean ownsPlayback(PoseHandler handler) {
        return activeClip != null
                && handler.getCurrentClip() == activeClip
                && handler.getPlaybackId() == consumePlaybackId
                && (handler.isPlaying() || handler.isBlendOutActive());
    }

    /**
     * An interrupted consume stores an EMPTY result and arms no swap; the release check then
     * compares against the forced render stack instead.
     */
    void beginFinishing(boolean completed, ItemStack resultStack) {
        finishingConsume = true;
        swapOnLastFramePending = completed;
        finishingResultStack = completed ? copyStack(resultStack) : ItemStack.EMPTY;
        swappedOnLastFrame = false;
        equipBlockedByConsumeAnimation = true;
        suppressUseAfterConsume = true;
    }

    /**
     * Single-clip path: phase NONE, so the clip may hold on its last frame, and a continuing
     * consume keeps its playback time.
     */
    void playConsumePlayback(PoseHandler handler, AnimationClip clip,
                                       PunchyTuningConfig.CustomAnimationEntry entry,
                                       boolean continuing) {
        playConsumePhase(handler, clip, entry, ConsumeV2Phase.NONE, continuing, ENTRANCE_SECONDS);
    }

    void startConsumeV2Playback(PoseHandler handler, AnimationClip clip,
                                    PunchyTuningConfig.CustomAnimationEntry entry) {
        playConsumePhase(handler, clip, entry, ConsumeV2Phase.START, false, ENTRANCE_SECONDS);
    }

    /**
     * Returns whether the loop is now playing. With an exact handoff, a failed handoff while the
     * start clip is still playing returns false so the next tick retries; a failed handoff after
     * the start clip stopped falls through to a normal blend into the loop.
     */
    boolean transitionToConsumeV2LoopPlayback(PoseHandler handler, AnimationClip clip,
                                                 PunchyTuningConfig.CustomAnimationEntry entry,
                                                 boolean exactStartHandoff) {
        if (exactStartHandoff) {
            if (!ownsPlayback(handler) || consumeV2Phase != ConsumeV2Phase.START) {
                return false;
            }
            boolean handedOff = handler.handoffToLoopAtCurrentTick(
                clip,
                consumeSpeedMultiplier(clip),
                0.05f,
                PunchyAnimationManager.ANIMATION_SPEED,
                PHASE_BLEND_SECONDS
            );
            if (!handedOff && handler.isPlaying()) {
                return false;
            }
            if (handedOff) {
                // The handoff path skips playConsumePhase, so ownership and phase are recorded
                // here directly.
                trackPlayback(handler, clip, ConsumeV2Phase.LOOP, entry);
                return true;
            }
        }

        playConsumePhase(handler, clip, entry, ConsumeV2Phase.LOOP, false, PHASE_BLEND_SECONDS);
        return handler.isPlaying() && handler.getCurrentClip() == clip;
    }

    void endConsumeV2Playback(PoseHandler handler, AnimationClip clip,
                                      PunchyTuningConfig.CustomAnimationEntry entry) {
        // The end clip replaces only playback this instance owns, so it never cuts off another
        // animation.
        if (!ownsPlayback(handler)) {
            return;
        }
        playConsumePhase(handler, clip, entry, ConsumeV2Phase.END, false, PHASE_BLEND_SECONDS);
    }

    private void playConsumePhase(PoseHandler handler, AnimationClip clip,
                                         PunchyTuningConfig.CustomAnimationEntry entry,
                                         ConsumeV2Phase phase, boolean continuing,
                                         float blendSeconds) {
        if (clip == null) {
            return;
        }

        // A continuation resumes at the current time and expression time instead of restarting at
        // zero.
        boolean sameAction = continuing && ownsPlayback(handler) && handler.isPlaying();
        float time = sameAction ? handler.getCurrentTime() : 0f;
        float expressionTime = sameAction ? handler.getExpressionTime() : 0f;
        // Hold on last frame applies only to single clips; V2 phases never hold.
        boolean hold = phase == ConsumeV2Phase.NONE && clip.isHoldOnLastFrame();
        boolean coldStart = !handler.isPlaying() && !handler.isBlendOutActive();
        // The blend-in is skipped only for a cold start of a single clip or a V2 start, when the
        // entry asks for it; loop and end phases always blend.
        boolean skipIn = coldStart
                && CustomAnimationResolver.shouldSkipBlendIn(entry)
                && (phase == ConsumeV2Phase.START || phase == ConsumeV2Phase.NONE);

        // Unfreezes before playing, so an earlier freeze does not stop the new clip.
        handler.setFrozen(false);
        if (skipIn) {
            handler.playAtTime(clip, consumeSpeedMultiplier(clip), true, hold, time);
        } else {
            handler.setBlendInDurationNext(blendSeconds);
            handler.setBlendInEasingNext(PoseHandler.BlendInEasing.SMOOTH);
            handler.setBlendInRealTimeNext();
            handler.playVariationAtTime(clip, consumeSpeedMultiplier(clip), hold, time, expressionTime, sameAction);
        }
        // Only the loop phase loops; starting any other phase turns looping off.
        handler.setLooping(phase == ConsumeV2Phase.LOOP);
        // The start and end clips stop after one pass instead of looping or holding.
        if (phase == ConsumeV2Phase.START || phase == ConsumeV2Phase.END) {
            handler.requestStopAfterCurrent();
        }
        trackPlayback(handler, clip, phase, entry);
    }

    /**
     * Records ownership only if the handler really switched to this clip; otherwise the previous
     * ownership values stay in place.
     */
    private void trackPlayback(PoseHandler handler, AnimationClip clip, ConsumeV2Phase phase,
                                      PunchyTuningConfig.CustomAnimationEntry entry) {
        if (!handler.isPlaying() || handler.getCurrentClip() != clip) {
            return;
        }
        activeClip = clip;
        consumePlaybackId = handler.getPlaybackId();
        consumeV2Phase = phase;
        skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(entry);
        // Sets how the clip blends out when it finishes: zero when the entry skips blend-out,
        // RETURN_SECONDS otherwise.
        handler.setSmoothBlendOutOnFinish(skipBlendOut ? 0f : RETURN_SECONDS);
    }

    /**
     * Turns off looping and hold and lets the current pass end, so the clip plays to its end and
     * then blends out as set in trackPlayback.
     */
    void finishConsumePlayback(PoseHandler handler) {
        if (!ownsPlayback(handler)) {
            return;
        }
        handler.setLooping(false);
        handler.releaseHold();
        handler.requestStopAfterCurrent();
    }

    /**
     * Stops owned playback at once and blends out over RETURN_SECONDS, or zero when the entry
     * skips blend-out.
     */
    void cancelConsumePlayback(PoseHandler handler) {
        if (!ownsPlayback(handler)) {
            return;
        }
        handler.setLooping(false);
        handler.stopImmediateWithSmoothBlendOut(skipBlendOut ? 0f : RETURN_SECONDS);
    }

    /**
     * The built-in clips run at 1.0; other clips are divided by ANIMATION_SPEED, floored at 0.01.
     * For example, ANIMATION_SPEED 2 gives 0.5, and 0 gives 1 / 0.01 = 100.
     */
    private static float consumeSpeedMultiplier(AnimationClip clip) {
        String name = clip.getName();
        if ("use_eat".equals(name) || "use_drink".equals(name)) {
            return 1.0f;
        }
        return 1.0f / Math.max(0.01f, PunchyAnimationManager.ANIMATION_SPEED);
    }

    /**
     * Null is treated as EMPTY; only the item and its components are compared, not the count.
     */
    private boolean hasConsumeStackChanged(ItemStack previous, ItemStack current) {
        ItemStack prev = previous == null ? ItemStack.EMPTY : previous;
        ItemStack now = current == null ? ItemStack.EMPTY : current;
        return !ItemStack.isSameItemSameComponents(prev, now);
    }

    private ItemStack copyStack(ItemStack stack) {
        return stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
    }

    /**
     * Clears the V2 phase, clips, entry and last stack together; ownership fields such as
     * activeClip are left alone.
     */
    private void resetConsumeV2() {
        consumeV2Phase = ConsumeV2Phase.NONE;
        consumeV2StartClip = null;
        consumeV2LoopClip = null;
        consumeV2EndClip = null;
        consumeV2Entry = null;
        lastConsumeV2Stack = net.minecraft.world.item.ItemStack.EMPTY;
    }

    /**
     * Checks the use animation rather than food data, so any eating or drinking item counts except
     * the listed throwables.
     */
    public static boolean isConsumeStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        if (isThrowableDrinkLikeStack(stack)) return false;
        ItemUseAnimation useAnim = stack.getUseAnimation();
        return useAnim == ItemUseAnimation.EAT || useAnim == ItemUseAnimation.DRINK;
    }

    private static boolean isThrowableDrinkLikeStack(ItemStack stack) {
        return stack.is(Items.SPLASH_POTION)
                || stack.is(Items.LINGERING_POTION)
                || stack.is(Items.EXPERIENCE_BOTTLE)
                || stack.is(Items.SNOWBALL)
                || stack.is(Items.EGG)
                || stack.is(Items.ENDER_PEARL)
                || stack.is(Items.ENDER_EYE);
    }

    /**
     * Priority order: V2 entry without defaults, single-clip entry without defaults, single-clip
     * entry with defaults, V2 entry with defaults, then the built-in clip. A V2 entry is used only
     * if all three clips resolve, and a single-clip entry only if its clip resolves.
     */
    private ConsumeSelection resolveConsumeClip(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return ConsumeSelection.single(null, null);
        ItemUseAnimation useAnim = stack.getUseAnimation();

        Minecraft client = Minecraft.getInstance();
        InteractionHand hand = client != null && client.player != null ? client.player.getUsedItemHand() : InteractionHand.MAIN_HAND;
        if (hand == null) hand = InteractionHand.MAIN_HAND;

        PunchyTuningConfig.CustomAnimationEntry v2EntryExplicit = findConsumeV2Entry(stack, useAnim, false);
        if (v2EntryExplicit != null) {
            ConsumeSelection v2Selection = resolveConsumeV2Selection(client, hand, stack, v2EntryExplicit);
            if (v2Selection.isV2Valid()) {
                return v2Selection;
            }
        }

        PunchyTuningConfig.CustomAnimationEntry entryExplicit = findConsumeLegacyEntry(stack, useAnim, false);
        if (entryExplicit != null) {
            // Only EAT or DRINK can reach this point, because findConsumeLegacyEntry returns null
            // for any other animation.
            String targetType = useAnim == ItemUseAnimation.EAT ? "useEat" : "useDrink";
            CustomAnimationResolver.ClipLookup lookup =
                    CustomAnimationResolver.resolveNamedOrTypeFallback(stack, targetType, entryExplicit, client, hand);
            if (lookup.clip() != null) {
                return ConsumeSelection.single(lookup.clip(), entryExplicit);
            }
        }

        PunchyTuningConfig.CustomAnimationEntry entryMerged = findConsumeLegacyEntry(stack, useAnim, true);
        if (entryMerged != null) {
            String targetType = useAnim == ItemUseAnimation.EAT ? "useEat" : "useDrink";
            CustomAnimationResolver.ClipLookup lookup =
                    CustomAnimationResolver.resolveNamedOrTypeFallback(stack, targetType, entryMerged, client, hand);
            if (lookup.clip() != null) {
                return ConsumeSelection.single(lookup.clip(), entryMerged);
            }
        }

        PunchyTuningConfig.CustomAnimationEntry v2EntryMerged = findConsumeV2Entry(stack, useAnim, true);
        if (v2EntryMerged != null) {
            ConsumeSelection v2Selection = resolveConsumeV2Selection(client, hand, stack, v2EntryMerged);
            if (v2Selection.isV2Valid()) {
                return v2Selection;
            }
        }

        if (useAnim == ItemUseAnimation.EAT) {
            // The built-in clip is chosen for the used hand and may still be null, in which case
            // nothing plays.
            return ConsumeSelection.single(PunchyAnimationManager.resolveHandedClip("use_eat", client, hand), null);
        }
        if (useAnim == ItemUseAnimation.DRINK) {
            return ConsumeSelection.single(PunchyAnimationManager.resolveHandedClip("use_drink", client, hand), null);
        }
        return ConsumeSelection.single(null, null);
    }

    /**
     * Tries each key in turn and returns the first entry found; useitem_v2 is shared by eating and
     * drinking. Any other use animation gives null.
     */
    private PunchyTuningConfig.CustomAnimationEntry findConsumeV2Entry(ItemStack stack, ItemUseAnimation useAnim, boolean includeDefaults) {
        if (useAnim == ItemUseAnimation.EAT) {
            PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "eating", includeDefaults);
            if (entry == null) {
                entry = CustomAnimationResolver.findEntry(stack, "eating_v2", includeDefaults);
            }
            if (entry == null) {
                entry = CustomAnimationResolver.findEntry(stack, "useitem_v2", includeDefaults);
            }
            if (entry == null) {
                entry = CustomAnimationResolver.findEntry(stack, "useeat_v2", includeDefaults);
            }
            if (entry == null) {
                entry = CustomAnimationResolver.findEntry(stack, "use_eat_v2", includeDefaults);
            }
            return entry;
        }
        if (useAnim == ItemUseAnimation.DRINK) {
            PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "drinking", includeDefaults);
            if (entry == null) {
                entry = CustomAnimationResolver.findEntry(stack, "drinking_v2", includeDefaults);
            }
            if (entry == null) {
                entry = CustomAnimationResolver.findEntry(stack, "useitem_v2", includeDefaults);
            }
            if (entry == null) {
                entry = CustomAnimationResolver.findEntry(stack, "usedrink_v2", includeDefaults);
            }
            if (entry == null) {
                entry = CustomAnimationResolver.findEntry(stack, "use_drink_v2", includeDefaults);
            }
            return entry;
        }
        return null;
    }

    /**
     * The camelCase key is tried before the snake_case key.
     */
    private PunchyTuningConfig.CustomAnimationEntry findConsumeLegacyEntry(ItemStack stack, ItemUseAnimation useAnim, boolean includeDefaults) {
        if (useAnim == ItemUseAnimation.EAT) {
            PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "useEat", includeDefaults);
            if (entry == null) {
                entry = CustomAnimationResolver.findEntry(stack, "use_eat", includeDefaults);
            }
            return entry;
        }
        if (useAnim == ItemUseAnimation.DRINK) {
            PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "useDrink", includeDefaults);
            if (entry == null) {
                entry = CustomAnimationResolver.findEntry(stack, "use_drink", includeDefaults);
            }
            return entry;
        }
        return null;
    }

    /**
     * False during finishing, because wasConsuming is cleared when finishing begins.
     */
    public boolean isActive() {
        return wasConsuming && activeClip != null;
    }

    /**
     * Whether to release the finishing consume animation because the held stack changed.
     */
    private boolean shouldReleaseFinishingForEquip(Minecraft client) {
        // Only applies while finishing with a known hand.
        if (!finishingConsume || client == null || client.player == null || activeHand == null) {
            return false;
        }
        ItemStack current = client.player.getItemInHand(activeHand);
        return shouldReleaseFinishingForStack(current);
    }

    /**
     * After a completed consume, compares against the stored result stack, so an empty result and
     * an empty hand still match. After an interruption, compares against the forced stack, and an
     * empty forced stack never releases. For example, a completed finish with result X releases as
     * soon as the hand holds anything not matching X.
     */
    boolean shouldReleaseFinishingForStack(ItemStack current) {
        ItemStack reference = swapOnLastFramePending ? finishingResultStack : forcedRenderStack;
        if (!swapOnLastFramePending && (reference == null || reference.isEmpty())) {
            return false;
        }
        ItemStack now = current == null ? ItemStack.EMPTY : current;
        return !ItemStack.isSameItemSameComponents(reference, now);
    }

    /**
     * Interrupt consume when the used hand changes, reset all consume state and,
     * for the offhand, start a pickup equip cycle.
     *
     * @param client Minecraft client instance
     * @param newHand The hand being used after the swap.
     */
    private void interruptConsumeForHandSwap(Minecraft client, InteractionHand newHand) {
        cancelConsumePlayback(PunchyAnimationManager.POSE_HANDLER);
        PunchyAnimationManager.clearSourceHand();
        wasConsuming = false;
        finishingConsume = false;
        swapOnLastFramePending = false;
        swappedOnLastFrame = false;
        activeClip = null;
        activeHand = null;
        skipBlendOut = false;
        suppressUseAfterConsume = false;
        equipBlockedByConsumeAnimation = false;
        resetConsumeV2();
        clearForcedRenderStack();
        // Runs after all state is cleared, so the equip machine sees no blocking flag while it
        // resyncs.
        HandEquipStateMachine.cancelOffhandTransitionForPoseOverride(client.player);
        HandEquipStateMachine.requestRenderedSync();
        if (newHand == InteractionHand.OFF_HAND) {
            HandEquipStateMachine.triggerPickupEquipCycle(client, InteractionHand.OFF_HAND);
        }
    }

    /**
     * True only when the consumed stack no longer matches the active hand but matches the other
     * hand, which means the stack moved hands rather than being used up.
     */
    private boolean isFunctionalSwapDuringConsume(Minecraft client) {
        if (client == null || client.player == null || activeHand == null) return false;
        ItemStack reference = forcedRenderStack == null ? ItemStack.EMPTY : forcedRenderStack;
        if (reference.isEmpty()) return false;
        ItemStack activeNow = client.player.getItemInHand(activeHand);
        InteractionHand oppositeHand = activeHand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack oppositeNow = client.player.getItemInHand(oppositeHand);
        return !ItemStack.isSameItemSameComponents(reference, activeNow)
                && ItemStack.isSameItemSameComponents(reference, oppositeNow);
    }

    /**
     * Returns a V2 selection even if some names fail to resolve; callers check isV2Valid before
     * using it.
     */
    private ConsumeSelection resolveConsumeV2Selection(Minecraft client, InteractionHand hand, ItemStack stack, PunchyTuningConfig.CustomAnimationEntry entry) {
        if (client == null || entry == null) {
            return ConsumeSelection.single(null, null);
        }
        // The mix option is read once, so all three phases resolve with the same preferred option.
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForEntry(stack, entry);
        AnimationClip start = resolveNamedClip(CustomAnimationResolver.resolveStartName(entry), client, hand, preferredOption);
        AnimationClip loop = resolveNamedClip(CustomAnimationResolver.resolveLoopingName(entry), client, hand, preferredOption);
        AnimationClip end = resolveNamedClip(CustomAnimationResolver.resolveEndName(entry), client, hand, preferredOption);
        return ConsumeSelection.v2(start, loop, end, entry);
    }

    private AnimationClip resolveNamedClip(String name, Minecraft client, InteractionHand hand, String preferredOption) {
        // A null or blank name gives no clip, which makes the trio invalid.
        if (name == null || name.isBlank()) {
            return null;
        }
        return PunchyAnimationManager.resolveNamedClip(name, client, hand, preferredOption);
    }

    /**
     * NONE covers both the single-clip path and no V2 sequence.
     */
    private enum ConsumeV2Phase { NONE, START, LOOP, END }

    /**
     * A single selection has only clip set; a V2 selection also sets clip to the start clip.
     */
    private record ConsumeSelection(
            AnimationClip clip,
            PunchyTuningConfig.CustomAnimationEntry entry,
            AnimationClip start,
            AnimationClip loop,
            AnimationClip end
    ) {
        private static ConsumeSelection single(AnimationClip clip, PunchyTuningConfig.CustomAnimationEntry entry) {
            return new ConsumeSelection(clip, entry, null, null, null);
        }

        private static ConsumeSelection v2(AnimationClip start, AnimationClip loop, AnimationClip end,
                                           PunchyTuningConfig.CustomAnimationEntry entry) {
            return new ConsumeSelection(start, entry, start, loop, end);
        }

        /**
         * Any phase clip marks a V2 selection; isV2Valid needs all three.
         */
        private boolean isV2() {
            return start != null || loop != null || end != null;
        }

        private boolean isV2Valid() {
            return start != null && loop != null && end != null;
        }
    }

    private static final class PoseHandlerWrapper {
        private boolean isPlaying(AnimationClip clip) {
            return clip != null
                    && PunchyAnimationManager.POSE_HANDLER.isPlaying()
                    && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip;
        }

        /**
         * True whenever the end clip is still current, even while it is blending out and no longer
         * counted as playing.
         */
        private boolean isCurrentOrBlending(AnimationClip clip) {
            return clip != null && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip;
        }

        /**
         * A start clip that is not playing counts as already at its end, so the loop is still
         * requested; a zero length also counts as at the end.
         */
        private boolean isNearClipEnd(AnimationClip clip, float leadSeconds) {
            if (!isPlaying(clip)) {
                return true;
            }
            float length = clip.getLength();
            return length <= 0f || PunchyAnimationManager.POSE_HANDLER.getCurrentTime() >= Math.max(0f, length - leadSeconds);
        }
    }
}

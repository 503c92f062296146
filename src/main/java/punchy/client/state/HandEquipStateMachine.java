/*
 * All state is static, so every instance shares one cycle, run for one hand at a time as NONE,
 * then OUT, then IN, then NONE. With no cycle running, tick compares each hand with the known
 * stack and either accepts a change silently or starts a cycle; changes during a cycle retarget it
 * or wait. rendered holds what each arm shows, which renderStack returns to the renderer; it takes
 * the target when hand_out completes, or at once for a pickup. Each phase plays on the shared pose
 * handler and is tracked by its playback id; if another playback takes over, the phase finishes on
 * a 0.05 s per tick timer. Other state machines query and interrupt the cycle through the static
 * methods.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.compat.SpatialGuiCompat;
import punchy.config.PunchyTuningConfig;

/**
 * Hand equip: when a hand's item changes, lowers the old item (hand_out) and raises the new one (hand_in).
 * The clips play directly, not as intents, because PunchyClient drops the tick's intents while an equip runs.
 */
public class HandEquipStateMachine {
    /**
     * One client tick at 20 ticks per second; the detached timer advances by this much per tick.
     */
    private static final float TICK_SECONDS = 0.05f;
    /**
     * Arrays below are indexed by ordinal: main hand 0, off hand 1.
     */
    private static final InteractionHand[] HANDS = InteractionHand.values();

    private enum Phase { NONE, OUT, IN }

    // Last accepted held stack and shown stack, per hand ordinal.
    private static final ItemStack[] known = {ItemStack.EMPTY, ItemStack.EMPTY};
    private static final ItemStack[] rendered = {ItemStack.EMPTY, ItemStack.EMPTY};
    /**
     * -1 until the main hand is first remembered; lets a slot switch between different stacks of
     * the same item count as a change.
     */
    private static int knownSlot = -1;
    /**
     * A new LocalPlayer instance ends the cycle and re-syncs both hands without animating.
     */
    private static Player trackedPlayer;

    private static Phase phase = Phase.NONE;
    /**
     * Null while no cycle runs.
     */
    private static InteractionHand cycleHand;
    /**
     * The stack the cycle equips; it is shown when hand_out completes or when the cycle finishes.
     */
    private static ItemStack target = ItemStack.EMPTY;
    private static AnimationClip activeClip;
    /**
     * Playback id from the pose handler when the phase started; a different id means another
     * playback has taken the handler.
     */
    private static long activePlaybackId;
    // The clip no longer drives the pose handler: the phase runs on a timer.
    private static boolean detached;
    /**
     * Seconds into the current phase, read from the pose handler or counted by the timer.
     */
    private static float phaseTime;
    /**
     * Set when the old or the new item is a shield; an action of the other hand then leaves the
     * cycle running.
     */
    private static boolean shieldCycle;
    private static long ticks;
    /**
     * Half of Long.MIN_VALUE keeps ticks minus this value positive without overflow, so no
     * transition counts as recent before one ends; 0 minus it is 2^62.
     */
    private static long lastTransitionEndTick = Long.MIN_VALUE / 2;
    // An action stopped the cycle since the last tick: no new cycle may start before its intent runs.
    private static boolean abortedForAction;
    /**
     * Last use-item epoch seen; a changed epoch means a use or drop clip was requested since the
     * previous tick.
     */
    private static long lastUseItemEpoch;

    public void tick(Minecraft client) {
        ticks++;
        boolean aborted = abortedForAction;
        // Read and cleared, so an abort affects only this tick's decisions.
        abortedForAction = false;
        // A use or drop clip was requested this tick: the hand it empties shows the clip, not an equip cycle.
        long useItemEpoch = UseItemStateMachine.getVisualUseItemEpoch();
        boolean useRequested = useItemEpoch != lastUseItemEpoch;
        lastUseItemEpoch = useItemEpoch;
        LocalPlayer player = client.player;
        if (player != trackedPlayer) {
            trackedPlayer = player;
            // The clip is not stopped here; both hands adopt their held stacks without a cycle.
            endCycle(false);
            syncAll(player);
            return;
        }
        // Advances first, so a cycle that completes this tick frees the state for a change found
        // in the loop below.
        advance(client);
        for (InteractionHand hand : HANDS) {
            ItemStack live = player.getItemInHand(hand);
            if (!hasChanged(hand, live, player)) {
                continue;
            }
            // A main-hand change during an off-hand cycle is neither accepted nor animated, so it
            // still counts as changed and starts its own cycle after this one ends.
            if (phase != Phase.NONE) {
                if (hand == cycleHand) {
                    retarget(client, live);
                } else if (cycleHand == InteractionHand.MAIN_HAND) {
                    // The off hand is hidden during a main-hand cycle.
                    accept(hand, live, player);
                }
                continue;
            }
            // Accepted silently: rendered jumps straight to the new stack.
            if (aborted || (useRequested && live.isEmpty()) || isBlocked(client, hand, live)) {
                accept(hand, live, player);
                continue;
            }
            // Reaching here with a trident block means isBlocked found a non-empty item and an
            // interruptible throw clip, so the block is dropped and the equip plays.
            if (TridentStateMachine.isRecentActionBlockingEquip(client)) {
                TridentStateMachine.clearRecentActionEquipBlock();
            }
            startCycle(client, hand, live, false);
        }
    }

    public boolean isOffhandRenderSuppressed() {
        // Pairs with tick accepting off-hand changes silently during a main-hand cycle.
        return phase != Phase.NONE && cycleHand == InteractionHand.MAIN_HAND;
    }

    public boolean shouldLowerOffhand(LocalPlayer player) {
        // True while the off hand shows a different item than it holds, which lasts until that
        // hand's rendered stack is synced.
        return player == trackedPlayer
                && !ItemStack.isSameItem(rendered[InteractionHand.OFF_HAND.ordinal()], player.getOffhandItem());
    }

    /** The stack shown in the arm instead of the held one, or null when the held one is shown. */
    public static ItemStack renderStack(Player player, HumanoidArm arm) {
        // Only the tracked player has rendered stacks.
        if (player != trackedPlayer) {
            return null;
        }
        InteractionHand hand = arm == player.getMainArm() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        ItemStack shown = rendered[hand.ordinal()];
        // During the cycle hand's hand_out the old stack stays shown even when it is the same item
        // as the held one.
        if (phase == Phase.OUT && hand == cycleHand) {
            return shown;
        }
        // Otherwise a stack is returned only when its item differs; after a pickup rendered equals
        // the target, so the result is null.
        return ItemStack.isSameItem(shown, player.getItemInHand(hand)) ? null : shown;
    }

    public static boolean isEquipInProgress() {
        return phase != Phase.NONE;
    }

    /**
     * Makes way for an action of hand: ends the cycle, detaches an off-hand one or spares the other hand's
     * shield cycle; always true.
     */
    public static boolean abortEquipForAction(Minecraft client, InteractionHand hand) {
        if (phase == Phase.NONE || (shieldCycle && hand != null && hand != cycleHand)) {
            return true;
        }
        if (cycleHand == InteractionHand.OFF_HAND && hand == InteractionHand.MAIN_HAND) {
            prepareOffhandForMainhandAction(client);
            return true;
        }
        // Stops the clip with blend-out; the flag then makes the next tick accept every change
        // silently.
        endCycle(true);
        abortedForAction = true;
        return true;
    }

    public static void requestRenderedSync() {
        Player player = Minecraft.getInstance().player;
        // Ignored until tick has adopted the current player.
        if (player == null || player != trackedPlayer) {
            return;
        }
        // Stops the clip and snaps both arms to their held stacks.
        endCycle(true);
        syncAll(player);
    }

    public static boolean isOffhandEquipTransitionActive() {
        return phase != Phase.NONE && cycleHand == InteractionHand.OFF_HAND;
    }

    public static void cancelOffhandTransitionForPoseOverride(Player player) {
        if (isOffhandEquipTransitionActive()) {
            // Shows the new off-hand item at once.
            finish();
        }
    }

    public static boolean isOppositeShieldEquipInProgress(InteractionHand hand) {
        // True when a shield cycle runs on the hand other than the one given.
        return phase != Phase.NONE && shieldCycle && cycleHand != hand;
    }

    public static boolean isShieldOppositeEquipInProgress() {
        return phase != Phase.NONE && shieldCycle;
    }

    /** Detaches a running off-hand cycle so it finishes on a timer while a main-hand action plays. */
    public static void prepareOffhandForMainhandAction(Minecraft client) {
        if (!isOffhandEquipTransitionActive() || detached) {
            return;
        }
        // Continues the timer from the handler's time; without ownership phaseTime keeps the value
        // advance last set.
        if (ownsPlayback()) {
            phaseTime = PunchyAnimationManager.POSE_HANDLER.getCurrentTime();
        }
        detached = true;
    }

    public static boolean isOffhandEquipDetachedForMainhandAction() {
        return isOffhandEquipTransitionActive() && detached;
    }

    public static boolean canDetachOffhandForMainhandAction() {
        return isOffhandEquipTransitionActive();
    }

    /** True during a main-hand hand_out, or when one is about to start this tick. */
    public static boolean shouldTreatHandOutActive() {
        if (phase != Phase.NONE) {
            return phase == Phase.OUT && cycleHand == InteractionHand.MAIN_HAND && !detached;
        }
        // Without a cycle, predicts tick's start test for the main hand: a change that is not
        // blocked, with no pending abort.
        Minecraft client = Minecraft.getInstance();
        LocalPlayer player = client.player;
        if (player == null || player != trackedPlayer || abortedForAction) {
            return false;
        }
        ItemStack live = player.getMainHandItem();
        return hasChanged(InteractionHand.MAIN_HAND, live, player) && !isBlocked(client, InteractionHand.MAIN_HAND, live);
    }

    public static String getActiveType() {
        return switch (phase) {
            case OUT -> "hand_out";
            case IN -> "hand_in";
            case NONE -> null;
        };
    }

    public static boolean isMainHandEquipCycleInProgress() {
        return phase != Phase.NONE && cycleHand == InteractionHand.MAIN_HAND;
    }

    public static void triggerImmediateEquipCycle(Minecraft client, InteractionHand hand) {
        triggerCycle(client, hand, false);
    }

    /** Starts a raise-only cycle (hand_in) for an item arriving in the hand. */
    public static void triggerPickupEquipCycle(Minecraft client, InteractionHand hand) {
        triggerCycle(client, hand, true);
    }

    public static boolean wasEquipTransitionRecent(Minecraft client, int ticks) {
        return HandEquipStateMachine.ticks - lastTransitionEndTick <= ticks;
    }

    private static void triggerCycle(Minecraft client, InteractionHand hand, boolean pickup) {
        // Starts even when the held item has not changed.
        LocalPlayer player = client.player;
        if (hand == null) {
            return;
        }
        if (player != trackedPlayer) {
            trackedPlayer = player;
            syncAll(player);
        }
        // A cycle on the other hand ends without stopping its clip; a cycle on the same hand is
        // replaced by startCycle.
        if (phase != Phase.NONE && cycleHand != hand) {
            endCycle(false);
        }
        startCycle(client, hand, player.getItemInHand(hand), pickup);
    }

    private static boolean hasChanged(InteractionHand hand, ItemStack live, Player player) {
        ItemStack old = known[hand.ordinal()];
        // A different item is always a change.
        if (!ItemStack.isSameItem(old, live)) {
            return true;
        }
        // On the main hand, a slot switch also counts when item, count or components differ, e.g.
        // stone stacks of 5 and 64 in two slots; a count change without a slot switch does not
        // count.
        return hand == InteractionHand.MAIN_HAND
                && player.getInventory().getSelectedSlot() != knownSlot
                && !ItemStack.matches(old, live);
    }

    private static boolean isBlocked(Minecraft client, InteractionHand hand, ItemStack live) {
        // Blocked by blacklist, a consume animation, spatial compat on the main hand, a recent
        // trident action unless the new item is non-empty and the current clip is an interruptible
        // throw, or a custom entry that skips hand_out for the shown stack or hand_in for the new
        // one.
        if (PunchyAnimationManager.isHandBlacklisted(client, hand)
                || ConsumeStateMachine.isEquipBlockedByConsumeAnimation()
                || (hand == InteractionHand.MAIN_HAND && SpatialGuiCompat.suppressMainHandEquip(client))) {
            return true;
        }
        if (TridentStateMachine.isRecentActionBlockingEquip(client)
                && (live.isEmpty() || !TridentStateMachine.isInterruptibleThrowClip(
                        PunchyAnimationManager.POSE_HANDLER.getCurrentClip()))) {
            return true;
        }
        return CustomAnimationResolver.shouldSkipHandEquip(
                        CustomAnimationResolver.findEntry(rendered[hand.ordinal()], "hand_out"))
                || CustomAnimationResolver.shouldSkipHandEquip(CustomAnimationResolver.findEntry(live, "hand_in"));
    }

    private static void accept(InteractionHand hand, ItemStack live, Player player) {
        remember(hand, live, player);
        // rendered shares the same copy as known.
        rendered[hand.ordinal()] = known[hand.ordinal()];
    }

    private static void remember(InteractionHand hand, ItemStack live, Player player) {
        // A copy, so the baseline stays fixed if the held stack changes in place.
        known[hand.ordinal()] = live.copy();
        if (hand == InteractionHand.MAIN_HAND) {
            knownSlot = player.getInventory().getSelectedSlot();
        }
    }

    private static void syncAll(Player player) {
        for (InteractionHand hand : HANDS) {
            accept(hand, player.getItemInHand(hand), player);
        }
    }

    // The hand keeps showing its current item until the hand_out phase ends (a pickup shows the new one).
    private static void startCycle(Minecraft client, InteractionHand hand, ItemStack live, boolean pickup) {
        int i = hand.ordinal();
        remember(hand, live, client.player);
        target = known[i];
        if (pickup) {
            // A pickup skips hand_out and shows the new item at once.
            rendered[i] = target;
        }
        cycleHand = hand;
        detached = false;
        shieldCycle = rendered[i].getItem() instanceof ShieldItem || target.getItem() instanceof ShieldItem;
        enterPhase(client, pickup ? Phase.IN : Phase.OUT, false);
    }

    // The held item changed again during the cycle: lower towards the newest one.
    private static void retarget(Minecraft client, ItemStack live) {
        if (phase == Phase.OUT) {
            remember(cycleHand, live, client.player);
            target = known[cycleHand.ordinal()];
            return;
        }
        // During hand_in the new item is already shown, so a full cycle restarts and lowers it
        // first.
        startCycle(client, cycleHand, live, false);
    }

    private static void enterPhase(Minecraft client, Phase next, boolean continuing) {
        phase = next;
        phaseTime = 0.0f;
        // hand_out plays the clip for the shown old stack, hand_in the clip for the target.
        ItemStack stack = next == Phase.OUT ? rendered[cycleHand.ordinal()] : target;
        activeClip = resolveClip(client, cycleHand, stack, next == Phase.OUT ? "hand_out" : "hand_in");
        // No clip completes the phase at once: a missing hand_out goes straight to hand_in, a
        // missing hand_in finishes the cycle.
        if (activeClip == null) {
            completePhase(client);
            return;
        }
        boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, activeClip, 0.0f);
        // A dual-handed clip gets no single active arm.
        HumanoidArm arm = dualHanded ? null : PunchyAnimationManager.getUseArm(client, cycleHand);
        PoseHandler pose = PunchyAnimationManager.POSE_HANDLER;
        PunchyAnimationManager.setSourceHand(client, cycleHand);
        pose.setActiveArm(arm);
        pose.setLooping(false);
        pose.play(activeClip, PunchyAnimationManager.clipSpeedMultiplier(activeClip), continuing, next == Phase.OUT);
        if (next == Phase.IN) {
            CustomAnimationResolver.applySkipBlendOut(CustomAnimationResolver.findEntry(stack, "hand_in"));
        }
        // Taken after play so advance can tell if another playback replaces this one.
        activePlaybackId = pose.getPlaybackId();
    }

    private static AnimationClip resolveClip(Minecraft client, InteractionHand hand, ItemStack stack, String type) {
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, type);
        AnimationClip clip = entry == null ? null
                : CustomAnimationResolver.resolveNamedOrTypeFallback(stack, type, entry, client, hand).clip();
        return clip != null ? clip : PunchyAnimationManager.resolveHandedClip(
                type, client, hand, PunchyTuningConfig.getMixPreferredOptionForStack(stack));
    }

    private static void advance(Minecraft client) {
        if (phase == Phase.NONE) {
            return;
        }
        PoseHandler pose = PunchyAnimationManager.POSE_HANDLER;
        // Once detached the cycle never reattaches to the handler.
        if (!detached && pose.getPlaybackId() != activePlaybackId) {
            // Another playback took the handler: finish the phase on a timer.
            detached = true;
        }
        boolean done;
        if (detached) {
            phaseTime += TICK_SECONDS;
            // Takes about length / 0.05 ticks, around 10 for a 0.5 s clip.
            done = phaseTime >= activeClip.getLength();
        } else {
            phaseTime = pose.getCurrentTime();
            // The phase also ends if the handler stopped playing before reaching the clip length.
            done = !pose.isPlaying() || phaseTime >= activeClip.getLength();
        }
        if (done) {
            completePhase(client);
        }
    }

    private static void completePhase(Minecraft client) {
        // A detached hand_out skips hand_in and ends the cycle directly.
        if (phase == Phase.OUT && !detached) {
            rendered[cycleHand.ordinal()] = target;
            // continuing is true only when a hand_out clip actually played.
            enterPhase(client, Phase.IN, activeClip != null);
        } else {
            finish();
        }
    }

    private static boolean ownsPlayback() {
        PoseHandler pose = PunchyAnimationManager.POSE_HANDLER;
        // All four must hold; a stopped handler or a new playback of the same clip does not count.
        return activeClip != null && pose.isPlaying()
                && pose.getCurrentClip() == activeClip && pose.getPlaybackId() == activePlaybackId;
    }

    private static void endCycle(boolean stopClip) {
        if (phase == Phase.NONE) {
            return;
        }
        // Only stops playback this cycle still owns; a detached cycle leaves the handler alone.
        if (stopClip && !detached && ownsPlayback()) {
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            PunchyAnimationManager.clearSourceHand();
        }
        finish();
    }

    // Ends the cycle showing the new item.
    private static void finish() {
        if (ownsPlayback()) {
            // Release a held hand_out: it ends as it would unheld.
            PunchyAnimationManager.POSE_HANDLER.stopWithBlendOut();
        }
        // Only a running cycle shows its target and records the end tick; on NONE this only resets
        // fields.
        if (phase != Phase.NONE) {
            rendered[cycleHand.ordinal()] = target;
            lastTransitionEndTick = ticks;
        }
        phase = Phase.NONE;
        cycleHand = null;
        target = ItemStack.EMPTY;
        activeClip = null;
        detached = false;
        phaseTime = 0.0f;
        shieldCycle = false;
    }
}

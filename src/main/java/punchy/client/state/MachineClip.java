/*
 * Starts and stops one clip on the main pose handler, either through the intent coordinator or
 * directly. Each update stops the clip and clears any pending trigger when the condition is false
 * or the main hand is blacklisted. Otherwise a looping clip starts whenever it is not owned, and a
 * one-shot clip starts only inside its trigger window. Ownership is the pair of clip object and
 * playback id, recorded only when the handler accepted the clip, so stop() never cuts another
 * source's playback.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

/**
 * The one clip of a simple state machine: the held item's tuning entry of the machine's type, else the built-in
 * clip of that name. A looping clip runs while its condition holds, a one-shot clip once after trigger().
 */
final class MachineClip {
    private static final float BLEND_OUT_SECONDS = 0.25F;
    /**
     * After trigger(), a one-shot clip keeps trying to start for up to 20 updates, for example
     * while another clip holds the handler; the window closes once start() hands the play off.
     */
    private static final int TRIGGER_WINDOW_TICKS = 20;

    private final String type;
    private final boolean looping;
    /**
     * Source used by clips that never call takeOver(); takeOver() replaces it.
     */
    private AnimationIntentCoordinator.Source source = AnimationIntentCoordinator.Source.ACTION_VARIATION;
    private boolean direct;
    private boolean takeOver;
    private AnimationClip activeClip;
    private long playbackId;
    private int pendingTicks;

    MachineClip(String type, boolean looping) {
        this.type = type;
        this.looping = looping;
    }

    /** Plays on the handler right away, for machines that tick after the intent flush. */
    MachineClip direct() {
        direct = true;
        return this;
    }

    /** Requests with this source even while another clip plays, instead of waiting for free handlers. */
    MachineClip takeOver(AnimationIntentCoordinator.Source source) {
        this.source = source;
        takeOver = true;
        return this;
    }

    void trigger() {
        pendingTicks = TRIGGER_WINDOW_TICKS;
    }

    void update(Minecraft client, boolean active) {
        update(client, active, null, null);
    }

    /** Starts the clip while active and stops it otherwise; arm forces the arm, entry replaces the item's entry. */
    void update(Minecraft client, boolean active, HumanoidArm arm, PunchyTuningConfig.CustomAnimationEntry entry) {
        if (!active || PunchyAnimationManager.isHandBlacklisted(client, InteractionHand.MAIN_HAND)) {
            stop();
            pendingTicks = 0;
            return;
        }
        if (!looping) {
            // Each active update spends one tick of the window, so if a trigger is blocked for 20
            // updates in a row, pendingTicks reaches 0 and the clip never plays.
            if (pendingTicks <= 0) {
                return;
            }
            pendingTicks--;
        }
        // A looping clip never uses pendingTicks; it simply retries on each tick it is not owned.
        if (start(client, arm, entry) && !looping) {
            pendingTicks = 0;
        }
    }

    boolean isOwned() {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        return activeClip != null && handler.isPlaying()
                && handler.getCurrentClip() == activeClip
                && handler.getPlaybackId() == playbackId;
    }

    void stop() {
        if (isOwned()) {
            PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
            handler.setLooping(false);
            handler.stopImmediateWithSmoothBlendOut(BLEND_OUT_SECONDS);
            PunchyAnimationManager.clearSourceHand();
        }
        activeClip = null;
    }

    private boolean start(Minecraft client, HumanoidArm arm, PunchyTuningConfig.CustomAnimationEntry entry) {
        if (isOwned()) {
            return false;
        }
        // Without takeOver, the clip waits while any pose or swim clip plays or an equip runs, and
        // returning false keeps a one-shot window open.
        if (!takeOver && (PunchyAnimationManager.POSE_HANDLER.isPlaying()
                || PunchyAnimationManager.SWIM_HANDLER.isPlaying()
                || HandEquipStateMachine.isEquipInProgress())) {
            return false;
        }
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack stack = client.player.getItemInHand(hand);
        CustomAnimationResolver.ClipLookup lookup = entry != null
                ? CustomAnimationResolver.resolveNamedOrTypeFallback(stack, type, entry, client, hand)
                : CustomAnimationResolver.resolveNamedOrTypeFallback(stack, type, client, hand);
        AnimationClip clip = lookup.clip();
        // With an explicit entry there is no built-in fallback, so an entry whose clip does not
        // resolve plays nothing.
        if (clip == null && entry == null) {
            clip = PunchyAnimationManager.resolveHandedClip(type, client, hand,
                    PunchyTuningConfig.getMixPreferredOptionForStack(stack));
        }
        if (clip == null) {
            return false;
        }
        AnimationClip requestedClip = clip;
        PunchyTuningConfig.CustomAnimationEntry playbackEntry = lookup.entry();
        boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, clip, 0.0F);
        // A forced arm wins; otherwise null for a dual-handed clip, else the main hand's use arm.
        HumanoidArm playArm = arm != null ? arm : dualHanded ? null : PunchyAnimationManager.getUseArm(client, hand);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        Runnable play = () -> {
            PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
            PunchyAnimationManager.setSourceHand(client, hand);
            handler.setActiveArm(playArm);
            CustomAnimationResolver.playConfiguredClip(requestedClip, playbackEntry, speedMultiplier,
                    CustomAnimationResolver.shouldSkipBlendIn(playbackEntry), requestedClip.isHoldOnLastFrame());
            handler.setLooping(looping);
            // Only claim a playback the handler accepted.
            if (handler.isPlaying() && handler.getCurrentClip() == requestedClip) {
                activeClip = requestedClip;
                playbackId = handler.getPlaybackId();
            }
        };
        if (direct) {
            play.run();
        } else {
            AnimationIntentCoordinator.request(source, play);
        }
        // True means the play was handed off, not that the handler accepted it; ownership is
        // settled inside play.
        return true;
    }
}

/*
 * Each tick notes whether the player is moving in surface water without swimming, riding, gliding
 * or flying, and keeps the state alive for 10 ticks after the last such tick so brief gaps do not
 * restart it. While alive, it holds the persistent item type on the main hand. If the pose handler
 * is idle and no equip runs, it requests the looping clip with a smooth real-time blend-in.
 * Leaving the state, or swimming after beginSurfaceSwimHandoff, fades the clip out only while this
 * machine still owns the playback, and clears the item type.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

/**
 * Walking through surface water without swimming: holds the walk_on_water_v2 item type and, while the arms are
 * free, loops the walk_on_water clip on the main pose handler.
 */
public class WalkOnWaterStateMachine {
    private static final String TYPE = "walk_on_water";
    private static final String ITEM_TYPE = "walk_on_water_v2";
    private static final int GAP_TICKS = 10;
    private static final int ENTRY_TICKS = 5;
    /**
     * The blend time matches the entry window: 5 ticks at 20 per second is 0.25 seconds.
     */
    private static final float BLEND_SECONDS = ENTRY_TICKS / 20.0f;
    /**
     * A squared threshold of 0.0004 means faster than 0.02 blocks per tick horizontally.
     */
    private static final double MOVING_SPEED_SQUARED = 0.0004D;

    private long ticks;
    /**
     * Starts far in the past so the gap check is false at first, and is halved so ticks minus it
     * cannot overflow a long.
     */
    private long lastTriggerTick = Long.MIN_VALUE / 2;
    private long entryTick;
    private boolean active;
    private boolean swimHandoff;
    private AnimationClip activeClip;
    private long activePlaybackId;

    public void tick(Minecraft client) {
        ticks++;
        LocalPlayer player = client.player;
        if (isTriggerActive(player)) {
            lastTriggerTick = ticks;
        }
        if (!isTriggerActiveOrInGap(client) || (swimHandoff && player.isSwimming())) {
            stop();
            return;
        }
        // The handoff flag clears as soon as a tick passes in the state without swimming.
        swimHandoff = false;
        active = true;
        ItemAnimationManager.setPersistentType(InteractionHand.MAIN_HAND, ITEM_TYPE, Boolean.TRUE, true);
        PoseHandler pose = PunchyAnimationManager.POSE_HANDLER;
        // Starts only on an idle handler, so other clips are never interrupted; a dropped request
        // is simply retried on later ticks.
        if (!isRenderLocomotionActive() && !pose.isPlaying() && !HandEquipStateMachine.isEquipInProgress()) {
            requestEntry(client, player.getMainHandItem());
        }
    }

    public boolean isRenderLocomotionActive() {
        return isCurrentPoseOwnedByWalkOnWater() && PunchyAnimationManager.POSE_HANDLER.isPlaying();
    }

    public void beginSurfaceSwimHandoff() {
        swimHandoff = true;
        fadeOut();
    }

    public boolean isTriggerActiveOrInGap(Minecraft client) {
        // True for 10 ticks after the last trigger tick: triggered at tick 100, still true at tick
        // 110, false at tick 111.
        return ticks - lastTriggerTick <= GAP_TICKS;
    }

    public boolean isCurrentPoseOwnedByWalkOnWater() {
        PoseHandler pose = PunchyAnimationManager.POSE_HANDLER;
        // Checks only clip and playback id; isRenderLocomotionActive adds whether the handler is
        // still playing.
        return activeClip != null && pose.getCurrentClip() == activeClip && pose.getPlaybackId() == activePlaybackId;
    }

    public boolean isRenderEntryBlending() {
        // True during the first five ticks after the entry request ran.
        return isRenderLocomotionActive() && ticks - entryTick < ENTRY_TICKS;
    }

    private boolean isTriggerActive(LocalPlayer player) {
        return player.isInWater() && !player.isUnderWater() && !player.isSwimming()
                && !player.isPassenger() && !player.isFallFlying() && !player.getAbilities().flying
                && (player.getDeltaMovement().horizontalDistanceSqr() > MOVING_SPEED_SQUARED
                        || Math.abs(player.zza) > 0.01f || Math.abs(player.xxa) > 0.01f);
    }

    private void requestEntry(Minecraft client, ItemStack stack) {
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, TYPE);
        AnimationClip clip = CustomAnimationResolver.resolveNamedOrTypeFallback(
                stack, TYPE, entry, client, InteractionHand.MAIN_HAND).clip();
        if (clip == null) {
            // The last fallback is the custom clip resolved by the type name alone.
            clip = PunchyAnimationManager.resolveCustomClip(TYPE);
        }
        if (clip == null) {
            return;
        }
        AnimationClip requestedClip = clip;
        float speed = PunchyAnimationManager.clipSpeedMultiplier(clip);
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.ACTION_VARIATION, () -> {
            PoseHandler pose = PunchyAnimationManager.POSE_HANDLER;
            pose.setActiveArm(null);
            pose.setLooping(true);
            pose.setBlendInDurationNext(BLEND_SECONDS);
            pose.setBlendInEasingNext(PoseHandler.BlendInEasing.SMOOTH);
            pose.setBlendInRealTimeNext();
            pose.play(requestedClip, speed, false, false);
            activeClip = requestedClip;
            // Recorded inside the request, together with entryTick, which marks the start of the
            // blend-in window.
            activePlaybackId = pose.getPlaybackId();
            entryTick = ticks;
        });
    }

    private void fadeOut() {
        if (isRenderLocomotionActive()) {
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.stopImmediateWithSmoothBlendOut(BLEND_SECONDS);
        }
    }

    private void stop() {
        // Repeated calls while inactive do nothing, so the item type is cleared once per exit.
        if (!active) {
            return;
        }
        fadeOut();
        ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, ITEM_TYPE);
        active = false;
        activeClip = null;
    }
}

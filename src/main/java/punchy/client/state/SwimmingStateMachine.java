/*
 * Drives the swimming and falling-into-water arm overlays on the shared swim pose handler,
 * re-evaluated once per client tick. tick reads the player's water contact, support and movement
 * input, settles surface swimming with the walk-on-water state machine, then runs the
 * falling-into-water branch before the swim branch. Each playback it starts is recorded by clip
 * and playback id, so later stops touch the handler only while this class still owns what it
 * plays. Arm choice weighs items that disable swimming, the arm used by the main pose animation
 * and strafe input, so the overlay never drives an arm that something else holds.
 */
package punchy.client.state;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import punchy.client.PunchyClient;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.bedrockitems.BedrockItemAnimationManager;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public class SwimmingStateMachine {
    /**
     * Falling overlay starts only when the first water surface is at least this many blocks below
     * the player's block.
     */
    private static final int MIN_FALL_HEIGHT_BLOCKS = 5;
    /**
     * Number of blocks stepped down below the player's block while searching for water; the scan
     * covers this many plus the starting block.
     */
    private static final int MAX_WATER_SCAN_BLOCKS = 64;
    /**
     * Blend-in for the falling overlay, longer than the 0.25 second blend used for swim entry and
     * exit.
     */
    private static final float FALLING_IN_WATER_BLEND_IN_SECONDS = 0.64f;
    /**
     * Timeline scale used while not sprinting, so the swim loop plays at 60% of its sprinting
     * rate.
     */
    private static final float SWIM_NO_SPRINT_SPEED_MULTIPLIER = 0.6f;
    private static final float SWIM_BLEND_SECONDS = 0.25f;

    /**
     * True once a swim clip was playing on the previous tick; used so the stop paths only run on a
     * change.
     */
    private boolean wasSwimming;
    /**
     * Set while the falling-into-water overlay is active; cleared when it hands over to swimming
     * or is stopped.
     */
    private boolean wasFallingInWater;
    /**
     * Set by handleFallingInWater when it stops the falling overlay, so the swim branch skips that
     * same tick; reset at the start of each full tick.
     */
    private boolean suppressSwimThisTick;
    /**
     * activeWaterClip, waterPlaybackId and activeWaterIsSwim together identify the playback this
     * class last started; activeWaterIsSwim tells a swim loop apart from the falling clip.
     */
    private AnimationClip activeWaterClip;
    private long waterPlaybackId;
    private boolean activeWaterIsSwim;

    public void tick(Minecraft client) {
        if (client == null || client.player == null) {
            // Only a playback this class still owns is stopped, so another user of the swim
            // handler is left alone.
            if (ownsWaterPlayback(PunchyAnimationManager.SWIM_HANDLER)) PunchyAnimationManager.SWIM_HANDLER.stop();
            wasFallingInWater = false;
            wasSwimming = false;
            activeWaterClip = null;
            return;
        }

        if (!PunchyConfig.enableSwimAnimation()) {
            stopAllSwimOverlays();
            return;
        }

        if (client.player.getVehicle() instanceof AbstractBoat) {
            stopAllSwimOverlays();
            return;
        }
        // Reset before handleFallingInWater runs, since that call is the only place that sets it.
        suppressSwimThisTick = false;
        boolean submerged = client.player.isUnderWater();
        // Surface swimming requires eyes out of the water, no solid block under the feet and water
        // touching the body at some sampled height.
        boolean surfaceSwimming = !submerged && isAboveWaterSwimming(client);
        WalkOnWaterStateMachine walkOnWater = PunchyClient.getWalkOnWaterStateMachine();
        // Walk-on-water gets priority: while it renders locomotion, surface swimming continues
        // only if the player is in the vanilla swim pose, which also starts its handoff; while its
        // trigger is active or in a gap, or it owns the current pose, surface swimming is dropped
        // for this tick.
        if (surfaceSwimming && walkOnWater != null) {
            if (walkOnWater.isRenderLocomotionActive()) {
                if (client.player.isSwimming()) {
                    walkOnWater.beginSurfaceSwimHandoff();
                } else {
                    surfaceSwimming = false;
                }
            } else if (walkOnWater.isTriggerActiveOrInGap(client)) {
                surfaceSwimming = false;
            } else if (walkOnWater.isCurrentPoseOwnedByWalkOnWater()) {
                surfaceSwimming = false;
            }
        }
        boolean inWater = client.player.isInWater();
        boolean onGround = client.player.onGround();
        boolean solidSupportAtFeet = hasSolidSupportAtFeet(client);
        boolean forward = client.options != null && client.options.keyUp.isDown();
        boolean left = client.options != null && client.options.keyLeft.isDown();
        boolean right = client.options != null && client.options.keyRight.isDown();

        // Player strafe input overrides the key states when non-zero, and positive xxa counts as
        // left. For example, xxa 0.98 gives left true and right false even if no strafe key reads
        // as held.
        float strafe = client.player.xxa;
        if (Math.abs(strafe) > 0.001f) {
            left = strafe > 0.0f;
            right = strafe < 0.0f;
        }

        boolean moving = forward || left || right;

        // True when a swim clip is about to start this tick; handleFallingInWater then releases
        // the falling overlay without stopping it, so swimming takes over the handler directly.
        boolean swimSurfaceReadyForHandoff = (submerged || surfaceSwimming) && moving && (client.player.isSwimming() || !solidSupportAtFeet);
        // FallingInWater is handled before the swim branch so it can hand over to swimming or suppress it this tick.
        handleFallingInWater(client, inWater, onGround, swimSurfaceReadyForHandoff);
        // Three gates end or skip swimming in turn: no water contact at all, resting on solid
        // ground outside the swim pose, and no movement input or suppression by the falling
        // branch.
        if (!submerged && !surfaceSwimming) {
            if (wasSwimming) {
                stopSwim();
                wasSwimming = false;
            }
            return;
        }

        boolean activeSwimPose = client.player.isSwimming();
        if (!activeSwimPose && solidSupportAtFeet) {
            if (wasSwimming) {
                stopSwim();
                wasSwimming = false;
            }
            return;
        }

        if (!moving || suppressSwimThisTick) {
            if (wasSwimming) {
                stopSwim();
                wasSwimming = false;
            }
            return;
        }

        // Surface swimming uses the above-water clip and full submersion uses the regular swim
        // clip; playOverlay returns false for a null clip, which stops any swim.
        AnimationClip swimClip = surfaceSwimming ? resolveAboveWaterClip() : PunchyAnimationManager.SWIMING_CLIP;
        if (playOverlay(swimClip, forward, left, right, false)) {
            wasSwimming = true;
        } else {
            stopSwim();
            wasSwimming = false;
        }
    }

    /**
     * Starts or continues the looping swim overlay on the swim handler and reports whether this
     * class owns the result. An arm counts as blocked when its held item disables swimming, an
     * item animation manager suppresses swimming for it, or the main pose animation uses it.
     */
    private boolean playOverlay(AnimationClip clip, boolean forward, boolean left, boolean right, boolean freezeAtStart) {
        if (clip == null) return false;
        PoseHandler handler = PunchyAnimationManager.SWIM_HANDLER;
        Minecraft client = Minecraft.getInstance();
        HumanoidArm mainArm = resolveMainArm();

        boolean leftBlocked = isArmBlockedBySwimFlag(client, HumanoidArm.LEFT)
                || BedrockItemAnimationManager.isSwimSuppressed(HumanoidArm.LEFT)
                || ItemAnimationManager.isSwimSuppressed(HumanoidArm.LEFT) || mainArm == HumanoidArm.LEFT;
        boolean rightBlocked = isArmBlockedBySwimFlag(client, HumanoidArm.RIGHT)
                || BedrockItemAnimationManager.isSwimSuppressed(HumanoidArm.RIGHT)
                || ItemAnimationManager.isSwimSuppressed(HumanoidArm.RIGHT) || mainArm == HumanoidArm.RIGHT;

        // Nothing is played when both arms are blocked, or when the main animation is dual-handed
        // and is not a hand_in or hand_out equip pose. The overlay targets are cleared to neither
        // arm with both blocked, and any owned playback is withdrawn.
        if ((leftBlocked && rightBlocked) || (mainArm == null && isMainDualHanded() && !isDualHandedEquipPoseActive())) {
            handler.setOverlayArmTargets(false, false, true, true, SWIM_BLEND_SECONDS, PunchyAnimationManager.POSE_HANDLER);
            stopWaterPlayback(handler);
            return false;
        }

        // If no single arm was picked but exactly one arm is blocked, the free arm plays; e.g.
        // left blocked by an item with forward held gives arm RIGHT, so only the right arm
        // animates.
        HumanoidArm arm = resolveSwimArm(forward, left, right, mainArm);
        if (arm == null && (leftBlocked ^ rightBlocked)) {
            arm = leftBlocked ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
        }

        boolean useLeft = (arm == null || arm == HumanoidArm.LEFT) && !leftBlocked;
        boolean useRight = (arm == null || arm == HumanoidArm.RIGHT) && !rightBlocked;

        if (!useLeft && !useRight) return false;

        // Converts the global animation speed into a playback multiplier with a floor against
        // division by zero; e.g. 0.5 gives 2.0, and 0 gives 1/0.01 = 100.
        float speed = 1.0f / Math.max(0.01f, PunchyAnimationManager.ANIMATION_SPEED);
        float scale = (client.player != null && client.player.isSprinting()) ? 1.0f : SWIM_NO_SPRINT_SPEED_MULTIPLIER;
        // Above-water swimming entered from WalkOnWater starts from the main pose handler's current pose.
        if (!handler.isPlaying() && clip == resolveAboveWaterClip() && canRebaseFromWalkOnWater()) {
            configureWaterEntrance(handler, SWIM_BLEND_SECONDS);
            handler.setActiveArm(null);
            handler.setIgnoreDualHanded(false);
            handler.playAtTimeRebasedFromHandlerReturnToOrigin(PunchyAnimationManager.POSE_HANDLER, clip, speed, false, 0.0f);
            trackWaterPlayback(handler, clip, true);
        } else {
            HumanoidArm enteringArm = resolveHiddenEmptyOffhand(handler);
            // The hidden off-hand arm only gets an entrance if that arm will actually be driven by
            // the overlay.
            if ((enteringArm == HumanoidArm.LEFT && !useLeft) || (enteringArm == HumanoidArm.RIGHT && !useRight)) {
                enteringArm = null;
            }
            playSwimPlayback(handler, clip, speed, scale, enteringArm);
        }

        // These settings are reapplied every tick, so either start path ends up looping, unfrozen
        // and at the same speed and scale.
        handler.setLoopSpeedParams(1.0f, 0.0f);
        handler.setLooping(true);
        handler.setFrozen(freezeAtStart);
        handler.setPaused(false);
        handler.setSpeedMultiplier(speed);
        handler.setTimelineSpeedScale(scale);
        handler.setOverlayArmTargets(useLeft, useRight, leftBlocked, rightBlocked, SWIM_BLEND_SECONDS, PunchyAnimationManager.POSE_HANDLER);
        // Reports ownership instead of just true, so a start that did not take makes tick stop and
        // clear wasSwimming.
        return ownsWaterPlayback(handler);
    }

    /**
     * Convenience overload that picks the entering arm with resolveHiddenEmptyOffhand.
     */
    void playSwimPlayback(PoseHandler handler, AnimationClip clip, float speed, float scale) {
        playSwimPlayback(handler, clip, speed, scale, resolveHiddenEmptyOffhand(handler));
    }

    /**
     * Restarts the handler only when this class is not already looping a swim clip or the clip
     * changed. When switching between swim clips it carries over the loop phase through
     * remapSwimTransitionStartTime; a fresh start begins at time 0 and may bring in the hidden
     * off-hand arm.
     */
    void playSwimPlayback(PoseHandler handler, AnimationClip clip, float speed, float scale, HumanoidArm enteringArm) {
        if (clip == null) return;
        boolean continuing = ownsWaterPlayback(handler) && handler.isPlaying() && activeWaterIsSwim;
        if (!continuing || handler.getCurrentClip() != clip) {
            float time = continuing ? remapSwimTransitionStartTime(handler.getCurrentClip(), clip, handler.getCurrentTime()) : 0.0f;
            configureWaterEntrance(handler, SWIM_BLEND_SECONDS);
            handler.setIgnoreDualHanded(false);
            handler.setActiveArm(null);
            handler.playVariationAtTimeWithArmEntrance(clip, speed, false, time, time, continuing, continuing ? null : enteringArm);
            trackWaterPlayback(handler, clip, true);
        }

        handler.setLooping(true);
        handler.setSpeedMultiplier(speed);
        handler.setTimelineSpeedScale(scale);
        handler.setFrozen(false);
        handler.setPaused(false);
    }

    /**
     * Starts the falling clip from time 0 with the longer falling blend unless this class already
     * plays that clip. Because it is tracked as not a swim, a later swim start will restart rather
     * than continue the loop.
     */
    void playFallingPlayback(PoseHandler handler, AnimationClip clip, float speed) {
        if (clip == null) return;
        if (!ownsWaterPlayback(handler) || !handler.isPlaying() || handler.getCurrentClip() != clip) {
            configureWaterEntrance(handler, FALLING_IN_WATER_BLEND_IN_SECONDS);
            handler.setIgnoreDualHanded(false);
            handler.setActiveArm(null);
            HumanoidArm enteringArm = resolveHiddenEmptyOffhand(handler);
            handler.playVariationAtTimeWithArmEntrance(clip, speed, false, 0.0f, 0.0f, false, enteringArm);
            trackWaterPlayback(handler, clip, false);
        }

        handler.setLooping(true);
        handler.setTimelineSpeedScale(1.0f);
        handler.setFrozen(false);
        handler.setPaused(false);
    }

    /**
     * Ownership requires the same clip instance and the same playback id that trackWaterPlayback
     * stored, while the handler is either playing or still blending out. A replay by another
     * caller changes the id and ends ownership.
     */
    boolean ownsWaterPlayback(PoseHandler handler) {
        return activeWaterClip != null
                && handler.getCurrentClip() == activeWaterClip
                && handler.getPlaybackId() == waterPlaybackId
                && (handler.isPlaying() || handler.isBlendOutActive());
    }

    /**
     * Returns the off-hand arm to animate in during an overlay entrance, or null. That arm is
     * returned only when the off hand is empty, no off-hand equip transition runs, the player is
     * not flying, gliding or riding, and the arm is not already posed by this handler or
     * dual-handed in the main handler. It also requires walk-on-water not to be rendering
     * locomotion.
     */
    private static HumanoidArm resolveHiddenEmptyOffhand(PoseHandler handler) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null
                || !client.player.getOffhandItem().isEmpty()
                || HandEquipStateMachine.isOffhandEquipTransitionActive()
                || client.player.getAbilities().flying
                || client.player.isFallFlying()
                || client.player.isPassenger()) {
            return null;
        }

        HumanoidArm offArm = client.player.getMainArm().getOpposite();
        if (handler.isArmPoseActive(offArm, 1.0f)
                || PunchyAnimationManager.POSE_HANDLER.resolveArmPoseOwnership(offArm, 1.0f).dualHanded()) {
            return null;
        }
        WalkOnWaterStateMachine walkOnWater = PunchyClient.getWalkOnWaterStateMachine();
        if (walkOnWater != null && walkOnWater.isRenderLocomotionActive()) {
            return null;
        }
        return offArm;
    }

    /**
     * With an empty off hand the off-hand arm is passed as the one to withdraw; with an item
     * there, null is passed.
     */
    void stopWaterPlayback(PoseHandler handler) {
        Minecraft client = Minecraft.getInstance();
        HumanoidArm disappearingArm = client != null && client.player != null
                && client.player.getOffhandItem().isEmpty()
                ? client.player.getMainArm().getOpposite()
                : null;
        stopWaterPlayback(handler, disappearingArm);
    }

    void stopWaterPlayback(PoseHandler handler, HumanoidArm disappearingArm) {
        // A playback already in blend-out fails the isPlaying check, so repeated stop calls during
        // a withdrawal do nothing.
        if (!ownsWaterPlayback(handler) || !handler.isPlaying()) {
            return;
        }

        // Freeze the current arm targets, then stop through an arm withdrawal instead of a normal blend-out.
        handler.freezeOverlayArmTargets();
        handler.setLooping(false);
        handler.setTimelineSpeedScale(1.0f);
        handler.stopImmediateWithArmWithdrawal(SWIM_BLEND_SECONDS, disappearingArm);
    }

    /**
     * Records the playback only if the handler really started this clip; otherwise the previous
     * record stays and ownsWaterPlayback keeps judging by it.
     */
    private void trackWaterPlayback(PoseHandler handler, AnimationClip clip, boolean swim) {
        if (handler.getCurrentClip() != clip || !handler.isPlaying()) {
            return;
        }

        activeWaterClip = clip;
        waterPlaybackId = handler.getPlaybackId();
        activeWaterIsSwim = swim;
    }

    /**
     * Sets blend-in duration, smooth easing and real-time timing for the handler's next play call,
     * so it must run before that call.
     */
    private static void configureWaterEntrance(PoseHandler handler, float seconds) {
        handler.setBlendInDurationNext(seconds);
        handler.setBlendInEasingNext(PoseHandler.BlendInEasing.SMOOTH);
        handler.setBlendInRealTimeNext();
    }

    /**
     * Runs the falling-into-water overlay before any swim decision, and can release it into
     * swimming or stop it and suppress swimming for the tick. swimWillStart is the handoff flag
     * computed in tick.
     */
    private void handleFallingInWater(Minecraft client, boolean inWater, boolean onGround, boolean swimWillStart) {
        AnimationClip clip = PunchyAnimationManager.FALLING_IN_WATER_CLIP;
        if (clip == null) {
            wasFallingInWater = false;
            return;
        }

        // A playing main pose animation takes precedence and ends any falling overlay.
        if (isMainAnimationActive()) {
            if (wasFallingInWater) {
                stopFallingInWaterWithoutClear();
                wasFallingInWater = false;
            }
            return;
        }

        if (wasFallingInWater) {
            // On entering water with a swim about to start, only the flag is cleared; the handler
            // keeps playing so swimming can take it over.
            if (inWater && swimWillStart) {
                wasFallingInWater = false;
                return;
            }
            // Still airborne and still dropping fast enough keeps the overlay running unchanged.
            if (!inWater && !onGround && isActuallyFallingTowardWater(client)) {
                return;
            }
            stopFallingInWater();
            suppressSwimThisTick = true;
            wasFallingInWater = false;
            return;
        }

        // A new falling overlay starts only from the air, and only when water lies far enough
        // below.
        if (inWater || !shouldStartFallingInWater(client)) {
            return;
        }

        boolean leftBlockedByFlag = isArmBlockedBySwimFlag(client, HumanoidArm.LEFT);
        boolean rightBlockedByFlag = isArmBlockedBySwimFlag(client, HumanoidArm.RIGHT);
        if (leftBlockedByFlag && rightBlockedByFlag) {
            return;
        }

        // Another clip already playing on the swim handler is not interrupted.
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()
                && PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() != clip) {
            return;
        }

        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        playFallingPlayback(PunchyAnimationManager.SWIM_HANDLER, clip, speedMultiplier);
        // Arms whose held item disables swimming are left out of the falling overlay.
        PunchyAnimationManager.SWIM_HANDLER.setOverlayArmTargets(
                !leftBlockedByFlag,
                !rightBlockedByFlag,
                leftBlockedByFlag,
                rightBlockedByFlag,
                SWIM_BLEND_SECONDS,
                PunchyAnimationManager.POSE_HANDLER
        );
        wasFallingInWater = true;
    }

    private void stopFallingInWater() {
        stopWaterPlayback(PunchyAnimationManager.SWIM_HANDLER);
    }

    private void stopFallingInWaterWithoutClear() {
        stopWaterPlayback(PunchyAnimationManager.SWIM_HANDLER);
    }

    /**
     * Requires a genuine fall and water at least MIN_FALL_HEIGHT_BLOCKS down. A -1 result (solid
     * block or no water in range) fails the comparison.
     */
    private boolean shouldStartFallingInWater(Minecraft client) {
        if (client.player == null) return false;
        if (!isActuallyFallingTowardWater(client)) return false;

        int waterDistance = findWaterDistanceBelow(client.player.level(), client.player.blockPosition());
        return waterDistance >= MIN_FALL_HEIGHT_BLOCKS;
    }

    /**
     * Checks only the player's motion: airborne, out of water, not gliding or ability-flying,
     * moving down faster than 0.08 blocks per tick, and with more than 1.5 blocks of fall
     * distance.
     */
    private boolean isActuallyFallingTowardWater(Minecraft client) {
        if (client == null || client.player == null) {
            return false;
        }
        if (client.player.onGround() || client.player.isInWater() || client.player.isFallFlying()) {
            return false;
        }
        if (client.player.getAbilities().flying) {
            return false;
        }
        if (client.player.getDeltaMovement().y >= -0.08) {
            return false;
        }
        return client.player.fallDistance > 1.5;
    }

    // Scan down from the player's block; returns the height above the first water surface,
    // or -1 if a solid block or the scan limit is reached first.
    private int findWaterDistanceBelow(Level level, BlockPos start) {
        // Example: from y 80 with air down to a water block at y 70, the surface is y 71 and the
        // result is 9. Water in the starting block gives max(0, -1) = 0.
        if (level == null || start == null) {
            return -1;
        }

        int startY = start.getY();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(start.getX(), startY, start.getZ());

        for (int i = 0; i <= MAX_WATER_SCAN_BLOCKS; i++) {
            int y = startY - i;
            pos.setY(y);
            if (level.getFluidState(pos).is(FluidTags.WATER)) {
                int waterSurfaceY = y + 1;
                return Math.max(0, startY - waterSurfaceY);
            }
            if (level.getBlockState(pos).isSolid()) {
                return -1;
            }
        }
        return -1;
    }

    private void stopSwim() {
        stopWaterPlayback(PunchyAnimationManager.SWIM_HANDLER);
    }

    /**
     * Unlike stopSwim, also clears both state flags, because the config and boat exits skip the
     * rest of tick.
     */
    private void stopAllSwimOverlays() {
        stopWaterPlayback(PunchyAnimationManager.SWIM_HANDLER);
        wasSwimming = false;
        wasFallingInWater = false;
    }

    // Main-hand precedence for swim overlays:
    // 1) single main hand -> opposite overlay side,
    // 2) forward or both strafe keys -> both arms (null),
    // 3) single strafe key -> mirror input direction.
    private HumanoidArm resolveSwimArm(boolean forward, boolean left, boolean right, HumanoidArm mainArm) {
        // Any arm used by the main animation sends the swim overlay to the other arm, whatever the
        // movement keys.
        if (mainArm != null) {
            return opposite(mainArm);
        }
        if (forward || (left && right)) {
            return null;
        }
        // A single strafe key picks the opposite arm: left alone gives RIGHT, right alone gives
        // LEFT.
        if (left) {
            return HumanoidArm.RIGHT;
        }
        if (right) {
            return HumanoidArm.LEFT;
        }
        return null;
    }

    private boolean isMainAnimationActive() {
        return PunchyAnimationManager.POSE_HANDLER.isPlaying()
                && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() != null;
    }

    /**
     * The main animation counts as dual-handed when the manager reports it so, or when neither the
     * handler's active arm nor the source arm is set.
     */
    private boolean isMainDualHanded() {
        if (!isMainAnimationActive()) {
            return false;
        }
        if (PunchyAnimationManager.isDualHandedActive()) {
            return true;
        }
        if (PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null) {
            return false;
        }
        if (PunchyAnimationManager.getSourceArm() != null) {
            return false;
        }
        return PunchyAnimationManager.POSE_HANDLER.getActiveArm() == null;
    }

    /**
     * True only for an equip clip named hand_in or hand_out, in any case or with a suffix after an
     * underscore, that runs with no active arm and is dual-handed at its current time.
     */
    private boolean isDualHandedEquipPoseActive() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        String name = clip.getName();
        if (name == null || name.isBlank()) {
            return false;
        }
        String key = name.toLowerCase(Locale.ROOT);
        if (!key.equals("hand_in")
                && !key.equals("hand_out")
                && !key.startsWith("hand_in_")
                && !key.startsWith("hand_out_")) {
            return false;
        }
        if (PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null) {
            return false;
        }
        return PunchyAnimationManager.isDualHandedActive(clip, PunchyAnimationManager.POSE_HANDLER.getCurrentTime());
    }

    /**
     * Null means no single arm is claimed: no main animation, or a dual-handed one. Otherwise the
     * handler's active arm wins over the manager's source arm.
     */
    private HumanoidArm resolveMainArm() {
        if (!isMainAnimationActive()) {
            return null;
        }
        if (isMainDualHanded()) {
            return null;
        }
        HumanoidArm active = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        if (active != null) {
            return active;
        }
        return PunchyAnimationManager.getSourceArm();
    }

    private HumanoidArm opposite(HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
    }

    /**
     * Maps the screen arm to the main-hand or off-hand item using the player's main arm setting,
     * then asks the tuning config whether that item disables swimming.
     */
    private boolean isArmBlockedBySwimFlag(Minecraft client, HumanoidArm arm) {
        if (client == null || client.player == null || arm == null) return false;
        boolean mainRight = client.player.getMainArm() == HumanoidArm.RIGHT;
        HumanoidArm mainArm = mainRight ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
        if (arm == mainArm) {
            return PunchyTuningConfig.isSwimingDisabledForStack(client.player.getMainHandItem());
        }
        return PunchyTuningConfig.isSwimingDisabledForStack(client.player.getOffhandItem());
    }

    /**
     * Counts consecutive water blocks upward from the feet block, at most four. E.g. water at feet
     * and feet+1 with air above gives 2, which passes.
     */
    private boolean isDeepWaterForSwim(Minecraft client) {
        if (client == null || client.player == null) return false;
        Level level = client.player.level();
        BlockPos feet = client.player.blockPosition();
        if (!level.getFluidState(feet).is(FluidTags.WATER)) {
            return false;
        }

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(feet.getX(), feet.getY(), feet.getZ());
        int waterAbove = 0;
        for (int i = 0; i < 4; i++) {
            pos.setY(feet.getY() + i);
            if (!level.getFluidState(pos).is(FluidTags.WATER)) {
                break;
            }
            waterAbove++;
        }
        return waterAbove >= 2;
    }

    /**
     * The eye check keeps this false while the head is under water, so submerged and surface
     * swimming do not overlap.
     */
    private boolean isAboveWaterSwimming(Minecraft client) {
        if (client == null || client.player == null) return false;
        if (client.player.isUnderWater() || client.player.isEyeInFluid(FluidTags.WATER)) return false;
        if (hasSolidSupportAtFeet(client)) return false;
        return hasWaterContactAnyDepth(client);
    }

    /**
     * Falls back to looking up the clip by name when the preloaded above-water clip is null; the
     * result may still be null.
     */
    private AnimationClip resolveAboveWaterClip() {
        AnimationClip clip = PunchyAnimationManager.SWIMING_ABOVE_CLIP;
        if (clip != null) {
            return clip;
        }
        return PunchyAnimationManager.resolveCustomClip("swiming_above");
    }

    /**
     * Rebasing needs the main handler to have a clip that is playing or blending out, and
     * walk-on-water to own that pose.
     */
    private boolean canRebaseFromWalkOnWater() {
        PoseHandler source = PunchyAnimationManager.POSE_HANDLER;
        if (source == null || source.getCurrentClip() == null || (!source.isPlaying() && !source.isBlendOutActive())) {
            return false;
        }
        WalkOnWaterStateMachine walkOnWater = PunchyClient.getWalkOnWaterStateMachine();
        return walkOnWater != null && walkOnWater.isCurrentPoseOwnedByWalkOnWater();
    }

    /**
     * Keeps the loop phase across clips of different lengths. E.g. 3.0s into a 2.0s clip wraps to
     * 1.0s, which is 50%, giving 0.8s in a 1.6s clip. A negative time is wrapped into range first.
     */
    private float remapSwimTransitionStartTime(AnimationClip fromClip, AnimationClip toClip, float fromTime) {
        if (fromClip == null || toClip == null) {
            return 0.0f;
        }

        float fromLength = fromClip.getLength();
        float toLength = toClip.getLength();
        if (fromLength <= 0.0f || toLength <= 0.0f) {
            return 0.0f;
        }

        float normalized = fromTime % fromLength;
        if (normalized < 0.0f) normalized += fromLength;
        return (normalized / fromLength) * toLength;
    }

    /**
     * Samples a 3x3 grid just above the bounding box floor and reports water that sits directly on
     * a solid, non-water block.
     */
    private boolean isShallowWater(Minecraft client) {
        if (client == null || client.player == null) return false;
        Level level = client.player.level();

        AABB bb = client.player.getBoundingBox();
        // Each probe grid uses two inset points and the center per axis. The inset is a quarter of
        // the box size capped at 0.2, e.g. 0.15 for a 0.6-wide player, so samples land at
        // minX+0.15, center and maxX-0.15.
        double sampleY = bb.minY + 0.05;
        double aabbInsetX = Math.min(0.2, bb.getXsize() * 0.25);
        double aabbInsetZ = Math.min(0.2, bb.getZsize() * 0.25);
        double[] sampleXs = new double[]{
            bb.minX + aabbInsetX,
            bb.maxX - aabbInsetX,
            (bb.minX + bb.maxX) * 0.5
        };
        double[] sampleZs = new double[]{
            bb.minZ + aabbInsetZ,
            bb.maxZ - aabbInsetZ,
            (bb.minZ + bb.maxZ) * 0.5
        };

        for (double x : sampleXs) {
            for (double z : sampleZs) {
                BlockPos pos = BlockPos.containing(x, sampleY, z);
                if (!level.getFluidState(pos).is(FluidTags.WATER)) {
                    continue;
                }
                BlockPos below = pos.below();
                if (!level.getFluidState(below).is(FluidTags.WATER)
                    && level.getBlockState(below).isSolid()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Samples the same 3x3 grid 0.05 below the box floor; any solid block there counts as support.
     */
    private boolean hasSolidSupportAtFeet(Minecraft client) {
        if (client == null || client.player == null) return false;
        Level level = client.player.level();

        AABB bb = client.player.getBoundingBox();
        double sampleY = bb.minY - 0.05;
        double aabbInsetX = Math.min(0.2, bb.getXsize() * 0.25);
        double aabbInsetZ = Math.min(0.2, bb.getZsize() * 0.25);
        double[] sampleXs = new double[]{
            bb.minX + aabbInsetX,
            bb.maxX - aabbInsetX,
            (bb.minX + bb.maxX) * 0.5
        };
        double[] sampleZs = new double[]{
            bb.minZ + aabbInsetZ,
            bb.maxZ - aabbInsetZ,
            (bb.minZ + bb.maxZ) * 0.5
        };

        for (double x : sampleXs) {
            for (double z : sampleZs) {
                BlockPos pos = BlockPos.containing(x, sampleY, z);
                if (level.getBlockState(pos).isSolid()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tests 36 probe points, four heights times the 3x3 grid, and returns on the first water block
     * found.
     */
    private boolean hasWaterContactAnyDepth(Minecraft client) {
        if (client == null || client.player == null) return false;
        Level level = client.player.level();
        AABB bb = client.player.getBoundingBox();

        // Probe several heights so both surface contact and partial submersion count.
        double[] sampleYs = new double[]{
            bb.minY + 0.01,
            bb.minY + 0.08,
            bb.minY + 0.16,
            Math.min(bb.maxY - 0.05, bb.minY + 0.45)
        };
        double aabbInsetX = Math.min(0.2, bb.getXsize() * 0.25);
        double aabbInsetZ = Math.min(0.2, bb.getZsize() * 0.25);
        double[] sampleXs = new double[]{
            bb.minX + aabbInsetX,
            bb.maxX - aabbInsetX,
            (bb.minX + bb.maxX) * 0.5
        };
        double[] sampleZs = new double[]{
            bb.minZ + aabbInsetZ,
            bb.maxZ - aabbInsetZ,
            (bb.minZ + bb.maxZ) * 0.5
        };

        // The outer loop runs over heights, so the lowest layer is checked first and the scan ends
        // at the first hit.
        for (double sampleY : sampleYs) {
            for (double x : sampleXs) {
                for (double z : sampleZs) {
                    BlockPos pos = BlockPos.containing(x, sampleY, z);
                    if (level.getFluidState(pos).is(FluidTags.WATER)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}

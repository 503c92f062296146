package punchy.client.animation;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.state.MovementStateMachine;

public class PoseHandler {

    private static final class VariationLoopPolicy {
        boolean looping;

        VariationLoopPolicy(boolean looping) {
            this.looping = looping;
        }
    }

    private VariationLoopPolicy variationLoopPolicy = new VariationLoopPolicy(false);
    private float variationLoopPreviousTimeOffset;
    private float variationLoopPreviousExpressionOffset;

    public enum BlendInEasing { BACK, SMOOTH, STRONG_OUT_BACK }

    private AnimationClip currentClip;
    private float currentTime;
    private float prevTime;
    private long playbackId;
    private float playbackEntryTime;
    private float expressionTime;
    private float prevExpressionTime;
    private boolean isPlaying;
    private boolean currentClipFinishedNaturally;
    private AnimationClip hideOffhandAfterNaturalFinishTarget;
    private boolean hideOffhandAfterNaturalFinishForCurrentClip;
    private boolean hideOffhandAfterNaturalFinishLatched;
    private float blendRemaining;
    private float prevBlendRemaining;
    private float blendInRemaining;
    private float prevBlendInRemaining;

    private final Map<String, Sample> blendFrom = new HashMap<>();
    private final Map<String, Sample> blendInFrom = new HashMap<>();
    private final Map<String, Sample> rebaseFrom = new HashMap<>();
    private final Map<String, Sample> rebaseOrigin = new HashMap<>();
    private boolean rebaseActive;
    private boolean rebaseReturnToOrigin;
    private float rebaseStartTime;
    private float rebaseReturnSpeedMultiplier = 1.7f;
    private Float nextRebaseReturnSpeedMultiplier;
    private HumanoidArm nextRebaseSourceArm;
    private boolean nextRebaseUseBothArms;
    // dynamic blend-in from a source pose that keeps progressing
    private boolean blendInFromActive;
    private boolean blendInDynamic;
    private AnimationClip blendInClip;
    private float blendInTime;
    private float blendInPrevTime;
    private float blendInSpeedMultiplier = 1f;
    // cross-fade between two in-progress clip poses (variation blend)
    private TimelineCrossfade<Sample> variationBlend;

    private HumanoidArm activeArm;
    private HumanoidArm clipArm;
    private boolean clipArmFilter;
    private HumanoidArm blendArm;
    private boolean blendArmFilter;
    private float blendInDuration = 0.2f;
    private boolean blendInRealTime;
    private boolean nextBlendInRealTime;
    private boolean smoothBlendOut;
    private HumanoidArm withdrawingArm;
    private Float smoothBlendOutOnFinish;
    private BlendInEasing blendInEasing = BlendInEasing.SMOOTH;
    private Float nextBlendInDuration;
    private BlendInEasing nextBlendInEasing;
    private boolean stopAfterCurrent;
    private boolean forceLoop;
    private float speedMultiplier = 1f;

    private boolean preBlendInActive;
    private boolean holdOnLastFrame;
    private boolean holdReleasePending;
    private boolean exactLoopHandoffConsumesTick;
    private boolean hasLooped;

    private HumanoidArm pendingClearArm;
    private int pendingClearArmTick = -1;
    private HumanoidArm pendingSkipArm;
    private int pendingSkipArmTick = -1;
    private HumanoidArm forcedSkipArm;
    private HumanoidArm nextForcedSkipArm;
    private boolean nextForcedSkipArmSet;
    private int tickCounter;

    private boolean paused;

    private HumanoidArm pendingOverlapSourceArm;
    private AnimationClip overlapClip;
    private float overlapTime;
    private HumanoidArm overlapArm;
    private boolean overlapCompatIdle;
    private boolean secondaryClipPinned;

    public void playAtTimeRebasedFromHandlerReturnToOrigin(PoseHandler sourceHandler,
                                                           AnimationClip clip,
                                                           float speedMultiplier,
                                                           boolean holdOnLastFrame,
                                                           float startTime) {
        if (sourceHandler == null || sourceHandler == this) {
            playAtTimeRebasedFromCurrentReturnToOrigin(clip, speedMultiplier, holdOnLastFrame, startTime);
            return;
        }
        AnimationClip previousClip = sourceHandler.currentClip;
        Map<String, Sample> previousRebaseFrom = new HashMap<>(sourceHandler.rebaseFrom);
        Map<String, Sample> previousRebaseOrigin = new HashMap<>(sourceHandler.rebaseOrigin);
        boolean previousRebaseActive = sourceHandler.rebaseActive;
        boolean previousRebaseReturnToOrigin = sourceHandler.rebaseReturnToOrigin;
        float previousRebaseStartTime = sourceHandler.rebaseStartTime;
        float previousRebaseReturnSpeedMultiplier = sourceHandler.rebaseReturnSpeedMultiplier;
        HumanoidArm previousArm = sourceHandler.clipArmFilter ? sourceHandler.clipArm : sourceHandler.activeArm;
        float previousTime = sourceHandler.currentTime;
        float previousExpressionTime = sourceHandler.expressionTime;
        boolean previousActive = previousClip != null
                && (sourceHandler.isPlaying || sourceHandler.hasBlendOutRenderInterval());

        playAtTime(clip, speedMultiplier, true, holdOnLastFrame, startTime);
        rebaseFrom.clear();
        rebaseOrigin.clear();
        rebaseActive = false;
        rebaseReturnToOrigin = false;
        rebaseStartTime = startTime;
        float returnSpeedMultiplier = nextRebaseReturnSpeedMultiplier != null
                ? Math.max(0.01f, nextRebaseReturnSpeedMultiplier)
                : 1.7f;
        rebaseReturnSpeedMultiplier = returnSpeedMultiplier;
        nextRebaseReturnSpeedMultiplier = null;

        if (!previousActive || clip == null) {
            return;
        }

        for (Map.Entry<String, BoneTrack> entry : clip.getTracks().entrySet()) {
            String boneName = entry.getKey();
            BoneTrack targetTrack = entry.getValue();
            if (targetTrack == null) {
                continue;
            }
            HumanoidArm boneArm = resolveBoneArm(boneName);
            if (previousArm != null && boneArm != null && boneArm != previousArm) {
                continue;
            }
            Sample from = sourceHandler.sampleVisibleSourceForRebase(
                    boneName,
                    boneArm,
                    previousClip,
                    previousTime,
                    previousExpressionTime,
                    previousRebaseFrom,
                    previousRebaseOrigin,
                    previousRebaseActive,
                    previousRebaseReturnToOrigin,
                    previousRebaseStartTime,
                    previousRebaseReturnSpeedMultiplier);
            Sample origin = sampleTrack(targetTrack, startTime, startTime, clip);
            rebaseFrom.put(boneName, from);
            rebaseOrigin.put(boneName, origin);
        }
        rebaseActive = !rebaseFrom.isEmpty();
        rebaseReturnToOrigin = rebaseActive;
    }

    private void playAtTimeRebasedFromCurrentInternal(AnimationClip clip,
                                                      float speedMultiplier,
                                                      boolean holdOnLastFrame,
                                                      float startTime,
                                                      boolean returnToOrigin) {
        AnimationClip previousClip = currentClip;
        Map<String, Sample> previousRebaseFrom = new HashMap<>(rebaseFrom);
        Map<String, Sample> previousRebaseOrigin = new HashMap<>(rebaseOrigin);
        boolean previousRebaseActive = rebaseActive;
        boolean previousRebaseReturnToOrigin = rebaseReturnToOrigin;
        float previousRebaseStartTime = rebaseStartTime;
        float previousRebaseReturnSpeedMultiplier = rebaseReturnSpeedMultiplier;
        HumanoidArm previousArm = nextRebaseSourceArm;
        boolean forceBothArms = nextRebaseUseBothArms;
        nextRebaseSourceArm = null;
        nextRebaseUseBothArms = false;
        if (forceBothArms) {
            previousArm = null;
        }
        if (previousArm == null) {
            if (previousClip != null) {
                previousArm = clipArmFilter ? clipArm : activeArm;
            } else {
                previousArm = activeArm != null ? activeArm : (clipArmFilter ? clipArm : null);
            }
            if (forceBothArms) {
                previousArm = null;
            }
        }
        float previousTime = currentTime;
        float previousExpressionTime = expressionTime;
        boolean previousActive = previousClip != null
                && (isPlaying || hasBlendOutRenderInterval());
        if (!previousActive && overlapCompatIdle && overlapClip != null && overlapArm != null) {
            previousClip = overlapClip;
            previousArm = overlapArm;
            previousTime = overlapTime;
            previousExpressionTime = overlapTime;
            previousRebaseFrom.clear();
            previousRebaseOrigin.clear();
            previousRebaseActive = false;
            previousRebaseReturnToOrigin = false;
            previousRebaseStartTime = 0.0f;
            previousRebaseReturnSpeedMultiplier = 1.7f;
            previousActive = true;
        }

        playAtTime(clip, speedMultiplier, true, holdOnLastFrame, startTime);
        rebaseFrom.clear();
        rebaseOrigin.clear();
        rebaseActive = false;
        rebaseReturnToOrigin = false;
        rebaseStartTime = startTime;
        float returnSpeedMultiplier = nextRebaseReturnSpeedMultiplier != null
                ? Math.max(0.01f, nextRebaseReturnSpeedMultiplier)
                : 1.7f;
        rebaseReturnSpeedMultiplier = returnSpeedMultiplier;
        nextRebaseReturnSpeedMultiplier = null;

        if (!previousActive || clip == null || previousClip == clip) {
            return;
        }

        for (Map.Entry<String, BoneTrack> entry : clip.getTracks().entrySet()) {
            String boneName = entry.getKey();
            BoneTrack targetTrack = entry.getValue();
            if (targetTrack == null) {
                continue;
            }
            HumanoidArm boneArm = resolveBoneArm(boneName);
            if (previousArm != null && boneArm != null && boneArm != previousArm) {
                continue;
            }
            Sample from = sampleVisibleSourceForRebase(
                    boneName,
                    boneArm,
                    previousClip,
                    previousTime,
                    previousExpressionTime,
                    previousRebaseFrom,
                    previousRebaseOrigin,
                    previousRebaseActive,
                    previousRebaseReturnToOrigin,
                    previousRebaseStartTime,
                    previousRebaseReturnSpeedMultiplier);
            Sample origin = sampleTrack(targetTrack, startTime, startTime, clip);
            rebaseFrom.put(boneName, from);
            rebaseOrigin.put(boneName, origin);
        }
        rebaseActive = !rebaseFrom.isEmpty();
        rebaseReturnToOrigin = rebaseActive && returnToOrigin;
    }

    private Sample sampleVisibleSourceForRebase(String boneName,
                                                HumanoidArm boneArm,
                                                AnimationClip previousClip,
                                                float previousTime,
                                                float previousExpressionTime,
                                                Map<String, Sample> previousRebaseFrom,
                                                Map<String, Sample> previousRebaseOrigin,
                                                boolean previousRebaseActive,
                                                boolean previousRebaseReturnToOrigin,
                                                float previousRebaseStartTime,
                                                float previousRebaseReturnSpeedMultiplier) {
        if (overlapCompatIdle && overlapClip != null && overlapArm != null && boneArm != null
                && (boneArm == overlapArm || isSecondaryDualHandedActive(overlapTime))
                && !isItemGripOrHeldItemBone(boneName)) {
            BoneTrack overlapTrack = overlapClip.getTracks().get(boneName);
            if (overlapTrack != null) {
                return sampleTrack(overlapTrack, overlapTime, overlapTime, overlapClip);
            }
        }
        if (previousClip == null) {
            return Sample.identity();
        }
        if (previousClip == currentClip
                && !isPlaying
                && smoothBlendOut
                && hasBlendOutRenderInterval()) {
            Sample returning = blendFrom.get(boneName);
            if (returning != null) {
                return sampleReturn(boneName, returning, getBlendOutProgress(1.0f));
            }
        }
        BoneTrack previousTrack = previousClip.getTracks().get(boneName);
        if (previousTrack == null) {
            return Sample.identity();
        }
        return samplePreviousVisibleTrack(
                previousTrack,
                boneName,
                previousTime,
                previousExpressionTime,
                previousClip,
                previousRebaseFrom,
                previousRebaseOrigin,
                previousRebaseActive,
                previousRebaseReturnToOrigin,
                previousRebaseStartTime,
                previousRebaseReturnSpeedMultiplier);
    }

    private Sample samplePreviousVisibleTrack(BoneTrack track,
                                              String boneName,
                                              float time,
                                              float evalTime,
                                              AnimationClip clip,
                                              Map<String, Sample> capturedRebaseFrom,
                                              Map<String, Sample> capturedRebaseOrigin,
                                              boolean capturedRebaseActive,
                                              boolean capturedRebaseReturnToOrigin,
                                              float capturedRebaseStartTime,
                                              float capturedRebaseReturnSpeedMultiplier) {
        Sample sample = sampleTrack(track, time, evalTime, clip);
        if (!capturedRebaseActive) {
            return sample;
        }

        Sample from = capturedRebaseFrom.get(boneName);
        Sample origin = capturedRebaseOrigin.get(boneName);
        if (from == null || origin == null) {
            return sample;
        }

        Sample rebased = rebaseSample(from, origin, sample);
        if (capturedRebaseReturnToOrigin && clip != null) {
            float progress = resolveCapturedRebaseReturnProgress(
                    clip,
                    evalTime,
                    capturedRebaseStartTime,
                    capturedRebaseReturnSpeedMultiplier);
            if (progress <= 0.0f) {
                return rebased;
            }
            if (progress >= 1.0f) {
                return sample;
            }
            return blendBetweenSamples(rebased, sample, progress);
        }
        return rebased;
    }

    private float resolveCapturedRebaseReturnProgress(AnimationClip clip,
                                                      float evalTime,
                                                      float startTime,
                                                      float returnSpeedMultiplier) {
        if (clip == null) {
            return 0.0f;
        }
        float length = clip.getLength();
        if (length <= 0.0f) {
            return 1.0f;
        }
        float start = Math.max(0.0f, Math.min(startTime, length));
        if (evalTime <= start) {
            return 0.0f;
        }
        float duration = Math.max(0.0001f, length - start);
        float rawProgress = Mth.clamp(((evalTime - start) / duration) * Math.max(0.01f, returnSpeedMultiplier), 0.0f, 1.0f);
        return easeOutCubic(rawProgress);
    }

    public void playWithBlendFromCurrentDynamic(AnimationClip clip,
                                                float speedMultiplier,
                                                boolean holdOnLastFrame) {
        boolean outgoingVariationBlend = variationBlend != null;
        AnimationClip previousClip = currentClip;
        float previousTime = currentTime;
        float previousPrevTime = prevTime;
        float previousSpeedMultiplier = this.speedMultiplier;
        boolean previousPlaying = previousClip != null
                && (isPlaying || hasBlendOutRenderInterval());
        captureVisibleArmSamplesForBlendIn(resolveVisibleSourceArm(), clip);
        playInternal(clip, speedMultiplier, false, holdOnLastFrame, true);
        if (previousPlaying && currentClip == clip && !outgoingVariationBlend) {
            blendInDynamic = true;
            blendInClip = previousClip;
            blendInTime = previousTime;
            blendInPrevTime = previousPrevTime;
            blendInSpeedMultiplier = previousSpeedMultiplier;
            if (blendInRemaining <= 0.0f) {
                blendInDynamic = false;
                blendInClip = null;
                blendInTime = 0.0f;
                blendInPrevTime = 0.0f;
                blendInSpeedMultiplier = 1.0f;
            }
        } else {
            blendInDynamic = false;
            blendInClip = null;
            blendInTime = 0.0f;
            blendInPrevTime = 0.0f;
            blendInSpeedMultiplier = 1.0f;
        }
    }

    public void playWithBlendFromCurrent(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame) {
        if (shouldForceBlendInFromVisibleSource()) {
            captureVisibleArmSamplesForBlendIn(resolveVisibleSourceArm(), clip);
        } else if (currentClip != null && (isPlaying || hasBlendOutRenderInterval())) {
            blendInFrom.clear();
            for (Map.Entry<String, BoneTrack> entry : currentClip.getTracks().entrySet()) {
                Sample sample = sampleTrack(entry.getValue(), currentTime, currentClip);
                blendInFrom.put(entry.getKey(), sample);
            }
            blendInFromActive = !blendInFrom.isEmpty();
        } else {
            blendInFrom.clear();
            blendInFromActive = false;
        }
        playInternal(clip, speedMultiplier, false, holdOnLastFrame, true);
    }

    private void playInternal(AnimationClip clip,
                              float speedMultiplier,
                              boolean skipBlendIn,
                              boolean holdOnLastFrame,
                              boolean forceBlendIn) {
        exactLoopHandoffConsumesTick = false;
        if (PunchyAnimationManager.shouldBlockClip(clip, activeArm)) {
            nextBlendInRealTime = false;
            return;
        }
        if (!forceBlendIn && shouldForceBlendInFromVisibleSource()) {
            captureVisibleArmSamplesForBlendIn(resolveVisibleSourceArm(), clip);
            forceBlendIn = blendInFromActive;
        }
        variationBlend = null;
        smoothBlendOutOnFinish = null;
        withdrawingArm = null;
        variationLoopPreviousExpressionOffset = 0.0f;
        variationLoopPreviousTimeOffset = 0.0f;

        // detect an arm change before clipArm / clipArmFilter are overwritten and keep the
        // outgoing arm's clip as an overlap
        boolean preserveOverlap = false;
        HumanoidArm preserveOverlapArm = null;
        if (!secondaryClipPinned && !preserveOverlap) {
            HumanoidArm previousArm = pendingOverlapSourceArm != null ? pendingOverlapSourceArm : (clipArmFilter ? clipArm : activeArm);
            HumanoidArm targetArm = activeArm;
            boolean previousDual = isPlaying && currentClip != null && isDualHandedActive(currentClip, currentTime);
            boolean incomingDual = clip != null && isDualHandedActive(clip, 0.0f);
            if (previousDual && !incomingDual && targetArm != null) {
                preserveOverlap = true;
                preserveOverlapArm = targetArm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
            }
            if (!preserveOverlap) {
                preserveOverlap = isPlaying && currentClip != null
                        && previousArm != null && targetArm != null && clip != null
                        && previousArm != targetArm
                        && !isDualHandedActive(currentClip, currentTime);
                if (preserveOverlap) {
                    preserveOverlapArm = previousArm;
                }
            }
            if (preserveOverlap && preserveOverlapArm != null) {
                preserveOverlapClip(preserveOverlapArm, previousDual && !incomingDual);
            }
        }
        pendingOverlapSourceArm = null;

        boolean effectiveSkip = skipBlendIn || (!forceBlendIn && (isPlaying || hasBlendOutRenderInterval()));
        hideOffhandAfterNaturalFinishLatched = false;
        hideOffhandAfterNaturalFinishForCurrentClip = clip != null && clip == hideOffhandAfterNaturalFinishTarget;
        hideOffhandAfterNaturalFinishTarget = null;
        currentClip = clip;
        if (nextForcedSkipArmSet) {
            forcedSkipArm = nextForcedSkipArm;
            nextForcedSkipArm = null;
            nextForcedSkipArmSet = false;
        } else {
            forcedSkipArm = null;
        }
        float initialTime = resolveConditionalDualStartTime(clip);
        currentTime = initialTime;
        prevTime = initialTime;
        playbackEntryTime = initialTime;
        playbackId++;
        expressionTime = initialTime;
        prevExpressionTime = initialTime;
        isPlaying = true;
        currentClipFinishedNaturally = false;
        hasLooped = false;
        blendRemaining = 0.0f;
        prevBlendRemaining = 0.0f;
        if (nextBlendInDuration != null) {
            blendInDuration = nextBlendInDuration;
            nextBlendInDuration = null;
        } else {
            blendInDuration = 0.2f;
        }
        if (nextBlendInEasing != null) {
            blendInEasing = nextBlendInEasing;
            nextBlendInEasing = null;
        } else {
            blendInEasing = BlendInEasing.SMOOTH;
        }
        blendInRemaining = effectiveSkip ? 0.0f : blendInDuration;
        prevBlendInRemaining = effectiveSkip ? 0.0f : blendInDuration;
        blendInRealTime = nextBlendInRealTime;
        nextBlendInRealTime = false;
        blendFrom.clear();
        blendArm = null;
        blendArmFilter = false;
        if (!forceBlendIn) {
            blendInFrom.clear();
            blendInFromActive = false;
        }
        if (!effectiveSkip && clip != null && isDualHandedActive(clip, initialTime)) {
            seedHiddenEmptyOffhandFromIncomingClip(blendInFrom, clip);
            blendInFromActive = !blendInFrom.isEmpty();
        }
        rebaseFrom.clear();
        rebaseOrigin.clear();
        rebaseActive = false;
        rebaseReturnToOrigin = false;
        rebaseStartTime = 0.0f;
        blendInDynamic = false;
        blendInClip = null;
        blendInTime = 0.0f;
        blendInPrevTime = 0.0f;
        blendInSpeedMultiplier = 1.0f;
        stopAfterCurrent = false;
        forceLoop = false;
        this.speedMultiplier = Math.max(0.01f, speedMultiplier);
        preBlendInActive = !effectiveSkip && blendInRemaining > 0;
        this.holdOnLastFrame = holdOnLastFrame;
        variationLoopPolicy = new VariationLoopPolicy(clip != null && clip.isLoop() && !holdOnLastFrame);
        holdReleasePending = false;
        paused = false;
        clipArm = activeArm;
        clipArmFilter = activeArm != null;
        latchCompatKeepTriggerArmState();
        clearArmBlend();
        if (clip != null && activeArm != null && !isEquipClip(clip)
                && !isIdleLikeClip(clip)) {
            MovementStateMachine.get().triggerActionAnimation(activeArm);
        }
    }

    public void setActiveArm(HumanoidArm arm) {
        if (isPlaying && currentClip != null && arm != null && activeArm != null && arm != activeArm
                && !isDualHandedActive(currentClip, currentTime)) {
            pendingOverlapSourceArm = clipArmFilter ? clipArm : activeArm;
        }
        activeArm = arm;
        if (!isPlaying) {
            clipArm = arm;
            clipArmFilter = arm != null;
        }
    }

    public void hideOffhandIfEmptyAfterNaturalFinish(AnimationClip clip) {
        hideOffhandAfterNaturalFinishTarget = clip;
    }

    /**
     * Remembers the arm of the running one-handed clip as overlap source when a clip
     * for the other arm is about to start.
     */
    public void prepareOverlapBlendOut(HumanoidArm newArm, AnimationClip newClip) {
        if (!isPlaying || currentClip == null || newArm == null || newClip == null) return;
        if (isDualHandedActive(currentClip, currentTime)) return;
        HumanoidArm previousArm = clipArmFilter ? clipArm : activeArm;
        if (previousArm == null || previousArm == newArm) return;
        pendingOverlapSourceArm = previousArm;
    }

    public void requestClearArm(HumanoidArm arm) {
        this.pendingClearArm = arm;
        this.pendingClearArmTick = tickCounter;
    }

    public void requestSkipArm(HumanoidArm arm) {
        this.pendingSkipArm = arm;
        this.pendingSkipArmTick = tickCounter;
    }

}

package punchy.client.animation;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

public class PoseHandler {

    private VariationLoopPolicy variationLoopPolicy = new VariationLoopPolicy(false);
    private AnimationClip overlayArmMaskClip;
    private long overlayArmMaskPlaybackId;
    private PoseHandler overlayForeground;
    private boolean overlayLeftBlocked;
    private boolean overlayRightBlocked;
    private final OverlayArmWeight overlayLeftWeight = new OverlayArmWeight();
    private final OverlayArmWeight overlayRightWeight = new OverlayArmWeight();

    public enum BlendInEasing {
        BACK,
        SMOOTH,
        STRONG_OUT_BACK
    }

    private AnimationClip currentClip;
    private float currentTime;
    private float prevTime;
    private long playbackId;
    private float expressionTime;
    private float prevExpressionTime;
    private boolean isPlaying;
    private boolean hideOffhandAfterNaturalFinishLatched;
    private float blendRemaining;
    private float prevBlendRemaining;
    private float blendInRemaining;
    private float prevBlendInRemaining;
    private final Map<String, Sample> blendFrom = new HashMap<>();
    private final Map<String, Sample> blendInFrom = new HashMap<>();
    private boolean rebaseActive;
    private boolean rebaseReturnToOrigin;
    private float rebaseStartTime;
    private HumanoidArm nextRebaseSourceArm;
    private boolean nextRebaseUseBothArms;
    private boolean blendInFromActive;

    private boolean blendInDynamic;
    private AnimationClip blendInClip;
    private float blendInTime;
    private float blendInPrevTime;
    private float blendInSpeedMultiplier = 1.0f;

    private HumanoidArm activeArm;
    private HumanoidArm blendArm;
    private boolean blendArmFilter;
    private float blendOutDuration = 0.28f;
    private float blendInDuration = 0.2f;
    private boolean blendInRealTime;
    private boolean nextBlendInRealTime;
    private boolean smoothBlendOut;
    private Float smoothBlendOutOnFinish;
    private Float nextBlendInDuration;
    private Float nextBlendOutDuration;
    private Float nextBlendOutSlow;
    private BlendInEasing nextBlendInEasing;
    private boolean stopAfterCurrent;
    private boolean forceLoop;
    private float speedMultiplier = 1.0f;
    private float timelineSpeedScale = 1.0f;

    private boolean holdOnLastFrame;

    private HumanoidArm pendingClearArm;
    private int pendingClearArmTick = -1;
    private HumanoidArm pendingSkipArm;
    private int pendingSkipArmTick = -1;
    private HumanoidArm forcedSkipArm;
    private HumanoidArm nextForcedSkipArm;
    private boolean nextForcedSkipArmSet;

    private boolean frozen;
    private boolean swapTranslationYZ;
    private boolean javaBlock;
    private boolean mirrorX;

    private float loopSpeedMax = 2.0f;
    private float loopSpeedRamp = 0.6f;
    private boolean ignoreDualHanded;
    private boolean suppressArmTracks;
    private boolean paused;
    private HumanoidArm pendingOverlapSourceArm;
    private AnimationClip overlapClip;
    private float overlapTime;
    private float overlapPrevTime;
    private float overlapSpeedMultiplier = 1.0f;
    private float overlapBlendRemaining;
    private float overlapPrevBlendRemaining;
    private HumanoidArm overlapArm;
    private boolean overlapPaused;
    private boolean overlapCompatIdle;
    private boolean overlapDualHandedSuppressed;
    private boolean secondaryClipPinned;
    private final Map<String, Sample> overlapBlendFrom = new HashMap<>();
    private float overlapBlendInRemaining;
    private float overlapPrevBlendInRemaining;
    private float overlapBlendInDuration = 0.2f;
    private boolean latchedKeepTriggerArmTuning;
    private PunchyTuningConfig.CustomFlags overlapCustomFlags;
    private HumanoidArm latchedTriggerArm;

    public void clearRequestedArmFilters() {
        pendingClearArm = null;
        pendingClearArmTick = -1;
        pendingSkipArm = null;
        pendingSkipArmTick = -1;
        forcedSkipArm = null;
    }

    public void setForcedSkipArmForNextPlay(HumanoidArm arm) {
        nextForcedSkipArm = arm;
        nextForcedSkipArmSet = true;
    }

    public void requestBlendInArm(HumanoidArm arm) {
        if (arm == null || currentClip == null || !isPlaying) {
            return;
        }
        setArmBlendRemaining(arm, 0.2f);
        setArmBlendPrevRemaining(arm, 0.2f);
    }

    public void setSuppressArmTracks(boolean suppressArmTracks) {
        this.suppressArmTracks = suppressArmTracks;
    }

    public void setSecondaryClip(AnimationClip clip, HumanoidArm arm, float speedMultiplier) {
        setSecondaryClipAtTime(clip, arm, speedMultiplier, 0.0f);
    }

    public void setSecondaryClipAtTime(AnimationClip clip, HumanoidArm arm, float speedMultiplier, float startTime) {
        if (clip == null || arm == null) {
            clearSecondaryClip();
            return;
        }

        overlapClip = clip;
        overlapArm = arm;
        float clampedStartTime = Mth.clamp(startTime, 0.0f, clip.getLength());
        if (isDualHandedActive(clip, clampedStartTime)) {
            hideOffhandAfterNaturalFinishLatched = false;
        }
        overlapTime = clampedStartTime;
        overlapPrevTime = clampedStartTime;
        overlapSpeedMultiplier = Math.max(0.01f, speedMultiplier);
        overlapBlendRemaining = 0.0f;
        overlapPrevBlendRemaining = 0.0f;
        overlapPaused = false;
        overlapCompatIdle = false;
        overlapDualHandedSuppressed = false;
        overlapCustomFlags = null;
        overlapBlendFrom.clear();
        overlapBlendInRemaining = 0.0f;
        overlapPrevBlendInRemaining = 0.0f;
        overlapBlendInDuration = 0.2f;
        debugCompatIdle("setSecondary",
            "clip=" + clipName(clip) + " arm=" + arm + " start=" + clampedStartTime + " compat=" + overlapCompatIdle);
    }

    public void setSecondaryClipPinned(boolean pinned) {
        secondaryClipPinned = pinned;
    }

    public void setSecondaryClipAtTimeWithBlendFromCurrent(AnimationClip clip,
                                                           HumanoidArm arm,
                                                           float speedMultiplier,
                                                           float startTime) {
        setSecondaryClipAtTimeWithBlendFromCurrent(clip, arm, speedMultiplier, startTime, false, 0.2f);
    }

    public void setSecondaryClipAtTimeWithBlendFromCurrent(AnimationClip clip,
                                                           HumanoidArm arm,
                                                           float speedMultiplier,
                                                           float startTime,
                                                           boolean armPoseOnlyBlend) {
        setSecondaryClipAtTimeWithBlendFromCurrent(clip, arm, speedMultiplier, startTime, armPoseOnlyBlend, 0.2f);
    }

    public void setSecondaryClipAtTimeWithBlendFromCurrent(AnimationClip clip,
                                                           HumanoidArm arm,
                                                           float speedMultiplier,
                                                           float startTime,
                                                           boolean armPoseOnlyBlend,
                                                           float blendInDuration) {
        setSecondaryClipAtTime(clip, arm, speedMultiplier, startTime);
        if (clip == null || arm == null) {
            return;
        }
        captureVisibleSamplesForTargetClip(overlapBlendFrom, arm, clip, armPoseOnlyBlend);
        if (!overlapBlendFrom.isEmpty()) {
            float duration = Math.max(0.0001f, blendInDuration);
            overlapBlendInDuration = duration;
            overlapBlendInRemaining = duration;
            overlapPrevBlendInRemaining = duration;
        } else {
            overlapBlendInDuration = 0.2f;
        }
        debugCompatIdle("setSecondaryBlendFromCurrent",
            "clip=" + clipName(clip) + " arm=" + arm + " armOnly=" + armPoseOnlyBlend + " blendFromSize=" + overlapBlendFrom.size());
    }

    public void clearSecondaryClipWithBlendOut() {
        if (overlapClip == null || overlapArm == null) {
            clearSecondaryClip();
            return;
        }
        overlapPaused = true;
        overlapPrevTime = overlapTime;
        overlapBlendFrom.clear();
        overlapBlendInRemaining = 0.0f;
        overlapPrevBlendInRemaining = 0.0f;
        overlapBlendInDuration = 0.2f;
        overlapPrevBlendRemaining = 0.28f;
        overlapBlendRemaining = 0.28f;
        debugCompatIdle("clearSecondaryBlendOut", "clip=" + clipName(overlapClip) + " arm=" + overlapArm + " compat=" + overlapCompatIdle);
    }

    public void setSecondaryPaused(boolean paused) {
        overlapPaused = paused;
    }

    public void setSecondaryCompatIdle(boolean compatIdle) {
        overlapCompatIdle = compatIdle && overlapClip != null && overlapArm != null;
        debugCompatIdle("setCompatIdle",
            "clip=" + clipName(overlapClip) + " arm=" + overlapArm + " compat=" + overlapCompatIdle);
    }

    public boolean isSecondaryCompatIdle() {
        return overlapCompatIdle && overlapClip != null && overlapArm != null;
    }

    public float getSecondaryCompatIdleBlendWeight(float partialTicks) {
        if (!isSecondaryCompatIdle()) {
            return 0.0f;
        }
        if (overlapBlendInRemaining <= 0.0f) {
            return 1.0f;
        }
        float remaining = Mth.lerp(partialTicks, overlapPrevBlendInRemaining, overlapBlendInRemaining);
        float progress = 1.0f - remaining / Math.max(0.0001f, overlapBlendInDuration);
        return Mth.clamp(applyBlendInEasing(progress), 0.0f, 1.0f);
    }

    public void clearSecondaryClip() {
        debugCompatIdle("clearSecondary",
            "clip=" + clipName(overlapClip) + " arm=" + overlapArm + " compat=" + overlapCompatIdle);
        overlapClip = null;
        secondaryClipPinned = false;
        overlapTime = 0.0f;
        overlapPrevTime = 0.0f;
        overlapSpeedMultiplier = 1.0f;
        overlapBlendRemaining = 0.0f;
        overlapPrevBlendRemaining = 0.0f;
        overlapArm = null;
        overlapPaused = false;
        overlapCompatIdle = false;
        overlapDualHandedSuppressed = false;
        overlapBlendFrom.clear();
        overlapBlendInRemaining = 0.0f;
        overlapPrevBlendInRemaining = 0.0f;
        overlapBlendInDuration = 0.2f;
        pendingOverlapSourceArm = null;
        latchedKeepTriggerArmTuning = false;
        latchedTriggerArm = null;
        overlapCustomFlags = null;
    }

    private void clearSecondaryClipForPrimaryInterrupt() {
        if (!secondaryClipPinned) {
            clearSecondaryClip();
        }
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
        if (frozen) {
            currentTime = 0.0f;
            prevTime = 0.0f;
            expressionTime = 0.0f;
            prevExpressionTime = 0.0f;
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isBlendOutActive() {
        return hasBlendOutRenderInterval();
    }

    public float getBlendOutProgress(float partialTicks) {
        if (!hasBlendOutRenderInterval()) {
            return 1.0f;
        }
        float blendRem = Mth.lerp(partialTicks, prevBlendRemaining, blendRemaining);
        float t = 1.0f - (blendRem / Math.max(0.0001f, blendOutDuration));
        return Mth.clamp(applyBlendOutEasing(t), 0.0f, 1.0f);
    }

    public float getCurrentClipBlendWeight(float partialTicks) {
        if (currentClip == null || (!isPlaying && !hasBlendOutRenderInterval())) {
            return 0.0f;
        }
        float weight = 1.0f;
        if (isPlaying && hasBlendInRenderInterval()) {
            float blendRem = Mth.lerp(partialTicks, prevBlendInRemaining, blendInRemaining);
            float t = 1.0f - (blendRem / Math.max(0.0001f, blendInDuration));
            weight *= Mth.clamp(applyBlendInEasing(t), 0.0f, 1.0f);
        }
        if (hasBlendOutRenderInterval()) {
            weight *= (1.0f - getBlendOutProgress(partialTicks));
        }
        return Mth.clamp(weight, 0.0f, 1.0f);
    }

    private boolean hasBlendOutRenderInterval() {
        return blendRemaining > 0.0f || (smoothBlendOut && prevBlendRemaining > 0.0f);
    }

    private float applyBlendOutEasing(float t) {
        return smoothBlendOut ? Easing.smoothStep(Mth.clamp(t, 0.0f, 1.0f)) : Easing.easeOutBack(t);
    }

    private boolean hasBlendInRenderInterval() {
        return blendInRemaining > 0.0f || (blendInRealTime && prevBlendInRemaining > 0.0f);
    }

    public void setRebaseSourceArmForNextPlay(HumanoidArm arm) {
        nextRebaseSourceArm = arm;
    }

    public void setRebaseUseBothArmsForNextPlay(boolean useBothArms) {
        nextRebaseUseBothArms = useBothArms;
    }

    public boolean isRebaseReturnToOriginActive() {
        return rebaseActive && rebaseReturnToOrigin;
    }

    public float getRebaseReturnToOriginProgress(float partialTicks) {
        if (!rebaseActive || !rebaseReturnToOrigin || currentClip == null) {
            return 0.0f;
        }
        float evalTime = Mth.lerp(partialTicks, prevExpressionTime, expressionTime);
        return resolveRebaseReturnProgress(currentClip, evalTime);
    }

    public void resetImmediate() {
        stop();
        currentClip = null;
        blendRemaining = 0.0f;
        prevBlendRemaining = 0.0f;
        blendInRemaining = 0.0f;
        prevBlendInRemaining = 0.0f;
        blendFrom.clear();
        blendInFrom.clear();
        blendInFromActive = false;
        rebaseReturnToOrigin = false;
        rebaseStartTime = 0.0f;
        blendInDynamic = false;
        blendInClip = null;
        blendInTime = 0.0f;
        blendInPrevTime = 0.0f;
        blendInSpeedMultiplier = 1.0f;
        clearSecondaryClipForPrimaryInterrupt();
        pendingOverlapSourceArm = null;
    }

    public void setSwapTranslationYZ(boolean swapTranslationYZ) {
        this.swapTranslationYZ = swapTranslationYZ;
    }

    public void setJavaBlock(boolean javaBlock) {
        this.javaBlock = javaBlock;
    }

    public void setMirrorX(boolean mirrorX) {
        this.mirrorX = mirrorX;
    }

    public void setLooping(boolean loop) {
        forceLoop = loop;
        variationLoopPolicy.looping = currentClip != null
            && (currentClip.isLoop() || loop)
            && !stopAfterCurrent
            && !holdOnLastFrame;
    }

    public void setSpeedMultiplier(float speedMultiplier) {
        this.speedMultiplier = Math.max(0.01f, speedMultiplier);
    }

    public void setTimelineSpeedScale(float timelineSpeedScale) {
        this.timelineSpeedScale = Math.max(0.01f, timelineSpeedScale);
    }

    public void setIgnoreDualHanded(boolean ignore) {
        ignoreDualHanded = ignore;
    }

    public void setOverlayArmTargets(boolean left, boolean right, boolean blockLeft, boolean blockRight,
                                     float blendInSeconds, PoseHandler foregroundHandler) {
        // A fresh mask starts at its target weights instead of fading in from full influence.
        if (overlayArmMaskClip == null) {
            overlayLeftWeight.reset(left && !blockLeft ? 1.0f : 0.0f);
            overlayRightWeight.reset(right && !blockRight ? 1.0f : 0.0f);
        }
        overlayArmMaskClip = currentClip;
        overlayArmMaskPlaybackId = playbackId;
        overlayForeground = foregroundHandler == this ? null : foregroundHandler;
        overlayLeftBlocked = blockLeft;
        overlayRightBlocked = blockRight;
        if (blockLeft) {
            overlayLeftWeight.reset(0.0f);
        }
        if (blockRight) {
            overlayRightWeight.reset(0.0f);
        }
        overlayLeftWeight.target(left && !blockLeft ? 1.0f : 0.0f, blendInSeconds);
        overlayRightWeight.target(right && !blockRight ? 1.0f : 0.0f, blendInSeconds);
    }

    public boolean hasOverlayArmMask() {
        return currentClip != null && currentClip == overlayArmMaskClip && playbackId == overlayArmMaskPlaybackId;
    }

    public float getOverlayArmInfluence(HumanoidArm arm, float partialTicks) {
        if (!hasOverlayArmMask() || arm == null) {
            return 1.0f;
        }
        if (isOverlayArmBlocked(arm, partialTicks)) {
            return 0.0f;
        }
        OverlayArmWeight weight = arm == HumanoidArm.LEFT ? overlayLeftWeight : overlayRightWeight;
        return weight.sample(Mth.clamp(partialTicks, 0.0f, 1.0f));
    }

    public void freezeOverlayArmTargets() {
        overlayLeftWeight.target(overlayLeftWeight.current, 0.0f);
        overlayRightWeight.target(overlayRightWeight.current, 0.0f);
    }

    private boolean isOverlayArmBlocked(HumanoidArm arm, float partialTicks) {
        if (arm == HumanoidArm.LEFT ? overlayLeftBlocked : overlayRightBlocked) {
            return true;
        }
        return overlayForeground != null
            && overlayForeground.isPlaying()
            && overlayForeground.resolveArmPoseOwnership(arm, partialTicks).layer() == ArmPoseLayer.PRIMARY;
    }

    private void clearOverlayArmMask() {
        overlayArmMaskClip = null;
        overlayForeground = null;
        overlayRightBlocked = false;
        overlayLeftBlocked = false;
        overlayLeftWeight.reset(1.0f);
        overlayRightWeight.reset(1.0f);
    }

    public boolean isCurrentDualHandedActive() {
        if (!isPlaying || currentClip == null) {
            return false;
        }
        return isDualHandedActive(currentTime);
    }

    public boolean isDualHandedPoseActive(float partialTicks) {
        if (hasOverlayArmMask()) {
            return isArmPoseActive(HumanoidArm.LEFT, partialTicks)
                && isArmPoseActive(HumanoidArm.RIGHT, partialTicks);
        }
        float primaryTime = Mth.lerp(partialTicks, prevTime, currentTime);
        if (currentClip != null && (isPlaying || hasBlendOutRenderInterval()) && isDualHandedActive(currentClip, primaryTime)) {
            return true;
        }
        float secondaryTime = Mth.lerp(partialTicks, overlapPrevTime, overlapTime);
        return overlapClip != null
            && overlapArm != null
            && isSecondaryDualHandedActive(secondaryTime);
    }

    public boolean isArmPoseActive(HumanoidArm arm, float partialTicks) {
        return resolveArmPoseOwnership(arm, partialTicks).ownsArm();
    }

    public ArmPoseOwnership resolveArmPoseOwnership(HumanoidArm arm, float partialTicks) {
        if (arm == null) {
            return ArmPoseOwnership.NONE;
        }
        float primaryTime = Mth.lerp(partialTicks, prevTime, currentTime);
        if (currentClip != null && (isPlaying || hasBlendOutRenderInterval())) {
            if (hasOverlayArmMask()) {
                boolean visible = (isPlaying || getCurrentClipBlendWeight(partialTicks) > 0.0001f)
                    && getOverlayArmInfluence(arm, partialTicks) > 0.0001f
                    && clipHasTracksForArm(currentClip, arm);
                boolean both = getOverlayArmInfluence(HumanoidArm.LEFT, partialTicks) > 0.0001f
                    && getOverlayArmInfluence(HumanoidArm.RIGHT, partialTicks) > 0.0001f;
                return visible ? new ArmPoseOwnership(ArmPoseLayer.PRIMARY, true, both) : ArmPoseOwnership.NONE;
            }
            boolean primaryDual = isDualHandedActive(currentClip, primaryTime);
            boolean primaryOwnsArm = isPlaying
                ? primaryDual || activeArm == arm
                : primaryDual || activeArm == arm || (blendArmFilter && blendArm == arm);
            if (primaryOwnsArm && (primaryDual || clipHasTracksForArm(currentClip, arm))) {
                return new ArmPoseOwnership(ArmPoseLayer.PRIMARY, true, primaryDual);
            }
        }
        float secondaryTime = Mth.lerp(partialTicks, overlapPrevTime, overlapTime);
        if (overlapClip != null && overlapArm != null) {
            boolean secondaryDual = isSecondaryDualHandedActive(secondaryTime);
            if ((secondaryDual || overlapArm == arm)
                && (secondaryDual || clipHasTracksForArm(overlapClip, arm))) {
                return new ArmPoseOwnership(ArmPoseLayer.SECONDARY, true, secondaryDual);
            }
        }
        return ArmPoseOwnership.NONE;
    }

    public enum ArmPoseLayer {
        NONE,
        PRIMARY,
        SECONDARY
    }

    public record ArmPoseOwnership(ArmPoseLayer layer, boolean ownsArm, boolean dualHanded) {
        private static final ArmPoseOwnership NONE = new ArmPoseOwnership(ArmPoseLayer.NONE, false, false);
    }

    private boolean clipHasTracksForArm(AnimationClip clip, HumanoidArm arm) {
        if (clip == null || arm == null) {
            return false;
        }
        for (String boneName : clip.getTracks().keySet()) {
            if (isBoneForArm(boneName, arm)) {
                return true;
            }
        }
        return false;
    }

    public void setLoopSpeedParams(Float max, Float ramp) {
        float resolvedMax = max == null ? 2.0f : max;
        float resolvedRamp = ramp == null ? 0.6f : ramp;
        loopSpeedMax = Mth.clamp(resolvedMax, 1.0f, 1.0f);
        loopSpeedRamp = Mth.clamp(resolvedRamp, 0.0f, 1.0f);
    }

    public void setBlendInDurationNext(float seconds) {
        nextBlendInDuration = Math.max(0.0f, seconds);
    }

    public void setBlendInRealTimeNext() {
        nextBlendInRealTime = true;
    }

    public void setBlendInEasingNext(BlendInEasing easing) {
        nextBlendInEasing = easing == null ? BlendInEasing.SMOOTH : easing;
    }

    public void setBlendOutDurationNext(float seconds) {
        nextBlendOutDuration = Math.max(0.0f, seconds);
    }

    public void setBlendOutSlowNext(float slow) {
        nextBlendOutSlow = Math.max(0.01f, slow);
    }

    public void setSmoothBlendOutOnFinish(float seconds) {
        smoothBlendOutOnFinish = Math.max(0.0f, seconds);
    }
}

package punchy.client.animation;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;

public class PoseHandler {
    private final OverlayArmWeight overlayLeftWeight = new OverlayArmWeight();
    private final OverlayArmWeight overlayRightWeight = new OverlayArmWeight();
    private float variationLoopPreviousTimeOffset = 0.0f;
    private float variationLoopPreviousExpressionOffset = 0.0f;

    private static final Pattern ANIM_SPEED_VALUE_PATTERN =
            Pattern.compile("^[-+]?\\d+(?:[\\.,]\\d+)?");

    // Current playback
    private AnimationClip currentClip;
    private float currentTime;
    private float prevTime;
    private float expressionTime;
    private float prevExpressionTime;
    private boolean isPlaying;
    private boolean currentClipFinishedNaturally;
    private boolean hideOffhandAfterNaturalFinishForCurrentClip;
    private boolean hideOffhandAfterNaturalFinishLatched;

    // Blend out of previous pose
    private float blendRemaining;
    private float prevBlendRemaining;
    private float blendInRemaining;
    private float prevBlendInRemaining;
    private final java.util.Map<String, Sample> blendInFrom = new java.util.HashMap<>();
    private final java.util.Map<String, Sample> rebaseFrom = new java.util.HashMap<>();
    private final java.util.Map<String, Sample> rebaseOrigin = new java.util.HashMap<>();
    private boolean rebaseActive;
    private boolean rebaseReturnToOrigin;
    private float rebaseStartTime;
    private boolean blendInFromActive;
    private boolean blendInDynamic;
    private AnimationClip blendInClip;
    private float blendInTime;
    private float blendInPrevTime;
    private float blendInSpeedMultiplier = 1.0f;
    private TimelineCrossfade<Sample> variationBlend;

    public record ExternalPose(Vector3f position, Vector3f rotationDegrees, Vector3f scale, Matrix4f legacyTransform) {
        public ExternalPose {
            position = position == null ? new Vector3f() : new Vector3f(position);
            rotationDegrees = rotationDegrees == null ? new Vector3f() : new Vector3f(rotationDegrees);
            scale = scale == null ? new Vector3f(1.0f, 1.0f, 1.0f) : new Vector3f(scale);
            legacyTransform = legacyTransform == null ? null : new Matrix4f(legacyTransform);
        }

        public ExternalPose(Vector3f position, Vector3f rotationDegrees, Vector3f scale) {
            this(position, rotationDegrees, scale, null);
        }

        public boolean isLegacy() {
            return this.legacyTransform != null;
        }
    }

    // Arm targeting
    private HumanoidArm activeArm;
    private boolean blendInRealTime;
    private float blendOutSlow = 1.8f;
    private boolean smoothBlendOut;

    // Flags
    private boolean stopAfterCurrent;
    private boolean forceLoop;
    private float speedMultiplier = 1.0f;
    private float timelineSpeedScale = 1.0f;
    private boolean preBlendInActive;
    private boolean holdOnLastFrame;
    private boolean holdReleasePending;
    private boolean exactLoopHandoffConsumesTick;
    private boolean hasLooped;
    private int tickCounter;
    private boolean frozen; // ignore animation progress; keep pose static

    private float loopSpeedBoost = 1.0f;
    private boolean paused;
    private AnimationClip overlapClip;
    private float overlapTime;
    private float overlapPrevTime;
    private float overlapSpeedMultiplier = 1.0f;
    private float overlapBlendRemaining;
    private float overlapPrevBlendRemaining;
    private boolean overlapPaused;
    private float overlapBlendInRemaining;
    private float overlapPrevBlendInRemaining;

    public void tick(float baseDeltaSeconds, float animationSpeed) {
        tickCounter++;
        variationLoopPreviousExpressionOffset = 0.0f;
        variationLoopPreviousTimeOffset = 0.0f;
        if (hasOverlayArmMask()) {
            overlayLeftWeight.tick(baseDeltaSeconds);
            overlayRightWeight.tick(baseDeltaSeconds);
        }
        tickArmTuningSuppression(baseDeltaSeconds);
        float effectiveSpeed = animationSpeed;
        float effectiveMultiplier = speedMultiplier;
        if (isEquipClip(currentClip)) {
            effectiveSpeed = 1.0f;
            effectiveMultiplier = 1.0f;
        } else if (isConsumeClip(currentClip)) {
            effectiveSpeed = 1.0f;
        } else if (isFixedSpeedClip(currentClip)) {
            effectiveSpeed = 1.0f;
        }
        float timelineSpeed = resolveTimelineSpeed(currentClip, currentTime);
        if (!Float.isNaN(timelineSpeed)) {
            effectiveSpeed = timelineSpeed * timelineSpeedScale;
            effectiveMultiplier = 1.0f;
        }
        boolean loopingActive = isPlaying && currentClip != null && (currentClip.isLoop() || forceLoop)
                && !stopAfterCurrent;
        // The loop speed boost stays neutral.
        loopSpeedBoost = 1.0f;
        float animDelta = baseDeltaSeconds * effectiveSpeed * effectiveMultiplier * loopSpeedBoost;
        boolean handoffConsumedThisTick = exactLoopHandoffConsumesTick;
        exactLoopHandoffConsumesTick = false;
        if (handoffConsumedThisTick) {
            animDelta = 0.0f;
        }
        if (variationBlend != null) {
            variationBlend.tick(baseDeltaSeconds / 1.0f);
            if (!variationBlend.isTransitioning()) {
                variationBlend = null;
            }
        }

        if (blendInDynamic && blendInClip != null) {
            float blendDelta = computeAnimDelta(
                    blendInClip, blendInTime, baseDeltaSeconds, animationSpeed, blendInSpeedMultiplier);
            blendInPrevTime = blendInTime;
            blendInTime = advanceClipTime(blendInClip, blendInTime, blendDelta);
        }

        if (overlapClip != null) {
            float overlapSpeed = animationSpeed;
            float overlapMultiplier = overlapSpeedMultiplier;
            if (isEquipClip(overlapClip)) {
                overlapSpeed = 1.0f;
                overlapMultiplier = 1.0f;
            } else if (isConsumeClip(overlapClip)) {
                overlapSpeed = 1.0f;
            } else if (isFixedSpeedClip(overlapClip)) {
                overlapSpeed = 1.0f;
            }
            float overlapTimelineSpeed = resolveTimelineSpeed(overlapClip, overlapTime);
            if (!Float.isNaN(overlapTimelineSpeed)) {
                overlapSpeed = overlapTimelineSpeed * timelineSpeedScale;
                overlapMultiplier = 1.0f;
            }
            float overlapDelta = overlapPaused ? 0.0f : baseDeltaSeconds * overlapSpeed * overlapMultiplier;
            overlapPrevTime = overlapTime;
            overlapTime += overlapDelta;
            if (overlapTime >= overlapClip.getLength()) {
                if (overlapClip.isLoop() && overlapClip.getLength() > 0.0f) {
                    overlapTime %= overlapClip.getLength();
                    overlapPrevTime = overlapTime;
                } else {
                    overlapTime = overlapClip.getLength();
                    if (overlapBlendRemaining <= 0.0f) {
                        overlapBlendRemaining = 0.28f;
                        overlapPrevBlendRemaining = overlapBlendRemaining;
                    }
                }
            }
            if (overlapBlendRemaining > 0.0f) {
                overlapPrevBlendRemaining = overlapBlendRemaining;
                overlapBlendRemaining = Math.max(0.0f, overlapBlendRemaining - baseDeltaSeconds / 1.8f);
                if (overlapBlendRemaining == 0.0f) {
                    clearSecondaryClip();
                }
            }
            if (overlapBlendInRemaining > 0.0f) {
                overlapPrevBlendInRemaining = overlapBlendInRemaining;
                overlapBlendInRemaining = Math.max(0.0f, overlapBlendInRemaining - baseDeltaSeconds / 1.0f);
            }
        }

        if (!isPlaying || currentClip == null) {
            if (hasBlendOutRenderInterval()) {
                prevBlendRemaining = blendRemaining;
                blendRemaining = Math.max(0.0f, blendRemaining - baseDeltaSeconds / blendOutSlow);
                if (smoothBlendOut && blendRemaining < 1.0e-6f) {
                    blendRemaining = 0.0f;
                }
            }
            return;
        }

        if (hasBlendInRenderInterval()) {
            prevBlendInRemaining = blendInRemaining;
            float blendDelta = blendInRealTime ? baseDeltaSeconds : animDelta;
            blendInRemaining = Math.max(0.0f, blendInRemaining - blendDelta / 1.0f);
            if (blendInRemaining == 0.0f) {
                preBlendInActive = false;
            }
            if (blendInRemaining == 0.0f && (!blendInRealTime || prevBlendInRemaining == 0.0f)) {
                blendInFrom.clear();
                blendInFromActive = false;
                blendInDynamic = false;
                blendInClip = null;
                blendInTime = 0.0f;
                blendInPrevTime = 0.0f;
                blendInSpeedMultiplier = 1.0f;
            }
        }

        tickArmBlend(animDelta);

        if (!preBlendInActive && !handoffConsumedThisTick) {
            if (frozen) {
                prevTime = 0;
                currentTime = 0;
                prevExpressionTime = 0;
                expressionTime = 0;
            } else {
                float timeDelta = paused ? 0.0f : animDelta;
                prevTime = currentTime;
                currentTime += timeDelta;
                prevExpressionTime = expressionTime;
                expressionTime += timeDelta;
            }
        }

        if (currentTime >= currentClip.getLength()) {
            if (holdOnLastFrame) {
                if (holdReleasePending) {
                    holdOnLastFrame = false;
                    holdReleasePending = false;
                } else {
                    currentTime = currentClip.getLength();
                    prevTime = currentTime;
                    return;
                }
            }
            if (!currentClip.isLoop() && !forceLoop || stopAfterCurrent) {
                currentClipFinishedNaturally = true;
                if (hideOffhandAfterNaturalFinishForCurrentClip) {
                    hideOffhandAfterNaturalFinishLatched = true;
                }

                beginBlendOut();
                stopAfterCurrent = false;
                forceLoop = false;
                prevBlendRemaining = blendRemaining;
                blendRemaining = Math.max(0.0f, blendRemaining - baseDeltaSeconds / blendOutSlow);
            } else {
                float unwrappedTime = currentTime;
                currentTime %= currentClip.getLength();
                if (variationBlend != null && hasOverlayArmMask()) {
                    float wrappedSeconds = unwrappedTime - currentTime;
                    variationBlend.shiftTimeline(wrappedSeconds, wrappedSeconds);
                    variationLoopPreviousTimeOffset = prevTime - wrappedSeconds;
                    variationLoopPreviousExpressionOffset = prevExpressionTime - wrappedSeconds;
                }
                prevTime = 0;
                expressionTime = currentTime;
                prevExpressionTime = 0;
                hasLooped = true;
            }
        }

        if (rebaseActive && rebaseReturnToOrigin && currentClip != null) {
            float returnProgress = resolveRebaseReturnProgress(currentClip, expressionTime);
            if (returnProgress >= 1.0f) {
                rebaseFrom.clear();
                rebaseOrigin.clear();
                rebaseActive = false;
                rebaseReturnToOrigin = false;
                rebaseStartTime = 0.0f;
            }
        }
        if (hasLooped && currentClip != null && activeArm != null) {
            hasLooped = false;
        }
    }

    public boolean isOffhandHiddenIfEmptyActive() {
        if (currentClip == null) {
            return hideOffhandAfterNaturalFinishLatched && isRealOffhandEmpty();
        }
        return isOffhandHiddenIfEmptyActiveAtTime(this.currentTime);
    }

    public boolean isOffhandHiddenIfEmptyActive(float partialTicks) {
        if (currentClip == null) {
            return hideOffhandAfterNaturalFinishLatched && isRealOffhandEmpty();
        }
        float renderTime = Mth.lerp(partialTicks, prevTime, currentTime);
        if (preBlendInActive) {
            renderTime = 0.0f;
        }
        return isOffhandHiddenIfEmptyActiveAtTime(renderTime);
    }

    private boolean isOffhandHiddenIfEmptyActiveAtTime(float time) {
        if (!isRealOffhandEmpty()) {
            return false;
        }
        if (hideOffhandAfterNaturalFinishLatched) {
            return true;
        }
        if (currentClip == null) {
            return false;
        }
        float lastHide = currentClip.getLastEffectTime("hide_offhand_if_empty", time);
        float lastShow = currentClip.getLastEffectTime("show_offhand_if_empty", time);
        boolean hasHide = !Float.isNaN(lastHide);
        boolean hasShow = !Float.isNaN(lastShow);
        // Follow the currently active keyframed flag: once hide takes over, the last show is
        // inactive.
        return hasHide && (!hasShow || lastHide > lastShow);
    }

    private HumanoidArm resolveTimelineForcedSkipArm(float time, HumanoidArm currentForcedArm) {
        if (!isOffhandHiddenIfEmptyActiveAtTime(time)) {
            return currentForcedArm;
        }
        HumanoidArm offhandArm = resolvePlayerOffhandArm();
        return offhandArm == null ? currentForcedArm : offhandArm;
    }

    private boolean isRealOffhandEmpty() {
        Minecraft client = Minecraft.getInstance();
        return client == null || client.player == null || client.player.getOffhandItem().isEmpty();
    }

    private HumanoidArm resolvePlayerOffhandArm() {
        Minecraft client = Minecraft.getInstance();
        if (client != null && client.player != null) {
            HumanoidArm mainArm = client.player.getMainArm();
            return mainArm == HumanoidArm.RIGHT ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
        }
        return null;
    }

    private boolean isPlayerOffhandArm(HumanoidArm arm) {
        return arm != null && arm == resolvePlayerOffhandArm();
    }

    private float computeAnimDelta(AnimationClip clip, float time, float baseDeltaSeconds, float animationSpeed,
            float clipSpeedMultiplier) {
        if (clip == null) {
            return 0.0f;
        }
        float effectiveSpeed = animationSpeed;
        float effectiveMultiplier = clipSpeedMultiplier;
        if (isEquipClip(clip)) {
            effectiveSpeed = 1.0f;
            effectiveMultiplier = 1.0f;
        } else if (isConsumeClip(clip)) {
            effectiveSpeed = 1.0f;
        } else if (isFixedSpeedClip(clip)) {
            effectiveSpeed = 1.0f;
        }
        float timelineSpeed = resolveTimelineSpeed(clip, time);
        if (!Float.isNaN(timelineSpeed)) {
            effectiveSpeed = timelineSpeed;
            effectiveMultiplier = 1.0f;
        }
        return baseDeltaSeconds * effectiveSpeed * effectiveMultiplier;
    }

    private float computeCurrentClipAnimDelta(float baseDeltaSeconds, float animationSpeed) {
        float delta = computeAnimDelta(currentClip, currentTime, baseDeltaSeconds, animationSpeed, speedMultiplier);
        float timelineSpeed = resolveTimelineSpeed(currentClip, currentTime);
        if (!Float.isNaN(timelineSpeed)) {
            delta = baseDeltaSeconds * timelineSpeed * timelineSpeedScale;
        }
        return delta;
    }

    private float advanceClipTime(AnimationClip clip, float time, float delta) {
        if (clip == null) {
            return 0.0f;
        }
        float length = clip.getLength();
        if (length <= 0.0f) {
            return 0.0f;
        }
        float next = time + delta;
        if (clip.isLoop()) {
            next %= length;
            if (next < 0.0f) {
                next += length;
            }
            return next;
        }
        return Math.min(next, length);
    }

    private boolean isEquipClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        return name != null
                && (name.equals("hand_in")
                        || name.equals("hand_out")
                        || name.startsWith("hand_in_")
                        || name.startsWith("hand_out_"));
    }

    private boolean isWalkOnWaterClip(AnimationClip clip) {
        if (clip == null || clip.getName() == null) {
            return false;
        }
        return clip.getName().contains("walk_on_water");
    }

    private boolean isConsumeClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        return "use_eat".equals(name) || "use_drink".equals(name);
    }

    private boolean isIdleLikeClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        if (name == null) {
            return false;
        }
        // Idle family: the plain idle clip plus any "idle_" prefixed variant.
        return "idle".equals(name) || name.startsWith("idle_");
    }

    private boolean isFixedSpeedClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        if ("falling_in_water".equals(clip.getName())) {
            return true;
        }
        return false;
    }

    private float resolveTimelineSpeed(AnimationClip clip, float time) {
        if (clip == null) {
            return Float.NaN;
        }
        float resolved = Float.NaN;
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffectsUpTo(time)) {
            for (String effect : entry.getValue()) {
                if (effect == null || effect.isBlank()) {
                    continue;
                }
                String normalized = effect.toLowerCase(Locale.ROOT).trim();
                if (!normalized.startsWith("anim_speed_")) {
                    continue;
                }
                String value = normalized.substring("anim_speed_".length());
                if (value.isEmpty()) {
                    continue;
                }
                try {
                    Matcher matcher = ANIM_SPEED_VALUE_PATTERN.matcher(value);
                    if (!matcher.find()) {
                        continue;
                    }

                    String numericToken = matcher.group().replace(',', '.');
                    float parsed = Float.parseFloat(numericToken);
                    if (!Float.isFinite(parsed)) {
                        continue;
                    }
                    resolved = Mth.clamp(parsed, 0.5f, 5.5f);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return resolved;
    }

    public void releaseHold() {
        if (holdOnLastFrame && currentClip != null) {
            if (currentTime >= currentClip.getLength()) {
                holdOnLastFrame = false;
                return;
            }
            holdReleasePending = true;
        }
    }

    public ExternalPose sampleClipPose(AnimationClip clip, String boneName, float time) {
        if (clip == null || boneName == null) {
            return null;
        }
        BoneTrack track = clip.getTracks().get(boneName);
        if (track == null) {
            return null;
        }
        float length = clip.getLength();
        float sampleTime = length > 0.0f ? (time % length) : 0.0f;
        if (sampleTime < 0.0f) {
            sampleTime += length;
        }
        Sample sample = sampleTrack(track, sampleTime, sampleTime, clip);
        if (sample == null) {
            return null;
        }
        if (sample.rotEulerV2 != null) {
            return new ExternalPose(sample.pos, sample.rotEulerV2, sample.scl);
        }
        return new ExternalPose(sample.pos, new Vector3f(), sample.scl, matrixFromSample(sample, false));
    }

    public ExternalPose sampleClipPoseClamped(AnimationClip clip, String boneName, float time) {
        if (clip == null || boneName == null) {
            return null;
        }
        BoneTrack track = clip.getTracks().get(boneName);
        if (track == null) {
            return null;
        }
        float length = clip.getLength();
        float sampleTime = length > 0.0f ? Mth.clamp(time, 0.0f, length) : 0.0f;
        Sample sample = sampleTrack(track, sampleTime, sampleTime, clip);
        if (sample == null) {
            return null;
        }
        if (sample.rotEulerV2 != null) {
            return new ExternalPose(sample.pos, sample.rotEulerV2, sample.scl);
        }
        return new ExternalPose(sample.pos, new Vector3f(), sample.scl, matrixFromSample(sample, false));
    }

    public void applyTransformations(Map<String, ModelPart> partsMap, float partialTicks) {
        applyTransformations(partsMap, partialTicks, true);
    }
}

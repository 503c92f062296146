package punchy.client.animation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;
import punchy.config.PunchyTuningConfig;

public class PoseHandler {

    // === Motion State ===
    private AnimationClip currentClip;
    private float currentTime;
    private float prevTime;
    private float expressionTime;
    private boolean isPlaying;

    private float blendRemaining;
    private float prevBlendRemaining;
    private final Map<String, Sample> blendFrom = new HashMap<>();
    /**
     * Visible pose captured before a new clip takes over an arm, used as the blend-in source.
     */
    private final Map<String, Sample> blendInFrom = new HashMap<>();
    /**
     * Handoff pose that the current clip is rebased from.
     */
    private final Map<String, Sample> rebaseFrom = new HashMap<>();
    /** Baseline pose from which a rebased hand should return after the target action ends. */
    private final Map<String, Sample> rebaseOrigin = new HashMap<>();
    private boolean rebaseActive;
    private boolean rebaseReturnToOrigin;
    private float rebaseStartTime;
    private float rebaseReturnSpeedMultiplier = 1.7f;
    private boolean blendInFromActive;
    /**
     * Scoped crossfade between variation branches. When set, it is sampled instead of the
     * current clip's tracks.
     */
    private TimelineCrossfade<Sample> variationBlend;
    private HumanoidArm activeArm;
    private HumanoidArm clipArm;
    private boolean clipArmFilter;

    // === Blend State ===
    private HumanoidArm blendArm;
    private boolean blendArmFilter;
    private float blendOutDuration = 0.28f;
    private boolean smoothBlendOut;
    private float speedMultiplier = 1.0f;

    // === Arm Management ===
    private HumanoidArm pendingClearArm;
    private HumanoidArm pendingSkipArm;
    private HumanoidArm forcedSkipArm;

    // === Compatibility Only ===
    // Separate compat-only continuation clip kept on the source arm.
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
    private final Map<String, Sample> overlapBlendFrom = new HashMap<>();
    private float overlapBlendInRemaining;
    private float overlapPrevBlendInRemaining;
    private float overlapBlendInDuration = 0.2f;
    private PunchyTuningConfig.CustomFlags overlapCustomFlags;

    private static final float DEFAULT_BLEND_OUT_DURATION = 0.28f;
    private static final float DEFAULT_OVERLAP_BLEND_IN_DURATION = 0.2f;

    /**
     * Start blending the current clip out for one arm, capturing its current pose as the
     * blend source.
     *
     * @param arm authored arm to blend out; nothing happens when {@code null}
     */
    private void beginOverlapBlendOut(HumanoidArm arm) {
        smoothBlendOut = false;
        if (currentClip == null || arm == null) {
            return;
        }
        blendOutDuration = DEFAULT_BLEND_OUT_DURATION;
        prevBlendRemaining = blendOutDuration;
        blendRemaining = blendOutDuration;
        blendFrom.clear();
        boolean dualHandedActive = isDualHandedActive(currentTime);
        blendArm = arm;
        blendArmFilter = arm != null && !dualHandedActive;
        for (Map.Entry<String, BoneTrack> entry : currentClip.getTracks().entrySet()) {
            if (blendArmFilter && !isBoneForArm(entry.getKey(), blendArm)) {
                continue;
            }
            Sample sample = variationBlend != null
                    ? variationBlend.sample(entry.getKey(), currentTime, expressionTime, 1.0f)
                    : sampleTrack(entry.getValue(), currentTime, expressionTime, currentClip);
            if (rebaseActive) {
                Sample from = rebaseFrom.get(entry.getKey());
                Sample origin = rebaseOrigin.get(entry.getKey());
                if (from != null && origin != null) {
                    sample = rebaseSampleForCurrentClip(entry.getKey(), from, origin, sample, expressionTime);
                }
            }
            blendFrom.put(entry.getKey(), sample);
        }
    }

    /** Compatibility-only overlapping continuation for the compat path. */
    private void preserveOverlapClip(HumanoidArm arm, boolean suppressDualHanded) {
        if (currentClip == null || arm == null) {
            return;
        }
        overlapClip = currentClip;
        overlapTime = currentTime;
        overlapPrevTime = prevTime;
        overlapSpeedMultiplier = speedMultiplier;
        overlapBlendRemaining = 0.0f;
        overlapPrevBlendRemaining = 0.0f;
        overlapArm = arm;
        overlapPaused = false;
        overlapCompatIdle = false;
        overlapDualHandedSuppressed = suppressDualHanded;
        overlapCustomFlags = null;
        overlapBlendFrom.clear();
        overlapBlendInRemaining = 0.0f;
        overlapPrevBlendInRemaining = 0.0f;
        overlapBlendInDuration = DEFAULT_OVERLAP_BLEND_IN_DURATION;
    }

    /**
     * Capture the source that still owns one arm, following the current and compat paths.
     *
     * @param target destination sample map
     * @param arm authored arm that will start a blend-in
     */
    private void captureCurrentArmSamplesInto(Map<String, Sample> target, HumanoidArm arm) {
        if (target == null) {
            return;
        }
        if (arm == null) {
            return;
        }
        AnimationClip sourceClip = currentClip;
        float sourceTime = currentTime;
        float sourceEvalTime = expressionTime;
        boolean sourceIsOverlap = false;
        if (sourceClip == null && overlapCompatIdle && overlapClip != null && overlapArm == arm) {
            sourceClip = overlapClip;
            sourceTime = overlapTime;
            sourceEvalTime = overlapTime;
            sourceIsOverlap = true;
        }
        if (sourceClip == null) {
            return;
        }

        if (!sourceIsOverlap && !isPlaying && smoothBlendOut && hasBlendOutRenderInterval()) {
            for (Map.Entry<String, Sample> entry : blendFrom.entrySet()) {
                if (isBoneForArm(entry.getKey(), arm)) {
                    target.put(entry.getKey(),
                            sampleReturn(entry.getKey(), entry.getValue(), getBlendOutProgress(1.0f)));
                }
            }
            return;
        }

        for (Map.Entry<String, BoneTrack> entry : sourceClip.getTracks().entrySet()) {
            String boneName = entry.getKey();
            if (!isBoneForArm(boneName, arm)) {
                continue;
            }

            Sample sample = !sourceIsOverlap && variationBlend != null
                    ? variationBlend.sample(boneName, sourceTime, sourceEvalTime, 1.0f)
                    : sampleTrack(entry.getValue(), sourceTime, sourceEvalTime, sourceClip);
            if (!sourceIsOverlap && rebaseActive) {
                Sample from = rebaseFrom.get(boneName);
                Sample origin = rebaseOrigin.get(boneName);
                if (from != null && origin != null) {
                    sample = rebaseSampleForCurrentClip(boneName, from, origin, sample, expressionTime);
                }
            }
            target.put(boneName, sample);
        }
    }

    /**
     * Capture the pose that is visibly on screen for this authored arm before a new clip takes
     * ownership of it. If the incoming clip is dual-handed, the opposite arm is captured as well.
     *
     * @param arm authored arm that will begin a new clip
     * @param incomingClip authored clip that is about to take ownership of {@code arm}
     */
    private void captureVisibleArmSamplesForBlendIn(HumanoidArm arm, AnimationClip incomingClip) {
        blendInFrom.clear();
        blendInFromActive = false;
        boolean incomingDual = incomingClip != null && isDualHandedActive(incomingClip, 0.0f);
        if (arm == null && incomingDual) {
            HumanoidArm offArm = resolvePlayerOffhandArm();
            arm = offArm == null ? HumanoidArm.RIGHT
                    : (offArm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT);
        }
        if (arm == null) {
            return;
        }

        captureVisibleArmSamplesInto(blendInFrom, arm, false);
        if (incomingDual) {
            HumanoidArm otherArm = arm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
            captureVisibleArmSamplesInto(blendInFrom, otherArm, false);
            seedHiddenEmptyOffhandFromIncomingClip(blendInFrom, incomingClip);
        }
        blendInFromActive = !blendInFrom.isEmpty();
    }

    private void captureVisibleArmSamplesInto(Map<String, Sample> target, HumanoidArm arm) {
        captureVisibleArmSamplesInto(target, arm, true);
    }

    private void captureVisibleArmSamplesInto(Map<String, Sample> target, HumanoidArm arm, boolean clearTarget) {
        if (target == null) {
            return;
        }
        if (clearTarget) {
            target.clear();
        }
        if (arm == null) {
            return;
        }
        boolean overlapOwnsArm = overlapCompatIdle && overlapClip != null && overlapArm != null
                && (overlapArm == arm || isSecondaryDualHandedActive(overlapTime));
        if (overlapOwnsArm) {
            int initialSize = target.size();
            for (Map.Entry<String, BoneTrack> entry : overlapClip.getTracks().entrySet()) {
                String boneName = entry.getKey();
                if (!isBoneForArm(boneName, arm)) {
                    continue;
                }
                target.put(boneName, sampleTrack(entry.getValue(), overlapTime, overlapTime, overlapClip));
            }
            if (target.size() > initialSize) {
                return;
            }
        }
        captureCurrentArmSamplesInto(target, arm);
    }

    private void seedHiddenEmptyOffhandFromIncomingClip(Map<String, Sample> target, AnimationClip incomingClip) {
        if (target == null || incomingClip == null || !isRealOffhandEmpty()) {
            return;
        }
        HumanoidArm offArm = resolvePlayerOffhandArm();
        if (offArm == null) {
            return;
        }
        float startTime = resolveConditionalDualStartTime(incomingClip);
        for (Map.Entry<String, BoneTrack> entry : incomingClip.getTracks().entrySet()) {
            String boneName = entry.getKey();
            if (!isBoneForArm(boneName, offArm)) {
                continue;
            }
            target.putIfAbsent(boneName, sampleTrack(entry.getValue(), startTime, startTime, incomingClip));
        }
    }

    /**
     * Capture only the bones that the clip which was just resolved should actually take over from
     * the previously visible pose. Bones owned by other arms are ignored unless the target clip is
     * dual-handed.
     *
     * @param target destination sample map
     * @param arm authored arm that the resolved clip is taking ownership of
     * @param targetClip clip that has just been resolved for this arm
     */
    private void captureVisibleSamplesForTargetClip(Map<String, Sample> target, HumanoidArm arm,
                                                    AnimationClip targetClip) {
        captureVisibleSamplesForTargetClip(target, arm, targetClip, false);
    }

    private void captureVisibleSamplesForTargetClip(Map<String, Sample> target, HumanoidArm arm,
                                                    AnimationClip targetClip, boolean armPoseOnlyBlend) {
        if (target == null) {
            return;
        }
        target.clear();
        if (arm == null || targetClip == null) {
            return;
        }

        AnimationClip previousClip = currentClip;
        float previousTime = currentTime;
        float previousExpressionTime = expressionTime;
        Map<String, Sample> previousRebaseFrom = rebaseFrom;
        Map<String, Sample> previousRebaseOrigin = rebaseOrigin;
        boolean previousRebaseActive = rebaseActive;
        boolean previousRebaseReturnToOrigin = rebaseReturnToOrigin;
        float previousRebaseStartTime = rebaseStartTime;
        float previousRebaseReturnSpeedMultiplier = rebaseReturnSpeedMultiplier;
        if (previousClip == null && overlapCompatIdle && overlapClip != null && overlapArm == arm) {
            previousClip = overlapClip;
            previousTime = overlapTime;
            previousExpressionTime = overlapTime;
            previousRebaseFrom = Map.of();
            previousRebaseOrigin = Map.of();
            previousRebaseActive = false;
            previousRebaseReturnToOrigin = false;
            previousRebaseStartTime = 0.0f;
            previousRebaseReturnSpeedMultiplier = 1.7f;
        }
        boolean targetDual = isDualHandedActive(targetClip, 0.0f);
        for (Map.Entry<String, BoneTrack> entry : targetClip.getTracks().entrySet()) {
            String boneName = entry.getKey();
            if (armPoseOnlyBlend && isItemGripOrHeldItemBone(boneName)) {
                continue;
            }
            HumanoidArm boneArm = resolveBoneArm(boneName);
            if (boneArm != null && boneArm != arm && !targetDual) {
                continue;
            }
            Sample sample = sampleVisibleSourceForRebase(boneName, boneArm,
                    previousClip, previousTime, previousExpressionTime,
                    previousRebaseFrom, previousRebaseOrigin, previousRebaseActive, previousRebaseReturnToOrigin,
                    previousRebaseStartTime, previousRebaseReturnSpeedMultiplier);
            target.put(boneName, sample);
        }
        if (targetDual) {
            seedHiddenEmptyOffhandFromIncomingClip(target, targetClip);
        }
    }

    /**
     * Check whether a bone belongs to the held-item or item grip rail. Such bones are skipped
     * by arm-only blending, which is only for the skin arm chain.
     *
     * @param boneName authored bone name from the target clip
     * @return {@code true} when this bone belongs to the item gripping/held-item rail
     */
    private boolean isItemGripOrHeldItemBone(String boneName) {
        if (boneName == null) {
            return false;
        }
        String normalized = boneName.trim().toLowerCase(Locale.ROOT);
        return normalized.startsWith("item_")
                || normalized.endsWith("_item")
                || normalized.startsWith("itemgrip_")
                || normalized.endsWith("_itemgrip")
                || normalized.contains("itemgrip");
    }

    private boolean shouldForceBlendInFromVisibleSource() {
        return !isPlaying
                && !hasBlendOutRenderInterval()
                && overlapCompatIdle
                && overlapClip != null
                && overlapArm != null;
    }

    /**
     * Debug trace hook for the compat idle path; intentionally does nothing.
     *
     * @param stage stable stage tag
     * @param detail supplemental details
     */
    private void debugCompatIdle(String stage, String detail) {
    }

    /**
     * Whether a dual-handed state is active on the current or overlap clip.
     *
     * @return {@code true} when either clip is dual-handed at its current time
     */
    private boolean isDualIdleTraceRelevant() {
        return currentClip != null && isDualHandedActive(currentClip, currentTime)
                || isSecondaryDualHandedActive(overlapTime);
    }

    /**
     * Stable debug name for one clip instance.
     *
     * @param clip clip to format
     * @return stable display name
     */
    private String clipName(AnimationClip clip) {
        return clip == null ? "null" : clip.getName();
    }

    /**
     * Resolve the one authored arm that the renderer should currently read for this base-skin
     * animation state.
     *
     * @return authored arm that the skin renderer may usably read from this pose state
     */
    private HumanoidArm resolveVisibleSourceArm() {
        if (activeArm != null) {
            return activeArm;
        }
        if (clipArmFilter && clipArm != null) {
            return clipArm;
        }
        if (overlapCompatIdle && overlapArm != null) {
            return overlapArm;
        }
        return null;
    }

    /**
     * Evaluate a single bone's transform at an arbitrary time.
     *
     * @param track bone track containing keyframes
     * @param time  animation time in seconds
     * @return local transform matrix for the bone
     */
    private Matrix4f calculateMatrix(BoneTrack track, float time) {
        Sample sample = sampleTrack(track, time, time, currentClip);
        return matrixFromSample(sample,
                currentClip != null && currentClip.isEffectActive("use_keyframes_v2", time));
    }

    private Matrix4f matrixFromKeyframe(Keyframe kf) {
        Vector3f pos = kf.sampledPosition(expressionTime);
        Vector3f euler = kf.sampledRotationEuler(expressionTime);
        Vector3f scl = kf.sampledScale(expressionTime);
        Quaternionf rot = quatFromEuler(euler, currentClip, currentTime);
        return new Matrix4f().translate(pos).rotate(rot).scale(scl);
    }

    private Sample sampleTrack(BoneTrack track, float time, AnimationClip clip) {
        return sampleTrack(track, time, time, clip);
    }

    /**
     * Sample a bone track with separate clocks for keyframe interpolation and expression-value
     * evaluation. Passing the same value twice samples both at one time.
     *
     * @param track bone track containing source keyframes
     * @param time clock used to find keyframe spans and interpolate between them
     * @param evalTime clock passed to keyframe value evaluation
     * @param clip clip whose feature flags control the sampling curve family
     * @return resolved position, rotation, and scale
     */
    private Sample sampleTrack(BoneTrack track, float time, float evalTime, AnimationClip clip) {
        TreeMap<Float, Keyframe> index = track.getTimeIndex();
        boolean useKeyframesV2 = clip != null && clip.isEffectActive("use_keyframes_v2", time);

        Keyframe prevPos = findPrevWithPosition(index, time);
        Keyframe nextPos = findNextWithPosition(index, time);
        Vector3f pos = sampleVectorChannel(
                prevPos, nextPos,
                prevPos == null ? null : findPrevWithPosition(index, prevPos.timeStamp() - 0.0001f),
                nextPos == null ? null : findNextWithPosition(index, nextPos.timeStamp() + 0.0001f),
                time, evalTime, new Vector3f(0.0f, 0.0f, 0.0f),
                useKeyframesV2 ? Keyframe::sampledPositionV2 : Keyframe::sampledPosition);

        Keyframe prevRot = findPrevWithRotation(index, time);
        Keyframe nextRot = findNextWithRotation(index, time);
        Quaternionf rot = sampleRotationChannel(index, prevRot, nextRot, time, evalTime, clip);
        Vector3f rotEulerV2 = useKeyframesV2
                ? sampleRotationEulerChannelV2(index, prevRot, nextRot, time, evalTime)
                : null;
        if (useKeyframesV2 && rotEulerV2 == null) {
            rotEulerV2 = new Vector3f();
        }

        Keyframe prevScale = findPrevWithScale(index, time);
        Keyframe nextScale = findNextWithScale(index, time);
        Vector3f scl = sampleVectorChannel(
                prevScale, nextScale,
                prevScale == null ? null : findPrevWithScale(index, prevScale.timeStamp() - 0.0001f),
                nextScale == null ? null : findNextWithScale(index, nextScale.timeStamp() + 0.0001f),
                time, evalTime, new Vector3f(1.0f, 1.0f, 1.0f), Keyframe::sampledScale);

        return new Sample(pos, rot, scl, rotEulerV2);
    }

    /**
     * Format a Vector3f to 3 decimal places for trace output.
     *
     * @param v vector to format, or null
     * @return formatted string
     */
    private static String fmt(Vector3f v) {
        if (v == null) return "null";
        return String.format(Locale.ROOT, "[%.3f, %.3f, %.3f]", v.x, v.y, v.z);
    }

    /**
     * Format a Quaternionf to 5 decimal places for trace output.
     *
     * @param q quaternion to format, or null
     * @return formatted string
     */
    private static String fmt(Quaternionf q) {
        if (q == null) return "null";
        return String.format(Locale.ROOT, "[%.5f, %.5f, %.5f, %.5f]", q.x, q.y, q.z, q.w);
    }

    /**
     * Format a float to 3 decimal places for trace output.
     *
     * @param value float to format
     * @return formatted string
     */
    private static String fmt(float value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    private boolean clipAffectsArm(AnimationClip clip, HumanoidArm ownerArm, float time, HumanoidArm arm) {
        if (clip == null) return false;
        if (arm == null) return true;
        if (ownerArm != null && ownerArm != arm) {
            return isDualHandedActive(clip, time);
        }
        return true;
    }

    private boolean primaryVisiblyAffectsArm(HumanoidArm arm, boolean overlapAffectsArm) {
        if (currentClip == null) return false;
        if (arm != null && (pendingClearArm == arm || pendingSkipArm == arm || forcedSkipArm == arm)) {
            return false;
        }
        if (isPlaying) {
            return clipAffectsArm(currentClip, activeArm, currentTime, arm);
        }
        if (blendRemaining > 0.0f) {
            if (overlapAffectsArm && overlapCompatIdle) {
                return false;
            }
            if (blendArmFilter && blendArm != null) {
                return arm == null || blendArm == arm;
            }
            return !isEquipClip(currentClip);
        }
        return false;
    }

    //  Track search helpers

    private Keyframe findPrevWithPosition(TreeMap<Float, Keyframe> index, float time) {
        for (Float key = index.floorKey(time); key != null; key = index.lowerKey(key)) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.position() != null || kf.positionExpression() != null)) return kf;
        }
        return null;
    }

    private Keyframe findNextWithPosition(TreeMap<Float, Keyframe> index, float time) {
        for (Float key = index.ceilingKey(time); key != null; key = index.higherKey(key)) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.position() != null || kf.positionExpression() != null)) return kf;
        }
        return null;
    }

    private Keyframe findPrevWithRotation(TreeMap<Float, Keyframe> index, float time) {
        for (Float key = index.floorKey(time); key != null; key = index.lowerKey(key)) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.rotationEuler() != null || kf.rotationExpression() != null)) return kf;
        }
        return null;
    }

    private Keyframe findNextWithRotation(TreeMap<Float, Keyframe> index, float time) {
        for (Float key = index.ceilingKey(time); key != null; key = index.higherKey(key)) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.rotationEuler() != null || kf.rotationExpression() != null)) return kf;
        }
        return null;
    }

    private Keyframe findPrevWithScale(TreeMap<Float, Keyframe> index, float time) {
        for (Float key = index.floorKey(time); key != null; key = index.lowerKey(key)) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.scale() != null || kf.scaleExpression() != null)) return kf;
        }
        return null;
    }

    private Keyframe findNextWithScale(TreeMap<Float, Keyframe> index, float time) {
        for (Float key = index.ceilingKey(time); key != null; key = index.higherKey(key)) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.scale() != null || kf.scaleExpression() != null)) return kf;
        }
        return null;
    }

    private Vector3f sampleVectorChannel(Keyframe prev, Keyframe next, Keyframe beforePrev, Keyframe afterNext,
                                         float time, float evalTime, Vector3f fallback,
                                         BiFunction<Keyframe, Float, Vector3f> getter) {
        if (prev == null && next == null) {
            return new Vector3f(fallback);
        }
        if (prev == null) {
            Vector3f v = getter.apply(next, evalTime);
            return v == null ? new Vector3f(fallback) : new Vector3f(v);
        }
        if (next == null) {
            Vector3f v = getter.apply(prev, evalTime);
            return v == null ? new Vector3f(fallback) : new Vector3f(v);
        }

        Vector3f v1 = getter.apply(prev, evalTime);
        Vector3f v2 = getter.apply(next, evalTime);
        if (v1 == null && v2 == null) {
            return new Vector3f(fallback);
        }
        if (v1 == null) {
            return new Vector3f(v2);
        }
        if (v2 == null) {
            return new Vector3f(v1);
        }

        float t1 = prev.timeStamp();
        float t2 = next.timeStamp();
        float delta = t2 - t1;
        float progress = delta == 0.0f ? 0.0f : (time - t1) / delta;
        progress = Mth.clamp(progress, 0.0f, 1.0f);

        if (usesCatmullRom(prev, next)) {
            Vector3f p0 = getter.apply(beforePrev != null ? beforePrev : prev, evalTime);
            Vector3f p3 = getter.apply(afterNext != null ? afterNext : next, evalTime);
            if (p0 != null && p3 != null) {
                return new Vector3f(
                        splineCurve(p0.x, v1.x, v2.x, p3.x, progress),
                        splineCurve(p0.y, v1.y, v2.y, p3.y, progress),
                        splineCurve(p0.z, v1.z, v2.z, p3.z, progress)
                );
            }
        }
        return new Vector3f(v1).lerp(v2, progress);
    }
}

package punchy.client.animation;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import org.slf4j.Logger;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.config.PunchyTuningConfig;

public class PoseHandler {
    private final boolean automaticEmptyOffhandWithdrawal;

    public PoseHandler() {
        this(false);
    }

    public PoseHandler(boolean automaticEmptyOffhandWithdrawal) {
        this.automaticEmptyOffhandWithdrawal = automaticEmptyOffhandWithdrawal;
    }

    private static final class VariationLoopPolicy {
        boolean looping;

        VariationLoopPolicy(boolean looping) {
            this.looping = looping;
        }
    }

    private VariationLoopPolicy variationLoopPolicy = new VariationLoopPolicy(false);
    private AnimationClip overlayArmMaskClip;
    private long overlayArmMaskPlaybackId;
    private PoseHandler overlayForeground;
    private boolean overlayLeftBlocked;
    private boolean overlayRightBlocked;
    private final OverlayArmWeight overlayLeftWeight = new OverlayArmWeight();
    private final OverlayArmWeight overlayRightWeight = new OverlayArmWeight();
    private float variationLoopPreviousTimeOffset;
    private float variationLoopPreviousExpressionOffset;
    private static final boolean DEBUG_COMPAT_IDLE = false;

    private static final class OverlayArmWeight {
        float previous = 1F;
        float current = 1F;
        float from = 1F;
        float target = 1F;
        float elapsed;
        float duration;

        void reset(float value) {
            target = value;
            from = value;
            current = value;
            previous = value;
            duration = 0F;
            elapsed = 0F;
        }

        void target(float value, float seconds) {
            if (value == target)
                return;
            from = current;
            target = value;
            elapsed = 0F;
            duration = Math.max(0F, seconds);
            if (duration == 0F)
                current = target;
        }

        void tick(float seconds) {
            previous = current;
            elapsed = Math.min(duration, elapsed + Math.max(0F, seconds));
            float weight = duration > 0F ? Easing.smoothStep(elapsed / duration) : 1F;
            current = from + (target - from) * weight;
        }

        float sample(float partial) {
            return Mth.lerp(partial, previous, current);
        }
    }

    public enum ArmPoseLayer {
        NONE,
        PRIMARY,
        SECONDARY
    }

    public record ArmPoseOwnership(ArmPoseLayer layer, boolean ownsArm, boolean dualHanded) {
        private static final ArmPoseOwnership NONE = new ArmPoseOwnership(ArmPoseLayer.NONE, false, false);
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    // Shared counter that gives each instance a unique id for debug output.
    private static final AtomicInteger NEXT_DEBUG_INSTANCE_ID = new AtomicInteger();

    private static final float BLEND_OUT_SECONDS = 0.28F;
    private static final float BLEND_IN_SECONDS = 0.20F;
    private static final float BLEND_OUT_SLOW = 1.8F;
    private static final float BLEND_IN_SLOW = 1.0F;

    private static final float ANIM_POS_X_OFFSET = 0.0F;
    private static final float ANIM_POS_Z_OFFSET = 0.0F;

    private static final String ANIM_SPEED_PREFIX = "anim_speed_";

    public enum BlendInEasing {
        BACK,
        SMOOTH,
        STRONG_OUT_BACK
    }
    private static final Pattern ANIM_SPEED_VALUE_PATTERN = Pattern.compile("^[-+]?\\d+(?:[\\.,]\\d+)?");
    private static final float MIN_TIMELINE_SPEED = 0.5F;
    private static final float MAX_TIMELINE_SPEED = 5.5F;
    private static final float DEFAULT_LOOP_SPEED_MAX = 2.0F;
    private static final float DEFAULT_LOOP_SPEED_RAMP = 0.6F;
    private static final float LOOP_SPEED_MAX_LIMIT = 1.0F;
    private static final float LOOP_SPEED_RAMP_LIMIT = 1.0F;

    private static final float ARM_TUNING_SUPPRESS_IN_SECONDS = 0.18F;
    private static final float ARM_TUNING_SUPPRESS_OUT_SECONDS = 0.48F;

    private static final float REBASE_RETURN_SPEED_MULTIPLIER = 1.7F;
    private static final String HIDE_OFFHAND_IF_EMPTY_EFFECT = "hide_offhand_if_empty";
    private static final String SHOW_OFFHAND_IF_EMPTY_EFFECT = "show_offhand_if_empty";
    private static final String START_WITH_OFFHAND_EFFECT = "start_here_if_off_hand_item";
    private static final String START_WITH_OFFHAND_EFFECT_ALIAS = "start_if_offhand_item";
    private static final String STOP_WITH_OFFHAND_EFFECT = "stop_if_offhand_item";

    private AnimationClip currentClip;
    private final int debugInstanceId = NEXT_DEBUG_INSTANCE_ID.incrementAndGet();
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
    private float rebaseReturnSpeedMultiplier = REBASE_RETURN_SPEED_MULTIPLIER;
    private Float nextRebaseReturnSpeedMultiplier;
    private HumanoidArm nextRebaseSourceArm;
    private boolean nextRebaseUseBothArms;

    private boolean blendInFromActive;
    private boolean blendInDynamic;
    private AnimationClip blendInClip;
    private float blendInTime;
    private float blendInPrevTime;
    private float blendInSpeedMultiplier = 1.0F;
    private TimelineCrossfade<Sample> variationBlend;

    private HumanoidArm activeArm;
    private HumanoidArm clipArm;
    private boolean clipArmFilter;
    private HumanoidArm blendArm;
    private boolean blendArmFilter;
    private float blendOutDuration = BLEND_OUT_SECONDS;
    private float blendInDuration = BLEND_IN_SECONDS;
    private boolean blendInRealTime;
    private boolean nextBlendInRealTime;
    private float blendOutSlow = BLEND_OUT_SLOW;
    private boolean smoothBlendOut;
    private HumanoidArm withdrawingArm;
    private float withdrawalDistance;
    private static final float HIDDEN_ARM_DISTANCE = 48.0F;
    private Float smoothBlendOutOnFinish;
    private BlendInEasing blendInEasing = BlendInEasing.SMOOTH;
    private Float nextBlendInDuration;
    private Float nextBlendOutDuration;
    private Float nextBlendOutSlow;
    private BlendInEasing nextBlendInEasing;
    private boolean stopAfterCurrent;
    private boolean forceLoop;
    private float speedMultiplier = 1.0f;
    private float timelineSpeedScale = 1.0f;
    private boolean preBlendInActive;
    private boolean holdOnLastFrame;
    private boolean holdReleasePending;
    private boolean exactLoopHandoffConsumesTick;
    private boolean hasLooped;
    private boolean skipClearOnStop;
    private HumanoidArm pendingClearArm;
    private int pendingClearArmTick = -1;
    private HumanoidArm pendingSkipArm;
    private int pendingSkipArmTick = -1;
    private HumanoidArm forcedSkipArm;
    private HumanoidArm nextForcedSkipArm;
    private boolean nextForcedSkipArmSet;
    private float leftArmBlendRemaining;
    private float leftArmBlendPrevRemaining;
    private float rightArmBlendRemaining;
    private float rightArmBlendPrevRemaining;
    private int tickCounter;
    private boolean frozen;
    private boolean swapTranslationYZ;
    private boolean javaBlock;
    private boolean mirrorX;
    private float loopSpeedBoost = 1f;
    private float loopSpeedMax = DEFAULT_LOOP_SPEED_MAX;
    private float loopSpeedRamp = DEFAULT_LOOP_SPEED_RAMP;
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
    private float overlapBlendInDuration = BLEND_IN_SECONDS;

    private float armTuningSuppressAlpha;
    private float prevArmTuningSuppressAlpha;
    private boolean latchedKeepTriggerArmTuning;
    private PunchyTuningConfig.CustomFlags overlapCustomFlags;
    private HumanoidArm latchedTriggerArm;
    private String lastCompatIdleSnapshot = "";

    public PunchyTuningConfig.CustomFlags getOverlapCustomFlags() { return overlapCustomFlags; }

    public int getDebugInstanceId() { return debugInstanceId; }

    public void setSecondaryClipAtTimeWithFlags(AnimationClip clip, HumanoidArm arm, float speedMultiplier,
            float startTime, PunchyTuningConfig.CustomFlags flags) {
        setSecondaryClipAtTime(clip, arm, speedMultiplier, startTime);
        this.overlapCustomFlags = flags;
    }

    public void setSecondaryClipAtTimeWithBlendFromCurrentAndFlags(AnimationClip clip, HumanoidArm arm,
            float speedMultiplier, float startTime, boolean armPoseOnlyBlend, float blendInDuration,
            PunchyTuningConfig.CustomFlags flags) {
        setSecondaryClipAtTimeWithBlendFromCurrent(clip, arm, speedMultiplier, startTime, armPoseOnlyBlend, blendInDuration);
        this.overlapCustomFlags = flags;
    }

    public void play(AnimationClip clip) {
        play(clip, 1.0F);
    }

    public void play(AnimationClip clip, float speedMultiplier) {
        play(clip, speedMultiplier, false);
    }

    public void play(AnimationClip clip, float speedMultiplier, boolean skipBlendIn) {
        play(clip, speedMultiplier, skipBlendIn, false);
    }

    public void play(AnimationClip clip, float speedMultiplier, boolean skipBlendIn, boolean holdOnLastFrame) {
        playInternal(clip, speedMultiplier, skipBlendIn, holdOnLastFrame, false);
    }

    public void playAtTime(AnimationClip clip, float speedMultiplier, boolean skipBlendIn, boolean holdOnLastFrame, float startTime) {
        playInternal(clip, speedMultiplier, skipBlendIn, holdOnLastFrame, false);
        if (clip == null) {
            return;
        }
        float rawStartTime = startTime;
        float length = clip.getLength();
        float time = startTime;
        if (length > 0.0F) {
            if (clip.isLoop()) {
                time %= length;
                if (time < 0.0F) {
                    time += length;
                }
            } else {
                time = Mth.clamp(time, 0.0F, length);
            }
        } else {
            time = 0.0F;
        }
        currentTime = time;
        prevTime = time;
        playbackEntryTime = time;
        expressionTime = rawStartTime;
        prevExpressionTime = rawStartTime;
        preBlendInActive = false;
    }

    public boolean handoffToLoopAtCurrentTick(AnimationClip loopClip, float loopSpeedMultiplier, float baseDeltaSeconds, float animationSpeed) {
        return handoffToLoopAtCurrentTick(loopClip, loopSpeedMultiplier, baseDeltaSeconds, animationSpeed, 0.0F);
    }

    /**
     * Starts a mid-tick loop handoff and advances the target enough to cover the
     * current-tick remainder.
     */
    public boolean handoffToLoopAtCurrentTick(AnimationClip loopClip, float loopSpeedMultiplier,
            float baseDeltaSeconds, float animationSpeed, float blendSeconds) {
        if (loopClip == null || currentClip == null || !isPlaying || paused || frozen) {
            return false;
        }
        float sourceLength = currentClip.getLength();
        if (sourceLength <= 0.0F) {
            return false;
        }
        // Current playback carries tick phase; any wrap remainder is spent on the loop.
        float sourceDelta = computeCurrentClipAnimDelta(baseDeltaSeconds, animationSpeed);
        float overflow = currentTime + sourceDelta - sourceLength;
        if (overflow < -0.0001F) {
            return false;
        }
        if (blendSeconds > 0.0F) {
            float overflowSeconds = Math.max(0.0F, overflow) * baseDeltaSeconds / Math.max(0.000001F, sourceDelta);
            overflow = computeAnimDelta(loopClip, 0.0F, overflowSeconds, animationSpeed,
                    loopSpeedMultiplier);
            setBlendInDurationNext(blendSeconds);
            setBlendInEasingNext(BlendInEasing.SMOOTH);
            setBlendInRealTimeNext();
            playVariationAtTime(loopClip, loopSpeedMultiplier, false, 0.0F, 0.0F, false);
            setLooping(true);
        } else {
            playInternal(loopClip, loopSpeedMultiplier, true, false, false);
        }
        float loopLength = loopClip.getLength();
        if (loopLength > 0.0F) {
            overflow %= loopLength;
            if (overflow < 0.0F) {
                overflow += loopLength;
            }
        } else {
            overflow = 0.0F;
        }
        currentTime = overflow;
        prevTime = 0.0F;
        expressionTime = overflow;
        prevExpressionTime = 0.0F;
        preBlendInActive = false;
        exactLoopHandoffConsumesTick = true;
        return true;
    }

    public void playAtTimeWithBlendFromCurrent(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame, float startTime) {
        playWithBlendFromCurrentDynamic(clip, speedMultiplier, holdOnLastFrame);
        if (clip == null) {
            return;
        }
        float rawStartTime = startTime;
        float length = clip.getLength();
        float time = startTime;
        if (length > 0.0F) {
            if (clip.isLoop()) {
                time %= length;
                if (time < 0.0F) {
                    time += length;
                }
            } else {
                time = Mth.clamp(time, 0.0F, length);
            }
        } else {
            time = 0.0F;
        }
        currentTime = time;
        prevTime = time;
        playbackEntryTime = time;
        expressionTime = rawStartTime;
        prevExpressionTime = rawStartTime;
        preBlendInActive = false;
    }

    /**
     * Plays a clip at the given timeline position, crossfading from the current pose.
     */
    public void playVariationAtTime(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame,
            float startTime, float startExpressionTime, boolean continuingAction) {
        playVariationAtTime(clip, speedMultiplier, holdOnLastFrame, startTime, startExpressionTime,
                continuingAction, null);
    }

    public void playVariationAtTime(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame,
            float startTime, float startExpressionTime, boolean continuingAction, HumanoidArm enteringArm) {
        playVariationAtTime(clip, speedMultiplier, holdOnLastFrame, startTime, startExpressionTime,
                continuingAction, enteringArm, false);
    }

    public void playVariationAtTimeWithArmEntrance(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame,
            float startTime, float startExpressionTime, boolean continuingAction, HumanoidArm enteringArm) {
        playVariationAtTime(clip, speedMultiplier, holdOnLastFrame, startTime, startExpressionTime,
                continuingAction, enteringArm, true);
    }

    private void playVariationAtTime(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame,
            float startTime, float startExpressionTime, boolean continuingAction, HumanoidArm enteringArm,
            boolean enterFromBelow) {
        if (clip == null || PunchyAnimationManager.shouldBlockClip(clip, activeArm)) return;
        TimelineCrossfade<Sample> transition = variationBlend;
        AnimationClip outgoing = currentClip;
        float outgoingTime = currentTime;
        float outgoingExpressionTime = expressionTime;
        boolean outgoingPlaying = isPlaying && outgoing != null;
        VariationLoopPolicy outgoingLoopPolicy = variationLoopPolicy;
        long outgoingPlaybackId = playbackId;

        playAtTimeWithBlendFromCurrent(clip, speedMultiplier, holdOnLastFrame, startTime);
        if (continuingAction && outgoingPlaying) {
            playbackId = outgoingPlaybackId;
        }
        expressionTime = startExpressionTime;
        prevExpressionTime = startExpressionTime;
        if (transition != null) transition.shiftTimeline(outgoingTime - currentTime, outgoingExpressionTime - expressionTime);

        if (transition == null) {
            Map<String, Sample> captured = Map.copyOf(blendInFrom);
            TimelineCrossfade.Pose<Sample> source;
            if (outgoingPlaying) {
                TimelineCrossfade.Pose<Sample> moving = variationPose(outgoing, outgoingTime - currentTime,
                        outgoingExpressionTime - expressionTime, outgoingLoopPolicy);
                Set<String> sourceTracks = new HashSet<>(moving.tracks());
                sourceTracks.addAll(captured.keySet());
                source = new TimelineCrossfade.Pose<>(sourceTracks,
                        (bone, time, evalTime) -> moving.tracks().contains(bone)
                                ? moving.sampler().sample(bone, time, evalTime)
                                : captured.get(bone));
            } else {
                source = new TimelineCrossfade.Pose<>(captured.keySet(),
                        (bone, time, evalTime) -> captured.get(bone));
            }
            transition = new TimelineCrossfade<>(source, Sample::identity, this::blendBetweenSamples);
        }

        TimelineCrossfade.Pose<Sample> incoming = variationPose(clip, 0.0F, 0.0F, variationLoopPolicy);
        if (!continuingAction && enteringArm != null) {
            if (enterFromBelow) {
                (enteringArm == HumanoidArm.LEFT ? overlayLeftWeight : overlayRightWeight).reset(1F);
            }
            Set<String> enteringTracks = new HashSet<>();
            Set<String> candidates = new HashSet<>(transition.tracks());
            candidates.addAll(incoming.tracks());
            for (String bone : candidates) {
                if (resolveBoneArm(bone) == enteringArm) enteringTracks.add(bone);
            }
            transition.replaceTracks(new TimelineCrossfade.Pose<>(enteringTracks, (bone, time, evalTime) -> {
                Sample sample = incoming.tracks().contains(bone)
                        ? incoming.sampler().sample(bone, time, evalTime)
                        : Sample.identity();
                return enterFromBelow && !isItemGripOrHeldItemBone(bone)
                        ? translateSampleDown(sample, HIDDEN_ARM_DISTANCE)
                        : sample;
            }));
        }
        transition.retarget(incoming, blendInDuration);
        variationBlend = transition;
        blendInDynamic = false;
        blendInClip = null;
        preBlendInActive = false;
    }

    private TimelineCrossfade.Pose<Sample> variationPose(AnimationClip clip, float timeOffset, float expressionOffset,
            VariationLoopPolicy loopPolicy) {
        return new TimelineCrossfade.Pose<>(clip.getTracks().keySet(), (bone, time, evalTime) -> {
            BoneTrack track = clip.getTracks().get(bone);
            float clipTime = Math.max(0.0F, time + timeOffset);
            float clipExpressionTime = evalTime + expressionOffset;
            float length = clip.getLength();
            if (length > 0F) {
                if (loopPolicy.looping && clipTime >= length) {
                    clipTime %= length;
                    clipExpressionTime = Math.max(0F, clipExpressionTime) % length;
                } else {
                    clipTime = Math.min(clipTime, length);
                }
            } else {
                clipTime = 0F;
            }
            return sampleTrack(track, clipTime, clipExpressionTime, clip);
        });
    }

    public void playAtTimeRebasedFromCurrent(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame, float startTime) {
        playAtTimeRebasedFromCurrentInternal(clip, speedMultiplier, holdOnLastFrame, startTime, false);
    }

    public void playAtTimeRebasedFromCurrentReturnToOrigin(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame, float startTime) {
        playAtTimeRebasedFromCurrentInternal(clip, speedMultiplier, holdOnLastFrame, startTime, true);
    }

}

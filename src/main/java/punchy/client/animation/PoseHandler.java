/*
 * Plays skeletal bone animation clips for one humanoid model layer and writes the sampled poses
 * onto ModelParts. The play* entry points all pass through playInternal, which resets timing,
 * blend-in, rebase and arm state and reads the one-shot "next" settings staged beforehand. tick
 * advances the primary clock, the secondary overlap clip and every blend timer, keeping a
 * previous/current pair for each. applyTransformations interpolates those pairs by partialTicks,
 * samples keyframe tracks into Sample values, and layers blend-out returns, blend-in fades,
 * rebasing, variation crossfades and overlay arm masks before writing each bone. Which bones a
 * layer may write is decided by left/right bone-name rules plus dual-handed timeline effects that
 * can depend on whether the player's off-hand holds an item.
 */
package punchy.client.animation;

import com.mojang.logging.LogUtils;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;
import punchy.client.access.TransformablePart;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.state.HandEquipStateMachine;
import punchy.client.state.MovementStateMachine;
import punchy.config.PunchyTuningConfig;

public class PoseHandler {
    /**
     * When true, beginBlendOut may pick the player's empty off-hand arm through
     * resolveDisappearingEmptyOffhand and slide it down out of view instead of fading it to
     * identity; the no-argument constructor leaves this off.
     */
    private final boolean automaticEmptyOffhandWithdrawal;

    public PoseHandler() {
        this(false);
    }

    public PoseHandler(boolean automaticEmptyOffhandWithdrawal) {
        this.automaticEmptyOffhandWithdrawal = automaticEmptyOffhandWithdrawal;
    }

    /**
     * Mutable loop flag held by reference. The sampler lambdas built in variationPose capture the
     * instance, so later writes from setLooping or requestStopAfterCurrent change how an existing
     * crossfade pose wraps time. playInternal swaps in a new instance, so poses built for an
     * earlier clip keep their own flag.
     */
    private static final class VariationLoopPolicy {
        boolean looping;

        VariationLoopPolicy(boolean looping) {
            this.looping = looping;
        }
    }

    /**
     * Starts non-looping; every playInternal replaces it with a policy derived from the clip's
     * loop flag and holdOnLastFrame.
     */
    private VariationLoopPolicy variationLoopPolicy = new VariationLoopPolicy(false);
    /**
     * Together with overlayArmMaskPlaybackId, binds the overlay arm mask to one playback:
     * hasOverlayArmMask holds only while the same clip and the same playback id are current, so
     * any fresh playInternal (which increments playbackId) retires the mask without an explicit
     * clear.
     */
    private AnimationClip overlayArmMaskClip;
    private long overlayArmMaskPlaybackId;
    /**
     * Another handler whose PRIMARY ownership of an arm blocks this handler's overlay on that arm;
     * setOverlayArmTargets never stores this handler itself here.
     */
    private PoseHandler overlayForeground;
    /**
     * Hard per-arm blocks: a blocked arm gets zero overlay influence no matter what its fade
     * weight is.
     */
    private boolean overlayLeftBlocked;
    private boolean overlayRightBlocked;
    /**
     * Per-arm overlay fade weights; tick advances them only while hasOverlayArmMask holds, so they
     * stay frozen once the mask lapses.
     */
    private final OverlayArmWeight overlayLeftWeight = new OverlayArmWeight();
    private final OverlayArmWeight overlayRightWeight = new OverlayArmWeight();
    /**
     * Set only when a loop wraps while a variation crossfade and an overlay mask are active.
     * applyTransformations adds each offset times (1 - partialTicks) to the render clocks so
     * interpolation across the wrap stays continuous; tick zeroes both at its start so they last
     * one tick.
     */
    private float variationLoopPreviousTimeOffset;
    private float variationLoopPreviousExpressionOffset;
    private static final boolean DEBUG_COMPAT_IDLE = false;

    /**
     * Eased scalar weight: moves from `from` to `target` over `duration` seconds through
     * smoothStep, and keeps a previous/current pair so render code can interpolate between ticks.
     */
    private static final class OverlayArmWeight {
        float previous = 1F;
        float current = 1F;
        float from = 1F;
        float target = 1F;
        float elapsed;
        float duration;

        /**
         * Snaps every field to one value with no fade running, so sample returns that value for
         * any partial tick.
         */
        void reset(float value) {
            target = value;
            from = value;
            current = value;
            previous = value;
            duration = 0F;
            elapsed = 0F;
        }

        /**
         * Asking for the target already set is ignored so a running fade is not restarted.
         * Otherwise the new fade starts from the current value rather than the old endpoint, so
         * reversing mid-fade stays continuous; zero or negative seconds jumps straight to the
         * target.
         */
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

        /**
         * Elapsed time is clamped to the duration and negative deltas count as zero. With a zero
         * duration the weight is 1, so current equals target. Example: from 0, target 1, duration
         * 0.2, one tick of 0.05 gives elapsed 0.05 and current = smoothStep(0.25).
         */
        void tick(float seconds) {
            previous = current;
            elapsed = Math.min(duration, elapsed + Math.max(0F, seconds));
            float weight = duration > 0F ? Easing.smoothStep(elapsed / duration) : 1F;
            current = from + (target - from) * weight;
        }

        /**
         * Render-time value: linear interpolation from the previous tick's value to the current
         * one by the partial tick.
         */
        float sample(float partial) {
            return Mth.lerp(partial, previous, current);
        }
    }

    /**
     * Which layer owns an arm's pose: PRIMARY is the current clip, SECONDARY the overlap clip,
     * NONE neither.
     */
    public enum ArmPoseLayer {
        NONE,
        PRIMARY,
        SECONDARY
    }

    /**
     * Result of resolveArmPoseOwnership; dualHanded reports whether the owning layer was
     * dual-handed at the sampled time.
     */
    public record ArmPoseOwnership(ArmPoseLayer layer, boolean ownsArm, boolean dualHanded) {
        /**
         * Shared answer for a null arm or when neither layer owns the arm.
         */
        private static final ArmPoseOwnership NONE = new ArmPoseOwnership(ArmPoseLayer.NONE, false, false);
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    // Shared counter that gives each instance a unique id for debug output.
    private static final AtomicInteger NEXT_DEBUG_INSTANCE_ID = new AtomicInteger();

    /**
     * Default blend-out and blend-in lengths in timer units. The SLOW values divide each tick's
     * delta, so a 0.28 blend-out drained at 1.8 takes 0.28 × 1.8 = 0.504 seconds of real time,
     * while blend-in at 1.0 drains at the delta's own rate.
     */
    private static final float BLEND_OUT_SECONDS = 0.28F;
    private static final float BLEND_IN_SECONDS = 0.20F;
    private static final float BLEND_OUT_SLOW = 1.8F;
    private static final float BLEND_IN_SLOW = 1.0F;

    /**
     * Fixed translation offsets added in matrixFromSample after any axis swap; both are zero here.
     */
    private static final float ANIM_POS_X_OFFSET = 0.0F;
    private static final float ANIM_POS_Z_OFFSET = 0.0F;

    /**
     * Timeline effects whose name starts with this prefix set the playback speed from the text
     * after it, for example "anim_speed_1,5".
     */
    private static final String ANIM_SPEED_PREFIX = "anim_speed_";

    public enum BlendInEasing {
        BACK,
        SMOOTH,
        STRONG_OUT_BACK
    }
    /**
     * Leading number of an anim_speed_ value: optional sign, digits and an optional fraction with
     * a dot or comma. Example: value "1,5x" matches "1,5", which becomes 1.5 after the comma is
     * replaced.
     */
    private static final Pattern ANIM_SPEED_VALUE_PATTERN = Pattern.compile("^[-+]?\\d+(?:[\\.,]\\d+)?");
    /**
     * Parsed anim_speed_ values are clamped into [0.5, 5.5], so "anim_speed_8" plays at 5.5.
     */
    private static final float MIN_TIMELINE_SPEED = 0.5F;
    private static final float MAX_TIMELINE_SPEED = 5.5F;
    /**
     * Defaults and upper limits for setLoopSpeedParams, which clamps the maximum into [1,
     * LOOP_SPEED_MAX_LIMIT] and the ramp into [0, LOOP_SPEED_RAMP_LIMIT].
     */
    private static final float DEFAULT_LOOP_SPEED_MAX = 2.0F;
    private static final float DEFAULT_LOOP_SPEED_RAMP = 0.6F;
    private static final float LOOP_SPEED_MAX_LIMIT = 1.0F;
    private static final float LOOP_SPEED_RAMP_LIMIT = 1.0F;

    /**
     * Step lengths for arm tuning suppression: each tick moves the alpha toward its target by
     * delta / duration of the remaining gap, so it rises faster (0.18) than it falls (0.48).
     */
    private static final float ARM_TUNING_SUPPRESS_IN_SECONDS = 0.18F;
    private static final float ARM_TUNING_SUPPRESS_OUT_SECONDS = 0.48F;

    /**
     * Default rebase return speed: return progress is the elapsed fraction of the remaining clip
     * times 1.7, so the pose is back on the clip after about 1 / 1.7 ≈ 59% of the time between the
     * start point and the clip end.
     */
    private static final float REBASE_RETURN_SPEED_MULTIPLIER = 1.7F;
    /**
     * Keyframed off-hand visibility flags; whichever of hide and show fired most recently at the
     * sampled time wins.
     */
    private static final String HIDE_OFFHAND_IF_EMPTY_EFFECT = "hide_offhand_if_empty";
    private static final String SHOW_OFFHAND_IF_EMPTY_EFFECT = "show_offhand_if_empty";
    /**
     * Effects that open (either spelling) and close the off-hand window in which a dual-handed
     * clip stays dual-handed while the off-hand holds an item.
     */
    private static final String START_WITH_OFFHAND_EFFECT = "start_here_if_off_hand_item";
    private static final String START_WITH_OFFHAND_EFFECT_ALIAS = "start_if_offhand_item";
    private static final String STOP_WITH_OFFHAND_EFFECT = "stop_if_offhand_item";
    /**
     * Reset values used by stop, beginBlendOut and the overlap setters.
     */
    private static final float BLEND_OUT_DEFAULT_SLOW = 1.8F;
    private static final float DEFAULT_BLEND_IN = 0.2F;
    private static final float DEFAULT_BLEND_OUT_DURATION = 0.28f;
    private static final float DEFAULT_OVERLAP_BLEND_IN_DURATION = 0.2f;

    // === Motion State ===
    // Current playback
    private AnimationClip currentClip;
    /**
     * Unique per instance, taken from the shared counter at construction.
     */
    private final int debugInstanceId = NEXT_DEBUG_INSTANCE_ID.incrementAndGet();
    /**
     * Keyframe clock of the current clip; it is wrapped on loops and clamped to the clip length
     * when holding the last frame.
     */
    private float currentTime;
    private float prevTime;
    /**
     * Incremented by every playInternal; continuing variations restore the previous id so the
     * overlay mask bound to it survives.
     */
    private long playbackId;
    /**
     * Clip time at which the current playback began, after start-time normalisation.
     */
    private float playbackEntryTime;
    /**
     * Clock passed to keyframe expression evaluation. It can differ from currentTime: playAtTime
     * seeds it with the raw unwrapped start time and variations set it from their caller, and it
     * is reset with currentTime on a loop wrap.
     */
    private float expressionTime;
    private float prevExpressionTime;
    private boolean isPlaying;
    /**
     * Set when tick reaches the end of a non-looping clip (or one told to stop after the current
     * pass); beginBlendOut reads it to decide on a smooth blend-out.
     */
    private boolean currentClipFinishedNaturally;
    /**
     * Hide-offhand-after-finish chain: the armed target clip becomes a per-clip flag when that
     * clip is played, and turns into the latch on a natural finish. The latch keeps the empty
     * off-hand hidden even after currentClip is cleared, until the next play or stop.
     */
    private AnimationClip hideOffhandAfterNaturalFinishTarget;
    private boolean hideOffhandAfterNaturalFinishForCurrentClip;
    private boolean hideOffhandAfterNaturalFinishLatched;

    // Blend out of previous pose
    private float blendRemaining;
    /**
     * Previous-tick value of blendRemaining (seconds of blend-out left) for render interpolation;
     * while smoothBlendOut is set, a positive previous value alone keeps the blend-out render
     * interval alive.
     */
    private float prevBlendRemaining;
    /**
     * Seconds of blend-in left and its previous-tick value; the blend-in weight is 1 - remaining /
     * blendInDuration before easing.
     */
    private float blendInRemaining;
    private float prevBlendInRemaining;
    /**
     * End pose captured by beginBlendOut; during blend-out each bone returns from this sample
     * toward identity, or slides down when its arm is withdrawing.
     */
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
    /**
     * Rebase state: when active, clip samples are shifted so the clip continues from rebaseFrom
     * instead of from its own origin; with return-to-origin the shift fades out as the clip
     * progresses from rebaseStartTime.
     */
    private boolean rebaseActive;
    private boolean rebaseReturnToOrigin;
    private float rebaseStartTime;
    private float rebaseReturnSpeedMultiplier = REBASE_RETURN_SPEED_MULTIPLIER;
    /**
     * One-shot overrides consumed by the next rebased play: return speed, source arm and a flag
     * forcing both arms to be captured.
     */
    private Float nextRebaseReturnSpeedMultiplier;
    private HumanoidArm nextRebaseSourceArm;
    private boolean nextRebaseUseBothArms;

    // dynamic blend-in from a source pose that keeps progressing
    private boolean blendInFromActive;
    /**
     * Dynamic blend-in: the outgoing clip keeps advancing on its own clock (blendInTime) and is
     * sampled each frame as the blend source, instead of a frozen snapshot.
     */
    private boolean blendInDynamic;
    private AnimationClip blendInClip;
    private float blendInTime;
    private float blendInPrevTime;
    private float blendInSpeedMultiplier = 1.0F;
    // cross-fade between two in-progress clip poses (variation blend)
    /**
     * Scoped crossfade between variation branches. When set, it is sampled instead of the
     * current clip's tracks.
     */
    private TimelineCrossfade<Sample> variationBlend;

    // Arm targeting
    private HumanoidArm activeArm;
    /**
     * Snapshot of activeArm taken when the clip started; setActiveArm during playback changes only
     * activeArm, so these still name the arm the clip began on.
     */
    private HumanoidArm clipArm;
    private boolean clipArmFilter;

    // === Blend State ===
    private HumanoidArm blendArm;
    /**
     * Arm whose bones blend out, and whether blend-out is limited to it; the filter is off when
     * the clip was dual-handed at the moment blend-out began.
     */
    private boolean blendArmFilter;
    private float blendOutDuration = BLEND_OUT_SECONDS;
    private float blendInDuration = BLEND_IN_SECONDS;
    /**
     * When set, blend-in drains with real tick seconds instead of animation delta, and a positive
     * previous remaining value keeps the render interval one extra tick.
     */
    private boolean blendInRealTime;
    private boolean nextBlendInRealTime;
    private float blendOutSlow = BLEND_OUT_SLOW;
    /**
     * Smooth blend-out uses smoothStep easing instead of easeOutBack and keeps its render interval
     * alive while the previous remaining value is positive.
     */
    private boolean smoothBlendOut;
    /**
     * Arm that slides down during the return and how far; sampleReturn moves that arm's non-item
     * bones down by withdrawalDistance × progress.
     */
    private HumanoidArm withdrawingArm;
    private float withdrawalDistance;
    /**
     * Downward model offset that puts an arm out of view; configureArmWithdrawal divides it by the
     * overlay influence.
     */
    private static final float HIDDEN_ARM_DISTANCE = 48.0F;
    /**
     * Blend-out duration applied only if the clip finishes naturally; playInternal, stop and
     * beginBlendOut all clear it.
     */
    private Float smoothBlendOutOnFinish;
    private BlendInEasing blendInEasing = BlendInEasing.SMOOTH;
    /**
     * Staged values consumed by the next playInternal (blend-in) or beginBlendOut (blend-out);
     * null means use the default.
     */
    private Float nextBlendInDuration;
    private Float nextBlendOutDuration;
    private Float nextBlendOutSlow;
    private BlendInEasing nextBlendInEasing;

    // Flags
    private boolean stopAfterCurrent;
    /**
     * Makes a non-looping clip wrap at its end until stopAfterCurrent or a new play clears it.
     */
    private boolean forceLoop;
    private float speedMultiplier = 1.0f;
    /**
     * Scales anim_speed_ timeline speeds of the primary and overlap clips; the plain
     * speedMultiplier is ignored while such an effect is active.
     */
    private float timelineSpeedScale = 1.0f;
    /**
     * While set, the primary clock does not advance and render code samples at time 0, so the clip
     * starts only once its blend-in has finished.
     */
    private boolean preBlendInActive;
    /**
     * Holding keeps the clock at the clip end instead of finishing; releaseHold sets
     * holdReleasePending so the next end-of-clip check lets it finish.
     */
    private boolean holdOnLastFrame;
    private boolean holdReleasePending;
    /**
     * Set by a mid-tick loop handoff so the following tick spends no animation time, since the
     * handoff already placed the clock at this tick's remainder.
     */
    private boolean exactLoopHandoffConsumesTick;
    /**
     * Set on a loop wrap; tick clears it again at the end of the same tick whenever an active arm
     * is set.
     */
    private boolean hasLooped;
    /**
     * Set by stopWithoutClear so the next applyTransformations that finds playback finished leaves
     * the parts' transforms in place once.
     */
    private boolean skipClearOnStop;

    // === Arm Management ===
    private HumanoidArm pendingClearArm;
    /**
     * Arm clear and skip requests are stamped with tickCounter and honoured only during that tick;
     * applyTransformations drops them once the counter has moved on.
     */
    private int pendingClearArmTick = -1;
    private HumanoidArm pendingSkipArm;
    private int pendingSkipArmTick = -1;
    /**
     * Arm skipped for the whole playback; taken from the staged next value by playInternal,
     * otherwise reset to null.
     */
    private HumanoidArm forcedSkipArm;
    private HumanoidArm nextForcedSkipArm;
    private boolean nextForcedSkipArmSet;
    /**
     * Per-arm blend-in timers started by requestBlendInArm, drained by animation delta in
     * tickArmBlend and multiplied into the blend-in weight of that arm's bones.
     */
    private float leftArmBlendRemaining;
    private float leftArmBlendPrevRemaining;
    private float rightArmBlendRemaining;
    private float rightArmBlendPrevRemaining;
    /**
     * Advanced once per tick; the stamp that arm clear and skip requests are compared against.
     */
    private int tickCounter;
    // ignore animation progress; keep pose static
    private boolean frozen;
    /**
     * Axis conventions for the legacy matrix path: javaBlock negates and swaps Y and Z in both
     * translation and Euler rotation, swapTranslationYZ only swaps translation Y and Z, and
     * mirrorX conjugates the matrix with an X flip.
     */
    private boolean swapTranslationYZ;
    private boolean javaBlock;
    private boolean mirrorX;
    private float loopSpeedBoost = 1f;
    private float loopSpeedMax = DEFAULT_LOOP_SPEED_MAX;
    private float loopSpeedRamp = DEFAULT_LOOP_SPEED_RAMP;
    /**
     * Makes every dual-handed check false, so this handler always treats clips as one-handed.
     */
    private boolean ignoreDualHanded;
    /**
     * When set, applyTransformations skips every left- or right-sided bone of the primary clip.
     */
    private boolean suppressArmTracks;
    /**
     * Pause stops the primary clock; blend timers keep running.
     */
    private boolean paused;

    // === Compatibility Only ===
    // Separate compat-only continuation clip kept on the source arm.
    private HumanoidArm pendingOverlapSourceArm;
    /**
     * Secondary overlap clip: a second clip on its own clock, normally driving one arm
     * (overlapArm) while the primary clip drives the other.
     */
    private AnimationClip overlapClip;
    private float overlapTime;
    private float overlapPrevTime;
    private float overlapSpeedMultiplier = 1.0f;
    private float overlapBlendRemaining;
    private float overlapPrevBlendRemaining;
    private HumanoidArm overlapArm;
    /**
     * Paused overlap clips hold their time; clearSecondaryClipWithBlendOut pauses the clip while
     * it fades out.
     */
    private boolean overlapPaused;
    /**
     * Compatibility idle mode: the overlap clip stands in as the visible source when no primary
     * clip is active, and it is preferred as the capture source for rebases and blend-ins.
     */
    private boolean overlapCompatIdle;
    /**
     * Set when the overlap was preserved from a dual-handed clip, so it drives only its own arm.
     */
    private boolean overlapDualHandedSuppressed;
    /**
     * A pinned overlap survives primary interruptions (stop, resetImmediate, immediate blend-out)
     * and is not replaced by playInternal's overlap preservation.
     */
    private boolean secondaryClipPinned;
    /**
     * Pose captured when an overlap clip starts with blend-from-current; its bones fade from this
     * pose over overlapBlendInDuration.
     */
    private final Map<String, Sample> overlapBlendFrom = new HashMap<>();
    private float overlapBlendInRemaining;
    private float overlapPrevBlendInRemaining;
    private float overlapBlendInDuration = BLEND_IN_SECONDS;

    /**
     * Arm tuning suppression alpha and its previous-tick value: 0 means full tuning, 1 fully
     * suppressed; getArmTuningFactor returns 1 minus its eased value.
     */
    private float armTuningSuppressAlpha;
    private float prevArmTuningSuppressAlpha;
    /**
     * Latched at play time when the trigger arm's tool profile asks to keep trigger-arm tuning, so
     * the decision holds even if the held item changes during the clip.
     */
    private boolean latchedKeepTriggerArmTuning;
    private PunchyTuningConfig.CustomFlags overlapCustomFlags;
    private HumanoidArm latchedTriggerArm;
    private String lastCompatIdleSnapshot = "";

    public PunchyTuningConfig.CustomFlags getOverlapCustomFlags() { return overlapCustomFlags; }

    public int getDebugInstanceId() { return debugInstanceId; }

    /**
     * Flags are stored after the call because setSecondaryClipAtTime resets overlapCustomFlags to
     * null.
     */
    public void setSecondaryClipAtTimeWithFlags(AnimationClip clip, HumanoidArm arm, float speedMultiplier,
            float startTime, PunchyTuningConfig.CustomFlags flags) {
        setSecondaryClipAtTime(clip, arm, speedMultiplier, startTime);
        this.overlapCustomFlags = flags;
    }

    /**
     * Same ordering as above: the blend-from-current setup clears overlapCustomFlags, so the flags
     * are written last.
     */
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

    /**
     * Convenience overloads all end in playInternal with forced blend-in off: no blend-in source
     * is captured, and blend-in is skipped whenever a clip is already playing or blending out.
     */
    public void play(AnimationClip clip, float speedMultiplier, boolean skipBlendIn, boolean holdOnLastFrame) {
        playInternal(clip, speedMultiplier, skipBlendIn, holdOnLastFrame, false);
    }

    /**
     * Starts the clip and then moves its clock to startTime: looping clips wrap into [0, length),
     * others clamp into [0, length], and zero-length clips start at 0. Example: a looping clip of
     * length 2.0 started at 5.0 begins at 1.0, and at -0.5 begins at 1.5. expressionTime keeps the
     * raw value, and preBlendInActive is cleared so the clock runs immediately even while blend-in
     * fades.
     */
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

    /**
     * Hard-cut form of the handoff: blend seconds of zero skip the crossfade.
     */
    public boolean handoffToLoopAtCurrentTick(AnimationClip loopClip, float loopSpeedMultiplier, float baseDeltaSeconds, float animationSpeed) {
        return handoffToLoopAtCurrentTick(loopClip, loopSpeedMultiplier, baseDeltaSeconds, animationSpeed, 0.0F);
    }

    /**
     * Starts a mid-tick loop handoff and advances the target enough to cover the
     * current-tick remainder.
     */
    public boolean handoffToLoopAtCurrentTick(AnimationClip loopClip, float loopSpeedMultiplier,
            float baseDeltaSeconds, float animationSpeed, float blendSeconds) {
        // Refuses when nothing is playing or the clock is held, since there would be no tick
        // advance to carry over into the loop.
        if (loopClip == null || currentClip == null || !isPlaying || paused || frozen) {
            return false;
        }
        float sourceLength = currentClip.getLength();
        if (sourceLength <= 0.0F) {
            return false;
        }
        // Current playback carries tick phase; any wrap remainder is spent on the loop.
        float sourceDelta = computeCurrentClipAnimDelta(baseDeltaSeconds, animationSpeed);
        // Amount this tick's advance would pass the clip end. Example: length 1.0, time 0.95,
        // delta 0.1 gives overflow 0.05; a clip still more than 0.0001 short of its end is left to
        // finish normally.
        float overflow = currentTime + sourceDelta - sourceLength;
        if (overflow < -0.0001F) {
            return false;
        }
        if (blendSeconds > 0.0F) {
            // Converts the overflow from source clip time back to seconds and then into loop clip
            // time at the loop's own speed. Example: overflow 0.05 with sourceDelta 0.1 and base
            // delta 0.05 is 0.025 seconds, re-expressed through computeAnimDelta for the loop
            // clip.
            float overflowSeconds = Math.max(0.0F, overflow) * baseDeltaSeconds / Math.max(0.000001F, sourceDelta);
            overflow = computeAnimDelta(loopClip, 0.0F, overflowSeconds, animationSpeed,
                    loopSpeedMultiplier);
            // The staged duration, easing and real-time flag are read inside playInternal, which
            // playVariationAtTime calls, so they must be set first; setLooping comes after because
            // playInternal resets forceLoop.
            setBlendInDurationNext(blendSeconds);
            setBlendInEasingNext(BlendInEasing.SMOOTH);
            setBlendInRealTimeNext();
            playVariationAtTime(loopClip, loopSpeedMultiplier, false, 0.0F, 0.0F, false);
            setLooping(true);
        } else {
            // Hard cut: the loop starts immediately with no blend-in.
            playInternal(loopClip, loopSpeedMultiplier, true, false, false);
        }
        float loopLength = loopClip.getLength();
        if (loopLength > 0.0F) {
            // Wraps the carried-over time into the loop length (negative values move up by one
            // length); a zero-length loop starts at 0.
            overflow %= loopLength;
            if (overflow < 0.0F) {
                overflow += loopLength;
            }
        } else {
            overflow = 0.0F;
        }
        // Previous clocks start at 0 so render interpolation runs from the loop start to the
        // carried-over time; the flag makes the next tick add no further time because this tick's
        // remainder is already spent.
        currentTime = overflow;
        prevTime = 0.0F;
        expressionTime = overflow;
        prevExpressionTime = 0.0F;
        preBlendInActive = false;
        exactLoopHandoffConsumesTick = true;
        return true;
    }

    /**
     * Same start-time normalisation as playAtTime, but entered through the dynamic blend-in path
     * so the outgoing clip keeps moving as the fade source.
     */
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
        // Variation without an entering arm: every bone crossfades from the outgoing pose.
        playVariationAtTime(clip, speedMultiplier, holdOnLastFrame, startTime, startExpressionTime,
                continuingAction, null);
    }

    public void playVariationAtTime(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame,
            float startTime, float startExpressionTime, boolean continuingAction, HumanoidArm enteringArm) {
        // Plain variation: an entering arm gets the incoming clip's pose directly as its crossfade
        // source, without the slide from below.
        playVariationAtTime(clip, speedMultiplier, holdOnLastFrame, startTime, startExpressionTime,
                continuingAction, enteringArm, false);
    }

    public void playVariationAtTimeWithArmEntrance(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame,
            float startTime, float startExpressionTime, boolean continuingAction, HumanoidArm enteringArm) {
        // As the variation above, but the entering arm's non-item bones start 48 units lower and
        // rise into place while the crossfade runs.
        playVariationAtTime(clip, speedMultiplier, holdOnLastFrame, startTime, startExpressionTime,
                continuingAction, enteringArm, true);
    }

    private void playVariationAtTime(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame,
            float startTime, float startExpressionTime, boolean continuingAction, HumanoidArm enteringArm,
            boolean enterFromBelow) {
        // Blocked clips are ignored entirely, leaving the current playback untouched.
        if (clip == null || PunchyAnimationManager.shouldBlockClip(clip, activeArm)) return;
        // The outgoing clock, clip, loop policy and playback id are read before
        // playAtTimeWithBlendFromCurrent overwrites them, since the source pose must keep sampling
        // the old clip at its old phase.
        TimelineCrossfade<Sample> transition = variationBlend;
        AnimationClip outgoing = currentClip;
        float outgoingTime = currentTime;
        float outgoingExpressionTime = expressionTime;
        boolean outgoingPlaying = isPlaying && outgoing != null;
        VariationLoopPolicy outgoingLoopPolicy = variationLoopPolicy;
        long outgoingPlaybackId = playbackId;

        playAtTimeWithBlendFromCurrent(clip, speedMultiplier, holdOnLastFrame, startTime);
        // A continuing action keeps the outgoing playback id, so an overlay mask bound to that id
        // stays in effect across the variation.
        if (continuingAction && outgoingPlaying) {
            playbackId = outgoingPlaybackId;
        }
        // The caller's expression clock replaces the raw start time that playAtTime stored.
        expressionTime = startExpressionTime;
        prevExpressionTime = startExpressionTime;
        // A crossfade already running is reused; shifting its timeline by the gap between the
        // outgoing and new clocks keeps its moving source at the same phase relative to the new
        // clip.
        if (transition != null) transition.shiftTimeline(outgoingTime - currentTime, outgoingExpressionTime - expressionTime);

        if (transition == null) {
            // Copied because blendInFrom is cleared when blend-in completes or the next clip
            // starts, while this source pose may still be sampled afterwards.
            Map<String, Sample> captured = Map.copyOf(blendInFrom);
            TimelineCrossfade.Pose<Sample> source;
            if (outgoingPlaying) {
                // The outgoing clip is sampled at crossfade time plus the offset between the two
                // timelines. Example: outgoing at 0.8 and new clip starting at 0.2 gives offset
                // 0.6, so a sample request at 0.3 reads the outgoing clip at 0.9. Bones the
                // outgoing clip lacks fall back to the captured visible samples.
                TimelineCrossfade.Pose<Sample> moving = variationPose(outgoing, outgoingTime - currentTime,
                        outgoingExpressionTime - expressionTime, outgoingLoopPolicy);
                Set<String> sourceTracks = new HashSet<>(moving.tracks());
                sourceTracks.addAll(captured.keySet());
                source = new TimelineCrossfade.Pose<>(sourceTracks,
                        (bone, time, evalTime) -> moving.tracks().contains(bone)
                                ? moving.sampler().sample(bone, time, evalTime)
                                : captured.get(bone));
            } else {
                // With no outgoing clip playing, the source is the frozen captured pose only.
                source = new TimelineCrossfade.Pose<>(captured.keySet(),
                        (bone, time, evalTime) -> captured.get(bone));
            }
            // Bones missing from a pose fall back to identity, and poses are mixed with
            // blendBetweenSamples.
            transition = new TimelineCrossfade<>(source, Sample::identity, this::blendBetweenSamples);
        }

        // Incoming pose runs on the new clip's own clock with no offset and uses the policy object
        // playInternal just installed.
        TimelineCrossfade.Pose<Sample> incoming = variationPose(clip, 0.0F, 0.0F, variationLoopPolicy);
        // For a fresh action entering on one arm, that arm's bones (from either pose) get the
        // incoming clip's own pose as their source, so the arm appears in its new pose instead of
        // crossfading out of the other pose.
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
                // Item grip and held-item bones are never lowered, only the arm chain.
                return enterFromBelow && !isItemGripOrHeldItemBone(bone)
                        ? translateSampleDown(sample, HIDDEN_ARM_DISTANCE)
                        : sample;
            }));
        }
        // Starts the crossfade toward the incoming pose over the blend-in duration that
        // playInternal just resolved.
        transition.retarget(incoming, blendInDuration);
        variationBlend = transition;
        // The crossfade replaces the dynamic blend-in source; applyTransformations uses a blend-in
        // weight of 1 while variationBlend is set.
        blendInDynamic = false;
        blendInClip = null;
        preBlendInActive = false;
    }

    /**
     * Builds a crossfade pose for a clip: requested times are shifted by the offsets, negative
     * times clamp to 0, and past the end the pose wraps both clocks when the policy loops or
     * clamps the keyframe clock at the length otherwise. Example: length 1.0 looping, time 1.3
     * samples at 0.3. The policy is read at sample time, not capture time.
     */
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

    /**
     * Rebases from this handler's own visible pose without returning to the clip's authored pose.
     */
    public void playAtTimeRebasedFromCurrent(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame, float startTime) {
        playAtTimeRebasedFromCurrentInternal(clip, speedMultiplier, holdOnLastFrame, startTime, false);
    }

    /**
     * Rebases from this handler's own visible pose and fades the offset out as the clip
     * progresses.
     */
    public void playAtTimeRebasedFromCurrentReturnToOrigin(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame, float startTime) {
        playAtTimeRebasedFromCurrentInternal(clip, speedMultiplier, holdOnLastFrame, startTime, true);
    }

    /**
     * Rebases a new clip on this handler from the pose another handler currently shows; a null or
     * same handler falls back to the self-rebase. The source's clock and rebase state are
     * snapshotted before playback restarts here, and the result always returns to origin when
     * anything was captured.
     */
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
        // Source arm: the source clip's start arm if it had one, otherwise its current active arm;
        // null captures bones of both sides.
        HumanoidArm previousArm = sourceHandler.clipArmFilter ? sourceHandler.clipArm : sourceHandler.activeArm;
        float previousTime = sourceHandler.currentTime;
        float previousExpressionTime = sourceHandler.expressionTime;
        boolean previousActive = previousClip != null
                && (sourceHandler.isPlaying || sourceHandler.hasBlendOutRenderInterval());

        // Starts with blend-in skipped, since the rebase itself carries the pose over.
        playAtTime(clip, speedMultiplier, true, holdOnLastFrame, startTime);
        rebaseFrom.clear();
        rebaseOrigin.clear();
        rebaseActive = false;
        rebaseReturnToOrigin = false;
        rebaseStartTime = startTime;
        // A staged return speed is consumed once; otherwise the default 1.7 applies.
        float returnSpeedMultiplier = nextRebaseReturnSpeedMultiplier != null
                ? Math.max(0.01f, nextRebaseReturnSpeedMultiplier)
                : REBASE_RETURN_SPEED_MULTIPLIER;
        rebaseReturnSpeedMultiplier = returnSpeedMultiplier;
        nextRebaseReturnSpeedMultiplier = null;

        // No live source pose or no clip: the clip plays without rebase.
        if (!previousActive || clip == null) {
            return;
        }

        // For each target bone, from is what the source shows now and origin is the target clip's
        // own sample at the start time; later samples are shifted by the difference so the clip
        // begins exactly on the visible pose.
        for (Map.Entry<String, BoneTrack> entry : clip.getTracks().entrySet()) {
            String boneName = entry.getKey();
            BoneTrack targetTrack = entry.getValue();
            if (targetTrack == null) {
                continue;
            }
            HumanoidArm boneArm = resolveBoneArm(boneName);
            // Bones on the side opposite the source arm are left un-rebased; unsided bones are
            // always captured.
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
        // Rebase is active only if at least one bone was captured.
        rebaseActive = !rebaseFrom.isEmpty();
        rebaseReturnToOrigin = rebaseActive;
    }

    /**
     * Self-rebase: the source is this handler's previous clip at its previous time, including any
     * rebase it was already applying. The source arm comes from the staged next arm, then the
     * clip's start arm, then the active arm; the both-arms flag forces null, meaning every bone.
     */
    private void playAtTimeRebasedFromCurrentInternal(AnimationClip clip,
                                                      float speedMultiplier,
                                                      boolean holdOnLastFrame,
                                                      float startTime,
                                                      boolean returnToOrigin) {
        // Previous rebase maps are copied because playAtTime below clears the live ones, and the
        // source samples must still reapply them.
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
        // With no live primary, a compat idle overlap becomes the source, sampled on its own clock
        // without any rebase of its own.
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
            previousRebaseReturnSpeedMultiplier = REBASE_RETURN_SPEED_MULTIPLIER;
            previousActive = true;
        }

        // Starts with blend-in skipped; the rebase carries the pose.
        playAtTime(clip, speedMultiplier, true, holdOnLastFrame, startTime);
        rebaseFrom.clear();
        rebaseOrigin.clear();
        rebaseActive = false;
        rebaseReturnToOrigin = false;
        rebaseStartTime = startTime;
        float returnSpeedMultiplier = nextRebaseReturnSpeedMultiplier != null
                ? Math.max(0.01f, nextRebaseReturnSpeedMultiplier)
                : REBASE_RETURN_SPEED_MULTIPLIER;
        rebaseReturnSpeedMultiplier = returnSpeedMultiplier;
        nextRebaseReturnSpeedMultiplier = null;

        // Replaying the same clip needs no rebase, since its pose already matches.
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
        // Return to origin only when the caller asked for it.
        rebaseReturnToOrigin = rebaseActive && returnToOrigin;
    }

    /**
     * Resolves what is on screen for one bone of the previous state, in order: the compat idle
     * overlap when it owns the bone's arm (item bones excluded), identity with no previous clip,
     * the in-progress smooth return when the previous clip is this handler's clip blending out,
     * identity when the clip lacks the bone, and otherwise the previous track with its captured
     * rebase reapplied.
     */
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
        // During a smooth blend-out of this handler's own clip, the visible pose is the eased
        // return from the captured end pose, not the clip's frozen track.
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

    /**
     * Reproduces a previous bone sample as it was shown, using the captured rebase state instead
     * of the live fields, which the new play has already cleared. With return-to-origin the
     * rebased pose fades toward the plain sample by the captured return progress.
     */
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

    /**
     * Return progress for captured rebase values: the fraction of time past the start point,
     * scaled by the speed multiplier, clamped and eased with easeOutCubic. Example: length 2,
     * start 0.5, evalTime 1.0, multiplier 1.7 gives (0.5 / 1.5) × 1.7 ≈ 0.567 and eased 1 - 0.433³
     * ≈ 0.919. A zero-length clip counts as fully returned.
     */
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

    /**
     * Starts a clip with a forced blend-in from the visible pose of the source arm. When the
     * previous clip was still live and no variation crossfade was running, that clip keeps
     * advancing from its old time and speed as a moving blend source; otherwise the static
     * captured samples are used.
     */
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
        // Capture happens before playInternal, which resets the clock and rebase state this
        // capture reads.
        captureVisibleArmSamplesForBlendIn(resolveVisibleSourceArm(), clip);
        playInternal(clip, speedMultiplier, false, holdOnLastFrame, true);
        // currentClip differs from clip when playInternal refused a blocked clip, and then no
        // dynamic source is set up.
        if (previousPlaying && currentClip == clip && !outgoingVariationBlend) {
            blendInDynamic = true;
            blendInClip = previousClip;
            blendInTime = previousTime;
            blendInPrevTime = previousPrevTime;
            blendInSpeedMultiplier = previousSpeedMultiplier;
            // A zero blend-in (for example a staged duration of 0) has nothing to fade, so the
            // dynamic source is dropped.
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

    /**
     * Starts a clip with a forced blend-in from a static snapshot: the compat idle overlap's
     * visible arm pose when idle, otherwise every track of the live current clip sampled at
     * currentTime on one clock with no rebase or arm filter, otherwise no source (fade from
     * identity).
     */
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

    /**
     * Common start for every play path. It resets clocks, blend, rebase and loop state, consumes
     * the staged next values, decides whether the outgoing one-handed clip survives as an overlap,
     * and notifies the movement state machine for action clips. Any state a caller sets
     * afterwards, such as start time or looping, must come after this call.
     */
    private void playInternal(AnimationClip clip,
                              float speedMultiplier,
                              boolean skipBlendIn,
                              boolean holdOnLastFrame,
                              boolean forceBlendIn) {
        // Cleared first so a handoff flag from an earlier playback cannot swallow the next tick;
        // the loop handoff sets it again after this returns.
        exactLoopHandoffConsumesTick = false;
        // Blocked clips leave everything untouched except the staged real-time flag, which would
        // otherwise leak into the next play.
        if (PunchyAnimationManager.shouldBlockClip(clip, activeArm)) {
            nextBlendInRealTime = false;
            return;
        }
        // When idle with a compat idle overlap on screen, even plain play calls blend in from that
        // overlap pose.
        if (!forceBlendIn && shouldForceBlendInFromVisibleSource()) {
            captureVisibleArmSamplesForBlendIn(resolveVisibleSourceArm(), clip);
            forceBlendIn = blendInFromActive;
        }
        // A new clip cancels any variation crossfade, pending smooth finish and arm withdrawal.
        variationBlend = null;
        smoothBlendOutOnFinish = null;
        withdrawingArm = null;
        variationLoopPreviousExpressionOffset = 0.0f;
        variationLoopPreviousTimeOffset = 0.0f;

        // detect an arm change before clipArm / clipArmFilter are overwritten and keep the
        // outgoing arm's clip as an overlap
        boolean preserveOverlap = false;
        HumanoidArm preserveOverlapArm = null;
        // Overlap preservation, unless an overlap is pinned. Going from a dual-handed clip to a
        // one-handed one keeps the old clip on the arm opposite the new target, with its
        // dual-handed effect suppressed so it drives only that arm. Switching arms with a
        // one-handed clip keeps the old clip running on its previous arm.
        if (!secondaryClipPinned && !preserveOverlap) {
            // A source arm recorded by setActiveArm or prepareOverlapBlendOut wins, since by now
            // activeArm may already name the new arm.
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

        // Blend-in is skipped when asked, or when a clip is live or blending out and no forced
        // source was captured: replacing a running clip without a captured pose switches directly.
        boolean effectiveSkip = skipBlendIn || (!forceBlendIn && (isPlaying || hasBlendOutRenderInterval()));
        // The hide-offhand latch ends with the previous clip; the armed target is consumed and
        // applies only if it is the clip now starting.
        hideOffhandAfterNaturalFinishLatched = false;
        hideOffhandAfterNaturalFinishForCurrentClip = clip != null && clip == hideOffhandAfterNaturalFinishTarget;
        hideOffhandAfterNaturalFinishTarget = null;
        currentClip = clip;
        // A forced skip arm lasts for exactly one playback.
        if (nextForcedSkipArmSet) {
            forcedSkipArm = nextForcedSkipArm;
            nextForcedSkipArm = null;
            nextForcedSkipArmSet = false;
        } else {
            forcedSkipArm = null;
        }
        // When the off-hand holds an item, a clip with dual-handed effects can start at its first
        // off-hand start marker instead of 0.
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
            blendInDuration = DEFAULT_BLEND_IN;
        }
        if (nextBlendInEasing != null) {
            blendInEasing = nextBlendInEasing;
            nextBlendInEasing = null;
        } else {
            blendInEasing = BlendInEasing.SMOOTH;
        }
        // Remaining and previous values are both set to the full duration so the first rendered
        // frame has blend-in weight 0.
        blendInRemaining = effectiveSkip ? 0.0f : blendInDuration;
        prevBlendInRemaining = effectiveSkip ? 0.0f : blendInDuration;
        blendInRealTime = nextBlendInRealTime;
        nextBlendInRealTime = false;
        blendFrom.clear();
        blendArm = null;
        blendArmFilter = false;
        // A forced blend-in keeps the samples its caller captured just before this call.
        if (!forceBlendIn) {
            blendInFrom.clear();
            blendInFromActive = false;
        }
        // A dual-handed clip that blends in seeds missing off-hand bones with its own start pose
        // when the off-hand is empty, so the hidden empty arm appears at its start pose instead of
        // growing from identity.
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
        // The clock stays at the start until blend-in finishes.
        preBlendInActive = !effectiveSkip && blendInRemaining > 0;
        this.holdOnLastFrame = holdOnLastFrame;
        // The crossfade loop flag follows the clip's own loop setting; holding on the last frame
        // disables wrapping.
        variationLoopPolicy = new VariationLoopPolicy(clip != null && clip.isLoop() && !holdOnLastFrame);
        holdReleasePending = false;
        paused = false;
        // Snapshot of the arm this clip starts on; later setActiveArm calls during playback leave
        // it alone.
        clipArm = activeArm;
        clipArmFilter = activeArm != null;
        // Must come after isPlaying and currentClip are set, because the latch check returns early
        // without them.
        latchCompatKeepTriggerArmState();
        clearArmBlend();
        // Action clips on a known arm notify the movement state machine; equip and idle-family
        // clips do not.
        if (clip != null && activeArm != null && !isEquipClip(clip)
                && !isIdleLikeClip(clip)) {
            MovementStateMachine.get().triggerActionAnimation(activeArm);
        }
    }

    /**
     * Switching arms during a one-handed clip records the old arm as the overlap source for the
     * next playInternal. While idle, the clip start arm follows the new arm too.
     */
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

    /**
     * Arms the hide-offhand-after-finish flag for one specific clip; it takes effect only if that
     * clip is the next one played.
     */
    public void hideOffhandIfEmptyAfterNaturalFinish(AnimationClip clip) {
        hideOffhandAfterNaturalFinishTarget = clip;
    }

    /**
     * Remembers the arm of the running one-handed clip as overlap source when a clip
     * for the other arm is about to start.
     */
    public void prepareOverlapBlendOut(HumanoidArm newArm, AnimationClip newClip) {
        // Only a live one-handed clip whose arm differs from the incoming clip's arm is recorded.
        if (!isPlaying || currentClip == null || newArm == null || newClip == null) return;
        if (isDualHandedActive(currentClip, currentTime)) return;
        HumanoidArm previousArm = clipArmFilter ? clipArm : activeArm;
        if (previousArm == null || previousArm == newArm) return;
        pendingOverlapSourceArm = previousArm;
    }

    /**
     * Clears one arm's transforms during the current tick only; the stamp lets
     * applyTransformations discard the request once tick runs again.
     */
    public void requestClearArm(HumanoidArm arm) {
        this.pendingClearArm = arm;
        this.pendingClearArmTick = tickCounter;
    }

    /**
     * Keeps one arm from being written during the current tick only, without clearing its existing
     * transforms.
     */
    public void requestSkipArm(HumanoidArm arm) {
        this.pendingSkipArm = arm;
        this.pendingSkipArmTick = tickCounter;
    }

    public void clearRequestedArmFilters() {
        pendingClearArm = null;
        pendingClearArmTick = -1;
        pendingSkipArm = null;
        pendingSkipArmTick = -1;
        forcedSkipArm = null;
    }

    /**
     * Staged for the next playInternal only; the separate set flag lets a null arm be staged as
     * well.
     */
    public void setForcedSkipArmForNextPlay(HumanoidArm arm) {
        nextForcedSkipArm = arm;
        nextForcedSkipArmSet = true;
    }

    /**
     * Restarts the per-arm fade for one arm of a live clip: its bones fade in from identity over
     * BLEND_IN_SECONDS, drained by animation delta.
     */
    public void requestBlendInArm(HumanoidArm arm) {
        if (arm == null || currentClip == null || !isPlaying) {
            return;
        }
        setArmBlendRemaining(arm, BLEND_IN_SECONDS);
        setArmBlendPrevRemaining(arm, BLEND_IN_SECONDS);
    }

    public void setSuppressArmTracks(boolean suppressArmTracks) {
        this.suppressArmTracks = suppressArmTracks;
    }

    public void setSecondaryClip(AnimationClip clip, HumanoidArm arm, float speedMultiplier) {
        setSecondaryClipAtTime(clip, arm, speedMultiplier, 0.0f);
    }

    /**
     * Replaces every piece of overlap state with a fresh clip started at startTime clamped into
     * [0, length], resetting pause, compat idle, suppression, custom flags and blend state. A null
     * clip or arm clears the overlap instead.
     */
    public void setSecondaryClipAtTime(AnimationClip clip, HumanoidArm arm, float speedMultiplier, float startTime) {
        if (clip == null || arm == null) {
            clearSecondaryClip();
            return;
        }

        overlapClip = clip;
        overlapArm = arm;
        float clampedStartTime = Mth.clamp(startTime, 0.0f, clip.getLength());
        // A dual-handed overlap uses both arms, so an earlier hide-offhand latch no longer
        // applies.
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
        overlapBlendInDuration = DEFAULT_OVERLAP_BLEND_IN_DURATION;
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
        setSecondaryClipAtTimeWithBlendFromCurrent(clip, arm, speedMultiplier, startTime, false, DEFAULT_OVERLAP_BLEND_IN_DURATION);
    }

    public void setSecondaryClipAtTimeWithBlendFromCurrent(AnimationClip clip,
                                                           HumanoidArm arm,
                                                           float speedMultiplier,
                                                           float startTime,
                                                           boolean armPoseOnlyBlend) {
        setSecondaryClipAtTimeWithBlendFromCurrent(clip, arm, speedMultiplier, startTime, armPoseOnlyBlend, DEFAULT_OVERLAP_BLEND_IN_DURATION);
    }

    /**
     * Starts the overlap and then captures the currently visible pose of the target clip's bones
     * (item bones skipped when armPoseOnlyBlend is set); the overlap fades in from that pose over
     * at least 0.0001 seconds, and with nothing captured there is no fade.
     */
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
            overlapBlendInDuration = DEFAULT_OVERLAP_BLEND_IN_DURATION;
        }
        debugCompatIdle("setSecondaryBlendFromCurrent",
            "clip=" + clipName(clip) + " arm=" + arm + " armOnly=" + armPoseOnlyBlend + " blendFromSize=" + overlapBlendFrom.size());
    }

    /**
     * Freezes the overlap at its current time and fades it to identity; tick drains the fade by
     * delta / 1.8 and clears the overlap when it reaches 0, about 0.504 seconds later.
     */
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
        overlapBlendInDuration = DEFAULT_OVERLAP_BLEND_IN_DURATION;
        overlapPrevBlendRemaining = BLEND_OUT_SECONDS;
        overlapBlendRemaining = BLEND_OUT_SECONDS;
        debugCompatIdle("clearSecondaryBlendOut", "clip=" + clipName(overlapClip) + " arm=" + overlapArm + " compat=" + overlapCompatIdle);
    }

    public void setSecondaryPaused(boolean paused) {
        overlapPaused = paused;
    }

    /**
     * Compat idle is only accepted while an overlap clip and arm exist.
     */
    public void setSecondaryCompatIdle(boolean compatIdle) {
        overlapCompatIdle = compatIdle && overlapClip != null && overlapArm != null;
        debugCompatIdle("setCompatIdle",
            "clip=" + clipName(overlapClip) + " arm=" + overlapArm + " compat=" + overlapCompatIdle);
    }

    public boolean isSecondaryCompatIdle() {
        return overlapCompatIdle && overlapClip != null && overlapArm != null;
    }

    /**
     * Weight of a compat idle overlap: 0 when not in compat idle, 1 once its blend-in is done,
     * otherwise the eased blend-in progress interpolated between ticks.
     */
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

    /**
     * Drops the overlap entirely, including the pin, the latched trigger-arm tuning and the
     * pending overlap source arm.
     */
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
        overlapBlendInDuration = DEFAULT_OVERLAP_BLEND_IN_DURATION;
        pendingOverlapSourceArm = null;
        latchedKeepTriggerArmTuning = false;
        latchedTriggerArm = null;
        overlapCustomFlags = null;
    }

    /**
     * Primary interruptions keep a pinned overlap.
     */
    private void clearSecondaryClipForPrimaryInterrupt() {
        if (!secondaryClipPinned) {
            clearSecondaryClip();
        }
    }

    /**
     * Freezing also zeroes both clocks, and tick keeps them at zero while frozen.
     */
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

    /**
     * Eased blend-out progress: 1 - remaining / duration, with remaining interpolated between
     * ticks. Example: duration 0.28 and 0.07 remaining gives 0.75 before easing. With no blend-out
     * running the result is 1.
     */
    public float getBlendOutProgress(float partialTicks) {
        if (!hasBlendOutRenderInterval()) {
            return 1.0f;
        }
        float blendRem = Mth.lerp(partialTicks, prevBlendRemaining, blendRemaining);
        float t = 1.0f - (blendRem / Math.max(0.0001f, blendOutDuration));
        return Mth.clamp(applyBlendOutEasing(t), 0.0f, 1.0f);
    }

    /**
     * Visible weight of the primary clip: eased blend-in progress times one minus blend-out
     * progress, clamped to [0, 1]; 0 when nothing plays or blends out.
     */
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

    /**
     * The smooth flag keeps the interval alive one extra tick after remaining reaches 0, so the
     * final interpolated frame reaches the end of the return.
     */
    private boolean hasBlendOutRenderInterval() {
        return blendRemaining > 0.0f || (smoothBlendOut && prevBlendRemaining > 0.0f);
    }

    /**
     * Smooth blend-out clamps t and uses smoothStep; otherwise easeOutBack is used on the
     * unclamped value.
     */
    private float applyBlendOutEasing(float t) {
        return smoothBlendOut ? Easing.smoothStep(Mth.clamp(t, 0.0f, 1.0f)) : Easing.easeOutBack(t);
    }

    /**
     * Real-time blend-in keeps its interval for one extra tick in the same way.
     */
    private boolean hasBlendInRenderInterval() {
        return blendInRemaining > 0.0f || (blendInRealTime && prevBlendInRemaining > 0.0f);
    }

    /**
     * Staged source arm and both-arms flag are read and cleared by the next self-rebase.
     */
    public void setRebaseSourceArmForNextPlay(HumanoidArm arm) {
        nextRebaseSourceArm = arm;
    }

    public void setRebaseUseBothArmsForNextPlay(boolean useBothArms) {
        nextRebaseUseBothArms = useBothArms;
    }

    public boolean isRebaseReturnToOriginActive() {
        return rebaseActive && rebaseReturnToOrigin;
    }

    /**
     * Current rebase return progress at the interpolated expression time; 0 when no return is
     * running.
     */
    public float getRebaseReturnToOriginProgress(float partialTicks) {
        if (!rebaseActive || !rebaseReturnToOrigin || currentClip == null) {
            return 0.0f;
        }
        float evalTime = Mth.lerp(partialTicks, prevExpressionTime, expressionTime);
        return resolveRebaseReturnProgress(currentClip, evalTime);
    }

    /**
     * Stops and drops the current clip so the next applyTransformations clears transforms instead
     * of running a blend-out; blend-in and return state is zeroed again after stop.
     */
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

    /**
     * The crossfade loop flag mirrors the wrap decision tick makes, so it is false while stopping
     * after the current pass or holding the last frame.
     */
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

    /**
     * Binds an overlay arm mask to the current clip and playback id. A new mask starts at its
     * target weights; blocked arms snap to 0; other arms fade toward 1 (wanted) or 0 over
     * blendInSeconds.
     */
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

    /**
     * True only while the clip and playback the mask was set for are still current.
     */
    public boolean hasOverlayArmMask() {
        return currentClip != null && currentClip == overlayArmMaskClip && playbackId == overlayArmMaskPlaybackId;
    }

    /**
     * Overlay influence of one arm: 1 with no mask, 0 when blocked, otherwise the interpolated
     * fade weight.
     */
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

    /**
     * Stops both fades at their current values; asking for the current target again is a no-op.
     */
    public void freezeOverlayArmTargets() {
        overlayLeftWeight.target(overlayLeftWeight.current, 0.0f);
        overlayRightWeight.target(overlayRightWeight.current, 0.0f);
    }

    /**
     * An arm is blocked when marked so, or when the foreground handler is playing and its own
     * PRIMARY layer owns that arm.
     */
    private boolean isOverlayArmBlocked(HumanoidArm arm, float partialTicks) {
        if (arm == HumanoidArm.LEFT ? overlayLeftBlocked : overlayRightBlocked) {
            return true;
        }
        return overlayForeground != null
            && overlayForeground.isPlaying()
            && overlayForeground.resolveArmPoseOwnership(arm, partialTicks).layer() == ArmPoseLayer.PRIMARY;
    }

    /**
     * Clears the mask and returns both weights to full influence.
     */
    private void clearOverlayArmMask() {
        overlayArmMaskClip = null;
        overlayForeground = null;
        overlayRightBlocked = false;
        overlayLeftBlocked = false;
        overlayLeftWeight.reset(1.0f);
        overlayRightWeight.reset(1.0f);
    }

    /**
     * Dual-handed state of the live primary clip at its current time.
     */
    public boolean isCurrentDualHandedActive() {
        if (!isPlaying || currentClip == null) {
            return false;
        }
        return isDualHandedActive(currentTime);
    }

    /**
     * With an overlay mask, both arms must be owned through it; otherwise a live or blending-out
     * primary that is dual-handed, or a dual-handed overlap, counts.
     */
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

    /**
     * Primary ownership wins over secondary. With a mask, the primary owns an arm that has mask
     * influence, arm tracks and visible weight. Without one it owns its active arm, its blend-out
     * arm while not playing, or both arms when dual-handed. Failing that, the overlap owns its own
     * arm, or both when dual-handed.
     */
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

    /**
     * Unsided bones count for either arm in isBoneForArm, so any clip containing an unsided bone
     * reports tracks for both arms.
     */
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

    /**
     * Null arguments select the defaults before clamping.
     */
    public void setLoopSpeedParams(Float max, Float ramp) {
        float resolvedMax = max == null ? DEFAULT_LOOP_SPEED_MAX : max;
        float resolvedRamp = ramp == null ? DEFAULT_LOOP_SPEED_RAMP : ramp;
        loopSpeedMax = Mth.clamp(resolvedMax, 1.0f, LOOP_SPEED_MAX_LIMIT);
        loopSpeedRamp = Mth.clamp(resolvedRamp, 0.0f, LOOP_SPEED_RAMP_LIMIT);
    }

    /**
     * One-shot blend-in duration for the next playInternal (stop also consumes it); negative
     * values become 0.
     */
    public void setBlendInDurationNext(float seconds) {
        nextBlendInDuration = Math.max(0.0f, seconds);
    }

    public void setBlendInRealTimeNext() {
        nextBlendInRealTime = true;
    }

    public void setBlendInEasingNext(BlendInEasing easing) {
        nextBlendInEasing = easing == null ? BlendInEasing.SMOOTH : easing;
    }

    /**
     * One-shot blend-out duration and drain divisor for the next beginBlendOut.
     */
    public void setBlendOutDurationNext(float seconds) {
        nextBlendOutDuration = Math.max(0.0f, seconds);
    }

    public void setBlendOutSlowNext(float slow) {
        nextBlendOutSlow = Math.max(0.01f, slow);
    }

    /**
     * Used only if the clip then finishes naturally; any new play, stop or blend-out clears it.
     */
    public void setSmoothBlendOutOnFinish(float seconds) {
        smoothBlendOutOnFinish = Math.max(0.0f, seconds);
    }

    public void setRebaseReturnSpeedNext(float multiplier) {
        this.nextRebaseReturnSpeedMultiplier = Math.max(0.01F, multiplier);
    }

    public void resetLoopSpeedParams() {
        this.setLoopSpeedParams(null, null);
    }

    /**
     * tick ends the clip at its next pass over the end instead of wrapping; the crossfade loop
     * flag is cleared to match.
     */
    public void requestStopAfterCurrent() {
        this.stopAfterCurrent = true;
        this.forceLoop = false;
        this.variationLoopPolicy.looping = false;
    }

    public boolean isPlayingClip(AnimationClip clip) {
        return this.isPlaying && this.currentClip == clip;
    }

    public boolean isForceLooping() {
        return this.forceLoop;
    }

    public boolean hasLooped() {
        return this.hasLooped;
    }

    public boolean isPlaying() {
        return this.isPlaying;
    }

    public boolean didCurrentClipFinishNaturally() {
        return this.currentClipFinishedNaturally;
    }

    public AnimationClip getCurrentClip() {
        return this.currentClip;
    }

    /**
     * A null arm matches any owner. With no owner arm the clip counts as owned only while it is
     * dual-handed.
     */
    public boolean isCurrentClipOwnedBy(AnimationClip clip, HumanoidArm arm) {
        if (clip == null || this.currentClip != clip) {
            return false;
        }
        if (arm == null) {
            return true;
        }
        HumanoidArm ownerArm = this.clipArmFilter ? this.clipArm : this.activeArm;
        if (ownerArm == null) {
            return this.isDualHandedActive(this.currentClip, this.currentTime);
        }
        return ownerArm == arm;
    }

    public float getCurrentTime() {
        return this.currentTime;
    }

    public float getExpressionTime() {
        return this.expressionTime;
    }

    public long getPlaybackId() {
        return this.playbackId;
    }

    public float getPlaybackEntryTime() {
        return this.playbackEntryTime;
    }

    public AnimationClip getSecondaryClip() {
        return this.overlapClip;
    }

    public float getSecondaryTime() {
        return this.overlapTime;
    }

    public HumanoidArm getSecondaryArm() {
        return this.overlapArm;
    }

    /**
     * General tuning factor for one arm. The overlap decides when it affects the arm and the
     * primary does not visibly; otherwise the primary clip decides. Active use_keyframes_v2 or
     * disable_tuning gives 0, with the primary's disable_tuning ignored on the non-active arm of a
     * one-handed clip.
     */
    public float getTuningFactor(float partialTicks, HumanoidArm arm) {
        float overlapRenderTime = Mth.lerp(partialTicks, this.overlapPrevTime, this.overlapTime);
        boolean overlapAffectsArm = this.clipAffectsArm(this.overlapClip, this.overlapArm, overlapRenderTime, arm);
        if (!overlapAffectsArm || this.primaryVisiblyAffectsArm(arm, overlapAffectsArm)) {
            if (this.currentClip == null) {
                return 1.0F;
            } else {
                float renderTime = Mth.lerp(partialTicks, this.prevTime, this.currentTime);
                Mth.lerp(partialTicks, this.prevExpressionTime, this.expressionTime);
                // Before blend-in completes the clip is shown at time 0, so effects are read there
                // too.
                if (this.preBlendInActive) {
                    renderTime = 0.0F;
                }

                boolean useKeyframesV2 = this.currentClip.isEffectActive("use_keyframes_v2", renderTime);
                if (useKeyframesV2) {
                    return 0.0F;
                } else {
                    boolean disableTuning = this.currentClip.hasEffectAny("disable_tuning")
                            && this.isPlaying
                            && this.currentClip.isEffectActive("disable_tuning", renderTime);
                    if (disableTuning && this.activeArm != null && arm != null && arm != this.activeArm) {
                        boolean dualHanded = this.isDualHandedActive(renderTime);
                        if (!dualHanded) {
                            disableTuning = false;
                        }
                    }

                    if (disableTuning) {
                        return 0.0F;
                    } else {
                        if (this.isPlaying) {
                            return 1.0F;
                        } else if (this.hasBlendOutRenderInterval()) {
                            return 1.0F;
                        } else {
                            return 1.0F;
                        }
                    }
                }
            }
        } else {
            boolean useKeyframesV2 = this.overlapClip.isEffectActive("use_keyframes_v2", overlapRenderTime);
            if (useKeyframesV2) {
                return 0.0F;
            } else {
                boolean disableTuning = this.overlapClip.hasEffectAny("disable_tuning")
                        && this.overlapClip.isEffectActive("disable_tuning", overlapRenderTime);
                return disableTuning ? 0.0F : 1.0F;
            }
        }
    }

    /**
     * Arm tuning factor: 0 when disable_arm_tuning is in force, otherwise 1 minus the eased
     * suppression alpha. Walk-on-water clips, playing equip clips, one-handed clips seen from the
     * other arm and active use_keyframes_v2 without keep_arm_tuning lift the disable;
     * keep-trigger-arm tuning, live or latched during blend-out, lifts both the disable and the
     * suppression.
     */
    public float getArmTuningFactor(float partialTicks, HumanoidArm arm) {
        float overlapRenderTime = Mth.lerp(partialTicks, this.overlapPrevTime, this.overlapTime);
        boolean overlapAffectsArm = this.clipAffectsArm(this.overlapClip, this.overlapArm, overlapRenderTime, arm);
        if (!overlapAffectsArm || this.primaryVisiblyAffectsArm(arm, overlapAffectsArm)) {
            if (this.currentClip == null && this.armTuningSuppressAlpha <= 0.0001F && this.prevArmTuningSuppressAlpha <= 0.0001F) {
                return 1.0F;
            } else if (this.currentClip == null) {
                return 1.0F;
            } else {
                float renderTime = Mth.lerp(partialTicks, this.prevTime, this.currentTime);
                Mth.lerp(partialTicks, this.prevExpressionTime, this.expressionTime);
                if (this.preBlendInActive) {
                    renderTime = 0.0F;
                }

                boolean keepArmTuning = this.isArmTuningKeepActive(renderTime);
                boolean useKeyframesV2 = this.currentClip.isEffectActive("use_keyframes_v2", renderTime);
                boolean keepTriggerArmTuning = this.isCompatKeepTriggerArmTuningActive(renderTime, arm);
                // The latched keep-trigger decision survives into the blend-out, while it is
                // running or ended this tick, for the arm that triggered the clip.
                boolean keepLatchedTriggerDuringBlend = this.latchedKeepTriggerArmTuning
                        && this.latchedTriggerArm != null
                        && arm != null
                        && arm == this.latchedTriggerArm
                        && (this.hasBlendOutRenderInterval() || this.prevBlendRemaining > 0.0F);
                boolean disableArmTuning = this.currentClip != null
                        && this.currentClip.hasEffectAny("disable_arm_tuning")
                        && this.isPlaying
                        && this.currentClip.isEffectActive("disable_arm_tuning", renderTime);
                if (isWalkOnWaterClip(this.currentClip)) {
                    disableArmTuning = false;
                }
                if (this.isPlaying && isEquipClip(this.currentClip)) {
                    disableArmTuning = false;
                }

                if (keepArmTuning && !disableArmTuning) {
                    disableArmTuning = false;
                }

                if (disableArmTuning && this.activeArm != null && arm != null && arm != this.activeArm) {
                    boolean dualHanded = this.isDualHandedActive(renderTime);
                    if (!dualHanded) {
                        disableArmTuning = false;
                    }
                }

                if (useKeyframesV2 && !keepArmTuning) {
                    disableArmTuning = false;
                }

                float suppressAlpha = Mth.lerp(partialTicks, this.prevArmTuningSuppressAlpha, this.armTuningSuppressAlpha);
                suppressAlpha = Mth.clamp(suppressAlpha, 0.0F, 1.0F);

                boolean dualHanded = this.isDualHandedActive(renderTime);
                // A one-handed clip never suppresses tuning on the arm it does not drive.
                if (!dualHanded && this.activeArm != null && arm != null && arm != this.activeArm) {
                    suppressAlpha = 0.0F;
                }

                if (keepTriggerArmTuning) {
                    disableArmTuning = false;
                    suppressAlpha = 0.0F;
                }

                if (keepLatchedTriggerDuringBlend) {
                    disableArmTuning = false;
                    suppressAlpha = 0.0F;
                }

                // While playing, the alpha goes through easeOutBack directly; afterwards the
                // mirrored form 1 - easeOutBack(1 - alpha) is used, so the eased curve runs the
                // other way as suppression fades out.
                float suppressEased;
                if (this.isPlaying && this.currentClip != null) {
                    suppressEased = Mth.clamp(Easing.easeOutBack(suppressAlpha), 0.0F, 1.0F);
                } else {
                    suppressEased = 1.0F - Mth.clamp(Easing.easeOutBack(1.0F - suppressAlpha), 0.0F, 1.0F);
                }

                if (disableArmTuning) {
                    return 0.0F;
                } else {
                    return 1.0F - suppressEased;
                }
            }
        } else {
            // The overlap only honours disable_arm_tuning, again with the walk-on-water exception.
            boolean overlapDisableArmTuning = this.overlapClip.hasEffectAny("disable_arm_tuning")
                    && this.overlapClip.isEffectActive("disable_arm_tuning", overlapRenderTime);
            if (isWalkOnWaterClip(this.overlapClip)) {
                overlapDisableArmTuning = false;
            }
            return overlapDisableArmTuning ? 0.0F : 1.0F;
        }
    }

    /**
     * An overlap that affects the arm counts when the primary does not visibly cover it; otherwise
     * a playing primary counts on its active arm, or a blending-out one on the arms it still
     * shows.
     */
    public boolean hasVisiblePoseForArm(HumanoidArm arm) {
        if (this.clipAffectsArm(this.overlapClip, this.overlapArm, this.overlapTime, arm)
                && !this.primaryVisiblyAffectsArm(arm, true)) {
            return true;
        } else if (this.isPlaying) {
            return this.clipAffectsArm(this.currentClip, this.activeArm, this.currentTime, arm);
        } else {
            if (this.blendRemaining > 0.0F) {
                return this.primaryVisiblyAffectsArm(arm, false);
            }
            return false;
        }
    }

    /**
     * Pendulum is disabled for a live clip when disable_pendulum or disable_pendulum_physics is
     * active; use_keyframes_v2 disables it on the active arm, for unsided queries, or on both arms
     * when dual-handed. Either way a one-handed clip leaves the other arm's pendulum alone.
     */
    public boolean isPendulumDisabled(float partialTicks, HumanoidArm arm) {
        if (this.currentClip == null || !this.isPlaying) {
            return false;
        } else {
            float renderTime = Mth.lerp(partialTicks, this.prevTime, this.currentTime);
            if (this.preBlendInActive) {
                renderTime = 0.0F;
            }
            if (this.currentClip.isEffectActive("use_keyframes_v2", renderTime)) {
                return this.activeArm == null
                        || arm == null
                        || arm == this.activeArm
                        || this.isDualHandedActive(renderTime);
            }
            boolean disablePendulum = (this.currentClip.hasEffectAny("disable_pendulum")
                    && this.currentClip.isEffectActive("disable_pendulum", renderTime))
                    || (this.currentClip.hasEffectAny("disable_pendulum_physics")
                    && this.currentClip.isEffectActive("disable_pendulum_physics", renderTime));
            if (disablePendulum && this.activeArm != null && arm != null && arm != this.activeArm) {
                boolean dualHanded = this.isDualHandedActive(renderTime);
                if (!dualHanded) {
                    disablePendulum = false;
                }
            }
            return disablePendulum;
        }
    }

    /**
     * Pendulum influence is 1 unless a pendulum-disabling effect is active, in which case it is 1
     * minus the clip's visible weight, so the pendulum returns as the clip fades. Example: weight
     * 0.25 gives 0.75.
     */
    public float getPendulumInfluence(float partialTicks, HumanoidArm arm) {
        if (this.currentClip == null) {
            return 1.0F;
        } else {
            float clipWeight = this.getCurrentClipBlendWeight(partialTicks);
            if (clipWeight <= 0.0F) {
                return 1.0F;
            }

            float renderTime = Mth.lerp(partialTicks, this.prevTime, this.currentTime);
            if (this.preBlendInActive) {
                renderTime = 0.0F;
            }

            boolean suppress = (this.currentClip.hasEffectAny("disable_pendulum")
                    && this.currentClip.isEffectActive("disable_pendulum", renderTime))
                    || (this.currentClip.hasEffectAny("disable_pendulum_physics")
                    && this.currentClip.isEffectActive("disable_pendulum_physics", renderTime));

            if (suppress && this.activeArm != null && arm != null && arm != this.activeArm) {
                suppress = this.isDualHandedActive(renderTime);
            }

            return suppress ? 1.0F - clipWeight : 1.0F;
        }
    }

    /**
     * Ends playback at once with no blend-out and resets arm, speed, hold, request and loop state.
     * currentClip is kept, so the next applyTransformations sees a finished clip, clears its bones
     * and then drops it. A pinned overlap survives.
     */
    public void stop() {
        this.clearOverlayArmMask();
        this.smoothBlendOut = false;
        this.withdrawingArm = null;
        this.smoothBlendOutOnFinish = null;
        this.variationBlend = null;
        this.isPlaying = false;
        this.currentClipFinishedNaturally = false;
        this.hideOffhandAfterNaturalFinishTarget = null;
        this.hideOffhandAfterNaturalFinishForCurrentClip = false;
        this.hideOffhandAfterNaturalFinishLatched = false;
        this.blendRemaining = 0.0F;
        this.prevBlendRemaining = 0.0F;
        this.blendInRemaining = 0.0F;
        this.prevBlendInRemaining = 0.0F;
        this.blendFrom.clear();
        this.blendInFrom.clear();
        this.blendInFromActive = false;
        this.blendInDynamic = false;
        this.blendInClip = null;
        this.blendInTime = 0.0F;
        this.blendInPrevTime = 0.0F;
        this.blendInSpeedMultiplier = 1.0F;
        this.blendOutSlow = BLEND_OUT_DEFAULT_SLOW;
        this.activeArm = null;
        this.clipArm = null;
        this.clipArmFilter = false;
        this.blendArm = null;
        this.blendArmFilter = false;
        this.blendOutDuration = DEFAULT_BLEND_OUT_DURATION;
        // Stopping also consumes a staged blend-in duration.
        if (this.nextBlendInDuration != null) {
            this.blendInDuration = this.nextBlendInDuration;
            this.nextBlendInDuration = null;
        } else {
            this.blendInDuration = DEFAULT_BLEND_IN;
        }

        this.stopAfterCurrent = false;
        this.forceLoop = false;
        this.speedMultiplier = 1.0F;
        this.preBlendInActive = false;
        this.holdOnLastFrame = false;
        this.holdReleasePending = false;
        // Expression clocks are aligned with the keyframe clocks so later samples of the stopped
        // clip agree.
        this.expressionTime = this.currentTime;
        this.prevExpressionTime = this.prevTime;
        this.skipClearOnStop = false;
        this.pendingClearArm = null;
        this.pendingClearArmTick = -1;
        this.pendingSkipArm = null;
        this.pendingSkipArmTick = -1;
        this.forcedSkipArm = null;
        this.nextForcedSkipArm = null;
        this.nextForcedSkipArmSet = false;
        this.clearArmBlend();
        this.frozen = false;
        this.paused = false;
        this.loopSpeedBoost = 1.0F;
        this.resetLoopSpeedParams();
        this.clearSecondaryClipForPrimaryInterrupt();
        this.pendingOverlapSourceArm = null;
        this.overlapBlendInDuration = DEFAULT_OVERLAP_BLEND_IN_DURATION;
        this.latchedKeepTriggerArmTuning = false;
        this.latchedTriggerArm = null;
        this.clearArmTuningSuppression();
    }

    /**
     * A playing clip finishes at its next end-of-pass (loops stop wrapping); a clip already
     * stopped but still set blends out now; with no clip this is a plain stop.
     */
    public void stopWithBlendOut() {
        if (this.currentClip == null) {
            this.stop();
        } else {
            this.holdOnLastFrame = false;
            if (this.isPlaying) {
                this.requestStopAfterCurrent();
            } else {
                this.beginBlendOut();
            }
        }
    }

    /**
     * Cuts playback immediately and blends out over {@code seconds} with an
     * unslowed, smooth blend-out.
     */
    public void stopImmediateWithSmoothBlendOut(float seconds) {
        // Stages a duration in real seconds (drain divisor 1) before beginning the blend-out;
        // smoothBlendOut is forced afterwards because beginBlendOut derives it from a natural
        // finish, which an immediate stop never has.
        this.setBlendOutDurationNext(seconds);
        this.setBlendOutSlowNext(1.0F);
        this.stopImmediateWithBlendOut();
        this.smoothBlendOut = true;
    }

    /** Immediate cut with a smooth blend-out that also withdraws one arm. */
    public void stopImmediateWithArmWithdrawal(float seconds, HumanoidArm arm) {
        // Blends out smoothly while sliding the given arm down out of view.
        this.stopImmediateWithSmoothBlendOut(seconds);
        this.configureArmWithdrawal(arm);
    }

    /**
     * Divides by the overlay influence because the mask later scales the return sample by that
     * same influence. Example: influence 0.5 gives a withdrawal of 96, which the mask scales back
     * to 48. An arm with no influence, or a null arm, is not withdrawn.
     */
    private void configureArmWithdrawal(HumanoidArm arm) {
        float influence = this.getOverlayArmInfluence(arm, 1.0F);
        if (arm != null && influence > 1.0E-4F) {
            this.withdrawingArm = arm;
            this.withdrawalDistance = HIDDEN_ARM_DISTANCE / influence;
        }
    }

    /**
     * Cuts playback now and starts a blend-out from the current pose, resetting holds, requests,
     * pauses and blend-in sources; non-pinned overlaps are dropped.
     */
    public void stopImmediateWithBlendOut() {
        if (this.currentClip == null) {
            this.stop();
        } else {
            this.holdOnLastFrame = false;
            this.currentClipFinishedNaturally = false;
            this.hideOffhandAfterNaturalFinishTarget = null;
            this.hideOffhandAfterNaturalFinishForCurrentClip = false;
            this.hideOffhandAfterNaturalFinishLatched = false;
            this.holdReleasePending = false;
            this.skipClearOnStop = false;
            this.pendingClearArm = null;
            this.pendingClearArmTick = -1;
            this.pendingSkipArm = null;
            this.pendingSkipArmTick = -1;
            this.clearArmBlend();
            this.frozen = false;
            this.paused = false;
            this.blendInFrom.clear();
            this.blendInFromActive = false;
            this.blendInDynamic = false;
            this.blendInClip = null;
            this.blendInTime = 0.0F;
            this.blendInPrevTime = 0.0F;
            this.blendInSpeedMultiplier = 1.0F;
            this.blendOutSlow = BLEND_OUT_DEFAULT_SLOW;
            this.beginBlendOut();
            this.clearSecondaryClipForPrimaryInterrupt();
        }
    }

    /**
     * Like stop, but keeps the active and clip arms, blend-out duration and forced skip settings,
     * and sets skipClearOnStop so the next applyTransformations leaves the written transforms in
     * place.
     */
    public void stopWithoutClear() {
        this.clearOverlayArmMask();
        this.smoothBlendOut = false;
        this.withdrawingArm = null;
        this.smoothBlendOutOnFinish = null;
        this.variationBlend = null;
        this.isPlaying = false;
        this.currentClipFinishedNaturally = false;
        this.hideOffhandAfterNaturalFinishTarget = null;
        this.hideOffhandAfterNaturalFinishForCurrentClip = false;
        this.hideOffhandAfterNaturalFinishLatched = false;
        this.blendRemaining = 0.0F;
        this.prevBlendRemaining = 0.0F;
        this.blendInRemaining = 0.0F;
        this.prevBlendInRemaining = 0.0F;
        this.blendFrom.clear();
        this.blendInFrom.clear();
        this.blendInFromActive = false;
        this.blendInDynamic = false;
        this.blendInClip = null;
        this.blendInTime = 0.0F;
        this.blendInPrevTime = 0.0F;
        this.blendInSpeedMultiplier = 1.0F;
        this.blendOutSlow = BLEND_OUT_DEFAULT_SLOW;
        this.stopAfterCurrent = false;
        this.forceLoop = false;
        this.speedMultiplier = 1.0F;
        this.preBlendInActive = false;
        this.holdOnLastFrame = false;
        this.holdReleasePending = false;
        this.expressionTime = this.currentTime;
        this.prevExpressionTime = this.prevTime;
        this.skipClearOnStop = true;
        this.pendingClearArm = null;
        this.pendingClearArmTick = -1;
        this.pendingSkipArm = null;
        this.pendingSkipArmTick = -1;
        this.clearArmBlend();
        this.frozen = false;
        this.paused = false;
        this.loopSpeedBoost = 1.0F;
        this.resetLoopSpeedParams();
        this.clearSecondaryClipForPrimaryInterrupt();
        this.overlapBlendInDuration = DEFAULT_OVERLAP_BLEND_IN_DURATION;
        this.latchedKeepTriggerArmTuning = false;
        this.latchedTriggerArm = null;
        this.clearArmTuningSuppression();
    }

    /**
     * Pose handed to outside callers: vectors are copied, a null position or rotation becomes zero
     * and a null scale becomes one. A non-null matrix marks the pose as legacy.
     */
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

        /**
         * Legacy poses carry a full matrix instead of Euler rotation.
         */
        public boolean isLegacy() {
            return this.legacyTransform != null;
        }
    }

    /**
     * One simulation step. Order: overlay weights, arm tuning suppression, speed resolution,
     * crossfade, dynamic blend source, overlap clip, then the primary clip's blend-in, per-arm
     * fades, clock, end-of-clip handling and rebase return. Every previous/current pair is rolled
     * forward here so render code can interpolate.
     */
    public void tick(float baseDeltaSeconds, float animationSpeed) {
        tickCounter++;
        // Loop-wrap render offsets last only for the tick in which the wrap happened.
        variationLoopPreviousExpressionOffset = 0.0f;
        variationLoopPreviousTimeOffset = 0.0f;
        if (hasOverlayArmMask()) {
            overlayLeftWeight.tick(baseDeltaSeconds);
            overlayRightWeight.tick(baseDeltaSeconds);
        }
        tickArmTuningSuppression(baseDeltaSeconds);
        float effectiveSpeed = animationSpeed;
        float effectiveMultiplier = speedMultiplier;
        // Equip clips ignore both global speed and multiplier; consume and fixed-speed clips
        // ignore only the global speed.
        if (isEquipClip(currentClip)) {
            effectiveSpeed = 1.0f;
            effectiveMultiplier = 1.0f;
        } else if (isConsumeClip(currentClip)) {
            effectiveSpeed = 1.0f;
        } else if (isFixedSpeedClip(currentClip)) {
            effectiveSpeed = 1.0f;
        }
        // An active anim_speed_ effect overrides both, scaled by timelineSpeedScale. Example:
        // anim_speed_2 with a scale of 0.5 plays at 1.0 × the base delta.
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
        // The tick after a loop handoff adds no time, since the handoff already placed the clock.
        boolean handoffConsumedThisTick = exactLoopHandoffConsumesTick;
        exactLoopHandoffConsumesTick = false;
        if (handoffConsumedThisTick) {
            animDelta = 0.0f;
        }
        // The variation crossfade runs on real time and is dropped once it stops transitioning.
        if (variationBlend != null) {
            variationBlend.tick(baseDeltaSeconds / BLEND_IN_SLOW);
            if (!variationBlend.isTransitioning()) {
                variationBlend = null;
            }
        }

        // A moving blend source advances on its own clip's speed rules, without
        // timelineSpeedScale.
        if (blendInDynamic && blendInClip != null) {
            float blendDelta = computeAnimDelta(
                    blendInClip, blendInTime, baseDeltaSeconds, animationSpeed, blendInSpeedMultiplier);
            blendInPrevTime = blendInTime;
            blendInTime = advanceClipTime(blendInClip, blendInTime, blendDelta);
        }

        // The overlap clip follows the same speed rules with its own multiplier; paused overlaps
        // hold their time.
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
            // At the end a looping overlap wraps; a non-looping one holds its last frame and
            // starts fading out unless a fade is already running.
            if (overlapTime >= overlapClip.getLength()) {
                if (overlapClip.isLoop() && overlapClip.getLength() > 0.0f) {
                    overlapTime %= overlapClip.getLength();
                    // Previous time is set to the wrapped value so rendering does not interpolate
                    // backwards across the wrap.
                    overlapPrevTime = overlapTime;
                } else {
                    overlapTime = overlapClip.getLength();
                    if (overlapBlendRemaining <= 0.0f) {
                        overlapBlendRemaining = BLEND_OUT_SECONDS;
                        overlapPrevBlendRemaining = overlapBlendRemaining;
                    }
                }
            }
            if (overlapBlendRemaining > 0.0f) {
                overlapPrevBlendRemaining = overlapBlendRemaining;
                // The overlap fade drains at delta / 1.8 and clears the overlap when it reaches
                // exactly 0.
                overlapBlendRemaining = Math.max(0.0f, overlapBlendRemaining - baseDeltaSeconds / BLEND_OUT_SLOW);
                if (overlapBlendRemaining == 0.0f) {
                    clearSecondaryClip();
                }
            }
            if (overlapBlendInRemaining > 0.0f) {
                overlapPrevBlendInRemaining = overlapBlendInRemaining;
                // Overlap blend-in drains at the real delta.
                overlapBlendInRemaining = Math.max(0.0f, overlapBlendInRemaining - baseDeltaSeconds / BLEND_IN_SLOW);
            }
        }

        // With no live primary only the blend-out timer drains, and only while its render interval
        // lasts.
        if (!isPlaying || currentClip == null) {
            if (hasBlendOutRenderInterval()) {
                prevBlendRemaining = blendRemaining;
                blendRemaining = Math.max(0.0f, blendRemaining - baseDeltaSeconds / blendOutSlow);
                // Tiny remainders are snapped to 0 so the smooth return can end.
                if (smoothBlendOut && blendRemaining < 1.0e-6f) {
                    blendRemaining = 0.0f;
                }
            }
            return;
        }

        if (hasBlendInRenderInterval()) {
            prevBlendInRemaining = blendInRemaining;
            // Blend-in drains by real seconds in real-time mode, otherwise by animation delta, so
            // a clip played at speed 2 blends in twice as fast.
            float blendDelta = blendInRealTime ? baseDeltaSeconds : animDelta;
            blendInRemaining = Math.max(0.0f, blendInRemaining - blendDelta / BLEND_IN_SLOW);
            if (blendInRemaining == 0.0f) {
                // The clock may move again once blend-in is done.
                preBlendInActive = false;
            }
            // In real-time mode the captured sources are kept one more tick, until the previous
            // value is also 0, matching the extra render interval.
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

        // The clock stands still before blend-in completes and on the tick consumed by a loop
        // handoff.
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
            // Holding pins the clock at the end and skips the finish; a pending release lets this
            // pass finish normally.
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
            // Finishes when the clip does not loop, or whenever a stop after the current pass was
            // requested.
            if (!currentClip.isLoop() && !forceLoop || stopAfterCurrent) {
                currentClipFinishedNaturally = true;
                if (hideOffhandAfterNaturalFinishForCurrentClip) {
                    hideOffhandAfterNaturalFinishLatched = true;
                }

                beginBlendOut();
                stopAfterCurrent = false;
                forceLoop = false;
                // The blend-out begun here already drains one step in the same tick.
                prevBlendRemaining = blendRemaining;
                blendRemaining = Math.max(0.0f, blendRemaining - baseDeltaSeconds / blendOutSlow);
            } else {
                // Loop wrap. Example: length 1.0, previous 0.98, now 1.08: the clock wraps to
                // 0.08. With a masked crossfade, its timeline shifts by 1.0 and the previous-time
                // offset becomes 0.98 - 1.0 = -0.02, so the render time runs from -0.02 at partial
                // 0 to 0.08 at partial 1 instead of jumping from 0.
                float unwrappedTime = currentTime;
                currentTime = currentClip.getLength() > 0.0f ? currentTime % currentClip.getLength() : 0.0f;
                if (variationBlend != null && hasOverlayArmMask()) {
                    float wrappedSeconds = unwrappedTime - currentTime;
                    variationBlend.shiftTimeline(wrappedSeconds, wrappedSeconds);
                    variationLoopPreviousTimeOffset = prevTime - wrappedSeconds;
                    variationLoopPreviousExpressionOffset = prevExpressionTime - wrappedSeconds;
                }
                // Without the offsets, render interpolation after a wrap starts from 0.
                prevTime = 0;
                expressionTime = currentTime;
                prevExpressionTime = 0;
                hasLooped = true;
            }
        }

        // Once the return to origin completes, the rebase is dropped and samples come straight
        // from the clip.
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
        // For clips with an active arm the looped flag is cleared in the same tick it was set.
        if (hasLooped && currentClip != null && activeArm != null) {
            hasLooped = false;
        }
    }

    /**
     * With no clip only the hide-offhand latch can hide the empty off-hand.
     */
    public boolean isOffhandHiddenIfEmptyActive() {
        if (currentClip == null) {
            return hideOffhandAfterNaturalFinishLatched && isRealOffhandEmpty();
        }
        return isOffhandHiddenIfEmptyActiveAtTime(this.currentTime);
    }

    /**
     * Same check at the interpolated render time, or time 0 before blend-in completes.
     */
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

    /**
     * An off-hand holding an item is never hidden. Otherwise the latch hides it, or the most
     * recent of the hide and show effects decides. Example: hide at 0.2 and show at 0.5 leaves it
     * shown at time 0.6.
     */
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
        float lastHide = currentClip.getLastEffectTime(HIDE_OFFHAND_IF_EMPTY_EFFECT, time);
        float lastShow = currentClip.getLastEffectTime(SHOW_OFFHAND_IF_EMPTY_EFFECT, time);
        boolean hasHide = !Float.isNaN(lastHide);
        boolean hasShow = !Float.isNaN(lastShow);
        // Follow the currently active keyframed flag: once hide takes over, the last show is
        // inactive.
        return hasHide && (!hasShow || lastHide > lastShow);
    }

    /**
     * While the timeline hides the empty off-hand, the off-hand arm becomes the forced skip arm
     * for rendering.
     */
    private HumanoidArm resolveTimelineForcedSkipArm(float time, HumanoidArm currentForcedArm) {
        if (!isOffhandHiddenIfEmptyActiveAtTime(time)) {
            return currentForcedArm;
        }
        HumanoidArm offhandArm = resolvePlayerOffhandArm();
        return offhandArm == null ? currentForcedArm : offhandArm;
    }

    /**
     * No client or no player counts as an empty off-hand.
     */
    private boolean isRealOffhandEmpty() {
        Minecraft client = Minecraft.getInstance();
        return client == null || client.player == null || client.player.getOffhandItem().isEmpty();
    }

    /**
     * The off-hand is the side opposite the player's main arm; null without a player.
     */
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

    /**
     * Animation delta for any clip with the same rules as the primary clock in tick, except that
     * timeline speeds are not scaled by timelineSpeedScale.
     */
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

    /**
     * Primary-clip delta with the timeline speed scale applied, matching what tick will advance.
     */
    private float computeCurrentClipAnimDelta(float baseDeltaSeconds, float animationSpeed) {
        float delta = computeAnimDelta(currentClip, currentTime, baseDeltaSeconds, animationSpeed, speedMultiplier);
        float timelineSpeed = resolveTimelineSpeed(currentClip, currentTime);
        if (!Float.isNaN(timelineSpeed)) {
            delta = baseDeltaSeconds * timelineSpeed * timelineSpeedScale;
        }
        return delta;
    }

    /**
     * Advances a clip clock, wrapping looping clips into [0, length) and clamping others at the
     * length; zero-length clips stay at 0.
     */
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

    /**
     * Equip clips are recognised by name: exactly hand_in or hand_out, or either with an
     * underscore suffix.
     */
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

    /**
     * Consume clips run at their own speed regardless of the global animation speed.
     */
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

    /**
     * Only this one clip name has a fixed speed.
     */
    private boolean isFixedSpeedClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        if ("falling_in_water".equals(clip.getName())) {
            return true;
        }
        return false;
    }

    /**
     * Resolves the anim_speed_ value in force at a time by scanning effects up to that time; each
     * valid value overwrites the last in iteration order. Names are lower-cased and trimmed first.
     * Returns NaN when none applies. Example: "ANIM_SPEED_8" parses to 8 and clamps to 5.5.
     */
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
                if (!normalized.startsWith(ANIM_SPEED_PREFIX)) {
                    continue;
                }
                String value = normalized.substring(ANIM_SPEED_PREFIX.length());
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
                    resolved = Mth.clamp(parsed, MIN_TIMELINE_SPEED, MAX_TIMELINE_SPEED);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return resolved;
    }

    /**
     * Already at the end: the hold is dropped so the next tick finishes the clip; otherwise
     * release waits until the clip reaches its end.
     */
    public void releaseHold() {
        if (holdOnLastFrame && currentClip != null) {
            if (currentTime >= currentClip.getLength()) {
                holdOnLastFrame = false;
                return;
            }
            holdReleasePending = true;
        }
    }

    /**
     * Samples one bone at a wrapped time for outside use; V2 clips return Euler degrees, legacy
     * clips a matrix built without the V2 path. Missing clip, bone or track gives null.
     */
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

    /**
     * Same as sampleClipPose but clamps the time into the clip instead of wrapping.
     */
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

    /**
     * Base pose of a part before this handler writes to it; applyTransformations takes one
     * snapshot per part up front so every sample composes on the pre-animation pose.
     */
    private static class PartPoseSnapshot {
        final float x;
        final float y;
        final float z;
        final float xRot;
        final float yRot;
        final float zRot;
        final float xScale;
        final float yScale;
        final float zScale;

        private PartPoseSnapshot(float x, float y, float z, float xRot, float yRot, float zRot, float xScale, float yScale, float zScale) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.xRot = xRot;
            this.yRot = yRot;
            this.zRot = zRot;
            this.xScale = xScale;
            this.yScale = yScale;
            this.zScale = zScale;
        }

        private static PartPoseSnapshot of(ModelPart part) {
            return new PartPoseSnapshot(
                    part.x,
                    part.y,
                    part.z,
                    part.xRot,
                    part.yRot,
                    part.zRot,
                    part.xScale,
                    part.yScale,
                    part.zScale
            );
        }
    }

    /**
     * Writes the current pose to the given parts. Phases: expire stale arm requests, handle
     * finished playback, compute eased blend factors, then write primary bones, outgoing-only
     * bones, overlap bones and the returning previous arm, and finally clear parts nothing drove
     * when clearUnused is set.
     */
    public void applyTransformations(Map<String, ModelPart> partsMap, float partialTicks, boolean clearUnused) {
        // Pending arm requests only hold for the tick they were made in
        if (pendingClearArm != null && pendingClearArmTick != tickCounter) {
            pendingClearArm = null;
            pendingClearArmTick = -1;
        }
        if (pendingSkipArm != null && pendingSkipArmTick != tickCounter) {
            pendingSkipArm = null;
            pendingSkipArmTick = -1;
        }
        HumanoidArm clearArm = pendingClearArm;
        HumanoidArm skipArm = pendingSkipArm;
        HumanoidArm forcedArm = forcedSkipArm;
        // Nothing to draw unless a compat idle overlap is present.
        if (currentClip == null && (!overlapCompatIdle || overlapClip == null)) {
            if (clearUnused) {
                clearTransforms(partsMap);
            }
            return;
        }
        // Playback and blend-out are both over: bones are cleared once (all parts, or only the
        // clip arm's), then the clip and arm state are dropped. A compat idle overlap still
        // renders afterwards.
        if (currentClip != null && !isPlaying && !hasBlendOutRenderInterval()) {
            boolean hasOverlapClip = overlapCompatIdle && overlapClip != null && overlapArm != null;
            if (!skipClearOnStop && !hasOverlapClip) {
                if (clearUnused) {
                    clearTransforms(partsMap);
                } else {
                    clearTransformsForClipArm(partsMap);
                }
            }
            skipClearOnStop = false;
            currentClip = null;
            overlayArmMaskClip = null;
            activeArm = null;
            clipArm = null;
            clipArmFilter = false;
            blendArm = null;
            blendArmFilter = false;
            if (!overlapCompatIdle || overlapClip == null) {
                return;
            }
        }
        if (clearArm != null) {
            clearTransformsForArm(partsMap, clearArm);
        }
        // Render clocks interpolate between ticks; before blend-in completes the clip is shown at
        // its start.
        float renderTime = Mth.lerp(partialTicks, prevTime, currentTime);
        float renderEvalTime = Mth.lerp(partialTicks, prevExpressionTime, expressionTime);
        if (preBlendInActive) {
            renderTime = 0.0f;
        }
        forcedArm = resolveTimelineForcedSkipArm(renderTime, forcedArm);
        if (forcedArm != null && forcedArm != clearArm) {
            clearTransformsForArm(partsMap, forcedArm);
        }
        float blendT = 0.0f;
        // Blend-out and blend-in factors are eased here once per frame; overlap fades use
        // easeOutBack and the shared blend-in easing.
        if (hasBlendOutRenderInterval()) {
            float blendRem = Mth.lerp(partialTicks, prevBlendRemaining, blendRemaining);
            blendT = 1.0f - (blendRem / Math.max(0.0001f, blendOutDuration));
            blendT = applyBlendOutEasing(blendT);
        }
        float blendInT = 1.0f;
        if (isPlaying && hasBlendInRenderInterval()) {
            float blendInRem = Mth.lerp(partialTicks, prevBlendInRemaining, blendInRemaining);
            blendInT = 1.0f - (blendInRem / Math.max(0.0001f, blendInDuration));
            blendInT = applyBlendInEasing(blendInT);
        }
        float blendInRenderTime = Mth.lerp(partialTicks, blendInPrevTime, blendInTime);
        boolean dualHandedActive = isDualHandedActive(renderTime);
        float overlapRenderTime = Mth.lerp(partialTicks, overlapPrevTime, overlapTime);
        boolean overlapDualHandedActive = isSecondaryDualHandedActive(overlapRenderTime);
        float overlapBlendT = 0.0f;
        if (overlapBlendRemaining > 0.0f) {
            float overlapRem = Mth.lerp(partialTicks, overlapPrevBlendRemaining, overlapBlendRemaining);
            float overlapDuration = Math.max(0.0001f, BLEND_OUT_SECONDS);
            overlapBlendT = 1.0f - (overlapRem / overlapDuration);
            overlapBlendT = Easing.easeOutBack(overlapBlendT);
        }
        float overlapBlendInT = 1.0f;
        if (overlapBlendInRemaining > 0.0f) {
            float overlapBlendInRem = Mth.lerp(partialTicks, overlapPrevBlendInRemaining, overlapBlendInRemaining);
            overlapBlendInT = 1.0f - (overlapBlendInRem / Math.max(0.0001f, overlapBlendInDuration));
            overlapBlendInT = applyBlendInEasing(overlapBlendInT);
        }

        // Snapshots are taken before any write, so bones written later in this call still compose
        // on untouched base poses.
        Map<String, PartPoseSnapshot> baseSnapshots = capturePartSnapshots(partsMap);

        // Primary clip: playing, blending in, or returning from the captured end pose
        if (currentClip != null) {
            // Bones to visit: the crossfade's set, the captured end pose during a pure blend-out,
            // or the clip's tracks.
            Set<String> tracks = variationBlend != null
                    ? variationBlend.tracks()
                    : (!isPlaying && hasBlendOutRenderInterval() ? blendFrom.keySet() : currentClip.getTracks().keySet());
            for (String boneName : tracks) {
                BoneTrack track = currentClip.getTracks().get(boneName);
                if (isArmTrackSuppressed(boneName)) {
                    continue;
                }
                if (clearArm != null && isBoneForArm(boneName, clearArm)) {
                    continue;
                }
                if (skipArm != null && isBoneForArm(boneName, skipArm)) {
                    continue;
                }
                if (forcedArm != null && isBoneForArm(boneName, forcedArm)) {
                    continue;
                }
                // During blend-out a compat idle overlap takes over the bones it animates.
                if (!isPlaying && hasBlendOutRenderInterval() && overlapCompatIdle && overlapClip != null
                        && overlapClip.getTracks().containsKey(boneName)) {
                    continue;
                }
                // The previous arm may keep returning while a new clip plays on the other arm.
                boolean allowBlendArm = hasBlendOutRenderInterval()
                        && blendArmFilter
                        && isBoneForArm(boneName, blendArm)
                        && (activeArm == null || !isBoneForArm(boneName, activeArm));
                // A one-handed clip writes only its own arm's bones plus unsided bones; a
                // blend-out limited to one arm does the same.
                if (!dualHandedActive) {
                    if (isPlaying && activeArm != null && !isBoneForArm(boneName, activeArm) && !allowBlendArm) {
                        continue;
                    }
                    if (!isPlaying && hasBlendOutRenderInterval() && blendArmFilter && !isBoneForArm(boneName, blendArm)) {
                        continue;
                    }
                }
                ModelPart part = partsMap.get(boneName);
                if (part == null) {
                    continue;
                }
                Sample sample;
                // Return path: blend from the captured end pose; bones without a capture are
                // skipped.
                if (hasBlendOutRenderInterval() && (!isPlaying || allowBlendArm)) {
                    Sample from = blendFrom.get(boneName);
                    if (from == null) {
                        continue;
                    }
                    sample = sampleReturn(boneName, from, blendT);
                } else {
                    // The crossfade sample uses the loop-wrap offsets, which vanish at partial 1.
                    sample = variationBlend != null
                            ? variationBlend.sample(
                            boneName,
                            renderTime + variationLoopPreviousTimeOffset * (1.0f - partialTicks),
                            renderEvalTime + variationLoopPreviousExpressionOffset * (1.0f - partialTicks),
                            partialTicks)
                            : sampleTrack(track, renderTime, renderEvalTime, currentClip);
                    if (rebaseActive) {
                        Sample from = rebaseFrom.get(boneName);
                        Sample origin = rebaseOrigin.get(boneName);
                        if (from != null && origin != null) {
                            sample = rebaseSampleForCurrentClip(boneName, from, origin, sample, renderEvalTime);
                        }
                    }
                    // A crossfade already performs the blend-in, so only the per-arm fade applies
                    // on top of it.
                    float combinedBlendInT = variationBlend != null ? 1.0f : blendInT;
                    if (isPlaying) {
                        HumanoidArm boneArm = resolveBoneArm(boneName);
                        if (boneArm != null) {
                            float armBlendT = resolveArmBlendInT(boneArm, partialTicks);
                            combinedBlendInT *= armBlendT;
                        }
                    }
                    // Blend-in source order: the moving outgoing clip's track, then the captured
                    // sample, then identity.
                    if (combinedBlendInT < 1.0f) {
                        if (blendInDynamic && blendInClip != null) {
                            BoneTrack fromTrack = blendInClip.getTracks().get(boneName);
                            Sample from = fromTrack != null
                                    ? sampleTrack(fromTrack, blendInRenderTime, blendInRenderTime, blendInClip)
                                    : null;
                            if (from != null) {
                                sample = blendBetweenSamples(from, sample, combinedBlendInT);
                            } else {
                                Sample capturedFrom = blendInFrom.get(boneName);
                                if (capturedFrom != null) {
                                    sample = blendBetweenSamples(capturedFrom, sample, combinedBlendInT);
                                } else {
                                    sample = blendFromIdentity(sample, combinedBlendInT);
                                }
                            }
                        } else {
                            Sample from = blendInFromActive ? blendInFrom.get(boneName) : null;
                            if (from != null) {
                                sample = blendBetweenSamples(from, sample, combinedBlendInT);
                            } else {
                                sample = blendFromIdentity(sample, combinedBlendInT);
                            }
                        }
                    }
                }

                // Overlay mask: blocked or zero-influence arms are skipped, others are scaled from
                // identity by their influence.
                HumanoidArm overlayArm = resolveBoneArm(boneName);
                if (hasOverlayArmMask() && overlayArm != null) {
                    if (isOverlayArmBlocked(overlayArm, partialTicks)) {
                        continue;
                    }
                    float influence = getOverlayArmInfluence(overlayArm, partialTicks);
                    if (influence <= 0.0001f) {
                        continue;
                    }
                    sample = blendFromIdentity(sample, influence);
                }
                applySampleToPart(part, baseSnapshots.get(boneName), sample, boneName);
            }
        }

        // Bones only the outgoing clip animated fade back to identity
        if (isPlaying && blendInDynamic && blendInClip != null && hasBlendInRenderInterval()) {
            // Bones the current clip does not animate fade from the moving outgoing clip toward
            // identity.
            for (Map.Entry<String, BoneTrack> entry : blendInClip.getTracks().entrySet()) {
                String boneName = entry.getKey();
                if (currentClip != null && currentClip.getTracks().containsKey(boneName)) {
                    continue;
                }
                if (skipArm != null && isBoneForArm(boneName, skipArm)) {
                    continue;
                }
                if (forcedArm != null && isBoneForArm(boneName, forcedArm)) {
                    continue;
                }
                ModelPart part = partsMap.get(boneName);
                if (part == null) {
                    continue;
                }
                Sample outgoing = sampleTrack(entry.getValue(), blendInRenderTime, blendInRenderTime, blendInClip);
                Sample sample = blendToIdentity(outgoing, blendInT);
                applySampleToPart(part, baseSnapshots.get(boneName), sample, boneName);
            }
        }

        // Secondary (overlap) clip on bones the primary clip does not cover
        if (overlapClip != null && overlapArm != null) {
            // Overlap bones are written only where the primary does not cover them: a playing
            // primary covers its arm (or all when dual-handed or armless), a blending-out one
            // covers its blend arm unless compat idle is on or it is an equip clip, and a finished
            // non-equip clip still covers its bones.
            for (Map.Entry<String, BoneTrack> entry : overlapClip.getTracks().entrySet()) {
                String boneName = entry.getKey();
                if (!overlapDualHandedActive && !isBoneForArm(boneName, overlapArm)) {
                    continue;
                }
                if (skipArm != null && isBoneForArm(boneName, skipArm)) {
                    continue;
                }
                if (forcedArm != null && isBoneForArm(boneName, forcedArm)) {
                    continue;
                }
                ModelPart part = partsMap.get(boneName);
                if (part == null) {
                    continue;
                }
                if (currentClip != null && currentClip.getTracks().containsKey(boneName)) {
                    boolean primaryCoversBone = false;
                    if (isPlaying) {
                        primaryCoversBone = dualHandedActive
                                || activeArm == null
                                || isBoneForArm(boneName, activeArm);
                    } else if (hasBlendOutRenderInterval()) {
                        primaryCoversBone = !overlapCompatIdle
                                && !isEquipClip(currentClip)
                                && (!blendArmFilter || blendArm == null || isBoneForArm(boneName, blendArm));
                    } else {
                        primaryCoversBone = !isEquipClip(currentClip);
                    }
                    if (primaryCoversBone) {
                        continue;
                    }
                }
                Sample sample = sampleTrack(entry.getValue(), overlapRenderTime, overlapRenderTime, overlapClip);
                // Compat idle handoff: as the primary blends out, its captured end pose blends
                // into the overlap pose by the clamped blend-out factor; otherwise a captured
                // overlap source fades in.
                boolean compatIdleHandoff = !isPlaying && hasBlendOutRenderInterval() && overlapCompatIdle && currentClip != null;
                Sample primaryEnd = compatIdleHandoff ? blendFrom.get(boneName) : null;
                if (primaryEnd != null) {
                    sample = blendBetweenSamples(primaryEnd, sample, Mth.clamp(blendT, 0.0f, 1.0f));
                } else {
                    Sample overlapFrom = overlapBlendFrom.get(boneName);
                    if (overlapFrom != null && overlapBlendInT < 1.0f) {
                        sample = blendBetweenSamples(overlapFrom, sample, overlapBlendInT);
                    }
                }
                HumanoidArm boneArm = resolveBoneArm(boneName);
                // The per-arm fade of the bone's side (or the overlap arm for unsided bones)
                // scales the overlap from identity.
                float overlapArmBlendT = resolveArmBlendInT(boneArm != null ? boneArm : overlapArm, partialTicks);
                if (overlapArmBlendT < 1.0f) {
                    sample = blendFromIdentity(sample, overlapArmBlendT);
                }
                if (overlapBlendRemaining > 0.0f) {
                    sample = blendToIdentity(sample, overlapBlendT);
                }
                applySampleToPart(part, baseSnapshots.get(boneName), sample, boneName);
            }
        }
        // The previous arm keeps returning while a clip on the other arm plays
        if (isPlaying && hasBlendOutRenderInterval() && blendArmFilter && blendArm != null) {
            // Covers only blend-arm bones that the new clip does not animate; shared bones were
            // handled in the primary loop.
            for (Map.Entry<String, Sample> entry : blendFrom.entrySet()) {
                String boneName = entry.getKey();
                if (!isBoneForArm(boneName, blendArm)) {
                    continue;
                }
                if (skipArm != null && isBoneForArm(boneName, skipArm)) {
                    continue;
                }
                if (forcedArm != null && isBoneForArm(boneName, forcedArm)) {
                    continue;
                }
                if (currentClip.getTracks().containsKey(boneName)) {
                    continue;
                }
                ModelPart part = partsMap.get(boneName);
                if (part == null) {
                    continue;
                }
                Sample sample = blendToIdentity(entry.getValue(), blendT);
                applySampleToPart(part, baseSnapshots.get(boneName), sample, boneName);
            }
        }

        // While playing, parts outside the overlap and arm requests are cleared when they lie on
        // the non-active side of a one-handed clip or are animated by neither the clip nor the
        // crossfade.
        if (isPlaying) {
            if (!clearUnused) {
                return;
            }
            for (Map.Entry<String, ModelPart> entry : partsMap.entrySet()) {
                String boneName = entry.getKey();
                if (boneName == null) {
                    continue;
                }
                if (overlapClip != null && overlapArm != null && (overlapDualHandedActive || isBoneForArm(boneName, overlapArm))) {
                    continue;
                }
                if (clearArm != null && isBoneForArm(boneName, clearArm)) {
                    continue;
                }
                if (skipArm != null && isBoneForArm(boneName, skipArm)) {
                    continue;
                }
                if (forcedArm != null && isBoneForArm(boneName, forcedArm)) {
                    continue;
                }
                if (hasBlendOutRenderInterval() && blendArmFilter && isBoneForArm(boneName, blendArm)) {
                    continue;
                }
                if (!dualHandedActive && activeArm != null && !isBoneForArm(boneName, activeArm)) {
                    clearPartTransform(entry.getValue());
                    continue;
                }
                if (!currentClip.getTracks().containsKey(boneName)
                        && (variationBlend == null || !variationBlend.tracks().contains(boneName))) {
                    clearPartTransform(entry.getValue());
                }
            }
        } else if (hasBlendOutRenderInterval()) {
            if (!clearUnused) {
                return;
            }
            for (Map.Entry<String, ModelPart> entry : partsMap.entrySet()) {
                String boneName = entry.getKey();
                if (boneName == null) {
                    continue;
                }
                if (overlapClip != null && overlapArm != null && (overlapDualHandedActive || isBoneForArm(boneName, overlapArm))) {
                    continue;
                }
                if (clearArm != null && isBoneForArm(boneName, clearArm)) {
                    continue;
                }
                if (skipArm != null && isBoneForArm(boneName, skipArm)) {
                    continue;
                }
                if (forcedArm != null && isBoneForArm(boneName, forcedArm)) {
                    continue;
                }
                if (!dualHandedActive && blendArmFilter && !isBoneForArm(boneName, blendArm)) {
                    clearPartTransform(entry.getValue());
                    continue;
                }
                if (!blendFrom.containsKey(boneName)) {
                    clearPartTransform(entry.getValue());
                }
            }
        } else if (overlapCompatIdle && overlapClip != null && overlapArm != null && clearUnused) {
            for (Map.Entry<String, ModelPart> entry : partsMap.entrySet()) {
                String boneName = entry.getKey();
                if (boneName == null) {
                    continue;
                }
                if (clearArm != null && isBoneForArm(boneName, clearArm)) {
                    continue;
                }
                if (skipArm != null && isBoneForArm(boneName, skipArm)) {
                    continue;
                }
                if (forcedArm != null && isBoneForArm(boneName, forcedArm)) {
                    continue;
                }
                boolean overlapHandlesBone = (overlapDualHandedActive || isBoneForArm(boneName, overlapArm))
                        && overlapClip.getTracks().containsKey(boneName);
                if (overlapHandlesBone) {
                    continue;
                }
                clearPartTransform(entry.getValue());
            }
        }
    }

    /**
     * Ends playback and starts a return from the current pose: resolves duration and drain divisor
     * from staged or smooth settings, captures the end pose of the blend arm (or all bones when
     * dual-handed), and may switch to withdrawing an empty off-hand.
     */
    private void beginBlendOut() {
        withdrawingArm = null;
        // Smooth blend-out applies only to a natural finish with a configured finish duration.
        smoothBlendOut = currentClipFinishedNaturally && smoothBlendOutOnFinish != null;
        if (currentClip == null) {
            return;
        }
        // Resolved before isPlaying is cleared and before staged values are consumed, because
        // later steps change the state it reads.
        HumanoidArm disappearingArm = resolveDisappearingEmptyOffhand();
        boolean hasConfiguredReturnDuration = nextBlendOutDuration != null || smoothBlendOutOnFinish != null;
        isPlaying = false;
        blendInRemaining = 0.0f;
        prevBlendInRemaining = 0.0f;
        if (nextBlendOutDuration != null) {
            blendOutDuration = nextBlendOutDuration;
            nextBlendOutDuration = null;
        } else {
            blendOutDuration = DEFAULT_BLEND_OUT_DURATION;
        }
        if (nextBlendOutSlow != null) {
            blendOutSlow = nextBlendOutSlow;
            nextBlendOutSlow = null;
        } else {
            blendOutSlow = BLEND_OUT_DEFAULT_SLOW;
        }
        // A smooth finish overrides any staged duration and drains in real seconds.
        if (smoothBlendOut) {
            blendOutDuration = smoothBlendOutOnFinish;
            blendOutSlow = 1.0f;
        }
        smoothBlendOutOnFinish = null;
        // Remaining and previous values start equal so the first frame has blend-out progress 0.
        prevBlendRemaining = blendOutDuration;
        blendRemaining = blendOutDuration;
        // Capture the current pose as the starting point of the return
        blendFrom.clear();
        // The blend arm is the active arm, else the clip start arm; a dual-handed clip at this
        // moment returns both arms.
        HumanoidArm arm = activeArm != null ? activeArm : (clipArmFilter ? clipArm : null);
        boolean dualHandedActive = isDualHandedActive(currentTime);
        blendArm = arm;
        blendArmFilter = arm != null && !dualHandedActive;
        // End pose comes from the crossfade if one is running, with any rebase applied, so the
        // return starts exactly where the arm is shown.
        Set<String> tracks = variationBlend != null ? variationBlend.tracks() : currentClip.getTracks().keySet();
        for (String boneName : tracks) {
            if (blendArmFilter && !isBoneForArm(boneName, blendArm)) {
                continue;
            }
            Sample sample = variationBlend != null
                    ? variationBlend.sample(boneName, currentTime, expressionTime, 1.0f)
                    : sampleTrack(currentClip.getTracks().get(boneName), currentTime, expressionTime, currentClip);
            if (rebaseActive) {
                Sample from = rebaseFrom.get(boneName);
                Sample origin = rebaseOrigin.get(boneName);
                if (from != null && origin != null) {
                    sample = rebaseSampleForCurrentClip(boneName, from, origin, sample, expressionTime);
                }
            }
            blendFrom.put(boneName, sample);
        }
        variationBlend = null;
        // An empty off-hand shown by this clip slides out smoothly instead of fading; 0.25 real
        // seconds unless a return duration was configured.
        if (disappearingArm != null && blendOutDuration > 0.0f) {
            smoothBlendOut = true;
            if (!hasConfiguredReturnDuration) {
                blendOutDuration = 0.25f;
            }
            blendOutSlow = 1.0f;
            prevBlendRemaining = blendRemaining = blendOutDuration;
            configureArmWithdrawal(disappearingArm);
        }
        // Speed, timeline scale, holds and per-arm fades do not carry into the next clip.
        speedMultiplier = 1.0f;
        timelineSpeedScale = 1.0f;
        preBlendInActive = false;
        holdOnLastFrame = false;
        holdReleasePending = false;
        clearArmBlend();
        debugCompatIdle("beginPrimaryBlendOut", "time=" + currentTime + " activeArm=" + activeArm + " dual=" + dualHandedActive);
    }

    // Returns the off-hand arm when it is empty and shown by this clip, so it can be withdrawn smoothly
    private HumanoidArm resolveDisappearingEmptyOffhand() {
        // The arm is withdrawn only if it is the player's empty off-hand, the player is not
        // flying, fall-flying or riding, no equip is in progress, the timeline is not already
        // hiding it, it is not being skipped, the clip actually shows it, the overlay still shows
        // it, no overlap owns it, and the swim handler is not driving it.
        if (!automaticEmptyOffhandWithdrawal) {
            return null;
        }
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) {
            return null;
        }
        if (!client.player.getOffhandItem().isEmpty()
                || client.player.getAbilities().flying
                || client.player.isFallFlying()
                || client.player.isPassenger()
                || HandEquipStateMachine.isEquipInProgress()) {
            return null;
        }
        HumanoidArm arm = client.player.getMainArm().getOpposite();
        if (isOffhandHiddenIfEmptyActiveAtTime(currentTime)) {
            return null;
        }
        if (arm == forcedSkipArm || arm == pendingSkipArm) {
            return null;
        }
        if (!clipHasTracksForArm(currentClip, arm) || (!isDualHandedActive(currentTime) && activeArm != arm)) {
            return null;
        }
        if (getOverlayArmInfluence(arm, 1.0f) <= 0.0001f) {
            return null;
        }
        if (overlapClip != null && (overlapArm == arm || isSecondaryDualHandedActive(overlapTime))) {
            return null;
        }
        PoseHandler swim = PunchyAnimationManager.SWIM_HANDLER;
        if (swim != this && swim.isPlaying() && clipHasTracksForArm(swim.getCurrentClip(), arm)) {
            return null;
        }
        return arm;
    }

    /**
     * Start blending the current clip out for one arm, capturing its current pose as the
     * blend source.
     *
     * @param arm authored arm to blend out; nothing happens when {@code null}
     */
    private void beginOverlapBlendOut(HumanoidArm arm) {
        // Captures the current pose of one arm (all bones when dual-handed) with rebase applied
        // and starts a default-length, non-smooth blend-out, without stopping playback.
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
        // Moves the current clip with its clock, prior clock and speed into the overlap slot on
        // the given arm, resetting overlap blend and flags; the caller then replaces the primary
        // clip.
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
        // Writes one arm's current bones into the target, without clearing it. The source is the
        // current clip, or the compat idle overlap on that arm when no clip is set. A smooth
        // return in progress is captured at its current progress; otherwise tracks are sampled
        // through the crossfade and rebase where they apply.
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
        // With no arm and a dual-handed incoming clip, capture starts from the main arm (the side
        // opposite the off-hand, or right when unknown); the other arm is then captured too and
        // missing off-hand bones are seeded from the incoming clip.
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

    /**
     * A compat idle overlap owning the arm is preferred; if it adds no bones, the capture falls
     * back to the current clip path.
     */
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

    /**
     * Fills off-hand bones that have no captured sample with the incoming clip's start pose, only
     * when the off-hand is empty; existing samples are kept.
     */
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

    /**
     * For each bone of the target clip on the given side (every bone when the target is
     * dual-handed), stores what is visible now via sampleVisibleSourceForRebase. With no current
     * clip, a compat idle overlap on that arm is the source.
     */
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
            previousRebaseReturnSpeedMultiplier = REBASE_RETURN_SPEED_MULTIPLIER;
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
        // Matches names starting with item_ or ending in _item, and any name containing itemgrip,
        // after trimming and lower-casing.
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

    /**
     * Forced only when idle with a compat idle overlap on screen.
     */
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
        // True when either the current clip or the overlap is dual-handed at its current time.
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
        // Priority: active arm, then the clip start arm, then the compat idle overlap arm.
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
        // Uses the V2 matrix path when use_keyframes_v2 is active at that time.
        Sample sample = sampleTrack(track, time, time, currentClip);
        return matrixFromSample(sample,
                currentClip != null && currentClip.isEffectActive("use_keyframes_v2", time));
    }

    private Matrix4f matrixFromKeyframe(Keyframe kf) {
        // Keyframe values are evaluated at the expression clock, while the rotation-order effects
        // are read at the keyframe clock.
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
        // Each channel finds its own neighbouring keyframes, so a keyframe carrying only rotation
        // does not pin position or scale. Missing channels fall back to zero translation, identity
        // rotation and unit scale; with use_keyframes_v2 the Euler degrees are also produced, zero
        // when absent.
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
        // floorKey includes a key exactly at the time; the walk moves backward until a keyframe
        // with a position value or expression is found.
        for (Float key = index.floorKey(time); key != null; key = index.lowerKey(key)) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.position() != null || kf.positionExpression() != null)) return kf;
        }
        return null;
    }

    private Keyframe findNextWithPosition(TreeMap<Float, Keyframe> index, float time) {
        // Forward counterpart: ceilingKey includes an exact match and the walk moves later.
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

    /**
     * Interpolates one vector channel. One missing neighbour or value returns the other side's
     * value; both missing gives the fallback. Otherwise progress is the clamped fraction between
     * the key times. Example: 0 at time 0 and 10 at time 1, sampled at 0.25, gives 2.5 linearly.
     */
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

        // Catmull-Rom when either key asks for it; missing outer keys reuse the end keys.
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

    /**
     * Legacy rotation: Euler degrees are interpolated per axis (shortest way, or Catmull-Rom) and
     * then turned into a quaternion; use_keyframes_v2 switches to the V2 path.
     */
    private Quaternionf sampleRotationChannel(TreeMap<Float, Keyframe> sparse, Keyframe prev, Keyframe next, float time, float evalTime, AnimationClip clip) {
        boolean wantClipKeyframesV2 = clip != null && clip.isEffectActive("use_keyframes_v2", time);
        if (wantClipKeyframesV2) {
            return sampleRotationChannelV2(sparse, prev, next, time, evalTime);
        }
        if (prev == null && next == null) return new Quaternionf();
        if (prev == null) {
            Vector3f e = next.sampledRotationEuler(evalTime);
            return e == null ? new Quaternionf() : quatFromEuler(e, clip, time);
        }
        if (next == null) {
            Vector3f e = prev.sampledRotationEuler(evalTime);
            return e == null ? new Quaternionf() : quatFromEuler(e, clip, time);
        }

        Vector3f pe = prev.sampledRotationEuler(evalTime);
        Vector3f ne = next.sampledRotationEuler(evalTime);
        if (pe == null && ne == null) return new Quaternionf();
        if (pe == null) return quatFromEuler(ne, clip, time);
        if (ne == null) return quatFromEuler(pe, clip, time);

        float t0 = prev.timeStamp();
        float t1 = next.timeStamp();
        float span = t1 - t0;
        float alpha = span == 0f ? 0f : (time - t0) / span;
        alpha = Mth.clamp(alpha, 0f, 1f);

        if (usesCatmullRom(prev, next)) {
            Keyframe beforePrev = findPrevWithRotation(sparse, prev.timeStamp() - 0.0001f);
            Keyframe afterNext = findNextWithRotation(sparse, next.timeStamp() + 0.0001f);

            Vector3f p0 = rotationValue(beforePrev != null ? beforePrev : prev, evalTime);
            Vector3f p3 = rotationValue(afterNext != null ? afterNext : next, evalTime);
            if (p0 != null && p3 != null) {
                Vector3f out = new Vector3f(
                        splineCurve(p0.x, pe.x, ne.x, p3.x, alpha),
                        splineCurve(p0.y, pe.y, ne.y, p3.y, alpha),
                        splineCurve(p0.z, pe.z, ne.z, p3.z, alpha)
                );
                return quatFromEuler(out, clip, time);
            }
        }

        Vector3f out = new Vector3f(
                lerpAngleDegrees(pe.x, ne.x, alpha),
                lerpAngleDegrees(pe.y, ne.y, alpha),
                lerpAngleDegrees(pe.z, ne.z, alpha)
        );
        return quatFromEuler(out, clip, time);
    }

    private Quaternionf sampleRotationChannelV2(TreeMap<Float, Keyframe> sparse, Keyframe prev, Keyframe next, float time, float evalTime) {
        Vector3f eulerDeg = sampleRotationEulerChannelV2(sparse, prev, next, time, evalTime);
        return eulerDeg == null ? new Quaternionf() : quatFromEulerV2(eulerDeg);
    }

    /**
     * V2 keyframes carry pre and post rotations; a segment runs from the previous key's post value
     * to the next key's pre value. Coincident keys return the pre value. Squad, then spherical
     * linear, then Catmull-Rom are checked on either key; otherwise plain linear Euler
     * interpolation applies.
     */
    private Vector3f sampleRotationEulerChannelV2(TreeMap<Float, Keyframe> sparse, Keyframe prev, Keyframe next, float time, float evalTime) {
        if (prev == null && next == null) return null;
        if (prev == null) return next.sampledRotationPreEulerV2(evalTime);
        if (next == null) return prev.sampledRotationPostEulerV2(evalTime);
        if (prev == next || Math.abs(prev.timeStamp() - next.timeStamp()) <= 0.0001f) {
            return prev.sampledRotationPreEulerV2(evalTime);
        }

        float t0 = prev.timeStamp();
        float t1 = next.timeStamp();
        float span = t1 - t0;
        float alpha = span == 0f ? 0f : (time - t0) / span;
        alpha = Mth.clamp(alpha, 0f, 1f);

        String prevInterp = normalizeInterpolation(prev.interpolation());
        String nextInterp = normalizeInterpolation(next.interpolation());

        if ("spherical_squad".equals(prevInterp) || "spherical_squad".equals(nextInterp)) {
            Quaternionf rot = sampleRotationSphericalSquadV2(sparse, prev, next, evalTime, alpha);
            // Converts radians back to degrees (180 / π).
            return rot.getEulerAnglesXYZ(new Vector3f()).mul(57.2957795f);
        }

        if ("spherical_linear".equals(prevInterp) || "spherical_linear".equals(nextInterp)) {
            Quaternionf q0 = quatFromEulerV2(prev.sampledRotationPostEulerV2(evalTime));
            Quaternionf q1 = quatFromEulerV2(next.sampledRotationPreEulerV2(evalTime));
            return new Vector3f(q0.slerp(q1, alpha).getEulerAnglesXYZ(new Vector3f())).mul(57.2957795f);
        }

        if ("catmullrom".equals(prevInterp) || "catmullrom".equals(nextInterp)) {
            return sampleRotationCatmullRomEulerV2(sparse, prev, next, evalTime, alpha);
        }

        Vector3f a = prev.sampledRotationPostEulerV2(evalTime);
        Vector3f b = next.sampledRotationPreEulerV2(evalTime);
        if (a == null && b == null) return null;
        if (a == null) return b;
        if (b == null) return a;
        return new Vector3f(a).lerp(b, alpha);
    }

    private Quaternionf sampleRotationCatmullRomV2(TreeMap<Float, Keyframe> sparse, Keyframe prev, Keyframe next, float evalTime, float alpha) {
        Vector3f eulerDeg = sampleRotationCatmullRomEulerV2(sparse, prev, next, evalTime, alpha);
        return eulerDeg == null ? new Quaternionf() : quatFromEulerV2(eulerDeg);
    }

    /**
     * Catmull-Rom over Euler degrees using post values for the earlier keys and pre values for the
     * later ones; missing outer keys reuse the end keys.
     */
    private Vector3f sampleRotationCatmullRomEulerV2(TreeMap<Float, Keyframe> sparse, Keyframe prev, Keyframe next, float evalTime, float alpha) {
        Keyframe beforePrev = findPrevWithRotation(sparse, prev.timeStamp() - 0.0001f);
        Keyframe afterNext = findNextWithRotation(sparse, next.timeStamp() + 0.0001f);

        Vector3f p0 = getRotationValueForSpline(beforePrev != null ? beforePrev : prev, true, evalTime);
        Vector3f p1 = getRotationValueForSpline(prev, true, evalTime);
        Vector3f p2 = getRotationValueForSpline(next, false, evalTime);
        Vector3f p3 = getRotationValueForSpline(afterNext != null ? afterNext : next, false, evalTime);

        return new Vector3f(
                splineCurve(p0.x, p1.x, p2.x, p3.x, alpha),
                splineCurve(p0.y, p1.y, p2.y, p3.y, alpha),
                splineCurve(p0.z, p1.z, p2.z, p3.z, alpha)
        );
    }

    /**
     * Squad over the same four keys, each converted from V2 Euler degrees.
     */
    private Quaternionf sampleRotationSphericalSquadV2(TreeMap<Float, Keyframe> sparse, Keyframe prev, Keyframe next, float evalTime, float alpha) {
        Keyframe beforePrev = findPrevWithRotation(sparse, prev.timeStamp() - 0.0001f);
        Keyframe afterNext = findNextWithRotation(sparse, next.timeStamp() + 0.0001f);

        Quaternionf q0 = quatFromEulerV2(getRotationValueForSpline(beforePrev != null ? beforePrev : prev, true, evalTime));
        Quaternionf q1 = quatFromEulerV2(getRotationValueForSpline(prev, true, evalTime));
        Quaternionf q2 = quatFromEulerV2(getRotationValueForSpline(next, false, evalTime));
        Quaternionf q3 = quatFromEulerV2(getRotationValueForSpline(afterNext != null ? afterNext : next, false, evalTime));

        return squad(q0, q1, q2, q3, alpha);
    }

    /**
     * Missing keys or values read as zero rotation.
     */
    private Vector3f getRotationValueForSpline(Keyframe keyframe, boolean preferPost, float evalTime) {
        if (keyframe == null) return new Vector3f();
        Vector3f v = preferPost ? keyframe.sampledRotationPostEulerV2(evalTime) : keyframe.sampledRotationPreEulerV2(evalTime);
        return v == null ? new Vector3f() : v;
    }

    /**
     * Missing or blank interpolation names count as linear.
     */
    private static String normalizeInterpolation(String interpolation) {
        if (interpolation == null || interpolation.isBlank()) return "linear";
        return interpolation.trim().toLowerCase(java.util.Locale.ROOT);
    }

    private static boolean usesCatmullRom(Keyframe a, Keyframe b) {
        return "catmullrom".equals(normalizeInterpolation(a.interpolation())) || "catmullrom".equals(normalizeInterpolation(b.interpolation()));
    }

    private static Vector3f rotationValue(Keyframe keyframe, float evalTime) {
        return keyframe == null ? null : keyframe.sampledRotationEuler(evalTime);
    }

    /**
     * Cubic Hermite segment from b to c with Catmull-Rom tangents of half the neighbour
     * differences. Example: points 0, 0, 10, 10 at t 0.5 give 0.5×0 + 0.5×10 + 0.125×5 - 0.125×5 =
     * 5.
     */
    private static float splineCurve(float a, float b, float c, float d, float t) {
        float a0 = 0.5f * (c - a);
        float a1 = 0.5f * (d - b);
        float t2 = t * t;
        float t3 = t * t2;
        float af1 = 2.0f * t3 - 3.0f * t2 + 1.0f;
        float af2 = -2.0f * t3 + 3.0f * t2;
        float af3 = t3 - 2.0f * t2 + t;
        float af4 = t3 - t2;
        return (af1 * b) + (af2 * c) + (af3 * a0) + (af4 * a1);
    }

    /**
     * Interpolates degrees the short way when the gap is over 180. Example: 350 to 10 gives delta
     * -340, corrected to +20, so t 0.5 yields 360; a gap of exactly 360 is left unchanged.
     */
    private static float lerpAngleDegrees(float a, float b, float t) {
        float delta = b - a;
        float absDelta = Math.abs(delta);
        if (absDelta > 180.0f && absDelta < 359.9999f) {
            float sign = Math.signum(delta);
            delta -= sign * 360.0f;
        }
        return a + (delta * t);
    }

    /**
     * Return step for blend-out: a withdrawing arm's non-item bones slide down by the withdrawal
     * distance times progress; every other bone blends toward identity.
     */
    private Sample sampleReturn(String bone, Sample from, float t) {
        if (withdrawingArm != null && resolveBoneArm(bone) == withdrawingArm && !isItemGripOrHeldItemBone(bone)) {
            return translateSampleDown(from, withdrawalDistance * t);
        }
        return blendToIdentity(from, t);
    }

    /**
     * Lowers a sample by moving only its model offset; a rendered blend is lowered on both sides.
     */
    private Sample translateSampleDown(Sample s, float dy) {
        SampleBlend rb = s.renderedBlend;
        if (rb != null) {
            return blendBetweenSamples(
                    translateSampleDown(rb.from, dy),
                    translateSampleDown(rb.to, dy),
                    rb.weight
            );
        }
        return new Sample(s.pos, s.rot, s.scl, s.rotEulerV2, null, s.modelOffsetY + dy);
    }

    private Sample blendToIdentity(Sample s, float t) {
        // A sample that carries a rendered blend is blended as a whole towards identity.
        if (s.renderedBlend != null) {
            // Interpolates each component toward identity; the model offset shrinks by (1 - t).
            return blendBetweenSamples(s, Sample.identity(), t);
        }
        Vector3f p = new Vector3f(s.pos).lerp(new Vector3f(0, 0, 0), t);
        Quaternionf r = new Quaternionf(s.rot).slerp(new Quaternionf(), t);
        Vector3f c = new Vector3f(s.scl).lerp(new Vector3f(1, 1, 1), t);
        Vector3f ev2 = s.rotEulerV2 == null ? null : new Vector3f(s.rotEulerV2).lerp(new Vector3f(), t);
        return new Sample(p, r, c, ev2, null, s.modelOffsetY * (1f - t));
    }

    /**
     * Legacy Euler degrees to quaternion. javaBlock negates all axes and swaps Y with Z in XYZ
     * order. Otherwise the order defaults to XYZ for clip names containing mace, trident or
     * crossbow and ZYX for the rest; rotation_zyx or rot_zyx effects win over the XYZ effects.
     */
    private Quaternionf quatFromEuler(Vector3f degrees, AnimationClip clip, float time) {
        float x = (float) Math.toRadians(degrees.x);
        float y = (float) Math.toRadians(degrees.y);
        float z = (float) Math.toRadians(degrees.z);

        if (javaBlock) {
            float xRad = (float) Math.toRadians(-degrees.x);
            float yRad = (float) Math.toRadians(-degrees.z);
            float zRad = (float) Math.toRadians(-degrees.y);
            return new Quaternionf().rotationXYZ(xRad, yRad, zRad);
        }

        boolean forceXYZ = clip != null && (clip.isEffectActive("rotation_xyz", time) || clip.isEffectActive("rot_xyz", time));
        boolean forceZYX = clip != null && (clip.isEffectActive("rotation_zyx", time) || clip.isEffectActive("rot_zyx", time));

        String cn = clip != null && clip.getName() != null ? clip.getName() : "";
        boolean defaultXYZ = clip != null && (cn.contains("mace") || cn.contains("trident") || cn.contains("crossbow"));

        boolean useXYZ = defaultXYZ;
        if (forceZYX) useXYZ = false;
        else if (forceXYZ) useXYZ = true;

        if (useXYZ) {
            return new Quaternionf().rotationXYZ(x, y, z);
        }
        return new Quaternionf().rotationZYX(z, y, x);
    }

    /**
     * V2 rotations always use XYZ order; null means identity.
     */
    private static Quaternionf quatFromEulerV2(Vector3f degrees) {
        if (degrees == null) return new Quaternionf();
        float x = (float) Math.toRadians(degrees.x);
        float y = (float) Math.toRadians(degrees.y);
        float z = (float) Math.toRadians(degrees.z);
        return new Quaternionf().rotationXYZ(x, y, z);
    }

    // Spherical quadrangle (squad) interpolation between q1 and q2, using q0 and q3 as neighbours.
    private static Quaternionf squad(Quaternionf q0, Quaternionf q1, Quaternionf q2, Quaternionf q3, float t) {
        Quaternionf a = intermediate(q0, q1, q2);
        Quaternionf b = intermediate(q1, q2, q3);

        Quaternionf qLinear = new Quaternionf(q1).slerp(q2, t);
        Quaternionf qSpline = new Quaternionf(a).slerp(b, t);
        // The spline weight 2t(1 - t) is 0 at both ends and 0.5 in the middle, so the curve passes
        // through q1 and q2.
        float q = 2.0f * t * (1.0f - t);
        return qLinear.slerp(qSpline, q);
    }

    /**
     * Squad control point for q1: neighbours are flipped to q1's hemisphere, then q1 ·
     * exp((log(p0⁻¹q1) - log(q1⁻¹p2)) / 4).
     */
    private static Quaternionf intermediate(Quaternionf q0, Quaternionf q1, Quaternionf q2) {
        Quaternionf p0 = new Quaternionf(q0);
        Quaternionf p2 = new Quaternionf(q2);

        if (q1.dot(p0) < 0.0f) p0.mul(-1.0f);
        if (q1.dot(p2) < 0.0f) p2.mul(-1.0f);

        Quaternionf p0Conj = new Quaternionf(p0).conjugate();
        Quaternionf q1Conj = new Quaternionf(q1).conjugate();

        Quaternionf m0 = p0Conj.mul(new Quaternionf(q1));
        Quaternionf m1 = q1Conj.mul(new Quaternionf(p2));

        Quaternionf log0 = quaternionLog(m0);
        Quaternionf log1 = quaternionLog(m1);

        Quaternionf sum = new Quaternionf(log0).sub(log1).mul(0.25f);
        Quaternionf exp = quaternionExp(sum);
        return new Quaternionf(q1).mul(exp);
    }

    private static Quaternionf quaternionLog(Quaternionf q) {
        // Unit quaternion log: the vector part is scaled to angle / |v|, and a near-zero vector
        // part is left unscaled.
        double vectorNorm = Math.sqrt((q.x * q.x) + (q.y * q.y) + (q.z * q.z));
        double angle = Math.atan2(vectorNorm, q.w);
        Quaternionf r = new Quaternionf(q);
        if (vectorNorm > 0.0005) {
            r.mul((float) (angle / vectorNorm));
        }
        r.w = 0.0f;
        return r;
    }

    private static Quaternionf quaternionExp(Quaternionf q) {
        // Quaternion exponential of a pure vector: w = cos|v| and the vector part is scaled by
        // sin|v| / |v| unless the angle is tiny.
        double vectorNorm = Math.sqrt((q.x * q.x) + (q.y * q.y) + (q.z * q.z));
        double wExp = Math.cos(vectorNorm);
        Quaternionf r = new Quaternionf(q);

        if (wExp < 0.9995 && vectorNorm > 0.0000001) {
            r.mul((float) (Math.sin(vectorNorm) / vectorNorm));
        }
        r.w = (float) wExp;
        return r;
    }

    /**
     * Interpolates each component from identity; V2 Euler degrees and the model offset scale
     * linearly by t.
     */
    private Sample blendFromIdentity(Sample s, float t) {
        if (s.renderedBlend != null) {
            return blendBetweenSamples(Sample.identity(), s, t);
        }

        Vector3f p = new Vector3f(0, 0, 0).lerp(s.pos, t);
        Quaternionf r = new Quaternionf().slerp(s.rot, t);
        Vector3f c = new Vector3f(1, 1, 1).lerp(s.scl, t);
        Vector3f ev2 = s.rotEulerV2 == null ? null : new Vector3f(s.rotEulerV2).mul(t);
        return new Sample(p, r, c, ev2, null, s.modelOffsetY * t);
    }

    /**
     * Returns the input itself at exactly 0 or 1. When one side has V2 Euler data and the other
     * does not, or either already nests a blend, a SampleBlend is kept so the final matrices are
     * blended at write time, and the model offset stays inside the nested samples.
     */
    private Sample blendBetweenSamples(Sample a, Sample b, float t) {
        if (t == 0f) return a;
        if (t == 1f) return b;

        Vector3f p = new Vector3f(a.pos).lerp(b.pos, t);
        Quaternionf r = new Quaternionf(a.rot).slerp(b.rot, t);
        Vector3f c = new Vector3f(a.scl).lerp(b.scl, t);
        Vector3f ev2 = null;
        if (a.rotEulerV2 != null || b.rotEulerV2 != null) {
            Vector3f av = a.rotEulerV2 != null ? new Vector3f(a.rotEulerV2) : new Vector3f();
            Vector3f bv = b.rotEulerV2 != null ? new Vector3f(b.rotEulerV2) : new Vector3f();
            ev2 = av.lerp(bv, t);
        }
        boolean mixedReturnSource = ((a.rotEulerV2 != null) != (b.rotEulerV2 != null));

        SampleBlend renderedBlend = mixedReturnSource || a.renderedBlend != null || b.renderedBlend != null
                ? new SampleBlend(a, b, t)
                : null;
        return new Sample(p, r, c, ev2, renderedBlend,
                renderedBlend == null ? Mth.lerp(t, a.modelOffsetY, b.modelOffsetY) : 0f);
    }

    /**
     * Shifts a clip sample so the clip's origin maps onto the handoff pose: position from + (clip
     * - origin), rotation from · origin⁻¹ · clip, scale taken from the clip. Example: from y 2,
     * origin y 1, clip y 1.5 gives y 2.5.
     */
    private Sample rebaseSample(Sample from, Sample origin, Sample clipSample) {
        Vector3f p = new Vector3f(clipSample.pos).sub(origin.pos);
        Vector3f pos = new Vector3f(from.pos).add(p);
        Quaternionf invRebase = new Quaternionf(origin.rot).invert();
        Quaternionf deltaRot = invRebase.mul(new Quaternionf(clipSample.rot), new Quaternionf());
        Quaternionf rot = new Quaternionf(from.rot).mul(deltaRot).normalize();
        Vector3f scl = new Vector3f(clipSample.scl);
        return new Sample(pos, rot, scl, clipSample.rotEulerV2);
    }

    /**
     * Eye, eyelid, pupil and fin bones bypass rebasing; with return-to-origin the rebased pose
     * fades to the plain clip sample by return progress.
     */
    private Sample rebaseSampleForCurrentClip(String boneName, Sample from, Sample origin, Sample clipSample, float time) {
        if (shouldBypassRebaseForBone(boneName)) return clipSample;

        Sample rebased = rebaseSample(from, origin, clipSample);
        if (!rebaseReturnToOrigin || currentClip == null) return rebased;

        float t = resolveRebaseReturnProgress(currentClip, time);
        if (t <= 0f) return rebased;
        if (t >= 1f) return clipSample;

        return blendBetweenSamples(rebased, clipSample, t);
    }

    private boolean shouldBypassRebaseForBone(String boneName) {
        if (boneName == null || boneName.isBlank()) return false;
        String lower = boneName.toLowerCase(java.util.Locale.ROOT);
        return lower.contains("eyelid")
                || lower.contains("pupil")
                || lower.startsWith("eye_")
                || lower.endsWith("_eye")
                || lower.equals("eye")
                || lower.contains("fin_")
                || lower.endsWith("_fin");
    }

    /**
     * Same calculation as the captured version but with live rebase fields; progress reaches 1
     * once the clip is 1 / multiplier of the way from the start point to its end.
     */
    private float resolveRebaseReturnProgress(AnimationClip clip, float time) {
        if (clip == null) return 0f;
        float duration = clip.getLength();
        if (duration <= 0f) return 1f;

        float start = Math.max(0f, Math.min(rebaseStartTime, duration));
        if (time <= start) return 0f;

        float activeDuration = Math.max(0.0001f, duration - start);
        float progress = Mth.clamp(((time - start) / activeDuration) * rebaseReturnSpeedMultiplier, 0f, 1f);

        return easeOutCubic(progress);
    }

    /**
     * Example: t 0.5 gives 1 - 0.5³ = 0.875.
     */
    private float easeOutCubic(float t) {
        float clamped = Mth.clamp(t, 0f, 1f);
        float inv = 1f - clamped;
        return 1f - inv * inv * inv;
    }

    /**
     * Builds translate · rotate · scale. The legacy path first applies the axis swaps and
     * afterwards the X mirror conjugation; V2 samples rotate with their Euler degrees in XYZ
     * order.
     */
    private Matrix4f matrixFromSample(Sample s, boolean keyframesV2) {
        Vector3f net = new Vector3f(s.pos);
        if (!keyframesV2) {
            if (javaBlock) {
                net.set(-net.x, -net.z, -net.y);
            } else if (swapTranslationYZ) {
                net.set(net.x, net.z, net.y);
            }
        }
        net.x += ANIM_POS_X_OFFSET;
        net.z += ANIM_POS_Z_OFFSET;

        Matrix4f m = new Matrix4f().translate(net);
        if (keyframesV2 && s.rotEulerV2 != null) {
            float x = (float) Math.toRadians(s.rotEulerV2.x);
            float y = (float) Math.toRadians(s.rotEulerV2.y);
            float z = (float) Math.toRadians(s.rotEulerV2.z);
            m.rotateXYZ(x, y, z);
        } else {
            m.rotate(s.rot);
        }
        m.scale(s.scl);
        // Conjugating with an X flip mirrors the whole transform across X.
        if (!keyframesV2 && mirrorX) {
            Matrix4f mirror = new Matrix4f().scale(-1.0f, 1.0f, 1.0f);
            m = new Matrix4f(mirror).mul(m).mul(mirror);
        }
        return m;
    }

    /**
     * Sampled bone transform. renderedBlend defers mixing to the matrix level, and modelOffsetY is
     * a vertical model offset added after the bone transform.
     */
    private static class Sample {
        final Vector3f pos;
        final Quaternionf rot;
        final Vector3f scl;
        final Vector3f rotEulerV2;
        final SampleBlend renderedBlend;
        final float modelOffsetY;

        private Sample(Vector3f pos, Quaternionf rot, Vector3f scl, Vector3f rotEulerV2) {
            this(pos, rot, scl, rotEulerV2, null);
        }

        private Sample(Vector3f pos, Quaternionf rot, Vector3f scl, Vector3f rotEulerV2, SampleBlend renderedBlend) {
            this(pos, rot, scl, rotEulerV2, renderedBlend, 0f);
        }

        private Sample(Vector3f pos, Quaternionf rot, Vector3f scl, Vector3f rotEulerV2, SampleBlend renderedBlend, float modelOffsetY) {
            this.pos = pos;
            this.rot = rot;
            this.scl = scl;
            this.rotEulerV2 = rotEulerV2 == null ? null : new Vector3f(rotEulerV2);
            this.renderedBlend = renderedBlend;
            this.modelOffsetY = modelOffsetY;
        }

        private static Sample identity() {
            return new Sample(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), null);
        }
    }

    /**
     * Two samples to mix at write time with the given weight.
     */
    private record SampleBlend(Sample from, Sample to, float weight) {
    }

    /**
     * Clears every part when there is no clip; otherwise only the clip's bones, skipping the other
     * side of a playing one-handed clip.
     */
    private void clearTransforms(Map<String, ModelPart> partsMap) {
        if (partsMap == null || partsMap.isEmpty()) {
            return;
        }
        if (currentClip == null) {
            for (ModelPart part : partsMap.values()) {
                clearPartTransform(part);
            }
            return;
        }
        for (String boneName : currentClip.getTracks().keySet()) {
            if (this.isPlaying && this.activeArm != null && !this.isBoneForArm(boneName, this.activeArm)) {
                continue;
            }
            ModelPart part = partsMap.get(boneName);
            clearPartTransform(part);
        }
    }

    /**
     * Clears only the clip start arm's bones (plus unsided bones) when the clip had a start arm.
     */
    private void clearTransformsForClipArm(Map<String, ModelPart> partsMap) {
        if (currentClip == null) {
            return;
        }
        for (String boneName : currentClip.getTracks().keySet()) {
            if (this.clipArmFilter && !this.isBoneForArm(boneName, this.clipArm)) {
                continue;
            }
            ModelPart part = partsMap.get(boneName);
            clearPartTransform(part);
        }
    }

    /**
     * Clears the current clip's bones on one side, including unsided bones.
     */
    private void clearTransformsForArm(Map<String, ModelPart> partsMap, HumanoidArm arm) {
        if (currentClip == null || arm == null) {
            return;
        }
        for (String boneName : currentClip.getTracks().keySet()) {
            if (!this.isBoneForArm(boneName, arm)) {
                continue;
            }
            ModelPart part = partsMap.get(boneName);
            clearPartTransform(part);
        }
    }

    private Map<String, PartPoseSnapshot> capturePartSnapshots(Map<String, ModelPart> partsMap) {
        Map<String, PartPoseSnapshot> snapshots = new HashMap<>();
        if (partsMap == null || partsMap.isEmpty()) {
            return snapshots;
        }
        for (Map.Entry<String, ModelPart> entry : partsMap.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            snapshots.put(entry.getKey(), PartPoseSnapshot.of(entry.getValue()));
        }
        return snapshots;
    }

    /**
     * Three write paths: a rendered blend sets an explicit matrix (and a blended grip matrix for
     * itemgrip_ bones), a V2 sample writes the ModelPart fields directly, and a legacy sample sets
     * an explicit matrix. Parts that do not support explicit transforms receive nothing on the
     * blend and legacy paths.
     */
    private void applySampleToPart(ModelPart part, PartPoseSnapshot base, Sample sample, String boneName) {
        PartPoseSnapshot snapshot = base != null ? base : PartPoseSnapshot.of(part);
        if (sample.renderedBlend != null) {
            if (part instanceof TransformablePart transformable) {
                clearPartTransform(part);
                transformable.punchy$setExplicitTransform(localMatrixForSample(snapshot, sample));
                if (boneName.startsWith("itemgrip_")) {
                    transformable.punchy$setBlendedGripTransform(gripMatrixForSample(snapshot, sample));
                }
            }
        } else if (sample.rotEulerV2 != null) {
            applyV2ToPart(part, snapshot, sample);
        } else if (part instanceof TransformablePart transformable) {
            // Drop any direct V2 base left from an earlier sample before applying the matrix.
            transformable.punchy$clearDirectPoseBase();
            transformable.punchy$setExplicitTransform(localMatrixForSample(snapshot, sample));
        }
    }

    /**
     * Local matrix for a sample on its base pose; nested blends are resolved recursively and mixed
     * by AnimationPoseMatrices, and the model offset is applied last in parent space.
     */
    private Matrix4f localMatrixForSample(PartPoseSnapshot base, Sample sample) {
        SampleBlend blend = sample.renderedBlend;
        if (blend != null) {
            return AnimationPoseMatrices.blend(
                    localMatrixForSample(base, blend.from()),
                    localMatrixForSample(base, blend.to()),
                    blend.weight());
        }
        if (sample.rotEulerV2 != null) {
            return AnimationPoseMatrices.directV2(
                    new Vector3f(base.x, base.y, base.z),
                    new Vector3f(base.xRot, base.yRot, base.zRot),
                    new Vector3f(base.xScale, base.yScale, base.zScale),
                    sample.pos, sample.rotEulerV2, sample.scl)
                    .translateLocal(0.0f, sample.modelOffsetY, 0.0f);
        }
        return baseMatrix(base)
                .mul(matrixFromSample(sample, false))
                .translateLocal(0.0f, sample.modelOffsetY, 0.0f);
    }

    /**
     * Grip matrix per sample kind: nested blends recurse, V2 uses its Euler data with base-scaled
     * scale, and legacy samples combine the base and local matrices.
     */
    private Matrix4f gripMatrixForSample(PartPoseSnapshot base, Sample sample) {
        SampleBlend blend = sample.renderedBlend;
        if (blend != null) {
            return AnimationPoseMatrices.blend(
                    gripMatrixForSample(base, blend.from()),
                    gripMatrixForSample(base, blend.to()),
                    blend.weight());
        }
        if (sample.rotEulerV2 != null) {
            Vector3f scale = new Vector3f(base.xScale, base.yScale, base.zScale).mul(sample.scl);
            return AnimationPoseMatrices.v2Grip(sample.pos, sample.rotEulerV2, scale);
        }
        return AnimationPoseMatrices.legacyGrip(baseMatrix(base), localMatrixForSample(base, sample));
    }

    /**
     * Base pose matrix with rotations applied Z, then Y, then X.
     */
    private static Matrix4f baseMatrix(PartPoseSnapshot base) {
        return new Matrix4f()
                .translate(base.x, base.y, base.z)
                .rotateZ(base.zRot)
                .rotateY(base.yRot)
                .rotateX(base.xRot)
                .scale(base.xScale, base.yScale, base.zScale);
    }

    /**
     * Writes the V2 sample straight into the part fields as offsets from the snapshot: positions
     * add, Euler degrees add as radians, scales multiply.
     */
    private void applyV2ToPart(ModelPart part, PartPoseSnapshot base, Sample sample) {
        if (part == null || sample == null)
            return;
        PartPoseSnapshot snapshot = base != null ? base : PartPoseSnapshot.of(part);
        Vector3f pos = sample.pos != null ? sample.pos : new Vector3f();
        Vector3f rotEuler = sample.rotEulerV2 != null ? sample.rotEulerV2 : new Vector3f();

        part.x = snapshot.x + pos.x;
        // Apply the model-only vertical offset here as the matrix path does.
        part.y = snapshot.y + pos.y + sample.modelOffsetY;
        part.z = snapshot.z + pos.z;
        part.xRot = snapshot.xRot + (float) Math.toRadians(rotEuler.x);
        part.yRot = snapshot.yRot + (float) Math.toRadians(rotEuler.y);
        part.zRot = snapshot.zRot + (float) Math.toRadians(rotEuler.z);
        part.xScale = snapshot.xScale * sample.scl.x;
        part.yScale = snapshot.yScale * sample.scl.y;
        part.zScale = snapshot.zScale * sample.scl.z;
        // The direct path writes the ModelPart fields, so no explicit matrix is kept.
        clearPartTransform(part);
        // Record the base pose the direct fields were built on.
        if (part instanceof TransformablePart transformable) {
            transformable.punchy$setDirectPoseBase(
                    snapshot.x, snapshot.y, snapshot.z,
                    snapshot.xRot, snapshot.yRot, snapshot.zRot,
                    snapshot.xScale, snapshot.yScale, snapshot.zScale);
        }
    }

    public HumanoidArm getActiveArm() {
        return this.activeArm;
    }

    /**
     * Parts without explicit-transform support are left as they are.
     */
    private void clearPartTransform(ModelPart part) {
        if (part != null && part instanceof TransformablePart transformable) {
            transformable.punchy$setExplicitTransform(null);
            transformable.punchy$clearDirectPoseBase();
        }
    }

    private void clearArmBlend() {
        this.leftArmBlendRemaining = 0.0f;
        this.leftArmBlendPrevRemaining = 0.0f;
        this.rightArmBlendRemaining = 0.0f;
        this.rightArmBlendPrevRemaining = 0.0f;
    }

    /**
     * Per-arm fades advance only during live playback, by animation delta.
     */
    private void tickArmBlend(float animDelta) {
        if (!this.isPlaying || this.currentClip == null)
            return;
        if (this.leftArmBlendRemaining > 0.0f) {
            this.leftArmBlendPrevRemaining = this.leftArmBlendRemaining;
            this.leftArmBlendRemaining = Math.max(0.0f, this.leftArmBlendRemaining - animDelta / BLEND_IN_SLOW);
        }
        if (this.rightArmBlendRemaining > 0.0f) {
            this.rightArmBlendPrevRemaining = this.rightArmBlendRemaining;
            this.rightArmBlendRemaining = Math.max(0.0f, this.rightArmBlendRemaining - animDelta / BLEND_IN_SLOW);
        }
    }

    /**
     * Example: 0.1 of 0.2 seconds remaining gives t 0.5 before easing; finished fades return 1.
     */
    private float resolveArmBlendInT(HumanoidArm arm, float partialTicks) {
        float remaining = getArmBlendRemaining(arm);
        if (remaining <= 0.0f)
            return 1.0f;
        float prevRemaining = getArmBlendPrevRemaining(arm);
        float blendRem = Mth.lerp(partialTicks, prevRemaining, remaining);
        float t = 1.0f - blendRem / Math.max(0.0001f, BLEND_IN_SECONDS);
        return applyBlendInEasing(t);
    }

    private float applyBlendInEasing(float t) {
        return switch (blendInEasing) {
            case SMOOTH -> Easing.smoothStep(t);
            case STRONG_OUT_BACK -> Easing.easeOutBackStrong(t);
            case BACK -> Easing.easeInBack(t);
        };
    }

    /**
     * Suppression clears outright for a playing hand_in clip or when keep-arm-tuning applies and
     * nothing disables tuning. Otherwise it moves toward 1 while a non-equip clip plays or an
     * overlap disables tuning, and toward 0 otherwise.
     */
    private void tickArmTuningSuppression(float deltaSeconds) {
        this.prevArmTuningSuppressAlpha = this.armTuningSuppressAlpha;

        boolean equipClip = this.isPlaying && this.isEquipClip(this.currentClip);
        if (equipClip) {
            String name = this.currentClip != null ? this.currentClip.getName() : "";
            String key = name == null ? "" : name.toLowerCase(Locale.ROOT);
            if (key.equals("hand_in") || key.startsWith("hand_in_")) {
                this.clearArmTuningSuppression();
                return;
            }
        }

        boolean disableArmTuning = this.isPlaying && this.currentClip != null
                && this.currentClip.hasEffectAny("disable_arm_tuning")
                && this.currentClip.isEffectActive("disable_arm_tuning", this.currentTime);
        boolean overlapDisableArmTuning = this.overlapCompatIdle && this.overlapClip != null
                && this.overlapClip.hasEffectAny("disable_arm_tuning")
                && this.overlapClip.isEffectActive("disable_arm_tuning", this.overlapTime);
        disableArmTuning = disableArmTuning || overlapDisableArmTuning;

        boolean keepArmTuning = isArmTuningKeepActive(this.currentTime);
        if (keepArmTuning && !disableArmTuning) {
            this.clearArmTuningSuppression();
            return;
        }
        boolean shouldSuppress = (this.isPlaying && this.currentClip != null && !equipClip) || overlapDisableArmTuning;
        float target = shouldSuppress ? 1.0f : 0.0f;
        float duration = shouldSuppress ? ARM_TUNING_SUPPRESS_IN_SECONDS : ARM_TUNING_SUPPRESS_OUT_SECONDS;
        float step = duration <= 0.0f ? 1.0f : (deltaSeconds / duration);
        step = Mth.clamp(step, 0.0f, 1.0f);
        this.armTuningSuppressAlpha = Mth.lerp(step, this.armTuningSuppressAlpha, target);
    }

    private void clearArmTuningSuppression() {
        this.armTuningSuppressAlpha = 0.0f;
        this.prevArmTuningSuppressAlpha = 0.0f;
    }

    /**
     * Keep-arm-tuning comes from the clip's timeline, the compat idle overlap's timeline, or the
     * held tools' profiles; when not playing only the overlap counts.
     */
    private boolean isArmTuningKeepActive(float time) {
        if (this.isPlaying && this.currentClip != null) {
            boolean timelineKeep = this.currentClip.hasEffectAny("keep_arm_tuning")
                    && this.currentClip.isEffectActive("keep_arm_tuning", time);
            if (timelineKeep) {
                return true;
            }
            if (this.overlapCompatIdle && this.overlapClip != null
                    && this.overlapClip.hasEffectAny("keep_arm_tuning")
                    && this.overlapClip.isEffectActive("keep_arm_tuning", this.overlapTime)) {
                return true;
            }
            return this.isCompatKeepArmTuningActive(time);
        }
        return this.overlapCompatIdle && this.overlapClip != null
                && this.overlapClip.hasEffectAny("keep_arm_tuning")
                && this.overlapClip.isEffectActive("keep_arm_tuning", this.overlapTime);
    }

    /**
     * Checks the tool profiles of the active arm, both arms when none is set, and the other arm
     * too when the clip is dual-handed.
     */
    private boolean isCompatKeepArmTuningActive(float time) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) {
            return false;
        }
        LocalPlayer player = mc.player;
        if (this.activeArm == null) {
            return this.hasCompatKeepArmTuning(player, HumanoidArm.LEFT)
                    || this.hasCompatKeepArmTuning(player, HumanoidArm.RIGHT);
        }
        if (this.hasCompatKeepArmTuning(player, this.activeArm)) {
            return true;
        }
        if (this.isDualHandedActive(time)) {
            HumanoidArm other = this.activeArm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
            return this.hasCompatKeepArmTuning(player, other);
        }
        return false;
    }

    private boolean hasCompatKeepArmTuning(LocalPlayer player, HumanoidArm arm) {
        ToolTuning.Profile profile = this.resolveCompatProfileForArm(player, arm);
        return profile != null && Boolean.TRUE.equals(profile.keepArmTuning);
    }

    /**
     * A latched decision answers directly for its arm; otherwise the live profile of that arm must
     * ask for it and the arm must be the trigger arm.
     */
    private boolean isCompatKeepTriggerArmTuningActive(float time, HumanoidArm arm) {
        if (!this.isPlaying || this.currentClip == null || arm == null) {
            return false;
        }
        if (this.latchedKeepTriggerArmTuning && this.latchedTriggerArm != null) {
            return arm == this.latchedTriggerArm;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) {
            return false;
        }
        LocalPlayer player = mc.player;

        ToolTuning.Profile profile = this.resolveCompatProfileForArm(player, arm);
        HumanoidArm triggerArm = this.activeArm != null
                ? this.activeArm
                : PunchyAnimationManager.getSourceArm();
        return profile != null
                && Boolean.TRUE.equals(profile.keepTriggerArmTuning)
                && triggerArm != null
                && arm == triggerArm;
    }

    /**
     * Runs at play time; the trigger arm is the active arm, else the manager's source arm.
     */
    private void latchCompatKeepTriggerArmState() {
        this.latchedKeepTriggerArmTuning = false;
        this.latchedTriggerArm = null;

        if (!this.isPlaying || this.currentClip == null) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) {
            return;
        }

        HumanoidArm triggerArm = this.activeArm != null
                ? this.activeArm
                : PunchyAnimationManager.getSourceArm();
        if (triggerArm == null) {
            return;
        }

        ToolTuning.Profile profile = this.resolveCompatProfileForArm(mc.player, triggerArm);
        if (profile != null && Boolean.TRUE.equals(profile.keepTriggerArmTuning)) {
            this.latchedKeepTriggerArmTuning = true;
            this.latchedTriggerArm = triggerArm;
        }
    }

    /**
     * Finds the item the arm visibly holds, maps left and right to main and off-hand by the
     * player's main arm, and resolves its tool profile, treating empty hands as EMPTY_HAND and
     * other items as INGREDIENT by default.
     */
    private ToolTuning.Profile resolveCompatProfileForArm(LocalPlayer player, HumanoidArm arm) {
        if (player == null || arm == null) {
            return null;
        }

        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        ItemStack baseStack = arm == HumanoidArm.RIGHT
                ? (mainRight ? player.getMainHandItem() : player.getOffhandItem())
                : (mainRight ? player.getOffhandItem() : player.getMainHandItem());
        ItemStack stack = PunchyAnimationManager.resolveRenderStack(player, arm, baseStack);

        boolean left = arm == HumanoidArm.LEFT;
        VanillaFirstPersonItemLayer.ToolKind fallbackKind = (stack != null && !stack.isEmpty())
                ? VanillaFirstPersonItemLayer.ToolKind.INGREDIENT
                : VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND;
        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, fallbackKind);
        return ToolTuning.resolveProfile(stack, kind, left);
    }

    private float getArmBlendRemaining(HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? this.leftArmBlendRemaining : this.rightArmBlendRemaining;
    }

    private float getArmBlendPrevRemaining(HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? this.leftArmBlendPrevRemaining : this.rightArmBlendPrevRemaining;
    }

    /**
     * Any arm other than LEFT, including null, writes the right arm's timer.
     */
    private void setArmBlendRemaining(HumanoidArm arm, float value) {
        if (arm == HumanoidArm.LEFT) {
            this.leftArmBlendRemaining = value;
        } else {
            this.rightArmBlendRemaining = value;
        }
    }

    private void setArmBlendPrevRemaining(HumanoidArm arm, float value) {
        if (arm == HumanoidArm.LEFT) {
            this.leftArmBlendPrevRemaining = value;
        } else {
            this.rightArmBlendPrevRemaining = value;
        }
    }

    /**
     * Null and unsided bones belong to both arms.
     */
    private boolean isBoneForArm(String boneName, HumanoidArm arm) {
        if (boneName == null) {
            return true;
        }
        boolean isLeft = isLeftBone(boneName);
        boolean isRight = isRightBone(boneName);
        if (!isLeft && !isRight) {
            return true;
        }
        return arm == HumanoidArm.LEFT ? isLeft : isRight;
    }

    /**
     * Only sided bones are suppressed.
     */
    private boolean isArmTrackSuppressed(String boneName) {
        return this.suppressArmTracks && (isLeftBone(boneName) || isRightBone(boneName));
    }

    /**
     * A name matching both sides, neither side, or null has no arm.
     */
    private HumanoidArm resolveBoneArm(String boneName) {
        if (boneName == null) {
            return null;
        }
        boolean isLeft = isLeftBone(boneName);
        boolean isRight = isRightBone(boneName);
        if (isLeft && !isRight) {
            return HumanoidArm.LEFT;
        }
        if (isRight && !isLeft) {
            return HumanoidArm.RIGHT;
        }
        return null;
    }

    /**
     * Examples: "left_arm" and "hand_left" are left-side bones.
     */
    private boolean isLeftBone(String name) {
        return name.startsWith("left_") || name.endsWith("_left");
    }

    private boolean isRightBone(String name) {
        return name.startsWith("right_") || name.endsWith("_right");
    }

    /**
     * Swaps the side marker in a prefix or suffix; unsided names come back unchanged.
     */
    private String oppositeBoneName(String name) {
        if (name.startsWith("left_")) {
            return "right_" + name.substring("left_".length());
        }
        if (name.startsWith("right_")) {
            return "left_" + name.substring("right_".length());
        }
        if (name.endsWith("_left")) {
            return name.substring(0, name.length() - "_left".length()) + "_right";
        }
        if (name.endsWith("_right")) {
            return name.substring(0, name.length() - "_right".length()) + "_left";
        }
        return name;
    }

    /**
     * Dual-handed overlap unless suppressed because it was preserved from a dual-handed primary.
     */
    private boolean isSecondaryDualHandedActive(float time) {
        return this.overlapClip != null
                && this.overlapArm != null
                && !this.overlapDualHandedSuppressed
                && this.isDualHandedActive(this.overlapClip, time);
    }

    private boolean isDualHandedActive(float time) {
        return this.isDualHandedActive(this.currentClip, time);
    }

    /**
     * Dual-handed needs the manager's effect check and, if the off-hand holds an item, an open
     * off-hand window.
     */
    private boolean isDualHandedActive(AnimationClip clip, float time) {
        if (this.ignoreDualHanded || clip == null) {
            return false;
        }
        if (!PunchyAnimationManager.isDualHandedActive(clip, time)) {
            return false;
        }
        return this.isConditionalOffhandWindowActive(clip, time);
    }

    /**
     * An empty off-hand keeps the window open. Otherwise, with no markers it is open; with only a
     * stop marker it is closed; with both, the later one decides.
     */
    private boolean isConditionalOffhandWindowActive(AnimationClip clip, float time) {
        if (clip == null) {
            return false;
        }
        if (this.isRealOffhandEmpty()) {
            return true;
        }
        float lastStart = this.resolveLastOffhandStartTime(clip, time);
        float lastStop = clip.getLastEffectTime(STOP_WITH_OFFHAND_EFFECT, time);
        boolean hasStart = !Float.isNaN(lastStart);
        boolean hasStop = !Float.isNaN(lastStop);
        if (!hasStart && !hasStop) {
            return true;
        }
        if (!hasStart) {
            return !hasStop;
        }
        return !hasStop || lastStart > lastStop;
    }

    /**
     * The later of the two start-marker spellings, or NaN when neither has fired by this time.
     */
    private float resolveLastOffhandStartTime(AnimationClip clip, float time) {
        if (clip == null) {
            return Float.NaN;
        }
        float canonical = clip.getLastEffectTime(START_WITH_OFFHAND_EFFECT, time);
        float alias = clip.getLastEffectTime(START_WITH_OFFHAND_EFFECT_ALIAS, time);
        if (Float.isNaN(canonical)) {
            return alias;
        }
        if (Float.isNaN(alias)) {
            return canonical;
        }
        return Math.max(canonical, alias);
    }

    /**
     * First timeline entry, in the effect map's iteration order, that contains either start
     * spelling; NaN when none does.
     */
    private float resolveFirstOffhandStartTime(AnimationClip clip) {
        if (clip == null) {
            return Float.NaN;
        }
        float first = Float.NaN;
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffects().entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            for (String effect : entry.getValue()) {
                if (effect == null) {
                    continue;
                }
                String normalized = effect.trim().toLowerCase(Locale.ROOT);
                if (START_WITH_OFFHAND_EFFECT.equals(normalized)
                        || START_WITH_OFFHAND_EFFECT_ALIAS.equals(normalized)) {
                    return entry.getKey();
                }
            }
        }
        return first;
    }

    /**
     * With an item in the off-hand, a clip with dual-handed effects starts at its first start
     * marker, wrapped for loops or clamped otherwise. Example: a looping clip of length 2 with the
     * marker at 2.5 starts at 0.5.
     */
    private float resolveConditionalDualStartTime(AnimationClip clip) {
        if (clip == null || this.isRealOffhandEmpty()) {
            return 0.0f;
        }
        if (!PunchyAnimationManager.hasAnyDualHandedEffect(clip)) {
            return 0.0f;
        }
        float start = this.resolveFirstOffhandStartTime(clip);
        if (Float.isNaN(start) || start <= 0.0f) {
            return 0.0f;
        }
        float length = clip.getLength();
        if (length <= 0.0f) {
            return 0.0f;
        }
        return clip.isLoop() ? (start % length) : Math.min(start, length);
    }
}

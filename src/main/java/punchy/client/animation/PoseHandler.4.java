package punchy.client.animation;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import punchy.client.animation.data.AnimationClip;

public class PoseHandler {
    private static final float BLEND_OUT_DEFAULT_SLOW = 1.8F;

    private static final float DEFAULT_BLEND_IN = 0.2F;
    private static final float DEFAULT_OVERLAP_BLEND = 0.2F;

    private VariationLoopPolicy variationLoopPolicy = new VariationLoopPolicy(false);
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

    private Float nextRebaseReturnSpeedMultiplier;
    private boolean blendInFromActive;
    private boolean blendInDynamic;
    private AnimationClip blendInClip;
    private float blendInTime;
    private float blendInPrevTime;
    private float blendInSpeedMultiplier = 1.0F;

    private TimelineCrossfade<PoseHandler.Sample> variationBlend;
    private HumanoidArm activeArm;
    private HumanoidArm clipArm;
    private boolean clipArmFilter;
    private HumanoidArm blendArm;
    private boolean blendArmFilter;
    private float blendOutDuration = 0.28F;
    private float blendInDuration = DEFAULT_BLEND_IN;
    private float blendOutSlow = BLEND_OUT_DEFAULT_SLOW;
    private boolean smoothBlendOut;
    private HumanoidArm withdrawingArm;
    private float withdrawalDistance;
    private Float smoothBlendOutOnFinish;
    private Float nextBlendInDuration;

    private boolean stopAfterCurrent;
    private boolean forceLoop;
    private float speedMultiplier = 1.0F;
    private boolean preBlendInActive;
    private boolean holdOnLastFrame;
    private boolean holdReleasePending;
    private boolean hasLooped;

    private boolean skipClearOnStop;
    private HumanoidArm pendingClearArm;
    private int pendingClearArmTick = -1;
    private HumanoidArm pendingSkipArm;
    private int pendingSkipArmTick = -1;

    private HumanoidArm forcedSkipArm;

    private HumanoidArm nextForcedSkipArm;
    private boolean nextForcedSkipArmSet;

    private boolean frozen;
    private float loopSpeedBoost = 1.0F;
    private boolean paused;
    private HumanoidArm pendingOverlapSourceArm;

    private AnimationClip overlapClip;
    private float overlapTime;
    private float overlapPrevTime;
    private HumanoidArm overlapArm;
    private float overlapBlendInDuration = DEFAULT_OVERLAP_BLEND;

    private float armTuningSuppressAlpha;
    private float prevArmTuningSuppressAlpha;
    private boolean latchedKeepTriggerArmTuning;
    private HumanoidArm latchedTriggerArm;

    public void setRebaseReturnSpeedNext(float multiplier) {
        this.nextRebaseReturnSpeedMultiplier = Math.max(0.01F, multiplier);
    }

    public void resetLoopSpeedParams() {
        this.setLoopSpeedParams(null, null);
    }

    public void requestStopAfterCurrent() {
        this.stopAfterCurrent = true;
        this.forceLoop = false;
        this.variationLoopPolicy.looping = false;
    }

    public boolean isLooping(AnimationClip clip) {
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

    public float getTuningFactor(float partialTicks, HumanoidArm arm) {
        float overlapRenderTime = Mth.lerp(partialTicks, this.overlapPrevTime, this.overlapTime);
        boolean overlapAffectsArm = this.clipAffectsArm(this.overlapClip, this.overlapArm, overlapRenderTime, arm);
        if (!overlapAffectsArm || this.primaryVisiblyAffectsArm(arm, overlapAffectsArm)) {
            if (this.currentClip == null) {
                return 1.0F;
            } else {
                float renderTime = Mth.lerp(partialTicks, this.prevTime, this.currentTime);
                Mth.lerp(partialTicks, this.prevExpressionTime, this.expressionTime);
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
                            float trackAlpha = 1.0F;
                            return 1.0F * trackAlpha;
                        } else if (this.hasBlendOutRenderInterval()) {
                            float blendAlpha = 1.0F;
                            return 1.0F * blendAlpha;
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
            boolean overlapDisableArmTuning = this.overlapClip.hasEffectAny("disable_arm_tuning")
                    && this.overlapClip.isEffectActive("disable_arm_tuning", overlapRenderTime);
            if (isWalkOnWaterClip(this.overlapClip)) {
                overlapDisableArmTuning = false;
            }
            return overlapDisableArmTuning ? 0.0F : 1.0F;
        }
    }

    public boolean hasVisiblePoseForArm(HumanoidArm arm) {
        float overlapTime = this.overlapTime;
        if (this.clipAffectsArm(this.overlapClip, this.overlapArm, overlapTime, arm)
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
        this.blendOutDuration = 0.28F;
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
        this.overlapBlendInDuration = DEFAULT_OVERLAP_BLEND;
        this.latchedKeepTriggerArmTuning = false;
        this.latchedTriggerArm = null;
        this.clearArmTuningSuppression();
    }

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
        this.setBlendOutDurationNext(seconds);
        this.setBlendOutSlowNext(1.0F);
        this.stopImmediateWithBlendOut();
        this.smoothBlendOut = true;
    }

    /** Immediate cut with a smooth blend-out that also withdraws one arm. */
    public void stopImmediateWithArmWithdrawal(float seconds, HumanoidArm arm) {
        this.stopImmediateWithSmoothBlendOut(seconds);
        this.configureArmWithdrawal(arm);
    }

    private void configureArmWithdrawal(HumanoidArm arm) {
        float influence = this.getOverlayArmInfluence(arm, 1.0F);
        if (arm != null && influence > 1.0E-4F) {
            this.withdrawingArm = arm;
            this.withdrawalDistance = 48.0F / influence;
        }
    }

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
        this.overlapBlendInDuration = DEFAULT_OVERLAP_BLEND;
        this.latchedKeepTriggerArmTuning = false;
        this.latchedTriggerArm = null;
        this.clearArmTuningSuppression();
    }
}

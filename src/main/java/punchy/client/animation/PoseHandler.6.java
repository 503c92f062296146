package punchy.client.animation;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.state.HandEquipStateMachine;

public class PoseHandler {
    private AnimationClip currentClip;
    private float currentTime;
    private float prevTime;
    private float expressionTime;
    private float prevExpressionTime;
    private boolean isPlaying;
    private boolean currentClipFinishedNaturally;

    private float blendRemaining;
    private float prevBlendRemaining;
    private float blendInRemaining;
    private float prevBlendInRemaining;
    private final Map<String, Sample> blendFrom = new HashMap<>();
    private final Map<String, Sample> blendInFrom = new HashMap<>();

    private final Map<String, Sample> rebaseFrom = new HashMap<>();
    private final Map<String, Sample> rebaseOrigin = new HashMap<>();
    private boolean rebaseActive;

    private boolean blendInFromActive;
    private boolean blendInDynamic;
    private AnimationClip blendInClip;
    private float blendInTime;
    private float blendInPrevTime;

    private TimelineCrossfade<Sample> variationBlend;

    private final boolean automaticEmptyOffhandWithdrawal;

    private float variationLoopPreviousTimeOffset;
    private float variationLoopPreviousExpressionOffset;

    private HumanoidArm activeArm;

    private HumanoidArm clipArm;
    private boolean clipArmFilter;

    private HumanoidArm blendArm;
    private boolean blendArmFilter;

    private float blendOutDuration = 0.28f;
    private float blendInDuration = 0.2f;
    private float blendOutSlow = 1.8f;
    private boolean smoothBlendOut;
    private HumanoidArm withdrawingArm;
    private Float smoothBlendOutOnFinish;
    private Float nextBlendOutDuration;
    private Float nextBlendOutSlow;

    private float speedMultiplier = 1.0f;
    private float timelineSpeedScale = 1.0f;

    private boolean preBlendInActive;

    private boolean holdOnLastFrame;
    private boolean holdReleasePending;

    private boolean skipClearOnStop;

    private HumanoidArm pendingClearArm;
    private int pendingClearArmTick = -1;

    private HumanoidArm pendingSkipArm;
    private int pendingSkipArmTick = -1;

    private HumanoidArm forcedSkipArm;

    private int tickCounter;

    private AnimationClip overlapClip;
    private float overlapTime;
    private float overlapPrevTime;
    private float overlapBlendRemaining;
    private float overlapPrevBlendRemaining;
    private HumanoidArm overlapArm;
    private boolean overlapCompatIdle;
    private final Map<String, Sample> overlapBlendFrom = new HashMap<>();
    private float overlapBlendInRemaining;
    private float overlapPrevBlendInRemaining;
    private float overlapBlendInDuration = 0.2f;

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
        if (currentClip == null && (!overlapCompatIdle || overlapClip == null)) {
            if (clearUnused) {
                clearTransforms(partsMap);
            }
            return;
        }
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
            float overlapDuration = Math.max(0.0001f, 0.28f);
            overlapBlendT = 1.0f - (overlapRem / overlapDuration);
            overlapBlendT = Easing.easeOutBack(overlapBlendT);
        }
        float overlapBlendInT = 1.0f;
        if (overlapBlendInRemaining > 0.0f) {
            float overlapBlendInRem = Mth.lerp(partialTicks, overlapPrevBlendInRemaining, overlapBlendInRemaining);
            overlapBlendInT = 1.0f - (overlapBlendInRem / Math.max(0.0001f, overlapBlendInDuration));
            overlapBlendInT = applyBlendInEasing(overlapBlendInT);
        }

        Map<String, PartPoseSnapshot> baseSnapshots = capturePartSnapshots(partsMap);

        // Primary clip: playing, blending in, or returning from the captured end pose
        if (currentClip != null) {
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
                if (!isPlaying && hasBlendOutRenderInterval() && overlapCompatIdle && overlapClip != null
                        && overlapClip.getTracks().containsKey(boneName)) {
                    continue;
                }
                boolean allowBlendArm = hasBlendOutRenderInterval()
                        && blendArmFilter
                        && isBoneForArm(boneName, blendArm)
                        && (activeArm == null || !isBoneForArm(boneName, activeArm));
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
                if (hasBlendOutRenderInterval() && (!isPlaying || allowBlendArm)) {
                    Sample from = blendFrom.get(boneName);
                    if (from == null) {
                        continue;
                    }
                    sample = sampleReturn(boneName, from, blendT);
                } else {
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
                    float combinedBlendInT = variationBlend != null ? 1.0f : blendInT;
                    if (isPlaying) {
                        HumanoidArm boneArm = resolveBoneArm(boneName);
                        if (boneArm != null) {
                            float armBlendT = resolveArmBlendInT(boneArm, partialTicks);
                            combinedBlendInT *= armBlendT;
                        }
                    }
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

    private void beginBlendOut() {
        withdrawingArm = null;
        smoothBlendOut = currentClipFinishedNaturally && smoothBlendOutOnFinish != null;
        if (currentClip == null) {
            return;
        }
        HumanoidArm disappearingArm = resolveDisappearingEmptyOffhand();
        boolean hasConfiguredReturnDuration = nextBlendOutDuration != null || smoothBlendOutOnFinish != null;
        isPlaying = false;
        blendInRemaining = 0.0f;
        prevBlendInRemaining = 0.0f;
        if (nextBlendOutDuration != null) {
            blendOutDuration = nextBlendOutDuration;
            nextBlendOutDuration = null;
        } else {
            blendOutDuration = 0.28f;
        }
        if (nextBlendOutSlow != null) {
            blendOutSlow = nextBlendOutSlow;
            nextBlendOutSlow = null;
        } else {
            blendOutSlow = 1.8f;
        }
        if (smoothBlendOut) {
            blendOutDuration = smoothBlendOutOnFinish;
            blendOutSlow = 1.0f;
        }
        smoothBlendOutOnFinish = null;
        prevBlendRemaining = blendOutDuration;
        blendRemaining = blendOutDuration;
        // Capture the current pose as the starting point of the return
        blendFrom.clear();
        HumanoidArm arm = activeArm != null ? activeArm : (clipArmFilter ? clipArm : null);
        boolean dualHandedActive = isDualHandedActive(currentTime);
        blendArm = arm;
        blendArmFilter = arm != null && !dualHandedActive;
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
        if (disappearingArm != null && blendOutDuration > 0.0f) {
            smoothBlendOut = true;
            if (!hasConfiguredReturnDuration) {
                blendOutDuration = 0.25f;
            }
            blendOutSlow = 1.0f;
            prevBlendRemaining = blendRemaining = blendOutDuration;
            configureArmWithdrawal(disappearingArm);
        }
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
}

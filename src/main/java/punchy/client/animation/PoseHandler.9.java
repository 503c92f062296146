package punchy.client.animation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import punchy.client.access.TransformablePart;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;

public class PoseHandler {
    private AnimationClip currentClip;

    private float currentTime;
    private boolean isPlaying;

    private HumanoidArm activeArm;
    private HumanoidArm clipArm;
    private boolean clipArmFilter;
    private BlendInEasing blendInEasing = BlendInEasing.SMOOTH;

    private float leftArmBlendRemaining;
    private float leftArmBlendPrevRemaining;
    private float rightArmBlendRemaining;
    private float rightArmBlendPrevRemaining;
    private boolean ignoreDualHanded;
    private boolean suppressArmTracks;
    private AnimationClip overlapClip;
    private float overlapTime;
    private HumanoidArm overlapArm;
    private boolean overlapCompatIdle;
    private boolean overlapDualHandedSuppressed;
    private float armTuningSuppressAlpha;
    private float prevArmTuningSuppressAlpha;
    private boolean latchedKeepTriggerArmTuning;
    private HumanoidArm latchedTriggerArm;

    private record SampleBlend(Sample from, Sample to, float weight) {
    }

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

        private PartPoseSnapshot(float x, float y, float z, float xRot, float yRot, float zRot,
                float xScale, float yScale, float zScale) {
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
            return new PartPoseSnapshot(part.x, part.y, part.z, part.xRot, part.yRot, part.zRot,
                    part.xScale, part.yScale, part.zScale);
        }
    }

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

    private static Matrix4f baseMatrix(PartPoseSnapshot base) {
        return new Matrix4f()
                .translate(base.x, base.y, base.z)
                .rotateZ(base.zRot)
                .rotateY(base.yRot)
                .rotateX(base.xRot)
                .scale(base.xScale, base.yScale, base.zScale);
    }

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

    private void tickArmBlend(float animDelta) {
        if (!this.isPlaying || this.currentClip == null)
            return;
        if (this.leftArmBlendRemaining > 0.0f) {
            this.leftArmBlendPrevRemaining = this.leftArmBlendRemaining;
            this.leftArmBlendRemaining = Math.max(0.0f, this.leftArmBlendRemaining - animDelta / 1.0f);
        }
        if (this.rightArmBlendRemaining > 0.0f) {
            this.rightArmBlendPrevRemaining = this.rightArmBlendRemaining;
            this.rightArmBlendRemaining = Math.max(0.0f, this.rightArmBlendRemaining - animDelta / 1.0f);
        }
    }

    private float resolveArmBlendInT(HumanoidArm arm, float partialTicks) {
        float remaining = getArmBlendRemaining(arm);
        if (remaining <= 0.0f)
            return 1.0f;
        float prevRemaining = getArmBlendPrevRemaining(arm);
        float blendRem = Mth.lerp(partialTicks, prevRemaining, remaining);
        float t = 1.0f - blendRem / Math.max(0.0001f, 0.2f);
        return applyBlendInEasing(t);
    }

    private float applyBlendInEasing(float t) {
        return switch (blendInEasing) {
            case SMOOTH -> Easing.smoothStep(t);
            case STRONG_OUT_BACK -> Easing.easeOutBackStrong(t);
            case BACK -> Easing.easeInBack(t);
        };
    }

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
        float duration = shouldSuppress ? 0.18f : 0.48f;
        float step = duration <= 0.0f ? 1.0f : (deltaSeconds / duration);
        step = Mth.clamp(step, 0.0f, 1.0f);
        this.armTuningSuppressAlpha = Mth.lerp(step, this.armTuningSuppressAlpha, target);
    }

    private void clearArmTuningSuppression() {
        this.armTuningSuppressAlpha = 0.0f;
        this.prevArmTuningSuppressAlpha = 0.0f;
    }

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

    private boolean isArmTrackSuppressed(String boneName) {
        return this.suppressArmTracks && (isLeftBone(boneName) || isRightBone(boneName));
    }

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

    private boolean isLeftBone(String name) {
        return name.startsWith("left_") || name.endsWith("_left");
    }

    private boolean isRightBone(String name) {
        return name.startsWith("right_") || name.endsWith("_right");
    }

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

    private boolean isSecondaryDualHandedActive(float time) {
        return this.overlapClip != null
                && this.overlapArm != null
                && !this.overlapDualHandedSuppressed
                && this.isDualHandedActive(this.overlapClip, time);
    }

    private boolean isDualHandedActive(float time) {
        return this.isDualHandedActive(this.currentClip, time);
    }

    private boolean isDualHandedActive(AnimationClip clip, float time) {
        if (this.ignoreDualHanded || clip == null) {
            return false;
        }
        if (!PunchyAnimationManager.isDualHandedActive(clip, time)) {
            return false;
        }
        return this.isConditionalOffhandWindowActive(clip, time);
    }

    private boolean isConditionalOffhandWindowActive(AnimationClip clip, float time) {
        if (clip == null) {
            return false;
        }
        if (this.isRealOffhandEmpty()) {
            return true;
        }
        float lastStart = this.resolveLastOffhandStartTime(clip, time);
        float lastStop = clip.getLastEffectTime("stop_if_offhand_item", time);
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

    private float resolveLastOffhandStartTime(AnimationClip clip, float time) {
        if (clip == null) {
            return Float.NaN;
        }
        float canonical = clip.getLastEffectTime("start_here_if_off_hand_item", time);
        float alias = clip.getLastEffectTime("start_if_offhand_item", time);
        if (Float.isNaN(canonical)) {
            return alias;
        }
        if (Float.isNaN(alias)) {
            return canonical;
        }
        return Math.max(canonical, alias);
    }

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
                if ("start_here_if_off_hand_item".equals(normalized)
                        || "start_if_offhand_item".equals(normalized)) {
                    return entry.getKey();
                }
            }
        }
        return first;
    }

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

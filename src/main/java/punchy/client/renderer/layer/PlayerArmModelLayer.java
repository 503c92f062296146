/*
 * Poses each first-person arm on the pose stack and records the resulting arm motion so the held
 * item can follow it. render applies the global profile (or the spatial-compat replacement), then
 * the item or kind profile, both weighted by the pose handler's tuning factor, then locomotion,
 * and then lets the swim and pose handlers animate the arm and a per-arm grip part. It stores the
 * net motion per arm, which followArm multiplies into the item's pose stack. beginFrame clears the
 * stored motion, so followArm leaves an item untouched for an arm not rendered since.
 */
package punchy.client.renderer.layer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.PunchyClient;
import punchy.client.access.TransformablePart;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.modelparts.util.ModelPartMath;
import punchy.client.render.ToolKindResolver;
import punchy.compat.SpatialGuiCompat;

/**
 * Poses the first-person arm by its tuning, locomotion and clips, and remembers its motion so the held item follows.
 */
public final class PlayerArmModelLayer {
    /** Item kinds an arm pose is tuned for; a creature bucket is held like any item. */
    public enum ToolKind { EMPTY_HAND, INGREDIENT, AXE, PICKAXE, HOE, SHOVEL, SWORD, MACE, SPEAR, TRIDENT }

    /**
     * Net transform per arm from the pose before tuning to the fully posed arm, including the arm
     * part's own animated change.
     */
    private static final EnumMap<HumanoidArm, Matrix4f> ARM_MOTION = new EnumMap<>(HumanoidArm.class);
    /**
     * One empty ModelPart per arm, made lazily and reused every frame; the handlers animate it
     * under the itemgrip name and followArm reads its transform.
     */
    private static final EnumMap<HumanoidArm, ModelPart> GRIPS = new EnumMap<>(HumanoidArm.class);

    private PlayerArmModelLayer() {
    }

    static void beginFrame() {
        ARM_MOTION.clear();
    }

    public static void render(LocalPlayer player, HumanoidArm arm, ItemStack stack, ModelPart armPart, PoseStack poseStack,
                              float partialTicks) {
        boolean left = arm == HumanoidArm.LEFT;
        ModelPart grip = GRIPS.computeIfAbsent(arm, a -> new ModelPart(List.of(), Map.of()));
        // Returns the grip to rest so this frame's animation does not build on the last one.
        grip.resetPose();
        for (ModelPart part : List.of(armPart, grip)) {
            ((TransformablePart) (Object) part).punchy$setExplicitTransform(null);
            ((TransformablePart) (Object) part).punchy$clearDirectPoseBase();
        }
        // Copy of the pose before any tuning; together with rest it lets the net motion be
        // isolated at the end.
        Matrix4f base = new Matrix4f(poseStack.last().pose());
        // The arm's local matrix before the animation handlers run, with its translation converted
        // to blocks.
        Matrix4f rest = blocks(ModelPartMath.getLocalMatrix(armPart));
        // The arm pivot in blocks at 16 pixels per block, e.g. x -5 gives -0.3125; tuning rotates
        // and scales around it.
        Vector3f pivot = new Vector3f(armPart.x / 16.0f, armPart.y / 16.0f, armPart.z / 16.0f);

        // Weights every tuning profile: at 0 apply leaves the pose unchanged, at 1 the full
        // profile applies.
        float factor = PunchyAnimationManager.POSE_HANDLER.getArmTuningFactor(partialTicks, arm);
        ArmToolTuning.Profile global = ArmToolTuning.getGlobal(left);
        ArmToolTuning.Profile spatial = SpatialGuiCompat.armProfile(player, arm, global);
        // apply reads only the cached radians, so the compat profile's radians are refreshed
        // first.
        if (spatial != null) spatial.recompute();
        apply(poseStack, spatial != null ? spatial : global, factor, pivot);
        ToolKind kind = ToolKindResolver.resolveArmKind(stack, stack.isEmpty() ? ToolKind.EMPTY_HAND : ToolKind.INGREDIENT);
        // An empty hand passes a null id, so only the kind profile can match.
        ArmToolTuning.Profile own = ArmToolTuning.resolve(stack.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(stack.getItem()),
                kind, left);
        if (own != null) apply(poseStack, own, factor, pivot);
        PunchyClient.getKeyframeLocomotionStateMachine().applyToMatrix(poseStack.last().pose(), partialTicks, arm, pivot);
        // Rebuilds the normal matrix as the inverse transpose of the pose's 3x3 part so lighting
        // follows the new rotation and scale.
        poseStack.last().normal().set(new Matrix3f(poseStack.last().pose()).invert().transpose());

        Map<String, ModelPart> parts = Map.of(left ? "left_arm" : "right_arm", armPart, left ? "itemgrip_left" : "itemgrip_right", grip);
        PunchyAnimationManager.SWIM_HANDLER.applyTransformations(parts, partialTicks);
        PunchyAnimationManager.POSE_HANDLER.applyTransformations(parts, partialTicks, false);

        // Motion equals final pose times animated local matrix times inverse rest times inverse
        // base. With no tuning, locomotion or animation the final pose equals base and the local
        // matrix equals rest, so the motion is identity.
        ARM_MOTION.put(arm, new Matrix4f(poseStack.last().pose()).mul(blocks(ModelPartMath.getLocalMatrix(armPart)))
                .mul(rest.invert()).mul(base.invert()));
    }

    /** Moves an item's pose stack along with its arm as posed this frame and by the arm's grip bone. */
    static void followArm(HumanoidArm arm, PoseStack poseStack) {
        Matrix4f motion = ARM_MOTION.get(arm);
        if (motion != null) {
            // Multiplied on the left, matching how the motion was taken relative to the pre-tuning
            // pose.
            poseStack.last().pose().mulLocal(motion);
            poseStack.last().normal().set(new Matrix3f(poseStack.last().pose()).invert().transpose());
        }
        ModelPart grip = GRIPS.get(arm);
        // The grip bone is applied only when the arm was rendered since the last beginFrame.
        if (motion != null && grip != null) {
            Matrix4f blended = ((TransformablePart) (Object) grip).punchy$getBlendedGripTransform();
            // The blended matrix is copied because blocks changes its argument in place.
            poseStack.mulPose(blocks(blended != null ? new Matrix4f(blended) : ModelPartMath.getLocalMatrix(grip)));
        }
    }

    /**
     * Divides the translation by 16 in place and returns the same matrix; (8, 0, -4) becomes (0.5,
     * 0, -0.25).
     */
    private static Matrix4f blocks(Matrix4f pixels) {
        return pixels.setTranslation(pixels.getTranslation(new Vector3f()).div(16.0f));
    }

    private static void apply(PoseStack poseStack, ArmToolTuning.Profile p, float factor, Vector3f pivot) {
        // Scale is weighted from 1 and offsets and angles from 0; scale 1.5 at factor 0.5 gives
        // 1.25.
        float scale = 1.0f + (p.scale - 1.0f) * factor;
        // The offset is folded into the move to the pivot, so rotation and scale act around the
        // pivot before the final move back.
        poseStack.translate(p.offX * factor + pivot.x, p.offY * factor + pivot.y, p.offZ * factor + pivot.z);
        poseStack.mulPose(new Quaternionf().rotationXYZ(p.radX * factor, p.radY * factor, p.radZ * factor));
        poseStack.scale(scale, scale, scale);
        poseStack.translate(-pivot.x, -pivot.y, -pivot.z);
    }
}

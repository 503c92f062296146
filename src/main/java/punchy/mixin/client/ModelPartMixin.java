/*
 * Adds per-part transform state to every ModelPart through TransformablePart: an explicit matrix,
 * a blended grip matrix, and a direct pose base of position, rotation and scale. Only the explicit
 * matrix is read by the render hook here; the grip matrix and pose base are stored and handed back
 * to other code. Setting a new explicit matrix discards the blended grip matrix, so a caller that
 * needs both must set the explicit one first.
 */
package punchy.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.access.TransformablePart;

/**
 * Per-part transform injection for ModelPart.
 *
 * Hooks translateAndRotate() at TAIL to undo the vanilla part transform
 * and apply the explicit matrix instead.
 */
@Mixin(ModelPart.class)
public class ModelPartMixin implements TransformablePart {

    /**
     * Null leaves the part with vanilla transforms only; its translation is in model pixel units
     * and becomes blocks at render time.
     */
    @Unique private Matrix4f punchy$explicitMatrix;
    /**
     * Reset to null whenever a new explicit matrix is set.
     */
    @Unique private Matrix4f punchy$blendedGripMatrix;
    /**
     * When false, the fields below hold identity values: zero offsets and rotations, unit scale.
     */
    @Unique private boolean punchy$hasDirectPoseBase;
    @Unique private float punchy$directPoseBaseX;
    @Unique private float punchy$directPoseBaseY;
    @Unique private float punchy$directPoseBaseZ;
    @Unique private float punchy$directPoseBaseXRot;
    @Unique private float punchy$directPoseBaseYRot;
    @Unique private float punchy$directPoseBaseZRot;
    /**
     * Scales start at 1 so an unset base is an identity scale, the same values clear restores.
     */
    @Unique private float punchy$directPoseBaseXScale = 1.0F;
    @Unique private float punchy$directPoseBaseYScale = 1.0F;
    @Unique private float punchy$directPoseBaseZScale = 1.0F;

    @Override
    public void punchy$setExplicitTransform(Matrix4f matrix) {
        // The matrix is kept by reference, so later changes the caller makes to it show up at the
        // next render.
        this.punchy$explicitMatrix = matrix;
        this.punchy$blendedGripMatrix = null;
    }

    @Override
    public Matrix4f punchy$getExplicitTransform() {
        return this.punchy$explicitMatrix;
    }

    @Override
    public void punchy$setBlendedGripTransform(Matrix4f matrix) {
        this.punchy$blendedGripMatrix = matrix;
    }

    @Override
    public Matrix4f punchy$getBlendedGripTransform() {
        return this.punchy$blendedGripMatrix;
    }

    @Override
    public void punchy$setDirectPoseBase(float x, float y, float z, float xRot, float yRot, float zRot,
            float xScale, float yScale, float zScale) {
        this.punchy$hasDirectPoseBase = true;
        this.punchy$directPoseBaseX = x;
        this.punchy$directPoseBaseY = y;
        this.punchy$directPoseBaseZ = z;
        this.punchy$directPoseBaseXRot = xRot;
        this.punchy$directPoseBaseYRot = yRot;
        this.punchy$directPoseBaseZRot = zRot;
        this.punchy$directPoseBaseXScale = xScale;
        this.punchy$directPoseBaseYScale = yScale;
        this.punchy$directPoseBaseZScale = zScale;
    }

    @Override
    public boolean punchy$hasDirectPoseBase() {
        return this.punchy$hasDirectPoseBase;
    }

    @Override
    public float punchy$getDirectPoseBaseX() {
        return this.punchy$directPoseBaseX;
    }

    @Override
    public float punchy$getDirectPoseBaseY() {
        return this.punchy$directPoseBaseY;
    }

    @Override
    public float punchy$getDirectPoseBaseZ() {
        return this.punchy$directPoseBaseZ;
    }

    @Override
    public float punchy$getDirectPoseBaseXRot() {
        return this.punchy$directPoseBaseXRot;
    }

    @Override
    public float punchy$getDirectPoseBaseYRot() {
        return this.punchy$directPoseBaseYRot;
    }

    @Override
    public float punchy$getDirectPoseBaseZRot() {
        return this.punchy$directPoseBaseZRot;
    }

    @Override
    public float punchy$getDirectPoseBaseXScale() {
        return this.punchy$directPoseBaseXScale;
    }

    @Override
    public float punchy$getDirectPoseBaseYScale() {
        return this.punchy$directPoseBaseYScale;
    }

    @Override
    public float punchy$getDirectPoseBaseZScale() {
        return this.punchy$directPoseBaseZScale;
    }

    @Override
    public void punchy$clearDirectPoseBase() {
        this.punchy$hasDirectPoseBase = false;
        this.punchy$directPoseBaseX = 0.0F;
        this.punchy$directPoseBaseY = 0.0F;
        this.punchy$directPoseBaseZ = 0.0F;
        this.punchy$directPoseBaseXRot = 0.0F;
        this.punchy$directPoseBaseYRot = 0.0F;
        this.punchy$directPoseBaseZRot = 0.0F;
        this.punchy$directPoseBaseXScale = 1.0F;
        this.punchy$directPoseBaseYScale = 1.0F;
        this.punchy$directPoseBaseZScale = 1.0F;
    }

    @Inject(method = "translateAndRotate", at = @At("TAIL"))
    private void punchy$applyExplicitTransformAtTail(PoseStack poseStack, CallbackInfo ci) {
        // Without an explicit matrix the vanilla pose from translateAndRotate stays as it is.
        if (this.punchy$explicitMatrix == null) {
            return;
        }

        ModelPart self = (ModelPart) (Object) this;

        // Works on a copy so the stored matrix keeps its pixel-unit translation across frames.
        Matrix4f explicit = new Matrix4f(this.punchy$explicitMatrix);
        Vector3f translation = explicit.getTranslation(new Vector3f());
        // Model coordinates are sixteenths of a block; a translation of (8, 24, 0) becomes (0.5,
        // 1.5, 0).
        translation.div(16.0f);
        explicit.setTranslation(translation);

        // Rebuilds the part's own transform in the same order vanilla applies it: translate by
        // position over 16, rotate Z, then Y, then X, then scale.
        Matrix4f vanilla = new Matrix4f()
            .translate(self.x / 16.0f, self.y / 16.0f, self.z / 16.0f)
            .rotateZ(self.zRot)
            .rotateY(self.yRot)
            .rotateX(self.xRot)
            .scale(self.xScale, self.yScale, self.zScale);

        // The pose already ends with vanilla V, so appending V inverse times E gives P·V·V⁻¹·E =
        // P·E, leaving only the explicit transform E on top of the parent pose.
        Matrix4f correction = vanilla.invert(new Matrix4f()).mul(explicit);
        poseStack.mulPose(correction);
    }
}

/*
 * Special item renderer that draws a stored list of baked quads through submitItem with the
 * item-atlas translucent render type. When physics is enabled for the layer, it first rotates
 * about the centre of the unit item cube by part of the inverse of the hand's current physics
 * rotation, so the contents trail the swing. The arm is taken from the first-person display
 * context carried in LayerData.
 */
package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

import punchy.client.bedrockitems.BedrockItemSystem;

/**
 * Draws the creature quads CreatureBucketAnimator took out of a bucket model, lagging behind the hand's pendulum swing.
 */
public final class AxolotlBucketRenderer implements SpecialModelRenderer<AxolotlBucketRenderer.LayerData> {
    /**
     * Shared instance; the constructor is private.
     */
    public static final AxolotlBucketRenderer INSTANCE = new AxolotlBucketRenderer();
    /**
     * Fraction of the inverse physics rotation that is applied: 0 would follow the hand exactly,
     * and 1 would fully cancel the swing.
     */
    private static final float LAG = 0.6f;
    private static final Identifier ITEM_ATLAS_TEXTURE = Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/items.png");

    /**
     * Carries everything submit needs, since the call's own display context and foil flag are not
     * used for drawing.
     */
    public record LayerData(InteractionHand hand, ItemDisplayContext displayContext, ItemStackRenderState.FoilType foilType,
                            int[] tintLayers, List<BakedQuad> quads, boolean enablePhysics) {
    }

    private AxolotlBucketRenderer() {
    }

    @Override
    public void submit(LayerData data, ItemDisplayContext displayContext, PoseStack poseStack, SubmitNodeCollector collector,
                       int lightCoords, int overlayCoords, boolean hasFoil, int outlineColor) {
        // A missing layer draws nothing.
        if (data == null) return;
        poseStack.pushPose();
        // arm(data) is null outside the two first-person hand contexts; the rotation is only
        // applied when a delta comes back.
        Matrix4f delta = data.enablePhysics() ? BedrockItemSystem.getCurrentPhysicsDelta(arm(data)) : null;
        if (delta != null) {
            // Moving to the cube centre makes the following rotation pivot at (0.5, 0.5, 0.5), not
            // at the model's corner.
            poseStack.translate(0.5f, 0.5f, 0.5f);
            // The conjugate of the normalized rotation is its inverse. Slerping from identity by
            // 0.6 turns the contents 60% of the way back against the hand's swing.
            poseStack.mulPose(new Quaternionf().slerp(delta.getNormalizedRotation(new Quaternionf()).conjugate(), LAG));
            poseStack.translate(-0.5f, -0.5f, -0.5f);
        }
        collector.submitItem(poseStack, data.displayContext(), lightCoords, overlayCoords, outlineColor, data.tintLayers(),
                data.quads(), RenderTypes.entityTranslucent(ITEM_ATLAS_TEXTURE), data.foilType());
        // Popping unconditionally matches the push above, whether or not a rotation was added.
        poseStack.popPose();
    }

    private static HumanoidArm arm(LayerData data) {
        if (data.displayContext() == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND) return HumanoidArm.RIGHT;
        if (data.displayContext() == ItemDisplayContext.FIRST_PERSON_LEFT_HAND) return HumanoidArm.LEFT;
        return null;
    }
}

/*
 * Renders a Bedrock item from its geometry by posing a per-arm set of model parts and emitting
 * each cube's faces. render resets every part, then lets the animation manager and then the
 * physics add onto them, and applies the optional display transform. It computes each bone's world
 * matrix by chaining parent matrices, using a cache that lasts for one call. The bucket spring
 * pose, the puff pose and the slime-bone lag all come from BedrockItemSystem.
 */
package punchy.client.bedrockitems;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.math.Quadrant;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FaceInfo;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.cuboid.CuboidFace;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.access.TransformablePart;
import punchy.client.modelparts.util.ModelPartMath;
import punchy.client.render.ToolTuning;

/** Draws a Bedrock item's geometry in first person, posed by its animation, bucket physics and slime bone physics. */
public final class BedrockItemRenderer {
    /**
     * Geometry and display translations are in sixteenths of a block, and scaling by this converts
     * them to block units.
     */
    private static final float UNIT = 1.0f / 16.0f;

    private BedrockItemRenderer() {
    }

    /** Returns false, leaving the item to vanilla, when the model has no geometry or texture. */
    public static boolean render(BedrockItemDefinition def, ItemStack stack, LocalPlayer player, HumanoidArm arm,
                                 PoseStack poseStack, SubmitNodeCollector buffer, int packedLight, float partialTicks,
                                 boolean applyDisplay) {
        BedrockItemDefinition.Geometry geometry = def.getGeometry();
        if (geometry == null || def.getTexture() == null) return false;
        Map<String, ModelPart> parts = def.getParts(arm);
        // Resetting is required first because animation and physics add to the current pose;
        // without it, offsets would pile up frame after frame.
        for (ModelPart part : parts.values()) {
            part.resetPose();
            if (part instanceof TransformablePart transformable) {
                transformable.punchy$setExplicitTransform(null);
            }
        }
        BedrockItemAnimationManager.applyToParts(arm, parts, partialTicks);
        applyPhysics(def, stack, arm, parts, partialTicks);

        poseStack.pushPose();
        if (applyDisplay && geometry.display() != null) {
            Vector3f[] display = geometry.display();
            // The display values describe the right hand. For the left arm, the x translation and
            // the y and z rotations are negated to mirror it.
            float mirror = arm == HumanoidArm.LEFT ? -1.0f : 1.0f;
            poseStack.translate(mirror * display[0].x * UNIT, display[0].y * UNIT, display[0].z * UNIT);
            poseStack.mulPose(Axis.XP.rotationDegrees(display[1].x));
            poseStack.mulPose(Axis.YP.rotationDegrees(mirror * display[1].y));
            poseStack.mulPose(Axis.ZP.rotationDegrees(mirror * display[1].z));
            poseStack.scale(display[2].x, display[2].y, display[2].z);
        }
        poseStack.scale(UNIT, UNIT, UNIT);
        // Holds world matrices for this call only, so a parent shared by several bones is computed
        // once.
        Map<String, Matrix4f> world = new HashMap<>();
        for (BedrockItemDefinition.Bone bone : geometry.bones()) {
            Matrix4f boneMatrix = worldMatrix(bone.name(), geometry, parts, world);
            poseStack.pushPose();
            poseStack.last().pose().mul(boneMatrix);
            // The normal matrix receives the same bone transform, so face normals follow the
            // bone's rotation for lighting.
            poseStack.last().normal().mul(new Matrix3f(boneMatrix));
            for (BedrockItemDefinition.Cube cube : bone.cubes()) {
                buffer.submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(def.getTexture()), (pose, consumer) -> {
                    for (Map.Entry<Direction, float[]> face : cube.faces().entrySet()) {
                        float[] uv = face.getValue();
                        // Face UVs are stored in texture pixels and divided by the texture size;
                        // for example, u 8 on a 32-wide texture becomes 0.25.
                        CuboidFace.UVs uvs = new CuboidFace.UVs(uv[0] / geometry.textureWidth(), uv[1] / geometry.textureHeight(),
                                uv[2] / geometry.textureWidth(), uv[3] / geometry.textureHeight());
                        FaceInfo info = FaceInfo.fromFacing(face.getKey());
                        // Each face emits its four corners, which the face info selects from the
                        // cube's from and to corners.
                        for (int i = 0; i < 4; i++) {
                            Vector3f v = info.getVertexInfo(i).select(cube.from(), cube.to());
                            consumer.addVertex(pose.pose(), v.x, v.y, v.z)
                                    .setColor(255, 255, 255, 255)
                                    .setUv(CuboidFace.getU(uvs, Quadrant.R0, i), CuboidFace.getV(uvs, Quadrant.R0, i))
                                    .setOverlay(OverlayTexture.NO_OVERLAY)
                                    .setLight(packedLight)
                                    .setNormal(pose, face.getKey().getStepX(), face.getKey().getStepY(), face.getKey().getStepZ());
                        }
                    }
                });
            }
            poseStack.popPose();
        }
        poseStack.popPose();
        return true;
    }

    /**
     * Returns the cached matrix when present. Otherwise it builds the bone's local matrix
     * premultiplied by its parent's world matrix, recursing up the chain. A parent with no part in
     * the map is ignored, so that bone is rooted at its own local matrix.
     */
    private static Matrix4f worldMatrix(String name, BedrockItemDefinition.Geometry geometry, Map<String, ModelPart> parts,
                                        Map<String, Matrix4f> cache) {
        Matrix4f cached = cache.get(name);
        if (cached != null) return cached;
        Matrix4f local = ModelPartMath.getLocalMatrix(parts.get(name));
        String parent = geometry.bones().stream().filter(b -> b.name().equals(name)).findFirst()
                .map(BedrockItemDefinition.Bone::parent).orElse(null);
        Matrix4f world = parent != null && parts.containsKey(parent)
                ? new Matrix4f(worldMatrix(parent, geometry, parts, cache)).mul(local) : local;
        cache.put(name, world);
        return world;
    }

    /**
     * Adds physics to each part by name. Parts whose lowercase name contains "axolotl" get the
     * bucket spring angles, and parts containing "puffer" get the puff scale. Parts with an
     * enabled bone physics spec get slime lag.
     */
    private static void applyPhysics(BedrockItemDefinition def, ItemStack stack, HumanoidArm arm, Map<String, ModelPart> parts,
                                     float partialTicks) {
        BedrockAxolPhysicsStateMachine.FeedbackPose axol = stack.is(Items.AXOLOTL_BUCKET)
                ? BedrockItemSystem.get().getAxolPhysicsPose(arm, partialTicks) : null;
        BedrockPufferPhysicsStateMachine.FeedbackPose puffer = stack.is(Items.PUFFERFISH_BUCKET)
                ? BedrockItemSystem.get().getPufferPhysicsPose(arm, partialTicks) : null;
        // Stack-specific specs from tool tuning overlay the definition's own specs, bone by bone.
        Map<String, BedrockItemDefinition.BonePhysicsSpec> specs = new HashMap<>(def.getBonePhysics());
        specs.putAll(BedrockItemDefinition.parseBonePhysics(ToolTuning.getSpecificBonePhysics(stack)));
        Matrix4f delta = BedrockItemSystem.getCurrentPhysicsDelta(arm);
        for (Map.Entry<String, ModelPart> entry : parts.entrySet()) {
            ModelPart part = entry.getValue();
            String name = entry.getKey().toLowerCase(Locale.ROOT);
            if (axol != null && name.contains("axolotl")) {
                part.xRot += (float) Math.toRadians(axol.rotX());
                part.zRot += (float) Math.toRadians(axol.rotZ());
            }
            if (puffer != null && name.contains("puffer")) {
                part.xScale *= puffer.scale();
                part.yScale *= puffer.scale();
                part.zScale *= puffer.scale();
            }
            BedrockItemDefinition.BonePhysicsSpec spec = specs.get(entry.getKey());
            if (delta != null && spec != null && spec.enableSlimePhysics()) {
                // Slerping from identity toward the inverse of the physics delta's rotation by the
                // spec strength gives a partial counter-rotation; strength 0.5 undoes half of the
                // delta's rotation.
                Quaternionf lag = new Quaternionf().slerp(delta.getNormalizedRotation(new Quaternionf()).conjugate(), spec.strength());
                // The lag becomes ZYX Euler angles in radians, which are added directly onto the
                // part's rotation.
                Vector3f euler = lag.getEulerAnglesZYX(new Vector3f());
                part.xRot += euler.x;
                part.yRot += euler.y;
                part.zRot += euler.z;
            }
        }
    }
}

/*
 * Draws a data-driven item model for one arm in place of the normal held item. tryRender looks up
 * the model through ModelPartsSystem and resets and animates its bone parts. It then pushes a pose
 * scaled to sixteenth-of-a-block units, with an optional per-arm display transform and a -0.5
 * centering offset. Bone world matrices are built by walking each bone's parent chain with a memo
 * map. They feed the particle system after being multiplied by the root pose, then each element's
 * faces, submitted as translucent custom geometry on the item atlas.
 */
package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.mojang.math.Quadrant;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FaceInfo;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.cuboid.CuboidFace;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import punchy.client.access.TransformablePart;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.model.ItemModelDefinition;
import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.modelparts.ModelPartsSystem;
import punchy.client.modelparts.util.ModelPartMath;

public final class CustomItemModelRenderer {

    /**
     * The atlas id used for sprite lookups; ITEM_ATLAS_TEXTURE is the texture the render type
     * binds, and both must name the same atlas for sprite UVs to sample the right image.
     */
    private static final Identifier ITEM_ATLAS_ID = Identifier.fromNamespaceAndPath("minecraft", "items");
    private static final Identifier ITEM_ATLAS_TEXTURE = Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/items.png");
    /**
     * Model coordinates and display translations are in sixteenths of a block; the pose is scaled
     * by this before elements are emitted.
     */
    private static final float MODEL_UNIT = 1.0F / 16.0F;
    /**
     * Upper clamp for element light emission, the top of the 0 to 15 light range.
     */
    private static final int MAX_MODEL_EMISSION = 15;
    private CustomItemModelRenderer() {
    }

    /**
     * Overload that always applies the model's display transform.
     */
    public static boolean tryRender(ItemStack stack,
                                    LocalPlayer player,
                                    HumanoidArm arm,
                                    PoseStack poseStack,
                                    SubmitNodeCollector buffer,
                                    int packedLight,
                                    float partialTicks) {
        return tryRender(stack, player, arm, poseStack, buffer, packedLight, partialTicks, true);
    }

    /**
     * Returns false without touching poseStack when the stack, player or arm is null, no model id
     * resolves, or the model has no elements. Otherwise it pushes and pops exactly one pose entry
     * and returns true.
     */
    public static boolean tryRender(ItemStack stack,
                                    LocalPlayer player,
                                    HumanoidArm arm,
                                    PoseStack poseStack,
                                    SubmitNodeCollector buffer,
                                    int packedLight,
                                    float partialTicks,
                                    boolean applyDisplay) {
        if (stack == null || stack.isEmpty() || player == null || arm == null) {
            return false;
        }
        Identifier modelId = ModelPartsSystem.get().resolveItemModelId(stack, player);
        if (modelId == null) {
            return false;
        }
        ItemModelDefinition model = ModelPartsSystem.get().getItemModel(modelId);
        if (model == null || model.getElements().isEmpty()) {
            return false;
        }

        ItemModelDefinition.Pose pose = model.getPose(arm);
        // Animation runs before any matrix is computed, so the bone matrices below reflect this
        // frame's pose.
        applyModelAnimation(model, arm, pose.getParts(), partialTicks);

        poseStack.pushPose();
        // Scaling comes first, so the display transform and the centering translate are both in
        // model units; with applyDisplay false, only scaling and centering apply.
        poseStack.scale(MODEL_UNIT, MODEL_UNIT, MODEL_UNIT);
        if (applyDisplay) {
            applyDisplayTransform(model, arm, poseStack);
        }
        poseStack.translate(-0.5f, -0.5f, -0.5f);

        // particleBoneMatrices serves only as the memo for bone world matrices here;
        // renderElements builds its own memo.
        Map<String, Matrix4f> particleBoneMatrices = new HashMap<>();
        Map<String, Matrix4f> renderBoneTransforms = collectRenderBoneTransforms(pose, particleBoneMatrices, poseStack.last().pose());
        // The particle system receives the same root matrix the bone transforms were built from,
        // before any emission.
        ModelPartsParticleSystem.setRenderRoot(arm, poseStack.last().pose());
        // Particles from the stack's tuning emitters and any pending emissions spawn at the render
        // bones, and are drawn for this arm before the model elements.
        ModelPartsParticleSystem.emitDefinitionForRenderBones(
                Minecraft.getInstance(),
                arm,
                renderBoneTransforms,
                ToolTuning.getParticleEmitters(stack));
        ModelPartsParticleSystem.emitPendingForRenderBones(Minecraft.getInstance(), arm, renderBoneTransforms);
        ModelPartsParticleSystem.renderForArm(Minecraft.getInstance(), arm, buffer, poseStack, packedLight);
        renderElements(model, pose, poseStack, buffer, packedLight);
        poseStack.popPose();
        return true;
    }

    /**
     * Every part is reset first, and on a TransformablePart the explicit transform and direct pose
     * base are cleared, so nothing from the previous frame carries over. The model then picks its
     * animation source: the player-arm pose handler or the per-arm item animation.
     */
    public static void applyModelAnimation(ItemModelDefinition model,
                                           HumanoidArm arm,
                                           Map<String, ModelPart> parts,
                                           float partialTicks) {
        for (ModelPart part : parts.values()) {
            part.resetPose();
            if (part instanceof TransformablePart transformable) {
                transformable.punchy$setExplicitTransform(null);
                transformable.punchy$clearDirectPoseBase();
            }
        }
        if (model.usesArmAnimationSource()) {
            PunchyAnimationManager.POSE_HANDLER.applyTransformations(parts, partialTicks, true);
        } else {
            ItemAnimationManager.applyToParts(arm, parts, partialTicks);
        }
    }

    /**
     * Returns a new map from bone name to rootRenderMatrix times that bone's world matrix,
     * skipping bones whose matrix cannot be resolved. The root is copied for each bone, so neither
     * it nor the cached world matrices are changed; a null pose or root gives an empty map.
     */
    private static Map<String, Matrix4f> collectRenderBoneTransforms(ItemModelDefinition.Pose pose,
                                                                     Map<String, Matrix4f> cache,
                                                                     Matrix4f rootRenderMatrix) {
        Map<String, Matrix4f> out = new HashMap<>();
        if (pose == null || rootRenderMatrix == null) {
            return out;
        }
        for (String boneName : pose.getParts().keySet()) {
            Matrix4f boneMatrix = computeWorldMatrix(boneName, pose, cache);
            if (boneMatrix == null) {
                continue;
            }
            out.put(boneName, new Matrix4f(rootRenderMatrix).mul(boneMatrix));
        }
        return out;
    }

    /**
     * Each element gets its own pose entry, with its bone's world matrix folded into both the
     * position and normal matrices, popped after its faces are submitted.
     */
    private static void renderElements(ItemModelDefinition model,
                                       ItemModelDefinition.Pose pose,
                                       PoseStack poseStack,
                                       SubmitNodeCollector buffer,
                                       int packedLight) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return;
        }
        TextureAtlas atlas = mc.getAtlasManager().getAtlasOrThrow(ITEM_ATLAS_ID);
        // The missing-texture sprite acts as a marker. A face whose texture id is null maps to it,
        // and a face whose looked-up sprite is that same sprite is also skipped.
        TextureAtlasSprite missing = atlas.getSprite(MissingTextureAtlasSprite.getLocation());
        Map<String, Matrix4f> boneMatrices = new HashMap<>();

        for (ItemModelDefinition.Element element : model.getElements()) {
            // Elements whose bone is not in the pose are not drawn.
            Matrix4f boneMatrix = computeWorldMatrix(element.getBoneName(), pose, boneMatrices);
            if (boneMatrix == null) {
                continue;
            }
            EnumMap<Direction, ItemModelDefinition.Face> faces = element.getFaces();
            if (faces == null || faces.isEmpty()) {
                continue;
            }
            poseStack.pushPose();
            poseStack.last().pose().mul(boneMatrix);
            // The normal matrix takes the upper 3x3 of the bone matrix so face normals turn with
            // the bone.
            poseStack.last().normal().mul(new Matrix3f(boneMatrix));
            // Emission is resolved once per element and shared by all its faces.
            int elementPackedLight = applyEmission(packedLight, element.getLightEmission());

            for (Map.Entry<Direction, ItemModelDefinition.Face> entry : faces.entrySet()) {
                ItemModelDefinition.Face face = entry.getValue();
                if (face == null) {
                    continue;
                }
                Identifier spriteId = resolveTexture(model, face.getTextureRef());
                TextureAtlasSprite sprite = spriteId != null ? atlas.getSprite(spriteId) : missing;
                if (sprite == null || sprite == missing) {
                    continue;
                }
                // Each face is a separate submission; the callback captures this face's direction,
                // sprite and light, and receives its pose entry from the collector.
                buffer.submitCustomGeometry(
                        poseStack,
                        RenderTypes.entityTranslucent(ITEM_ATLAS_TEXTURE),
                        (poseEntry, consumer) -> emitFace(
                                poseEntry,
                                consumer,
                                entry.getKey(),
                                element.getFrom(),
                                element.getTo(),
                                face,
                                sprite,
                                elementPackedLight,
                                model.getTextureWidth(),
                                model.getTextureHeight()));
            }
            poseStack.popPose();
        }
    }

    /**
     * Zero or negative emission leaves the light unchanged; larger values are clamped, so an
     * emission of 20 is applied as 15.
     */
    private static int applyEmission(int packedLight, int emission) {
        if (emission <= 0) {
            return packedLight;
        }
        int normalized = Math.min(emission, MAX_MODEL_EMISSION);
        return LightCoordsUtil.lightCoordsWithEmission(packedLight, normalized);
    }

    /**
     * Returns the bone's model-space matrix: the parent's world matrix times the bone's local
     * matrix, recursing up the parent chain and memoizing each result in cache. A parent that
     * cannot be resolved is ignored, which makes the bone a root. Root bones store the local
     * matrix object itself, while children get a fresh product, so parent entries are never
     * changed. Callers must copy a returned matrix before changing it.
     */
    private static Matrix4f computeWorldMatrix(String boneName,
                                               ItemModelDefinition.Pose pose,
                                               Map<String, Matrix4f> cache) {
        if (boneName == null || pose == null) {
            return null;
        }
        Matrix4f cached = cache.get(boneName);
        if (cached != null) {
            return cached;
        }
        Map<String, ModelPart> parts = pose.getParts();
        ModelPart part = parts.get(boneName);
        if (part == null) {
            return null;
        }
        Matrix4f local = ModelPartMath.getLocalMatrix(part);
        String parent = pose.getParentByBone().get(boneName);
        Matrix4f world;
        if (parent != null) {
            Matrix4f parentMatrix = computeWorldMatrix(parent, pose, cache);
            if (parentMatrix != null) {
                world = new Matrix4f(parentMatrix).mul(local);
            } else {
                world = local;
            }
        } else {
            world = local;
        }
        cache.put(boneName, world);
        return world;
    }

    /**
     * Applies the model's per-arm display transform in order: translate, rotate about X, Y and Z,
     * then scale. Translation is in pixels and multiplied by MODEL_UNIT, so a translation of 16
     * becomes 1.0 here.
     */
    private static void applyDisplayTransform(ItemModelDefinition model, HumanoidArm arm, PoseStack poseStack) {
        ItemModelDefinition.DisplayTransform transform = model.getDisplayTransform(arm);
        if (transform == null) {
            return;
        }
        Vector3f translation = transform.getTranslation();
        Vector3f rotation = transform.getRotation();
        Vector3f scale = transform.getScale();

        float tx = translation.x * MODEL_UNIT;
        float ty = translation.y * MODEL_UNIT;
        float tz = translation.z * MODEL_UNIT;
        float rx = rotation.x;
        float ry = rotation.y;
        float rz = rotation.z;

        // The left arm mirrors across X: the X translation and the Y and Z rotations flip sign,
        // while the X rotation and scale stay as they are.
        if (arm == HumanoidArm.LEFT) {
            tx = -tx;
            ry = -ry;
            rz = -rz;
        }

        poseStack.translate(tx, ty, tz);
        poseStack.mulPose(Axis.XP.rotationDegrees(rx));
        poseStack.mulPose(Axis.YP.rotationDegrees(ry));
        poseStack.mulPose(Axis.ZP.rotationDegrees(rz));
        poseStack.scale(scale.x, scale.y, scale.z);
    }

    private static Identifier resolveTargetId(ItemStack stack) {
        Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (itemId == null) {
            return null;
        }
        return Identifier.fromNamespaceAndPath(itemId.getNamespace(), "item/" + itemId.getPath());
    }

    /**
     * Follows '#' texture variables through the model's texture map for at most six hops, stopping
     * at the first unknown key. With textures {a: "#b", b: "item/blade"}, the ref "#a" becomes
     * "item/blade". A result without a namespace takes the model's own, giving
     * namespace:item/blade.
     */
    private static Identifier resolveTexture(ItemModelDefinition model, String ref) {
        if (model == null || ref == null || ref.isBlank()) {
            return null;
        }
        String lookup = ref;
        Map<String, String> textures = model.getTextures();
        int guard = 0;
        while (lookup.startsWith("#") && guard++ < 6) {
            String key = lookup.substring(1);
            String next = textures.get(key);
            if (next == null) {
                break;
            }
            lookup = next;
        }
        // tryParse returns null for text that is not a valid identifier, and renderElements then
        // skips that face.
        return Identifier.tryParse(lookup.indexOf(':') >= 0 ? lookup : model.getNamespace() + ":" + lookup);
    }

    /**
     * Emits the four corners of one element face. UVs are normally in 0 to 16 face units. If any
     * of the four exceeds 16 in size, all four are read as texture pixels and multiplied by 16
     * over the texture size. Example: a 64-wide texture with u1 = 32 gives scaleU 0.25 and u1 = 8.
     * A zero or negative texture size leaves that axis unscaled.
     */
    private static void emitFace(PoseStack.Pose pose,
                                 VertexConsumer consumer,
                                 Direction direction,
                                 Vector3f from,
                                 Vector3f to,
                                 ItemModelDefinition.Face face,
                                 TextureAtlasSprite sprite,
                                 int packedLight,
                                 int textureWidth,
                                 int textureHeight) {
        float u0 = face.getU0();
        float u1 = face.getU1();
        float v0 = face.getV0();
        float v1 = face.getV1();
        float maxUv = Math.max(Math.max(Math.abs(u0), Math.abs(u1)), Math.max(Math.abs(v0), Math.abs(v1)));
        float scaleU = maxUv > 16.0f && textureWidth > 0 ? 16.0f / textureWidth : 1.0f;
        float scaleV = maxUv > 16.0f && textureHeight > 0 ? 16.0f / textureHeight : 1.0f;
        CuboidFace.UVs uvs = new CuboidFace.UVs(u0 * scaleU, v0 * scaleV, u1 * scaleU, v1 * scaleV);
        // The face rotation decides which corner gets which UV pair, while corner positions come
        // from the direction's vertex layout choosing between from and to.
        Quadrant rotation = Quadrant.parseJson(face.getRotation());
        FaceInfo faceInfo = FaceInfo.fromFacing(direction);
        // The normal is the face direction's unit step, for example (0, 1, 0) for UP; setNormal
        // transforms it by the pose's normal matrix as each vertex is written.
        float nx = direction.getStepX();
        float ny = direction.getStepY();
        float nz = direction.getStepZ();

        for (int i = 0; i < 4; i++) {
            Vector3f vertex = faceInfo.getVertexInfo(i).select(from, to);
            float u = CuboidFace.getU(uvs, rotation, i);
            float v = CuboidFace.getV(uvs, rotation, i);
            addVertex(
                    pose,
                    consumer,
                    vertex.x,
                    vertex.y,
                    vertex.z,
                    sprite.getU(u),
                    sprite.getV(v),
                    packedLight,
                    nx,
                    ny,
                    nz);
        }
    }

    /**
     * Writes one vertex in opaque white with no overlay, so only the sprite texture and the packed
     * light decide how it looks.
     */
    private static void addVertex(PoseStack.Pose pose,
                                  VertexConsumer consumer,
                                  float x,
                                  float y,
                                  float z,
                                  float u,
                                  float v,
                                  int packedLight,
                                  float nx,
                                  float ny,
                                  float nz) {
        consumer.addVertex(pose.pose(), x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(pose, nx, ny, nz);
    }
}

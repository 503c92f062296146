/*
 * Places and draws the first-person held item for one arm. render first follows the arm model and
 * applies the global and per-item tuning, blended by the pose handler's factor. It then adds the
 * mace fall pose and, when the profile has a physics mode, the pendulum swing, and offers the
 * shown stack to the pack model renderers before falling back to the host callback. beginFrame
 * refreshes the arm layer and pendulum for the frame, and resolveVisual decides what owns each
 * hand's visual.
 */
package punchy.client.renderer.layer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Consumer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.PunchyClient;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.bedrockitems.BedrockItemSystem;
import punchy.client.render.CustomItemModelRenderer;
import punchy.client.render.MacePhysics;
import punchy.client.render.OutlinePackBypassCache;
import punchy.client.render.PendulumPhysics;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.state.OffhandVisualState;
import punchy.client.tuning.TuningWorkbenchScreen;
import punchy.compat.SpatialGuiCompat;

/**
 * The first-person held item: it follows its arm, item tuning, the mace fall pose and the pendulum, then a pack model
 * or the host draws it.
 */
public final class VanillaFirstPersonItemLayer {
    /**
     * render passes EMPTY_HAND or INGREDIENT to ToolKindResolver as the fallback kind, depending
     * on whether the shown stack is empty.
     */
    public enum ToolKind { EMPTY_HAND, INGREDIENT, AXE, PICKAXE, HOE, SHOVEL, SWORD, MACE, SPEAR, TRIDENT, CREATURE_BUCKET }

    private static final Identifier WHITE = Identifier.fromNamespaceAndPath("minecraft", "textures/misc/white.png");
    /**
     * Half the side length of each pivot-marker square, in pose-stack units.
     */
    private static final float MARKER = 0.02f;

    private VanillaFirstPersonItemLayer() {
    }

    public static void beginFrame(LocalPlayer player, float partialTicks) {
        // Frame setup for the arm layer, and a pendulum update from this player and partial tick.
        PlayerArmModelLayer.beginFrame();
        PendulumPhysics.get().updateFrame(player, partialTicks);
    }

    public static OffhandVisualState.Snapshot resolveVisual(LocalPlayer player, InteractionHand hand, HumanoidArm arm,
                                                           ItemStack stack, float partialTicks) {
        // Uses the stack as resolved for rendering, which can differ from the given stack.
        boolean hasItem = !PunchyAnimationManager.resolveRenderStack(player, arm, stack).isEmpty();
        if (hand == InteractionHand.MAIN_HAND) {
            // Main hand: the item owns the visual when the resolved stack is non-empty; otherwise
            // the procedural arm does.
            return new OffhandVisualState.Snapshot(hasItem ? OffhandVisualState.Owner.ITEM : OffhandVisualState.Owner.PROCEDURAL,
                    true, hasItem);
        }
        // Off hand: the decision is delegated and uses the raw stack's emptiness together with
        // pose, swim and suppression states.
        PoseHandler.ArmPoseOwnership owner = PunchyAnimationManager.POSE_HANDLER.resolveArmPoseOwnership(arm, partialTicks);
        return OffhandVisualState.resolve(new OffhandVisualState.Inputs(!stack.isEmpty(),
                PunchyAnimationManager.isItemForceShown(arm), owner.ownsArm(), owner.dualHanded(),
                PunchyAnimationManager.SWIM_HANDLER.hasVisiblePoseForArm(arm), PunchyClient.shouldSuppressOffhandRender(player),
                false, PunchyAnimationManager.POSE_HANDLER.isOffhandHiddenIfEmptyActive(partialTicks), false));
    }

    /** Moves the item's pose stack and draws the item; host draws it when no pack model takes it. */
    public static void render(LocalPlayer player, HumanoidArm arm, ItemStack stack, PoseStack poseStack,
                              SubmitNodeCollector collector, int packedLight, float partialTicks, Consumer<ItemStack> host) {
        ItemStack shown = PunchyAnimationManager.resolveRenderStack(player, arm, stack);
        boolean left = arm == HumanoidArm.LEFT;
        PlayerArmModelLayer.followArm(arm, poseStack);

        ToolKind kind = ToolKindResolver.resolveItemKind(shown, shown.isEmpty() ? ToolKind.EMPTY_HAND : ToolKind.INGREDIENT);
        // At factor 0 both apply calls leave the pose unchanged; at factor 1 they apply the full
        // tuning.
        float factor = PunchyAnimationManager.POSE_HANDLER.getTuningFactor(partialTicks, arm);
        apply(poseStack, ToolTuning.getGlobal(left), factor);
        // A profile from SpatialGuiCompat takes precedence; otherwise one is resolved from the
        // shown stack, its kind and the side.
        ToolTuning.Profile profile = SpatialGuiCompat.itemProfile(player, arm);
        if (profile == null) profile = ToolTuning.resolveProfile(shown, kind, left);
        if (profile != null) apply(poseStack, profile, factor);

        MacePhysics.get().applyTo(poseStack, player, arm, partialTicks);
        PendulumPhysics pendulum = PendulumPhysics.get();
        pendulum.setHeldItem(arm, shown);
        // No profile, or a profile without a physics mode, means no pendulum.
        ToolTuning.PhysicsMode mode = profile == null || profile.physicsMode == null ? ToolTuning.PhysicsMode.NONE : profile.physicsMode;
        if (mode != ToolTuning.PhysicsMode.NONE && !PunchyAnimationManager.POSE_HANDLER.isPendulumDisabled(partialTicks, arm)) {
            float influence = PunchyAnimationManager.POSE_HANDLER.getPendulumInfluence(partialTicks, arm);
            pendulum.applyTo(poseStack, mode, new Vector3f(profile.pivotX, profile.pivotY, profile.pivotZ),
                    profile.physicsSettings, arm, partialTicks, influence, true);
            // Hands the pendulum's last matrix to the Bedrock renderer for this arm. The else
            // branch clears it, so a delta from an earlier frame is not reused.
            BedrockItemSystem.setCurrentPhysicsDelta(arm, pendulum.getLastAppliedMatrix(arm));
        } else {
            BedrockItemSystem.clearCurrentPhysicsDelta(arm);
        }
        // Drawn before the empty-stack return, so the marker also shows for an empty hand.
        if (profile != null && TuningWorkbenchScreen.shouldRenderPivotMarker()) {
            submitPivotMarker(poseStack, collector, profile);
        }

        // An empty shown stack draws nothing and never reaches the host.
        if (shown.isEmpty()) return;
        // Enchantment outline/glow packs restyle the vanilla glint: leave enchanted items to the host then.
        if (!(OutlinePackBypassCache.isActive() && shown.hasFoil())) {
            // The custom model renderer goes first, then the Bedrock item system; either one
            // returning true ends the render.
            if (CustomItemModelRenderer.tryRender(shown, player, arm, poseStack, collector, packedLight, partialTicks)) return;
            if (BedrockItemSystem.get().tryRenderItem(shown, player, arm, poseStack, collector, packedLight, partialTicks, true)) return;
        }
        host.accept(shown);
    }

    private static void apply(PoseStack poseStack, ToolTuning.Profile p, float factor) {
        // Blends toward the profile around its pivot by factor: translate to the pivot plus the
        // scaled offset, rotate, scale, then translate back. For example, scale 1.4 at factor 0.5
        // gives 1.2.
        float scale = 1.0f + (p.scale - 1.0f) * factor;
        poseStack.translate(p.offX * factor + p.pivotX, p.offY * factor + p.pivotY, p.offZ * factor + p.pivotZ);
        poseStack.mulPose(new Quaternionf().rotationXYZ(p.radX * factor, p.radY * factor, p.radZ * factor));
        poseStack.scale(scale, scale, scale);
        poseStack.translate(-p.pivotX, -p.pivotY, -p.pivotZ);
    }

    /** A small white cross at the profile's pivot while the tuning workbench is open. */
    private static void submitPivotMarker(PoseStack poseStack, SubmitNodeCollector collector, ToolTuning.Profile p) {
        // Three full-bright squares of side 2 * MARKER, centred on the pivot, one in each axis
        // plane, each with its normal along that axis.
        collector.submitCustomGeometry(poseStack, RenderTypes.entitySolid(WHITE), (pose, consumer) -> {
            for (int axis = 0; axis < 3; axis++) {
                for (int i = 0; i < 4; i++) {
                    // i from 0 to 3 walks the corners (-,-), (+,-), (+,+), (-,+) in the two free
                    // coordinates. Axis 0 puts (a,b) in (y,z), axis 1 in (x,z) and axis 2 in
                    // (x,y).
                    float a = (i == 1 || i == 2) ? MARKER : -MARKER;
                    float b = i >= 2 ? MARKER : -MARKER;
                    float x = axis == 0 ? 0 : a;
                    float y = axis == 1 ? 0 : (axis == 0 ? a : b);
                    float z = axis == 2 ? 0 : b;
                    consumer.addVertex(pose.pose(), p.pivotX + x, p.pivotY + y, p.pivotZ + z)
                            .setColor(255, 255, 255, 255)
                            .setUv(0.0f, 0.0f)
                            .setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(0xF000F0)
                            .setNormal(pose, axis == 0 ? 1 : 0, axis == 1 ? 1 : 0, axis == 2 ? 1 : 0);
                }
            }
        });
    }
}

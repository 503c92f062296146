/*
 * Replaces vanilla's first-person hand drawing with Punchy's layers. At the start of each frame's
 * hand pass, VanillaFirstPersonItemLayer is given the player and tick. Then, for each hand,
 * vanilla's per-hand render is cancelled and redone: the layer resolves whether the arm and the
 * item show, the arm is drawn through vanilla renderPlayerArm with no swing, and the item is drawn
 * under vanilla's item-arm transform. The three unique fields pass the player, stack and tick into
 * a second injection inside renderPlayerArm, which lets PlayerArmModelLayer pose the arm part.
 * That injection acts only while those fields are set, so the fields must be filled before
 * renderPlayerArm is called and the player cleared after it returns.
 */
package punchy.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.PunchyClient;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.state.OffhandVisualState;
import punchy.config.PunchyConfig;

/**
 * Draws each first-person hand that is not blacklisted through Punchy's arm and item layers, without vanilla's motion.
 */
@Mixin(ItemInHandRenderer.class)
public abstract class ItemInHandRendererMixin {
    @Shadow @Final public ModelPart rightArm;
    @Shadow @Final public ModelPart leftArm;
    /**
     * Non-null only during Punchy's own renderPlayerArm call, and this is what punchy$poseArm
     * checks; the stack and tick are left set afterwards but are read only while this is non-null.
     */
    @Unique private LocalPlayer punchy$player;
    @Unique private ItemStack punchy$stack;
    @Unique private float punchy$partialTick;

    /**
     * Shadow bodies stay empty here because Mixin binds these calls to the vanilla methods of the
     * same signature.
     */
    @Shadow
    private void renderPlayerArm(PoseStack poseStack, SubmitNodeCollector collector, int packedLight, float equippedProgress,
                                 float swingProgress, HumanoidArm arm) {
    }

    @Shadow
    private void applyItemArmTransform(PoseStack poseStack, HumanoidArm arm, float equippedProgress) {
    }

    @Shadow
    public abstract void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
                                    SubmitNodeCollector collector, int packedLight);

    /**
     * Skipped when the mod is off, just as punchy$renderHand then returns early, so the layer is
     * never asked to draw without a frame begun.
     */
    @Inject(method = "renderHandsWithItems", at = @At("HEAD"))
    private void punchy$beginFrame(float partialTick, PoseStack poseStack, SubmitNodeCollector collector, LocalPlayer player,
                                   int packedLight, CallbackInfo ci) {
        if (PunchyConfig.isModEnabled()) {
            VanillaFirstPersonItemLayer.beginFrame(player, partialTick);
        }
    }

    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void punchy$renderHand(LocalPlayer player, float partialTick, float pitch, InteractionHand hand, float swingProgress,
                                   ItemStack stack, float equippedProgress, PoseStack poseStack, SubmitNodeCollector collector,
                                   int packedLight, CallbackInfo ci) {
        // Returning without cancelling lets vanilla draw this hand as usual, swing and equip
        // motion included.
        if (!PunchyConfig.isModEnabled() || PunchyConfig.isHandBlacklisted(player, hand)) {
            return;
        }
        // Cancelling drops vanilla's drawing of this hand, with its swing and equip animation;
        // everything below draws it instead.
        ci.cancel();
        // The main hand uses the player's main arm and the off hand the other one; a left-handed
        // player's off hand is the right arm.
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
        OffhandVisualState.Snapshot visual = VanillaFirstPersonItemLayer.resolveVisual(player, hand, arm, stack, partialTick);
        // Passed where vanilla expects equip progress: 1.0 lowers the off hand as when an item is
        // being swapped in, while 0.0 keeps either hand at rest.
        float lowered = hand == InteractionHand.OFF_HAND && PunchyClient.shouldLowerOffhand(player) ? 1.0F : 0.0F;
        if (visual.renderArm()) {
            punchy$player = player;
            punchy$stack = stack;
            punchy$partialTick = partialTick;
            // The push and pop keep the arm's transforms from leaking into the item drawn below,
            // which starts again from the caller's pose.
            poseStack.pushPose();
            // Swing progress 0 removes vanilla's swing from the arm; inside this call
            // punchy$poseArm runs just before the arm part is submitted.
            renderPlayerArm(poseStack, collector, packedLight, lowered, 0.0F, arm);
            poseStack.popPose();
            // Cleared so that any later vanilla call to renderPlayerArm, such as one for a
            // blacklisted hand, passes through unposed.
            punchy$player = null;
        }
        if (visual.renderItem()) {
            // The display context follows the arm, not the hand, so a left-handed player's main
            // hand uses the left-hand context.
            ItemDisplayContext context = arm == HumanoidArm.RIGHT ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                    : ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
            poseStack.pushPose();
            // Vanilla's positioning for a held item, with the lowered value as equip progress and
            // no swing added.
            applyItemArmTransform(poseStack, arm, lowered);
            // The layer chooses which stack to show, possibly not the held one, and draws it
            // through vanilla renderItem with this hand's context, pose and light via the
            // callback.
            VanillaFirstPersonItemLayer.render(player, arm, stack, poseStack, collector, packedLight, partialTick,
                    shown -> renderItem(player, shown, context, poseStack, collector, packedLight));
            poseStack.popPose();
        }
    }

    /**
     * Fires before each submitModelPart call in renderPlayerArm, after vanilla has set up the
     * arm's pose but before the part is handed over for drawing, so changes to the part or pose
     * stack show up.
     */
    @Inject(method = "renderPlayerArm", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/SubmitNodeCollector;submitModelPart(Lnet/minecraft/client/model/geom/ModelPart;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/rendertype/RenderType;IILnet/minecraft/client/renderer/texture/TextureAtlasSprite;)V"))
    private void punchy$poseArm(PoseStack poseStack, SubmitNodeCollector collector, int packedLight, float equippedProgress,
                                float swingProgress, HumanoidArm arm, CallbackInfo ci) {
        if (punchy$player != null) {
            // Picks the shadowed model part that matches the arm being drawn.
            PlayerArmModelLayer.render(punchy$player, arm, punchy$stack, arm == HumanoidArm.RIGHT ? rightArm : leftArm, poseStack,
                    punchy$partialTick);
        }
    }
}

// Stand-in for Minecraft 26.1 (net.minecraft.client.renderer.ItemInHandRenderer): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.renderer;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * First-person hands with vanilla's arm and item math: the equip bob (items lag the hand by up to 0.4 a tick),
 * the attack swing, the bare arm (a player model's right_arm / left_arm part) and the held item. The stand-in
 * leaves out view bobbing and the item-use poses (bow draw, eating, blocking).
 */
public class ItemInHandRenderer {
    /**
     * Vanilla textures the arm with the local player's own skin; this stub always uses this one
     * default skin.
     */
    private static final Identifier SKIN = Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");

    /** The first-person arms: a player model's right_arm and left_arm parts. */
    public final ModelPart rightArm = arm(PartPose.offset(-5.0F, 2.0F, 0.0F));
    public final ModelPart leftArm = arm(PartPose.offset(5.0F, 2.0F, 0.0F));
    private final Minecraft minecraft;
    private final ItemStackRenderState itemRenderState = new ItemStackRenderState();
    private ItemStack mainHandItem = ItemStack.EMPTY;
    private ItemStack offHandItem = ItemStack.EMPTY;
    private final Map<ItemDisplayContext, ItemStack> drawnItems = new EnumMap<>(ItemDisplayContext.class);
    private float mainHandHeight;
    private float oMainHandHeight;
    private float offHandHeight;
    private float oOffHandHeight;

    public ItemInHandRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private static ModelPart arm(PartPose pose) {
        ModelPart part = new ModelPart(List.of(), Map.of());
        part.setInitialPose(pose);
        part.resetPose();
        return part;
    }

    /** Draws both hands for the frame. */
    public void renderHandsWithItems(float partialTick, PoseStack poseStack, SubmitNodeCollector collector, LocalPlayer player, int packedLight) {
        // Vanilla takes the swing from player.getAttackAnim(partialTick), which blends between
        // ticks. Here it is swingTime divided by the swing duration, with no partialTick blending.
        float attack = player.swinging ? Math.max(0.0F, (float) player.swingTime / player.getCurrentSwingDuration()) : 0.0F;
        InteractionHand swingingHand = player.swingingArm != null ? player.swingingArm : InteractionHand.MAIN_HAND;
        float pitch = player.getViewXRot(partialTick);
        float mainEquip = 1.0F - Mth.lerp(partialTick, oMainHandHeight, mainHandHeight);
        float offEquip = 1.0F - Mth.lerp(partialTick, oOffHandHeight, offHandHeight);
        renderArmWithItem(player, partialTick, pitch, InteractionHand.MAIN_HAND, swingingHand == InteractionHand.MAIN_HAND ? attack : 0.0F,
                mainHandItem, mainEquip, poseStack, collector, packedLight);
        renderArmWithItem(player, partialTick, pitch, InteractionHand.OFF_HAND, swingingHand == InteractionHand.OFF_HAND ? attack : 0.0F,
                offHandItem, offEquip, poseStack, collector, packedLight);
    }

    /** One hand: the bare arm (main hand only) when empty, else the item at the hand. */
    public void renderArmWithItem(LocalPlayer player, float partialTick, float pitch, InteractionHand hand, float swingProgress,
            ItemStack stack, float equippedProgress, PoseStack poseStack, SubmitNodeCollector collector, int packedLight) {
        boolean mainHand = hand == InteractionHand.MAIN_HAND;
        HumanoidArm arm = mainHand ? player.getMainArm() : player.getMainArm().getOpposite();
        poseStack.pushPose();
        // Vanilla draws the bare main-hand arm only when the player is not invisible; this stub
        // has no invisibility check.
        if (stack.isEmpty()) {
            if (mainHand) {
                renderPlayerArm(poseStack, collector, packedLight, equippedProgress, swingProgress, arm);
            }
        } else {
            int side = arm == HumanoidArm.RIGHT ? 1 : -1;
            float sqrtSwing = Mth.sqrt(swingProgress);
            poseStack.translate(side * -0.4F * Mth.sin(sqrtSwing * (float) Math.PI), 0.2F * Mth.sin(sqrtSwing * (float) (Math.PI * 2)),
                    -0.2F * Mth.sin(swingProgress * (float) Math.PI));
            applyItemArmTransform(poseStack, arm, equippedProgress);
            applyItemArmAttackTransform(poseStack, arm, swingProgress);
            renderItem(player, stack, arm == HumanoidArm.RIGHT ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                    poseStack, collector, packedLight);
        }
        poseStack.popPose();
    }

    private void applyItemArmTransform(PoseStack poseStack, HumanoidArm arm, float equippedProgress) {
        int side = arm == HumanoidArm.RIGHT ? 1 : -1;
        poseStack.translate(side * 0.56F, -0.52F + equippedProgress * -0.6F, -0.72F);
    }

    private void applyItemArmAttackTransform(PoseStack poseStack, HumanoidArm arm, float swingProgress) {
        int side = arm == HumanoidArm.RIGHT ? 1 : -1;
        float early = Mth.sin(swingProgress * swingProgress * (float) Math.PI);
        poseStack.mulPose(Axis.YP.rotationDegrees(side * (45.0F + early * -20.0F)));
        float late = Mth.sin(Mth.sqrt(swingProgress) * (float) Math.PI);
        poseStack.mulPose(Axis.ZP.rotationDegrees(side * late * -20.0F));
        poseStack.mulPose(Axis.XP.rotationDegrees(late * -80.0F));
        poseStack.mulPose(Axis.YP.rotationDegrees(side * -45.0F));
    }

    /** The bare arm: vanilla's first-person arm placement, then the model part submitted with its pose. */
    private void renderPlayerArm(PoseStack poseStack, SubmitNodeCollector collector, int packedLight, float equippedProgress,
            float swingProgress, HumanoidArm arm) {
        float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        float sqrtSwing = Mth.sqrt(swingProgress);
        float x = -0.3F * Mth.sin(sqrtSwing * (float) Math.PI);
        float y = 0.4F * Mth.sin(sqrtSwing * (float) (Math.PI * 2));
        float z = -0.4F * Mth.sin(swingProgress * (float) Math.PI);
        poseStack.translate(side * (x + 0.64000005F), y - 0.6F + equippedProgress * -0.6F, z - 0.71999997F);
        poseStack.mulPose(Axis.YP.rotationDegrees(side * 45.0F));
        float early = Mth.sin(swingProgress * swingProgress * (float) Math.PI);
        float late = Mth.sin(sqrtSwing * (float) Math.PI);
        poseStack.mulPose(Axis.YP.rotationDegrees(side * late * 70.0F));
        poseStack.mulPose(Axis.ZP.rotationDegrees(side * early * -20.0F));
        poseStack.translate(side * -1.0F, 3.6F, 3.5F);
        poseStack.mulPose(Axis.ZP.rotationDegrees(side * 120.0F));
        poseStack.mulPose(Axis.XP.rotationDegrees(200.0F));
        poseStack.mulPose(Axis.YP.rotationDegrees(side * -135.0F));
        poseStack.translate(side * 5.6F, 0.0F, 0.0F);
        ModelPart part = arm == HumanoidArm.RIGHT ? rightArm : leftArm;
        part.resetPose();
        part.visible = true;
        part.zRot = side * 0.1F;
        collector.submitModelPart(part, poseStack, RenderTypes.entityTranslucent(SKIN), packedLight, OverlayTexture.NO_OVERLAY, null);
    }

    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
            SubmitNodeCollector collector, int packedLight) {
        drawnItems.put(displayContext, stack);
        if (!stack.isEmpty()) {
            minecraft.getItemModelResolver().updateForTopItem(itemRenderState, stack, displayContext, entity.level(), entity, displayContext.ordinal());
            itemRenderState.submit(poseStack, collector, packedLight, OverlayTexture.NO_OVERLAY, 0);
        }
    }

    /** Item lag: a changed item lowers the hand, the new item comes up once it is low (0.4 a tick); main hand by attack charge. */
    public void tick() {
        // Vanilla first checks whether the player's hands are busy and, if so, only lowers both
        // hands toward zero. That branch is absent here, so the heights always follow the
        // item-change and attack-charge rule below.
        oMainHandHeight = mainHandHeight;
        oOffHandHeight = offHandHeight;
        LocalPlayer player = minecraft.player;
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        if (ItemStack.matches(mainHandItem, main)) {
            mainHandItem = main;
        }
        if (ItemStack.matches(offHandItem, off)) {
            offHandItem = off;
        }
        float charge = player.getAttackStrengthScale(1.0F);
        boolean mainChanged = mainHandItem != main;
        boolean offChanged = offHandItem != off;
        mainHandHeight += Mth.clamp((mainChanged ? 0.0F : charge * charge * charge) - mainHandHeight, -0.4F, 0.4F);
        offHandHeight += Mth.clamp((offChanged ? 0.0F : 1.0F) - offHandHeight, -0.4F, 0.4F);
        if (mainHandHeight < 0.1F) {
            mainHandItem = main;
        }
        if (offHandHeight < 0.1F) {
            offHandItem = off;
        }
    }

    /** Stand-in side: the stack last handed to renderItem for this display context. */
    public ItemStack drawnItem(ItemDisplayContext displayContext) {
        return drawnItems.getOrDefault(displayContext, ItemStack.EMPTY);
    }
}

/*
 * Draws the first-person hands in GameRenderer's hand-rendering method when an Iris shader pack is
 * active and the spatial GUI is handling the current screen. It injects just before the method
 * pops its Matrix4fStack, then checks the player, camera, GUI and game-mode state and calls the
 * item-in-hand renderer with the method's own pose stack.
 */
package punchy.mixin.client;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.GameType;

import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.compat.IrisShaderPackCompat;
import punchy.compat.SpatialGuiCompat;

@Mixin(GameRenderer.class)
public class SpatialGuiShaderHandMixin {
    /**
     * require = 1 makes mixin application fail if no popMatrix call is found in renderItemInHand.
     */
    @Inject(
        method = "renderItemInHand",
        at = @At(value = "INVOKE", target = "Lorg/joml/Matrix4fStack;popMatrix()Lorg/joml/Matrix4fStack;"),
        require = 1
    )
    private void punchy$renderHandAfterSpatialGui(
        CameraRenderState camera,
        float tickDelta,
        Matrix4fc pose,
        CallbackInfo ci,
        @Local(index = 4) PoseStack poseStack
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        // Each check returns early, so the hands are drawn only in first person with the GUI
        // shown, outside spectator mode, with a shader pack active and the spatial GUI handling
        // the screen.
        if (minecraft.player == null || minecraft.gameMode == null || !minecraft.options.getCameraType().isFirstPerson() ||
            minecraft.options.hideGui || minecraft.gameMode.getPlayerMode() == GameType.SPECTATOR ||
            !IrisShaderPackCompat.isShaderPackInUse() || !SpatialGuiCompat.isHandlingScreen(minecraft)) {
            return;
        }

        // Draw the hand here, since the Iris hand passes were skipped for spatial GUI.
        ((GameRenderer) (Object) this).itemInHandRenderer.renderHandsWithItems(
            tickDelta,
            poseStack,
            ((GameRenderer) (Object) this).getSubmitNodeStorage(),
            minecraft.player,
            minecraft.getEntityRenderDispatcher().getPackedLightCoords(minecraft.player, tickDelta)
        );
    }
}

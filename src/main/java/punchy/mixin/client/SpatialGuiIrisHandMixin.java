package punchy.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.compat.IrisShaderPackCompat;
import punchy.compat.SpatialGuiCompat;

/**
 * While a shader pack is in use and spatial GUI is handling the current screen, skips Iris's
 * early solid and translucent hand passes so the hand can be drawn later.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.pathways.HandRenderer")
public class SpatialGuiIrisHandMixin {
    @Shadow
    private SubmitNodeStorage submitNodeCollector;

    private static boolean punchy$useLateHand() {
        return IrisShaderPackCompat.isShaderPackInUse() && SpatialGuiCompat.isHandlingScreen(Minecraft.getInstance());
    }

    @Inject(method = "renderSolid", at = @At("HEAD"), cancellable = true, require = 1)
    private void punchy$skipEarlySolidHand(CallbackInfo ci) {
        if (punchy$useLateHand()) {
            ci.cancel();
        }
    }

    @Inject(method = "renderTranslucent", at = @At("HEAD"), cancellable = true, require = 1)
    private void punchy$skipEarlyTranslucentHand(CallbackInfo ci) {
        if (!punchy$useLateHand()) {
            return;
        }

        // Still end the collector's frame before skipping the translucent hand pass.
        submitNodeCollector.endFrame();
        ci.cancel();
    }
}

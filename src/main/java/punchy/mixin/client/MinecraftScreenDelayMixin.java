/*
 * Intercepts every screen change on the client: the spatial GUI compat layer hears of the new
 * screen first, then a screen InterfaceDelayState wants delayed is queued and vanilla's setScreen
 * is cancelled so it does not open yet.
 */
package punchy.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.state.InterfaceDelayState;
import punchy.compat.SpatialGuiCompat;

@Mixin(Minecraft.class)
public class MinecraftScreenDelayMixin {
  @Inject(method = "setScreen", at = @At("HEAD"), cancellable = true)
  private void punchy$delayInterface(Screen screen, CallbackInfo ci) {
    SpatialGuiCompat.onScreenChange(screen);
    if (InterfaceDelayState.shouldDelay(screen)) {
      InterfaceDelayState.queue(screen);
      ci.cancel();
    }
  }
}

/*
 * Feeds MiningActionTracker from the client's block-breaking calls. A start or continue is
 * recorded at the method's return, only when vanilla reported true, so failed attempts are left
 * out. A stop is recorded at the start of stopDestroyBlock on every call, before vanilla runs its
 * own stop logic.
 */
package punchy.mixin.client;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.state.MiningActionTracker;

/**
 * Records block mining (start, continue, stop) for the mining action tracker.
 */
@Mixin(MultiPlayerGameMode.class)
public class MultiPlayerGameModeMiningMixin {

    @Inject(
        method = "startDestroyBlock",
        at = @At("RETURN")
    )
    private void punchy$onStartDestroyBlock(BlockPos pos, Direction face, CallbackInfoReturnable<Boolean> cir) {
        // Boolean.TRUE.equals treats a false or null result alike, so only a true result records.
        if (Boolean.TRUE.equals(cir.getReturnValue())) {
            MiningActionTracker.recordStart(pos, face);
        }
    }

    @Inject(
        method = "continueDestroyBlock",
        at = @At("RETURN")
    )
    private void punchy$onContinueDestroyBlock(BlockPos pos, Direction face, CallbackInfoReturnable<Boolean> cir) {
        if (Boolean.TRUE.equals(cir.getReturnValue())) {
            MiningActionTracker.recordContinue(pos, face);
        }
    }

    @Inject(
        method = "stopDestroyBlock",
        at = @At("HEAD")
    )
    private void punchy$onStopDestroyBlock(CallbackInfo ci) {
        // Recorded at HEAD, whatever vanilla then does, so each stop call reaches the tracker.
        MiningActionTracker.recordStop();
    }
}

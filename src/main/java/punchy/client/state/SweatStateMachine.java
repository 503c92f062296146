package punchy.client.state;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;

/**
 * Sweat playback is switched off in this build; {@link #stopWet()} ends a "sweat" clip that still plays.
 */
public class SweatStateMachine {
    private static final float BLEND_OUT_SECONDS = 0.25F;

    /** Stops any sweat playback on the main handler with a blend-out. */
    public static void stopWet() {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (handler.isPlaying() && PunchyAnimationManager.isClipNamed(handler.getCurrentClip(), "sweat")) {
            handler.setLooping(false);
            handler.stopImmediateWithSmoothBlendOut(BLEND_OUT_SECONDS);
            PunchyAnimationManager.clearSourceHand();
        }
    }
}

/*
 * stopWet checks whether the main pose handler is playing a clip named "sweat"; if so it turns off
 * looping, fades it out over a quarter second and clears the source hand, and otherwise it does
 * nothing.
 */
package punchy.client.state;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;

/**
 * Ends any "sweat" clip still playing on the main handler.
 */
public class SweatStateMachine {
    private static final float BLEND_OUT_SECONDS = 0.25F;

    public static void stopWet() {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (handler.isPlaying() && PunchyAnimationManager.isClipNamed(handler.getCurrentClip(), "sweat")) {
            handler.setLooping(false);
            handler.stopImmediateWithSmoothBlendOut(BLEND_OUT_SECONDS);
            PunchyAnimationManager.clearSourceHand();
        }
    }
}

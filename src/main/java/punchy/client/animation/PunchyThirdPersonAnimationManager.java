/*
 * Replays the first-person playback on the third-person body when FirstPersonModelCompat allows
 * it. Each tick compares the main handler's playback id with the last one seen; on a change it
 * looks up the current clip's name plus "_3_p" and plays that clip on its own handler with the
 * same active arm. Clips are read lazily from a single animation file and cached per name until
 * the next resource reload, which also resets the handler.
 */
package punchy.client.animation;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.io.PunchyAnimationLoader;
import punchy.compat.FirstPersonModelCompat;

/**
 * Mirrors each main playback onto the third-person body for First-Person Model, playing the clip of the same
 * name plus "_3_p" from player_3_p.animation.json.
 */
public final class PunchyThirdPersonAnimationManager {
    private static final Identifier ANIMATIONS = Identifier.fromNamespaceAndPath("punchy", "animations/player_3_p.animation.json");
    private static final String SUFFIX = "_3_p";
    static final PoseHandler HANDLER = new PoseHandler();

    private static ResourceManager resources;
    private static final Map<String, AnimationClip> CLIPS = new HashMap<>();
    /**
     * Reset to -1 on reload so the next tick compares the main playback against this value afresh.
     */
    private static long lastPlaybackId = -1L;

    private PunchyThirdPersonAnimationManager() {}

    public static void loadAnimations(ResourceManager resourceManager) {
        resources = resourceManager;
        // Nothing is loaded here; clips are read on demand by clip() from the stored resource
        // manager.
        CLIPS.clear();
        HANDLER.resetImmediate();
        lastPlaybackId = -1L;
    }

    public static void tick(Minecraft client) {
        if (!FirstPersonModelCompat.shouldApplyThirdPersonAnimations(client)) {
            return;
        }
        PoseHandler source = PunchyAnimationManager.POSE_HANDLER;
        if (source.getPlaybackId() != lastPlaybackId) {
            lastPlaybackId = source.getPlaybackId();
            AnimationClip clip = source.getCurrentClip() == null ? null : clip(source.getCurrentClip().getName() + SUFFIX);
            // With no matching body clip the body handler keeps whatever it was playing.
            if (clip != null) {
                HANDLER.setActiveArm(source.getActiveArm());
                HANDLER.play(clip, PunchyAnimationManager.clipSpeedMultiplier(clip));
            }
        }
        // Advances by a fixed 0.05 s per call, so body timing follows the tick count, not the wall
        // clock.
        HANDLER.tick(0.05f, PunchyAnimationManager.ANIMATION_SPEED);
    }

    private static AnimationClip clip(String name) {
        // containsKey rather than a null check caches failed loads as well, so a missing clip is
        // looked up once per reload.
        if (!CLIPS.containsKey(name)) {
            CLIPS.put(name, PunchyAnimationLoader.load(resources, ANIMATIONS, name));
        }
        return CLIPS.get(name);
    }
}

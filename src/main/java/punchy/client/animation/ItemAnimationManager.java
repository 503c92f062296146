/*
 * Keeps one HandState per hand and plays item-part clips through each hand's own PoseHandler.
 * setPersistentType and forceTypeOnce resolve a clip through
 * PunchyAnimationManager.resolveTypeFallbackClip and start it. A one-shot runs until its nanoTime
 * deadline and holds off any persistent type set meanwhile; the held type starts on the next
 * setPersistentType call after the one-shot ends. applyToParts is the only place time advances: it
 * measures the wall-clock gap since its last call, ticks the handler and poses the given parts, or
 * stops playback once neither a held type nor a one-shot remains.
 */
package punchy.client.animation;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;

import punchy.client.animation.data.AnimationClip;

/**
 * Plays item-model (model parts) animations per hand, a persistent type held while an action lasts or a
 * one-shot type. Time runs on the wall clock because the parts are only posed when drawn.
 */
public final class ItemAnimationManager {
    /**
     * Filled for every hand in the static block below, so STATES.get never returns null.
     */
    private static final Map<InteractionHand, HandState> STATES = new EnumMap<>(InteractionHand.class);

    static {
        for (InteractionHand hand : InteractionHand.values()) {
            STATES.put(hand, new HandState());
        }
    }

    private static final class HandState {
        final PoseHandler handler = new PoseHandler();
        String persistentType;
        boolean persistentStarted;
        String oneShotType;
        long oneShotUntil;
        String playingType;
        long lastApplyNanos;
    }

    private ItemAnimationManager() {}

    /** Starts (or keeps) the held type animation of the hand's item; a null loop keeps the clip's own setting. */
    public static void setPersistentType(InteractionHand hand, String type, Boolean loop, boolean force) {
        HandState state = STATES.get(hand);
        // Only a repeat call with the same type that already started skips the restart, so calling
        // this every tick keeps the clip running instead of rewinding it.
        boolean started = type.equals(state.persistentType) && state.persistentStarted;
        state.persistentType = type;
        // The type is recorded but not started while a one-shot runs; persistentStarted stays
        // false, so a later call after the deadline starts it.
        if (isOneShotActive(state)) {
            return;
        }
        if (!started) {
            state.persistentStarted = true;
            start(hand, state, type);
        }
        // playingType matches only if start found a clip for this type, so the loop flag is never
        // applied to a different clip.
        if (loop != null && type.equals(state.playingType)) {
            state.handler.setLooping(loop);
        }
    }

    public static void clearPersistentType(InteractionHand hand, String type) {
        HandState state = STATES.get(hand);
        if (!type.equals(state.persistentType)) {
            return;
        }
        state.persistentType = null;
        state.persistentStarted = false;
        // The handler is stopped only when this type is the one playing, so clearing a held type
        // leaves a running one-shot of another type alone.
        if (type.equals(state.playingType)) {
            state.handler.stop();
            state.playingType = null;
        }
    }

    public static void forceTypeOnce(InteractionHand hand, String type, boolean force) {
        HandState state = STATES.get(hand);
        AnimationClip clip = start(hand, state, type);
        // Clearing the flag makes the next setPersistentType call restart the held clip once this
        // one-shot has ended.
        state.persistentStarted = false;
        state.oneShotType = type;
        // Example: a 0.5 s clip sets the deadline 500,000,000 ns from now; with no clip the
        // deadline is now, so the one-shot counts as inactive at once.
        state.oneShotUntil = System.nanoTime() + (clip == null ? 0L : (long) (clip.getLength() * 1.0e9));
        if (clip != null) {
            state.handler.setLooping(false);
        }
    }

    /**
     * A held type counts as active even when no clip plays for it, for example while it waits
     * behind a one-shot.
     */
    public static boolean isTypeActive(String type) {
        for (HandState state : STATES.values()) {
            if (type.equals(state.persistentType) || (type.equals(state.oneShotType) && isOneShotActive(state))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when this arm's hand has a clip loaded and a held type or a running one-shot keeps
     * it alive.
     */
    public static boolean isSwimSuppressed(HumanoidArm arm) {
        HandState state = stateForArm(arm);
        return state != null && state.playingType != null && state.handler.getCurrentClip() != null
                && (state.persistentType != null || isOneShotActive(state));
    }

    public static void applyToParts(HumanoidArm arm, Map<String, ModelPart> parts, float partialTicks) {
        HandState state = stateForArm(arm);
        if (state == null || state.playingType == null) {
            return;
        }
        // Stops here rather than in the setters, so a one-shot ends at the first draw after its
        // deadline.
        if (state.persistentType == null && !isOneShotActive(state)) {
            state.handler.stop();
            state.playingType = null;
            return;
        }
        long now = System.nanoTime();
        // lastApplyNanos is reset to 0 by start, so the first draw of a play advances by 0; later
        // gaps are capped at 0.1 s, so a 2 s pause advances the clip only 0.1 s.
        float delta = state.lastApplyNanos == 0L ? 0.0f : Math.min(0.1f, (now - state.lastApplyNanos) / 1.0e9f);
        state.lastApplyNanos = now;
        state.handler.tick(delta, 1.0f);
        state.handler.applyTransformations(parts, 1.0f, true);
    }

    private static AnimationClip start(InteractionHand hand, HandState state, String type) {
        AnimationClip clip = PunchyAnimationManager.resolveTypeFallbackClip(type, Minecraft.getInstance(), hand, null);
        // playingType stays null when no clip resolves, which makes applyToParts return early.
        state.playingType = clip == null ? null : type;
        state.lastApplyNanos = 0L;
        if (clip == null) {
            state.handler.stop();
        } else {
            state.handler.play(clip, 1.0f, true, clip.isHoldOnLastFrame());
        }
        return clip;
    }

    private static boolean isOneShotActive(HandState state) {
        // Comparing the difference with 0 rather than the two values keeps the test correct if
        // nanoTime wraps.
        return state.oneShotType != null && state.oneShotUntil - System.nanoTime() > 0L;
    }

    /**
     * Goes through the player's main arm, so for a left-handed player LEFT maps to the main hand;
     * with no player this is null.
     */
    private static HandState stateForArm(HumanoidArm arm) {
        InteractionHand hand = PunchyAnimationManager.getHandForArm(Minecraft.getInstance(), arm);
        return hand == null ? null : STATES.get(hand);
    }
}

/*
 * Keeps client-side state about the latest attack in static fields. Each recordAttack call sets a
 * trigger flag, raises an epoch on a fresh trigger, and stores the hand and whether the hit
 * qualifies as critical. Callers read that state with the peek methods and reset it with
 * consumeTrigger, consumeHand or consumeCritical. A critical result captured earlier by
 * recordCriticalCandidate is merged into the next recordAttack. Separate counters track input
 * gestures and local visual swings, and clear resets the flags while leaving every counter
 * running.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;

import punchy.client.animation.PunchyAnimationManager;

public final class AttackActionTracker {
    private static boolean triggered;
    private static InteractionHand lastHand = InteractionHand.MAIN_HAND;
    private static boolean lastCritical;
    /**
     * Critical result captured before the attack is recorded; each recordAttack ORs it in and then
     * resets it, so it affects at most one attack.
     */
    private static boolean pendingCritical;
    private static long triggerEpoch;
    /**
     * 每次调用 {@link #beginInputGesture()} 即 +1（与是否真正触发攻击无关）。
     */
    private static long inputGesture;
    /** 每次 {@link #recordVisualPlayback(InteractionHand)} 记录一次本地挥手 */
    private static long visualEpoch;
    /**
     * A value of -1 means no visual swing has been recorded since start-up or the last clear.
     */
    private static long visualPlaybackId = -1L;
    private static InteractionHand visualHand = InteractionHand.MAIN_HAND;

    private AttackActionTracker() {
    }

    public static void beginInputGesture() {
        inputGesture++;
    }

    public static long peekInputGesture() {
        return inputGesture;
    }

    public static void recordVisualPlayback(InteractionHand hand) {
        visualEpoch++;
        visualHand = hand;
        // Snapshot of the pose handler's playback id at this swing; clear resets only this field,
        // not visualEpoch or visualHand.
        visualPlaybackId = PunchyAnimationManager.POSE_HANDLER.getPlaybackId();
    }

    public static long peekVisualEpoch() {
        return visualEpoch;
    }

    public static InteractionHand peekVisualHand() {
        return visualHand;
    }

    public static long peekVisualPlaybackId() {
        return visualPlaybackId;
    }

    public static void recordCriticalCandidate(Minecraft client) {
        if (client == null || client.player == null) {
            pendingCritical = false;
            return;
        }
        pendingCritical = isCriticalHit(client);
    }

    public static void clearPendingCritical() {
        pendingCritical = false;
    }

    public static void recordAttack() {
        boolean wasTriggered = triggered;
        triggered = true;
        // Counts as critical if the live check passes now or a candidate was stored earlier, for
        // example one recorded mid-fall when the player has landed by trigger time.
        boolean criticalNow = resolveCriticalAtTrigger() || pendingCritical;
        // Repeated calls before a consume raise the epoch only once; later calls can upgrade the
        // stored critical to true but never back to false.
        if (!wasTriggered) {
            // New logical attack: increment epoch and set payload fields.
            triggerEpoch++;
            // This overload always stores the main hand, but only on a fresh trigger; repeat calls
            // leave the stored hand unchanged.
            lastHand = InteractionHand.MAIN_HAND;
            lastCritical = criticalNow;
        } else if (criticalNow) {
            // Additional critical signal on an already-triggered frame: preserve critical intent.
            lastCritical = true;
        }
        pendingCritical = false;
    }

    public static void recordAttack(InteractionHand hand) {
        boolean wasTriggered = triggered;
        triggered = true;
        boolean criticalNow = resolveCriticalAtTrigger() || pendingCritical;
        // A null hand keeps the previous one, and unlike the no-argument overload a non-null hand
        // replaces it even when already triggered.
        if (hand != null) {
            lastHand = hand;
        }
        if (!wasTriggered) {
            triggerEpoch++;
            lastCritical = criticalNow;
        } else if (criticalNow) {
            lastCritical = true;
        }
        pendingCritical = false;
    }

    public static boolean isTriggered() {
        return triggered;
    }

    public static boolean consumeTrigger() {
        if (!triggered) {
            return false;
        }
        // Only the flag is reset; lastCritical must be taken separately with consumeCritical.
        triggered = false;
        return true;
    }

    public static InteractionHand peekHand() {
        if (!triggered) {
            return null;
        }
        return lastHand;
    }

    /** 每次新触发一次攻击 +1 */
    public static long peekEpoch() {
        return triggerEpoch;
    }

    public static InteractionHand peekLastRecordedHand() {
        return lastHand;
    }

    /**
     * Consume the current trigger and return the hand used for this attack,
     * or {@code null} if nothing is triggered.
     */
    public static InteractionHand consumeHand() {
        if (!triggered) {
            return null;
        }
        triggered = false;
        return lastHand;
    }

    /**
     * Works regardless of the trigger flag and returns true at most once for each stored critical.
     */
    public static boolean consumeCritical() {
        boolean critical = lastCritical;
        lastCritical = false;
        return critical;
    }

    public static void clear() {
        triggered = false;
        lastHand = InteractionHand.MAIN_HAND;
        lastCritical = false;
        pendingCritical = false;
        // epochs are not reset; they stay monotonic.
        visualPlaybackId = -1L;
    }
    private static boolean isCriticalHit(Minecraft client) {
        if (client == null || client.player == null) {
            return false;
        }
        // An attack charged below 90 percent, such as 0.85, can never be critical.
        if (client.player.getAttackStrengthScale(1.0f) < 0.9f) {
            return false;
        }
        if (client.player.onGround()) {
            return false;
        }
        if (client.player.fallDistance <= 0) {
            return false;
        }
        if (client.player.isInWater() || client.player.isInLava()) {
            return false;
        }
        if (client.player.onClimbable()) {
            return false;
        }
        if (client.player.isPassenger()) {
            return false;
        }
        if (client.player.isSprinting()) {
            return false;
        }
        // Every earlier check must pass; blindness is the last condition that can rule out a
        // critical.
        return !client.player.hasEffect(MobEffects.BLINDNESS);
    }

    private static boolean resolveCriticalAtTrigger() {
        // Reads the global client instance, so recordAttack needs no client argument; a null
        // client or player yields false.
        Minecraft client = Minecraft.getInstance();
        return isCriticalHit(client);
    }
}

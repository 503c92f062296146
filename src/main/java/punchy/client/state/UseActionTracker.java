package punchy.client.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Queue of right-click uses recorded by the game-mode and keybind mixins, replayed as use animations by
 * {@link UseItemStateMachine}. Accessed on the client thread only.
 */
public final class UseActionTracker {
    private static final List<Trigger> PENDING = new ArrayList<>();
    private static long lastRecordNano;

    private UseActionTracker() {
    }

    /** What kind of interaction produced a trigger. */
    public enum TriggerType {
        USE_ITEM,
        USE_ITEM_ON,
        INTERACT,
        INTERACT_AT,
        DROP_ITEM
    }

    /**
     * One recorded use. {@code fallback} marks a provisional use recorded before the game decided whether the
     * interaction consumed the action.
     */
    public record Trigger(InteractionHand hand, TriggerType type, BlockHitResult blockHit, boolean fallback, long recordNano) {
    }

    /** Records a confirmed use with no block hit. */
    public static void recordUse(InteractionHand hand, TriggerType type) {
        recordUse(hand, type, null);
    }

    /** Records a confirmed use; it replaces the provisional use recorded for that hand. */
    public static void recordUse(InteractionHand hand, TriggerType type, BlockHitResult blockHit) {
        discardFallbackForHand(hand);
        lastRecordNano = System.nanoTime();
        PENDING.add(new Trigger(hand, type, blockHit, false, lastRecordNano));
    }

    /** Records a provisional use that is kept only if nothing confirms or discards it. */
    public static void recordFallbackUse(InteractionHand hand, TriggerType type, BlockHitResult blockHit) {
        PENDING.add(new Trigger(hand, type, blockHit, true, System.nanoTime()));
    }

    /** Drops the provisional uses of a hand. */
    public static void discardFallbackForHand(InteractionHand hand) {
        PENDING.removeIf(trigger -> trigger.fallback() && trigger.hand() == hand);
    }

    /** Drops every pending use of a hand. */
    public static void discardForHand(InteractionHand hand) {
        PENDING.removeIf(trigger -> trigger.hand() == hand);
    }

    /** Drops the other hand's pending uses recorded before {@code nanos}. */
    public static void discardOppositeOlderThan(InteractionHand hand, long nanos) {
        PENDING.removeIf(trigger -> trigger.hand() != hand && trigger.recordNano() < nanos);
    }

    /** Removes and returns the most recently recorded use, or null. */
    public static Trigger consumeLatestTrigger() {
        return PENDING.isEmpty() ? null : PENDING.remove(PENDING.size() - 1);
    }

    /** Removes and returns the most recent confirmed use, or null. */
    public static Trigger consumeTrigger() {
        for (int i = PENDING.size() - 1; i >= 0; i--) {
            if (!PENDING.get(i).fallback()) {
                return PENDING.remove(i);
            }
        }
        return null;
    }

    /** Re-queues a consumed use in record order, so it is returned again unless something newer arrived. */
    public static void pushBack(Trigger trigger) {
        int index = PENDING.size();
        while (index > 0 && PENDING.get(index - 1).recordNano() > trigger.recordNano()) {
            index--;
        }
        PENDING.add(index, trigger);
    }

    /** The most recently recorded pending use, left in place, or null. */
    public static Trigger peekTrigger() {
        return PENDING.isEmpty() ? null : PENDING.get(PENDING.size() - 1);
    }

    /** Whether a confirmed use was recorded within the window. */
    public static boolean wasRecentUse(long windowNanos) {
        return lastRecordNano > 0L && System.nanoTime() - lastRecordNano <= windowNanos;
    }

    /** Drops every pending use. */
    public static void clear() {
        PENDING.clear();
    }
}

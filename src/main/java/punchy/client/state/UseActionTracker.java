package punchy.client.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Queue of right-click uses recorded by the mixins and replayed as use animations by UseItemStateMachine.
 */
public final class UseActionTracker {
    private static final List<Trigger> PENDING = new ArrayList<>();
    private static long lastRecordNano;

    private UseActionTracker() {
    }

    public enum TriggerType {
        USE_ITEM,
        USE_ITEM_ON,
        INTERACT,
        INTERACT_AT,
        DROP_ITEM
    }

    /** One recorded use; fallback marks a use recorded before the game decided whether it consumed the action. */
    public record Trigger(InteractionHand hand, TriggerType type, BlockHitResult blockHit, boolean fallback, long recordNano) {
    }

    public static void recordUse(InteractionHand hand, TriggerType type) {
        recordUse(hand, type, null);
    }

    public static void recordUse(InteractionHand hand, TriggerType type, BlockHitResult blockHit) {
        discardFallbackForHand(hand);
        lastRecordNano = System.nanoTime();
        PENDING.add(new Trigger(hand, type, blockHit, false, lastRecordNano));
    }

    /** Records a provisional use that is kept only if nothing confirms or discards it. */
    public static void recordFallbackUse(InteractionHand hand, TriggerType type, BlockHitResult blockHit) {
        PENDING.add(new Trigger(hand, type, blockHit, true, System.nanoTime()));
    }

    public static void discardFallbackForHand(InteractionHand hand) {
        PENDING.removeIf(trigger -> trigger.fallback() && trigger.hand() == hand);
    }

    public static void discardForHand(InteractionHand hand) {
        PENDING.removeIf(trigger -> trigger.hand() == hand);
    }

    public static void discardOppositeOlderThan(InteractionHand hand, long nanos) {
        PENDING.removeIf(trigger -> trigger.hand() != hand && trigger.recordNano() < nanos);
    }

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

    /** Re-queues a consumed use in record order. */
    public static void pushBack(Trigger trigger) {
        int index = PENDING.size();
        while (index > 0 && PENDING.get(index - 1).recordNano() > trigger.recordNano()) {
            index--;
        }
        PENDING.add(index, trigger);
    }

    public static Trigger peekTrigger() {
        return PENDING.isEmpty() ? null : PENDING.get(PENDING.size() - 1);
    }

    public static boolean wasRecentUse(long windowNanos) {
        return lastRecordNano > 0L && System.nanoTime() - lastRecordNano <= windowNanos;
    }

    public static void clear() {
        PENDING.clear();
    }
}

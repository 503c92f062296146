package punchy.client.animation;

/** Collects animation intents requested during a tick. A request replaces the pending one when its
 * priority is at least as high; nothing runs until flush. */
public final class AnimationIntentCoordinator {
    public enum Source {
        ACTION_VARIATION(10), EQUIP(20), MINING(60), ATTACK(70),
        SUSTAINED_USE(80), TWO_HANDED_USE(90), SAFETY_STOP(100);
        private final int priority;
        Source(int priority) { this.priority = priority; }
    }

    private static Source pendingSource;
    private static Runnable pendingOperation;

    private AnimationIntentCoordinator() {}

    public static void beginTick() {
        pendingSource = null;
        pendingOperation = null;
    }

    public static void request(Source source, Runnable operation) {
        if (source == null || operation == null) return;
        if (pendingSource == null || source.priority >= pendingSource.priority) {
            pendingSource = source;
            pendingOperation = operation;
        }
    }

    public static void discardPendingForEquipTransition() {
        pendingSource = null;
        pendingOperation = null;
    }

    public static void flush() {
        Runnable operation = pendingOperation;
        pendingSource = null;
        pendingOperation = null;
        if (operation != null) operation.run();
    }
}

package punchy.client.state;

/**
 * Holds a press of the inspect key until {@link InspectStateMachine} takes it.
 */
public final class InspectActionTracker {
    private static boolean requested;

    private InspectActionTracker() {
    }

    /** Records a press of the inspect key. */
    public static void request() {
        requested = true;
    }

    static boolean consume() {
        boolean pressed = requested;
        requested = false;
        return pressed;
    }

    /** Drops a press that was not played yet. */
    public static void clear() {
        requested = false;
    }
}

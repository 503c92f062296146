package punchy.client.state;

/**
 * Holds a press of the inspect key until InspectStateMachine takes it.
 */
public final class InspectActionTracker {
    private static boolean requested;

    private InspectActionTracker() {
    }

    public static void request() {
        requested = true;
    }

    static boolean consume() {
        boolean pressed = requested;
        requested = false;
        return pressed;
    }

    public static void clear() {
        requested = false;
    }
}

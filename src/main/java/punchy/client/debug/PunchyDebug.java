package punchy.client.debug;

/** Debug switches set from the settings screen. */
public final class PunchyDebug {
    private PunchyDebug() {}

    /** Called by the settings screen; nothing in this build shows a debug-position display, so it has no effect. */
    public static void setDebugPositionEnabled(boolean enabled) {
    }
}

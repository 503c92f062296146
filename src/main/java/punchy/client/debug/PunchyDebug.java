package punchy.client.debug;

/** Debug switches set from the settings screen. */
public final class PunchyDebug {
    private static boolean debugPositionEnabled;

    private PunchyDebug() {}

    /** Turns the tuning debug-position display on or off (on while tuning and the mod are enabled). */
    public static void setDebugPositionEnabled(boolean enabled) {
        debugPositionEnabled = enabled;
    }
}

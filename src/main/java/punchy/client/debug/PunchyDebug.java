package punchy.client.debug;

/** Debug switches set from the settings screen; the mod has no debug-position display, so they do nothing. */
public final class PunchyDebug {
    private PunchyDebug() {}

    public static void setDebugPositionEnabled(boolean enabled) {
    }
}

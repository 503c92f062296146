package punchy.client.tuning;

/**
 * The active mix profile: the Mix Packs choices, kept in the settings that {@code PunchyConfig.load()} reads.
 */
public final class MixProfileManager {
    private MixProfileManager() {
    }

    /**
     * Runs after each settings load, before the animations load. The choices came in with the settings and their
     * readers trim and ignore case, so there is nothing to restore.
     */
    public static void restoreActiveProfileForStartup() {
    }
}

package punchy.client.tuning;

/**
 * The active mix profile; its Mix Packs choices load with the settings, so startup has nothing to restore.
 */
public final class MixProfileManager {
    private MixProfileManager() {
    }

    public static void restoreActiveProfileForStartup() {
    }
}

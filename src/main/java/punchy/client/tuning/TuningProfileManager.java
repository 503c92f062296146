/*
 * Saves, loads and deletes named tuning profiles as JSON files under the platform config
 * directory, and remembers which profile is active. Every name is sanitized first, and the file is
 * the sanitized name plus .json. The active name changes only after the file operation succeeds.
 * Deleting the active profile clears the active name and reapplies the loaded default tuning.
 */
package punchy.client.tuning;

import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;

import punchy.client.config.ConfigProfileManager;
import punchy.config.PunchyTuningConfig;
import punchy.platform.Services;

/**
 * Named tuning profiles, one JSON file each in config/punchy/tuning_profiles; the active one applies on every reload.
 */
public final class TuningProfileManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String EXTENSION = ".json";

    /**
     * Sanitized name of the current profile, or null when none is active; it is held only in
     * memory.
     */
    private static String activeProfileName;

    private TuningProfileManager() {
    }

    public static Path profilesDirectoryPath() {
        return Services.PLATFORM.getConfigDir().resolve("punchy").resolve("tuning_profiles");
    }

    public static List<String> listProfiles() {
        return ConfigProfileManager.listNames(profilesDirectoryPath());
    }

    public static String getActiveProfileName() {
        return activeProfileName;
    }

    public static Path getActiveProfileFilePath() {
        String name = getActiveProfileName();
        return name == null ? null : profileFile(name);
    }

    public static boolean saveCurrentAs(String name) {
        String safe = ConfigProfileManager.sanitizeProfileName(name);
        // A name that sanitizes to blank is refused before anything is written.
        if (safe.isBlank() || !PunchyTuningConfig.saveRuntimeTuning(profileFile(safe))) {
            return false;
        }
        activeProfileName = safe;
        return true;
    }

    public static boolean loadProfile(String name) {
        String safe = ConfigProfileManager.sanitizeProfileName(name);
        Path file = profileFile(safe);
        // The checks run left to right, so the file is read only when the name is usable and the
        // file exists.
        if (safe.isBlank() || !Files.isRegularFile(file) || !PunchyTuningConfig.applyProfileFromFileLight(file)) {
            return false;
        }
        activeProfileName = safe;
        return true;
    }

    /** Deleting the active profile also reverts the runtime tuning to the loaded defaults. */
    public static boolean deleteProfile(String name) {
        String safe = ConfigProfileManager.sanitizeProfileName(name);
        try {
            // deleteIfExists returns false when there was no file, and that counts as failure.
            if (safe.isBlank() || !Files.deleteIfExists(profileFile(safe))) {
                return false;
            }
        } catch (Exception e) {
            LOGGER.warn("[Punchy] Could not delete tuning profile {}", safe, e);
            return false;
        }
        if (safe.equals(activeProfileName)) {
            unloadActiveProfileToDefault();
        }
        return true;
    }

    public static boolean unloadActiveProfileToDefault() {
        // Cleared before the defaults are reapplied, so no profile is active even if reapplying
        // fails.
        activeProfileName = null;
        return PunchyTuningConfig.applyLoadedDefaultsOnly();
    }

    private static Path profileFile(String safeName) {
        return profilesDirectoryPath().resolve(safeName + EXTENSION);
    }
}

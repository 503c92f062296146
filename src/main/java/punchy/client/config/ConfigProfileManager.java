/*
 * Saves, loads, lists and deletes settings profiles as JSON files under the platform config
 * directory, using the shared Gson instance. Every name passes through sanitizeProfileName before
 * it becomes a file name, and a blank result fails the call. I/O failures are logged and turned
 * into false, null or the partial list gathered so far. The active profile name is only stored
 * here for callers to set and read.
 */
package punchy.client.config;

import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.slf4j.Logger;

import punchy.config.PunchyConfig;
import punchy.platform.Services;

/**
 * Named settings profiles, one JSON file each in config/punchy/config_profiles.
 */
public final class ConfigProfileManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String EXTENSION = ".json";

    private static String activeProfileName;

    private ConfigProfileManager() {
    }

    public static Path profilesDirectoryPath() {
        return Services.PLATFORM.getConfigDir().resolve("punchy").resolve("config_profiles");
    }

    public static List<String> listProfiles() {
        return listNames(profilesDirectoryPath());
    }

    public static String getActiveProfileName() {
        return activeProfileName;
    }

    public static void setActiveProfileName(String name) {
        activeProfileName = name;
    }

    /**
     * Trims, lowercases and turns spaces into underscores, then drops any character other than
     * a-z, 0-9, underscore, hyphen and dot. For example, " My Profile! " becomes "my_profile".
     */
    public static String sanitizeProfileName(String raw) {
        String lower = raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        StringBuilder out = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if (c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.') {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static boolean saveCurrentAs(String name, PunchyConfig.Data data) {
        String safe = sanitizeProfileName(name);
        // A name made only of dropped characters sanitizes to empty and is rejected before any
        // disk access.
        if (safe.isBlank()) {
            return false;
        }
        try {
            Path dir = profilesDirectoryPath();
            Files.createDirectories(dir);
            // An existing profile with the same sanitized name is overwritten.
            try (Writer writer = Files.newBufferedWriter(dir.resolve(safe + EXTENSION))) {
                PunchyConfig.GSON.toJson(data, writer);
            }
            return true;
        } catch (Exception e) {
            LOGGER.warn("[Punchy] Could not save config profile {}", safe, e);
            return false;
        }
    }

    public static PunchyConfig.Data load(String name) {
        String safe = sanitizeProfileName(name);
        Path file = profilesDirectoryPath().resolve(safe + EXTENSION);
        // A blank name or a missing file yields null, as does a read or parse failure below.
        if (safe.isBlank() || !Files.isRegularFile(file)) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            return PunchyConfig.GSON.fromJson(reader, PunchyConfig.Data.class);
        } catch (Exception e) {
            LOGGER.warn("[Punchy] Could not read config profile {}", safe, e);
            return null;
        }
    }

    public static boolean deleteProfile(String name) {
        String safe = sanitizeProfileName(name);
        try {
            // The blank check short-circuits before any deletion; true means a file was actually
            // removed.
            return !safe.isBlank() && Files.deleteIfExists(profilesDirectoryPath().resolve(safe + EXTENSION));
        } catch (Exception e) {
            LOGGER.warn("[Punchy] Could not delete config profile {}", safe, e);
            return false;
        }
    }

    /**
     * Returns the sorted file names without the .json extension. A missing directory gives an
     * empty list, and a listing failure returns whatever was gathered before it.
     */
    public static List<String> listNames(Path dir) {
        List<String> names = new ArrayList<>();
        if (!Files.isDirectory(dir)) {
            return names;
        }
        try (Stream<Path> files = Files.list(dir)) {
            files.map(path -> path.getFileName().toString())
                .filter(file -> file.endsWith(EXTENSION))
                .map(file -> file.substring(0, file.length() - EXTENSION.length()))
                .sorted()
                .forEach(names::add);
        } catch (Exception e) {
            LOGGER.warn("[Punchy] Could not list profiles in {}", dir, e);
        }
        return names;
    }
}

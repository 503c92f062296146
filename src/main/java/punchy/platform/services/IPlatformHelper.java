package punchy.platform.services;

import java.nio.file.Path;

/**
 * Loader facts: installed mods and the config folder.
 */
public interface IPlatformHelper {
    /** Whether a mod with this id is loaded. */
    boolean isModLoaded(String modId);

    /** The display name of the mod with this id, or null when none is loaded. */
    String getModDisplayName(String modId);

    /** The loader's config folder. */
    Path getConfigDir();
}

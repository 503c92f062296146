package punchy.platform.services;

import java.nio.file.Path;

/**
 * Loader facts: installed mods and the config folder.
 */
public interface IPlatformHelper {
    boolean isModLoaded(String modId);

    String getModDisplayName(String modId);

    Path getConfigDir();
}

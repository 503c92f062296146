/*
 * Answers the platform queries through FabricLoader: whether a mod id is loaded, a mod's display
 * name from its metadata (null when no mod has that id), and the loader's config folder.
 */
package punchy.fabric.platform;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import punchy.platform.services.IPlatformHelper;

public class FabricPlatformHelper implements IPlatformHelper {
    @Override
    public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public String getModDisplayName(String modId) {
        return FabricLoader.getInstance().getModContainer(modId)
                .map(container -> container.getMetadata().getName())
                .orElse(null);
    }

    @Override
    public Path getConfigDir() {
        return FabricLoader.getInstance().getConfigDir();
    }
}

// Stand-in for the Fabric loader (net.fabricmc.loader.api.FabricLoader): plain state for the Punchy stand-in host.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

/** The mod list and the config folder, filled by the stand-in launcher. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private Path configDir = Path.of("run", "config");

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Path getConfigDir() {
        return configDir;
    }

    /** Launcher side: adds a mod to the list. */
    public void addMod(String id, String name) {
        ModMetadata metadata = () -> name;
        mods.put(id, () -> metadata);
    }

    /** Launcher side: sets the game folder; the config folder is its "config" child. */
    public void setGameDir(Path dir) {
        configDir = dir.resolve("config");
    }
}

/*
 * The test writes punchy.json into the loader's config folder, reloads, and judges the result by
 * whether a sword attack plays attack or none. A blacklist naming the sword must suppress the
 * clip. A truncated file, written after the sword was blacklisted, must give defaults, so attack
 * plays again.
 */
package punchy.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import punchy.Drawn;
import standin.launch.StandInGame;

/** Settings in the loader's config folder, read back by the mod on a resource reload. */
class PunchyConfigTest {
    /**
     * This is an instance field, so JUnit's default per-method lifecycle boots a new game for each
     * test.
     */
    private final StandInGame game = StandInGame.boot();

    @AfterEach
    void defaults() {
        // Defaults are saved and the game reset after every test, so a blacklist or broken file
        // does not reach the next test.
        PunchyConfig.applyAndSave(new PunchyConfig.Data());
        game.run("reset");
    }

    private static void writeSettingsFile(String json) throws IOException {
        Files.writeString(FabricLoader.getInstance().getConfigDir().resolve("punchy.json"), json);
    }

    private String attackClip() {
        game.run("give main minecraft:diamond_sword", "tick 20", "press attack", "tick 2");
        return Drawn.clip();
    }

    @Test
    void aReloadReadsTheBlacklistFromTheFile() throws IOException {
        writeSettingsFile("{\"itemBlacklist\": [\"minecraft:diamond_sword\"]}");
        game.run("reload");
        assertEquals("none", attackClip());
    }

    @Test
    void aBrokenFileGivesTheDefaults() throws IOException {
        // The sword is blacklisted first, so attack playing later shows the broken file replaced
        // these settings with defaults rather than keeping them.
        PunchyConfig.Data data = PunchyConfig.snapshot();
        data.itemBlacklist = List.of("minecraft:diamond_sword");
        PunchyConfig.applyAndSave(data);
        writeSettingsFile("{\"itemBlacklist\": [");
        game.run("reload");
        assertEquals("attack", attackClip());
    }
}

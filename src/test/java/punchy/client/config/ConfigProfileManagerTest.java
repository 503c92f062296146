package punchy.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import punchy.config.PunchyConfig;
import standin.launch.StandInGame;

/** A settings profile saved under a typed name loads back, and is gone once deleted. */
class ConfigProfileManagerTest {

    @Test
    void savedProfileLoadsBackAndDeletedOneIsGone() {
        StandInGame.boot();
        PunchyConfig.Data data = PunchyConfig.snapshot();
        data.animationSpeed = 3.0F;
        data.itemBlacklist = List.of("minecraft:bow");
        assertTrue(ConfigProfileManager.saveCurrentAs("My Combat", data));
        assertEquals(List.of("my_combat"), ConfigProfileManager.listProfiles());
        PunchyConfig.Data loaded = ConfigProfileManager.load("my_combat");
        assertEquals(3.0F, loaded.animationSpeed);
        assertEquals(List.of("minecraft:bow"), loaded.itemBlacklist);
        assertTrue(ConfigProfileManager.deleteProfile("my_combat"));
        assertEquals(List.of(), ConfigProfileManager.listProfiles());
        assertNull(ConfigProfileManager.load("my_combat"));
    }
}

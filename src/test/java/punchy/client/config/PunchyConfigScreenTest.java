package punchy.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;
import standin.launch.StandInGame;

/** The settings key (O) opens the settings screen; a toggle flipped there is written to punchy.json by Done. */
class PunchyConfigScreenTest {

    @Test
    void doneWritesAFlippedToggleToTheSettingsFile() throws Exception {
        StandInGame game = StandInGame.boot();
        game.run("press key.punchy.settings", "tick");
        assertInstanceOf(PunchyConfigScreen.class, game.minecraft().screen);
        game.run("click Rendering", "click Armor on First-Person Arms: Off", "click Done");
        assertNull(game.minecraft().screen);
        Path file = FabricLoader.getInstance().getConfigDir().resolve("punchy.json");
        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(true, saved.get("renderArmorArmsFP").getAsBoolean());
    }
}

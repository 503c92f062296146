package punchy.client.tuning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;
import standin.launch.StandInGame;

/** F9 opens the hand-tuning workbench, whose sliders change the held item's own profile and whose export writes it. */
class TuningWorkbenchScreenTest {

    @Test
    void aSliderTurnsTheHeldItemAsDrawn() {
        StandInGame game = StandInGame.boot();
        game.run("reset", "give main minecraft:diamond_sword", "press f9", "tick");
        assertInstanceOf(TuningWorkbenchScreen.class, game.minecraft().screen);
        game.clearOutput();
        game.run("slider rotX 0.75");
        assertTrue(game.output().stream().anyMatch(line -> line.contains("item right: minecraft:diamond_sword at ")
                && line.contains(" R(90.0, 0.0, 0.0) ")), String.join("\n", game.output()));
    }

    @Test
    void exportTuningFileHoldsTheSlidersChange() throws IOException {
        StandInGame game = StandInGame.boot();
        game.run("reset", "give main minecraft:iron_pickaxe", "press f9", "tick", "slider rotX 0.25", "click Export Tuning File");
        JsonObject file = JsonParser.parseString(Files.readString(
                FabricLoader.getInstance().getConfigDir().resolve("punchy/tuning_helper_dev.json"))).getAsJsonObject();
        JsonObject pickaxe = file.getAsJsonObject("itemSpecific").getAsJsonObject("minecraft:iron_pickaxe");
        assertEquals(-90F, pickaxe.getAsJsonObject("right").get("rotX").getAsFloat(), 1e-3F);
    }
}

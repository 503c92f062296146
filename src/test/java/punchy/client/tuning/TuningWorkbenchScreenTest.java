/*
 * Each test boots its own game and opens the workbench with F9. The first moves rotX and searches
 * the printed output for the item's new rotation. The second exports and parses
 * tuning_helper_dev.json from the loader's config folder to read the pickaxe's right-hand rotX
 * under itemSpecific. The third mirrors the arm, then the item after a discard, and expects Escape
 * to open a confirm screen each time.
 */
package punchy.client.tuning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.screens.ConfirmScreen;
import org.junit.jupiter.api.Test;
import standin.launch.StandInGame;

/** F9 opens the hand-tuning workbench, whose sliders change the held item's own profile, whose export writes it and whose close asks after a mirror. */
class TuningWorkbenchScreenTest {

    @Test
    void aSliderTurnsTheHeldItemAsDrawn() {
        StandInGame game = StandInGame.boot();
        game.run("reset", "give main minecraft:diamond_sword", "press f9", "tick");
        assertInstanceOf(TuningWorkbenchScreen.class, game.minecraft().screen);
        // Output is cleared first, so only lines printed after the slider move are searched.
        game.clearOutput();
        game.run("slider rotX 0.75");
        // rotX at 0.75 must print as 90 degrees on X for the sword.
        assertTrue(game.output().stream().anyMatch(line -> line.contains("item right: minecraft:diamond_sword at ")
                && line.contains(" R(90.0, 0.0, 0.0) ")), String.join("\n", game.output()));
    }

    @Test
    void exportTuningFileHoldsTheSlidersChange() throws IOException {
        StandInGame game = StandInGame.boot();
        // rotX is set to 0.25, the mirror of the 0.75 setting in the first test.
        game.run("reset", "give main minecraft:iron_pickaxe", "press f9", "tick", "slider rotX 0.25", "click Export Tuning File");
        JsonObject file = JsonParser.parseString(Files.readString(
                FabricLoader.getInstance().getConfigDir().resolve("punchy/tuning_helper_dev.json"))).getAsJsonObject();
        JsonObject pickaxe = file.getAsJsonObject("itemSpecific").getAsJsonObject("minecraft:iron_pickaxe");
        // The 0.25 setting is written as -90, against +90 at 0.75, with a tolerance of 0.001.
        assertEquals(-90F, pickaxe.getAsJsonObject("right").get("rotX").getAsFloat(), 1e-3F);
    }

    @Test
    void closingAfterMirroringTheItemOrTheArmAsksToDiscardTheChange() {
        StandInGame game = StandInGame.boot();
        game.run("reset", "give main minecraft:golden_sword", "press f9", "tick", "click Mirror to Other Hand", "press escape");
        assertInstanceOf(ConfirmScreen.class, game.minecraft().screen);
        // After discarding, the second round clicks Item first, so the mirror applies to the item
        // rather than the arm, and must ask again.
        game.run("click Discard and Exit", "press f9", "tick", "click Item", "click Mirror to Other Hand", "press escape");
        assertInstanceOf(ConfirmScreen.class, game.minecraft().screen);
    }
}

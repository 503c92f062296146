/*
 * Drives the settings screen the way a player would, by clicking widgets by their labels and
 * typing text, then checks the saved settings file, the profile list and which clip plays. Each
 * test gets its own booted game, and the after-each step saves default settings and resets the
 * world so one test's changes do not reach the next.
 */
package punchy.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.components.AbstractWidget;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import punchy.Drawn;
import punchy.config.PunchyConfig;
import standin.launch.StandInGame;

/** The settings key (O) opens the settings screen: toggles saved by Done, profiles, and the item blacklist. */
class PunchyConfigScreenTest {
    /**
     * JUnit creates a new instance for each test method by default, so this field boots a fresh
     * game per test.
     */
    private final StandInGame game = StandInGame.boot();

    @AfterEach
    void defaults() {
        PunchyConfig.applyAndSave(new PunchyConfig.Data());
        game.run("reset");
    }

    private List<String> labels() {
        // Casts every child of the open screen to AbstractWidget and returns its label text.
        return game.minecraft().screen.children().stream().map(w -> ((AbstractWidget) w).getMessage().getString()).toList();
    }

    @Test
    void doneWritesAFlippedToggleToTheSettingsFile() throws Exception {
        game.run("press key.punchy.settings", "tick");
        assertInstanceOf(PunchyConfigScreen.class, game.minecraft().screen);
        // Labels show the current state, so clicking "...: Off" turns that setting on; Done saves
        // and closes the screen.
        game.run("click Rendering", "click Armor on First-Person Arms: Off", "click Done");
        assertNull(game.minecraft().screen);
        // Reads punchy.json from Fabric's config folder to check the saved value directly.
        Path file = FabricLoader.getInstance().getConfigDir().resolve("punchy.json");
        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(true, saved.get("renderArmorArmsFP").getAsBoolean());
    }

    @Test
    void aSavedProfileLoadsBackUnderItsCleanedNameAndDeletingItClearsTheList() {
        // Turns two settings on, then saves them under "My Combat!", which the list shows as ">
        // my_combat": lowercased, space made an underscore, "!" dropped.
        game.run("press key.punchy.settings", "tick", "click Rendering", "click Armor on First-Person Arms: Off",
                "click Animation", "click Disable New Keyframe Moves: Off",
                "click Profiles", "click Profile name", "type My Combat!", "click Save Profile");
        assertTrue(labels().contains("> my_combat"));
        // Both settings are clicked back off before Load Profile, so seeing them On afterwards
        // shows the profile restored them.
        game.run("click Rendering", "click Armor on First-Person Arms: On", "click Animation",
                "click Disable New Keyframe Moves: On", "click Profiles", "click Load Profile", "click Rendering");
        assertTrue(labels().contains("Armor on First-Person Arms: On"));
        game.run("click Animation");
        assertTrue(labels().contains("Disable New Keyframe Moves: On"));
        // Delete Profile asks for confirmation; the second click on "Delete" confirms it.
        game.run("click Profiles", "click Delete Profile", "click Delete");
        assertTrue(labels().stream().noneMatch(label -> label.contains("my_combat")));
    }

    @Test
    void anItemBlacklistedInTheOverlayStopsAndPlaysNothingWhileAnotherItemStillDoes() {
        // An attack is pressed before the settings are opened, so the check below also covers a
        // clip already playing when the item is blacklisted.
        game.run("give main minecraft:diamond_sword", "tick 20", "press attack", "tick 1",
                "press key.punchy.settings", "tick", "click Blacklist", "click Search items...", "type diamond_sword",
                // The Enable button of the one row the search leaves (640x360 screen, 540x302 overlay).
                "click 452 190", "press escape", "click Done", "tick 1");
        assertEquals("none", Drawn.clip());
        game.run("tick 20", "press attack", "tick 2");
        assertEquals("none", Drawn.clip());
        // The iron sword is not on the blacklist, so its attack still plays "attack".
        game.run("give main minecraft:iron_sword", "tick 20", "press attack", "tick 2");
        assertEquals("attack", Drawn.clip());
    }
}

/*
 * The test opens the workbench with F9 on a golden sword, sets offX to 0.8 and saves a profile
 * named Close Up. It then edits offX to 0.5 and loads the profile back. Delete Profile changes
 * nothing until Enter confirms it, and then the sword returns to rest.
 */
package punchy.client.tuning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.gui.components.AbstractWidget;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import punchy.Drawn;
import standin.launch.StandInGame;

/** A workbench profile holds the held item's offset: saved, loaded back over another edit, deleted (once confirmed) back to the defaults. */
class TuningWorkbenchProfilesTest {

    private static float drawnItemX(StandInGame game) {
        return Drawn.item(game, false).getTranslation(new Vector3f()).x;
    }

    @Test
    void aSavedProfileLoadsBackAndDeletingTheActiveOneRestoresTheDefaults() {
        StandInGame game = StandInGame.boot();
        game.run("give main minecraft:golden_sword", "tick 20");
        float rest = drawnItemX(game);
        game.run("press f9", "tick", "slider offX 0.8", "click Profiles", "click Profile name", "type Close Up",
                "click Save Profile");
        // The profile list shows the typed name as close_up, marked active with a leading "> ".
        assertTrue(game.minecraft().screen.children().stream()
                .anyMatch(w -> ((AbstractWidget) w).getMessage().getString().equals("> close_up")));
        game.run("click Editor", "slider offX 0.5", "click Profiles", "click Load Profile");
        // The +1.2 shift of the 0.8 setting is back, so loading replaced the 0.5 edit.
        assertEquals(rest + 1.2F, drawnItemX(game), 0.01F);
        game.run("click Delete Profile");
        // Before Enter the deletion is only pending, so the loaded offset still applies.
        assertEquals(rest + 1.2F, drawnItemX(game), 0.01F);
        game.run("press enter");
        assertEquals(rest, drawnItemX(game), 0.01F);
    }
}

package punchy.client.tuning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;
import punchy.client.render.ToolTuning;
import standin.launch.StandInGame;

/** F9 opens the hand-tuning workbench; a slider moved there changes the held item's own profile. */
class TuningWorkbenchScreenTest {

    @Test
    void aSliderChangesTheHeldItemsProfile() {
        StandInGame game = StandInGame.boot();
        game.run("give main minecraft:diamond_sword", "press f9", "tick");
        assertInstanceOf(TuningWorkbenchScreen.class, game.minecraft().screen);
        game.run("slider rotX 0.75");
        ToolTuning.Profile profile = ToolTuning.resolveProfile(game.minecraft().player.getMainHandItem(), null, false);
        assertEquals(90F, profile.rotX, 1e-3F);
    }
}

/*
 * The test writes a tuning file into a temporary pack that sets bread to pendulum physics in both
 * hands, then boots the game with that pack. It takes the bread's drawn main-hand rotation after
 * 40 ticks. It then turns the head 90 degrees and requires more than 10 degrees of swing two ticks
 * later.
 */
package punchy.client.render;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import org.joml.Quaternionf;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import punchy.Drawn;
import standin.launch.StandInGame;

/** A pack item with pendulum physics swings in first person when the head turns, with the default settings. */
class PendulumPhysicsTest {

    @Test
    void aTurnOfTheHeadSwingsThePendulumItem(@TempDir Path pack) throws IOException {
        Drawn.write(pack.resolve("assets/minecraft/punchy/compat/default_tuning.json"), """
                {"itemSpecific": {"minecraft:bread": {"kind": "INGREDIENT",
                  "right": {"physicsMode": "PENDULUM"}, "left": {"physicsMode": "PENDULUM"}}}}""");
        StandInGame game = StandInGame.boot(pack);
        // Forty ticks pass before the reading, so the swing is measured from a settled item.
        game.run("give main minecraft:bread", "tick 40");
        Quaternionf before = Drawn.item(game, false).getUnnormalizedRotation(new Quaternionf());
        // Only two ticks follow the turn, so the angle is taken while the swing is still under
        // way.
        game.run("look 90 0", "tick 2");
        float degrees = Drawn.degrees(before, Drawn.item(game, false).getUnnormalizedRotation(new Quaternionf()));
        assertTrue(degrees > 10, "the bread swung " + degrees + " degrees");
    }
}

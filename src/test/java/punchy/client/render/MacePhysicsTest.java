/*
 * The test records the mace's drawn main-hand rotation after it settles, then measures angles from
 * it. A 3-block fall must stay under 1 degree. A 12-block fall, ten ticks later, must exceed 30
 * degrees.
 */
package punchy.client.render;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Quaternionf;
import org.junit.jupiter.api.Test;
import punchy.Drawn;
import standin.launch.StandInGame;

/** A mace held in a long fall tilts up in first person; a short fall leaves it. */
class MacePhysicsTest {

    /**
     * getUnnormalizedRotation tolerates scale in the drawn matrix, so only the turn of the item is
     * compared.
     */
    private static Quaternionf drawnItem(StandInGame game) {
        return Drawn.item(game, false).getUnnormalizedRotation(new Quaternionf());
    }

    private static float degreesFrom(Quaternionf rest, StandInGame game) {
        return Drawn.degrees(rest, drawnItem(game));
    }

    @Test
    void aLongFallTiltsTheMace() {
        StandInGame game = StandInGame.boot();
        game.run("give main minecraft:mace", "tick 12");
        Quaternionf rest = drawnItem(game);
        game.run("state fall 3", "tick 4");
        assertTrue(degreesFrom(rest, game) < 1, "short fall tilted " + degreesFrom(rest, game));
        game.run("tick 10", "state fall 12", "tick 6");
        assertTrue(degreesFrom(rest, game) > 30, "long fall tilted only " + degreesFrom(rest, game));
    }
}

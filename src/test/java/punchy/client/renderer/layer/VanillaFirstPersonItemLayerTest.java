/*
 * The tests read the X translation of the drawn item matrix before and after a Hand Editor slider
 * change. The first swaps items to show the shift stays with the sword. The second holds golden
 * swords in both hands: after clicking Main Hand, the slider moves the offhand item and leaves the
 * main one.
 */
package punchy.client.renderer.layer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import punchy.Drawn;
import standin.launch.StandInGame;

/** A per-item offset set in the Hand Editor moves that item only, in the hand it was set for. */
class VanillaFirstPersonItemLayerTest {

    /**
     * leftHand picks which hand's drawn item matrix is read; only X of its translation is used.
     */
    private static float drawnItemX(StandInGame game, boolean leftHand) {
        return Drawn.item(game, leftHand).getTranslation(new Vector3f()).x;
    }

    @Test
    void aPerItemOffsetMovesOnlyThatItem() {
        StandInGame game = StandInGame.boot();
        game.run("reset", "give main minecraft:diamond_sword", "tick 20");
        float rest = drawnItemX(game, false);
        // "This Item" scope: the slider edits the sword's own profile (offX 1.2 at 0.8).
        game.run("press key.punchy.settings", "tick", "click Hand Editor", "slider offX 0.8", "tick 1");
        // The tolerance of 0.01 absorbs float rounding in the drawn matrix.
        assertEquals(rest + 1.2F, drawnItemX(game, false), 0.01F);
        game.run("give main minecraft:iron_pickaxe", "tick 20");
        // The pickaxe is back at rest, so the offset was stored for the sword, not for the hand.
        assertEquals(rest, drawnItemX(game, false), 0.01F);
        game.run("give main minecraft:diamond_sword", "tick 20");
        // Giving the sword again brings back the 1.2 shift, so the profile outlived the swap.
        assertEquals(rest + 1.2F, drawnItemX(game, false), 0.01F);
    }

    @Test
    void anOffhandItemIsDrawnWithItsOwnProfile() {
        StandInGame game = StandInGame.boot();
        game.run("reset", "give main minecraft:golden_sword", "give off minecraft:golden_sword", "tick 20");
        float mainRest = drawnItemX(game, false);
        float offRest = drawnItemX(game, true);
        // With Main Hand clicked, the slider edits the offhand item's profile, as the next two
        // asserts show.
        game.run("press key.punchy.settings", "tick", "click Hand Editor", "click Main Hand", "slider offX 0.8", "tick 1");
        assertEquals(offRest + 1.2F, drawnItemX(game, true), 0.01F);
        assertEquals(mainRest, drawnItemX(game, false), 0.01F);
    }
}

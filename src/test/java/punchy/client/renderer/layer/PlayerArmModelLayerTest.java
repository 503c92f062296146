/*
 * The test records the drawn right arm with a sword held, then presses attack. It requires the
 * attack clip and more than 30 degrees of arm turn. Twenty ticks later the arm must be back within
 * 2 degrees.
 */
package punchy.client.renderer.layer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Quaternionf;
import org.junit.jupiter.api.Test;
import punchy.Drawn;
import punchy.client.animation.PunchyAnimationManager;
import standin.launch.StandInGame;

/** The swing clip reaches the right arm part the stand-in host draws in first person. */
class PlayerArmModelLayerTest {

    @Test
    void aSwingClipMovesTheDrawnArm() {
        StandInGame game = StandInGame.boot();
        game.run("give main minecraft:diamond_sword", "tick 10");
        Quaternionf rest = Drawn.rightArm(game);
        game.run("press attack", "tick 2");
        // The clip name is checked before the angle, so a failure shows whether the clip never
        // started or started without reaching the arm.
        assertEquals("attack", PunchyAnimationManager.POSE_HANDLER.getCurrentClip().getName());
        float swungDegrees = Drawn.degrees(rest, Drawn.rightArm(game));
        assertTrue(swungDegrees > 30, "arm turned " + swungDegrees + " degrees");
        game.run("tick 20");
        float settledDegrees = Drawn.degrees(rest, Drawn.rightArm(game));
        assertTrue(settledDegrees < 2, "arm still turned " + settledDegrees + " degrees");
    }
}

package punchy.client.renderer.layer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import org.joml.Quaternionf;
import org.junit.jupiter.api.Test;
import punchy.client.animation.PunchyAnimationManager;
import standin.launch.StandInGame;

/** The swing clip reaches the right arm part the stand-in host draws in first person. */
class PlayerArmModelLayerTest {

    private static Quaternionf drawnRightArm(StandInGame game) {
        GameRenderer renderer = game.minecraft().gameRenderer;
        for (SubmitNodeStorage.Node node : renderer.getSubmitNodeStorage().nodes()) {
            if (node.subject() == renderer.itemInHandRenderer.rightArm) {
                return node.pose().getNormalizedRotation(new Quaternionf());
            }
        }
        throw new AssertionError("no right arm drawn");
    }

    @Test
    void aSwingClipMovesTheDrawnArm() {
        StandInGame game = StandInGame.boot();
        game.run("give main minecraft:diamond_sword", "tick 10");
        Quaternionf rest = drawnRightArm(game);
        game.run("press attack", "tick 2");
        assertEquals("attack", PunchyAnimationManager.POSE_HANDLER.getCurrentClip().getName());
        float swungDegrees = (float) Math.toDegrees(rest.difference(drawnRightArm(game), new Quaternionf()).angle());
        assertTrue(swungDegrees > 30, "arm turned " + swungDegrees + " degrees");
        game.run("tick 20");
        float settledDegrees = (float) Math.toDegrees(rest.difference(drawnRightArm(game), new Quaternionf()).angle());
        assertTrue(settledDegrees < 2, "arm still turned " + settledDegrees + " degrees");
    }
}

package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import standin.launch.StandInGame;

/** Right clicks on a block go through the game mode, where the mixin records them for the use animation. */
class UseActionTrackerTest {

    @Test
    void aConfirmedUsePlaysOnceAndADiscardedFallbackNever() {
        StandInGame game = StandInGame.boot();
        PoseHandler pose = PunchyAnimationManager.POSE_HANDLER;
        game.run("block 0 0 2 minecraft:stone", "aim block 0 0 2", "give main minecraft:stone 8", "tick 20");
        // Each started clip raises the playback id by one, so the id counts plays.
        long before = pose.getPlaybackId();
        // Placing a block consumes the action: the provisional use is confirmed and played the same tick.
        game.run("press use", "tick 1");
        assertEquals("interact", pose.getCurrentClip().getName());
        assertEquals(before + 1, pose.getPlaybackId());
        // Twelve more ticks add no playback: the confirmed use plays only once.
        game.run("tick 12");
        assertEquals(before + 1, pose.getPlaybackId());

        // An arrow does nothing on stone: its provisional use is dropped and nothing plays.
        game.run("give main minecraft:arrow", "tick 20");
        before = pose.getPlaybackId();
        // Twelve ticks after the press still leave the id where it was.
        game.run("press use", "tick 12");
        assertEquals(before, pose.getPlaybackId());
    }
}

/*
 * The tests put stone in front of the player and mine it with a pickaxe. They follow the pose
 * handler's clip, its playing flag and its playback id. A held attack must keep one playback
 * looping past the clip's length, and releasing must stop it without starting another. The second
 * test uses a pack entry so the pickaxe leaves without hand_out. It moves the pickaxe to the
 * offhand while mining, then expects a new hold with an empty main hand to play punch.
 */
package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import punchy.Drawn;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import standin.launch.StandInGame;

/** Mining through the game mode, where MultiPlayerGameModeMiningMixin records start, continue and stop. */
class MiningActionTrackerTest {

    @Test
    void holdingAttackOnABlockLoopsTheMiningClipAndReleasingStopsIt() {
        StandInGame game = StandInGame.boot();
        PoseHandler pose = PunchyAnimationManager.POSE_HANDLER;
        game.run("block 0 0 2 minecraft:stone", "aim block 0 0 2", "give main minecraft:iron_pickaxe", "tick 20");
        game.run("hold attack", "tick 1");
        assertEquals("punch", pose.getCurrentClip().getName());
        // The id is kept so later checks can tell a loop of this playback from a new one.
        long playback = pose.getPlaybackId();
        // Past the 0.25 s clip's end (the stone is not broken yet): the same playback loops on.
        game.run("tick 6");
        assertTrue(pose.isPlaying());
        // The same id after six ticks means the clip looped instead of restarting.
        assertEquals(playback, pose.getPlaybackId());

        game.run("release attack", "tick 7");
        assertFalse(pose.isPlaying());
        // The id is unchanged after release, so stopping started no new playback.
        assertEquals(playback, pose.getPlaybackId());
    }

    @Test
    void afterThePickaxeMovesToTheOffhandTheEmptyHandMinesAgain(@TempDir Path pack) throws IOException {
        // The pickaxe leaves the hand without hand_out, as a pack may ask.
        Drawn.write(pack.resolve("assets/minecraft/punchy/compat/default_tuning.json"), """
                {"customAnimation": [{"type": "hand_out", "items": ["minecraft:iron_pickaxe"], "skip_hand_equip": true}]}""");
        StandInGame game = StandInGame.boot(pack);
        game.run("block 0 0 2 minecraft:stone", "aim block 0 0 2", "give main minecraft:iron_pickaxe", "tick 20");
        // The swap happens while attack is still held; release and 20 ticks then pass before the
        // fresh hold.
        game.run("hold attack", "tick 3", "give off minecraft:iron_pickaxe", "give main minecraft:air", "tick 1",
                "release attack", "tick 20", "hold attack", "tick 2");
        assertEquals("punch", Drawn.clip());
    }
}

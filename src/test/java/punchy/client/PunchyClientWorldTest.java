/*
 * Boots one game for the whole class with a temporary pack holding an idle tuning entry and its
 * clip, then drives that shared game by text commands and reads back either the clip name a
 * handler plays or the drawn right arm's rotation. The tests share one game and one settings
 * store, so each starts from "reset" (directly or through pool). Any test that changes settings
 * restores them from a snapshot in a finally block. The swing helper turns a run of ticks into the
 * widest arm rotation it saw, so movement tests assert on a single number of degrees.
 */
package punchy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.HumanoidArm;
import org.joml.Quaternionf;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import punchy.Drawn;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.config.PunchyConfig;
import standin.launch.StandInGame;

/** The player in the world through the running game: water, the keyframe moves and the per-item idle pose. */
class PunchyClientWorldTest {
    /**
     * Static so the one folder written in boot serves every test; JUnit deletes it after the
     * class.
     */
    @TempDir
    static Path pack;
    private static StandInGame game;

    /** A pack whose "idle" tuning entry gives the diamond sword a looping "sword_idle" clip. */
    @BeforeAll
    static void boot() throws IOException {
        // Both pack files are written before StandInGame.boot, so the pack is complete when the
        // game starts from it.
        Drawn.write(pack.resolve("assets/minecraft/punchy/compat/default_tuning.json"),
                "{\"customAnimation\": [{\"type\": \"idle\", \"items\": [\"minecraft:diamond_sword\"], \"animation\": \"sword_idle\"}]}");
        // The clip tilts right_arm to -30 degrees on x at 0.5 s and back to 0 at 1.0 s, so each
        // loop starts and ends at rest.
        Drawn.write(pack.resolve("assets/punchy/animations/idle.animation.json"), """
                {"format_version": "1.8.0", "animations": {"sword_idle": {"animation_length": 1.0, "loop": true,
                  "bones": {"right_arm": {"rotation": {"0": [0, 0, 0], "0.5": [-30, 0, 0], "1.0": [0, 0, 0]}}}}}}""");
        game = StandInGame.boot(pack);
    }

    /** A fresh world with water in front of the player, {@code depth} blocks deep from the feet up. */
    private static void pool(int depth) {
        game.run("reset");
        // Fills x -2..2 by z -2..12, which is 5 by 15 columns and depth layers each; depth 2 means
        // 150 block commands.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 12; z++) {
                for (int y = 0; y < depth; y++) {
                    game.run("block " + x + " " + y + " " + z + " minecraft:water");
                }
            }
        }
        // Ten ticks pass before any test input, so the tests start from the same point after the
        // reset.
        game.run("tick 10");
    }

    /** The widest turn, in degrees, between any two frames of the drawn right arm over the next ticks. */
    private static float swing(int ticks) {
        // Every frame is kept and each new frame is compared with all earlier ones, so the result
        // is the widest spread over the whole run, not the largest single-tick step; 30 ticks make
        // 435 comparisons.
        List<Quaternionf> seen = new ArrayList<>();
        float widest = 0;
        for (int i = 0; i < ticks; i++) {
            game.run("tick 1");
            Quaternionf arm = Drawn.rightArm(game);
            for (Quaternionf earlier : seen) {
                widest = Math.max(widest, Drawn.degrees(earlier, arm));
            }
            seen.add(arm);
        }
        return widest;
    }

    @Test
    void sprintingUnderWaterSwimsOnTheSwimHandlerAndStopsWhenTheKeysAreLetGo() {
        // Two blocks of water let sprinting switch to swimming; after the keys are released, ten
        // ticks are enough for the swim handler to report "none".
        pool(2);
        game.run("hold forward", "hold sprint", "tick 3");
        assertTrue(game.minecraft().player.isSwimming());
        assertEquals("swiming", Drawn.clip(PunchyAnimationManager.SWIM_HANDLER));
        game.run("release sprint", "release forward", "tick 10");
        assertEquals("none", Drawn.clip(PunchyAnimationManager.SWIM_HANDLER));
    }

    @Test
    void walkingThroughShallowWaterLoopsWalkOnWaterUntilAShortGapAfterStopping() {
        // One block of water gives walking, not swimming, so the clip lands on the pose handler
        // while the swim handler stays at "none".
        pool(1);
        game.run("hold forward", "tick 3");
        assertEquals("walk_on_water", Drawn.clip(PunchyAnimationManager.POSE_HANDLER));
        assertEquals("none", Drawn.clip(PunchyAnimationManager.SWIM_HANDLER));
        // Still playing 5 ticks after release but gone after 20, so the gap ends somewhere in that
        // window.
        game.run("release forward", "tick 5");
        assertEquals("walk_on_water", Drawn.clip(PunchyAnimationManager.POSE_HANDLER));
        game.run("tick 15");
        assertEquals("none", Drawn.clip(PunchyAnimationManager.POSE_HANDLER));
    }

    @Test
    void keyframeGroundMovesSwingTheDrawnArmWhileWalkingAndSprintingAndTheSettingTurnsThemOff() {
        // Twenty ticks after the reset pass before forward is held, so the walking measurement
        // starts with the player standing.
        game.run("reset", "tick 20", "hold forward");
        float walk = swing(30);
        assertTrue(walk > 3, "walking swung the arm " + walk + " degrees");
        // The pause and the fresh swing call keep the sprint reading separate from the walk
        // reading.
        game.run("release forward", "tick 20", "hold forward", "hold sprint");
        float sprint = swing(16);
        assertTrue(sprint > 4, "sprinting swung the arm " + sprint + " degrees");
        // One snapshot stays untouched for restoring and the other is edited; restoring in finally
        // keeps the shared game's settings intact for later tests even if the assertion fails.
        PunchyConfig.Data saved = PunchyConfig.snapshot();
        PunchyConfig.Data data = PunchyConfig.snapshot();
        data.disableNewKeyframeMoves = true;
        PunchyConfig.applyAndSave(data);
        try {
            // Sprint is still held, so with the moves off the arm must stay within 0.1 degree over
            // 10 ticks.
            assertEquals(0F, swing(10), 0.1F);
        } finally {
            PunchyConfig.applyAndSave(saved);
        }
    }

    @Test
    void keyframeAirMovesSwingTheDrawnArmWhileJumpingFallingAndLanding() {
        PunchyConfig.Data saved = PunchyConfig.snapshot();
        PunchyConfig.Data data = PunchyConfig.snapshot();
        // The fall arm setting is off for every phase below, and the finally block puts the saved
        // settings back.
        data.enableFallArmAnimation = false;
        PunchyConfig.applyAndSave(data);
        try {
            game.run("reset", "tick 20", "press jump");
            float jump = swing(6);
            assertTrue(jump > 5, "jumping swung the arm " + jump + " degrees");
            // "state fall 20" sets a fall on the player after the jump has had 20 ticks to finish.
            game.run("tick 20", "state fall 20");
            float fall = swing(18);
            assertTrue(fall > 3, "falling swung the arm " + fall + " degrees");
            // This loop has no tick limit: it runs for as long as the player takes to touch the
            // ground.
            while (!game.minecraft().player.onGround()) {
                game.run("tick 1");
            }
            // Measured on the first six ticks after touchdown.
            float land = swing(6);
            assertTrue(land > 5, "landing swung the arm " + land + " degrees");
        } finally {
            PunchyConfig.applyAndSave(saved);
        }
    }

    @Test
    void anIdleTuningEntryPosesItsItemsArmUntilAnotherItemIsHeld() {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        // The diamond sword matches the tuning entry from boot, so after 20 ticks the secondary
        // slot holds "sword_idle" on the right arm, flagged as a compat idle.
        game.run("reset", "give main minecraft:diamond_sword", "tick 20");
        assertEquals("sword_idle", handler.getSecondaryClip().getName());
        assertEquals(HumanoidArm.RIGHT, handler.getSecondaryArm());
        assertTrue(handler.isSecondaryCompatIdle());
        // The iron sword is not listed in the entry, so changing the held item empties the
        // secondary slot.
        game.run("give main minecraft:iron_sword", "tick 20");
        assertNull(handler.getSecondaryClip());
    }
}

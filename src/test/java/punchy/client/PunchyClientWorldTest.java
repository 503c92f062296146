package punchy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.HumanoidArm;
import org.joml.Quaternionf;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.state.KeyframeLocomotionStateMachine;
import punchy.config.PunchyConfig;
import standin.launch.StandInGame;

/** The player in the world through the running game: water, the keyframe moves and the per-item idle pose. */
class PunchyClientWorldTest {
    @TempDir
    static Path pack;
    private static StandInGame game;

    /** A pack whose "idle" tuning entry gives the diamond sword a looping "sword_idle" clip. */
    @BeforeAll
    static void boot() throws IOException {
        write("assets/minecraft/punchy/compat/default_tuning.json",
                "{\"customAnimation\": [{\"type\": \"idle\", \"items\": [\"minecraft:diamond_sword\"], \"animation\": \"sword_idle\"}]}");
        write("assets/punchy/animations/idle.animation.json", """
                {"format_version": "1.8.0", "animations": {"sword_idle": {"animation_length": 1.0, "loop": true,
                  "bones": {"right_arm": {"rotation": {"0": [0, 0, 0], "0.5": [-30, 0, 0], "1.0": [0, 0, 0]}}}}}}""");
        game = StandInGame.boot(pack);
    }

    private static void write(String path, String text) throws IOException {
        Path file = pack.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** A fresh world with water in front of the player, {@code depth} blocks deep from the feet up. */
    private static void pool(int depth) {
        game.run("reset");
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 12; z++) {
                for (int y = 0; y < depth; y++) {
                    game.run("block " + x + " " + y + " " + z + " minecraft:water");
                }
            }
        }
        game.run("tick 10");
    }

    private static String playing(PoseHandler handler) {
        return handler.isPlaying() ? handler.getCurrentClip().getName() : "none";
    }

    /** The rotation of the right arm part the host was handed this frame. */
    private static Quaternionf rightArm() {
        GameRenderer renderer = game.minecraft().gameRenderer;
        return renderer.getSubmitNodeStorage().nodes().stream().filter(n -> n.subject() == renderer.itemInHandRenderer.rightArm)
                .findFirst().orElseThrow().pose().getNormalizedRotation(new Quaternionf());
    }

    private static float degreesFrom(Quaternionf rest) {
        return (float) Math.toDegrees(rest.difference(rightArm(), new Quaternionf()).angle());
    }

    @Test
    void sprintingUnderWaterSwimsOnTheSwimHandlerAndStopsWhenTheKeysAreLetGo() {
        pool(2);
        game.run("hold forward", "hold sprint", "tick 3");
        assertTrue(game.minecraft().player.isSwimming());
        assertEquals("swiming", playing(PunchyAnimationManager.SWIM_HANDLER));
        game.run("release sprint", "release forward", "tick 10");
        assertEquals("none", playing(PunchyAnimationManager.SWIM_HANDLER));
    }

    @Test
    void walkingThroughShallowWaterLoopsWalkOnWaterUntilAShortGapAfterStopping() {
        pool(1);
        game.run("hold forward", "tick 3");
        assertEquals("walk_on_water", playing(PunchyAnimationManager.POSE_HANDLER));
        assertEquals("none", playing(PunchyAnimationManager.SWIM_HANDLER));
        game.run("release forward", "tick 5");
        assertEquals("walk_on_water", playing(PunchyAnimationManager.POSE_HANDLER));
        game.run("tick 15");
        assertEquals("none", playing(PunchyAnimationManager.POSE_HANDLER));
    }

    @Test
    void keyframeMovesTurnTheDrawnArmWhileSprintingAndJumpingAndTheSettingTurnsThemOff() {
        KeyframeLocomotionStateMachine moves = PunchyClient.getKeyframeLocomotionStateMachine();
        game.run("reset", "tick 20");
        Quaternionf rest = rightArm();
        game.run("hold forward", "hold sprint", "tick 8");
        assertTrue(moves.isActive());
        assertTrue(degreesFrom(rest) > 5, "sprint turned the arm " + degreesFrom(rest) + " degrees");
        float jump = 0;
        game.run("press jump");
        for (int i = 0; i < 5; i++) {
            game.run("tick 1");
            jump = Math.max(jump, degreesFrom(rest));
        }
        assertTrue(jump > 8, "jump turned the arm " + jump + " degrees");
        game.run("release sprint", "release forward");
        PunchyConfig.Data data = PunchyConfig.snapshot();
        data.disableNewKeyframeMoves = true;
        PunchyConfig.applyAndSave(data);
        try {
            game.run("tick 1");
            assertFalse(moves.isActive());
        } finally {
            PunchyConfig.applyAndSave(new PunchyConfig.Data());
        }
    }

    @Test
    void anIdleTuningEntryPosesItsItemsArmUntilAnotherItemIsHeld() {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        game.run("reset", "give main minecraft:diamond_sword", "tick 20");
        assertEquals("sword_idle", handler.getSecondaryClip().getName());
        assertEquals(HumanoidArm.RIGHT, handler.getSecondaryArm());
        assertTrue(handler.isSecondaryCompatIdle());
        game.run("give main minecraft:iron_sword", "tick 20");
        assertNull(handler.getSecondaryClip());
    }
}

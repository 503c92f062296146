package punchy.client.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import net.minecraft.world.InteractionHand;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;
import standin.launch.StandInGame;

/** The game booted with a pack folder that replaces "attack" and adds a looping clip with a sound at 0.1 s. */
class PunchyAnimationManagerTest {
    private static final String BUILT_IN = "pack:punchy:punchy";

    @TempDir
    static Path pack;
    private static StandInGame game;

    @BeforeAll
    static void boot() throws IOException {
        Path file = pack.resolve("assets/minecraft/punchy/animations/test.animation.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, """
                {"format_version": "1.8.0", "animations": {
                  "attack": {"animation_length": 0.9, "bones": {"right_arm": {"rotation": {"0": [0, 0, 0], "0.9": [-60, 0, 0]}}}},
                  "chime": {"animation_length": 0.5, "loop": true, "sound_effects": {"0.1": {"effect": "minecraft:block.note_block.bell"}},
                    "bones": {"right_arm": {"rotation": {"0": [0, 0, 0], "0.5": [-10, 0, 0]}}}}
                }}""");
        game = StandInGame.boot(pack);
        game.run("reset", "tick 20");
    }

    @AfterEach
    void defaults() {
        PunchyConfig.applyAndSave(new PunchyConfig.Data());
        PunchyAnimationManager.requestMixReload();
        game.run("reset", "tick 20");
    }

    private static long sounds(String id) {
        return game.output().stream().filter(line -> line.endsWith("sound: " + id)).count();
    }

    @Test
    void reloadLoadsShippedClipsAndThePackClipWinsByPackOrder() {
        assertNotNull(PunchyAnimationManager.resolveCustomClip("use_bow"));
        assertNotNull(PunchyAnimationManager.resolveCustomClip("mining_foward"));
        assertEquals(0.9F, PunchyAnimationManager.ATTACK_CLIP.getLength());
        String packOption = "pack:file/" + pack.getFileName().toString().toLowerCase(Locale.ROOT);
        assertEquals(0.9F, PunchyAnimationManager.resolveNamedClip("attack", null, null, packOption).getLength());
        assertEquals(0.3F, PunchyAnimationManager.resolveNamedClip("attack", null, null, BUILT_IN).getLength());
    }

    @Test
    void aMixPacksChoiceBeatsPackOrderFromTheNextTick() {
        PunchyConfig.Data data = PunchyConfig.snapshot();
        data.animationPackSelections.put("attack", BUILT_IN);
        PunchyConfig.applyAndSave(data);
        PunchyAnimationManager.requestMixReload();
        game.run("tick 1");
        assertEquals(0.3F, PunchyAnimationManager.ATTACK_CLIP.getLength());
        assertEquals(BUILT_IN, PunchyAnimationManager.resolveNamedClipWithSource("attack", null, null, null).optionId());
    }

    @Test
    void aBlacklistedHandIsRefused() {
        PunchyConfig.Data data = PunchyConfig.snapshot();
        data.itemBlacklist.add("minecraft:diamond_sword");
        PunchyConfig.applyAndSave(data);
        game.run("give main minecraft:diamond_sword", "tick 20");
        assertTrue(PunchyAnimationManager.isHandBlacklisted(game.minecraft(), InteractionHand.MAIN_HAND));
        game.run("press attack", "tick 2");
        assertFalse(PunchyAnimationManager.POSE_HANDLER.isPlaying());
    }

    @Test
    void aPlayingClipStopsWhenItsHandBecomesBlacklisted() {
        game.run("give main minecraft:diamond_sword", "tick 20", "press attack", "tick 2");
        assertTrue(PunchyAnimationManager.POSE_HANDLER.isPlaying());
        PunchyConfig.Data data = PunchyConfig.snapshot();
        data.itemBlacklist.add("minecraft:*_sword");
        PunchyConfig.applyAndSave(data);
        game.run("tick 1");
        assertFalse(PunchyAnimationManager.POSE_HANDLER.isPlaying());
    }

    @Test
    void aClipSoundPlaysOnceWhenTimeCrossesItAndAgainAfterALoop() {
        AnimationClip chime = PunchyAnimationManager.resolveCustomClip("chime");
        game.clearOutput();
        PunchyAnimationManager.POSE_HANDLER.play(chime, PunchyAnimationManager.clipSpeedMultiplier(chime), true);
        game.run("tick 6");
        assertEquals(1, sounds("minecraft:block.note_block.bell"));
        game.run("tick 10");
        assertEquals(2, sounds("minecraft:block.note_block.bell"));
    }
}

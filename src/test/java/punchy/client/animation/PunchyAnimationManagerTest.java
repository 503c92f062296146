/*
 * Boots the game once with two pack folders that both define "use_eat", packb listed after packa,
 * and tests eating an apple on that shared game. One test reads which version's length the pose
 * handler plays; the other counts bell sound lines in the game output as the looping clip passes
 * its 0.1 s mark.
 */
package punchy.client.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import punchy.Drawn;
import standin.launch.StandInGame;

/** The game booted with two pack folders that both replace the looping "use_eat"; the later one's has a sound at 0.1 s. */
class PunchyAnimationManagerTest {
    @TempDir
    static Path packs;
    private static StandInGame game;

    /** A pack folder whose "use_eat" lasts the given time, with the given extra fields. */
    private static Path pack(String name, String length, String extra) throws IOException {
        // extra goes straight before "bones", so a non-empty value must end with a comma and a
        // space, as packb's does.
        Drawn.write(packs.resolve(name).resolve("assets/minecraft/punchy/animations/eat.animation.json"), "{\"format_version\": \"1.8.0\", \"animations\": {\"use_eat\": {\"animation_length\": " + length
                + ", \"loop\": true, " + extra + "\"bones\": {\"right_arm\": {\"rotation\": {\"0\": [0, 0, 0], \"0.5\": [-10, 0, 0]}}}}}}");
        return packs.resolve(name);
    }

    @BeforeAll
    static void boot() throws IOException {
        // packb is passed second; its 0.5 s length, against packa's 0.75, shows which one won.
        game = StandInGame.boot(pack("packa", "0.75", ""),
                pack("packb", "0.5", "\"sound_effects\": {\"0.1\": {\"effect\": \"minecraft:block.note_block.bell\"}}, "));
    }

    private static long bells() {
        // Counts only lines ending with the bell sound text; clearOutput before the eating starts
        // leaves out earlier sounds.
        return game.output().stream().filter(line -> line.endsWith("sound: minecraft:block.note_block.bell")).count();
    }

    @Test
    void theLaterOfTwoPackFoldersOverridingAClipPlays() {
        // Food 10 leaves the player hungry enough to eat, and "aim none" keeps the use key from
        // acting on a block or entity.
        game.run("reset", "state food 10", "aim none", "give main minecraft:apple", "tick 20", "hold use", "tick 5");
        assertEquals(0.5F, PunchyAnimationManager.POSE_HANDLER.getCurrentClip().getLength());
    }

    @Test
    void aClipSoundPlaysOnceWhenTimeCrossesItAndAgainAfterALoop() {
        game.run("reset", "state food 10", "aim none", "give main minecraft:apple", "tick 20");
        game.clearOutput();
        // At 20 ticks per second, 6 ticks are 0.3 s, past the 0.1 s mark once; 10 more reach 0.8
        // s, which wraps the 0.5 s loop and crosses 0.1 s a second time at 0.6 s.
        game.run("hold use", "tick 6");
        assertEquals(1, bells());
        game.run("tick 10");
        assertEquals(2, bells());
    }
}

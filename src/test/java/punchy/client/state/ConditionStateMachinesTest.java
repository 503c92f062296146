/*
 * One game is shared by every test here, booted with a temporary pack that adds a wave clip and a
 * triggerable entry. Each condition is driven through text commands and read back as a clip name
 * through Drawn.clip. The parameterized test runs the start commands and expects the named clip.
 * It then runs the end commands plus five ticks and expects any other clip. The burn test changes
 * shared settings, so it restores them in finally.
 */
package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import java.io.IOException;
import java.nio.file.Path;
import java.util.stream.Stream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import punchy.Drawn;
import punchy.config.PunchyConfig;
import standin.launch.StandInGame;

/** The machines PunchyClient ticks for a player condition: the condition starts its clip, its end stops it. */
class ConditionStateMachinesTest {
    @TempDir
    static Path pack;
    /**
     * The single game carries over between cases, so each case begins with reset and ten ticks
     * before its own commands.
     */
    private static StandInGame game;

    /** A pack with a "wave" clip and a triggerable tuning entry that plays it on the first triggerable key. */
    @BeforeAll
    static void boot() throws IOException {
        Drawn.write(pack.resolve("assets/minecraft/punchy/compat/default_tuning.json"),
                "{\"customAnimation\": [{\"type\": \"triggerable\", \"animation\": \"wave\"}]}");
        // The clip turns right_arm to -90 degrees on X at 0.25 s and back to 0 at 0.5 s.
        Drawn.write(pack.resolve("assets/punchy/animations/wave.animation.json"), """
                {"format_version": "1.8.0", "animations": {"wave": {"animation_length": 0.5,
                  "bones": {"right_arm": {"rotation": {"0.0": [0, 0, 0], "0.25": [-90, 0, 0], "0.5": [0, 0, 0]}}}}}}""");
        game = StandInGame.boot(pack);
    }

    static Stream<Arguments> conditions() {
        // Each row gives the expected clip, the start commands and the end commands, with several
        // commands joined by newlines. Rows whose end is only ticks, such as fall_arms or inspect,
        // expect the clip to run out on its own.
        return Stream.of(
                arguments("burning", "state fire", "state extinguish"),
                arguments("fall_arms", "state fall 20\ntick 10", "tick 20"),
                arguments("climbing", "state ladder\nhold jump", "release jump\ntick 15"),
                arguments("crawling", "state crawl", "state stand"),
                arguments("mud", "block 0 1 2 minecraft:mud\naim block 0 1 2\nhold attack", "release attack"),
                arguments("dry_out", "state water\ntick 5\nstate dry", "tick 20"),
                arguments("wake_up", "state sleep\ntick 5\nstate wake", "tick 25"),
                arguments("boat_rowing", "state boat\nhold forward", "release forward"),
                arguments("boat_paddle", "state boat\nhold left", "release left"),
                arguments("horse_riding", "state horse", "state dismount"),
                arguments("inspect", "give main minecraft:iron_sword\ntick 20\npress key.punchy.inspect", "tick 32"),
                arguments("wave", "press key.punchy.triggerable_1", "tick 12"));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("conditions")
    void conditionStartsItsClipAndItsEndStopsIt(String expected, String start, String end) {
        // The two ticks after the start commands let the machine pick up the condition before the
        // clip is read.
        game.run("reset", "tick 10", start, "tick 2");
        assertEquals(expected, Drawn.clip());
        game.run(end, "tick 5");
        // Only a different clip is required, so none or another clip both pass once the condition
        // ends.
        assertNotEquals(expected, Drawn.clip());
    }

    @Test
    void aDisabledSettingKeepsItsClipOff() {
        // saved is used only to put the settings back in finally; data is the copy being edited.
        PunchyConfig.Data saved = PunchyConfig.snapshot();
        PunchyConfig.Data data = PunchyConfig.snapshot();
        data.enableBurn = false;
        PunchyConfig.applyAndSave(data);
        try {
            game.run("reset", "tick 10", "state fire", "tick 5");
            // With enableBurn off, five ticks in fire must leave no clip at all, reported as none.
            assertEquals("none", Drawn.clip());
        } finally {
            PunchyConfig.applyAndSave(saved);
        }
    }
}
